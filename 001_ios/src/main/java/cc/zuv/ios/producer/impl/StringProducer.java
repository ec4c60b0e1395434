/*
 * Holds a string source together with the bytes CodecUtils produces for it. string() and bytes()
 * are served from those fields, and the produce methods from a stream over the bytes. The ranged
 * consume cuts the string by character index before encoding, so start and length count chars, not
 * bytes.
 */
package cc.zuv.ios.producer.impl;

import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.producer.AbstractProducer;
import cc.zuv.ios.producer.IProducer;
import cc.zuv.utility.CodecUtils;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * string resource producer
 *
 */
public class StringProducer extends AbstractProducer<String> {

	private static final Logger log = LoggerFactory.getLogger(StringProducer.class);
	private String string;
	private byte[] bytes;

	@Override
	public String source() {
		return this.string;
	}

	@Override
	public IProducer consume(final String source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		this.string = source;
		this.bytes = CodecUtils.getBytesUtf8(source);
		this.stream = new ByteArrayInputStream(this.bytes);
		return this;
	}

	@Override
	public IProducer consume(String source, int start, int length) {
		// For source "hello", start 1 and length 3, the check needs a length of at least 4, and
		// the substring below keeps "ell".
		if (source == null || source.length() < start + length) {
			throw new ResourceException("consume source error");
		}
		source = source.substring(start, start + length);
		this.string = source;
		this.bytes = CodecUtils.getBytesUtf8(source);
		this.stream = new ByteArrayInputStream(this.bytes);
		return this;
	}

	@Override
	public byte[] bytes() {
		return this.bytes;
	}

	@Override
	public String string() {
		return this.string;
	}

	@Override
	public long length() {
		// Counts encoded bytes, not characters, and needs a prior consume because bytes is null
		// before one.
		return this.bytes.length;
	}

}
