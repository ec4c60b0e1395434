package cc.zuv.ios.httpconn;

/**
 * Receives the response of an asynchronous request started through IHttpConn.call.
 */
public interface IHttpCallback {

    void setHttpRes(IHttpRes res);
}
