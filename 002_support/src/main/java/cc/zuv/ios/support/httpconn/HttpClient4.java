/*
 * Builds and sends one HTTP request through Apache HttpClient 4 with a fluent API: connect(url)
 * creates an instance, timeout, proxy, debug and data configure it, and get, post, put, delete or
 * head sends it. Each verb method sets the hasReqBody and hasResBody flags and passes a new
 * request object to one of two execute overloads. HttpPost and HttpPut reach the entity overload,
 * which turns the collected KeyVal list into a body, while the other verbs reach the plain
 * overload, which appends the list to the URL as a query string. The answer is read into a
 * Response that keeps the status, the body bytes of a 200 answer, or the Location header of a
 * redirect.
 */
package cc.zuv.ios.support.httpconn;

import cc.zuv.ios.support.HttpState;
import cc.zuv.ios.support.IOState;
import cc.zuv.ios.support.iostream.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * HttpClient
 *
 */
public class HttpClient4 implements HttpState, IOState {
	private static final Logger logger = LoggerFactory.getLogger(HttpClient4.class);

	/**
	 * One DefaultHttpClient per instance; timeout and proxy write into its parameters, so they
	 * apply to every request sent afterwards through this instance.
	 */
	private HttpClient client;

	/**
	 * Target address; the query-string overload of execute reassigns it with the parameters
	 * appended, so a second send on the same instance starts from that longer address.
	 */
	private String url;
	/**
	 * hasReqBody and hasResBody are set by each verb method just before execute reads them; debug
	 * is stored through setDebug.
	 */
	private boolean debug, hasReqBody, hasResBody;
	/**
	 * Every entry added by the data methods, in insertion order; nothing in this class removes
	 * entries, so they are reused by every later send on this instance.
	 */
	private Collection<KeyVal> data = new ArrayList<KeyVal>();

	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
	public static final String JSON_RAW_DATA = "application/json";
	public static final String XML_RAW_DATA = "application/xml";

	public static HttpClient4 connect(String url) {
		HttpClient4 hc4 = new HttpClient4();
		hc4.setUrl(url);
		return hc4;
	}

	/**
	 * Private, so instances are created only through connect.
	 */
	private HttpClient4() {
		client = new DefaultHttpClient();
	}

	public HttpClient4 debug(boolean debug) {
		this.setDebug(debug);
		return this;
	}

	//设置超时
	public HttpClient4 timeout(int timeout) {
		// The same value, in milliseconds, serves as both the connect timeout and the socket read
		// timeout; the call also pins the protocol version to HTTP/1.1.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		return this;
	}

	//设置代理
	public HttpClient4 proxy(String host, int port) {
		// Routes later requests through the given proxy host and port by way of the client's
		// default-proxy parameter.
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
		return this;
	}

	//添加参数数据
	public HttpClient4 data(String key, String value) {
		this.addData(KeyVal.create(key, value));
		return this;
	}

	//添加参数文件
	public HttpClient4 data(String key, File file) {
		this.addData(KeyVal.create(key, file));
		return this;
	}

	//添加请求体数据
	public HttpClient4 data(String value) {
		// Adds a raw entry with no key; on POST or PUT any raw entry makes the body a JSON string
		// entity, and the keyed entries are left out of it.
		this.addData(KeyVal.create(value));
		return this;
	}

	//设置url
	public void setUrl(String url) {
		this.url = url;
	}

	//设置debug
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	//添加数据
	public void addData(KeyVal kv) {
		this.data.add(kv);
	}

	//http执行方法
	public Response execute(HttpEntityEnclosingRequestBase request) throws IOException {
		//1 判断是否有请求体数据
		boolean isRaw = false;
		// Two scans decide the body type: a raw entry takes priority over files, and files take
		// priority over plain form fields.
		for (KeyVal kv : data) {
			if (kv.isRaw()) {
				isRaw = true;
				break;
			}
		}
		//2 判断是否有附件
		boolean hasFile = false;
		for (KeyVal kv : data) {
			if (kv.hasFile()) {
				hasFile = true;
				break;
			}
		}
		// Example: data("a","1") and data("b","x y") with no files or raw entries give the UTF-8
		// form body a=1&b=x+y. With an empty list none of the three branches runs, so the request
		// goes out with no entity and no Content-Type.
		if(!isRaw && !hasFile && data.size() > 0){//普通post
			List<NameValuePair> listpair = new ArrayList<NameValuePair>();
			for (KeyVal kv : data) {
				listpair.add(new BasicNameValuePair(kv.key(), kv.value()));
			}
			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(listpair, "UTF-8");
			request.addHeader(CONTENT_TYPE, FORM_URL_ENCODED);
			request.setEntity(reqEntity);
		}else if(!isRaw && hasFile && data.size() > 0){//文件上传
			MultipartEntity reqEntity = new MultipartEntity();
			for(KeyVal kv : data){
				if(!kv.hasFile()){
					reqEntity.addPart(kv.key(), new StringBody(kv.value(), Charset.forName("UTF-8")));
				}else{
					reqEntity.addPart(kv.key(), new FileBody(kv.file(), kv.key(), "application/octet-stream", "UTF-8"));
				}
			}
			// The multipart entity generates its own Content-Type including the boundary, so the
			// header is copied from the entity rather than built from a constant.
			request.addHeader(reqEntity.getContentType());
			request.setEntity(reqEntity);
		}else if(isRaw && data.size() > 0){
			request.addHeader(CONTENT_TYPE, JSON_RAW_DATA);
			for (KeyVal kv : data) {
				if (kv.isRaw()) {
					request.setEntity(new StringEntity(kv.value(), "UTF-8"));
				}
			}
		}
		// The URI is set after the body is built; URI.create throws IllegalArgumentException on a
		// malformed address.
		request.setURI(URI.create(url));
		if (debug) {
		}
		HttpResponse response = client.execute(request);
		if (debug) {
		}
		// hasResBody, set by the calling verb method, tells Response whether to read the entity.
		return new Response(response, hasResBody);
	}

	//http执行方法
	public Response execute(HttpRequestBase request) throws IOException {
		if(!hasReqBody && data.size() > 0){
			//###Get参数处理
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			if (url.indexOf("?") == -1) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			boolean first = true;
			for (KeyVal kv : data) {
				if (!first) {
					sb.append('&');
				}
				first = false;
				// Keys and values are encoded with URLEncoder in UTF-8, so a space becomes '+'.
				sb.append(URLEncoder.encode(kv.key(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(kv.value(), "UTF-8"));
			}
			//重新赋值url
			url = sb.toString();
		}
		// The form Content-Type header is added here even though these requests carry no body.
		request.addHeader(CONTENT_TYPE, FORM_URL_ENCODED);
		request.setURI(URI.create(url));
		if (debug) {
		}
		HttpResponse response = client.execute(request);
		if (debug) {
		}
		return new Response(response, hasResBody);
	}

	/**
	 * Each verb sets both flags before calling execute; the static type of the new request picks
	 * the overload, so HttpPost and HttpPut go to the entity-building one, and HttpDelete,
	 * HttpHead and HttpGet go to the query-string one.
	 */
	public Response delete() throws IOException {
		hasReqBody = false;
		hasResBody = true;
		return execute(new HttpDelete());
	}
	
	/**
	 * HEAD reads no response body, so hasResBody is false and content() on its Response returns an
	 * empty string.
	 */
	public Response head() throws IOException {
		hasReqBody = false;
		hasResBody = false;
		return execute(new HttpHead());
	}

	public Response get() throws IOException {
		hasReqBody = false;
		hasResBody = true;
		return execute(new HttpGet());
	}

	public Response post() throws IOException {
		hasReqBody = true;
		hasResBody = true;
		return execute(new HttpPost());
	}

	public Response put() throws IOException {
		hasReqBody = true;
		hasResBody = true;
		return execute(new HttpPut());
	}

	/**
	 * Inner, not static, class, so each Response belongs to the HttpClient4 that created it; the
	 * whole body is buffered in memory by the constructor.
	 */
	public class Response {
		private int statusCode;
		private String statusReason;
		private ByteBuffer byteData = ByteBuffer.allocate(0);
		private String location;

		public Response(HttpResponse response, boolean hasResBody) throws IllegalStateException, IOException {
			statusCode = response.getStatusLine().getStatusCode();
			statusReason = response.getStatusLine().getReasonPhrase();
			// Only status 200 reads the body; 301, 302, 303 and 307 record the Location header
			// instead, and any other status keeps neither.
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// byteData stays empty for any status other than 200, for HEAD, and when the
				// response has no entity.
				if (hasResBody && entity != null) {
					byteData = IOUtils.readToByteBuffer(entity.getContent());
				}
			}else if(statusCode == HttpStatus.SC_MOVED_PERMANENTLY ||
					 statusCode == HttpStatus.SC_MOVED_TEMPORARILY ||
					 statusCode == HttpStatus.SC_SEE_OTHER ||
					 statusCode == HttpStatus.SC_TEMPORARY_REDIRECT){
				// 读取新的URL地址
				Header head_location = response.getFirstHeader("location");
				if (null != head_location) {
					location = head_location.getValue();
					logger.info("location : " + location);
				}
			}
		}

		public int status() {
			return statusCode;
		}

		public String reason() {
			return statusReason;
		}

		/**
		 * Decodes the bytes as UTF-8 and then rewinds the buffer, because decoding moves its
		 * position to the end; without the rewind a second call would return an empty string.
		 */
		public String content() {
			String body = Charset.forName("UTF-8").decode(byteData).toString();
			byteData.rewind();
			return body;
		}

		/**
		 * Returns the buffer's backing array itself; for a non-200 status or a HEAD request it is
		 * the zero-length array from the field's initializer.
		 */
		public byte[] contentAsBytes() {
			return byteData.array();
		}

		public String location() {
			return location;
		}
	}

	/**
	 * 
	 * KeyVal
	 */
	public static class KeyVal {
		/**
		 * value holds the form value, the raw body text, or the file name of a file entry; key
		 * stays null for raw entries.
		 */
		private String key,value;
		private File file;
		private boolean raw;
		
		/**
		 * Raw entry: body text with no key, marked raw through the constructor flag.
		 */
		public static KeyVal create(String value) {
			return new KeyVal(true).value(value);
		}

		public static KeyVal create(String key, String value) {
			return new KeyVal(false).key(key).value(value);
		}

		/**
		 * The file's name is stored as the value, so a file entry also carries a text value beside
		 * the file.
		 */
		public static KeyVal create(String key, File file) {
			return new KeyVal(false).key(key).value(file.getName()).file(file);
		}

		private KeyVal(boolean raw) {
			this.raw = raw;
		}

		public KeyVal key(String key) {
			this.key = key;
			return this;
		}

		public String key() {
			return key;
		}

		public KeyVal value(String value) {
			this.value = value;
			return this;
		}

		public String value() {
			return value;
		}

		public KeyVal file(File file) {
			this.file = file;
			return this;
		}

		public File file() {
			return file;
		}

		public boolean hasFile() {
			return file != null;
		}

		public boolean isRaw() {
			return raw;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
