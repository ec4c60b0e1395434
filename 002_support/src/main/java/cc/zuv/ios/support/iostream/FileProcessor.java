/*
 * Static helpers move data between files, streams, byte arrays and strings, and write or read
 * Java-serialized objects. Each helper logs an IOException and rethrows it wrapped in
 * ZuvException, so callers see one exception type. ZuvException is unchecked here, since most
 * helpers throw it without declaring it. Buffer sizes and the line separator come from the
 * implemented IOState. Each overload that takes an HttpFileListener runs the same loop as its
 * plain twin. It also reports a running total after every line or chunk and calls onError before
 * rethrowing.
 */
package cc.zuv.ios.support.iostream;

import cc.zuv.ZuvException;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.IOState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor implements IOState {

	public static void main(String[] args) {
	}

	private static final Logger logger = LoggerFactory.getLogger(FileProcessor.class);

	/**
	 * Returns the text of the byte range [position, position + size) of the file. It decodes as
	 * UTF-8 when the file's encoding is FILEENCODE.UTF8 and as GBK otherwise. The range is
	 * memory-mapped, so only that window is read from disk.
	 */
	public static String ProcFlipText(FileObject file, long position, long size) throws ZuvException {
		long t1 = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		String encode = file.getEncode() == FILEENCODE.UTF8 ? "UTF-8" : "GBK";
		RandomAccessFile random = null;
		try {
			random = new RandomAccessFile(file.getPath(), "r");

			FileChannel channel = random.getChannel();
			// map rejects a negative position or a size above Integer.MAX_VALUE with
			// IllegalArgumentException; the buffer's capacity equals size, and the loops below
			// walk exactly that many bytes.
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, size);

			// Chunks are gathered and decoded as one, so no character is split between two chunks;
			// only a byte at the page's own edges, inside the file, is zeroed.
			byte[] chunk = new byte[FLIP_BUFF_SIZE];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int len = 0;
			int isum = 0;
			// Each pass copies one chunk, and isum advances by a full FLIP_BUFF_SIZE even on the
			// short last pass, so len, not the step, limits what is written: with a chunk size of
			// 4 and a 10-byte range, passes start at 0, 4 and 8, and the last writes min(4, 2) = 2
			// bytes.
			while (isum < buffer.capacity()) {
				if (buffer.capacity() - isum >= FLIP_BUFF_SIZE) {
					for (int i = 0; i < FLIP_BUFF_SIZE; i++) {
						// A byte with its high bit set (negative as a Java byte) may be part of a
						// multi-byte character that crosses the window's edge. So the first byte
						// becomes 0 unless the window starts the file, and the last byte becomes 0
						// unless the window reaches the file's end. Each zeroed byte decodes as a
						// NUL character rather than being dropped.
						if (isum + i == 0 && position > 0 && buffer.get(isum + i) < 0) {
							chunk[i] = 0;
						} else if (isum + i == buffer.capacity() - 1 && buffer.get(isum + i) < 0 && position + size < random.length()) {
							chunk[i] = 0;
						} else {
							chunk[i] = buffer.get(isum + i);
						}
					}
				} else {
					// The final, shorter chunk follows the same edge rules but copies only the
					// bytes left in the window.
					for (int i = 0; i < buffer.capacity() - isum; i++) {
						if (isum + i == 0 && position > 0 && buffer.get(isum + i) < 0) {
							chunk[i] = 0;
						} else if (isum + i == buffer.capacity() - 1 && buffer.get(isum + i) < 0 && position + size < random.length()) {
							chunk[i] = 0;
						} else {
							chunk[i] = buffer.get(isum + i);
						}
					}
				}
				len = Math.min(FLIP_BUFF_SIZE, buffer.capacity() - isum);
				bytes.write(chunk, 0, len);
				isum += FLIP_BUFF_SIZE;
			}
			// An unsupported charset name surfaces here as UnsupportedEncodingException, an
			// IOException, and is wrapped below.
			sb.append(bytes.toString(encode));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, which is the only
			// order the compiler accepts.
			logger.error("文件未找到", e);
			throw new ZuvException("文件未找到: ", e);
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			// Closing the file also closes its channel; by then the text is already decoded into
			// sb.
			if (random != null) {
				try {
					random.close();
				} catch (IOException e) {
				}
			}
		}
		long t2 = System.currentTimeMillis();
		logger.info("time: " + (t2 - t1) + "ms");
		return sb.toString();
	}

	/**
	 * Resizes the file to exactly filelen, creating it if absent, then writes contents at offset
	 * seek. Because the length is reset on every call, each call for one file must pass the final
	 * total length, or bytes already written past filelen are cut off. A write past filelen grows
	 * the file again: filelen 100, seek 90 and 20 bytes leave a 110-byte file.
	 */
	public static void random_write(String filepath, long filelen, long seek, byte[] contents) throws ZuvException {
		try (RandomAccessFile raf = new RandomAccessFile(filepath, "rw")) {
			raf.setLength(filelen);
			raf.seek(seek);
			raf.write(contents);
		} catch (FileNotFoundException e) {
			logger.error("文件未找到", e);
			throw new ZuvException("文件未找到: ", e);
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		}
	}

	/**
	 * Copies at most flen bytes starting at offset seek into out, stopping early at end of file;
	 * out is written but never flushed or closed, so the caller owns it.
	 */
	public static void random_read(String filepath, long seek, int flen, OutputStream out) throws ZuvException {
		try (RandomAccessFile raf = new RandomAccessFile(filepath, "r")) {
			raf.seek(seek);
			int lenfile = 0;
			int lentmp = 0;
			byte[] temp = new byte[UNIT_BUFF_SIZE];
			// Each read asks for no more than the bytes still owed, so the running total never
			// passes flen.
			while ((lentmp = raf.read(temp, 0, Math.min(temp.length, flen - lenfile))) != -1) {
				out.write(temp, 0, lentmp);
				lenfile += lentmp;
				if (lenfile >= flen) {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			logger.error("文件未找到", e);
			throw new ZuvException("文件未找到: ", e);
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		}
	}

	/**
	 * Decodes as UTF-8.
	 */
	public static String toString(InputStream in) {
		return toString(in, "UTF-8");
	}

	/**
	 * Reads the stream line by line and rejoins the lines with LINE_SEP, so every input line
	 * ending becomes LINE_SEP. The result ends with a separator unless the stream was empty, which
	 * gives "". A null encode falls back to UTF-8, and closing the reader in finally also closes
	 * in.
	 */
	public static String toString(InputStream in, String encode) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new InputStreamReader(in, (encode == null) ? "UTF-8" : encode));
			while ((line = br.readLine()) != null) {
				sb.append(line + LINE_SEP);
			}
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				logger.error("close reader error", e);
			}
		}

		return sb.toString();
	}

	/**
	 * Same as the two-argument form, but after each line listener.onProgess gets the characters
	 * gathered so far, separators included and not bytes, with null as its first argument;
	 * listener must be non-null.
	 */
	public static String toString(InputStream in, String encode, HttpFileListener listener) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new InputStreamReader(in, (encode == null) ? "UTF-8" : encode));
			while ((line = br.readLine()) != null) {
				sb.append(line + LINE_SEP);
				listener.onProgess(null, sb.length());
			}
		} catch (IOException e) {
			logger.error("读写错误", e);
			// The listener hears of the failure before the wrapped exception propagates.
			listener.onError(null, e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				logger.error("close reader error", e);
			}
		}

		return sb.toString();
	}

	/**
	 * Reads a whole file as text in the given charset, with buff as the reader's buffer size in
	 * chars, which BufferedReader requires to be positive; lines are rejoined with LINE_SEP.
	 */
	public static String toString(String file, String encode, int buff) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		String line = null;
		try {
			// If opening the file fails, br is still null and the finally block has nothing to
			// close.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			br = new BufferedReader(new InputStreamReader(in, encode), buff);
			while ((line = br.readLine()) != null) {
				sb.append(line + LINE_SEP);
			}
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				logger.error("close reader error", e);
			}
		}

		return sb.toString();
	}

	/**
	 * Drains in to end of stream into a new array; in is left open for the caller.
	 */
	public static byte[] toBytes(InputStream in) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			byte[] b = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			while ((len = in.read(b, 0, UNIT_BUFF_SIZE)) != -1) {
				out.write(b, 0, len);
				out.flush();
			}
			return out.toByteArray();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("close reader error", e);
			}
		}
	}

	/**
	 * As toBytes(InputStream), but reports the cumulative byte count after each chunk, e.g. 1000
	 * then 1500 for reads of 1000 and 500 bytes.
	 */
	public static byte[] toBytes(InputStream in, HttpFileListener listener) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			byte[] b = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			long curr = 0L;
			while ((len = in.read(b, 0, UNIT_BUFF_SIZE)) != -1) {
				out.write(b, 0, len);
				out.flush();
				curr += len;
				listener.onProgess(null, curr);
			}
			return out.toByteArray();
		} catch (IOException e) {
			logger.error("读写错误", e);
			listener.onError(null, e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("close reader error", e);
			}
		}
	}

	/**
	 * Writes everything from in to filepath, creating or truncating the file; only the file stream
	 * is closed here, in stays open.
	 */
	public static void toFile(InputStream in, String filepath) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filepath);
			byte[] b = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("close writer error", e);
			}
		}
	}

	/**
	 * As toFile(InputStream, String), reporting the cumulative bytes written to listener after
	 * each chunk.
	 */
	public static void toFile(InputStream in, String filepath, HttpFileListener listener) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filepath);
			byte[] b = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			long curr = 0L;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
				curr += len;
				listener.onProgess(null, curr);
			}
			out.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			listener.onError(null, e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				logger.error("close writer error", e);
			}
		}
	}

	/**
	 * Replaces the contents of filepath with bt; a path that cannot be opened is reported with its
	 * own message, separate from other I/O errors.
	 */
	public static void toFile(byte[] bt, String filepath) throws ZuvException {
		try {
			FileOutputStream out = new FileOutputStream(filepath);
			out.write(bt);
			out.flush();
			out.close();
			out = null;
		} catch (FileNotFoundException e) {
			logger.error("路径错误", e);
			throw new ZuvException("路径错误: ", e);
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		}
	}

	/**
	 * Copies a text file line by line using the platform default charset on both sides; the
	 * argument order is destination first, the reverse of CopyByteFile.
	 */
	public static void CopyCharFile(String dstfile, String srcfile) {
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			// The destination is opened before the source, so it is created or emptied even when
			// srcfile cannot then be opened.
			bw = new BufferedWriter(new FileWriter(dstfile));
			br = new BufferedReader(new FileReader(srcfile));
			String s = null;
			while ((s = br.readLine()) != null) {// 使用readLine方法，一次读一行
				bw.write(s + LINE_SEP);
			}
			bw.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}

				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * As CopyCharFile(String, String), but the source is decoded as UTF-8 through a reader with a
	 * buffsize-char buffer, while the destination still uses FileWriter's default charset.
	 */
	public static void CopyCharFile(String dstfile, String srcfile, int buffsize) {
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			bw = new BufferedWriter(new FileWriter(dstfile));

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcfile));
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"), buffsize);

			String s = null;
			while ((s = br.readLine()) != null) {// 使用readLine方法，一次读一行
				bw.write(s + LINE_SEP);
			}
			bw.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}

				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Byte-for-byte copy taking the source path first, in UNIT_BUFF_SIZE chunks; line structure
	 * and encoding are left untouched.
	 */
	public static void CopyByteFile(String srcfile, String dstfile) {
		FileInputStream br = null;
		FileOutputStream bw = null;
		try {
			br = new FileInputStream(srcfile);
			bw = new FileOutputStream(dstfile);
			byte[] buffer = new byte[UNIT_BUFF_SIZE];
			int len = 0;
			while ((len = br.read(buffer)) != -1) {
				bw.write(buffer, 0, len);
				bw.flush();
			}
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}

				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Reads exactly one serialized object from in; closing the object stream also closes in, so a
	 * caller's stream serves only one call.
	 */
	public static Object readObject(InputStream in) {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new DataInputStream(in));
			return input.readObject();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			logger.error("类转换错误", e);
			throw new ZuvException("类转换错误: ", e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Writes one serialized object to _out and then closes it, the caller's stream included;
	 * readObject expects the stream header this call writes first.
	 */
	public static void writeObject(OutputStream _out, Object msgobj) {
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new DataOutputStream(_out));
			output.writeObject(msgobj);
			output.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Reads back the single object that writeObjectFile stored at filepath.
	 */
	public static Object readObjectFile(String filepath) {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(filepath));
			return input.readObject();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			logger.error("类转换错误", e);
			throw new ZuvException("类转换错误: ", e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Overwrites filepath with the serialized form of msgobj; a non-Serializable msgobj raises
	 * NotSerializableException, an IOException, which is wrapped.
	 */
	public static void writeObjectFile(String filepath, Object msgobj) {
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(filepath));
			output.writeObject(msgobj);
			output.flush();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Returns the Java-serialization bytes of msgobj; unserialize(byte[]) turns them back into an
	 * object.
	 */
	public static byte[] serialize(Object msgobj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(bos);
			output.writeObject(msgobj);
			output.flush();
			// The array is taken only after flush, so every buffered object byte has reached bos.
			return bos.toByteArray();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Inverse of serialize; a class absent from the classpath yields the class-conversion error
	 * rather than the I/O one.
	 */
	public static Object unserialize(byte[] stream) {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new ByteArrayInputStream(stream));
			return input.readObject();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} catch (ClassNotFoundException e) {
			logger.error("类转换错误", e);
			throw new ZuvException("类转换错误: ", e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Encodes a fixed record: the string "test" in modified UTF-8 (a 2-byte length plus 4 bytes),
	 * a 4-byte big-endian int 2, then the 2 payload bytes, 12 bytes in all.
	 */
	public byte[] serializeData() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(bos);

			byte[] expireddata = new byte[] { 0x0b, 0x0c };
			output.writeUTF("test");
			output.writeInt(expireddata.length);
			output.write(new byte[] { 0x0b, 0x0c });
			output.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}

	/**
	 * Decodes a record in serializeData's layout, so the fields are read in the same order: it
	 * logs the string, then reads a byte array whose length the int gives.
	 */
	public void unserializeData(byte[] data) {
		DataInputStream input = null;
		try {
			input = new DataInputStream(new ByteArrayInputStream(data));
			String ts = input.readUTF();
			logger.info(ts);

			int len = input.readInt();
			byte[] expireddata = new byte[len];
			input.read(expireddata);
		} catch (IOException e) {
			logger.error("读写错误", e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				logger.error("close reader/writer error", e);
			}
		}
	}
}
