/*
 * Fluent HTTP client front end: each setter records one option in a Request, and get, post, put,
 * patch, delete and head set the method and then call execute. execute passes the Request to the
 * static send helper, which copies every option onto the lower httpco.HttpConn, sends the request
 * and returns its HttpRes. execute wraps that HttpRes in a Response, rejects non-text content
 * types, trims the body to maxBodySize and keeps the result as the last response. Base, Req and
 * Res hold the fields and accessors that HttpConnFile reuses for its own request and response
 * types. KeyVal carries form entries, stream parts and raw bodies for both connections.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ZuvException;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.httpconn.IHttpListener;
import cc.zuv.ios.httpconn.httpco.HttpRes;
import cc.zuv.ios.support.HttpConnListener;
import cc.zuv.lang.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IHttpConn: collects the request here and hands the sending to 001_ios's httpco.HttpConn.
 */
public class HttpConn implements IHttpConn {
	private static final Logger log = LoggerFactory.getLogger(HttpConn.class);

	/**
	 * One Request per connection, which every builder method writes into. Options therefore
	 * persist across later verb calls on the same HttpConn, data entries included, because they
	 * are only ever appended.
	 */
	private Request req = new Request();
	/**
	 * Last Response set by execute or response(...); null until one of them runs.
	 */
	private IHttpConn.Response res;

	/**
	 * Parses url at once, so a malformed address throws ZuvException here rather than at send
	 * time.
	 */
	public static HttpConn connect(String url) {
		HttpConn conn = new HttpConn();
		conn.url(url);
		return conn;
	}

	private HttpConn() {
	}

	@Override
	public HttpConn listener(HttpConnListener listener) {
		req.listener(listener);
		return this;
	}

	@Override
	public HttpConn url(URL url) {
		req.url(url);
		return this;
	}

	@Override
	public HttpConn url(String url) {
		req.url(toURL(url));
		return this;
	}

	@Override
	public HttpConn userAgent(String userAgent) {
		req.header("User-Agent", userAgent);
		return this;
	}

	@Override
	public HttpConn timeout(int millis) {
		req.timeout(millis);
		return this;
	}

	@Override
	public HttpConn maxBodySize(int bytes) {
		req.maxBodySize(bytes);
		return this;
	}

	@Override
	public HttpConn referer(String referer) {
		req.header("Referer", referer);
		return this;
	}

	@Override
	public HttpConn followRedirects(boolean followRedirects) {
		req.followRedirects(followRedirects);
		return this;
	}

	@Override
	public HttpConn ranges(long rangeStart, long rangeEnd) {
		req.ranges(rangeStart, rangeEnd);
		return this;
	}

	@Override
	public HttpConn debug(boolean debug) {
		req.debug(debug);
		return this;
	}

	@Override
	public HttpConn method(Method method) {
		req.method(method);
		return this;
	}

	@Override
	public HttpConn ignoreHttpErrors(boolean ignoreHttpErrors) {
		req.ignoreHttpErrors(ignoreHttpErrors);
		return this;
	}

	@Override
	public HttpConn ignoreContentType(boolean ignoreContentType) {
		req.ignoreContentType(ignoreContentType);
		return this;
	}

	@Override
	public HttpConn validateTLSCertificates(boolean value) {
		req.validateTLSCertificates(value);
		return this;
	}

	@Override
	public HttpConn data(String key, String value) {
		req.data(KeyVal.create(key, value));
		return this;
	}

	@Override
	public HttpConn data(String key, String value, InputStream stream) {
		req.data(KeyVal.create(key, value).inputStream(stream));
		return this;
	}

	@Override
	public HttpConn data(String key, String value, InputStream stream, long offset, int length) {
		req.data(KeyVal.create(key, value).inputStream(stream, offset, length));
		return this;
	}

	@Override
	public HttpConn data(Collection<IHttpConn.KeyVal> data) {
		for (IHttpConn.KeyVal kv : data) {
			req.data(kv);
		}
		return this;
	}

	@Override
	public HttpConn data(Map<String, Object> data) {
		// Each value is turned to text with String.valueOf, so a null value is sent as the text
		// "null". Entries follow the map's own iteration order.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			req.data(KeyVal.create(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return this;
	}

	@Override
	public HttpConn data(String... keyvals) {
		// An odd count throws before anything is added. For example, ("a","1","b") adds nothing,
		// while ("a","1","b","2") adds a=1 then b=2.
		if (keyvals.length % 2 != 0) {
			throw new ZuvException("参数必须成对出现.");
		}
		for (int i = 0; i < keyvals.length; i += 2) {
			req.data(KeyVal.create(keyvals[i], keyvals[i + 1]));
		}
		return this;
	}

	@Override
	public HttpConn data(String body) {
		// Adds a raw entry; send sends its value as the body rather than as a form field.
		req.data(KeyVal.create(body));
		return this;
	}

	@Override
	public HttpConn header(String key, String value) {
		req.header(key, value);
		return this;
	}

	@Override
	public HttpConn cookie(String key, String value) {
		req.cookie(key, value);
		return this;
	}

	@Override
	public HttpConn cookies(Map<String, String> cookies) {
		// Copied into the request's live cookie map, so a name already set is overwritten by the
		// map's value.
		req.cookies().putAll(cookies);
		return this;
	}

	@Override
	public HttpConn postDataCharset(String charset) {
		req.postDataCharset(charset);
		return this;
	}

	@Override
	public IHttpConn.Response get() throws IOException {
		req.method(Method.GET);
		return execute();
	}

	@Override
	public IHttpConn.Response post() throws IOException {
		req.method(Method.POST);
		return execute();
	}

	@Override
	public IHttpConn.Response put() throws IOException {
		req.method(Method.PUT);
		return execute();
	}

	@Override
	public IHttpConn.Response patch() throws IOException {
		req.method(Method.PATCH);
		return execute();
	}

	@Override
	public IHttpConn.Response delete() throws IOException {
		req.method(Method.DELETE);
		return execute();
	}

	@Override
	public IHttpConn.Response head() throws IOException {
		req.method(Method.HEAD);
		return execute();
	}

	@Override
	public IHttpConn.Response execute() throws IOException {
		final HttpConnListener listener = req.listener();
		// Adapts the lower listener events to HttpConnListener: start, finish and error are
		// forwarded (error without its cause), while length and cancel are dropped. With no
		// listener, null is passed. The resume value -1 makes send use the request's own ranges.
		HttpRes hr = send(req, req.method().name(), listener == null ? null : new IHttpListener() {
			public void start(String url) {
				listener.onBegin(url);
			}

			public void length(String url, long total) {
			}

			public void finish(String url) {
				listener.onFinish(url);
			}

			public void error(String url, String message, Throwable cause) {
				listener.onError(url, message);
			}

			public void cancel(String url) {
			}
		}, -1);
		Response response = new Response(hr, req.method());
		// The check below is skipped for an empty body or a missing Content-Type. For example,
		// text/html, application/json and application/vnd.api+json pass, while image/png throws
		// IOException.
		String type = response.contentType();
		// 与常见实现一致: 未设置 ignoreContentType 时只接受文本类响应
		if (!req.ignoreContentType() && response.bytes.length > 0 && type != null
				&& !type.matches("(?i)(text/|application/(\\S*\\+)?(json|xml)).*")) {
			throw new IOException("不支持的响应类型 : " + type);
		}
		// Trims after the reply has been read. A limit of 0 or less keeps the whole body;
		// otherwise, for example, a 25-byte body with limit 10 keeps its first 10 bytes.
		if (req.maxBodySize() > 0 && response.bytes.length > req.maxBodySize()) {
			response.bytes = Arrays.copyOf(response.bytes, req.maxBodySize());
		}
		// res is replaced only after both checks, so a rejected content type leaves the previous
		// response in place.
		res = response;
		return response;
	}

	@Override
	public IHttpConn.Request request() {
		return req;
	}

	@Override
	public HttpConn request(IHttpConn.Request request) {
		// Only a Request of this class is accepted; any other implementation fails the cast with
		// ClassCastException.
		req = (Request) request;
		return this;
	}

	@Override
	public IHttpConn.Response response() {
		return res;
	}

	@Override
	public HttpConn response(IHttpConn.Response response) {
		res = response;
		return this;
	}

	/**
	 * Shared with HttpConnFile. A MalformedURLException is rethrown as the unchecked ZuvException,
	 * with the address in the message.
	 */
	static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new ZuvException("地址格式错误 : " + url, e);
		}
	}

	/**
	 * Sends req through 001_ios's httpco.HttpConn; a range start of 0 or more overrides the
	 * request's own range (resumed downloads). Its unchecked errors become IOException here.
	 */
	static HttpRes send(Req<?, ?, ?, ?> req, String method, IHttpListener listener, long resume) throws IOException {
		try {
			cc.zuv.ios.httpconn.httpco.HttpConn conn = cc.zuv.ios.httpconn.httpco.HttpConn.conn(req.url());
			// 001_ios 的 timeout 以秒计
			int seconds = Math.max(1, (req.timeout() + 999) / 1000);
			conn.timeout(seconds, seconds, seconds);
			conn.debug(req.debug());
			conn.maxBodySize(req.maxBodySize());
			conn.followRedirects(req.followRedirects());
			conn.ignoreHttpErrors(req.ignoreHttpErrors());
			conn.listen(listener);
			// With the default of true, neither ssl nor verifier is called on the lower
			// connection.
			if (!req.validateTLSCertificates()) {
				conn.ssl(true);
				conn.verifier(true);
			}
			for (Map.Entry<String, String> entry : req.headers().entrySet()) {
				conn.header(entry.getKey(), entry.getValue());
			}
			conn.cookie(req.cookies());
			// A resume of 0 or more asks from that byte to the end (end -1). Otherwise the
			// request's ranges are passed as they stand, which are -1 and -1 unless ranges(...)
			// was called.
			if (resume >= 0) {
				conn.range(resume, -1);
			} else {
				conn.range(req.range_start(), req.range_end());
			}
			// Entries go over in insertion order, and each must implement one of the two KeyVal
			// interfaces or the cast fails. HttpConn.KeyVal implements both, so entries from
			// either connection pass.
			for (Object o : req.data()) {
				boolean raw = o instanceof IHttpConn.KeyVal ? ((IHttpConn.KeyVal) o).isRaw() : ((IHttpConnFile.KeyVal) o).isRaw();
				String key = o instanceof IHttpConn.KeyVal ? ((IHttpConn.KeyVal) o).key() : ((IHttpConnFile.KeyVal) o).key();
				String value = o instanceof IHttpConn.KeyVal ? ((IHttpConn.KeyVal) o).value() : ((IHttpConnFile.KeyVal) o).value();
				if (o instanceof IHttpConn.KeyVal && ((IHttpConn.KeyVal) o).hasInputStream()) {
					IHttpConn.KeyVal kv = (IHttpConn.KeyVal) o;
					// A length of 0, the default when no offset and length were given, sends the
					// whole stream.
					if (kv.length() > 0) {
						conn.data(key, value, kv.inputStream(), kv.offset(), kv.length());
					} else {
						conn.data(key, value, kv.inputStream());
					}
				} else if (raw) {
					// A Content-Type set on the request wins; otherwise the default is JSON with
					// the post charset, i.e. application/json; charset=UTF-8. mime is set again
					// for every raw entry.
					String type = req.header("Content-Type");
					conn.data(value);
					conn.mime(type != null ? type : "application/json; charset=" + req.postDataCharset());
				} else {
					conn.data(key, value);
				}
			}
			// The method is looked up by name in the lower Method enum, so a name missing there
			// throws IllegalArgumentException.
			return conn.exec(cc.zuv.ios.httpconn.IHttpConn.Method.valueOf(method));
		} catch (HttpClientException | ResourceException e) {
			log.error("请求失败 : " + e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * url, method, headers (names matched in any case) and cookies (a reply's matched in any case,
	 * as 001_ios lower-cases them), shared by the requests and responses of HttpConn and HttpConnFile.
	 */
	@SuppressWarnings("unchecked")
	static abstract class Base<T, M> {
		URL url;
		M method;
		/**
		 * With CASE_INSENSITIVE_ORDER, "content-type" and "Content-Type" are one key. A second put
		 * replaces the value but keeps the name spelled as first stored.
		 */
		final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		/**
		 * this instanceof Res is evaluated during construction and sees the runtime class.
		 * Responses therefore get a case-insensitive map, while requests keep cookies in insertion
		 * order with exact-case names.
		 */
		final Map<String, String> cookies = this instanceof Res ? new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER) : new LinkedHashMap<String, String>();

		public URL url() {
			return url;
		}

		public T url(URL url) {
			this.url = url;
			// The unchecked cast holds because each concrete subclass passes its own interface
			// type as T.
			return (T) this;
		}

		public String urlstr() {
			return url == null ? null : url.toString();
		}

		public M method() {
			return method;
		}

		public T method(M method) {
			this.method = method;
			return (T) this;
		}

		public String header(String name) {
			return headers.get(name);
		}

		public T header(String name, String value) {
			headers.put(name, value);
			return (T) this;
		}

		public boolean hasHeader(String name) {
			return headers.containsKey(name);
		}

		public boolean hasHeaderWithValue(String name, String value) {
			// Name and value are both compared ignoring case. For example, a stored Accept-Ranges:
			// Bytes matches ("accept-ranges", "bytes").
			return hasHeader(name) && header(name).equalsIgnoreCase(value);
		}

		public T removeHeader(String name) {
			headers.remove(name);
			return (T) this;
		}

		public Map<String, String> headers() {
			return headers;
		}

		public String cookie(String name) {
			return cookies.get(name);
		}

		public T cookie(String name, String value) {
			cookies.put(name, value);
			return (T) this;
		}

		public boolean hasCookie(String name) {
			return cookies.containsKey(name);
		}

		public T removeCookie(String name) {
			cookies.remove(name);
			return (T) this;
		}

		public Map<String, String> cookies() {
			// Returns the live map, which is how cookies(Map) adds to it.
			return cookies;
		}
	}

	/**
	 * The request settings both connections share. Defaults: 30 s timeout, 10 MB body, redirects
	 * followed, HTTP error statuses returned rather than thrown, TLS certificates checked.
	 */
	@SuppressWarnings("unchecked")
	static abstract class Req<T, M, K, L> extends Base<T, M> {
		private L listener;
		private boolean debug, ignoreContentType;
		private boolean followRedirects = true, ignoreHttpErrors = true, validateTLSCertificates = true;
		private int timeout = cc.zuv.ios.httpconn.IHttpConn.TIMEOUT_CONN_DEFAULT;
		private int maxBodySize = cc.zuv.ios.httpconn.IHttpConn.MAX_BODY_SIZE_DEFAULT;
		/**
		 * Only appended to; entries are sent in this order, and nothing here removes them.
		 */
		private final Collection<K> data = new ArrayList<K>();
		private String postDataCharset = "UTF-8";
		/**
		 * -1 means unset; send hands both values to the lower range call unchanged.
		 */
		private long range_start = -1, range_end = -1;

		Req(M method) {
			this.method = method;
		}

		public L listener() {
			return listener;
		}

		public T listener(L listener) {
			this.listener = listener;
			return (T) this;
		}

		public boolean debug() {
			return debug;
		}

		public T debug(boolean debug) {
			this.debug = debug;
			return (T) this;
		}

		public int timeout() {
			return timeout;
		}

		public T timeout(int millis) {
			this.timeout = millis;
			return (T) this;
		}

		public int maxBodySize() {
			return maxBodySize;
		}

		public T maxBodySize(int bytes) {
			this.maxBodySize = bytes;
			return (T) this;
		}

		public boolean followRedirects() {
			return followRedirects;
		}

		public T followRedirects(boolean followRedirects) {
			this.followRedirects = followRedirects;
			return (T) this;
		}

		public boolean ignoreHttpErrors() {
			return ignoreHttpErrors;
		}

		public T ignoreHttpErrors(boolean ignoreHttpErrors) {
			this.ignoreHttpErrors = ignoreHttpErrors;
			return (T) this;
		}

		public boolean ignoreContentType() {
			return ignoreContentType;
		}

		public T ignoreContentType(boolean ignoreContentType) {
			this.ignoreContentType = ignoreContentType;
			return (T) this;
		}

		public boolean validateTLSCertificates() {
			return validateTLSCertificates;
		}

		/**
		 * Unlike the other setters this returns nothing, so the connection classes call it as a
		 * statement and return themselves.
		 */
		public void validateTLSCertificates(boolean value) {
			this.validateTLSCertificates = value;
		}

		public T data(K keyval) {
			data.add(keyval);
			return (T) this;
		}

		public Collection<K> data() {
			return data;
		}

		public T postDataCharset(String charset) {
			this.postDataCharset = charset;
			return (T) this;
		}

		public String postDataCharset() {
			return postDataCharset;
		}

		public T ranges(long start, long end) {
			this.range_start = start;
			this.range_end = end;
			return (T) this;
		}

		public long range_start() {
			return range_start;
		}

		public long range_end() {
			return range_end;
		}
	}

	/**
	 * Status and headers of a reply, shared by the responses of HttpConn and HttpConnFile.
	 */
	static abstract class Res<T, M> extends Base<T, M> {
		private int statusCode;
		private String statusMessage, charset;

		/**
		 * Copies everything from the HttpRes at once. A reply URL that new URL cannot parse throws
		 * MalformedURLException, which is an IOException.
		 */
		Res(HttpRes res, M method) throws IOException {
			this.url = new URL(res.url());
			this.method = method;
			this.statusCode = res.status();
			this.statusMessage = res.message();
			this.charset = res.charset();
			this.headers.putAll(res.headers());
			this.cookies.putAll(res.cookies());
		}

		public int statusCode() {
			return statusCode;
		}

		public String statusMessage() {
			return statusMessage;
		}

		public String charset() {
			return charset;
		}

		public long contentLength() {
			// -1 is the default value given to NumberUtils.toLong for this header.
			return NumberUtils.toLong(header("Content-Length"), -1);
		}

		public String contentType() {
			return header("Content-Type");
		}

		public String contentDisposition() {
			return header("Content-Disposition");
		}

		public String contentRange() {
			return header("Content-Range");
		}

		public boolean supportRanges() {
			String ar = acceptRanges(), cr = contentRange();
			// Either header counts, compared in lower case. Accept-Ranges: bytes or Content-Range:
			// bytes 0-99/200 gives true; Accept-Ranges: none with no Content-Range gives false.
			return (ar != null && ar.toLowerCase().contains("bytes")) || (cr != null && cr.toLowerCase().contains("bytes"));
		}

		public String acceptRanges() {
			return header("Accept-Ranges");
		}
	}

	public static class Request extends Req<IHttpConn.Request, Method, IHttpConn.KeyVal, HttpConnListener> implements IHttpConn.Request {
		Request() {
			super(Method.GET);
		}
	}

	public static class Response extends Res<IHttpConn.Response, Method> implements IHttpConn.Response {
		private byte[] bytes;

		Response(HttpRes res, Method method) throws IOException {
			super(res, method);
			// An HttpClientException from bytes() yields an empty array, so bytes is never null
			// and execute can read its length.
			try {
				bytes = res.bytes();
			} catch (HttpClientException e) {
				// 无响应体 (HEAD, 204, 空内容)
				bytes = new byte[0];
			}
		}

		@Override
		public String content() {
			// Decodes with the reply's charset, falling back to UTF-8. An unknown charset name
			// makes Charset.forName throw.
			return new String(bytes, Charset.forName(charset() != null ? charset() : "UTF-8"));
		}

		@Override
		public byte[] contentAsBytes() {
			// Returns the stored array itself, not a copy, so changes made by the caller show in
			// later calls.
			return bytes;
		}
	}

	/**
	 * A form entry, a stream part (key, file name, stream with offset and length) or, when made
	 * by create(body), the raw request body. It serves as the KeyVal of both connections.
	 */
	public static class KeyVal implements IHttpConn.KeyVal, IHttpConnFile.KeyVal {
		private String key, value;
		private InputStream inputStream;
		private long offset;
		private int length;
		/**
		 * Fixed by the factory used and never changed afterwards.
		 */
		private final boolean raw;

		public static KeyVal create(String key, String value) {
			return new KeyVal(false).key(key).value(value);
		}

		public static KeyVal create(String body) {
			// The key stays null, so toString gives null=<body>.
			return new KeyVal(true).value(body);
		}

		private KeyVal(boolean raw) {
			this.raw = raw;
		}

		@Override
		public KeyVal key(String key) {
			this.key = key;
			return this;
		}

		@Override
		public String key() {
			return key;
		}

		@Override
		public KeyVal value(String value) {
			this.value = value;
			return this;
		}

		@Override
		public String value() {
			return value;
		}

		@Override
		public KeyVal inputStream(InputStream inputStream) {
			this.inputStream = inputStream;
			return this;
		}

		@Override
		public KeyVal inputStream(InputStream inputStream, long offset, int length) {
			this.inputStream = inputStream;
			this.offset = offset;
			this.length = length;
			return this;
		}

		@Override
		public InputStream inputStream() {
			return inputStream;
		}

		@Override
		public long offset() {
			return offset;
		}

		@Override
		public int length() {
			return length;
		}

		@Override
		public boolean hasInputStream() {
			return inputStream != null;
		}

		@Override
		public boolean isRaw() {
			return raw;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
