/*
 * Moves data between streams, files, byte arrays, strings and serialized objects. It reports
 * cumulative progress and errors to an optional listener and turns every IOException into
 * ResourceException after notifying the listener. Positioned variants seek inside a
 * RandomAccessFile, so separate calls can fill or read different ranges of one file. For block
 * transfers, mapsfile_write lays out a record file of per-block ranges. The seven-argument
 * stream_produce then writes one block into the work file and updates that block's reached
 * position. Later, mapsfile_read reloads the ranges if the size and block count still match.
 */
package cc.zuv.ios;

import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.listener.IFileProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据生产与消费工具
 */
public class Producer {

	/**
	 * A null listener is allowed everywhere, and both helpers then do nothing. Progress is the
	 * running total, not the size of the latest chunk.
	 */
	private static void on_progress(IFileProgressListener listener, long progress) {
		if (listener != null) {
			listener.progress(progress);
		}
	}

	private static void on_error(IFileProgressListener listener, String message, Throwable throwable) {
		if (listener != null) {
			listener.error(message, throwable);
		}
	}

	/**
	 * Stream copies use buffers of UNIT_BUFF_SIZE << 3 = 8192 bytes. FLIP_BUFF_SIZE is 3 << 20 =
	 * 3145728 bytes, the chunk size for the mapped decode.
	 */
	public static final int UNIT_BUFF_SIZE = 1024;

	public static final int FLIP_BUFF_SIZE = 3 << 20;

	/**
	 * 生产数据流到文件中
	 */
	public static long stream_produce(InputStream source, File target, IFileProgressListener listener) {
		return stream_produce(source, target, listener, null);
	}

	/**
	 * 生产数据流到文件中，可先写入标记字节
	 */
	public static long stream_produce(InputStream source, File target, IFileProgressListener listener, byte[] marks) {
		// FileOutputStream truncates the target first. The mark bytes are not included in the
		// returned count or the progress, and closing the buffered wrapper also closes source.
		byte[] buffer = new byte[UNIT_BUFF_SIZE << 3];
		long count = 0;
		FileOutputStream os = null;
		BufferedInputStream is = null;
		try {
			os = new FileOutputStream(target);
			if (marks != null && marks.length > 0) {
				os.write(marks);
				os.flush();
			}
			is = new BufferedInputStream(source);
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				os.flush();
				on_progress(listener, count += len);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(is);
			Resourcer.closeQuietly(os);
		}
		return count;
	}

	/**
	 * 生产数据流到文件的指定位置
	 */
	public static long stream_produce(InputStream source, File target, long offset, long length, IFileProgressListener listener) {
		byte[] buffer = new byte[UNIT_BUFF_SIZE << 3];
		long count = 0;
		RandomAccessFile file = null;
		BufferedInputStream is = null;
		try {
			file = new RandomAccessFile(target, "rw");
			file.seek(offset);
			is = new BufferedInputStream(source);
			int len = 0;
			// A length of zero or less means copy to the end of the stream. Otherwise each read
			// asks for no more than what is left. Example: length 10000 reads up to 8192 and then
			// up to 1808; the next request is for 0 bytes, and count < length then ends the loop.
			while ((len = is.read(buffer, 0, length <= 0 ? buffer.length : (int) Math.min(buffer.length, length - count))) != -1 && (length <= 0 || count < length)) {
				file.write(buffer, 0, len);
				on_progress(listener, count += len);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(is);
			Resourcer.closeQuietly(file);
		}
		return count;
	}

	/**
	 * 消费文件指定位置的数据到输出流中
	 */
	public long stream_consume(File source, OutputStream target, long offset, long length, IFileProgressListener listener) {
		byte[] buffer = new byte[UNIT_BUFF_SIZE << 3];
		long count = 0;
		RandomAccessFile file = null;
		int len = 0;
		try {
			file = new RandomAccessFile(source, "r");
			file.seek(offset);
			while ((len = file.read(buffer, 0, length <= 0 ? buffer.length : (int) Math.min(buffer.length, length - count))) != -1) {
				target.write(buffer, 0, len);
				on_progress(listener, count += len);
				if (length > 0 && count >= length) {
					break;
				}
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(file);
		}
		return count;
	}

	/**
	 * 消费巨数据文件到字符输出流中
	 */
	public long writer_consume_large(File source, Writer target, long offset, long length, String charset, IFileProgressListener listener) {
		// 留出余量存放上一块末尾未成字符的字节
		byte[] buffer = new byte[FLIP_BUFF_SIZE + 8];
		long count = 0;
		RandomAccessFile file = null;
		MappedByteBuffer mbb = null;
		int capacity = 0;
		try {
			file = new RandomAccessFile(source, "r");
			// The mapped region is exactly offset to offset+length. A length of 0 maps nothing, so
			// the loop never runs and nothing is written.
			mbb = file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, length);
			capacity = mbb.capacity();
			// 同一解码器跨块解码，跨块的多字节字符不被拆开
			CharsetDecoder decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			// The char array is sized for the worst case of the whole byte buffer, so one decode
			// call always fits its output.
			char[] chars = new char[(int) Math.ceil(buffer.length * (double) decoder.maxCharsPerByte())];
			// rest holds the bytes a chunk left undecoded, and the next chunk is copied in after
			// them. Example: a 7 MiB region decodes in chunks of 3, 3 and 1 MiB. On the last chunk
			// pos + len reaches capacity, so decode is told input has ended.
			for (int pos = 0, len = 0, rest = 0; pos < capacity; pos += FLIP_BUFF_SIZE) {
				if (capacity - pos >= FLIP_BUFF_SIZE) {
					for (int i = 0; i < FLIP_BUFF_SIZE; i++) {
						buffer[rest + i] = mbb.get(pos + i);
					}
				} else {
					for (int i = 0; i < capacity - pos; i++) {
						buffer[rest + i] = mbb.get(pos + i);
					}
				}
				len = Math.min(FLIP_BUFF_SIZE, capacity - pos);
				on_progress(listener, count += len);
				ByteBuffer in = ByteBuffer.wrap(buffer, 0, rest + len);
				CharBuffer out = CharBuffer.wrap(chars);
				decoder.decode(in, out, pos + len >= capacity);
				target.write(chars, 0, out.position());
				// The undecoded tail is moved to the front of the buffer, so a character split
				// across chunks is decoded whole on the next pass.
				rest = in.remaining();
				System.arraycopy(buffer, in.position(), buffer, 0, rest);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(file);
		}
		return count;
	}

	/**
	 * 生产字节数组数据到文件中，可先写入标记字节
	 */
	public static void bytes_produce(byte[] source, File target, byte[] marks) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(target);
			if (marks != null && marks.length > 0) {
				os.write(marks);
				os.flush();
			}
			os.write(source);
			os.flush();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 生产字节数组数据到文件的指定位置
	 */
	public static void bytes_produce(byte[] source, File target, long offset, long length) {
		// At most the smaller of length and source.length bytes are written, starting at offset.
		// Example: length 100 with a 40-byte source writes 40 bytes. Bytes outside that range are
		// left as they are.
		int ilen = (int) length;
		if (source.length < ilen) {
			ilen = source.length;
		}
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(target, "rw");
			file.seek(offset);
			file.write(source, 0, ilen);
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(file);
		}
	}

	/**
	 * 消费数据流到字节数组中
	 */
	public static byte[] bytes_consumes(InputStream source, IFileProgressListener listener) {
		// source is read to its end but not closed. The whole content is held in memory.
		byte[] buffer = new byte[UNIT_BUFF_SIZE << 3];
		long count = 0;
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			int len = 0;
			while ((len = source.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				os.flush();
				on_progress(listener, count += len);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
		return os.toByteArray();
	}

	/**
	 * 消费数据流到字符串中
	 */
	public static String string_consumes(InputStream source, String charset, IFileProgressListener listener) {
		// Progress here counts decoded characters, not bytes. Closing the reader chain also closes
		// source.
		char[] buffer = new char[UNIT_BUFF_SIZE * 20];
		StringBuilder builder = new StringBuilder();
		long count = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(source), charset));
			int len = 0;
			while ((len = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, len);
				on_progress(listener, count += len);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(reader);
		}
		return builder.toString();
	}

	/**
	 * 持久化对象为字节数组
	 */
	public static byte[] bytes_consume(Object object) {
		ByteArrayOutputStream bout = null;
		ObjectOutputStream os = null;
		try {
			bout = new ByteArrayOutputStream();
			os = new ObjectOutputStream(bout);
			os.writeObject(object);
			os.flush();
			// The bytes are taken after flush, so the stream header and the object data are both
			// in the buffer.
			return bout.toByteArray();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 恢复对象
	 */
	public static Object object_consume(byte[] source) {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new ByteArrayInputStream(source));
			return is.readObject();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} catch (ClassNotFoundException e) {
			throw new ResourceException("类转换错误", e);
		} finally {
			Resourcer.closeQuietly(is);
		}
	}

	/**
	 * 持久化对象
	 */
	public static void object_produce(Object source, OutputStream target) {
		ObjectOutputStream os = null;
		try {
			// Closing the object stream in finally also closes target, so it cannot be written to
			// after this call.
			os = new ObjectOutputStream(new DataOutputStream(target));
			os.writeObject(source);
			os.flush();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 持久化对象
	 */
	public static void object_produce(Object source, File target) {
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(target));
			os.writeObject(source);
			os.flush();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 恢复对象
	 */
	public static Object object_consume(InputStream source) {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new DataInputStream(source));
			return is.readObject();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} catch (ClassNotFoundException e) {
			throw new ResourceException("类转换错误", e);
		} finally {
			Resourcer.closeQuietly(is);
		}
	}

	/**
	 * 恢复对象
	 */
	public static Object object_consume(File source) {
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new FileInputStream(source));
			return is.readObject();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} catch (ClassNotFoundException e) {
			throw new ResourceException("类转换错误", e);
		} finally {
			Resourcer.closeQuietly(is);
		}
	}

	/**
	 * 生产数据流到工作文件中，并在记录文件中更新分块进度
	 */
	public static long stream_produce(InputStream source, File workfile, File mapsfile, int blockid, long offset, long length, IFileProgressListener listener) {
		// workfile receives this block's bytes starting at offset, and mapsfile must already have
		// the layout written by mapsfile_write.
		byte[] buffer = new byte[UNIT_BUFF_SIZE << 3];
		long count = 0;
		RandomAccessFile file = null;
		RandomAccessFile maps = null;
		BufferedInputStream is = null;
		try {
			file = new RandomAccessFile(workfile, "rw");
			file.seek(offset);
			maps = new RandomAccessFile(mapsfile, "rw");
			is = new BufferedInputStream(source);
			int len = 0;
			while ((len = is.read(buffer, 0, length <= 0 ? buffer.length : (int) Math.min(buffer.length, length - count))) != -1 && (length <= 0 || count < length)) {
				file.write(buffer, 0, len);
				on_progress(listener, count += len);
				// 12 字节文件头，每块 24 字节（起始、结束、已达），定位到本块的已达位置
				maps.seek(12 + blockid * 24 + 8 + 8);
				// The stored reach is the position of the last byte written, inclusive, and it is
				// rewritten after every chunk. An interrupted transfer therefore leaves the last
				// position written. Example: blockid 2 writes at 12 + 48 + 16 = 76.
				maps.writeLong(offset + count - 1);
			}
		} catch (IOException e) {
			on_error(listener, "读写错误", e);
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(is);
			Resourcer.closeQuietly(file);
			Resourcer.closeQuietly(maps);
		}
		return count;
	}

	/**
	 * 初始化工作文件，写入文件大小
	 */
	public static void workfile_init(File workfile, long size) {
		RandomAccessFile os = null;
		try {
			os = new RandomAccessFile(workfile, "rw");
			// The size is written as the first 8 bytes. setLength then extends or cuts the file to
			// exactly size bytes, so the work file is preallocated before blocks are written at
			// their offsets.
			os.writeLong(size);
			os.setLength(size);
		} catch (IOException e) {
			throw new ResourceException("初始文件失败", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 读取记录文件数据
	 */
	public static boolean mapsfile_read(File mapsfile, long size, int blocknum, long[] begins, long[] finishs, long[] reachs) {
		RandomAccessFile maps = null;
		try {
			maps = new RandomAccessFile(mapsfile, "r");
			maps.seek(0);
			long _size = maps.readLong();
			int _blocknum = maps.readInt();
			if (size != _size || blocknum != _blocknum) {
				return false;
			}
			for (int n = 0; n < blocknum; n++) {
				maps.seek(12 + 24 * n);
				begins[n] = maps.readLong();
				finishs[n] = maps.readLong();
				reachs[n] = maps.readLong();
			}
			return true;
		} catch (IOException e) {
			throw new ResourceException("读取记录文件失败", e);
		} finally {
			Resourcer.closeQuietly(maps);
		}
	}

	/**
	 * 写入记录文件数据
	 */
	public static boolean mapsfile_write(File mapsfile, long size, int blocknum, long[] begins, long[] finishs, long[] reachs) {
		// Blocks are equal parts, and the last one takes the remainder. Example: size 10 in 3
		// blocks gives partlength 3 and ranges 0–2, 3–5 and 6–9. A blocknum of zero throws
		// ArithmeticException here.
		long partlength = size / blocknum;
		RandomAccessFile os = null;
		try {
			os = new RandomAccessFile(mapsfile, "rw");
			os.writeLong(size);
			os.writeInt(blocknum);
			for (int n = 0; n < blocknum; n++) {
				begins[n] = n * partlength;
				finishs[n] = (n == blocknum - 1) ? size - 1 : (n + 1) * partlength - 1;
				// Each reach starts at its block's begin, which is the state the seven-argument
				// stream_produce updates.
				reachs[n] = begins[n];
				os.writeLong(begins[n]);
				os.writeLong(finishs[n]);
				os.writeLong(reachs[n]);
			}
			return true;
		} catch (IOException e) {
			throw new ResourceException("写入记录文件失败", e);
		} finally {
			Resourcer.closeQuietly(os);
		}
	}

	/**
	 * 序列化示例数据
	 */
	public static byte[] sample_serialize_data() {
		ByteArrayOutputStream bout = null;
		DataOutputStream dos = null;
		try {
			bout = new ByteArrayOutputStream();
			// Produces 12 bytes: a 2-byte length and the 4 bytes of "test", a 4-byte int 2, then
			// the two bytes.
			dos = new DataOutputStream(bout);
			byte[] test = { 11, 12 };
			dos.writeUTF("test");
			dos.writeInt(test.length);
			dos.write(test);
			dos.flush();
			return bout.toByteArray();
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(dos);
		}
	}

	/**
	 * 反序列化字节数组
	 */
	public static void sample_unserialize_data(byte[] bytes) {
		// Reads the fields in the same order sample_serialize_data wrote them: the string, the
		// array length, then the array. It logs the string and the number of bytes actually read,
		// which can be fewer than readlen.
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(new ByteArrayInputStream(bytes));
			log.info(dis.readUTF());
			int readlen = dis.readInt();
			byte[] test = new byte[readlen];

			int len = 0;
			if ((len = dis.read(test)) != -1) {
				log.info("{}", len);
			}
		} catch (IOException e) {
			throw new ResourceException("读写错误", e);
		} finally {
			Resourcer.closeQuietly(dis);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(Producer.class);

}
