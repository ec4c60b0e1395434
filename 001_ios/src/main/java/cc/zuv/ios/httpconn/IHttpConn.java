/*
 * Declares a fluent HTTP client contract: setter methods collect the URL, body data, headers,
 * cookies, timeouts, proxy, TLS and auth settings, and then exec or call sends the request for a
 * chosen Method. exec and its per-verb shortcuts block and return the response type R. call and
 * its callback shortcuts return a handle C and deliver the response to an IHttpCallback. The
 * nested Method enum maps each request kind to the verb it sends and to whether a request body and
 * a response body are used, and Type names body encodings. The constants supply header names,
 * media types, auth scheme words and defaults.
 */
package cc.zuv.ios.httpconn;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public interface IHttpConn<R extends IHttpRes, C extends IHttpCall> {

    /* 请求协议http||https */
    String SCHEME_HTTP = "http";
    String SCHEME_HTTPS = "https";

    /* 认证方式 */

    // Credentials: Basic Base64( username:password )
    String AUTH_TYPE_BASIC = "Basic";

    /**
     * Each AUTH_TYPE_* is a scheme word that opens an Authorization header value, followed by a
     * space and the credentials.
     */
    String AUTH_TYPE_TOKEN = "Token";

    String AUTH_TYPE_BEARER = "Bearer";

    String AUTH_TYPE_DIGEST = "Digest";

    String AUTH_TYPE_WSSE = "WSSE";

    String AUTH_TYPE_NTLM = "NTLM";


    /* 请求协议UTF-8编码 */
    String CHARSET_UTF8 = "utf-8";

    /* URLENC请求协议 */
    String TYPE_URLENC = "application/x-www-form-urlencoded; charset=" + CHARSET_UTF8;

    /* 表单组合 */
    String TYPE_FORMDATA = "multipart/form-data";

    /* 二进制 */
    String TYPE_RAW = "raw";
    String TYPE_BINARY = "binary";

    /* 传输编码Gzip */
    String ENCODING_GZIP = "gzip";

    /* 传输编码 */
    String TRANSFER_CHUNKED = "chunked";

    /* 字节单位 */
    String RANGE_BYTES = "bytes";

    /* 主机的字符集 */
    String PATTERN_CHARSET = "(?i)\\bcharset=\\s*(?:\"|')?([^\\s,;\"']*)";

    /* 边界 */
    String MIME_BOUNDARY_CHAR =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Pairs with MIME_BOUNDARY_CHAR, a 64-character alphabet made of dash, underscore, the ten
     * digits, and the lower- and upper-case letters.
     */
    int MIME_BOUNDARY_LEN = 32;

    /* 最大请求重定向 */
    int MAX_REDIRECTS = 20;

    /**
     * Equals the milliseconds in one second, the ratio between the millisecond defaults below and
     * the second-based timeout(...) arguments: 30 × 1000 = 30000.
     */
    int TIMEOUT_PER = 1000;

    /* 超时与大小缺省值 */
    int TIMEOUT_CONN_DEFAULT = 30000;
    /**
     * These timeouts are in milliseconds, while the timeout(...) parameters are in seconds, so
     * 30000 is 30 seconds.
     */
    int TIMEOUT_READ_DEFAULT = 30000;
    int TIMEOUT_WRITE_DEFAULT = 30000;
    /**
     * 10 × 1024 × 1024 = 10485760 bytes, in the same unit that maxBodySize(int bytes) takes.
     */
    int MAX_BODY_SIZE_DEFAULT = 10 * 1024 * 1024;

    /* 身份 */
    String HC_USER_AGENT = "Zender 0.2";

    /* 文件类型缺省 */
    String FILE_TYPE_NONE = "*/*";
    /**
     * Generic media type for arbitrary binary content.
     */
    String FILE_TYPE_OCTET = "application/octet-stream";

    /* 文件类型头信息 */
    String FILE_TYPE_HTML = "text/html";
    String FILE_TYPE_TEXT = "text/plain";
    String FILE_TYPE_JSON = "application/json";
    String FILE_TYPE_XML = "application/xml";
    String FILE_TYPE_MD = "text/x-markdown";

    /* 文件类型头信息 */
    String FILE_TYPE_HTML_PREF = FILE_TYPE_HTML + "; charset=";
    /**
     * Each *_PREF ends in "; charset=" so a charset name can be appended, as the *_UTF8 constants
     * below do: FILE_TYPE_TEXT_PREF + CHARSET_UTF8 gives "text/plain; charset=utf-8".
     */
    String FILE_TYPE_TEXT_PREF = FILE_TYPE_TEXT + "; charset=";
    String FILE_TYPE_JSON_PREF = FILE_TYPE_JSON + "; charset=";
    String FILE_TYPE_XML_PREF = FILE_TYPE_XML + "; charset=";
    String FILE_TYPE_MD_PREF = FILE_TYPE_MD + "; charset=";

    /* 文件类型头信息 */
    String FILE_TYPE_HTML_UTF8 = FILE_TYPE_HTML_PREF + CHARSET_UTF8;
    String FILE_TYPE_TEXT_UTF8 = FILE_TYPE_TEXT_PREF + CHARSET_UTF8;
    String FILE_TYPE_JSON_UTF8 = FILE_TYPE_JSON_PREF + CHARSET_UTF8;
    String FILE_TYPE_XML_UTF8 = FILE_TYPE_XML_PREF + CHARSET_UTF8;
    String FILE_TYPE_MD_UTF8 = FILE_TYPE_MD_PREF + CHARSET_UTF8;

    /* 头信息 */
    String HEADER_CONTENT_LENGTH = "Content-Length";
    String HEADER_CONTENT_TYPE = "Content-Type";

    /* 输入/输出处理 */
    String HEADER_CONTENT_ENCODING = "Content-Encoding";
    String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /* 传输内容 */
    String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    String HEADER_CONTENT_RANGE = "Content-Range";
    String HEADER_ACCEPT_RANGES = "Accept-Ranges";
    String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
    String HEADER_SET_COOKIE = "Set-Cookie";

    /* 传输响应 */
    String HEADER_ETAG = "ETag";
    String HEADER_LOCATION = "Location";
    String HEADER_DATE = "Date";
    String HEADER_LAST_MODIFIED = "Last-Modified";
    String HEADER_EXPIRES = "Expires";

    /**
     * 缓存控制
     */
    String HEADER_CACHE_CONTROL = "Cache-Control";
    String HEADER_PRAGME = "Pragma";
    /**
     * Response header in which a server states the auth scheme it expects.
     */
    String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * 接受
     */
    String HEADER_ACCEPT = "Accept";
    /**
     * In HTTP this header takes the form bytes=start-end with both ends inclusive, so bytes=0-1023
     * asks for the first 1024 bytes.
     */
    String HEADER_RANGE = "Range";

    /**
     * 来源信息 请求头
     */
    String HEADER_COOKIE = "Cookie";
    String HEADER_USER_AGENT = "User-Agent";
    String HEADER_REFERER = "Referer";
    /**
     * Carries an AUTH_TYPE_* scheme word plus credentials.
     */
    String HEADER_AUTHORIZATION = "Authorization";

    /**
     * 认证 请求头
     */
    String HEADER_AUTHENTICATE = "Authenticate";
    /**
     * The value is the Proxy-Authorization request header, which carries credentials for a proxy
     * rather than for the origin server.
     */
    String HEADER_PROXY_AUTHENTICATE = "Proxy-Authorization";

    /**
     * Each constant pairs the verb it sends with two flags: whether a request body is written and
     * whether a response body is expected. The constant name and the verb can differ: OPTION sends
     * OPTIONS, and MGET sends GET but expects no response body.
     */
    enum Method {
        // ----------------- 一般方法 有响应内容 -----------------
        GET("GET", false, true), POST("POST", true, true), PUT("PUT", true, true), PATCH("POST",
                true, true),

        // ----------------- 特殊方法 有响应 无响应 有上传内容 无上传内容 -----------------
        OPTION("OPTIONS", true, false), DELETE("DELETE", false, true),

        // ----------------- 特殊方法 无响应 无响应 无上传内容 无上传内容 -----------------
        HEAD("HEAD", false, false), MGET("GET", false, false);

        private final String action;

        private final boolean hasReqBody;

        private final boolean hasResBody;

        Method(String action, boolean hasReqBody, boolean hasResBody) {
            this.action = action;
            this.hasReqBody = hasReqBody;
            this.hasResBody = hasResBody;
        }

        /**
         * Returns the verb to put on the wire, which is not always the constant's name.
         */
        public final String getAction() {
            return action;
        }

        public final boolean hasReqBody() {
            return hasReqBody;
        }

        public final boolean hasResBody() {
            return hasResBody;
        }
    }

    /**
     * URLENC's string carries a charset suffix, FORMDATA's has none, and RAW and BINARY hold the
     * plain labels "raw" and "binary" rather than registered media types.
     */
    enum Type {
        URLENC(TYPE_URLENC), FORMDATA(TYPE_FORMDATA), RAW(TYPE_RAW), BINARY(TYPE_BINARY);

        private final String mime;

        Type(String mime) {
            this.mime = mime;
        }

        public final String mime() {
            return mime;
        }
    }


    /* set | add http */
    IHttpConn debug(boolean debugMode);

    IHttpConn proxy(String hostname, int port, String username, String password);

    /**
     * The data overloads take request content as raw text, an object, a map, a single key and
     * value, a list of strings, files, or a named stream with an optional start and size.
     */
    IHttpConn data(String rawdata);

    IHttpConn data(Object object);

    IHttpConn data(Map<String, Object> datas);

    IHttpConn data(String key, Object value);

    IHttpConn data(String... keyvals);

    IHttpConn data(String key, File data);

    IHttpConn data(File... data);

    IHttpConn data(String key, String filename, InputStream inputStream);

    IHttpConn data(String key, String filename, InputStream inputStream, long start, long size);

    /**
     * The listener gets start, length, finish, error and cancel events, each tagged with the
     * request URL.
     */
    IHttpConn listen(IHttpListener httpListener);

    IHttpConn url(String url);

    IHttpConn url(URL url);

    /**
     * The tag is an arbitrary object; cancel(Object tag) takes a value of the same kind.
     */
    IHttpConn tag(Object tag);

    /**
     * All three values are in seconds.
     */
    IHttpConn timeout(int connectTimeoutSeconds, int readTimeoutSeconds, int writeTimeoutSeconds);

    IHttpConn maxBodySize(int bytes);

    IHttpConn followRedirects(boolean followRedirects);

    IHttpConn ignoreHttpErrors(boolean ignoreHttpErrors);

    IHttpConn cache(File directory, long maxSize);

    IHttpConn http2(boolean http2);

    IHttpConn verifier(boolean unsafe);

    IHttpConn verifier(HostnameVerifier hostnameVerifier);

    IHttpConn ssl(boolean unsafe);

    /**
     * Takes a socket factory together with the X509TrustManager that goes with it.
     */
    IHttpConn ssl(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager);

    IHttpConn mime(String mime);

    /**
     * Each mime_* variant takes a charset name such as CHARSET_UTF8.
     */
    IHttpConn mime_text(String charset);

    IHttpConn mime_json(String charset);

    IHttpConn mime_xml(String charset);

    IHttpConn mime_html(String charset);

    IHttpConn mime_md(String charset);

    IHttpConn accept(String accept);

    IHttpConn accept_json();

    IHttpConn accept_xml();

    /**
     * 身份信息
     */
    IHttpConn ua(String userAgent);

    IHttpConn referer(String referer);

    IHttpConn range(long start, long end);

    IHttpConn compress(String encoding);

    IHttpConn authorize_basic(String user, String password);

    IHttpConn authorize_token(String token);

    IHttpConn authorize_bearer(String token);

    IHttpConn authorize_digest(String credentials);

    IHttpConn authorize_wsse(String credentials);

    IHttpConn authorize_ntlm(String credentials);

    /**
     * Headers and cookies below are keyed by name, one string value per key, and come back as a
     * Map or as a single combined string.
     */
    IHttpConn header(String key, String value);

    IHttpConn header(Map<String, String> datas);

    IHttpConn delHeader(String key);

    String getHeader(String key);

    boolean hasHeader(String key);

    Map<String, String> headers();

    String headers_string();

    IHttpConn cookie(String key, String value);

    IHttpConn cookie(Map<String, String> datas);

    IHttpConn delCookie(String key);

    String getCookie(String key);

    boolean hasCookie(String key);

    Map<String, String> cookies();

    String cookies_string();

    /* 取消任务 */
    void cancel(Object tag);

    /* 同步请求 */
    R exec(Method method, R prev);

    /**
     * Blocking variant. get(), post() and the other shortcuts fix the Method by their own names.
     */
    R exec(Method method);

    R get();

    R post();

    R put();

    R patch();

    R option();

    R delete();

    R head();

    /* 异步请求 */
    C call(Method method, R prev, IHttpCallback callback);

    C call(Method method, IHttpCallback callback);

    C get(IHttpCallback callback);

    C post(IHttpCallback callback);

    C put(IHttpCallback callback);

    C patch(IHttpCallback callback);

    C option(IHttpCallback callback);

    C delete(IHttpCallback callback);

    C head(IHttpCallback callback);

}
