/*
 * Builds and runs HTTP requests on OkHttp behind the project's connection interface. The setter
 * methods only configure the shared OkHttpClient.Builder. exec and call each build a fresh client,
 * use parse to turn the inherited url, params, headers, cookies and body fields into a Request,
 * and run it either synchronously or through OkHttp's dispatcher. Results are wrapped in
 * OkHttpRes, and progress is reported through the on_start, on_length, on_finish and on_error
 * hooks. Cookies live in the process-wide OkHttpCookieStore, so cookies set or received by any
 * instance are sent on later requests to the same host.
 */
package cc.zuv.ios.httpconn.httpok;

import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.AbstractHttpConn;
import cc.zuv.ios.httpconn.IHttpCallback;
import cc.zuv.ios.httpconn.IHttpConn;
import cc.zuv.ios.sslcerts.SSLParams;
import cc.zuv.utility.CodecUtils;
import cc.zuv.utility.MimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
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
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.BufferedSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpConn extends AbstractHttpConn<OkHttpRes,OkHttpCall> {

	private static final Logger log = LoggerFactory.getLogger(OkHttpConn.class);
	
	// 请求创建
	private OkHttpClient ohclient;
	/**
	 * Collects every setting until exec or call runs. Each of those builds a new client from this
	 * builder, so settings changed after a request starts only apply from the next exec or call.
	 */
	private OkHttpClient.Builder ohbuilder = new OkHttpClient.Builder();

	public static OkHttpConn conn(String url) {
		OkHttpConn hc = new OkHttpConn();
		hc.url(url);
		return hc;
	}

	public static OkHttpConn conn(URL url) {
		OkHttpConn hc = new OkHttpConn();
		hc.url(url);
		return hc;
	}

	private OkHttpConn() {
		// Every instance shares the singleton store, so cookies received by one connection are
		// sent by any other connection to the same host.
		ohbuilder.cookieJar(new CookieJarImpl(OkHttpCookieStore.instance()));
		ua("Zender 0.2");
		accept("*/*");
	}

	/**
	 * Connects the store to OkHttp's cookie hooks, keyed by the bare host name only, so path,
	 * domain and secure attributes play no part in choosing cookies. An unknown host gets an empty
	 * list rather than null.
	 */
	public class CookieJarImpl implements CookieJar {
        private OkHttpCookieStore cookieStore;
        public CookieJarImpl(OkHttpCookieStore cookieStore) {
            this.cookieStore = cookieStore;
        }
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            cookieStore.put(url.host(), cookies);
        }
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }
    }
	
	public class HttpLogger implements HttpLoggingInterceptor.Logger {
		@Override
		public void log(String message) {
			OkHttpConn.log.debug("{}", message);
		}
	}

	@Override
	public IHttpConn debug(boolean debug) {
		if(debug) {
			HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new HttpLogger());
			// HEADERS level logs request and response lines and headers but never bodies. As a
			// network interceptor it also sees redirects. Calling debug(true) twice adds two
			// interceptors, so every line is logged twice.
			logInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
			ohbuilder.addNetworkInterceptor(logInterceptor);
		}
		return this;
	}
	
	@Override
	public IHttpConn proxy(String host, int port, String username, String password) {
		ohbuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
		if(username!=null) {
			// Returning null when the rejected request already carried Proxy-Authorization stops
			// OkHttp from retrying, so bad credentials end with the proxy's 407 instead of a loop.
			// A null username leaves proxy authentication unset.
			ohbuilder.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization")!=null ? null
					: response.request().newBuilder().header("Proxy-Authorization", Credentials.basic(username, password)).build());
		}
		return this;
	}

	@Override
	public IHttpConn timeout(int conn, int read, int write) {
		// All three values are in seconds, and OkHttp treats zero as no timeout.
		ohbuilder.connectTimeout(conn, TimeUnit.SECONDS)
		.readTimeout(read, TimeUnit.SECONDS)
		.writeTimeout(write, TimeUnit.SECONDS);
		return this;
	}

	@Override
	public IHttpConn maxBodySize(int max_body_size) {
		return this;
	}	

	@Override
	public IHttpConn followRedirects(boolean followRedirects) {
		ohbuilder.followRedirects(followRedirects);
		// Both flags are set together so that redirects that switch between HTTP and HTTPS follow
		// the same choice as same-scheme redirects.
		ohbuilder.followSslRedirects(followRedirects);
		return this;
	}
	
	@Override
	public IHttpConn cache(File dir,long size) {
		ohbuilder.cache(new Cache(dir, size));
		return this;
	}
	
	@Override
	public IHttpConn http2(boolean enable) {
		List<Protocol> protocols = new ArrayList<>();
		// HTTP/1.1 is always listed because OkHttp requires it in the protocol list. With enable
		// false, only HTTP/1.1 is negotiated.
		protocols.add(Protocol.HTTP_1_1);
		if(enable) {
			protocols.add(Protocol.HTTP_2);
		}
		ohbuilder.protocols(protocols);
		return this;
	}
	
	@Override
	public IHttpConn verifier(boolean unsafe) {
		if(unsafe) {
			// 信任所有 HostnameVerifier
			HostnameVerifier verifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			ohbuilder.hostnameVerifier(verifier);
		}
		return this;
	}

	@Override
	public IHttpConn verifier(HostnameVerifier verifier) {
		ohbuilder.hostnameVerifier(verifier);
		return this;
	}
	
	@Override
	public IHttpConn ssl(boolean unsafe) {
		if(unsafe) {
			SSLParams sslParams = SSLParams.getSslSocketFactory(null, null, null);
			if(sslParams!=null) {
				ohbuilder.sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager);
			}
		}
		return this;
	}
	
	@Override
	public IHttpConn ssl(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
		ohbuilder.sslSocketFactory(sslSocketFactory, trustManager);
		return this;
	}

	
	@Override
	public IHttpConn authorize_basic(final String name, final String pass) {
		// OkHttp calls this only after a 401, so the first request goes out without credentials
		// and is then resent with the Authorization header.
		ohbuilder.authenticator(new Authenticator() {
			@Override
			public Request authenticate(Route route, Response response) throws IOException {
				// 获取身份信息
				String credential = Credentials.basic(name, pass);
				// 处理401身份信息
				return response.request().newBuilder().header("Authorization", credential).build();
			}
		});
		return this;
	}

	@Override
	public void cancel(Object tag) {
		// Collects both the waiting and the running calls of the last built client, then cancels
		// those whose request tag equals the given tag. on_cancel is reported even when nothing
		// matched.
		List<Call> calls = new ArrayList<>();
		// exec 或 call 之前还没有客户端, 没有可取消的请求
		if(ohclient!=null) {
			calls.addAll(ohclient.dispatcher().queuedCalls());
			calls.addAll(ohclient.dispatcher().runningCalls());
		}
		for(Call call : calls) {
			if(tag.equals(call.request().tag())){
				call.cancel();
			}
		}
		on_cancel(urlstr());
	}
	
	@Override
	public OkHttpRes exec(IHttpConn.Method method, OkHttpRes prev) {
		// The client is rebuilt on every exec, so builder changes made since the previous request
		// take effect here.
		ohclient = ohbuilder.build();
		on_start(urlstr());
		Request request = parse(method, prev);
		Call okhttpcall = ohclient.newCall(request);
		try {
	        OkHttpRes res = new OkHttpRes(okhttpcall.execute());
			// Statuses outside 200 to 399 become an HttpClientException unless ignoreHttpErrors is
			// set. For example, 404 throws, while a 302 returned under followRedirects(false)
			// passes.
			if ((res.status() < 200 || res.status() >= 400) && !ignoreHttpErrors) {
				String message = String.format("fetch http error : status %d, url %s", res.status(), urlstr());
				on_error(urlstr(), message, null);
				throw new HttpClientException(message);
			}
			on_length(urlstr(),res.content_length());
	        on_finish(urlstr());
	        return res;
		}catch (IOException e) {
			String message = String.format("exec error %s %s", urlstr(), e.getMessage());
			on_error(urlstr(), message, e);
			throw new HttpClientException(message, e);
		}
	}
	
	@Override
	public OkHttpCall call(IHttpConn.Method method, OkHttpRes prev, IHttpCallback callback) {
		ohclient = ohbuilder.build();
		on_start(urlstr());
		Request request = parse(method, prev);
		Call okhttpcall = ohclient.newCall(request);
		// enqueue returns at once and the callbacks run on OkHttp's dispatcher threads, so
		// on_finish below marks the hand-off, not the completion of the request.
		okhttpcall.enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				String message = String.format("call error %s %s", urlstr(), e.getMessage());
				on_error(urlstr(), message, e);
				// 失败的请求回调 null, 取消的请求不回调
				if(!call.isCanceled()) callback.setHttpRes(null);
			}
			public void onResponse(Call call, Response response) throws IOException {
				OkHttpRes res = new OkHttpRes(response);
				on_length(urlstr(), res.content_length());
				// Unlike exec, no status check is made here, so error statuses reach the callback
				// as normal results.
				callback.setHttpRes(res);
			}
		});
		OkHttpCall call = new OkHttpCall(okhttpcall);
		on_finish(urlstr());
		return call;
	}

	/**
	 * Requires url to be set. Only http and https schemes are accepted; any other scheme throws
	 * before a builder is made.
	 */
	public Request parse(IHttpConn.Method method, OkHttpRes prev) {
		log.debug("prev res {}", prev!=null);
		String protocol = url.getProtocol();
		if(!(protocol.equals("http")||protocol.equals("https"))) {
			throw new HttpClientException("only http & https protocols supported");
		}
		Request.Builder builder = new Request.Builder();
		if(tag!=null) {
			builder.tag(tag);
		}

		// url部分
		String urlstr = urlstr();
		if(!method.hasReqBody() && params!=null && !params.isEmpty()) {
			// 非请求体模式拼接url参数
			urlstr += (urlstr.contains("?")?"&":"?");
			StringBuilder exturl = new StringBuilder();
			for(String key:params.keySet()) {
				String val = params.get(key).toString();
				exturl.append(key).append("=").append(CodecUtils.url_encode(val)).append("&");
			}
			if(exturl.length()>0) {
				// Drops the trailing & that the loop leaves after the last pair.
				exturl.deleteCharAt(exturl.length()-1);
			}
			urlstr += exturl.toString();
		}
		builder.url(urlstr);
		
		// 请求头部分
		if(headers!=null && !headers.isEmpty()) {
			Headers.Builder headerBuilder = new Headers.Builder();
			for(String key:headers.keySet()) {
				// add keeps duplicate names instead of replacing them, and the resulting Headers
				// object replaces any headers set earlier on the builder.
				headerBuilder.add(key, headers.get(key));
			}
			if(mime!=null) {
				headerBuilder.add("Content-Type", mime);
			}
			builder.headers(headerBuilder.build());
		}

		// 请求接口带的Cookie
		if(cookies!=null && !cookies.isEmpty()) {
			String host = url.getHost();
			List<Cookie> hc = new ArrayList<>();
			for(String key : cookies.keySet()) {
				String val = cookies.get(key);
				// Request cookies are stored under the URL host in the shared store, and
				// CookieJarImpl then sends them. They also stay there for later requests to that
				// host.
				Cookie cookie = new Cookie.Builder().name(key).value(val).domain(host).build();
				hc.add(cookie);
			}
			OkHttpCookieStore.instance().put(host, hc);
		}

		// 请求体部分
		RequestBody requestbody = null;
		// Body sources are checked in this order: raw, files, input streams, then params. Only the
		// first non-empty one becomes the body, except that params are also added as fields to the
		// multipart forms.
		if(raw!=null) {
			// 没有mime类型时按data(Object)生成的UTF-8 JSON发送
			requestbody = RequestBody.create(MediaType.parse(mime!=null?mime:"application/json; charset=utf-8"), raw);
		}else if(!files.isEmpty()) {
			// A single file with no params is sent as the whole body, typed by mime or guessed
			// from the file name. Otherwise a multipart form is built in which each file part is
			// named file- plus its key; for example, key avatar gives part file-avatar.
			if(files.size()==1 && params.isEmpty()) {
				for(String key:files.keySet()) {
					File file = files.get(key);
					String mimetype = (mime!=null)?mime:MimeUtils.guessMimeByFileName(file.getName(), "application/octet-stream");
					requestbody = RequestBody.create(MediaType.parse(mimetype), file);
				}
			}else {
				MultipartBody.Builder bodybuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
				for(String key:params.keySet()) {
					bodybuilder.addFormDataPart(key, params.get(key).toString());
				}
				for(String key:files.keySet()) {
					File file = files.get(key);
					String mimetype = MimeUtils.guessMimeByFileName(file.getName(), "application/octet-stream");
					RequestBody formBody = RequestBody.create(MediaType.parse(mimetype), file);
					bodybuilder.addFormDataPart("file-"+key, file.getName(), formBody);
				}
				requestbody = bodybuilder.build(); 
			}
		}else if(!input_streams.isEmpty()) {
			MultipartBody.Builder bodybuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for(String key:params.keySet()) {
				bodybuilder.addFormDataPart(key, params.get(key).toString());
			}
			for(final StreamPart part : input_streams) {
				// 分块传送：输入流的 offset 起 length 字节作为一个表单文件
				final MediaType streamtype = MediaType.parse(MimeUtils.guessMimeByFileName(part.range_filename, "application/octet-stream"));
				// The stream slice is copied fully into memory on the first write, so a part of
				// length n keeps n bytes on the heap for as long as the request lives.
				RequestBody streambody = new RequestBody() {
					// 输入流只能读一次：重发的请求(如401之后)写出第一次读到的同样字节
					private byte[] bytes;
					@Override
					public MediaType contentType() {
						return streamtype;
					}
					@Override
					public void writeTo(BufferedSink sink) throws IOException {
						if(bytes==null) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							part.copy(bos);
							bytes = bos.toByteArray();
						}
						sink.write(bytes);
					}
				};
				bodybuilder.addFormDataPart(part.range_formname, part.range_filename, streambody);
			}
			requestbody = bodybuilder.build();
		}else if(!params.isEmpty()) {
			// Params alone become a url-encoded form. For GET and HEAD this body is built but
			// never attached, because those params already went into the URL.
			FormBody.Builder bodybuilder = new FormBody.Builder();
			for(String key:params.keySet()) {
				bodybuilder.add(key, params.get(key).toString());
			}
			requestbody = bodybuilder.build(); 
		}
		
		// 没有数据的 POST/PUT/PATCH 发送空请求体
		if(requestbody==null && (method==IHttpConn.Method.POST || method==IHttpConn.Method.PUT || method==IHttpConn.Method.PATCH)) {
			// OkHttp refuses a null body for these three methods, so a zero-length body with no
			// media type is used.
			requestbody = RequestBody.create(null, new byte[0]);
		}
		switch (method) {
			case HEAD:
				builder.head();
				break;
			case GET:
				builder.get();
				break;
			case POST:
				builder.post(requestbody);
				break;
			case PUT:
				builder.put(requestbody);
				break;
			case PATCH:
				builder.patch(requestbody);
				break;
			case DELETE:
				// DELETE carries a body only when some data produced one.
				if(requestbody!=null) {
					builder.delete(requestbody);
				}else {
					builder.delete();
				}
				break;
			case OPTION:
				// OPTION sends the method name from getAction together with whatever body was
				// built, which may be null.
				builder.method(method.getAction(), requestbody);
				break;
			default:
				builder.get();
		}
		
		return builder.build();
	}
}
