/*
 * Callbacks keyed by URL for when a connection begins, finishes or fails with a message.
 */
package cc.zuv.ios.support;

public interface HttpConnListener {

	public void onBegin(String url);

	public void onFinish(String url);

	public void onError(String url, String errMsg);
}
