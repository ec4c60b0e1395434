/*
 * Collects the parts of an HTTP request through chained setters that each return this: target URL,
 * raw body, media type, headers, cookies, key-value params, files and stream parts, all kept in
 * protected fields for the subclass that sends the request. Every verb shortcut funnels into
 * exec(method) or call(method, callback), which pass null as the extra argument to the
 * two-argument exec or call. Setters for one slot overwrite it, so the last call wins; only
 * cookie(Map) merges. The url must be set before urlstr is used, and listener events are dropped
 * when no listener is set.
 */
package cc.zuv.ios.httpconn;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.HttpClientException;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 抽象Http连接封装客户端
 */
public abstract class AbstractHttpConn<R extends IHttpRes,C extends IHttpCall> implements IHttpConn<R,C>  {
	
	/**连接地址*/
	protected URL				url;
	
	/**自定义参数*/
	protected Object			tag;

	/**发送数据原文*/
	protected String			raw;

	/**媒体类型*/
	protected String			mime;

	/**属性列表*/
	protected Map<String, String>	headers			= new LinkedHashMap<String, String>();
	
	/** 待发送File数据流*/
	protected Map<String, File>		files			= new LinkedHashMap<String, File>();

	/** 待发送KV数据流*/
	protected Map<String, Object>	params	        = new LinkedHashMap<String, Object>();
	
	/** cookie*/
	protected Map<String, String>	cookies	        = new LinkedHashMap<String, String>();
	
	/** 待发送i/o数据流, 每个一个表单文件 */
	protected List<StreamPart>		input_streams	= new ArrayList<StreamPart>();

	/** 进度监听*/
	protected IHttpListener			http_listener;

	/** 忽略响应错误*/
	protected boolean           	ignoreHttpErrors;
	
	public AbstractHttpConn() {
		
	}

	/**
	 * Set the raw request body data, overwriting any previous
	 * data.
	 * 
	 * @param data
	 *            data to use in the request body, must not be null
	 * @return this request, for chaining
	 */
	@Override
	public IHttpConn data(String data) {
		if (data == null) {
			throw new HttpClientException("data must not be null");
		}
		// Replaces any earlier raw body; data(Object) writes the same field, so whichever of the
		// two runs last decides the body.
		this.raw = data;
		return this;
	}
	
	@Override
	public IHttpConn data(Object object) {
		if (object == null) {
			throw new HttpClientException("data must not be null");
		}
		// A File goes where data(File...) puts it. Any other object is serialised to JSON and
		// stored as the raw body, replacing any earlier raw body.
		if (object instanceof File) {
			return data(new File[] { (File) object });
		}
		this.raw = new Gson().toJson(object);
		return this;
	}

	@Override
	public IHttpConn data(Map<String, Object> data) {
		if (data == null) {
			throw new HttpClientException("data must not be null");
		}
		// Stores the caller's map itself, not a copy. Entries added earlier by data(key, val) are
		// dropped, and later puts go into the caller's map.
		this.params = data;
		return this;
	}

	@Override
	public IHttpConn data(String key, Object val) {
		if (key == null || val == null) {
			throw new HttpClientException("data must not be null");
		}
		// A repeated key overwrites its earlier value. The LinkedHashMap keeps first-insertion
		// order.
		params.put(key, val);
		return this;
	}

	@Override
	public IHttpConn data(String... keyvals) {
		if (keyvals == null) {
			throw new HttpClientException("keyvals must not be null");
		}
		// The length is checked before any put, so an odd list such as ("a","1","b") stores
		// nothing.
		if (keyvals.length % 2 != 0) {
			throw new HttpClientException("keyvals must supply an even number of key value pairs");
		}
		// Pairs are read two at a time: ("a","1","b","2") gives a=1 and b=2. Unlike data(key,
		// val), null keys or values are not rejected here.
		for (int i = 0; i < keyvals.length; i += 2) {
			String key = keyvals[i];
			String value = keyvals[i + 1];
			params.put(key, value);
		}
		return this;
	}

	@Override
	public IHttpConn data(String key, File file) {
		if (key == null || file == null) {
			throw new HttpClientException("file must not be null");
		}
		files.put(key, file);
		return this;
	}

	@Override
	public IHttpConn data(File... files) {
		if (files == null) {
			throw new HttpClientException("files must not be null");
		}
		for (File file : files) {
			// Files are keyed by bare name, so two files named a.txt in different folders keep
			// only the last one. A null element throws a NullPointerException at getName.
			this.files.put(file.getName(), file);
		}
		return this;
	}
	
	@Override
	public IHttpConn data(String formname, String filename, InputStream is) {
		if (formname == null || filename == null || is == null) {
			throw new HttpClientException("stream must not be null");
		}
		// Adds a part holding the whole stream; each call adds one more part.
		input_streams.add(new StreamPart(formname, filename, is, 0, 0));
		return this;
	}
	
	@Override
	public IHttpConn data(String formname, String filename, InputStream is, long offset, long length) {
		if (formname == null || filename == null || is == null) {
			throw new HttpClientException("stream must not be null");
		}
		// StreamPart.copy sends only the ranged slice when offset >= 0 and length > 0; any other
		// pair sends the whole stream.
		input_streams.add(new StreamPart(formname, filename, is, offset, length));
		return this;
	}

	@Override
	public IHttpConn listen(IHttpListener listener) {
		this.http_listener = listener;
		return this;
	}

	@Override
	public IHttpConn url(String url) {
		if (url == null) {
			throw new HttpClientException("url must not be null");
		}
		try {
			// The checked MalformedURLException is wrapped in the unchecked HttpClientException,
			// so callers of the chain need no try block.
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new HttpClientException("url not malfored", e);
		}
		return this;
	}

	@Override
	public IHttpConn url(URL url) {
		if (url == null) {
			throw new HttpClientException("url must not be null");
		}
		this.url = url;
		return this;
	}
	
	@Override
	public IHttpConn tag(Object tag) {
		this.tag = tag;
		return this;
	}

	@Override
	public IHttpConn ignoreHttpErrors(boolean ignoreHttpErrors) {
		this.ignoreHttpErrors = ignoreHttpErrors;
		return this;
	}

	@Override
	public IHttpConn mime(String mime) {
		this.mime=mime;
        return this;
	}

	@Override
	public IHttpConn mime_text(String charset) {
		// The charset is concatenated as given; a null charset yields "charset=null".
		this.mime="text/plain; charset="+charset;
        return this;
	}

	@Override
	public IHttpConn mime_json(String charset) {
		this.mime="application/json; charset="+charset;
        return this;
	}

	@Override
	public IHttpConn mime_xml(String charset) {
		this.mime="application/xml; charset="+charset;
        return this;
	}

	@Override
	public IHttpConn mime_html(String charset) {
		this.mime="text/html; charset="+charset;
        return this;
	}

	@Override
	public IHttpConn mime_md(String charset) {
		this.mime="text/x-markdown; charset="+charset;
        return this;
	}

	@Override
	public IHttpConn accept(String mime) {
		// Every accept variant writes the same Accept key, so only the last one called remains.
		return header("Accept",mime);
	}
	
	@Override
	public IHttpConn accept_json() {
		return header("Accept","application/json");
	}

	@Override
	public IHttpConn accept_xml() {
		return header("Accept","application/xml");
	}

	@Override
	public IHttpConn ua(String useragent) {
		return header("User-Agent",useragent);
	}

	@Override
	public IHttpConn referer(String referer) {
		return header("Referer",referer);
	}

	@Override
	public IHttpConn range(long start,long end) {
		// A Range header is written only if at least one bound is non-negative; range(-1,-1)
		// leaves any earlier Range untouched. The end is appended only when end >= start.
		// Examples: (100,199) gives bytes=100-199; (100,-1) gives bytes=100-; (-1,500) gives
		// bytes=-500; (200,100) gives bytes=200-.
		if(start > -1 || end > -1) {
	        StringBuilder sb=new StringBuilder();
	        if(start>-1) sb.append(start);
	        sb.append("-");
	        if(end>=start) sb.append(end);
	        headers.put("Range","bytes="+sb.toString());
        }
        return this;
	}

	@Override
	public IHttpConn compress(String encoding) {
        header("Accept-Encoding",encoding);
        return this;
	}

	@Override
	public IHttpConn authorize_token(String token) {
		// All authorize_ variants share the Authorization key, so the last scheme set replaces the
		// others.
		return header("Authorization","Token "+token);
	}

	@Override
	public IHttpConn authorize_bearer(String bearer) {
		return header("Authorization","Bearer "+bearer);
	}

	@Override
	public IHttpConn authorize_digest(String digest) {
		return header("Authorization","Digest "+digest);
	}

	@Override
	public IHttpConn authorize_wsse(String wsse) {
		return header("Authorization","WSSE "+wsse);
	}

	@Override
	public IHttpConn authorize_ntlm(String ntlm) {
		return header("Authorization","NTLM "+ntlm);
	}

	@Override
	public IHttpConn header(String key,String value) {
		headers.put(key, value);
		return this;
	}

	@Override
	public IHttpConn header(Map<String, String> headers) {
		if (headers == null) {
			throw new HttpClientException("headers must not be null");
		}
        // Replaces the whole header map with the caller's map, so earlier headers such as Accept
        // or Range are lost. cookie(Map) merges instead.
        this.headers=headers;
        return this;
	}

	@Override
	public IHttpConn delHeader(String key) {
		headers.remove(key);
		return this;
	}

	@Override
	public String getHeader(String key) {
		return headers.get(key);
	}

	@Override
	public boolean hasHeader(String key) {
		return headers.containsKey(key);
	}

	@Override
	public Map<String, String> headers() {
		// Returns the live map; changes made by the caller alter the request.
		return headers;
	}

	@Override
	public String headers_string() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Joins entries as key=value separated by "; ", in the map's iteration order: {A=1, B=2}
		// gives "A=1; B=2". An empty map gives "".
		for (String key : headers.keySet()) {
			if (!first) {
				sb.append("; ");
			} else {
				first = false;
			}
			sb.append(key).append('=').append(headers.get(key));
		}
		return sb.toString();
	}
	
	@Override
	public IHttpConn cookie(String key,String value) {
		cookies.put(key, value);
		return this;
	}

	@Override
	public IHttpConn cookie(Map<String, String> cookies) {
		if (cookies == null) {
			throw new HttpClientException("cookies must not be null");
		}
        // Merges into the existing cookies; keys already present take the new values.
        this.cookies.putAll(cookies);
        return this;
	}

	@Override
	public IHttpConn delCookie(String key) {
		cookies.remove(key);
		return this;
	}

	@Override
	public String getCookie(String key) {
		return cookies.get(key);
	}

	@Override
	public boolean hasCookie(String key) {
		return cookies.containsKey(key);
	}

	@Override
	public Map<String, String> cookies() {
		return cookies;
	}

	@Override
	public String cookies_string() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Same layout as headers_string, which is the form of a Cookie header value, e.g. "sid=1;
		// lang=en".
		for (String key : cookies.keySet()) {
			if (!first) {
				sb.append("; ");
			} else {
				first = false;
			}
			sb.append(key).append('=').append(cookies.get(key));
		}
		return sb.toString();
	}

	/**
	 * 待发送的一个i/o数据流: 表单名称, 文件名, 数据流, 分块传送offset与长度
	 */
	protected static class StreamPart {
		public final String			range_formname;
		public final String			range_filename;
		public final InputStream	input_stream;
		public final long			range_offset;
		public final long			range_length;

		public StreamPart(String formname, String filename, InputStream is, long offset, long length) {
			this.range_formname = formname;
			this.range_filename = filename;
			this.input_stream = is;
			this.range_offset = offset;
			this.range_length = length;
		}

		/** 写出数据流 offset 起 length 字节, 没有长度时写出全部 */
		public void copy(OutputStream output) throws IOException {
			// The data(formname, filename, is) form stores offset 0 and length 0, which lands in
			// the whole-stream branch. A ranged copy skips offset bytes, then copies at most
			// length bytes. Neither branch closes the stream.
			if (range_offset >= 0 && range_length > 0) {
				Resourcer.copy_large(input_stream, output, range_offset, range_length);
			} else {
				Resourcer.copy(input_stream, output);
			}
		}
	}

	protected String urlstr() {
		// Throws a NullPointerException if neither url() setter has run yet.
		return url.toString();
	}

	/**
	 * on http request start.
	 * @param url
	 */
	public void on_start(String url) {
		// Each on_ hook forwards to the listener only when one is set; with none, the event is
		// dropped.
		if (http_listener != null)
			http_listener.start(url);
	}

	/**
	 * on http response length.
	 * @param url
	 * @param length
	 */
	public void on_length(String url,long length) {
		if (http_listener != null)
			http_listener.length(url,length);
	}

	/**
	 * on http request finish.
	 * @param url
	 */
	public void on_finish(String url) {
		if (http_listener != null)
			http_listener.finish(url);
	}

	/**
	 * on http request error.
	 * @param url
	 * @param message
	 * @param throwable
	 */
	public void on_error(String url,String message,Throwable throwable) {
		if (http_listener != null)
			http_listener.error(url,message,throwable);
	}

	/**
	 * on http request cancel.
	 * @param url
	 */
	public void on_cancel(String url) {
		if (http_listener != null)
			http_listener.cancel(url);
	}

	/**
	 * Execute a request method against a url.
	 * @param method
	 * @return
	 */
	@Override
	public R exec(Method method) {
        // The single-argument form passes null as the second argument.
        return exec(method,null);
	}
	
	@Override
	public R get() {
		return exec(Method.GET);
	}
	
	@Override
	public R post() {
		return exec(Method.POST);
	}

	@Override
	public R put() {
		return exec(Method.PUT);
	}
	
	@Override
	public R patch() {
		return exec(Method.PATCH);
	}
	
	@Override
	public R option() {
		return exec(Method.OPTION);
	}
	
	@Override
	public R delete() {
		return exec(Method.DELETE);
	}
	
	@Override
	public R head() {
		return exec(Method.HEAD);
	}

	/**
	 * Execute a request method against a url asynchronously.
	 * @param method
	 * @param callback
	 * @return
	 */
	@Override
	public C call(Method method,IHttpCallback callback) {
		
		// Passes null as the middle argument and forwards the callback unchanged.
		return call(method,null,callback);
	}
	
	@Override
	public C get(IHttpCallback callback) {
		return call(Method.GET,callback);
	}
	
	@Override
	public C post(IHttpCallback callback) {
		return call(Method.POST,callback);
	}

	@Override
	public C put(IHttpCallback callback) {
		return call(Method.PUT,callback);
	}
	
	@Override
	public C patch(IHttpCallback callback) {
		return call(Method.PATCH,callback);
	}
	
	@Override
	public C option(IHttpCallback callback) {
		return call(Method.OPTION,callback);
	}
	
	@Override
	public C delete(IHttpCallback callback) {
		return call(Method.DELETE,callback);
	}
	
	@Override
	public C head(IHttpCallback callback) {
		return call(Method.HEAD,callback);
	}


}
