/*
 * Declares a fluent HTTP connection contract with no implementation here: setters on IHttpConn
 * return the connection so calls chain, the verb methods and execute send the request and return a
 * Response, and request() and response() expose or replace the underlying objects. Request and
 * Response share header, cookie, URL and method access through Base, whose type parameter lets
 * each setter return its own interface. Method records for each verb whether a request body and a
 * response body are expected, and KeyVal carries one parameter, either a text pair, a stream slice
 * or a raw entry.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpConnListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public interface IHttpConn {

	IHttpConn listener(HttpConnListener listener);

	IHttpConn url(URL url);

	IHttpConn url(String url);

	IHttpConn userAgent(String userAgent);

	IHttpConn timeout(int millis);

	IHttpConn maxBodySize(int bytes);

	IHttpConn referer(String referer);

	IHttpConn followRedirects(boolean followRedirects);

	IHttpConn ranges(long rangeStart, long rangeEnd);

	IHttpConn debug(boolean debug);

	IHttpConn method(Method method);

	IHttpConn ignoreHttpErrors(boolean ignoreHttpErrors);

	IHttpConn ignoreContentType(boolean ignoreContentType);

	IHttpConn validateTLSCertificates(boolean value);

	IHttpConn data(String key, String value);

	/**
	 * Form entry backed by a stream; the next overload also passes an offset and a length for that
	 * stream.
	 */
	IHttpConn data(String key, String value, InputStream stream);

	IHttpConn data(String key, String value, InputStream stream, long offset, int length);

	IHttpConn data(Collection<KeyVal> data);

	IHttpConn data(Map<String, Object> data);

	IHttpConn data(String... keyvals);

	IHttpConn data(String body);

	IHttpConn header(String key, String value);

	IHttpConn cookie(String key, String value);

	IHttpConn cookies(Map<String, String> cookies);

	IHttpConn postDataCharset(String charset);

	Response get() throws IOException;

	Response post() throws IOException;

	Response put() throws IOException;

	Response patch() throws IOException;

	Response delete() throws IOException;

	Response head() throws IOException;

	Response execute() throws IOException;

	Request request();

	IHttpConn request(Request request);

	Response response();

	IHttpConn response(Response response);

	/**
	 * Adds status, content metadata and the body as text or bytes to the accessors shared through
	 * Base.
	 */
	public interface Response extends Base<Response> {

		int statusCode();

		String statusMessage();

		String charset();

		long contentLength();

		String contentType();

		String contentDisposition();

		String contentRange();

		boolean supportRanges();

		String acceptRanges();

		String content();

		byte[] contentAsBytes();
	}

	/**
	 * Pairs each fluent setting of IHttpConn with a getter and a setter of the same name.
	 */
	public interface Request extends Base<Request> {
		HttpConnListener listener();

		Request listener(HttpConnListener listener);

		boolean debug();

		Request debug(boolean debug);

		int timeout();

		Request timeout(int millis);

		int maxBodySize();

		Request maxBodySize(int bytes);

		boolean followRedirects();

		Request followRedirects(boolean followRedirects);

		boolean ignoreHttpErrors();

		Request ignoreHttpErrors(boolean ignoreHttpErrors);

		boolean ignoreContentType();

		Request ignoreContentType(boolean ignoreContentType);

		boolean validateTLSCertificates();

		/**
		 * This setter returns void, so unlike the other Request setters it cannot be chained.
		 */
		void validateTLSCertificates(boolean value);

		Request data(KeyVal keyval);

		Collection<KeyVal> data();

		Request postDataCharset(String charset);

		String postDataCharset();

		Request ranges(long start, long end);

		long range_start();

		long range_end();

	}

	/**
	 * T is the implementing interface, so setters such as header or cookie return Request or
	 * Response, and chaining keeps the concrete type.
	 */
	public interface Base<T> {
		URL url();

		T url(URL url);

		Method method();

		T method(Method method);

		String header(String name);

		T header(String name, String value);

		boolean hasHeader(String name);

		boolean hasHeaderWithValue(String name, String value);

		T removeHeader(String name);

		Map<String, String> headers();

		String cookie(String name);

		T cookie(String name, String value);

		boolean hasCookie(String name);

		T removeCookie(String name);

		Map<String, String> cookies();
	}

	/**
	 * Of the six verbs, GET, DELETE and HEAD declare no request body, and HEAD alone declares no
	 * response body; PATCH exists here but not in IHttpConnFile.Method.
	 */
	public enum Method {
		GET(false, true), POST(true, true), PUT(true, true), PATCH(true, true), DELETE(false, true), HEAD(false, false);

		private final boolean hasReqBody;
		private final boolean hasResBody;

		Method(boolean hasReqBody, boolean hasResBody) {
			this.hasReqBody = hasReqBody;
			this.hasResBody = hasResBody;
		}

		public final boolean hasReqBody() {
			return hasReqBody;
		}

		public final boolean hasResBody() {
			return hasResBody;
		}
	}

	/**
	 * offset and length mirror the arguments of the three-argument inputStream setter;
	 * hasInputStream tells stream entries apart from text ones.
	 */
	public interface KeyVal {

		KeyVal key(String key);

		String key();

		KeyVal value(String value);

		String value();

		KeyVal inputStream(InputStream inputStream);

		KeyVal inputStream(InputStream inputStream, long offset, int length);

		InputStream inputStream();

		long offset();

		int length();

		boolean hasInputStream();

		boolean isRaw();
	}
}
