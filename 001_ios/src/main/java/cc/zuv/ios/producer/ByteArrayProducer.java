/*
 * Wraps an in-memory byte array as a producer. The length is the array length, and no modification
 * time is known, so -1 is reported. Every stream() call opens a fresh reader from the first byte,
 * and produce writes the whole array to a file.
 */
package cc.zuv.ios.producer;

import cc.zuv.ios.IProducer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据流创建器
 */
public class ByteArrayProducer implements IProducer {

	// LOG
	private static final Logger log = LoggerFactory.getLogger(ByteArrayProducer.class);

	/**
	 * Kept as given rather than copied, so changes the caller makes to the array later show up in
	 * streams and files.
	 */
	private byte[] bytes;

	public ByteArrayProducer(byte[] bytes) {
		this.bytes = bytes;
	}

	public long contentLength() throws IOException {

		return bytes.length;
	}

	public long lastModified() throws IOException {

		return -1;
	}

	public InputStream stream() throws IOException {

		return new ByteArrayInputStream(bytes);
	}

	public int produce(File file) throws IOException {

		try (FileOutputStream output = new FileOutputStream(file)) {
			IOUtils.write(bytes, output);
		}
		return bytes.length;
	}
}
