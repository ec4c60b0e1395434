package cc.zuv.ios.support;

/**
 * The listener interface for receiving file transfer events.
 */
public interface HttpFileListener {

	/**
	 * Length.
	 * 
	 * @param url
	 *            the url
	 * @param len
	 *            the len
	 */
	public void onLength(String url, long len);

	/**
	 * Progress.
	 * 
	 * @param url
	 *            the url
	 * @param len
	 *            the len
	 */
	public void onProgess(String url, long len);

	/**
	 * Finish.
	 * 
	 * @param url
	 *            the url
	 */
	public void onFinish(String url);

	/**
	 * Error.
	 * 
	 * @param url
	 *            the url
	 * @param e
	 *            the e
	 */
	public void onError(String url, Throwable e);
}
