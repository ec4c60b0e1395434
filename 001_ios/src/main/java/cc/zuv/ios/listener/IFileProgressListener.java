/*
 * Declares callbacks for a start with a total length, progress updates, finish and an error tied
 * to a path.
 */
package cc.zuv.ios.listener;

/**
 * file progress listener interface
 */
public interface IFileProgressListener {
	public void start(long length);

	public void finish();

	public void progress(long progress);

	public void error(String path, Throwable ex);
}
