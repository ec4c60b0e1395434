package cc.zuv.ios.support.fileupload;

import cc.zuv.ZuvException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Class UploadUtility.
 */
public class UploadUtility implements UploadConfig {

	/**
	 * Gets the block num.
	 * 
	 * @param size
	 *            the size
	 * @return the block num
	 */
	public static int getBlockNum(long size) {
		// Bands are checked from largest down, so the first match wins; e.g. 5 MiB gives 5 blocks,
		// and anything under 1 MiB, including 0, gives 2.
		if (size >= SIZE_G_LEVEL) {
			return 40;
		}
		if (size >= 100 * SIZE_M_LEVEL) {
			return 20;
		}
		if (size >= 10 * SIZE_M_LEVEL) {
			return 10;
		}
		if (size >= 4 * SIZE_M_LEVEL) {
			return 5;
		}
		if (size >= 2 * SIZE_M_LEVEL) {
			return 4;
		}
		if (size >= SIZE_M_LEVEL) {
			return 3;
		}
		return 2;
	}

	/**
	 * Gets the block size.
	 * 
	 * @param size
	 *            the size
	 * @return the block size
	 */
	public static int getBlockSize(long size) {
		// Same bands as getBlockNum; e.g. 3 MiB falls in the 2 MiB band and gets 800 KiB.
		if (size >= SIZE_G_LEVEL) {
			return 100 * SIZE_M_LEVEL;
		}
		if (size >= 100 * SIZE_M_LEVEL) {
			return 50 * SIZE_M_LEVEL;
		}
		if (size >= 10 * SIZE_M_LEVEL) {
			return 5 * SIZE_M_LEVEL;
		}
		if (size >= 4 * SIZE_M_LEVEL) {
			return 2 * SIZE_M_LEVEL;
		}
		if (size >= 2 * SIZE_M_LEVEL) {
			return 800 * SIZE_K_LEVEL;
		}
		if (size >= SIZE_M_LEVEL) {
			return 500 * SIZE_K_LEVEL;
		}
		return 400 * SIZE_K_LEVEL;
	}

	/**
	 * Gets the file type.
	 * 
	 * @param filename
	 *            the filename
	 * @return the file type
	 */
	public static String getFileType(String filename) {
		// Returns the text after the last dot, e.g. "a.tar.gz" gives "gz"; null, no dot, or a
		// trailing dot give "none".
		if (filename == null || filename.indexOf(".") == -1) {
			return "none";
		}
		int index = filename.lastIndexOf(".");
		return index == filename.length() - 1 ? "none" : filename.substring(index + 1);
	}

	/**
	 * Gets the maps file.
	 * 
	 * @param work
	 *            the work
	 * @return the maps file
	 */
	public static File getMapsFile(File work) {
		if (work == null) {
			return null;
		}
		// The map file sits beside the work file with ".map" appended: "/tmp/x.bin" becomes
		// "/tmp/x.bin.map".
		return new File(work.getAbsolutePath() + FILEUPLOAD_MAPFILE_EXT);
	}

	/**
	 * Gets the string file digest.
	 * 
	 * @param file
	 *            the file
	 * @return the string file digest
	 * @throws ZuvException
	 *             the zuv exception
	 */
	public static String getStringFileDigest(File file) throws ZuvException {
		return getHexString(getFileDigest(DIGEST_NAME, file));
	}

	/**
	 * Gets the hex string.
	 * 
	 * @param bytes
	 *            the bytes
	 * @return the hex string
	 */
	public static String getHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Two lowercase hex digits per byte; & 0x0f drops the sign extension of negative bytes, so
		// 0xAB gives "ab".
		StringBuilder ret = new StringBuilder(bytes.length << 1);
		for (int i = 0; i < bytes.length; i++) {
			ret.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
			ret.append(Character.forDigit(bytes[i] & 0x0f, 16));
		}
		return ret.toString();
	}

	/**
	 * Gets the file digest.
	 * 
	 * @param type
	 *            the type
	 * @param file
	 *            the file
	 * @return the file digest
	 * @throws ZuvException
	 *             the zuv exception
	 */
	public static byte[] getFileDigest(String type, File file) throws ZuvException {
		// A null or missing file is reported as a ZuvException, not a NullPointerException.
		if (file == null || !file.exists()) {
			throw new ZuvException("文件路径错误");
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Maps the file read-only so the digest reads it without copying into a heap array; one
			// mapping holds at most Integer.MAX_VALUE bytes, so a larger file is mapped in parts.
			MessageDigest digest = MessageDigest.getInstance(type);
			for (long pos = 0, size = file.length(); pos < size; pos += Integer.MAX_VALUE) {
				MappedByteBuffer buffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, pos, Math.min(Integer.MAX_VALUE, size - pos));
				digest.update(buffer);
			}
			return digest.digest();
		} catch (FileNotFoundException e) {
			throw new ZuvException("文件路径错误", e);
		} catch (IOException e) {
			throw new ZuvException("文件读取错误", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ZuvException("没有对应算法", e);
		} finally {
			// Close failures are ignored so they never replace the digest result or the exception
			// already being thrown.
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Inits the_workfile.
	 * 
	 * @param workfile
	 *            the workfile
	 * @param filesize
	 *            the filesize
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void init_workfile(File workfile, long filesize) throws IOException {
		RandomAccessFile workfileos = null;
		try {
			// Any old file is removed, then the new one is extended to filesize so blocks can be
			// written at their offsets in any order.
			if (workfile.exists()) {
				workfile.delete();
			}
			// Preallocate the work file to the full size
			workfileos = new RandomAccessFile(workfile, "rw");
			workfileos.setLength(filesize);
		} finally {
			try {
				if (workfileos != null) {
					workfileos.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Inits the_maps.
	 * 
	 * @param filesize
	 *            the filesize
	 * @param blocknum
	 *            the blocknum
	 * @return the upload maps
	 */
	public static UploadMaps init_maps(long filesize, int blocknum) {
		// Blocks are filesize / blocknum bytes and the last one also takes the remainder, e.g. 10
		// bytes in 3 blocks gives [0,2], [3,5], [6,9]; blocknum 0 throws ArithmeticException.
		long blocksize = filesize / blocknum;
		long[] startpos = new long[blocknum];
		long[] finishpos = new long[blocknum];
		long[] currentpos = new long[blocknum];
		for (int n = 0; n < blocknum; n++) {
			startpos[n] = n * blocksize;
			finishpos[n] = n == blocknum - 1 ? filesize - 1 : (n + 1) * blocksize - 1;
			// No bytes are written yet, so current starts equal to start.
			currentpos[n] = n * blocksize;
		}
		UploadMaps maps = new UploadMaps();
		maps.setFileSize(filesize);
		maps.setBlockNum(blocknum);
		maps.setBlockStart(startpos);
		maps.setBlockFinish(finishpos);
		maps.setBlockCurrent(currentpos);
		return maps;
	}

	/**
	 * Write_mapsfile.
	 * 
	 * @param maps
	 *            the maps
	 * @param file
	 *            the file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void write_mapsfile(UploadMaps maps, File file) throws IOException {
		// Layout: long filesize and int blocknum (12 bytes), then three longs per block, start,
		// finish, current (24 bytes); process seeks by these widths, so order and sizes must not
		// change.
		long filesize = maps.getFileSize();
		int blocknum = maps.getBlockNum();
		long[] startpos = maps.getBlockStart();
		long[] finishpos = maps.getBlockFinish();
		long[] currentpos = maps.getBlockCurrent();
		// Write to map
		RandomAccessFile mapsfileos = null;
		try {
			// Deleted first because opening in "rw" mode does not truncate, and a longer old file
			// would keep stale bytes at its end.
			if (file != null && file.exists()) {
				file.delete();
			}
			mapsfileos = new RandomAccessFile(file, "rw");
			mapsfileos.writeLong(filesize);
			mapsfileos.writeInt(blocknum);
			for (int n = 0; n < blocknum; n++) {
				mapsfileos.writeLong(startpos[n]);
				mapsfileos.writeLong(finishpos[n]);
				mapsfileos.writeLong(currentpos[n]);
			}
		} finally {
			try {
				if (mapsfileos != null) {
					mapsfileos.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Load_maps.
	 * 
	 * @param file
	 *            the file
	 * @return the upload maps
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static UploadMaps load_maps(File file) throws IOException {
		// Reads the layout written by write_mapsfile; a file that is too short makes readLong or
		// readInt throw EOFException.
		if (!file.exists()) {
			throw new IOException("wrong params");
		}
		long filesize = 0;
		int blocknum = 0;
		long[] startpos = null;
		long[] finishpos = null;
		long[] currentpos = null;
		// load map
		RandomAccessFile mapsfileos = null;
		try {
			mapsfileos = new RandomAccessFile(file, "rw");
			filesize = mapsfileos.readLong();
			blocknum = mapsfileos.readInt();
			startpos = new long[blocknum];
			finishpos = new long[blocknum];
			currentpos = new long[blocknum];
			for (int n = 0; n < blocknum; n++) {
				startpos[n] = mapsfileos.readLong();
				finishpos[n] = mapsfileos.readLong();
				currentpos[n] = mapsfileos.readLong();
			}
		} finally {
			try {
				if (mapsfileos != null) {
					mapsfileos.close();
				}
			} catch (IOException ioe) {
			}
		}
		UploadMaps maps = new UploadMaps();
		maps.setFileSize(filesize);
		maps.setBlockNum(blocknum);
		maps.setBlockStart(startpos);
		maps.setBlockFinish(finishpos);
		maps.setBlockCurrent(currentpos);
		return maps;
	}

	/**
	 * Process.
	 * 
	 * @param stream
	 *            the stream
	 * @param blockseq
	 *            the blockseq
	 * @param workfile
	 *            the workfile
	 * @param mapsfile
	 *            the mapsfile
	 * @param start
	 *            the start
	 * @param finish
	 *            the finish
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void process(InputStream stream, int blockseq, File workfile, File mapsfile, long start, long finish)
			throws IOException {
		// Copies stream bytes into the work file over start..finish inclusive and, after each
		// chunk, stores the block's progress in the map file.
		if (!workfile.exists()) {
			throw new IOException("wrong params");
		}
		if (!mapsfile.exists()) {
			throw new IOException("wrong params");
		}
		if (blockseq < 0) {
			throw new IOException("wrong params");
		}
		// Ends are inclusive, so start equal to finish is a one-byte block.
		if (start < 0 || start > finish) {
			throw new IOException("wrong params");
		}
		RandomAccessFile workfileos = null;
		RandomAccessFile mapsfileos = null;
		try {
			workfileos = new RandomAccessFile(workfile, "rw");
			mapsfileos = new RandomAccessFile(mapsfile, "rw");
			long filesize = mapsfileos.readLong();
			int blocknum = mapsfileos.readInt();
			// Checked against the stored header: block index below blocknum, and finish inside the
			// file.
			if (blockseq >= blocknum || finish >= filesize) {
				throw new IOException("wrong params");
			}
			long currpos = start;
			workfileos.seek(currpos);
			byte[] data = new byte[2048];
			int len;
			// Each read is capped at the bytes left in the range, e.g. start 0 and finish 4999
			// read 2048, 2048, then 904, so nothing past finish is written; the loop also ends
			// when the stream ends.
			while (currpos <= finish
					&& (len = stream.read(data, 0, (int) Math.min(data.length, finish - currpos + 1))) != -1) {
				workfileos.write(data, 0, len);
				currpos += len;
				// Write to maps file: 12-byte header, 24 bytes per block, current position at offset 16
				mapsfileos.seek(12 + 24 * blockseq + 8 + 8);
				// E.g. block 2 is at offset 12 + 48 + 16 = 76; the stored value is the next offset
				// to write, finish + 1 once the block is complete.
				mapsfileos.writeLong(currpos);
			}
		} finally {
			try {
				if (workfileos != null) {
					workfileos.close();
				}
				if (mapsfileos != null) {
					mapsfileos.close();
				}
			} catch (IOException ioe) {
			}
		}
	}
}
