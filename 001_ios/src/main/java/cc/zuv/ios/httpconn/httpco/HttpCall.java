package cc.zuv.ios.httpconn.httpco;

import cc.zuv.ios.httpconn.IHttpCall;

/**
 * IHttpCall implementation for the httpco package.
 */
public class HttpCall implements IHttpCall {

    @Override
    public void cancel() {

    }
}
