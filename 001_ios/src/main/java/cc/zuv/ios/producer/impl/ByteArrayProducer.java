/*
 * Wraps a byte array as the source, exposing it as a ByteArrayInputStream for the base class's
 * produce methods. bytes(), string() and length() answer from the array itself, so they stay valid
 * after the stream has been read. The whole-array consume keeps the caller's array; the ranged
 * form copies the slice into a new one.
 */
package cc.zuv.ios.producer.impl;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.producer.AbstractProducer;
import cc.zuv.ios.producer.IProducer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * byte array resource producer: supports producing a slice of the data
 * 
 */
public class ByteArrayProducer extends AbstractProducer<byte[]> {

	private static final Logger log = LoggerFactory.getLogger(ByteArrayProducer.class);
	private byte[] bytes;

	@Override
	public byte[] source() {
		return this.bytes;
	}

	@Override
	public IProducer consume(final byte[] source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		// The caller's array is kept, not copied, so later changes to it show through bytes() and
		// the stream.
		this.bytes = source;
		this.stream = new ByteArrayInputStream(this.bytes);
		return this;
	}

	@Override
	public IProducer consume(byte[] src, int start, int length) {
		// The slice must fit inside src: start 2 with length 3 needs at least 5 bytes, and then
		// copies src[2] to src[4].
		if (src == null || src.length < start + length) {
			throw new ResourceException("consume source error");
		}
		this.bytes = new byte[length];
		System.arraycopy(src, start, this.bytes, 0, length);
		this.stream = new ByteArrayInputStream(this.bytes);
		return this;
	}

	@Override
	public byte[] bytes() {
		return this.bytes;
	}

	@Override
	public String string() {
		if (this.bytes == null) {
			return null;
		}
		try {
			return Resourcer.to_string(this.bytes);
		} catch (final IOException e) {
			throw new ResourceException("parse bytes error", e);
		}
	}

	@Override
	public long length() {
		if (this.bytes == null) {
			return 0;
		} else {
			return this.bytes.length;
		}
	}

}
