package cc.zuv.ios.httpconn;

/**
 * Transfer events, each tagged with the URL of the request it concerns.
 */
public interface IHttpListener {

    void start(String url);

    void length(String url, long total);

    void finish(String url);

    void error(String url, String message, Throwable cause);

    void cancel(String url);
}
