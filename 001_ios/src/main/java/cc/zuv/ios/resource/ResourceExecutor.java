/*
 * Builds one Spring Resource per test, from a classpath name, file path, URL, byte array or open
 * stream, and logs what exists() reports. TestNG calls initial before and destroy after every test
 * method, bracketing each test's log output.
 */
package cc.zuv.ios.resource;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ResourceExecutor {

	private static final Logger log = LoggerFactory.getLogger(ResourceExecutor.class);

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
	public void testClassPathResource() {
		log.info("[testClassPathResource]");
		// exists() is true only if log4j.properties is found on the classpath.
		Resource resource = new ClassPathResource("log4j.properties");
		log.info("exists : {}", resource.exists());
	}

	@Test
	public void testFileSystemResource() {
		log.info("[testFileSystemResource]");
		// A missing file makes exists() return false rather than throw.
		Resource resource = new FileSystemResource("/zuv/tmp/test.txt");
		log.info("exists : {}", resource.exists());
	}

	@Test
	public void testUrlResource() throws MalformedURLException {
		log.info("[testUrlResource]");
		// exists() on an http URL may contact the network, so its result depends on connectivity.
		Resource resource = new UrlResource("http://www.baidu.com");
		log.info("exists : {}", resource.exists());
	}

	@Test
	public void testByteArrayResource() {
		log.info("[testByteArrayResource]");
		Resource resource = new ByteArrayResource("Hello".getBytes());
		log.info("exists : {}", resource.exists());
	}

	@Test
	public void testInputStreamResource() throws IOException {
		log.info("[testInputStreamResource]");
		// The constructor throws if the file is missing, failing the test before a resource is
		// built; try-with-resources closes the stream.
		try (FileInputStream stream = new FileInputStream("/zuv/tmp/test.txt")) {
			Resource resource = new InputStreamResource(stream);
			log.info("exists : {}", resource.exists());
		}
	}
}
