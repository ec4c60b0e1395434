/*
 * Resolves a location string through Spring's DefaultResourceLoader and opens the resource's input
 * stream as the shared stream the base class produces from. The location forms that resolve are
 * the ones DefaultResourceLoader accepts. uri(), length() and modified() go back to the held
 * Resource, not the stream. bytes() and string() read the stream, so after one of them, produce
 * and a second read see only what is left.
 */
package cc.zuv.ios.producer;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * spring resource producer
 * 
 */
public class SpringResourceProducer extends AbstractProducer<String> {

	private static final Logger log = LoggerFactory.getLogger(SpringResourceProducer.class);
	private String source;
	private Resource resource;

	@Override
	public String source() {
		return this.source;
	}

	@Override
	public IProducer consume(final String source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		// source and resource are both updated before the stream opens, so a failed open leaves
		// them pointing at the new location while stream keeps its previous value.
		this.source = source;
		final ResourceLoader loader = new DefaultResourceLoader();
		this.resource = loader.getResource(source);
		try {
			this.stream = this.resource.getInputStream();
		} catch (final IOException e) {
			throw new ResourceException("consume resource error", e);
		}
		return this;
	}

	@Override
	public IProducer consume(String src, int start, int length) {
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
	public InputStream stream() {
		return this.stream;
	}

	@Override
	public String uri() {
		try {
			// Needs a prior consume, since resource is null before it; a resource that cannot be
			// expressed as a URI fails here with ResourceException.
			return this.resource.getURI().getPath();
		} catch (final IOException e) {
			throw new ResourceException("parse uri error", e);
		}
	}

	@Override
	public boolean exists() {
		// Checks only that a Resource object was resolved, not Resource.exists(), so this is true
		// even after a consume whose stream could not be opened.
		return this.resource != null;
	}

	@Override
	public long length() {
		try {
			return this.resource.contentLength();
		} catch (final IOException e) {
			// Length and modification time fall back to 0 when Spring cannot determine them.
			return 0;
		}
	}

	@Override
	public long modified() {
		try {
			return this.resource.lastModified();
		} catch (final IOException e) {
			return 0;
		}
	}
}
