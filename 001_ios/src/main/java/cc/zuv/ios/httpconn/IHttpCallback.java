package cc.zuv.ios.httpconn;

/**
 * Receives the response of an asynchronous request started through IHttpConn.call. A request
 * that fails gives null; a cancelled one gives nothing.
 */
public interface IHttpCallback {

    void setHttpRes(IHttpRes res);
}
