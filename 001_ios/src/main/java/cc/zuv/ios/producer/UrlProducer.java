/*
 * Supplies the body of an HTTP GET as content. The request is sent at once, in the constructor. If
 * the response fails, the stream stays null and the size stays 0, so produce returns -1. stream()
 * and produce() share one body stream, so whichever reads first consumes it.
 */
package cc.zuv.ios.producer;

import cc.zuv.ios.IHttpClient;
import cc.zuv.ios.IProducer;
import cc.zuv.ios.okhttp.OHClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlProducer implements IProducer {

	private static final Logger log = LoggerFactory.getLogger(UrlProducer.class);

	private InputStream stream;

	private long size;

	public UrlProducer(String url) {
		IHttpClient.IHttpResponse response = new OHClient().url(url).get();
		if (response.success()) {
			this.stream = response.stream();
			String contentlength = response.header("Content-Length");
			// With no Content-Length header, the size is -1.
			this.size = (null != contentlength) ? Long.parseLong(contentlength) : -1;
		}
	}

	@Override
	public long contentLength() throws IOException {
		return this.size;
	}

	@Override
	public long lastModified() throws IOException {
		return -1;
	}

	@Override
	public InputStream stream() throws IOException {
		return this.stream;
	}

	@Override
	public int produce(File file) throws IOException {
		// The result stays -1 when the request failed and there is no stream.
		int copy = -1;
		if (null != this.stream) {
			try (FileOutputStream output = new FileOutputStream(file)) {
				// IOUtils.copy returns -1 for bodies over Integer.MAX_VALUE bytes, even though it
				// still copies all of them.
				copy = IOUtils.copy(this.stream, output);
			}
			log.info("result: {}", copy);
		}
		return copy;
	}

}
