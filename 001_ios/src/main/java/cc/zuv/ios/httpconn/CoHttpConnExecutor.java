/*
 * TestNG class that drives the fluent HttpConn client against remote hosts and logs what comes
 * back. Each test starts a builder with HttpConn.conn and chains options such as debug,
 * followRedirects, ssl, cookie, compress, listen and data. It then ends with a verb call (get,
 * post, put, delete, head, option, patch) that returns an IHttpRes, whose status, body or headers
 * are logged or whose content is written to a local file. Two listener fields are shared by the
 * listener and download tests. The resumable pair sends a file hash together with a block count
 * and byte ranges.
 */
package cc.zuv.ios.httpconn;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.httpconn.httpco.HttpConn;
import cc.zuv.ios.listener.IFileProgressListener;
import cc.zuv.lang.NumberUtils;
import cc.zuv.utility.CodecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class CoHttpConnExecutor {

	private static final Logger log = LoggerFactory.getLogger(CoHttpConnExecutor.class);

	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	@Test
	public void test() {
		log.info("[test]");
	}

	@Test
	public void exec_consist_cookie() {
		log.info("[exec_consist_cookie]");

		String url = "http://www.baidu.com";
		// The first GET only collects cookies, which are then handed to the second builder through
		// cookie().
		IHttpRes res = HttpConn.conn(url).debug(true).get();

		Map<String, String> cookies = res.cookies();

		IHttpRes resnext = HttpConn.conn(url).cookie(cookies).debug(true).get();
		log.info("{} {}", resnext.status(), resnext.string());
	}

	@Test
	public void exec_consist_redirect() {
		log.info("[exec_consist_cookie]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true)
				.followRedirects(true)
				.data(new String[] { "username", "rowan", "password", "PASSWORD_PLACEHOLDER" })
				.post();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_head_date() {
		log.info("[exec_head_date]");

		String url = "https://static.edu.example/fonts/001.js";
		// HEAD is used, so this test and exec_head log only header accessors and never the body;
		// the two differ only in which headers they read.
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.followRedirects(true)
				.ssl(true)
				.head();

		log.info("{}", res.status());
		log.info("HEAD: \r\n");
		log.info("contenttype : " + res.content_type());
		log.info("contentlength : " + res.content_length());
		log.info("expires : " + res.expires());
		log.info("date : " + res.date());
		log.info("last_modified : " + res.last_modified());
	}

	@Test
	public void exec_head() {
		log.info("[exec_head]");

		String url = "https://static.edu.example/fonts/001.js";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.followRedirects(true)
				.ssl(true)
				.head();

		log.info("{}", res.status());
		log.info("HEAD: \r\n");
		log.info("contenttype : " + res.content_type());
		log.info("contentlength : " + res.content_length());
		log.info("contentdisposition : " + res.content_dispositon());
		log.info("supportranges : " + res.support_range());
		log.info("contentdisfile : " + res.content_disfilename());
	}

	@Test
	public void exec_delete() {
		log.info("[exec_delete]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true).delete();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_post() {
		log.info("[exec_post]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true).data("user", "Rowan").post();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_put() {
		log.info("[exec_put]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true).data("user", "Rowan").put();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_option() {
		log.info("[exec_option]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true).option();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_patch() {
		log.info("[exec_patch]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url).debug(true).patch();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_get() {
		log.info("[exec_get]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.accept_json().mime_json("utf-8").get();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_post_raw_string() {
		log.info("[exec_post_raw_string]");

		String url = "http://www.baidu.com";
		// data is called with one string argument here, against two in exec_post and an entity
		// object in exec_post_raw_object.
		IHttpRes res = HttpConn.conn(url).debug(true).data("{\"message\":\"success\"}").post();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_post_raw_object() {
		log.info("[exec_post_raw_object]");

		String url = "http://www.baidu.com";
		EntityUser entity = new EntityUser(1l, "Rowan", "张三");
		IHttpRes res = HttpConn.conn(url).debug(true).data(entity).post();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_get_ssl_string() {
		log.info("[exec_get_ssl_string]");

		String url = "https://www.baidu.com";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.ssl(true)
				.get();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_get_redirect() {
		log.info("[exec_get_redirect]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.followRedirects(true)
				.get();
		log.info("{} {}", res.status(), res.string());

		// Same URL with followRedirects(false); this time location() is logged instead of the
		// body.
		IHttpRes res2 = HttpConn.conn(url)
				.debug(true)
				.followRedirects(false)
				.get();
		log.info("{} {}", res2.status(), res2.location());
	}

	@Test
	public void exec_get_gzip_string() throws MalformedURLException {
		log.info("[exec_get_gzip_string]");

		URL url = new URL("http://www.baidu.com");

		String result = HttpConn.conn(url)
				.debug(true)
				.compress("gzip")
				.get().string();

		log.info("result {}", result);
	}

	@Test
	public void exec_download_gzip_file() throws MalformedURLException {
		log.info("[exec_download_gzip_file]");

		URL url = new URL("http://www.baidu.com/img/bd_logo1.png");
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.compress("gzip")
				.get();

		// The content is written to disk only when success() returns true; otherwise the test ends
		// without writing anything.
		if (res.success()) {
			File localfile = new File("/zuv/tmp/bd_logo1.png");
			// No progress listener is given here, while exec_download_listener_file passes
			// filelistener in the same position.
			res.file(localfile, null);
		}
	}

	/**
	 * Shared listener that logs each request event with its URL; the error callback logs the URL
	 * but not the message or throwable.
	 */
	IHttpListener httplistener = new IHttpListener() {

		@Override
		public void start(String url) {
			log.info("HTTP-START : {}", url);
		}

		@Override
		public void length(String url, long length) {
			log.info("HTTP-LENGTH : {} {}", url, length);
		}

		@Override
		public void finish(String url) {
			log.info("HTTP-FINISH : {}", url);
		}

		@Override
		public void error(String url, String message, Throwable throwable) {
			log.info("HTTP-ERROR : {}", url);
		}

		@Override
		public void cancel(String url) {
			log.info("HTTP-CANCEL : {}", url);
		}
	};

	/**
	 * One instance serves every download test that passes it, so a later start() overwrites the
	 * total left by an earlier download.
	 */
	IFileProgressListener filelistener = new IFileProgressListener() {
		// Total taken from the last start() call and passed with each progress value to
		// NumberUtils.accuracy; before any start() it is 0.
		private long length;

		@Override
		public void start(long length) {
			log.info("FILE-START : {}", length);
			this.length = length;
		}

		@Override
		public void finish() {
			log.info("FILE-FINISH");
		}

		@Override
		public void progress(long progress) {
			String percent = NumberUtils.accuracy(progress, length, 2);
			log.info("FILE-PROGRESS : {} ({})", percent, progress);
		}

		@Override
		public void error(String message, Throwable throwable) {
			log.info("FILE-ERROR");
		}
	};

	@Test
	public void exec_get_listener_string() {
		log.info("[exec_get_listener_string]");

		String url = "http://www.baidu.com";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.listen(httplistener)
				.get();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_download_listener_file() {
		log.info("[exec_download_listener_file]");

		String url = "http://www.baidu.com/img/bd_logo1.png";
		IHttpRes res = HttpConn.conn(url)
				.debug(true)
				.followRedirects(true)
				.listen(httplistener)
				.get();

		if (res.success()) {
			File localfile = new File("/zuv/tmp/bd_logo1.png");
			res.file(localfile, filelistener);
		}
	}

	@Test
	public void exec_download_marks_file() throws MalformedURLException {
		log.info("[exec_download_marks_file]");

		URL url = new URL("http://www.baidu.com/img/bd_logo1.png");
		// getBytes() with no argument encodes with the platform default charset.
		byte[] marks = "01".getBytes();
		IHttpRes res = HttpConn.conn(url).debug(true).get();

		if (res.success()) {
			File localfile = new File("/zuv/tmp/bd_logo2.png");
			res.file(localfile, filelistener, marks);
		}
	}

	@Test
	public void exec_upload_file() {
		log.info("[exec_upload_file]");

		String url = "http://www.baidu.com";
		File file = new File("/zuv/tmp/text/test.txt");
		// A File and a named field are both added to one GET; exec_upload_files passes an array of
		// two files the same way.
		IHttpRes res = HttpConn.conn(url).debug(true).data(file).data("bucketkey", "common").get();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_upload_files() {
		log.info("[exec_upload_files]");

		String url = "http://www.baidu.com";
		File[] files = new File[] {
				new File("/zuv/tmp/text/test.txt"), new File("/zuv/tmp/text/string.txt")
		};
		IHttpRes res = HttpConn.conn(url).debug(true).data(files).data("bucketkey", "common").get();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_upload_stream() throws IOException {
		log.info("[exec_upload_stream]");

		String url = "http://www.baidu.com";
		// Opened before the try so that the finally block only runs for a stream that exists; a
		// missing file makes the constructor throw FileNotFoundException, and then there is
		// nothing to close.
		FileInputStream is = new FileInputStream(new File("/zuv/tmp/0113.jpg"));

		try {
			IHttpRes res = HttpConn.conn(url).debug(true)
					.data("file", "0113.jpg", is)
					.data("bucketkey", "common").get();

			log.info("{} {}", res.status(), res.string());
		} finally {
			// The stream is closed once the request and the logging of its response have ended,
			// also when either of them threw.
			Resourcer.closeQuietly(is);
		}
	}

	@Test
	public void exec_upload_resumable_init() {
		log.info("[exec_upload_resumable_init]");

		String url = "http://www.baidu.com";
		File file = new File("/zuv/tmp/0113.jpg");
		// The value from CodecUtils.sha1, the size, the last-modified time and the block count go
		// out together in one PUT, and exec_upload_resumable_post reuses the same hash and block
		// count. For a missing file, File.length() and lastModified() both return 0.
		String hash = CodecUtils.sha1(file);
		long size = file.length();
		long date = file.lastModified();
		int blocknum = 2;

		IHttpRes res = HttpConn.conn(url)
				.data("filename", file.getName())
				.data("verhash", hash)
				.data("blocknum", blocknum)
				.data("filesize", size)
				.data("filestamp", date)
				.followRedirects(true)
				.ssl(true)
				.debug(true)
				.put();

		log.info("{} {}", res.status(), res.string());
	}

	@Test
	public void exec_upload_resumable_post() throws FileNotFoundException {
		log.info("[exec_upload_resumable_post]");

		String url = "http://www.baidu.com";
		File file = new File("/zuv/tmp/0113.jpg");
		String hash = CodecUtils.sha1(file);
		long size = file.length();
		int blocknum = 2;
		int blockid = 0;

		// byte range of this block; the last block takes the remainder
		long blocksize = size / blocknum;
		// Example: size 1001 with blocknum 2 gives blocksize 500, so block 0 spans 0 to 499 and
		// block 1 spans 500 to 1000, taking the extra byte; blockid * blocksize is computed as
		// long because blocksize is long.
		long startpos = blockid * blocksize;
		// When size is below blocknum, blocksize is 0 and a block that is not the last gets
		// finishpos -1, so the length sent below is 0; with size 1 and block 0 of 2 that is start
		// 0 and finish -1.
		long finishpos = (blockid == blocknum - 1) ? (size - 1) : ((blockid + 1) * blocksize - 1);

		FileInputStream is = new FileInputStream(file);

		try {
			// The file part gets startpos and finishpos - startpos + 1 as its last two arguments,
			// which is 500 bytes for block 0 of a 1001-byte file.
			IHttpRes res = HttpConn.conn(url)
					.data("verhash", hash)
					.data("blockid", blockid)
					.data("startpos", startpos)
					.data("finishpos", finishpos)
					.data("file", file.getName(), is, startpos, finishpos - startpos + 1)
					.followRedirects(true)
					.ssl(true)
					.debug(true)
					.post();

			log.info("{} {}", res.status(), res.string());
		} finally {
			Resourcer.closeQuietly(is);
		}
	}
}
