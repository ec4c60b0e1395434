/*
 * File-download counterpart of HttpConn: the same builder methods fill a Request that also carries
 * the target file, leading marks, thread count and resume flag. execute sends once through
 * HttpConn.send and lets HttpRes write a successful body to the file, resuming from the bytes
 * already on disk when asked. With more than one thread, mexecute first sends a HEAD to learn the
 * length, then has HttpManager fetch the file in blocks and checks the resulting size. Listener
 * turns the lower events into HttpFileListener calls, and the last Response is kept in res.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.httpconn.IHttpListener;
import cc.zuv.ios.httpconn.httpco.HttpRes;
import cc.zuv.ios.httpconn.manager.HttpManager;
import cc.zuv.ios.listener.IFileProgressListener;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.HttpState;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IHttpConnFile: the reply body goes to the file named by file(...). One stream is sent and
 * written through 001_ios's httpco.HttpConn and HttpRes.file; blocks go to its HttpManager.
 */
public class HttpConnFile implements IHttpConnFile {
	private static final Logger log = LoggerFactory.getLogger(HttpConnFile.class);

	/**
	 * Source of procid, shared across all threads: each new Request takes the next value, starting
	 * at 1.
	 */
	private static final AtomicInteger PROCIDS = new AtomicInteger();

	private Request req = new Request();
	private IHttpConnFile.Response res;

	public static HttpConnFile connect(String url) {
		HttpConnFile conn = new HttpConnFile();
		conn.url(url);
		return conn;
	}

	private HttpConnFile() {
	}

	@Override
	public HttpConnFile listener(HttpFileListener listener) {
		req.listener(listener);
		return this;
	}

	@Override
	public HttpConnFile url(URL url) {
		req.url(url);
		return this;
	}

	@Override
	public HttpConnFile url(String urlStr) {
		// Same parsing as HttpConn, so a malformed address throws ZuvException at once.
		req.url(HttpConn.toURL(urlStr));
		return this;
	}

	@Override
	public HttpConnFile file(String filename) {
		req.file(filename);
		return this;
	}

	@Override
	public HttpConnFile file(String filename, byte[] marks) {
		req.file(filename, marks);
		return this;
	}

	@Override
	public HttpConnFile file(String filename, int threadnum) {
		req.file(filename, threadnum);
		return this;
	}

	@Override
	public HttpConnFile file(String filename, int threadnum, boolean mapping) {
		req.file(filename, threadnum, mapping);
		return this;
	}

	@Override
	public HttpConnFile userAgent(String userAgent) {
		req.header("User-Agent", userAgent);
		return this;
	}

	@Override
	public HttpConnFile timeout(int millis) {
		req.timeout(millis);
		return this;
	}

	@Override
	public HttpConnFile maxBodySize(int bytes) {
		req.maxBodySize(bytes);
		return this;
	}

	@Override
	public HttpConnFile referer(String referer) {
		req.header("Referer", referer);
		return this;
	}

	@Override
	public HttpConnFile followRedirects(boolean followRedirects) {
		req.followRedirects(followRedirects);
		return this;
	}

	@Override
	public HttpConnFile ranges(long rangeStart, long rangeEnd) {
		req.ranges(rangeStart, rangeEnd);
		return this;
	}

	@Override
	public HttpConnFile resumeContinuable(boolean resumeContinuable) {
		req.resumeContinuable(resumeContinuable);
		return this;
	}

	@Override
	public HttpConnFile debug(boolean debug) {
		req.debug(debug);
		return this;
	}

	@Override
	public HttpConnFile method(Method method) {
		req.method(method);
		return this;
	}

	@Override
	public HttpConnFile ignoreHttpErrors(boolean ignoreHttpErrors) {
		req.ignoreHttpErrors(ignoreHttpErrors);
		return this;
	}

	@Override
	public HttpConnFile ignoreContentType(boolean ignoreContentType) {
		req.ignoreContentType(ignoreContentType);
		return this;
	}

	@Override
	public HttpConnFile validateTLSCertificates(boolean value) {
		req.validateTLSCertificates(value);
		return this;
	}

	@Override
	public HttpConnFile data(String key, String value) {
		// Entries are HttpConn.KeyVal, which also implements IHttpConnFile.KeyVal, so send can
		// read them.
		req.data(HttpConn.KeyVal.create(key, value));
		return this;
	}

	@Override
	public HttpConnFile data(Collection<IHttpConnFile.KeyVal> data) {
		for (IHttpConnFile.KeyVal kv : data) {
			req.data(kv);
		}
		return this;
	}

	@Override
	public HttpConnFile data(Map<String, Object> data) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			req.data(HttpConn.KeyVal.create(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return this;
	}

	@Override
	public HttpConnFile data(String... keyvals) {
		// An odd count throws before any entry is added.
		if (keyvals.length % 2 != 0) {
			throw new cc.zuv.ZuvException("参数必须成对出现.");
		}
		for (int i = 0; i < keyvals.length; i += 2) {
			req.data(HttpConn.KeyVal.create(keyvals[i], keyvals[i + 1]));
		}
		return this;
	}

	@Override
	public HttpConnFile data(String body) {
		req.data(HttpConn.KeyVal.create(body));
		return this;
	}

	@Override
	public HttpConnFile header(String key, String value) {
		req.header(key, value);
		return this;
	}

	@Override
	public HttpConnFile cookie(String key, String value) {
		req.cookie(key, value);
		return this;
	}

	@Override
	public HttpConnFile cookies(Map<String, String> cookies) {
		req.cookies().putAll(cookies);
		return this;
	}

	@Override
	public HttpConnFile postDataCharset(String charset) {
		req.postDataCharset(charset);
		return this;
	}

	@Override
	public IHttpConnFile.Response get() throws IOException {
		req.method(Method.GET);
		return execute();
	}

	@Override
	public IHttpConnFile.Response post() throws IOException {
		req.method(Method.POST);
		return execute();
	}

	@Override
	public IHttpConnFile.Response put() throws IOException {
		req.method(Method.PUT);
		return execute();
	}

	@Override
	public IHttpConnFile.Response head() throws IOException {
		req.method(Method.HEAD);
		return execute();
	}

	@Override
	public IHttpConnFile.Response execute() throws IOException {
		// The resumeContinuable flag decides whether an existing file is continued or rewritten.
		return download(req.resumeContinuable());
	}

	@Override
	public IHttpConnFile.Response mexecute() throws IOException {
		if (req.file() == null) {
			throw new IOException("未指定下载文件");
		}
		// With one thread or fewer, this is a plain single-stream download with resume always on.
		if (req.threadnum() <= 1) {
			return download(true);
		}
		// 分块下载交给 HttpManager, 工作文件与记录文件由它维护
		Listener listener = new Listener(req.urlstr(), req.listener());
		Method method = req.method();
		// Sent as HEAD only to read the reply headers, chiefly Content-Length for the size check
		// below. The caller's method is put back right after.
		req.method(Method.HEAD);
		Response response = (Response) download(false);
		req.method(method);
		File file = new File(req.file());
		try {
			listener.start(response.contentLength());
			// Only the URL and thread count reach HttpManager; the request's headers, cookies and
			// data are used by the HEAD alone.
			HttpManager.conn(req.url(), req.threadnum()).download(file).submit();
		} catch (HttpClientException | ResourceException e) {
			listener.error(file.getPath(), e);
			throw new IOException(e.getMessage(), e);
		}
		// 有块失败时 HttpManager 保留工作文件与记录文件, 目标文件不完整
		if (file.length() != response.contentLength()) {
			IOException e = new IOException("分块下载未完成");
			listener.error(file.getPath(), e);
			throw e;
		}
		// Progress is reported once, with the full length, followed by onFinish.
		listener.progress(file.length());
		listener.finish();
		// The response keeps the HEAD's status and headers but reports the caller's method and the
		// downloaded file.
		response.method(method);
		response.file = file;
		res = response;
		return response;
	}

	/**
	 * Sends the request and writes the body of a 2xx reply to file(...), marks first. When resume
	 * is set and the file exists, only the missing part is asked for and appended if the server
	 * answers 206; a 200 rewrites the whole file.
	 */
	private IHttpConnFile.Response download(boolean resume) throws IOException {
		File file = req.file() == null ? null : new File(req.file());
		// The marks sit at the start of the file and are not part of the server's body, so their
		// length is subtracted to get the resume offset.
		int marks = req.marks() == null ? 0 : req.marks().length;
		// For example, 4 bytes of marks and a 1004-byte file resume from byte 1000. A missing file
		// (length 0) or one no longer than the marks gives -1, meaning a full request. The offset
		// is thus never 0, so offset > 0 below means resuming.
		long offset = resume && file != null && file.length() > marks ? file.length() - marks : -1;
		// null when no HttpFileListener is set, in which case send and HttpRes.file receive null.
		Listener listener = req.listener() == null ? null : new Listener(req.urlstr(), req.listener());
		HttpRes hr = HttpConn.send(req, req.method().name(), listener, offset);
		Response response = new Response(hr, req.method());
		try {
			// The file is written only when a file is set, the method has a reply body and the
			// status is a success; otherwise contentAsFile returns null.
			if (file != null && req.method().hasResBody() && hr.success()) {
				if (offset > 0 && hr.status() == HttpState.SC_PARTIAL) {
					// Appends at the file's current end, after the marks and the part already
					// downloaded.
					response.file = hr.file(file, listener, file.length(), 0);
				} else {
					// Taken for a 200 reply or when not resuming: the file is written from the
					// start, marks first.
					response.file = hr.file(file, listener, req.marks());
				}
			}
		} catch (HttpClientException | ResourceException e) {
			log.error("下载失败 : " + e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
		// Reached only when no exception was thrown, so a failed download leaves the previous
		// response in place.
		res = response;
		return response;
	}

	@Override
	public IHttpConnFile.Request request() {
		return req;
	}

	@Override
	public HttpConnFile request(IHttpConnFile.Request request) {
		req = (Request) request;
		return this;
	}

	@Override
	public IHttpConnFile.Response response() {
		return res;
	}

	@Override
	public HttpConnFile response(IHttpConnFile.Response response) {
		res = response;
		return this;
	}

	/**
	 * Passes 001_ios's request and file events on to the HttpFileListener.
	 */
	static class Listener implements IHttpListener, IFileProgressListener {
		private final String url;
		private final HttpFileListener listener;

		Listener(String url, HttpFileListener listener) {
			this.url = url;
			this.listener = listener;
		}

		/**
		 * The request-level start, length, finish and cancel are ignored; progress arrives through
		 * the IFileProgressListener methods below.
		 */
		public void start(String url) {
		}

		public void length(String url, long total) {
		}

		public void finish(String url) {
		}

		public void cancel(String url) {
		}

		public void error(String url, String message, Throwable cause) {
			// A missing cause is replaced by an IOException carrying the message.
			if (listener != null) listener.onError(url, cause != null ? cause : new IOException(message));
		}

		public void start(long length) {
			if (listener != null) listener.onLength(url, length);
		}

		public void progress(long length) {
			if (listener != null) listener.onProgess(url, length);
		}

		public void finish() {
			if (listener != null) listener.onFinish(url);
		}

		/**
		 * Reports the stored url, not path.
		 */
		public void error(String path, Throwable cause) {
			if (listener != null) listener.onError(url, cause);
		}
	}

	public static class Request extends HttpConn.Req<IHttpConnFile.Request, Method, IHttpConnFile.KeyVal, HttpFileListener>
			implements IHttpConnFile.Request {
		private boolean resumeContinuable, mapping;
		private String file;
		private byte[] marks;
		/**
		 * The default of 1 makes mexecute take the single-stream path.
		 */
		private int threadnum = 1;
		private final int procid = PROCIDS.incrementAndGet();

		Request() {
			super(Method.GET);
		}

		@Override
		public boolean resumeContinuable() {
			return resumeContinuable;
		}

		@Override
		public Request resumeContinuable(boolean resumeContinuable) {
			this.resumeContinuable = resumeContinuable;
			return this;
		}

		@Override
		public Request file(String filename) {
			this.file = filename;
			return this;
		}

		@Override
		public Request file(String filename, byte[] marks) {
			this.file = filename;
			this.marks = marks;
			return this;
		}

		@Override
		public Request file(String filename, int threadnum) {
			this.file = filename;
			this.threadnum = threadnum;
			return this;
		}

		@Override
		public Request file(String filename, int threadnum, boolean mapping) {
			this.file = filename;
			this.threadnum = threadnum;
			this.mapping = mapping;
			return this;
		}

		@Override
		public String file() {
			return file;
		}

		@Override
		public byte[] marks() {
			return marks;
		}

		/**
		 * The names HttpManager gives its work and maps files next to the target.
		 */
		@Override
		public String workfile() {
			// For example, a file of dl/a.zip gives its absolute path with .dw appended; null when
			// no file is set.
			return file == null ? null : new File(file).getAbsolutePath() + ".dw";
		}

		@Override
		public String mapsfile() {
			return file == null ? null : new File(file).getAbsolutePath() + ".dm";
		}

		@Override
		public int threadnum() {
			return threadnum;
		}

		@Override
		public int procid() {
			return procid;
		}

		@Override
		public boolean mapping() {
			return mapping;
		}
	}

	public static class Response extends HttpConn.Res<IHttpConnFile.Response, Method> implements IHttpConnFile.Response {
		/**
		 * Stays null unless download or mexecute wrote a file.
		 */
		private File file;

		Response(HttpRes res, Method method) throws IOException {
			super(res, method);
		}

		@Override
		public File contentAsFile() {
			return file;
		}
	}
}
