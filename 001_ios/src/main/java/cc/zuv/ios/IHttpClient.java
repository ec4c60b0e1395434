/*
 * Declares a chainable HTTP client. Configuration methods such as url, data, header, cookie,
 * timeout and ssl return IHttpClient, so settings can be stacked before a request is made. A
 * request goes out through call or a verb shortcut that takes an IHttpCallback and hands back an
 * IHttpCall, whose only operation is cancel, or through exec or a no-argument verb that returns an
 * IHttpResponse. Nested enums and interfaces cover verb body flags, body encodings, listeners,
 * response access and callbacks, and the trailing constants hold shared MIME and header strings.
 */
package cc.zuv.ios;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("unchecked")
public interface IHttpClient {

	/**
	 * Each verb carries two flags: whether a request body is expected and whether a response body
	 * is expected. For example, GET is false/true and HEAD is false/false.
	 */
	public enum Method {

		GET(false, true), 
		POST(true, true), 
		PUT(true, true), 
		PATCH(true, true), 
		OPTION(true, false),
		DELETE(false, true),
		HEAD(false, false),
		;

		private final boolean hasReqBody;

		private final boolean hasResBody;

		private Method(boolean reqBody, boolean resBody) {
			this.hasReqBody = reqBody;
			this.hasResBody = resBody;
		}

		public final boolean hasReqBody() {
			return hasReqBody;
		}

		public final boolean hasResBody() {
			return hasResBody;
		}

	}

	/**
	 * Each body encoding keeps a fixed string returned by mime(); URLENC, FORMDATA and RAW hold
	 * the same strings as TYPE_URLENC, TYPE_FORMDATA and TYPE_RAW.
	 */
	public enum Type {

		URLENC("application/x-www-form-urlencoded; charset=utf-8"),
		FORMDATA("multipart/form-data"),
		RAW("raw"),
		;

		private final String mime;

		private Type(String mime) {
			this.mime = mime;
		}

		public final String mime() {
			return mime;
		}

	}

	public IHttpClient proxy(String host, int port, String username, String password);

	public IHttpClient data(String data);

	public IHttpClient data(Object data);

	public IHttpClient data(Map<String, Object> datas);

	public IHttpClient data(String key, String val);
	public IHttpClient data(String... kvs);
	public IHttpClient data(String key, File val);
	public IHttpClient data(File... vals);

	public IHttpClient listen(IHttpListener listener);
	/**
	 * When an IHttpFileListener is passed with its own static type, Java picks this more specific
	 * overload rather than the IHttpListener one.
	 */
	public IHttpClient listen(IHttpFileListener listener);

	public IHttpClient url(String url);

	public IHttpClient tag(Object tag);

	public IHttpClient timeout(int connectSeconds, int readSeconds, int writeSeconds);

	public IHttpClient followRedirects(boolean followRedirects);

	public IHttpClient followSslRedirects(boolean followSslRedirects);

	public IHttpClient mime(String mime);

	public IHttpClient mime_text(String charset);

	public IHttpClient mime_json(String charset);

	public IHttpClient mime_xml(String charset);

	public IHttpClient cache(File directory, long dataLimit);

	public IHttpClient http2(boolean isHttp2);

	public IHttpClient verifier(boolean verifier);

	/**
	 * A null literal can only bind to this overload, since null cannot convert to the boolean
	 * taken by the other one.
	 */
	public IHttpClient verifier(final HostnameVerifier verifier);

	public IHttpClient ssl(boolean sslCreate);

	public IHttpClient ssl(SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager);

	public IHttpClient ua(String userAgent);

	public IHttpClient referer(String referer);

	public IHttpClient header(String key, String val);

	public IHttpClient header(Map<String, String> headers);

	public IHttpClient cookie(String key, String val);

	public IHttpClient cookie(Map<String, String> cookies);

	public IHttpClient removeCookie(String key);

	public String getCookie(String key);

	public boolean hasCookie(String key);

	public Map<String, String> cookies();

	public String cookies_string();

	/**
	 * Takes the verb as an argument and an IHttpCallback as a raw type; the shortcuts below fix
	 * the verb in their name and otherwise match.
	 */
	public IHttpCall call(Method method, IHttpCallback callback);

	public IHttpCall get(IHttpCallback callback);

	public IHttpCall post(IHttpCallback callback);

	public IHttpCall put(IHttpCallback callback);

	public IHttpCall patch(IHttpCallback callback);

	public IHttpCall option(IHttpCallback callback);

	public IHttpCall delete(IHttpCallback callback);

	public IHttpCall head(IHttpCallback callback);
	
	/**
	 * Returns an IHttpResponse rather than an IHttpCall, so no cancel handle comes back from this
	 * form or the no-argument verbs below.
	 */
	public IHttpResponse exec(Method method);

	public IHttpResponse get();

	public IHttpResponse post();

	public IHttpResponse put();

	public IHttpResponse patch();

	public IHttpResponse option();

	public IHttpResponse delete();
	
	public IHttpResponse head();
	
	/**
	 * Takes an Object key of the same type that tag accepts.
	 */
	public void cancel(Object tag);

	public interface IHttpCall {

		public void cancel();

	}

	public interface IHttpListener {

		void start(String uri, long bytes);

		void finish(String uri);

		void error(String uri, Throwable e);

	}

	/**
	 * Adds progress and cancel events to the start, finish and error events it inherits.
	 */
	public interface IHttpFileListener extends IHttpListener {

		void progress(String uri, long bytes);

		void cancel(String uri);

	}

	public interface IHttpRequest {
	}

	/**
	 * The body is offered in four forms: bytes, string, stream, and object, which is generic in
	 * the Class passed.
	 */
	public interface IHttpResponse {

		public boolean success();

		public int status();

		public String message();

		public String header(String key);

		public Set<String> header_names();

		public byte[] bytes();

		public String string();

		public <T> T object(Class<T> type);

		public InputStream stream();

	}

	public interface IHttpCallback<T> {

		public T getCallback();

	}

	public static final String TYPE_URLENC = "application/x-www-form-urlencoded; charset=utf-8";
	public static final String TYPE_FORMDATA = "multipart/form-data";
	public static final String TYPE_RAW = "raw";
	public static final String TYPE_BINARY = "binary";
	// 文件
	public static final String FILE_TYPE_OCTET = "application/octet-stream";
	/**
	 * These four constants end in "charset=" and so form a full value only once a charset name is
	 * appended, unlike the _UTF8 forms below.
	 */
	public static final String FILE_TYPE_HTML = "text/html; charset=";
	public static final String FILE_TYPE_TEXT = "text/plain; charset=";
	public static final String FILE_TYPE_JSON = "application/json; charset=";
	public static final String FILE_TYPE_XML = "application/xml; charset=";
	public static final String FILE_TYPE_HTML_UTF8 = "text/html; charset=utf-8";
	public static final String FILE_TYPE_TEXT_UTF8 = "text/plain; charset=utf-8";
	public static final String FILE_TYPE_JSON_UTF8 = "application/json; charset=utf-8";
	public static final String FILE_TYPE_XML_UTF8 = "application/xml; charset=utf-8";
	public static final String FILE_TYPE_MD_UTF8 = "text/x-markdown; charset=utf-8";
	// 响应
	public static final String HEADER_CONTENT_LENGTH = "Content-Length";
	public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String HEADER_CONTENT_RANGE = "Content-Range";
	public static final String HEADER_ACCEPT_RANGE = "Accept-Ranges";
	// basic
	public static final String HEADER_COOKIE = "Cookie";
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String HEADER_REFERER = "Referer";
}
