/*
 * Exposes a class-path resource as a producer. The constructor opens the resource once, and
 * stream() and produce share that single stream, so it is used up after one full read or copy.
 * Length and modification time are unknown and reported as -1.
 */
package cc.zuv.ios.producer;

import cc.zuv.ios.IProducer;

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
public class ClassPathProducer implements IProducer {

	// LOG
	private static final Logger log = LoggerFactory.getLogger(ClassPathProducer.class);

	private InputStream stream;

	public ClassPathProducer(String location) {

		this.stream = this.getClass().getClassLoader().getResourceAsStream(location);
		// Retries without the leading slash, because ClassLoader resource names are given without
		// it.
		if (stream == null && location.startsWith("/")) {
			this.stream = this.getClass().getClassLoader().getResourceAsStream(location.substring(1));
		}
	}

	public long contentLength() throws IOException {

		return -1;
	}

	public long lastModified() throws IOException {

		return -1;
	}

	public InputStream stream() throws IOException {

		return this.stream;
	}

	public int produce(File file) throws IOException {

		int copy;
		try (FileOutputStream output = new FileOutputStream(file)) {
			copy = IOUtils.copy(this.stream, output);
		}
		log.info("result: {}", copy);
		return copy;
	}
}
