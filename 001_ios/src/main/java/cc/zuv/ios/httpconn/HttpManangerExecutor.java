/*
 * TestNG tests that build an HttpManager with conn, set options, choose either a download into a
 * directory or an upload of a file, and then call submit, whose boolean result is logged. In every
 * test the builder calls come before submit, and each test builds its own manager.
 */
package cc.zuv.ios.httpconn;

import cc.zuv.ios.httpconn.manager.HttpManager;
import cc.zuv.ios.httpconn.manager.IHttpManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class HttpManangerExecutor {

	private static final Logger log = LoggerFactory.getLogger(HttpManangerExecutor.class);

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
	public void download_blockable() {
		log.info("[download_blockable]");

		String url = "https://mirrors.tuna.tsinghua.edu.cn/apache/httpd/httpd-2.4.39.tar.gz";

		// The three download tests fetch the same archive and differ only in setup: this one
		// passes a count of 4 to conn, download_resumable calls resumable(true), and
		// download_constant does neither.
		int num = 4;
		// download receives a directory here, not the path of a target file.
		File file = new File("/zuv/tmp");
		IHttpManager httpman = HttpManager.conn(url, num)
				.download(file);
		boolean submit = httpman.submit();
		log.info("submit {}", submit);
	}

	@Test
	public void download_resumable() {
		log.info("[download_resumable]");

		String url = "https://mirrors.tuna.tsinghua.edu.cn/apache/httpd/httpd-2.4.39.tar.gz";

		File file = new File("/zuv/tmp");
		IHttpManager httpman = HttpManager.conn(url)
				.resumable(true).download(file);
		boolean submit = httpman.submit();
		log.info("submit {}", submit);
	}

	@Test
	public void download_constant() {
		log.info("[download_constant]");

		String url = "https://mirrors.tuna.tsinghua.edu.cn/apache/httpd/httpd-2.4.39.tar.gz";

		File file = new File("/zuv/tmp");
		IHttpManager httpman = HttpManager.conn(url)
				.download(file);
		boolean submit = httpman.submit();
		log.info("submit {}", submit);
	}

	@Test
	public void upload() {
		log.info("[upload]");
		String url = "https://localhost:9807/api/v2/files/consumable";

		File file = new File("/zuv/tmp/httpd-2.4.39.tar.gz");
		IHttpManager httpman = HttpManager.conn(url)
				.blocknum(2).upload(file);
		boolean submit = httpman.submit();

		log.info("submit {}", submit);
	}
}
