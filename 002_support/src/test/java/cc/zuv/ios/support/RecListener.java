/*
 * Test listener that keeps the last length and progress value a transfer reports, counts progress
 * calls, and notes finishing and the reported error.
 */
package cc.zuv.ios.support;

/** Records what a transfer tells its listener. */
public class RecListener implements HttpFileListener {
	public long length = -2, last;
	public int progress;
	public boolean finished;
	public Throwable error;

	public void onLength(String url, long len) { length = len; }
	public void onProgess(String url, long len) { last = len; progress++; }
	public void onFinish(String url) { finished = true; }
	public void onError(String url, Throwable e) { error = e; }
}
