/*
 * Fetches a URL with OkHttpConn at consume time and keeps the response body stream as the shared
 * stream, storing the response's content length for length(). The request is built with
 * ignoreHttpErrors(true), and success() is checked here, so an unsuccessful response becomes
 * ResourceException. The ranged consume asks the server for a byte range instead of slicing the
 * content locally. bytes() and string() read the body stream, so each consume yields one pass over
 * the content.
 */
package cc.zuv.ios.producer.impl;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.httpconn.IHttpRes;
import cc.zuv.ios.httpconn.httpok.OkHttpConn;
import cc.zuv.ios.producer.AbstractProducer;
import cc.zuv.ios.producer.IProducer;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * url resource producer, fetching the content over http
 * 
 */
public class UrlProducer extends AbstractProducer<URL> {

	private static final Logger log = LoggerFactory.getLogger(UrlProducer.class);
	private URL url;
	private long length;

	@Override
	public URL source() {
		return this.url;
	}

	@Override
	public IProducer consume(final URL source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		IHttpRes response = OkHttpConn.conn(source).ignoreHttpErrors(true).get();
		if (!response.success()) {
			throw new ResourceException("consume source fetch error");
		}
		// url, stream and length change only after a successful fetch, so a failed consume leaves
		// the previous state intact.
		this.url = source;
		this.stream = response.stream();
		this.length = response.content_length();
		return this;
	}

	@Override
	public IProducer consume(URL source, int start, int length) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		// The byte range is left to the HTTP client built from start to start + length - 1, inclusive.
		IHttpRes response = OkHttpConn.conn(source).ignoreHttpErrors(true).range(start, start + length - 1).get();
		if (!response.success()) {
			throw new ResourceException("consume source fetch error");
		}
		this.url = source;
		this.stream = response.stream();
		this.length = response.content_length();
		return this;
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
	public String uri() {
		// Needs a prior consume, since url is null before it.
		return this.url.toString();
	}

	@Override
	public long length() {
		// Reports the value stored at consume time, not a count of bytes actually read from the
		// stream.
		return this.length;
	}

}
