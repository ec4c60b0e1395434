/*
 * Exercises an HTTP client wrapper built on OkHttp through TestNG test methods, each sending one
 * request to a public URL and logging the reply. Synchronous tests chain url, optional mime, data
 * and option calls, then finish with get, post or delete and pass the returned IHttpResponse to
 * debug. Asynchronous tests pass an OHCallBack, schedule a cancel on a Timer, and sleep the test
 * thread so the callback can still run. The native tests drive OkHttpClient directly with
 * hand-built RequestBody objects for comparison. The only shared state is the ohClient field,
 * which is replaced before every test.
 */
package cc.zuv.ios.okhttp;

import cc.zuv.ios.IHttpClient.IHttpCall;
import cc.zuv.ios.IHttpClient.IHttpResponse;
import cc.zuv.ios.okhttp.OHClient.OHCallBack;
import cc.zuv.ios.okhttp.OHClient.OHResponse;
import cc.zuv.ios.producer.InputStreamProducer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class OHClientExecutor {
	/**
	 * Static, so the callbacks and timer tasks running on other threads log through the same
	 * logger.
	 */
	static final Logger log = LoggerFactory.getLogger(OHClientExecutor.class);

	OHClient ohClient;

	/**
	 * TestNG runs this before each test method, so no builder state set by one test carries into
	 * the next.
	 */
	@BeforeMethod
	public void initial() {
		log.info("[initial]");
		this.ohClient = new OHClient();
	}

	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	@Test
	public void exec_get_string() {
		log.info("[exec_get_string]");

		String url = "http://www.baidu.com";
		// The chain ends in get() with no callback, so the request runs synchronously and the
		// response comes back directly.
		IHttpResponse response = this.ohClient.url(url).get();

		this.debug(response);
	}

	@Test
	public void exec_get_object() {
		log.info("[exec_get_object]");

		String url = "http://www.baidu.com";
		IHttpResponse response = this.ohClient.url(url).get();
		// The body is mapped into SysUser only on success, so a failed status never reaches
		// object().
		if (response.success()) {
			SysUser user = response.object(SysUser.class);
			log.info("{}", user);
		}

		this.debug(response);
	}

	@Test
	public void exec_post_string() {
		log.info("[exec_post_string]");

		String url = "http://www.baidu.com";
		String content = "{\"username\":\"lisi\",\"nickname\":\"李四\"}";
		// mime_json is given the charset, while mime in exec_post_mime takes a full content-type
		// string.
		IHttpResponse response = this.ohClient.url(url).mime_json("utf-8").data(content).post();

		this.debug(response);
	}

	@Test
	public void exec_post_mime() {
		log.info("[exec_post_mime]");

		String url = "https://api.github.com/markdown/raw";
		String content = "Releases\n" + "--------\n" + "\n" + " * _1.0_ May 6, 2013\n" + " * _1.1_ June 15, 2013\n"
				+ " * _1.2_ August 11, 2013\n";
		IHttpResponse response = this.ohClient.url(url).mime("text/x-markdown; charset=utf-8").data(content).post();

		this.debug(response);
	}

	@Test
	public void exec_post_json() {
		log.info("[exec_post_json]");

		String url = "http://www.baidu.com";
		IHttpResponse response = this.ohClient.url(url).mime_json("utf-8").data(new SysUser(2)).post();

		this.debug(response);
	}

	@Test
	public void exec_delete() {
		log.info("[exec_delete]");

		String url = "http://www.baidu.com";
		IHttpResponse response = this.ohClient.url(url).delete();

		this.debug(response);
	}

	@Test
	public void exec_file() {
		log.info("[exec_file]");

		String url = "http://www.baidu.com";
		File file = new File("/zuv/tmp/office/中国古代神话体系.doc");
		// No mime is set here, so the content type comes from whatever OHClient applies to a File
		// body.
		IHttpResponse response = this.ohClient.url(url).data(file).post();

		this.debug(response);
	}

	@Test
	public void exec_form() {
		log.info("[exec_form]");

		String url = "http://www.baidu.com";

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", 1);
		data.put("name", "Marlow");

		IHttpResponse response = this.ohClient.url(url).data(data).post();

		this.debug(response);
	}

	@Test
	public void exec_form_file() {
		log.info("[exec_form_file]");

		String url = "http://www.baidu.com";
		File file = new File("/zuv/tmp/office/中国古代神话体系.doc");

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", 1);
		data.put("name", "Marlow");
		// Calling data twice, first with a map and then with a file, adds both to one request, as
		// exec_form and exec_file do alone.
		IHttpResponse response = this.ohClient.url(url).data(data).data(file).post();

		this.debug(response);
	}

	@Test
	public void exec_other() {
		log.info("[exec_other]");

		File cachedir = new File("/tmp");
		// 10 * 1024 * 1024 = 10485760 bytes, a 10 MiB cache limit.
		long cachesize = 10 * 1024 * 1024;

		// A TreeMap keeps one value per key and sorts keys, so of the three Cache-Control puts
		// only the last, no-cache, is passed to header().
		Map<String, String> headers = new TreeMap<String, String>();
		headers.put("Accept", "application/json; charset=");
		headers.put("UserAgent", "Marlow");
		headers.put("Cache-Control", "max-age=9600");
		headers.put("Cache-Control", "only-if-cached");
		headers.put("Cache-Control", "no-cache");
		headers.put("X-ZB-TOKEN", "123");

		String url = "http://www.baidu.com";
		IHttpResponse response = this.ohClient.url(url)
				.cache(cachedir, cachesize)
				.verifier(true)
				.http2(true)
				.ssl(true)
				.header(headers)
				.get();

		this.debug(response);
	}

	@Test
	public void call_get_string_cancel_bycall() {
		log.info("[call_get_string_cancel_bycall]");

		String url = "http://www.baidu.com";
		// Passing an OHCallBack makes get() return an IHttpCall handle at once instead of a
		// response; the callbacks fire later on another thread.
		IHttpCall call = this.ohClient.url(url).data("wd", "Marlow").get(this.ohClient.new OHCallBack() {
			@Override
			public void failure(IOException exception) {
				log.error("failure {}", exception);
			}

			@Override
			public void response(OHResponse response) {
				OHClientExecutor.this.debug(response);
			}
		});

		// The cancel runs on the Timer's own thread 20 * 1000 ms = 20 s after scheduling, using
		// the call handle captured above.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				call.cancel();
			}
		}, 20 * 1000);

		this.holdon();
	}

	@Test
	public void call_get_file_cancel_bytag() {
		log.info("[call_get_file_cancel_bytag]");

		String tag = "tagname";
		String url = "http://www.baidu.com";
		// The tag given here is the key that ohClient.cancel(tag) uses later to find this request,
		// so no call handle is kept.
		this.ohClient.url(url).tag(tag).data("wd", "Marlow").get(this.ohClient.new OHCallBack() {
			@Override
			public void failure(IOException exception) {
				log.error("failure {}", exception);
			}

			@Override
			public void response(OHResponse response) {
				try {
					// The two-argument debug streams the body into the file rather than reading it
					// into a string.
					OHClientExecutor.this.debug(response, "/zuv/tmp/test.txt");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				OHClientExecutor.this.ohClient.cancel(tag);
			}
		}, 20 * 1000);

		this.holdon();
	}

	@Test
	public void native_test_execute() throws IOException {
		log.info("[native_test_execute]");

		String url = "http://www.baidu.com";
		// A 5 second read timeout makes a stalled server fail the call rather than block the test.
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
		Request request = new Request.Builder().url(url).get().build();
		Call call = client.newCall(request);

		// try-with-resources closes the Response, which releases its body and connection.
		try (Response response = call.execute()) {
			log.info("response {}", response.code());
		}
	}

	@Test
	public void native_test_call() {
		log.info("[native_test_call]");

		String url = "http://www.baidu.com";
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
		Request request = new Request.Builder().url(url).get().build();
		Call call = client.newCall(request);

		// enqueue returns at once and runs the callback on OkHttp's dispatcher threads, hence the
		// holdon below.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				log.error("failure", e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				log.info("response {}", response.code());
			}
		});

		this.holdon();
	}

	@Test
	public void native_test_execute_body_file() throws IOException {
		log.info("[native_test_execute_body_file]");

		String url = "http://www.baidu.com";
		// contentLength is not overridden, so OkHttp's default of -1 makes it send the body
		// chunked, without a known length.
		RequestBody body = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/octet-stream");
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				// The file is opened inside writeTo, so each call of writeTo reads from the start
				// and streams in 8 KiB chunks without holding the whole file.
				try (FileInputStream fio = new FileInputStream(new File("/tmp/test.txt"))) {
					byte[] buffer = new byte[8 * 1024];
					int read;
					while ((read = fio.read(buffer)) != -1) {
						sink.write(buffer, 0, read);
					}
				}
			}
		};

		OkHttpClient client = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
		Request request = new Request.Builder().url(url).post(body).build();
		Call call = client.newCall(request);

		try (Response response = call.execute()) {
			log.info("response {}", response.code());
		}
	}

	@Test
	public void native_test_execute_body_stream() throws IOException {
		log.info("[native_test_execute_body_stream]");

		String url = "http://www.baidu.com";
		// The markdown body is produced lazily as OkHttp writes it, one line per number from 2 to
		// 997.
		RequestBody body = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("text/x-markdown; charset=utf-8");
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				sink.writeUtf8("Numbers\n");
				sink.writeUtf8("-------\n");
				for (int i = 2; i <= 997; i++) {
					sink.writeUtf8(String.format(" * %s = %s\n", i, this.factor(i)));
				}
			}

			// Finds the smallest divisor i and recurses on n / i, putting smaller factors later;
			// for 12, i = 2 gives factor(6) + " × 2", factor(6) gives "3 × 2", so the result is "3
			// × 2 × 2".
			private String factor(int n) {
				for (int i = 2; i < n; i++) {
					int x = n / i;
					// Integer division truncates, so x * i equals n only when i divides n exactly.
					if (x * i == n)
						return this.factor(x) + " × " + i;
				}
				// No divisor below n was found, so n is prime and returned as is; 7 gives "7".
				return Integer.toString(n);
			}
		};

		OkHttpClient client = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
		Request request = new Request.Builder().url(url).post(body).build();
		Call call = client.newCall(request);

		try (Response response = call.execute()) {
			log.info("response {}", response.code());
		}
	}

	/**
	 * Logs status, every header by name, then the whole body as a string, which reads the body
	 * fully into memory.
	 */
	final void debug(IHttpResponse response) {
		boolean success = response.success();
		int status = response.status();
		String message = response.message();

		log.info("connect: success-{} status-{} message-{}", success, status, message);

		Set<String> header_names = response.header_names();
		log.info("headers:");
		for (String name : header_names) {
			log.info("header: {}: {}", name, response.header(name));
		}

		String bodystring = response.string();
		log.info("result: {}", bodystring);
	}

	/**
	 * Same as debug above, but on success copies the body stream into filepath and logs the int
	 * that produce returns; on failure the body is left unread.
	 */
	final void debug(IHttpResponse response, String filepath) throws IOException {
		boolean success = response.success();
		int status = response.status();
		String message = response.message();

		log.info("connect: success-{} status-{} message-{}", success, status, message);

		Set<String> header_names = response.header_names();
		log.info("headers:");
		for (String name : header_names) {
			log.info("header: {}: {}", name, response.header(name));
		}

		if (response.success()) {
			int copy = new InputStreamProducer(response.stream()).produce(new File(filepath));
			log.info("result: {}", copy);
		}
	}

	// keeps the test thread alive while asynchronous callbacks run
	private void holdon() {
		try {
			Thread.sleep(20 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An inner, non-static class, so each instance is tied to an OHClientExecutor; it serves as
	 * the target type in exec_get_object and as the JSON payload in exec_post_json.
	 */
	public class SysUser {
		private long id;

		public SysUser(long id) {
			this.id = id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}

		public String toString() {
			return "OHClientExecutor.SysUser(id=" + this.getId() + ")";
		}
	}
}
