/*
 * Supplies the stream-based half of the producer contract that the concrete producers share.
 * Subclasses fill the protected stream in their consume methods, and the produce methods copy that
 * stream to an output stream or a file through Resourcer. When no stream has been set, each
 * produce call returns false instead of failing, and I/O failures are rethrown as
 * ResourceException. The copy reads the stream from its current position, so a second produce call
 * sees only what the first one left unread.
 */
package cc.zuv.ios.producer;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract input stream producer wrapper
 * 
 * @param <S>
 */
public abstract class AbstractProducer<S> implements IProducer<S> {

	private static final Logger log = LoggerFactory.getLogger(AbstractProducer.class);
	/**
	 * Set by subclasses in consume; null means nothing has been consumed, and produce, stream()
	 * and exists() all key off it.
	 */
	protected InputStream stream;

	@Override
	public boolean produce(final OutputStream os) {
		if (this.stream == null) {
			return false;
		}
		try {
			long result = Resourcer.copy(this.stream, os);
			log.info("result: {}", result);
			// A result of -1 or less counts as failure, while any non-negative count, including
			// zero bytes copied, counts as success.
			return result > -1;
		} catch (final IOException e) {
			throw new ResourceException("produce stream error", e);
		}
	}

	@Override
	public boolean produce(final OutputStream os, final int offset, final int length) {
		if (this.stream == null) {
			return false;
		}
		try {
			// offset and length are passed to Resourcer unchecked, so their limits are whatever
			// copy_large enforces.
			long result = Resourcer.copy_large(this.stream, os, offset, length);
			log.info("result: {}", result);
			return result > -1;
		} catch (final IOException e) {
			throw new ResourceException("produce stream error", e);
		}
	}

	@Override
	public boolean produce(final File target) {
		if (this.stream == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			// Opening the FileOutputStream creates or truncates the target before any byte is
			// copied, so a copy that fails can leave it empty or partly written.
			fos = new FileOutputStream(target);
			// Reads through stream(), which a subclass may override, while the null check above
			// reads the field directly.
			long result = Resourcer.copy(this.stream(), fos);
			log.info("result: {}", result);
			return result > -1;
		} catch (final IOException e) {
			throw new ResourceException("produce file error", e);
		} finally {
			// Only the file stream opened here is closed; the source stream is left open.
			Resourcer.closeQuietly(fos);
		}
	}

	@Override
	public boolean produce(final File target, final int offset, final int length) {
		if (this.stream == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			long result = Resourcer.copy_large(this.stream(), fos, offset, length);
			log.info("result: {}", result);
			return result > -1;
		} catch (final IOException e) {
			throw new ResourceException("produce file error", e);
		} finally {
			Resourcer.closeQuietly(fos);
		}
	}

	@Override
	public InputStream stream() {
		return this.stream;
	}

	/**
	 * Subclasses that don't override these get no URI, length 0, and the current time as the
	 * modification time, so modified() changes on every call.
	 */
	@Override
	public String uri() {
		return null;
	}

	@Override
	public boolean exists() {
		return this.stream != null;
	}

	@Override
	public long length() {
		return 0;
	}

	@Override
	public long modified() {
		return System.currentTimeMillis();
	}

}
