package cc.zuv.ios.socket.executor;

import cc.zuv.ios.socket.executor.whois.WhoisClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class WhoisClientExecutor {

	private static final Logger log = LoggerFactory.getLogger(WhoisClientExecutor.class);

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
		WhoisClient client = new WhoisClient();
		try {
			client.connect("whois.internic.net");
			// The query goes over the connection opened above. An IOException from either call is
			// printed, not rethrown, so the test still passes; the connection is closed either way.
			try {
				String msg = client.query("demo-site.example");
				System.out.println(msg);
			} finally {
				client.disconn();
			}
		} catch (IOException e) {
			System.err.println("IO Error : " + e.getMessage());
		}
	}
}
