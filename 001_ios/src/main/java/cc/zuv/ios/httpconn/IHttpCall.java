/*
 * Handle for an asynchronous request, through which the caller can cancel it.
 */
package cc.zuv.ios.httpconn;

public interface IHttpCall {

    /* 取消本次请求 */
    void cancel();
}
