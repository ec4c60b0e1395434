/*
 * Sends REST requests through HttpConn and turns each JSON reply into an instance of the caller's
 * result class, and also handles file uploads and downloads. Most request methods build their
 * connection in the same order: optional parameters or a raw body, the auth header from authkey
 * and authval, the extra header map, then Accept and Content-Type from format plus the debug,
 * timeout, redirect and TLS settings held in fields. Replies of the body-returning methods go
 * through parse, which rejects empty bodies and non-JSON format, decodes with Gson and stores the
 * HTTP status on the result. Multi-file uploads fan single-file uploads out to a thread pool,
 * while HEAD, DELETE-by-status and the downloads return headers, a status code, a file extension
 * or a ResultFile instead of parsed JSON.
 */
package cc.zuv.ios.support.provider;

import cc.zuv.IERRCode;
import cc.zuv.ZuvException;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.HttpConnFile;
import cc.zuv.ios.support.httpconn.IHttpConn;
import cc.zuv.ios.support.httpconn.IHttpConnFile;
import cc.zuv.ios.support.provider.impl.ResultFile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic caller whose type parameter is the reply class; parse decodes the JSON body into T with
 * Gson and then calls status(int) on it, which is why T is bounded by ProviderResult. One instance
 * holds the request settings in fields that every request reads at send time, so a setter affects
 * every later call, including uploads still waiting on the pool threads of the multi-file methods.
 */
public class ProviderCaller<T extends ProviderResult> implements IERRCode {
	private static final Logger logger = LoggerFactory.getLogger(ProviderCaller.class.getSimpleName());

	/**
	 * Status codes compared against in head, where the four redirect codes decide whether the
	 * Location header is logged.
	 */
	public final static int SC_OK = 200;
	public final static int SC_MULTIPLE_CHOICES = 300;
	public final static int SC_MOVED_PERMANENTLY = 301;
	public final static int SC_MOVED_TEMPORARILY = 302;
	public final static int SC_TEMPORARY_REDIRECT = 307;

	/**
	 * Values for the format field, sent as both Accept and Content-Type; parse only decodes when
	 * format equals the JSON value.
	 */
	public final static String ACCEPT_JSON = "application/json";
	public final static String ACCEPT_XML = "application/xml";

	/**
	 * Passed to each connection's debug switch; the no-argument, token and header-map constructors
	 * turn it on.
	 */
	private boolean debug;
	/**
	 * Current media type, either ACCEPT_JSON or ACCEPT_XML as chosen by setFormat; starts as JSON.
	 */
	private String format;
	/**
	 * Timeout in milliseconds handed to every connection; init sets 2000.
	 */
	private int timeout;
	/**
	 * Redirect following for the request methods and head; download_head and download_get ignore
	 * it and always follow redirects.
	 */
	private boolean redirect;
	/**
	 * Only read by download_get, which passes it as resumeContinuable; starts false.
	 */
	private boolean continuable;
	/**
	 * Passed to validateTLSCertificates on every request; starts true, and setValidssl(false)
	 * affects all later calls on this instance.
	 */
	private boolean validssl;
	/**
	 * When true, parse pretty-prints a JSON body before logging it; init never sets it, so it
	 * starts false.
	 */
	private boolean wellmat;

	/**
	 * Header name used for the auth value, also by the download overloads that take an explicit
	 * auth string.
	 */
	private String authkey;
	/**
	 * Full header value with any scheme included; null means no auth header is added.
	 */
	private String authval;
	/**
	 * Extra headers added to every request; the constructor keeps the caller's map itself, so
	 * later changes to that map show up in later requests.
	 */
	private Map<String, String> header;
	/**
	 * Gson instance that decodes replies in parse; the *_json methods serialize with a fresh
	 * default Gson instead.
	 */
	private Gson parser;

	/**
	 * The constructors differ only in whether a token or a header map is stored and in the debug
	 * flag; those without a debug argument enable debug.
	 */
	public ProviderCaller() {
		init(null, null, true);
	}

	/**
	 * The token is stored as the whole header value with no scheme: passing "abc" sends
	 * Authorization: abc, while setTokenAuth("abc") would send Token abc.
	 */
	public ProviderCaller(String _token) {
		init(_token, null, true);
	}

	public ProviderCaller(Map<String, String> _header) {
		init(null, _header, true);
	}

	public ProviderCaller(String _token, boolean _debug) {
		init(_token, null, _debug);
	}

	public ProviderCaller(Map<String, String> _header, boolean _debug) {
		init(null, _header, _debug);
	}

	/**
	 * Sets the defaults for every constructor; a null token or header map leaves that field null,
	 * which later skips the auth header or the extra headers.
	 */
	private void init(String _token, Map<String, String> _header, boolean _debug) {
		parser = new Gson();
		timeout = 2000;
		redirect = true;
		continuable = false;
		validssl = true;
		authkey = "Authorization"; // or X-Auth-Token,Auth-Token,Access-Token
		if (_token != null) authval = _token;
		if (_header != null) header = _header;
		format = ACCEPT_JSON;
		debug = _debug;
	}

	public void setDebug(boolean enabled) {
		debug = enabled;
	}

	/**
	 * Only "xml" in any case selects XML; every other value, null included, selects JSON. For
	 * example "XML" gives ACCEPT_XML and "yaml" gives ACCEPT_JSON. In XML mode requests are still
	 * sent, but parse then throws 513.
	 */
	public void setFormat(String type) {
		format = "xml".equalsIgnoreCase(type) ? ACCEPT_XML : ACCEPT_JSON;
	}

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public void setRedirect(boolean enabled) {
		redirect = enabled;
	}

	public void setContinuable(boolean enabled) {
		continuable = enabled;
	}

	public void setValidssl(boolean enabled) {
		validssl = enabled;
	}

	public void setWellmat(boolean enabled) {
		wellmat = enabled;
	}

	/**
	 * Changes only the header name and keeps the stored value, so pair it with one of the value
	 * setters when a service expects another header.
	 */
	public void setAuthkey(String name) {
		authkey = name;
	}

	public void setAuthval(String value) {
		authval = value;
	}

	/**
	 * These four setters replace authval with a scheme word, a space and the token:
	 * setBasicAuth("xyz") gives the header Authorization: Basic xyz under the default key.
	 */
	public void setTokenAuth(String token) {
		authval = "Token " + token;
	}

	public void setBasicAuth(String token) {
		authval = "Basic " + token;
	}

	public void setDigestAuth(String token) {
		authval = "Digest " + token;
	}

	public void setWsseAuth(String token) {
		authval = "Wsse " + token;
	}

	/**
	 * After this, requests carry no auth header, except download overloads that are given an
	 * explicit auth string.
	 */
	public void clearAuth() {
		authval = null;
	}

	/**
	 * GET 方式取得服务器数据
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T get(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// Builds the request in a fixed order of parameters, auth header, extra headers, then
		// Accept, Content-Type and the shared settings, and sends it as GET.
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			// An empty map is treated like null and adds nothing.
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					// Extra headers are added after the auth header, and the fixed Accept and
					// Content-Type come after them.
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			// Content-Type is set from format for every method here, GET included.
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .get();
		} catch (IOException e) {
			// Any IOException becomes ZuvException 258 with the cause kept; the request is not
			// retried.
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		// Runs outside the try, so ZuvExceptions from parse pass through unchanged with their own
		// codes.
		return parse(response, clazz);
	}

	/**
	 * Same steps as get, but the map is sent with POST.
	 */
	public T post(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * Sends a raw string body, or none when data is null; post_json reaches this overload with
	 * serialized JSON.
	 */
	public T post(final String url, String data, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (data != null) connect = connect.data(data);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * application/json POST
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T post_json(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// A null or empty map sends no body rather than "{}"; a map {a=1} is sent as {"a":1}.
		String data = (para != null && !para.isEmpty()) ? new Gson().toJson(para) : null;
		return post(url, data, clazz);
	}

	/**
	 * PUT counterpart of the map-based post.
	 */
	public T put(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .put();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * PUT with a raw string body; null sends none, which put_json relies on for empty maps.
	 */
	public T put(final String url, String data, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (data != null) connect = connect.data(data);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .put();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * application/json PUT
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T put_json(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// Same serialization rule as post_json, then the raw-string put.
		String data = (para != null && !para.isEmpty()) ? new Gson().toJson(para) : null;
		return put(url, data, clazz);
	}

	/**
	 * Goes out as POST carrying an X-HTTP-Method-Override header set to PATCH, so the server has
	 * to honor that header for the call to act as a patch.
	 */
	public T patch(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .header("X-HTTP-Method-Override", "PATCH") // PATCH
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();// only post
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * String-body form of patch used by patch_json, with the same override header and POST.
	 */
	public T patch(final String url, String data, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (data != null) connect = connect.data(data);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .header("X-HTTP-Method-Override", "PATCH") // PATCH
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();// only post
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * application/json PATCH
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T patch_json(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// Same serialization rule as post_json, then the raw-string patch.
		String data = (para != null && !para.isEmpty()) ? new Gson().toJson(para) : null;
		return patch(url, data, clazz);
	}

	/**
	 * Restful-API DELETE RequestBody
	 * 
	 * @param url
	 * @param data
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T delete(final String url, String data, Class<T> clazz) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (data != null) connect = connect.data(data);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .delete();// with RequestBody
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * Restful-API DELETE ("?a=1&b=2&...")
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T delete(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// Map-based DELETE; a bare null literal as the second argument would be ambiguous between
		// the two delete overloads, so callers must pass a typed variable.
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .delete();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * application/json Restful-API DELETE RequestBody
	 * 
	 * @param url
	 * @param para
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T delete_json(final String url, Map<String, Object> para, Class<T> clazz) throws ZuvException {
		// A null or empty map sends no body; otherwise the map is serialized with a default Gson
		// and sent by the String overload.
		String data = (para != null && !para.isEmpty()) ? new Gson().toJson(para) : null;
		return delete(url, data, clazz);
	}

	/**
	 * 分析返回结果
	 * 
	 * @param response
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	private T parse(IHttpConn.Response response, Class<T> clazz) throws ZuvException {
		// A missing response or an empty body is reported as network failure 258, even when the
		// server did answer, for example with a success status and no body.
		if (response == null || response.content() == null || response.content().isEmpty()) {
			throw new ZuvException("网络请求失败,请稍后重试.", 258);
		}
		// The status is only logged and stored, never checked: an error reply with a JSON body
		// decodes like a success, so callers must read the status on the result.
		int status = response.statusCode();
		String content = response.content();
		logger.info("[caller--status] : " + status);
		// This check comes after the request, so in XML mode the server has already received it
		// when 513 is thrown.
		if (!ACCEPT_JSON.equalsIgnoreCase(format)) {
			logger.info("[caller-content] : " + content);
			throw new ZuvException("格式错误.", 513);
		}
		// Pretty-printing only changes whitespace, so the decoded object is the same; if the body
		// is not valid JSON the raw text is logged and the decode below then fails with 513.
		if (wellmat) {
			try {
				JsonElement je = new JsonParser().parse(content);
				content = new GsonBuilder().setPrettyPrinting().create().toJson(je);
				logger.info("[caller-content] : " + content);
			} catch (JsonSyntaxException e) {
				logger.info("[caller-content] : " + content);// not format
			}
		} else {
			logger.info("[caller-content] : " + content);
		}
		try {
			// Decodes with the shared parser; body fields that T does not declare are ignored by
			// Gson.
			T result = parser.fromJson(content, clazz);
			// A body of only the JSON null (or blank) maps to no object, which is a format error too.
			if (result == null) throw new ZuvException("格式错误.", 513);
			// Stores the HTTP status code on the decoded object, e.g. 404 for a not-found reply
			// whose body still decoded.
			result.status(status);
			return result;
		} catch (JsonSyntaxException e) {
			logger.error("Format Error : " + e.getMessage());
			throw new ZuvException("格式错误.", 513, e);
		}
	}

	/**
	 * 单文件上传
	 * 
	 * @param url
	 * @param para
	 * @param file
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T upload_put(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {
		// A null or missing file fails with 769 before any connection is made; an existing but
		// unreadable file fails when opened, which surfaces as 258.
		if (file == null || !file.exists()) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		// try-with-resources closes the stream after the request, whether it succeeds or throws.
		try (FileInputStream is = new FileInputStream(file)) {
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .put();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * POST counterpart of the single-file upload_put, with the same checks and stream handling.
	 */
	public T upload_post(String url, Map<String, Object> para, File file, Class<T> clazz) throws ZuvException {
		if (file == null || !file.exists()) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		try (FileInputStream is = new FileInputStream(file)) {
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * 单文件上传, 流方式
	 * 
	 * @param url
	 * @param para
	 * @param is
	 * @param filename
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T upload_put(String url, Map<String, Object> para, InputStream is, String filename, Class<T> clazz)
			throws ZuvException {
		// Only a null stream is rejected; the filename is passed on as given, null included.
		if (is == null) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url).data("file1", filename, is);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .put();
			// The stream is closed only after a request that returned; if sending throws, the
			// stream stays open and the caller still owns it.
			is.close();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * POST counterpart of the stream upload, with the same ownership rule for the stream.
	 */
	public T upload_post(String url, Map<String, Object> para, InputStream is, String filename, Class<T> clazz)
			throws ZuvException {
		if (is == null) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url).data("file1", filename, is);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();
			is.close();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * 大文件上传, 分块传输部份
	 * 
	 * @param url
	 * @param para
	 * @param file
	 * @param offset
	 * @param length
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public T upload_put(String url, Map<String, Object> para, File file, long offset, int length, Class<T> clazz)
			throws ZuvException {
		// The whole file is opened, and offset and length are handed to data together with the
		// stream; neither is checked here against the file size or for negative values.
		if (file == null || !file.exists()) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		try (FileInputStream is = new FileInputStream(file)) {
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is, offset, length);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .put();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * POST counterpart of the offset-and-length upload.
	 */
	public T upload_post(String url, Map<String, Object> para, File file, long offset, int length, Class<T> clazz)
			throws ZuvException {
		if (file == null || !file.exists()) throw new ZuvException("文件不存在.", 769);
		IHttpConn.Response response = null;
		try (FileInputStream is = new FileInputStream(file)) {
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), is, offset, length);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", format)
							  .header("Content-Type", format + ";charset=utf-8")
							  .debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .post();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		return parse(response, clazz);
	}

	/**
	 * 多个文件上传
	 * 
	 * @param url
	 * @param para
	 * @param filepaths
	 * @param clazz
	 * @return
	 * @throws ZuvException
	 */
	public List<T> upload_put(final String url, final Map<String, Object> para, String[] filepaths, final Class<T> clazz)
			throws ZuvException {
		// A null or empty path array fails with 16; paths whose file does not exist are skipped
		// without an error, so an array of only missing paths returns an empty list.
		if (filepaths == null || filepaths.length == 0) throw new ZuvException("参数错误.", 16);
		List<T> list = new ArrayList<T>();
		// A new ten-thread pool per call caps parallel uploads at ten; each task runs the
		// single-file upload on this same instance, so all tasks share its settings.
		ExecutorService executor = Executors.newFixedThreadPool(10);
		CompletionService<T> complete = new ExecutorCompletionService<T>(executor);
		int file_length = filepaths.length;
		for (String filepath : filepaths) {
			// Relative paths resolve against the process working directory.
			File file = new File(filepath);
			if (!file.exists()) {
				file_length--;
				continue;
			}
			complete.submit(new Callable<T>() {
				public T call() throws Exception {
					// The File argument selects the single-file overload, not this array one, so
					// there is no recursion.
					return upload_put(url, para, file, clazz);
				}
			});
		}
		T result;
		// Exactly one take() per submitted task: file_length was reduced for every skipped path,
		// so the loop never blocks on a task that was not submitted. Results come in completion
		// order, not in the order of filepaths. A failed upload is logged and left out, so the
		// list can be shorter than the number of files. An interrupt stops the waiting, keeps the
		// thread's interrupt flag and returns the results taken so far.
		for (int i = 0; i < file_length; i++) {
			try {
				Future<T> future = complete.take();
				if ((result = future.get()) != null) {
					list.add(result);
				}
			} catch (InterruptedException e) {
				logger.error("Upload file interrupt error");
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException e) {
				// A task's ZuvException, such as 769 or 258, arrives wrapped here and is only
				// logged, not rethrown.
				logger.error("Upload file execution error");
			}
		}
		// shutdown accepts no new tasks but does not cancel running ones, so after an interrupt
		// the remaining uploads still run in the background and this method does not wait for
		// them.
		executor.shutdown();
		return list;
	}

	/**
	 * POST counterpart of the multi-file upload, each file sent through the single-file
	 * upload_post.
	 */
	public List<T> upload_post(final String url, final Map<String, Object> para, String[] filepaths,
			final Class<T> clazz) throws ZuvException {
		if (filepaths == null || filepaths.length == 0) throw new ZuvException("参数错误.", 16);
		List<T> list = new ArrayList<T>();
		ExecutorService executor = Executors.newFixedThreadPool(10);
		CompletionService<T> complete = new ExecutorCompletionService<T>(executor);
		int file_length = filepaths.length;
		for (String filepath : filepaths) {
			File file = new File(filepath);
			if (!file.exists()) {
				file_length--;
				continue;
			}
			complete.submit(new Callable<T>() {
				public T call() throws Exception {
					return upload_post(url, para, file, clazz);
				}
			});
		}
		T result;
		// Exactly one take() per submitted task: file_length was reduced for every skipped path,
		// so the loop never blocks on a task that was not submitted. Results come in completion
		// order, not in the order of filepaths. A failed upload is logged and left out, so the
		// list can be shorter than the number of files. An interrupt stops the waiting, keeps the
		// thread's interrupt flag and returns the results taken so far.
		for (int i = 0; i < file_length; i++) {
			try {
				Future<T> future = complete.take();
				if ((result = future.get()) != null) {
					list.add(result);
				}
			} catch (InterruptedException e) {
				logger.error("Upload file interrupt error");
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException e) {
				logger.error("Upload file execution error");
			}
		}
		executor.shutdown();
		return list;
	}

	/**
	 * RESTful: DELETE 方式, 服务器不做反馈, 只能通过HTTP state进行判断
	 * 
	 * @param url
	 * @param para
	 */
	public int delete_status(final String url, Map<String, Object> para) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .delete();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		// Unlike parse, an empty body is accepted here; only a missing response fails with 258.
		if (response == null) {
			throw new ZuvException("网络请求失败,请稍后重试.", 258);
		}
		int status = response.statusCode();
		logger.debug("status : " + status);
		// The body is logged only at trace level.
		logger.trace("content : " + response.content());
		return status;
	}

	/**
	 * RESTful: HEAD 方式, 返回响应头
	 * 
	 * @param url
	 * @param para
	 */
	public Map<String, String> head(final String url, Map<String, Object> para) throws ZuvException {
		IHttpConn.Response response = null;
		try {
			IHttpConn connect = HttpConn.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (authval != null) connect = connect.header(authkey, authval);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.debug(debug)
							  .timeout(timeout)
							  .followRedirects(redirect)
							  .validateTLSCertificates(validssl)
							  .head();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		if (response == null) {
			throw new ZuvException("网络请求失败,请稍后重试.", 258);
		}
		int status = response.statusCode();
		logger.debug("status : " + status);
		// For the four redirect codes the Location target is logged before the headers are
		// returned.
		if (status == SC_MULTIPLE_CHOICES || status == SC_MOVED_PERMANENTLY || status == SC_MOVED_TEMPORARILY
				|| status == SC_TEMPORARY_REDIRECT) {
			logger.debug("location : " + response.header("Location"));
		}
		return response.headers();
	}

	/**
	 * 检查是否可以分块下载(Accept-Range), 获取文件类型, 大小; 返回文件扩展名
	 * 
	 * @param url
	 * @param para
	 * @throws ZuvException
	 */
	public String download_head(final String url, Map<String, Object> para) throws ZuvException {
		return download_head(url, para, authval);
	}

	/**
	 * auth replaces authval for this call only, still under the authkey name, and null sends no
	 * auth header. Content type, length and range support are read only for logging; the extension
	 * is the only result.
	 */
	public String download_head(final String url, Map<String, Object> para, String auth) throws ZuvException {
		try {
			IHttpConnFile connect = HttpConnFile.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (auth != null) connect = connect.header(authkey, auth);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			IHttpConnFile.Response response = connect.followRedirects(true)
													 .debug(debug)
													 .timeout(timeout)
													 .validateTLSCertificates(validssl)
													 .head();
			if (response == null) {
				throw new ZuvException("网络请求失败,请稍后重试.", 258);
			}
			int status = response.statusCode();
			logger.debug("status : " + status);
			String contenttype = response.contentType();
			long contentlength = response.contentLength();
			String contentdispos = response.contentDisposition();
			boolean supportranges = response.supportRanges();
			String m_filename = "";
			String m_fileext = "";
			// The name is the text after the first '=' in Content-Disposition with quotes removed,
			// otherwise the URL after its last slash. For attachment; filename="a.tar.gz" the name
			// is a.tar.gz and the extension .tar.gz, since the cut below is at the first dot.
			if (contentdispos != null && (contentdispos.contains("="))) {
				m_filename = contentdispos.substring(contentdispos.indexOf("=") + 1).replace("\"", "");
			} else if (url != null && (url.lastIndexOf("/") != -1)) {
				m_filename = url.substring(url.lastIndexOf("/") + 1);
			}
			// A name without a dot, or no name at all, gives an empty extension.
			if (m_filename.contains(".")) {
				m_fileext = m_filename.substring(m_filename.indexOf("."));
			}
			logger.debug("HEAD: \r\n");
			logger.debug("contenttype : " + contenttype);
			logger.debug("contentlength : " + (contentlength));
			logger.debug("contentdispos : " + contentdispos);
			logger.debug("supportranges : " + supportranges);
			logger.debug("file : " + m_filename + "(" + m_fileext + ")");
			return m_fileext;
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
	}

	/**
	 * 单文件下载
	 * 
	 * @param url
	 * @param para
	 * @param filedst
	 * @return
	 * @throws ZuvException
	 */
	public ResultFile download_get(final String url, Map<String, Object> para, String filedst) throws ZuvException {
		return download_get(url, para, filedst, null, authval);
	}

	public ResultFile download_get(final String url, Map<String, Object> para, String filedst, byte[] marks)
			throws ZuvException {
		return download_get(url, para, filedst, marks, authval);
	}

	/**
	 * filedst and marks go to the file connection unchanged; redirects are always followed, and
	 * continuable decides resumeContinuable.
	 */
	public ResultFile download_get(final String url, Map<String, Object> para, String filedst, byte[] marks, String auth)
			throws ZuvException {
		ResultFile result = new ResultFile();
		try {
			IHttpConnFile connect = HttpConnFile.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (auth != null) connect = connect.header(authkey, auth);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			IHttpConnFile.Response response = connect.file(filedst, marks)
													 .followRedirects(true)
													 .resumeContinuable(continuable)
													 .debug(debug)
													 .timeout(timeout)
													 .validateTLSCertificates(validssl)
													 .get();
			if (response == null) {
				throw new ZuvException("网络请求失败,请稍后重试.", 258);
			}
			// The status is stored but not checked, so an error status still returns a result
			// holding whatever file the connection produced.
			int status = response.statusCode();
			logger.debug("status : " + status);
			result.status(status);
			result.file(response.contentAsFile());
			return result;
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
	}

	/**
	 * The listener variants mirror the plain downloads and hand the listener to the connection as
	 * given, null included.
	 */
	public ResultFile download_get(final String url, Map<String, Object> para, String filedst, HttpFileListener listener)
			throws ZuvException {
		return download_get(url, para, filedst, null, authval, listener);
	}

	public ResultFile download_get(final String url, Map<String, Object> para, String filedst, byte[] marks,
			HttpFileListener listener) throws ZuvException {
		return download_get(url, para, filedst, marks, authval, listener);
	}

	/**
	 * Same as the five-argument download_get, plus listener(listener) on the connection before the
	 * GET is sent.
	 */
	public ResultFile download_get(final String url, Map<String, Object> para, String filedst, byte[] marks, String auth,
			HttpFileListener listener) throws ZuvException {
		ResultFile result = new ResultFile();
		try {
			IHttpConnFile connect = HttpConnFile.connect(url);
			if (para != null && !para.isEmpty()) connect = connect.data(para);
			if (auth != null) connect = connect.header(authkey, auth);
			if (header != null && header.size() > 0) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			IHttpConnFile.Response response = connect.file(filedst, marks)
													 .followRedirects(true)
													 .resumeContinuable(continuable)
													 .debug(debug)
													 .timeout(timeout)
													 .validateTLSCertificates(validssl)
													 .listener(listener)
													 .get();
			if (response == null) {
				throw new ZuvException("网络请求失败,请稍后重试.", 258);
			}
			int status = response.statusCode();
			logger.debug("status : " + status);
			result.status(status);
			result.file(response.contentAsFile());
			return result;
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
	}

}
