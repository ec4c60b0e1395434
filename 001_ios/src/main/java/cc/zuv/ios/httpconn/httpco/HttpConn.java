/*
 * Builds and sends one HTTP or HTTPS request over HttpURLConnection and wraps the reply in an
 * HttpRes. The static conn factories create an instance, and the fluent setters store timeouts,
 * TLS settings, redirect and body-size options on it. exec then runs a fixed sequence: choose a
 * Content-Type or move params into the query, open and configure the connection, write the body,
 * read status and headers, then hand the body to the response. Redirects are followed by exec
 * calling itself with GET and the previous response, so cookies and the redirect count carry from
 * hop to hop. call runs exec on a new thread and reports the result through the callback.
 */
package cc.zuv.ios.httpconn.httpco;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.AbstractHttpConn;
import cc.zuv.ios.httpconn.IHttpCallback;
import cc.zuv.ios.httpconn.IHttpConn;
import cc.zuv.ios.sslcerts.SSLParams;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generic arguments bind the base class's response and async-handle types to HttpRes and
 * HttpCall.
 */
public class HttpConn extends AbstractHttpConn<HttpRes, HttpCall> {
    private static final Logger log = LoggerFactory.getLogger(HttpConn.class);
    private boolean debug;
    /**
     * Timeouts are held in the milliseconds that HttpURLConnection expects; timeout() reaches that
     * unit by multiplying its arguments by TIMEOUT_PER.
     */
    private int timeout_conn = TIMEOUT_CONN_DEFAULT;
    private int timeout_read = TIMEOUT_READ_DEFAULT;
    /**
     * Never given to the connection; exec only passes it to HttpRes.parse as that method's timeout
     * argument.
     */
    private int timeout_write = TIMEOUT_WRITE_DEFAULT;
    /**
     * Passed to HttpRes.parse as its buffersize argument.
     */
    private int max_body_size = MAX_BODY_SIZE_DEFAULT;
    /**
     * Defaults to false, so exec returns a 3xx reply as it is unless this is switched on.
     */
    private boolean followRedirects;
    /**
     * When null, crt_conn leaves the connection's default socket factory in place; either ssl
     * overload sets it.
     */
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager x509TrustManager;
    private HostnameVerifier verifier;

    /**
     * The constructor is private, so every instance comes from these factories and starts with the
     * default User-Agent and Accept headers.
     */
    public static HttpConn conn(String url) {
        HttpConn con = new HttpConn();
        con.url(url);
        return con;
    }

    public static HttpConn conn(URL url) {
        HttpConn con = new HttpConn();
        con.url(url);
        return con;
    }

    private HttpConn() {
        this.ua("Zender 0.2");
        this.accept("*/*");
    }

    @Override
    public IHttpConn debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    @Override
    public IHttpConn proxy(String host, int port, String username, String password) {
        return this;
    }

    @Override
    public IHttpConn verifier(HostnameVerifier verifier) {
        this.verifier = verifier;
        return this;
    }

    @Override
    public IHttpConn verifier(boolean unsafe) {
        if (unsafe) {
            this.verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };
        }
        return this;
    }

    @Override
    public IHttpConn ssl(boolean unsafe) {
        if (unsafe) {
            SSLParams sslParams = SSLParams.getSslSocketFactory(null, null, null);
            if (null != sslParams) {
                this.sslSocketFactory = sslParams.sslSocketFactory;
                this.x509TrustManager = sslParams.trustManager;
            }
        }
        return this;
    }

    @Override
    public IHttpConn ssl(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
        this.sslSocketFactory = sslSocketFactory;
        this.x509TrustManager = trustManager;
        // Logs only whether a trust manager was supplied, not what it contains.
        log.info("trustman {}", this.x509TrustManager != null);
        return this;
    }

    @Override
    public IHttpConn timeout(int conn, int read, int write) {
        // For example, conn = 10 stores 10 * TIMEOUT_PER, which crt_conn passes straight to
        // setConnectTimeout.
        timeout_conn = conn * TIMEOUT_PER;
        timeout_read = read * TIMEOUT_PER;
        timeout_write = write * TIMEOUT_PER;
        return this;
    }

    @Override
    public IHttpConn followRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    @Override
    public IHttpConn maxBodySize(int max_body_size) {
        this.max_body_size = max_body_size;
        return this;
    }

    @Override
    public IHttpConn cache(File dir, long size) {
        return this;
    }

    @Override
    public IHttpConn http2(boolean enable) {
        return this;
    }

    @Override
    public IHttpConn authorize_basic(String name, String pass) {
        // The credential is Base64 of "name:pass"; for example, name "a" and pass "b" encode
        // "a:b", which gives "YTpi".
        String encode = cc.zuv.utility.CodecUtils.base64_encode(name + ":" + pass);
        return header("Authorization", "Basic " + encode);
    }

    @Override
    public void cancel(Object tag) {
        on_cancel(urlstr());
    }

    @Override
    public HttpCall call(final Method method, final HttpRes prev, final IHttpCallback callback) {
        // Each call gets its own thread, and the returned HttpCall wraps it; because of the
        // interrupted checks below, an interrupted thread never reports to the callback.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    HttpRes res = exec(method, prev);
                    // The callback receives the response only when the thread was not interrupted
                    // while exec ran.
                    if (!isInterrupted()) callback.setHttpRes(res);
                } catch (HttpClientException e) {
                    log.error("call error {}", e.getMessage());
                    // 失败的请求回调 null, 取消的请求不回调
                    if (!isInterrupted()) callback.setHttpRes(null);
                }
            }
        };
        thread.start();
        return new HttpCall(thread);
    }

    @Override
    public HttpRes exec(Method method, HttpRes prev) {
        // on_start, on_length, on_error and on_finish all receive the URL as it stands at that
        // moment, which changes once params are moved into the query or a redirect is followed.
        on_start(urlstr());
        String protocol = url.getProtocol();
        // Checked before any I/O, because another scheme would not yield an HttpURLConnection and
        // the cast in crt_conn would fail.
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new HttpClientException("only http & https protocols supported");
        }
        String mimeBoundary = null;
        // For body methods the Content-Type is chosen here, because crt_conn copies the headers
        // onto the connection; for bodiless methods the params move into the query string instead.
        if (method.hasReqBody()) {
            mimeBoundary = setContentType();
        } else {
            if (!params.isEmpty()) {
                serializeUrl();
            }
        }
        HttpURLConnection conn = null;
        HttpRes res = null;
        try {
            conn = crt_conn(method);
            conn.connect();
            if (method.hasReqBody()) {
                // The body must be complete before HttpRes is built, because reading the status
                // and headers finishes the request.
                write_post(conn.getOutputStream(), mimeBoundary);
            }
            // The constructor reads the status and headers, and it throws once the redirect chain
            // reaches MAX_REDIRECTS.
            res = new HttpRes(conn, prev, debug);
            on_length(urlstr(), res.content_length());
            // params and files are cleared so the follow-up GET carries no body or query from the
            // first request. The location is space-encoded and resolved against the current URL,
            // and res is passed on as prev so its cookies carry over. The finally block still
            // disconnects this hop after the recursive call returns.
            if (res.location() != null && followRedirects) {
                params.clear();
                files.clear();
                url(resolve(url, encodeUrl(res.location())));
                on_finish(urlstr());
                return exec(IHttpConn.Method.GET, res);
            }
            int status = conn.getResponseCode();
            // Unless ignoreHttpErrors is set, anything outside 2xx and 3xx fails; for example, 404
            // throws while 304, or an unfollowed 301, passes.
            if ((status < 200 || status >= 400) && !ignoreHttpErrors) {
                String message = String.format("fetch http error : status %d, url %s", status, urlstr());
                on_error(urlstr(), message, null);
                throw new HttpClientException(message);
            }
            // 如果使用了分片头，但是返回结果不支持，抛出异常
            if (!res.support_range() && hasHeader("Range")) {
                String message = String.format("range not support url %s %s", urlstr(), getHeader("Range"));
                on_error(urlstr(), message, null);
                throw new HttpClientException(message);
            }
            // This reads as (hasResBody && length > 0) || chunked, so a chunked reply is read even
            // for methods without a response body. A non-chunked reply whose length is not above
            // zero is skipped, and its HttpRes keeps no stream.
            if (method.hasResBody() && res.content_length() > 0 || res.is_chunked()) {
                InputStream is = null;
                try {
                    // The error stream is taken first when one exists, so the bodies of error
                    // replies kept by ignoreHttpErrors are still read; getInputStream throws for
                    // statuses of 400 and above.
                    InputStream cis = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
                    if (res.support_gzip()) {
                        is = new BufferedInputStream(new GZIPInputStream(cis));
                    } else {
                        is = new BufferedInputStream(cis);
                    }
                    // parse must take the body here, before the finally closes this stream and the
                    // connection is disconnected.
                    res.parse(is, timeout_write, max_body_size);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
        } catch (IOException e) {
            // Every I/O failure, read timeouts included, is reported through on_error and rethrown
            // unchecked; call catches it and passes null to its callback.
            String message = String.format("exec error %s %s", urlstr(), e.getMessage());
            on_error(urlstr(), message, e);
            throw new HttpClientException(message, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only on the non-redirect path; the redirect branch has already reported
        // on_finish for the old URL before recursing.
        on_finish(urlstr());
        return res;
    }

    private void serializeUrl() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // The "?" is always appended, so on a URL without a query the first param follows it
        // directly.
        sb.append(url.getProtocol()).append("://").append(url.getAuthority()).append(url.getPath()).append("?");
        if (url.getQuery() != null) {
            sb.append(url.getQuery());
            first = false;
        }
        for (String key : params.keySet()) {
            if (!first) sb.append('&'); else first = false;
            String val = params.get(key).toString();
            sb.append(key).append("=").append(cc.zuv.utility.CodecUtils.url_encode(val));
        }
        url(sb.toString());
        params.clear();
    }

    /**
     * Chooses the Content-Type in a fixed priority: raw text, then files, then stream parts, then
     * plain params. It returns a boundary only for the multipart cases, and write_post picks its
     * multipart writer from that non-null value. With nothing to send, no header is set and the
     * method returns null.
     */
    private String setContentType() {
        String mimeBoundary = null;
        if (this.raw != null) {
            // 如果有raw字符串，有mime类型, 使用mime类型, 没有则按data(Object)生成的UTF-8 JSON
            header("Content-Type", mime != null ? mime : "application/json; charset=utf-8");
        } else if (!files.isEmpty()) {
            // A single file with no params is sent as the bare body, typed by mime or guessed from
            // the file name, with no multipart framing.
            if (this.files.size() == 1 && this.params.isEmpty()) {
                for (String key : this.files.keySet()) {
                    File file = this.files.get(key); // 只有一个文件
                    String mimetype = mime != null ? mime : cc.zuv.utility.MimeUtils.guessMimeByFileName(file.getName(), "application/octet-stream");
                    header("Content-Type", mimetype);
                }
            } else {
                // A fresh random boundary of MIME_BOUNDARY_LEN characters drawn from
                // MIME_BOUNDARY_CHAR; the same value is returned so write_post can frame the parts
                // with it.
                mimeBoundary = cc.zuv.utility.RandomUtils.random(MIME_BOUNDARY_LEN, MIME_BOUNDARY_CHAR.toCharArray());
                header("Content-Type", "multipart/form-data" + "; boundary=" + mimeBoundary); // 设置请求头ContentType
            }
        } else if (!this.input_streams.isEmpty()) {
            mimeBoundary = cc.zuv.utility.RandomUtils.random(MIME_BOUNDARY_LEN, MIME_BOUNDARY_CHAR.toCharArray());
            header("Content-Type", "multipart/form-data" + "; boundary=" + mimeBoundary); // 设置请求头ContentType
        } else if (!this.params.isEmpty()) {
            header("Content-Type", this.mime != null ? this.mime : "application/x-www-form-urlencoded; charset=utf-8");
        }
        return mimeBoundary;
    }

    /**
     * Writes the body in the same priority order as setContentType, so the two methods must stay
     * in step: multipart when a boundary exists, otherwise raw text, otherwise a single file,
     * otherwise form-encoded params. Text goes through the UTF-8 writer while file and stream
     * bytes go straight to os. write_head flushes the writer before each binary copy so the bytes
     * reach the wire in order.
     */
    private void write_post(OutputStream os, String bound) throws IOException {
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        String ss = "Content-Disposition: form-data; name=\"%s\"";
        // The part header for files; the name and filename slots are quote-escaped, and the type
        // slot is guessed from the file name.
        String sf = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + "\r\n" + "Content-Type: %s";
        if (bound != null) {
            for (String key : params.keySet()) {
                Object param = params.get(key);
                w.write("--" + bound + "\r\n");
                String head = String.format(ss, encodeMimeName(key));
                w.write(head);
                w.write("\r\n" + "\r\n");
                w.write(param.toString());
                w.write("\r\n");
            }
            // When stream parts exist they take the place of files entirely, and files are not
            // written in that case.
            if (!this.input_streams.isEmpty()) {
                for (StreamPart part : input_streams) {
                    w.write("--" + bound + "\r\n");
                    write_head(w, sf, part.range_formname, part.range_filename);
                    // Bytes go directly to os; this is correct only because write_head has already
                    // flushed the part header out of the writer.
                    part.copy(os);
                    os.flush();
                    w.write("\r\n");
                }
            } else {
                for (String key : files.keySet()) {
                    File file = files.get(key);
                    String filename = file.getName();
                    w.write("--" + bound + "\r\n");
                    write_head(w, sf, key, filename);
                    Resourcer.copy(file, os);
                    os.flush();
                    w.write("\r\n");
                }
            }
            // The closing delimiter is the boundary followed by "--", with no CRLF after it.
            w.write("--" + bound + "--");
        } else if (this.raw != null) {
            // 按mime所带的字符集写出, 没有则用UTF-8
            MediaType type = MediaType.parse(getHeader("Content-Type"));
            // The charset comes from the Content-Type set in setContentType; for example,
            // "text/plain; charset=GBK" encodes with GBK. A header without a charset, or one
            // MediaType cannot parse, falls back to UTF-8.
            os.write(raw.getBytes(type != null ? type.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8));
        } else if (this.files.size() == 1 && this.params.isEmpty()) {
            File file = null;
            for (String key : this.files.keySet()) {
                file = this.files.get(key); // 只有一个文件
            }
            if (file != null) {
                Resourcer.copy(file, os);
            }
        } else if (!this.params.isEmpty()) {
            boolean first = true;
            for (String key : this.params.keySet()) {
                if (!first) w.append('&'); else first = false;
                w.write(cc.zuv.utility.CodecUtils.url_encode(key));
                w.write('=');
                w.write(cc.zuv.utility.CodecUtils.url_encode(this.params.get(key).toString()));
            }
        }
        // Closing the writer flushes any text still buffered and closes the connection's output
        // stream before exec builds the response.
        w.close();
    }

    /**
     * Fills the part-header format with the escaped field name, the escaped file name and a MIME
     * type guessed from the file name (application/octet-stream if none matches). It ends the
     * header block with a blank line and flushes so the header precedes the raw bytes that follow.
     */
    private void write_head(final BufferedWriter writer, final String format, final String key, final String filename) throws IOException {
        String mime = cc.zuv.utility.MimeUtils.guessMimeByFileName(filename, "application/octet-stream");
        String head = String.format(format, encodeMimeName(key), encodeMimeName(filename), mime);
        writer.write(head);
        writer.write("\r\n" + "\r\n");
        writer.flush();
    }

    private HttpURLConnection crt_conn(Method method) throws IOException {
        // The cast relies on exec having already limited the protocol to http or https.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method.getAction());
        conn.setInstanceFollowRedirects(false); // We'll manage redirects ourselves
        conn.setConnectTimeout(timeout_conn);
        conn.setReadTimeout(timeout_read);
        if (conn instanceof HttpsURLConnection) {
            if (sslSocketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            if (verifier != null) {
                ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
            }
        }
        // doOutput must be set before exec calls getOutputStream for the body.
        if (method.hasReqBody()) conn.setDoOutput(true);
        // All stored cookies go into one Cookie header built by cookies_string.
        if (cookies.size() > 0) conn.addRequestProperty("Cookie", cookies_string());
        if (headers.size() > 0) {
            for (String key : headers.keySet()) {
                conn.addRequestProperty(key, headers.get(key));
            }
            if (method == Method.PATCH) conn.addRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        if (debug) {
            log.info("REQ [{}] - {}", method, url);
            for (String key : headers.keySet()) {
                String val = headers.get(key);
                log.info("REQ-HEAD - {} : {}", key, val);
            }
            for (String key : params.keySet()) {
                Object val = params.get(key);
                log.info("REQ-BODY - {} : {}", key, val);
            }
            for (String key : files.keySet()) {
                File file = files.get(key);
                log.info("REQ-BODY - {} : {}", key, file.getName());
            }
            for (StreamPart part : input_streams) {
                log.info("REQ-BODY - {} : {} {} {}", part.range_formname, part.range_filename, part.range_offset, part.range_length);
            }
        }
        return conn;
    }

    // resolve a possibly relative redirect location against the base url
    private static URL resolve(URL base, String relUrl) throws MalformedURLException {
        // query-only location: keep the base path
        if (relUrl.startsWith("?"))
            relUrl = base.getPath() + relUrl;
        // dot-relative location with a base file lacking a leading slash
        if (relUrl.indexOf('.') == 0 && base.getFile().indexOf('/') != 0)
            base = new URL(base.getProtocol(), base.getHost(), base.getPort(), "/" + base.getFile());
        return new URL(base, relUrl);
    }

    /**
     * For example, "/a b" becomes "/a%20b"; only spaces are replaced, and every other character
     * passes through unchanged.
     */
    private static String encodeUrl(String url) {
        if (url == null) return null;
        // 返回头里的"location"字段空格不编码, 请求Url需要编码为%20
        return url.replaceAll(" ", "%20");
    }

    /**
     * Replaces each double quote with %22 so a value cannot close the quoted name or filename
     * early; for example, a"b becomes a%22b. Null is returned as null.
     */
    private static String encodeMimeName(String val) {
        if (val == null) return null;
        return val.replaceAll("\"", "%22");
    }
}
