package cc.zuv.ios.httpconn;

/**
 * Transfer events, each tagged with the file name it concerns.
 */
public interface IHttpListener {

    void start(String filename);

    void length(String filename, long total);

    void finish(String filename);

    void error(String filename, String descriptor, Throwable cause);

    void cancel(String filename);
}
