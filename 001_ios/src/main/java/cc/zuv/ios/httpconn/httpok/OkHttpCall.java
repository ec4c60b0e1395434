/*
 * Wraps an okhttp3 Call so a caller can cancel an asynchronous request through IHttpCall without
 * holding okhttp types.
 */
package cc.zuv.ios.httpconn.httpok;

import cc.zuv.ios.httpconn.IHttpCall;

import okhttp3.Call;

/**
 * IHttpCall implementation for the httpok package, over an okhttp3 Call.
 */
public class OkHttpCall implements IHttpCall {

	private final Call call;

	public OkHttpCall(Call call) {
		this.call = call;
	}

	@Override
	public void cancel() {
		call.cancel();
	}
}
