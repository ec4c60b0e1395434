/*
 * Supplies a fixed string as content. The text is encoded to UTF-8 bytes once, in the constructor,
 * and every later call works from that same array, so the length, the stream and the written file
 * all match.
 */
package cc.zuv.ios.producer;

import cc.zuv.ZuvException;
import cc.zuv.ios.IProducer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringProducer implements IProducer {

	private static final Logger log = LoggerFactory.getLogger(StringProducer.class);

	private byte[] bytes;

	public StringProducer(String string) {

		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ZuvException("字符集不支持");
		}
	}

	@Override
	public long contentLength() throws IOException {
		// The length counts bytes, not characters, so "é" gives 2.
		return bytes.length;
	}

	@Override
	public long lastModified() throws IOException {
		return -1L;
	}

	@Override
	public InputStream stream() throws IOException {
		// Each call returns a new stream over the shared array, so the content can be read any
		// number of times.
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public int produce(File file) throws IOException {
		try (FileOutputStream output = new FileOutputStream(file)) {
			IOUtils.write(bytes, output);
		}
		return bytes.length;
	}

}
