/*
 * Loads a named resource through a class loader and opens it as the shared stream for the base
 * class's produce methods. The loader is fixed at construction: either the thread context loader,
 * falling back to this class's own loader, or the loader of a given class. A missing resource
 * leaves the stream null instead of throwing, so callers check exists(). uri() looks the name up
 * again and returns the path of the resulting URL.
 */
package cc.zuv.ios.producer.impl;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.producer.AbstractProducer;
import cc.zuv.ios.producer.IProducer;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * classloader resource producer
 *
 */
public class ClassPathProducer extends AbstractProducer<String> {

	private static final Logger log = LoggerFactory.getLogger(ClassPathProducer.class);
	private ClassLoader classLoader;
	private String source;

	public ClassPathProducer() {
		this.classLoader = Thread.currentThread().getContextClassLoader();
		if (this.classLoader == null) {
			// Fallback for threads that have no context class loader.
			this.classLoader = getClass().getClassLoader();
		}
	}

	public ClassPathProducer(final Class<?> classz) {
		// Uses the given class's loader, not Class.getResourceAsStream, so names resolve from the
		// classpath root rather than relative to the class's package.
		this.classLoader = classz.getClassLoader();
	}

	@Override
	public String source() {
		return this.source;
	}

	@Override
	public IProducer consume(final String source) {
		if (source == null) {
			throw new ResourceException("consume source error");
		}
		this.source = source;
		this.stream = classLoader.getResourceAsStream(this.source);
		if (this.stream == null) {
			// retry without the leading slash, as class loaders do not resolve slash-prefixed names
			if (this.source.startsWith("/")) {
				// The name without the slash replaces source, so later source() and uri() calls see
				// it.
				this.source = source.substring(1);
				this.stream = classLoader.getResourceAsStream(this.source);
			}
		}
		// Returns this even when neither lookup found the resource; stream is then null, which
		// replaces any earlier stream, and exists() is false.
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
	public String uri() {
		final URL uri = this.classLoader.getResource(this.source);
		// Returns null when the resource cannot be found; for an entry inside a jar, the path of
		// the jar: URL still includes the archive location.
		return uri != null ? uri.getPath() : null;
	}
}
