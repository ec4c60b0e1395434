/*
 * Exposes a file on disk as a producer and adds static helpers for copying text and bytes. A
 * relative location is resolved against the working directory once, in the constructor, and
 * stream() and produce open the file again on every call. Length and modification time are -1
 * while the file is missing. The binary flag turns off the text probes encode and linenum. The
 * static helpers read line by line or in 1024-byte blocks, and each IOException is logged and
 * rethrown as ZuvException.
 */
package cc.zuv.ios.producer;

import cc.zuv.ZuvException;
import cc.zuv.ios.IProducer;
import cc.zuv.ios.listener.IFileProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据流创建器
 */
public class FileSystemProducer implements IProducer {

	// LOG
	private static final Logger log = LoggerFactory.getLogger(FileSystemProducer.class);

	private File file;
	private String location;
	/**
	 * True in the one-argument constructor, which makes encode return NONE and linenum return -1.
	 */
	private boolean binary;

	public FileSystemProducer(String location) {

		this(location, true);
	}

	public FileSystemProducer(String location, boolean binary) {

		// Only a leading slash counts as absolute: "data/a.txt" with user.dir /srv becomes
		// /srv/data/a.txt.
		this.location = location.startsWith("/") ? location : (System.getProperty("user.dir") + File.separator + location);
		this.file = new File(this.location);
		this.binary = binary;
	}

	public long contentLength() throws IOException {
		return file.exists() ? file.length() : -1;
	}

	public long lastModified() throws IOException {
		return file.exists() ? file.lastModified() : -1;
	}

	public InputStream stream() throws IOException {

		return new FileInputStream(location);
	}

	public int produce(File file) throws IOException {

		int copied;
		try (FileInputStream input = new FileInputStream(location);
				FileOutputStream output = new FileOutputStream(file)) {
			// Both files close when the block ends, and the count comes from IOUtils.copy.
			copied = IOUtils.copy(input, output);
		}
		log.info("result: {}", copied);
		return copied;
	}

	public static enum FILEENCODE {

		NONE, ANSI, UTF8, GBK
	}

	/**
	 * Looks only for the three-byte UTF-8 byte order mark EF BB BF. A file without it, including
	 * one shorter than three bytes, is reported as ANSI, and GBK is never returned.
	 */
	public FILEENCODE encode() throws IOException {
		if (binary) {
			return FILEENCODE.NONE;
		}
		int len = 3;
		InputStream stream = new FileInputStream(this.file);
		byte[] buffer = new byte[len];
		if (len == stream.read(buffer)
				&& buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
			stream.close();
			return FILEENCODE.UTF8;
		} else {
			stream.close();
			return FILEENCODE.ANSI;
		}
	}

	public long linenum() throws IOException {
		if (binary) {
			return -1;
		}

		LineNumberReader reader = new LineNumberReader(new FileReader(this.file));
		// Skipping file.length() characters runs through the file, and the line number is then the
		// count of line terminators passed, so a last line without a terminator is not counted.
		reader.skip(this.file.length());
		int linenum = reader.getLineNumber();
		reader.close();
		return linenum;
	}

	/**
	 * 读写操作
	 */
	public static String produce_string(InputStream is) {

		// Uses the platform line separator and UTF-8.
		String linesep = System.getProperty("line.separator");
		String charset = "UTF-8";
		return produce_string(is, linesep, charset);
	}

	public static String produce_string(InputStream is, String linesep, String charset) {

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, charset));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets linesep appended, the last one too, so text without a final
				// newline gains one and CRLF input turns into linesep.
				sb.append(line).append(linesep);
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return sb.toString();
	}

	public static String produce_string(String filepath, int size) {

		String linesep = System.getProperty("line.separator");
		String charset = "UTF-8";
		return produce_string(filepath, linesep, charset, size);
	}

	public static String produce_string(String filepath, String linesep, String charset, int size) {

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			BufferedInputStream instream = new BufferedInputStream(new FileInputStream(filepath));
			// size sets the reader's buffer in characters; it does not limit how much is read.
			reader = new BufferedReader(new InputStreamReader(instream, charset), size);
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(linesep);
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return sb.toString();
	}

	public static byte[] produce_bytes(InputStream is) {

		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int bufferlen = 1024;
			byte[] buffer = new byte[bufferlen];
			int len;
			while ((len = is.read(buffer, 0, bufferlen)) != -1) {
				baos.write(buffer, 0, len);
				baos.flush();
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(baos);
		}
		// toByteArray still works after the close, because closing a ByteArrayOutputStream has no
		// effect on its contents.
		return baos.toByteArray();
	}

	public static byte[] produce_bytes(InputStream is, IFileProgressListener listener) {

		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int bufferlen = 1024;
			byte[] buffer = new byte[bufferlen];
			long count = 0;
			int len;
			while ((len = is.read(buffer, 0, bufferlen)) != -1) {
				baos.write(buffer, 0, len);
				baos.flush();
				count = count + len;
				// The listener receives the running total, for example 1024, 2048, then 2100 for a
				// 2100-byte stream when every read fills the buffer.
				listener.progress(count);
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			// There is no file path here, so null is passed before the exception is rethrown.
			listener.error(null, e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(baos);
		}
		return baos.toByteArray();
	}

	/**
	 * Only the file is closed; the input stream stays open for the caller.
	 */
	public static void produce_file(InputStream is, String filepath) {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
			int bufferlen = 1024;
			byte[] buffer = new byte[bufferlen];
			int len;
			while ((len = is.read(buffer, 0, bufferlen)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	public static void produce_file(InputStream is, String filepath, IFileProgressListener listener) {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
			int bufferlen = 1024;
			byte[] buffer = new byte[bufferlen];
			long count = 0;
			int len;
			while ((len = is.read(buffer, 0, bufferlen)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
				count = count + len;
				listener.progress(count);
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			listener.error(filepath, e);
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Writes the whole array in one call and replaces any existing file.
	 */
	public static void produce_file(byte[] data, String filepath) {

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filepath);
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	public static void copy_char_file(String source, String target) {

		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			// FileReader and FileWriter use the platform default charset, and every line ending is
			// rewritten as the platform separator.
			writer = new BufferedWriter(new FileWriter(target));
			reader = new BufferedReader(new FileReader(source));
			String str;
			while ((str = reader.readLine()) != null) {
				writer.write(str);
				writer.newLine();
			}
			writer.flush();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(reader);
		}
	}

	public static void copy_char_file(String source, String target, String charset, int size) {

		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			// Only the reading side takes charset; the writer still encodes with the platform
			// default.
			writer = new BufferedWriter(new FileWriter(target));
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(source));
			reader = new BufferedReader(new InputStreamReader(stream, charset), size);
			String str;
			while ((str = reader.readLine()) != null) {
				writer.write(str);
				writer.newLine();
			}
			writer.flush();
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(reader);
		}
	}

	public static void copy_byte_file(String source, String target) {

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			int bufferlen = 1024;
			byte[] buffer = new byte[bufferlen];
			int len;
			// Copies raw bytes unchanged, unlike the line-based copies above.
			while ((len = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				fos.flush();
			}
		} catch (IOException e) {
			log.error("读写错误 {}", e.getMessage());
			throw new ZuvException("读写错误: ", e);
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(fis);
		}
	}
}
