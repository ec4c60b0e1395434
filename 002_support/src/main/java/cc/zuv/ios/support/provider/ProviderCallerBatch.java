/*
 * Uploads files over HTTP, one at a time or as a batch, and turns each JSON reply into a result
 * object of the caller's type. Connection settings, the auth header and extra headers live in
 * instance fields set by the constructors and setters, and every upload reads them when it builds
 * its request. The single-file upload_put and upload_post build a multipart request with the file
 * as part "file1", send it, hand the reply to parse, then attach the local file to the result. The
 * array versions run those single uploads on a pool of ten threads and gather the results as they
 * finish.
 */
package cc.zuv.ios.support.provider;

import cc.zuv.IERRCode;
import cc.zuv.ZuvException;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.IHttpConn;
import cc.zuv.ios.support.provider.implb.IResultBatch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

public class ProviderCallerBatch<T extends IResultBatch> implements IERRCode {

	private static final Logger logger = LoggerFactory.getLogger(ProviderCallerBatch.class.getSimpleName());

	public static final String ACCEPT_JSON = "application/json";
	public static final String ACCEPT_XML = "application/xml";

	/**
	 * Passed to each request's debug switch; the no-argument, token and header-map constructors
	 * turn it on.
	 */
	private boolean debug;

	/* 响应内容格式 */
	private String format;
	/* 请求过期时间 */
	private int timeout;
	/* 自动跳转 */
	private boolean redirect;
	/* 是否校验SSL证书 */
	private boolean validssl;
	/* 请求认证Header */
	private String authkey;
	/**
	 * Value of the auth header; while it is null no auth header is sent at all.
	 */
	private String authval;
	/* 附加请求header */
	private Map<String, String> header;
	/* 解析器 */
	private Gson parser;

	public ProviderCallerBatch() {
		this.init(null, null, true);
	}

	public ProviderCallerBatch(String _token) {
		this.init(_token, null, true);
	}

	public ProviderCallerBatch(Map<String, String> _header) {
		this.init(null, _header, true);
	}

	public ProviderCallerBatch(String _token, boolean _debug) {
		this.init(_token, null, _debug);
	}

	public ProviderCallerBatch(Map<String, String> _header, boolean _debug) {
		this.init(null, _header, _debug);
	}

	/**
	 * Shared by all constructors: it sets the defaults (timeout 2000, redirects followed, TLS
	 * certificates checked, auth header name "Authorization", JSON format). A null token or header
	 * map leaves that field null, so no auth header or extra headers go out. The header map is
	 * kept by reference, so later changes to it show up in later requests.
	 */
	private void init(String _token, Map<String, String> _header, boolean _debug) {
		this.parser = new Gson();
		this.timeout = 2000;
		this.redirect = true;
		this.validssl = true;
		this.authkey = "Authorization"; //$NON-NLS-1$
		if (_token != null) {
			this.authval = _token;
		}
		if (_header != null) {
			this.header = _header;
		}
		this.format = ProviderCallerBatch.ACCEPT_JSON;
		this.debug = _debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Only "xml", in any letter case, selects XML; anything else, null included, falls back to
	 * JSON. parse accepts only JSON, so with XML selected every upload ends in a format error.
	 */
	public void setFormat(String format) {
		this.format = "xml".equalsIgnoreCase(format) //$NON-NLS-1$
			? ProviderCallerBatch.ACCEPT_XML : ProviderCallerBatch.ACCEPT_JSON;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}

	public void setValidssl(boolean validssl) {
		this.validssl = validssl;
	}

	public void setAuthkey(String authkey) {
		this.authkey = authkey;
	}

	public void setAuthval(String authval) {
		this.authval = authval;
	}

	/**
	 * The Token, Basic, Digest and Wsse setters put the scheme and a space before the token, e.g.
	 * "abc" becomes "Token abc"; setAuthval stores the value as given.
	 */
	public void setTokenAuth(String token) {
		this.authval = "Token " + token; //$NON-NLS-1$
	}

	public void setBasicAuth(String token) {
		this.authval = "Basic " + token; //$NON-NLS-1$
	}

	public void setDigestAuth(String token) {
		this.authval = "Digest " + token; //$NON-NLS-1$
	}

	public void setWsseAuth(String token) {
		this.authval = "Wsse " + token; //$NON-NLS-1$
	}

	public void clearAuth() {
		this.authval = null;
	}

	/**
	 * Checks run in order: no response or an empty body gives error 258; a non-JSON format gives
	 * 513 after logging the body; a body that Gson maps to null (such as the literal null) or
	 * cannot parse also gives 513. On success the HTTP status is stored on the result, so callers
	 * can tell an HTTP failure from an errcode failure.
	 */
	private T parse(IHttpConn.Response response, Class<T> clazz) throws ZuvException {
		if (response == null || response.content() == null || response.content().isEmpty()) {
			throw new ZuvException("网络请求失败,请稍后重试.", 258);
		}
		int status = response.statusCode();
		String content = response.content();
		logger.debug("status : " + status);
		if (!ProviderCallerBatch.ACCEPT_JSON.equalsIgnoreCase(this.format)) {
			logger.debug("content : " + content);
			throw new ZuvException("格式错误.", 513);
		}
		try {
			T result = this.parser.fromJson(content, clazz);
			if (result == null) {
				throw new ZuvException("格式错误.", 513);
			}
			result.status(status);
			return result;
		} catch (JsonSyntaxException e) {
			logger.error("Format Error : " + e.getMessage());
			throw new ZuvException("格式错误.", 513, e);
		}
	}

	/**
	 * Needs a result whose file() exists, else error 769. The request carries the file as part
	 * "file1" under its own name, then para, the auth header when set, the extra headers, and
	 * Accept and Content-Type taken from format. An IOException while opening the file or sending
	 * becomes error 258.
	 */
	public T upload_put(final String url, final Map<String, Object> para, T resultbatch, final Class<T> clazz)
		throws ZuvException {
		if (resultbatch == null || !resultbatch.file().exists()) {
			throw new ZuvException("文件不存在.", 769);
		}
		IHttpConn.Response response = null;
		try {
			File file = resultbatch.file();
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), new FileInputStream(file)); //$NON-NLS-1$
			if (para != null && !para.isEmpty()) {
				connect = connect.data(para);
			}
			if (this.authval != null) {
				connect = connect.header(this.authkey, this.authval);
			}
			if (this.header != null && this.header.size() > 0) {
				for (Map.Entry<String, String> entry : this.header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", this.format) //$NON-NLS-1$
				.header("Content-Type", this.format + ";charset=utf-8") //$NON-NLS-1$ //$NON-NLS-2$
				.debug(this.debug).timeout(this.timeout).followRedirects(this.redirect).validateTLSCertificates(this.validssl)
				.put();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		// The parsed result is given the local file that was sent, replacing whatever file value
		// the reply mapped in, so each result can be tied back to its source.
		T result = this.parse(response, clazz);
		result.file(resultbatch.file());
		return result;
	}

	/**
	 * Same steps as the single-file upload_put, but the request is sent with POST.
	 */
	public T upload_post(final String url, final Map<String, Object> para, T resultbatch, final Class<T> clazz)
		throws ZuvException {
		if (resultbatch == null || !resultbatch.file().exists()) {
			throw new ZuvException("文件不存在.", 769);
		}
		IHttpConn.Response response = null;
		try {
			File file = resultbatch.file();
			IHttpConn connect = HttpConn.connect(url).data("file1", file.getName(), new FileInputStream(file)); //$NON-NLS-1$
			if (para != null && !para.isEmpty()) {
				connect = connect.data(para);
			}
			if (this.authval != null) {
				connect = connect.header(this.authkey, this.authval);
			}
			if (this.header != null && this.header.size() > 0) {
				for (Map.Entry<String, String> entry : this.header.entrySet()) {
					connect = connect.header(entry.getKey(), entry.getValue());
				}
			}
			response = connect.header("Accept", this.format) //$NON-NLS-1$
				.header("Content-Type", this.format + ";charset=utf-8") //$NON-NLS-1$ //$NON-NLS-2$
				.debug(this.debug).timeout(this.timeout).followRedirects(this.redirect).validateTLSCertificates(this.validssl)
				.post();
		} catch (IOException e) {
			logger.error("Read Error : " + e.getMessage());
			throw new ZuvException("网络请求失败,请稍后重试.", 258, e);
		}
		T result = this.parse(response, clazz);
		result.file(resultbatch.file());
		return result;
	}

	/**
	 * put批量上传
	 * @param url 上传地址
	 * @param para 请求参数
	 * @param results 待上传的文件结果集
	 * @param clazz 类类型
	 * @return 返回列表数据
	 * @throws ZuvException
	 */
	public List<T> upload_put(final String url, final Map<String, Object> para, final T[] results, final Class<T> clazz)
		throws ZuvException {
		// A null or empty array is rejected with error 16 before any thread pool is made.
		if (results == null || results.length == 0) {
			throw new ZuvException("参数错误.", 16);
		}
		// 创建一个线程池
		final ExecutorService executor = Executors.newFixedThreadPool(10);
		// 创建一个批量返回服务Service
		final CompletionService<T> complete = new ExecutorCompletionService<T>(executor);
		// length counts the tasks actually submitted: each missing file is skipped and subtracted,
		// so the take loop waits for exactly that many futures. E.g. 5 entries with 2 missing
		// files gives 3 tasks and 3 takes; without the subtraction take() would block for good.
		int length = results.length;
		// 对文件循环进行上传
		for (final T result : results) {
			if (!result.file().exists()) {
				length--;
				continue;
			}
			/* 提交一个任务到批量返回服务Service */
			complete.submit(new Callable<T>() {
				@Override
				public T call() throws Exception {
					// Calls the single-file upload_put; its ZuvException reaches the loop below as
					// an ExecutionException.
					return ProviderCallerBatch.this.upload_put(url, para, result, clazz);
				}
			});
		}
		// Results are added in the order the uploads finish, not in array order, and failed or
		// null results are left out, so the list can be shorter than the input.
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < length; i++) {
			try {
				// take() blocks until some task finishes. A failed upload only logs and gives up
				// that slot; an interrupt stops the waiting and keeps the thread's interrupt flag.
				Future<T> future = complete.take();
				T result = null;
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
		// Reached after every task has been taken, or on an interrupt; shutdown() cuts off no
		// pending upload. At most 10 uploads run at once.
		executor.shutdown();
		return list;
	}

	/**
	 * post批量上传
	 * @param url 上传地址
	 * @param para 请求参数
	 * @param results 待上传的文件结果集
	 * @param clazz 类类型
	 * @return 返回列表数据
	 * @throws ZuvException
	 */
	public List<T> upload_post(final String url, final Map<String, Object> para, final T[] results, final Class<T> clazz)
		throws ZuvException {
		// As in the put batch, a null or empty array gives error 16.
		if (results == null || results.length == 0) {
			throw new ZuvException("参数错误.", 16);
		}
		// 创建一个线程池
		final ExecutorService executor = Executors.newFixedThreadPool(10);
		// 创建一个批量返回服务Service
		final CompletionService<T> complete = new ExecutorCompletionService<T>(executor);
		// Same count rule as the put batch: skipped missing files are subtracted so the number of
		// take() calls matches the submitted tasks.
		int length = results.length;
		// 对文件循环进行上传
		for (final T result : results) {
			if (!result.file().exists()) {
				length--;
				continue;
			}
			/* 提交一个任务到批量返回服务Service */
			complete.submit(new Callable<T>() {
				@Override
				public T call() throws Exception {
					// Delegates to the single-file upload_post; any exception from it arrives at
					// future.get() wrapped in an ExecutionException.
					return ProviderCallerBatch.this.upload_post(url, para, result, clazz);
				}
			});
		}
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < length; i++) {
			try {
				// Waits for the next finished upload; failures are logged and skipped, and an
				// interrupt ends the wait early with the interrupt flag set again.
				Future<T> future = complete.take();
				T result = null;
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
		// Lets the pool's threads end once the queued uploads are done; it cancels none of them.
		executor.shutdown();
		return list;
	}

}
