/*
 * Uses a caller-supplied input stream directly as both the source and the shared stream. bytes(),
 * string() and produce all draw from that one-pass stream, so whichever runs first consumes the
 * data the others would see. length() is the exception: it buffers the rest of the stream in
 * memory and replaces the stream with that buffer. The ranged consume is not supported.
 */
package cc.zuv.ios.producer.impl;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.producer.AbstractProducer;
import cc.zuv.ios.producer.IProducer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * input stream resource producer
 * 
 */
public class InputStreamProducer extends AbstractProducer<InputStream> {

	private static final Logger log = LoggerFactory.getLogger(InputStreamProducer.class);

	@Override
	public InputStream source() {
		// Returns the current stream, which after length() is the in-memory copy and not the one
		// passed to consume.
		return this.stream;
	}

	@Override
	public IProducer consume(final InputStream source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		// The stream is held as given, not buffered, so nothing is read until a later call reads
		// it.
		this.stream = source;
		return this;
	}

	@Override
	public IProducer consume(InputStream src, int start, int length) {
		throw new ResourceException("method not support");
	}

	@Override
	public byte[] bytes() {
		if (this.stream == null) {
			return null;
		}
		try {
			return Resourcer.to_bytes(this.stream);
		} catch (final IOException e) {
			throw new ResourceException("parse stream error", e);
		}
	}

	@Override
	public String string() {
		if (this.stream == null) {
			return null;
		}
		try {
			return Resourcer.to_string(this.stream);
		} catch (final IOException e) {
			throw new ResourceException("parse stream error", e);
		}
	}

	@Override
	public long length() {
		if (this.stream == null) {
			return 0;
		}
		// Length is found by reading the stream through bytes(); the bytes read become the stream,
		// so later reads still see them.
		final byte[] bytes = this.bytes();
		this.stream = new ByteArrayInputStream(bytes);
		// A stream with 10 unread bytes gives 10 and becomes a 10-byte array stream; bytes read
		// before this call are not counted.
		return bytes.length;
	}
}
