/*
 * TestNG class whose three tests only log their own names, each run between per-method hooks that
 * log before and after it.
 */
package cc.zuv.ios;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ProducerExecutor {

	private static final Logger log = LoggerFactory.getLogger(ProducerExecutor.class);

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
	public void stream_produce() {
		log.info("[stream_produce]");
	}
	
	@Test
	public void stream_produce_range() {
		log.info("[stream_produce_range]");
	}
}
