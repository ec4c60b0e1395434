/*
 * Declares a download-oriented variant of the fluent connection contract, with no implementation
 * here: the connection gathers the URL, target file, headers, cookies and form data, then execute
 * or mexecute sends the request and returns a Response whose body is reached through
 * contentAsFile. Its nested Request, Response, Base, Method and KeyVal types mirror those of
 * IHttpConn but are separate types, so values of one contract cannot be passed to the other.
 * Request adds target-file settings: a file name, a byte array, a thread count, a mapping flag,
 * and the read-only workfile, mapsfile and procid values.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpFileListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * http
 */
public interface IHttpConnFile {

	IHttpConnFile listener(HttpFileListener listener);

	IHttpConnFile url(URL url);

	IHttpConnFile url(String urlStr);

	/**
	 * Four overloads set the target file name, optionally with a byte array, a thread count, or a
	 * thread count and a mapping flag; Request has matching overloads.
	 */
	IHttpConnFile file(String filename);

	IHttpConnFile file(String filename, byte[] marks);

	IHttpConnFile file(String filename, int threadnum);

	IHttpConnFile file(String filename, int threadnum, boolean mapping);

	IHttpConnFile userAgent(String userAgent);

	IHttpConnFile timeout(int millis);

	IHttpConnFile maxBodySize(int bytes);

	IHttpConnFile referer(String referer);

	IHttpConnFile followRedirects(boolean followRedirects);

	IHttpConnFile ranges(long rangeStart, long rangeEnd);

	/**
	 * Stored as Request.resumeContinuable; IHttpConn has no counterpart.
	 */
	IHttpConnFile resumeContinuable(boolean resumeContinuable);

	IHttpConnFile debug(boolean debug);

	IHttpConnFile method(Method method);

	IHttpConnFile ignoreHttpErrors(boolean ignoreHttpErrors);

	IHttpConnFile ignoreContentType(boolean ignoreContentType);

	IHttpConnFile validateTLSCertificates(boolean value);

	IHttpConnFile data(String key, String value);

	IHttpConnFile data(Collection<KeyVal> data);

	IHttpConnFile data(Map<String, Object> data);

	IHttpConnFile data(String... keyvals);

	IHttpConnFile data(String body);

	IHttpConnFile header(String key, String value);

	IHttpConnFile cookie(String key, String value);

	IHttpConnFile cookies(Map<String, String> cookies);

	IHttpConnFile postDataCharset(String charset);

	/**
	 * This verb set has no delete or patch, though Method still declares DELETE.
	 */
	Response get() throws IOException;

	Response post() throws IOException;

	Response put() throws IOException;

	Response head() throws IOException;

	/**
	 * 默认file下载， 不支持重连与分段下载
	 * @return
	 * @throws IOException
	 */
	Response execute() throws IOException;

	/**
	 * 多媒体执行 则file必须有指定， 支持重连与分段下载
	 * @return
	 * @throws IOException
	 */
	Response mexecute() throws IOException;

	Request request();

	IHttpConnFile request(Request request);

	Response response();

	IHttpConnFile response(Response response);

	/**
	 * Unlike IHttpConn.Response there is no content() or contentAsBytes(); the body is exposed
	 * only as a File.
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

		File contentAsFile();
	}

	public interface Request extends Base<Request> {

		HttpFileListener listener();

		Request listener(HttpFileListener listener);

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

		boolean resumeContinuable();

		Request resumeContinuable(boolean resumeContinuable);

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

		Request file(String filename);

		Request file(String filename, byte[] marks);

		Request file(String filename, int threadnum);

		Request file(String filename, int threadnum, boolean mapping);

		String file();

		byte[] marks();

		/**
		 * workfile, mapsfile and procid have getters only, so their values come from the
		 * implementation rather than from the fluent setters.
		 */
		String workfile();

		String mapsfile();

		int threadnum();

		int procid();

		boolean mapping();
	}

	/**
	 * Same members as IHttpConn.Base plus urlstr, a String accessor beside url().
	 */
	public interface Base<T> {
		URL url();

		T url(URL url);

		String urlstr();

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
	 * Five verbs without PATCH; GET, DELETE and HEAD declare no request body, and only HEAD
	 * declares no response body.
	 */
	public enum Method {
		GET(false, true), POST(true, true), PUT(true, true), DELETE(false, true), HEAD(false, false);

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
	 * Only key, value and the raw flag, with no stream members, unlike IHttpConn.KeyVal.
	 */
	public interface KeyVal {

		KeyVal key(String key);

		String key();

		KeyVal value(String value);

		String value();

		boolean isRaw();
	}
}
