/*
 * Wraps one OkHttp Response behind the project's response interface, exposing status, headers,
 * body and cookies. The body accessors all read the same single-use response body, so only one of
 * bytes, string, object or stream works per response. Cookie lookups do not parse Set-Cookie
 * headers. Instead they read the shared OkHttpCookieStore under the host of the request that
 * produced this response.
 */
package cc.zuv.ios.httpconn.httpok;

import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.AbstractHttpRes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

public class OkHttpRes extends AbstractHttpRes {

	private Response response;

	public OkHttpRes(Response response) {
		// 自己设了Accept-Encoding时okhttp不解压, 这里解开gzip响应体
		ResponseBody body = response.body();
		if (body != null && "gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
			// A length of -1 marks the decoded size as unknown, because Content-Length describes
			// the compressed bytes.
			response = response.newBuilder().body(ResponseBody.create(body.contentType(), -1, Okio.buffer(new GzipSource(body.source())))).build();
		}
		this.response = response;
	}
	
	@Override
	public boolean success() {
		return response.isSuccessful();
	}	
	
	@Override
	public boolean redirect() {
		return response.isRedirect();
	}

	@Override
	public int status() {
		return response.code();
	}
	
	@Override
	public String message() {
		return response.message();
	}

	@Override
	public String url() {
		return response.request().url().toString();
	}

	@Override
	public String content_type() {
		return header("Content-Type");
	}

	@Override
	public String header(String key) {
		return header(key, null);
	}

	@Override
	public String header(String key, String val) {
		// When a header repeats, the last value is returned; when it is absent, val is returned.
		return response.header(key, val);
	}
	
	@Override
	public Map<String, String> headers() {
		Headers headers = response.headers();
		if(headers==null) {
			return null;
		}
		Map<String, String> hs = new HashMap<String, String>();
		for(String name:headers.names()) {
			// Headers.get gives the last value of a repeated name, so earlier values such as
			// multiple Set-Cookie lines are lost from this map.
			hs.put(name, headers.get(name));
		}
		return hs;
	}

	@Override
	public Set<String> header_names() {
		Headers headers = response.headers();
		if(headers==null) {
			return null;
		}
		return headers.names();
	}

	@Override
	public String cookie(String key) {
		return cookie(key, null);
	}

	@Override
	public String cookie(String key, String val) {
		String host = response.request().url().host();
		List<Cookie> cookies = OkHttpCookieStore.instance().get(host);
		if(cookies == null) {
			return val;
		}
		for(Cookie cookie : cookies) {
			// Name matching here ignores case, unlike cookies(), which keys by the exact stored
			// name.
			if(cookie.name().equalsIgnoreCase(key)) {
				return cookie.value();
			}
		}
		return val;
	}

	@Override
	public Map<String, String> cookies() {
		Map<String, String> map = new HashMap<String, String>();
		String host = response.request().url().host();
		List<Cookie> cookies = OkHttpCookieStore.instance().get(host);
		if(cookies == null) {
			return map;
		}
		for(Cookie cookie : cookies) {
			map.put(cookie.name(), cookie.value());
		}
		return map;
	}

	@Override
	public Set<String> cookie_names() {
		Set<String> set = new HashSet<String>();
		String host = response.request().url().host();
		List<Cookie> cookies = OkHttpCookieStore.instance().get(host);
		if(cookies == null) {
			return set;
		}
		for(Cookie cookie : cookies) {
			set.add(cookie.name());
		}
		return set;
	}

	@Override
	public byte[] bytes() {
		ResponseBody body = response.body();
		if(body==null) {
			return null;
		}
		try {
			// Reading consumes the body, so any later body accessor on the same response cannot
			// read it again.
			return body.bytes();
		} catch (IOException e) {
			throw new HttpClientException("读取错误", e);
		}
	}

	@Override
	public String string() {
		ResponseBody body = response.body();
		if(body==null) {
			return null;
		}
		try {
			return body.string();
		} catch (IOException e) {
			throw new HttpClientException("读取错误", e);
		}
	}

	@Override
	public <T> T object(Class<T> clazz) {
		ResponseBody body = response.body();
		if (body == null) {
			return null;
		}
		// Parses the text from string(), so the body is consumed here as well, and a non-JSON body
		// surfaces as a Gson exception.
		return new Gson().fromJson(string(), clazz);
	}

	@Override
	public <T> T object(TypeToken typetoken) {
		ResponseBody body = response.body();
		if (body == null) {
			return null;
		}
		return new Gson().fromJson(string(), typetoken.getType());
	}

	@Override
	public InputStream stream() {
		ResponseBody body = response.body();
		if(body==null) {
			return null;
		}
		return body.byteStream();
	}
}
