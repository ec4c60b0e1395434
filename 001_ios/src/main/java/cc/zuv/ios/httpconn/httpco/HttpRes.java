/*
 * Wraps a finished HttpURLConnection reply. The constructor counts redirects and copies headers
 * and Set-Cookie pairs into maps with lower-cased keys, adding any cookies from the previous hop
 * that this reply does not set. HttpConn then calls parse to store the body, which bytes, string,
 * object and stream all read from one shared stream. Header and cookie lookups ignore case because
 * both the stored keys and the requested keys are lower-cased.
 */
package cc.zuv.ios.httpconn.httpco;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.AbstractHttpRes;
import cc.zuv.ios.httpconn.IHttpConn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRes extends AbstractHttpRes {
    private static final Logger log = LoggerFactory.getLogger(HttpRes.class);
    private HttpURLConnection conn;
    private HttpRes prev;
    private boolean debug;
    /**
     * 0 for the first reply and the previous value plus one for each followed redirect.
     */
    private int numRedirects = 0;

    public HttpRes(HttpURLConnection conn, HttpRes prev, boolean debug) {
        this.conn = conn;
        this.prev = prev;
        this.debug = debug;
        if (prev != null) {
            numRedirects = prev.numRedirects + 1;
            // The first reply counts 0, so this throws on the MAX_REDIRECTS-th redirected reply.
            if (numRedirects >= IHttpConn.MAX_REDIRECTS) {
                throw new HttpClientException(String.format("Too many redirects occurred trying to load URL %s", prev.url()));
            }
        }
        // Runs after prev is assigned, because initial merges cookies from prev.
        initial();
    }

    /**
     * These field initializers run before the constructor body, so both maps already exist when
     * initial() is called.
     */
    private Map<String, String> _headers = new HashMap<>();
    private Map<String, String> _cookies = new HashMap<>();
    /**
     * Stays null until parse runs, and every body accessor throws until then, including when exec
     * skipped the body.
     */
    private InputStream stream;

    private void initial() {
        if (debug)
            log.info("RES [{}] - {} {}", conn.getRequestMethod(), status(), message());
        Map<String, List<String>> map = this.conn.getHeaderFields();
        for (String key : map.keySet()) {
            // HttpURLConnection lists the status line under a null key; skipping it leaves only
            // real headers.
            if (key == null) continue;
            List<String> list = map.get(key);
            if (list != null && list.size() > 0) {
                // A repeated header keeps only its last value; for example, two Vary lines store
                // the second.
                String val = list.get(list.size() - 1);
                _headers.put(key.toLowerCase(), val);
                if (debug)
                    log.info("RES-HEAD - {} : {}", key, val);
            }
            if (key.equalsIgnoreCase("Set-Cookie") && list != null && list.size() > 0) {// get cookies　headers
                for (String cookies_str : list) {
                    if (cookies_str == null) continue;
                    // 只取cookie自身的 name=value, 其后的 Path、Max-Age 等是属性
                    String cookie_str = cookies_str.split(";")[0];
                    // For example, "SID=abc; Path=/" stores key "sid" with value "abc"; "t=a=b"
                    // splits at the first "=" into "t" and "a=b"; a pair with an empty name is
                    // dropped.
                    if (cookie_str.contains("=")) {
                        int i = cookie_str.indexOf("=");
                        String cookie_key = cookie_str.substring(0, i).trim();
                        String cookie_val = cookie_str.substring(i + 1).trim();
                        if (cookie_key.length() > 0) _cookies.put(cookie_key.toLowerCase(), cookie_val);
                    }
                }
            }
            // get cookies from previous request
            if (prev != null) {
                // This runs once per header key, but a Set-Cookie pair overwrites with put, so a
                // cookie set by this reply always ends with this reply's value.
                for (String prevcookiekey : prev.cookie_names()) {
                    if (!this.cookie_exist(prevcookiekey)) {
                        this._cookies.put(prevcookiekey, prev.cookie(prevcookiekey));
                    }
                }
            }
        }
    }

    @Override
    public boolean success() {
        int status = status();
        // Only 2xx counts as success; 3xx replies are reported by redirect() instead.
        return status >= 200 && status < 300;
    }

    @Override
    public boolean redirect() {
        int status = status();
        // 304 and 305 are deliberately absent, so they are not treated as redirects.
        return status == 300 //
                || status == 301 //
                || status == 302 //
                || status == 303 //
                || status == 307 //
                || status == 308;
    }

    @Override
    public int status() {
        try {
            // Wraps the checked IOException in an unchecked exception so the accessor fits the
            // interface signature.
            return conn.getResponseCode();
        } catch (IOException e) {
            throw new HttpClientException("get response code error", e);
        }
    }

    @Override
    public String message() {
        try {
            return conn.getResponseMessage();
        } catch (IOException e) {
            throw new HttpClientException("get response message error", e);
        }
    }

    @Override
    public String url() {
        // This is the URL of the hop that produced this reply, which is the final one after
        // followed redirects.
        return this.conn.getURL().toString();
    }

    @Override
    public String content_type() {
        return this.conn.getContentType();
    }

    @Override
    public String header(String key) {
        if (key == null) return null;
        // The key is lower-cased to match how initial stores header names.
        return this._headers.get(key.toLowerCase());
    }

    @Override
    public String header(String key, String val) {
        String _val = this.header(key);
        return _val != null ? _val : val;
    }

    @Override
    public Map<String, String> headers() {
        // Returns the internal map itself, so changes made by the caller show up in later lookups.
        return this._headers;
    }

    @Override
    public Set<String> header_names() {
        return this._headers.keySet();
    }

    @Override
    public String cookie(String key) {
        if (key == null) return null;
        return this._cookies.get(key.toLowerCase());
    }

    @Override
    public String cookie(String key, String val) {
        String _val = this.cookie(key);
        return _val != null ? _val : val;
    }

    @Override
    public Map<String, String> cookies() {
        return this._cookies;
    }

    @Override
    public Set<String> cookie_names() {
        return this._cookies.keySet();
    }

    /**
     * timeout and buffersize are only logged here; the stored stream is whatever Resourcer.clone
     * returns, and that is what the accessors read after HttpConn disconnects.
     */
    public void parse(InputStream stream, int timeout, int buffersize) {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        log.debug("timeout {}, buffersize {}", timeout, buffersize);
        try {
            this.stream = Resourcer.clone(stream);
        } catch (IOException e) {
            throw new HttpClientException("读写错误", e);
        }
    }

    @Override
    public byte[] bytes() {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        try {
            return Resourcer.to_bytes(stream);
        } catch (IOException e) {
            throw new HttpClientException("读写错误", e);
        }
    }

    @Override
    public String string() {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        // Uses the reply's charset(), with "utf-8" passed to StringUtils.Empty as the fallback.
        String charset = cc.zuv.lang.StringUtils.Empty(charset(), "utf-8");
        try {
            final String string = Resourcer.to_string(stream, charset);
            // In debug mode a JSON body is logged pretty-printed; if it fails to parse, the raw
            // text is logged instead.
            if (debug && content_type() != null && content_type().startsWith("application/json")) {
                try {
                    JsonElement je = new JsonParser().parse(string);
                    log.info("[caller-content] : " + new GsonBuilder().setPrettyPrinting().create().toJson(je));
                } catch (JsonSyntaxException e) {
                    log.info("[caller-content] : " + string);
                }
            }
            return string;
        } catch (IOException e) {
            throw new HttpClientException("读写错误", e);
        }
    }

    @Override
    public <T> T object(Class<T> clazz) {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        // Parses through string(), so the same charset choice and debug logging apply.
        return new Gson().fromJson(string(), clazz);
    }

    @Override
    public <T> T object(TypeToken typetoken) {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        // The TypeToken form serves generic targets such as a List of some type, which a Class
        // cannot express.
        return new Gson().fromJson(string(), typetoken.getType());
    }

    @Override
    public InputStream stream() {
        if (stream == null) {
            throw new HttpClientException("request must be executed before getting response body");
        }
        return stream;
    }
}
