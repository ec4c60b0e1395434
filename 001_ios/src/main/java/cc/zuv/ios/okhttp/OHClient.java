/*
 * Wraps OkHttp behind the fluent IHttpClient interface. Setter methods store the URL, parameters,
 * files, raw body, headers, cookies and listeners on this instance, while connection options go
 * straight into one shared OkHttpClient.Builder. Each get/post/etc. call builds a new OkHttpClient
 * from that builder and turns the stored state into a Request through parse. It then either runs
 * the request synchronously and wraps the result in an OHResponse, or enqueues it, passing OkHttp
 * callbacks through the listener hooks before the caller's callback. Stored state is never
 * cleared, so reusing an instance resends the same data unless it is overwritten, and cancel acts
 * only on the client built by the latest call.
 */
package cc.zuv.ios.okhttp;

import cc.zuv.ZuvException;
import cc.zuv.ios.IHttpClient;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.sslcerts.SSLParams;
import cc.zuv.utility.CodecUtils;
import cc.zuv.utility.MimeUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * okhttp3客户端实现
 */
public class OHClient implements IHttpClient {

	private static final Logger log = LoggerFactory.getLogger(OHClient.class);

	/**
	 * Rebuilt from ohbuilder on every call/exec, so it is null until the first request;
	 * cancel(Object) relies on that.
	 */
	private OkHttpClient ohclient;
	/**
	 * Collects connection options (proxy, timeouts, TLS, cache, protocols, cookie jar) until the
	 * next request builds ohclient from it.
	 */
	private OkHttpClient.Builder ohbuilder;

	private String url;
	private Object tag;

	/**
	 * Raw request body; when set it takes precedence over files and params in parse.
	 */
	private String raw;
	private String mime;

	public OHClient() {
		this.ohbuilder = new OkHttpClient.Builder();
	}

	private Map<String, String> headers = new HashMap<>();

	private Map<String, File> files = new HashMap<>();
	/**
	 * Mutable default map; data(Map) swaps in the caller's own map, and later data(key, value)
	 * calls then write into that caller map.
	 */
	private Map<String, Object> params = new HashMap<>();

	private Map<String, String> cookies = new HashMap<>();

	private IHttpListener listener;
	private IHttpFileListener filelistener;

	@Override
	public IHttpClient proxy(String host, int port, String username, String password) {
		this.ohbuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		if (username != null) {
			// Answers a proxy 407 by retrying once with Basic credentials; if the rejected request
			// already carried Proxy-Authorization it returns null, which makes OkHttp stop
			// retrying instead of looping.
			this.ohbuilder.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
					: response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(username, password)).build());
		}
		return this;
	}

	@Override
	public IHttpClient data(String data) {
		this.raw = data;
		return this;
	}

	@Override
	public IHttpClient data(Object object) {
		// A File goes where data(File...) puts it
		if (object instanceof File) {
			// Wrapping in an array makes the file keyed by its own name, the same as
			// data(File...).
			return data(new File[] { (File) object });
		}
		// Serialised with Gson; parse sends it as UTF-8 JSON unless a mime was set.
		this.raw = new Gson().toJson(object);
		return this;
	}

	@Override
	public IHttpClient data(Map<String, Object> datas) {
		// Replaces the params map instead of merging, so pairs added earlier through data(key,
		// value) are dropped.
		this.params = datas;
		return this;
	}

	@Override
	public IHttpClient data(String key, String value) {
		this.params.put(key, value);
		return this;
	}

	@Override
	public IHttpClient data(String... keyvals) {
        if (keyvals == null) {
            throw new HttpClientException("keyvals must not be null");
        }
        // Arguments alternate key, value: ("a", "1", "b", "2") stores a=1 and b=2, while three
        // arguments are rejected before anything is stored.
        if (keyvals.length % 2 != 0) {
            throw new HttpClientException("keyvals must supply an even number of key value pairs");
        }
        for (int i = 0; i < keyvals.length; i += 2) {
            String key = keyvals[i];
            String value = keyvals[i + 1];
			this.params.put(key, value);
        }
		return this;
	}

	@Override
	public IHttpClient data(String key, File file) {
		this.files.put(key, file);
		return this;
	}

	@Override
	public IHttpClient data(final File... files) {
        if (files == null) {
            throw new HttpClientException("files must not be null");
        }
        // Keys are file names, so two files with the same name in different directories leave only
        // the later one.
        for (final File file : files)
			this.files.put(file.getName(), file);
		return this;
	}

	@Override
	public IHttpClient listen(IHttpListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public IHttpClient listen(IHttpFileListener filelistener) {
		this.filelistener = filelistener;
		return this;
	}

	@Override
	public IHttpClient url(String url) {
		this.url = url;
		return this;
	}

	@Override
	public IHttpClient tag(Object tag) {
		this.tag = tag;
		return this;
	}

	@Override
	public IHttpClient timeout(int conn, int read, int write) {
		// All three values are in seconds.
		ohbuilder.connectTimeout(conn, TimeUnit.SECONDS).readTimeout(read, TimeUnit.SECONDS).writeTimeout(write,
				TimeUnit.SECONDS);
		return this;
	}

	@Override
	public IHttpClient followRedirects(boolean followRedirects) {
		ohbuilder.followRedirects(followRedirects);
		return this;
	}

	@Override
	public IHttpClient followSslRedirects(boolean followProtocolRedirects) {
		ohbuilder.followSslRedirects(followProtocolRedirects);
		return this;
	}

	@Override
	public IHttpClient mime(String mime) {
		this.mime = mime;
		return this;
	}

	@Override
	public IHttpClient mime_text(String charset) {
		this.mime = "text/plain; charset=" + charset;
		return this;
	}

	@Override
	public IHttpClient mime_json(String charset) {
		this.mime = "application/json; charset=" + charset;
		return this;
	}

	@Override
	public IHttpClient mime_xml(String charset) {
		this.mime = "application/xml; charset=" + charset;
		return this;
	}

	@Override
	public IHttpClient cache(File dir, long size) {
		ohbuilder.cache(new Cache(dir, size));
		return this;
	}

	@Override
	public IHttpClient http2(boolean enable) {

		List<Protocol> protocols = new ArrayList<>();
		// HTTP/1.1 stays in the list in both cases because OkHttp rejects a protocol list without
		// it.
		protocols.add(Protocol.HTTP_1_1);
		if (enable) {
			protocols.add(Protocol.HTTP_2);
		}
		ohbuilder.protocols(protocols);

		return this;
	}

	@Override
	public IHttpClient verifier(boolean unsafe) {
		if (unsafe) {
			// Accepts every hostname; passing false leaves whatever verifier the builder already
			// had.
			HostnameVerifier verifier = new HostnameVerifier() {
				@Override
				public boolean verify(String s, SSLSession sslSession) {
					return true;
				}
			};
			ohbuilder.hostnameVerifier(verifier);
		}
		return this;
	}

	@Override
	public IHttpClient verifier(HostnameVerifier verifier) {
		ohbuilder.hostnameVerifier(verifier);
		return this;
	}

	@Override
	public IHttpClient ssl(boolean unsafe) {
		if (unsafe) {
			SSLParams sslParams = SSLParams.getSslSocketFactory(null, null, null);
			// The socket factory is installed only when SSLParams returns a result; otherwise the
			// builder keeps its TLS settings.
			if (sslParams != null) {
				ohbuilder.sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager);
			}
		}
		return this;
	}

	@Override
	public IHttpClient ssl(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
		ohbuilder.sslSocketFactory(sslSocketFactory, trustManager);
		return this;
	}

	/**
	 * 内部可自己实现
	 *
	 * @param cookieJar
	 * @return
	 */
	public IHttpClient cookiestore(CookieJar cookieJar) {
		// Applies only to clients built by later requests, since the jar lives on the builder.
		ohbuilder.cookieJar(cookieJar);
		return this;
	}

	/**
	 * 使用默认cookiestore
	 *
	 * @param dft
	 * @return
	 */
	public IHttpClient cookiestore(boolean dft) {
		if (dft) {
			// Every call with true creates an empty store and replaces any jar set before.
			CookieJar cookieJar = new CookieJarImpl(new CookieStore());
			ohbuilder.cookieJar(cookieJar);
		}
		return this;
	}

	@Override
	public IHttpClient ua(String useragent) {
		return header("User-Agent", useragent);
	}

	@Override
	public IHttpClient referer(String referer) {
		return header("Referer", referer);
	}

	@Override
	public IHttpClient header(String key, String value) {
		this.headers.put(key, value);
		return this;
	}

	@Override
	public IHttpClient header(Map<String, String> headers) {
		// Replaces the whole map, unlike cookie(Map), which merges.
		this.headers = headers;
		return this;
	}

	@Override
	public IHttpClient cookie(String key, String value) {
		this.cookies.put(key, value);
		return this;
	}

	@Override
	public IHttpClient cookie(Map<String, String> cookies) {
		// Merges into the existing cookies; entries with the same key take the new value.
		this.cookies.putAll(cookies);
		return this;
	}

	@Override
	public IHttpClient removeCookie(String key) {
		this.cookies.remove(key);
		return this;
	}

	@Override
	public String getCookie(String key) {
		return this.cookies.get(key);
	}

	@Override
	public boolean hasCookie(String key) {
		return this.cookies.containsKey(key);
	}

	@Override
	public Map<String, String> cookies() {
		// Returns the live map, so changes by the caller affect the Cookie header of later
		// requests.
		return this.cookies;
	}

	@Override
	public String cookies_string() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Joins entries in map iteration order, for example {sid=abc, lang=en} gives "sid=abc;
		// lang=en"; an empty map gives "".
		for (String key : this.cookies.keySet()) {
			if (!first)
				sb.append("; ");
			else
				first = false;
			sb.append(key).append('=').append(this.cookies.get(key));
		}
		return sb.toString();
	}

	@Override
	public IHttpCall call(Method method, IHttpCallback callback) {
		// Building here means setters called on the builder after this request only affect later
		// requests.
		this.ohclient = this.ohbuilder.build();
		Request request = parse(method);

		Call call = ohclient.newCall(request);
		// The callback must supply an okhttp3 Callback, as OHCallBack does; any other type fails
		// this cast.
		final Callback okcallback = (Callback) callback.getCallback();
		// Fired on the calling thread before enqueueing, so start always comes before finish or
		// error.
		on_start(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Listener hooks run before the caller's callback, on OkHttp's dispatcher thread.
				on_error(call.request(), e);
				okcallback.onFailure(call, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// finish means a response arrived, whatever its status code; only transport
				// failures reach on_error.
				on_finish(call.request());
				okcallback.onResponse(call, response);
			}
		});
		// The returned handle can cancel this single call; cancel(Object) cancels by tag instead.
		return new OHCall(call);
	}

	@Override
	public IHttpCall get(IHttpCallback callback) {
		return call(Method.GET, callback);
	}

	@Override
	public IHttpCall post(IHttpCallback callback) {
		return call(Method.POST, callback);
	}

	@Override
	public IHttpCall put(IHttpCallback callback) {
		return call(Method.PUT, callback);
	}

	@Override
	public IHttpCall patch(IHttpCallback callback) {
		return call(Method.PATCH, callback);
	}

	@Override
	public IHttpCall option(IHttpCallback callback) {
		return call(Method.OPTION, callback);
	}

	@Override
	public IHttpCall delete(IHttpCallback callback) {
		return call(Method.DELETE, callback);
	}

	@Override
	public IHttpCall head(IHttpCallback callback) {
		return call(Method.HEAD, callback);
	}

	@Override
	public IHttpResponse exec(Method method) {
		return exec(method, null);
	}

	/**
	 * Synchronous: blocks the calling thread until the response headers arrive or an IOException
	 * occurs.
	 */
	public IHttpResponse exec(Method method, IHttpResponse prevres) {
		this.ohclient = this.ohbuilder.build();
		Request request = parse(method);

		Call call = ohclient.newCall(request);
		on_start(request);
        try {
            Response response = call.execute();
			// The response body is still unread here; the OHResponse getters read it later.
			on_finish(request);
            return new OHResponse(response);
        } catch (IOException e) {
			on_error(request, e);
            // The IOException is rethrown wrapped in the unchecked HttpClientException after
            // listeners have been told.
            throw new HttpClientException("excute error", e);
        }
	}

	@Override
	public IHttpResponse get() {
		return exec(Method.GET);
	}

	@Override
	public IHttpResponse post() {
		return exec(Method.POST);
	}

	@Override
	public IHttpResponse put() {
		return exec(Method.PUT);
	}

	@Override
	public IHttpResponse patch() {
		return exec(Method.PATCH);
	}

	@Override
	public IHttpResponse option() {
		return exec(Method.OPTION);
	}

	@Override
	public IHttpResponse delete() {
		return exec(Method.DELETE);
	}

	@Override
	public IHttpResponse head() {
		return exec(Method.HEAD);
	}

	/**
	 * Builds the OkHttp Request from stored state. The query string is built only for GET and
	 * HEAD, and the body is chosen in this order: raw, then files, then params.
	 */
	public Request parse(final Method method) {

		final Request.Builder builder = new Request.Builder();
		if (this.tag != null) {
			builder.tag(this.tag);
		}

		String url = this.url;
		if (method == Method.GET || method == Method.HEAD) {

			StringBuilder exturl = new StringBuilder();
			if (this.params != null && !this.params.isEmpty()) {
				for (String key : this.params.keySet()) {
					// toString is called on each value, so a null parameter value fails here.
					String value = params.get(key).toString();
					exturl.append(key).append("=").append(CodecUtils.url_encode(value)).append("&");
				}

				// Drops the trailing '&' left by the loop.
				if (exturl.length() > 0)
					exturl.deleteCharAt(exturl.length() - 1);
			}

			if (exturl.length() > 0)
				url += (url.contains("?") ? "&" : "?") + exturl.toString();
		}

		builder.url(url);

		if (this.headers != null && !this.headers.isEmpty()) {
			final Headers.Builder headerBuilder = new Headers.Builder();
			for (String key : this.headers.keySet())
				headerBuilder.add(key, headers.get(key));
			// Replaces all headers on the builder, so the Cookie header must be set after this and
			// not before.
			builder.headers(headerBuilder.build());

		}
		if (!this.cookies.isEmpty()) {
			builder.header(HEADER_COOKIE, cookies_string());
		}

		// form
		RequestBody body = null;
		if (this.raw != null) {
			// 没有mime类型时按data(Object)生成的UTF-8 JSON发送
			body = RequestBody.create(MediaType.parse(this.mime != null ? this.mime : "application/json; charset=utf-8"), this.raw);
		} else if (!this.files.isEmpty()) {
			// A lone file with no params is sent as the whole body, not as a form; an explicit
			// mime overrides the type guessed from the file.
			if (this.files.size() == 1 && this.params.isEmpty()) {
				File single = this.files.values().iterator().next();
				String mimetype = this.mime != null ? this.mime : guessFileMimeType(single.getPath());
				body = RequestBody.create(MediaType.parse(mimetype), single);

			} else {
				// Files mixed with params, or more than one file, go as multipart/form-data, with
				// params as plain fields first.
				MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
				for (String key : this.params.keySet()) {
					multipartBuilder.addFormDataPart(key, this.params.get(key).toString());
				}

				for (String key : this.files.keySet()) {
					File file = this.files.get(key);
					String mimetype = guessFileMimeType(file.getPath());
					RequestBody requestbody = RequestBody.create(MediaType.parse(mimetype), file);
					// Each file's field name is the map key with a "file-" prefix, for example key
					// "a.png" becomes field "file-a.png" with filename "a.png".
					multipartBuilder.addFormDataPart("file-" + key, file.getName(), requestbody);
				}
				body = multipartBuilder.build();
			}
		} else if (!this.params.isEmpty()) {
			// Only params: sent as a URL-encoded form body, even for GET, where the switch below
			// drops the body.
			FormBody.Builder formBuilder = new FormBody.Builder();
			for (String key : this.params.keySet()) {
				formBuilder.add(key, this.params.get(key).toString());
			}
			body = formBuilder.build();
		}

		switch (method) {
		case HEAD:
			// HEAD and GET (default branch) never carry a body; their params are already in the
			// query string.
			builder.head();
			break;
		case POST:
			// OkHttp requires a body for POST, PUT and PATCH, so an empty one stands in when
			// nothing was set.
			builder.post(body != null ? body : RequestBody.create(null, new byte[0]));
			break;
		case PUT:
			builder.put(body != null ? body : RequestBody.create(null, new byte[0]));
			break;
		case PATCH:
			builder.patch(body != null ? body : RequestBody.create(null, new byte[0]));
			break;
		case OPTION:
			// OPTIONS is set by name and may carry a null body.
			builder.method("OPTIONS", body);
			break;
		case DELETE:
			// DELETE sends a body only when data was supplied.
			if (body != null)
				builder.delete(body);
			else
				builder.delete();
			break;
		default:
			builder.get();
			break;
		}

		return builder.build();
	}

	@Override
	public void cancel(Object tag) {
		// No request has run yet, so there are no calls to cancel.
		if (this.ohclient == null)
			return;
		// Queued and running calls are copied into one list first, so cancelling does not alter
		// the lists being walked.
		List<Call> calls = new ArrayList<Call>();
		calls.addAll(this.ohclient.dispatcher().queuedCalls());
		calls.addAll(this.ohclient.dispatcher().runningCalls());
		for (Call call : calls) {
			// The tag must not be null, and matching uses equals against the tag that parse put on
			// each request.
			if (tag.equals(call.request().tag())) {
				call.cancel();
				// Only the file listener is told about cancels.
				on_cancel(call.request());
			}
		}
	}

	private void on_start(Request request) {
		long bytes = 0;
		try {
			// The request length is passed to listeners as read from the body, or 0 when there is
			// no body; a failure to read it is logged and 0 is reported.
			bytes = request.body() != null ? request.body().contentLength() : 0;
		} catch (IOException e) {
			log.error("length {}", e.getMessage());
		}
		if (this.listener != null)
			this.listener.start(request.url().toString(), bytes);
		if (this.filelistener != null)
			this.filelistener.start(request.url().toString(), bytes);
	}

	private void on_finish(Request request) {
		if (this.listener != null)
			this.listener.finish(request.url().toString());
		if (this.filelistener != null)
			this.filelistener.finish(request.url().toString());
	}

	private void on_error(Request request, Throwable e) {
		if (this.listener != null)
			this.listener.error(request.url().toString(), e);
		if (this.filelistener != null)
			this.filelistener.error(request.url().toString(), e);
	}

	private void on_cancel(Request request) {
		if (this.filelistener != null)
			this.filelistener.cancel(request.url().toString());
	}

	/**
	 * Handle returned by asynchronous calls; it is an inner class, so cancelling also notifies
	 * this client's file listener.
	 */
	public final class OHCall implements IHttpCall {

		private Call call;

		public OHCall(Call call) {
			this.call = call;
		}

		@Override
		public void cancel() {
			this.call.cancel();
			on_cancel(this.call.request());
		}

	}

	/**
	 * 回调
	 */
	public abstract class OHCallBack implements IHttpCallback<Callback> {

		/**
		 * Adapter from OkHttp's Callback to the abstract failure/response methods; call hands it
		 * to OkHttp through getCallback. As an inner class it is created with an OHClient
		 * instance.
		 */
		Callback okcallback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

				log.error("failure", e);
				failure(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				log.info("response");
				// The response is wrapped but not read, so the subclass must consume or close its
				// body.
				response(new OHResponse(response));
			}
		};

		@Override
		public Callback getCallback() {
			return this.okcallback;
		}

		/**
		 * 异常
		 *
		 * @param e
		 */
		public abstract void failure(IOException e);

		/**
		 * 响应
		 *
		 * @param response
		 */
		public abstract void response(OHResponse response);
	}

	/**
	 * 响应
	 */
	public final class OHResponse implements IHttpResponse {

		/**
		 * Holds the raw OkHttp response; its body can be read only once, so use just one of bytes,
		 * string, object or stream per response.
		 */
		private Response response;

		public OHResponse(Response response) {
			this.response = response;
		}

		@Override
		public boolean success() {
			return this.response.isSuccessful();
		}

		@Override
		public int status() {
			return this.response.code();
		}

		@Override
		public String message() {
			return this.response.message();
		}

		@Override
		public String header(String key) {
			final Headers headers = this.response.headers();
			if (headers == null)
				return null;
			return headers.get(key);
		}

		@Override
		public Set<String> header_names() {
			final Headers headers = this.response.headers();
			if (headers == null)
				return null;
			return headers.names();
		}

		@Override
		public byte[] bytes() {
			final ResponseBody body = this.response.body();
			if (body == null)
				return null;
			try {
				// Reads the whole body into memory and closes it.
				return body.bytes();
			} catch (IOException e) {
                throw new HttpClientException("读取错误", e);
			}
		}

		@Override
		public String string() {
			final ResponseBody body = this.response.body();
			if (body == null)
				return null;
			try {
				return body.string();
			} catch (IOException e) {
                throw new HttpClientException("读取错误", e);
			}
		}

		@Override
		public <T> T object(Class<T> clazz) {
			final ResponseBody body = this.response.body();
			if (body == null)
				return null;
			try {
				// Parses JSON straight from the body's character stream, and the finally block
				// closes the body even when parsing throws.
				return new Gson().fromJson(body.charStream(), clazz);
			} finally {
				body.close();
			}
		}

		@Override
		public InputStream stream() {
			final ResponseBody body = this.response.body();
			if (body == null)
				return null;
			// The stream stays open; the caller must close it to release the connection.
			return body.byteStream();
		}
	}

	/**
	 * 文件mime类型探测
	 *
	 * @param filepath
	 * @return
	 */
	public String guessFileMimeType(String filepath) {
		// Used for single-file bodies without a mime and for every multipart file part.
		try {
			return MimeUtils.guessFileMimeType(filepath);
		} catch (ZuvException e) {
			log.error("guessMimeType {}", e.getMessage());
		}
		// Fallback type when the lookup throws.
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------
	// cookie
	// ---------------------------------------------------------------
	public class CookieStore {

		/**
		 * In-memory cookies keyed by host name only, with no path or port separation, and lost
		 * when the instance goes away.
		 */
		private final Map<String, List<Cookie>> allCookies = new HashMap<String, List<Cookie>>();

		/**
		 * Merges by cookie name: every old cookie whose name matches an incoming one is removed,
		 * then all incoming cookies are appended. For example, old [a=1, b=2] with new [b=3] gives
		 * [a=1, b=3].
		 */
		public void put(String host, List<Cookie> cookies) {
			List<Cookie> oldCookies = allCookies.get(host);
			if (oldCookies != null) {
				Iterator<Cookie> itNew = cookies.iterator();

				while (itNew.hasNext()) {
					Iterator<Cookie> itOld = oldCookies.iterator();
					String newName = itNew.next().name();
					// A fresh old-list iterator is made for each new cookie, so every incoming
					// name is compared against the whole stored list.
					while (newName != null && itOld.hasNext()) {
						String oldName = itOld.next().name();
						if (oldName != null && newName.equals(oldName)) {
							itOld.remove();
						}
					}
				}
				oldCookies.addAll(cookies);
			} else {
				// The incoming list is copied, so later merges do not change the caller's list.
				allCookies.put(host, new ArrayList<Cookie>(cookies));
			}
		}

		public List<Cookie> get(String host) {
			// Returns the stored list itself, or null for an unknown host.
			return allCookies.get(host);
		}

		public boolean removeAll() {
			allCookies.clear();
			return true;
		}

		/**
		 * Flattens all hosts into one new list; hosts appear in map iteration order.
		 */
		public List<Cookie> getCookies() {
			List<Cookie> cookies = new ArrayList<Cookie>();
			Set<String> hosts = allCookies.keySet();
			for (String host : hosts) {
				cookies.addAll(allCookies.get(host));
			}
			return cookies;
		}


		public boolean remove(String host, Cookie cookie) {
			List<Cookie> cookies = allCookies.get(host);
			if (cookies != null) {
				return cookies.remove(cookie);
			}
			return false;
		}

	}

	/**
	 * Connects the store to OkHttp, which calls saveFromResponse after each response and
	 * loadForRequest before each request on a client built with this jar.
	 */
	public class CookieJarImpl implements CookieJar {

		private CookieStore cookieStore;

		public CookieJarImpl(CookieStore cookieStore) {
			this.cookieStore = cookieStore;
		}

		public CookieStore getCookieStore() {
			return cookieStore;
		}

		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			cookieStore.put(url.host(), cookies);
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			List<Cookie> cookies = cookieStore.get(url.host());
			// An empty list is returned for unknown hosts because OkHttp expects a list, not null.
			return cookies != null ? cookies : new ArrayList<Cookie>();
		}
	}

}
