/*
 * Defines a producer typed by its source S. consume loads a source, optionally a slice given by
 * start and length, and returns the producer for chaining. produce writes the content to a stream
 * or file, whole or in part, and the remaining methods expose the content and its metadata.
 */
package cc.zuv.ios.producer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * input stream producer
 * 
 * @param <S>
 */
public interface IProducer<S> {
	public S source();

	public IProducer consume(final S src);

	public IProducer consume(final S src, final int start, final int length);

	public boolean produce(OutputStream os);

	public boolean produce(OutputStream os, final int offset, final int length);

	public boolean produce(final File target);

	public boolean produce(final File target, final int offset, final int length);

	public byte[] bytes();

	public String string();

	public InputStream stream();

	public String uri();

	public boolean exists();

	public long length();

	public long modified();
}
