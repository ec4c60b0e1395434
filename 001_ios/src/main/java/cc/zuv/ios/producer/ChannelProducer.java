/*
 * Serves a window of a file on disk. stream() seeks a file channel to offset and stops after size
 * bytes, and produce copies that window into another file. The random_ methods work on whatever
 * path they are given rather than on the fields: mapped reading of a region decoded as UTF-8 into
 * a Writer, writing bytes at an offset after resizing the file, and plain reading of a region into
 * an OutputStream. Their IO failures are logged and rethrown as ZuvException.
 */
package cc.zuv.ios.producer;

import cc.zuv.ZuvException;
import cc.zuv.ios.IProducer;
import cc.zuv.ios.Producer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelProducer implements IProducer {

	// LOG
	private static final Logger log = LoggerFactory.getLogger(ChannelProducer.class);

	private File file;
	private long offset;
	private long size;

	public ChannelProducer(String location, long offset, long size) {

		this.file = new File(location);
		this.offset = offset;
		this.size = size;
	}

	public long contentLength() throws IOException {

		// Reports the whole file length, not the size of the window that stream() yields.
		return file.length();
	}

	public long lastModified() throws IOException {

		return file.lastModified();
	}

	public InputStream stream() throws IOException {

		// Setting the channel position also moves the underlying FileInputStream, so the stream
		// starts at offset, and the bound stops it after size bytes even if the file goes on.
		return new BoundedInputStream(Channels.newInputStream(new FileInputStream(this.file).getChannel().position(offset)), size);
	}

	public int produce(File file) throws IOException {

		try (InputStream is = stream(); OutputStream os = new FileOutputStream(file)) {
			// Returns the number of bytes copied, at most size; both streams close when the block
			// ends.
			return IOUtils.copy(is, os);
		}
	}

	/**
	 * 文件的读取
	 *
	 * @param path
	 * @param position
	 * @param size
	 */
	public void random_read_large(String path, long position, long size, Writer writer) {

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			FileChannel fileChannel = raf.getChannel();

			// Maps only the requested region, so index 0 of mbb is file byte position.
			MappedByteBuffer mbb = fileChannel.map(FileChannel.MapMode.READ_ONLY, position, size);

			int bufferlen = Producer.FLIP_BUFF_SIZE;
			// 留出余量存放上一块末尾未成字符的字节
			byte[] buffer = new byte[bufferlen + 8];
			char[] chars = new char[bufferlen + 8];
			// 同一解码器跨块解码，跨块的多字节字符不被拆开
			CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
			int capacity = mbb.capacity();
			int offset = 0;
			int rest = 0;
			// Each pass appends up to bufferlen new bytes after the rest bytes carried over from
			// the previous pass; the extra 8 slots hold that leftover.
			while (offset < capacity) {
				if ((capacity - offset) >= bufferlen) {
					for (int i = 0; i < bufferlen; i++) {
						buffer[rest + i] = mbb.get(offset + i);
					}

				} else {
					for (int i = 0; i < (capacity - offset); i++) {
						buffer[rest + i] = mbb.get(offset + i);
					}
				}
				int length = Math.min(bufferlen, capacity - offset);
				ByteBuffer in = ByteBuffer.wrap(buffer, 0, rest + length);
				CharBuffer out = CharBuffer.wrap(chars);
				// The end-of-input flag is true only on the final chunk, so the decoder replaces a
				// trailing incomplete sequence there instead of waiting for more bytes.
				decoder.decode(in, out, offset + length >= capacity);
				writer.write(chars, 0, out.position());
				// Bytes the decoder could not use yet, such as the first two bytes of a three-byte
				// character, move to the front and join the next chunk. For example, with 2 bytes
				// left over, the next chunk is copied starting at index 2.
				rest = in.remaining();
				System.arraycopy(buffer, in.position(), buffer, 0, rest);
				// Advancing by bufferlen is exact for every full chunk, and only the last chunk is
				// shorter, after which the loop ends.
				offset += bufferlen;
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(raf);
		}
	}

	public void random_write(String path, long offset, long size, byte[] data) {

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "rw");
			// The file length is set to size first, truncating or extending the file, and then
			// data is written at offset; a write that runs past size grows the file again.
			raf.setLength(size);
			raf.seek(offset);
			raf.write(data);
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(raf);
		}
	}

	public int random_read(String path, long offset, int size, OutputStream out) {

		int readed = 0;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			raf.seek(offset);
			byte[] buffer = new byte[1024];
			int readlen;
			// With size above zero, each read asks for at most what remains: size 2500 reads 1024,
			// then 1024, then 452. With size zero or less, each read asks for a full buffer.
			while ((readlen = raf.read(buffer, 0, size > 0 ? Math.min(buffer.length, size - readed) : buffer.length)) != -1) {
				out.write(buffer, 0, readlen);
				readed += readlen;
				// Stops once size bytes are reached; when size is zero or less, this holds after
				// the first read.
				if (readed >= size) {
					break;
				}
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(raf);
		}
		// The count of bytes actually written, which is below size when the file ends first.
		return readed;
	}
}
