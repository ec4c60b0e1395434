/*
 * Five TestNG methods each build one kind of Spring Resource (classpath, file system, URL, byte
 * array and input stream) and log whether it reports that it exists. The tests share no state
 * beyond the static logger, so they can run in any order. The before and after hooks only log
 * around every method.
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

/**
 * ResourceExecutor
 * 
 * description : Spring - Resource
 * 
 */
public class SpringResourceExecutor {

	private static final Logger log = LoggerFactory.getLogger(SpringResourceExecutor.class);

	/**
	 * initial
	 */
	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	/**
	 * out of service
	 */
	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	/**
	 * test
	 */
	@Test
	public void test() {
		log.info("[test]");
	}

	// ===============================================================================

	/**
	 * ClassPathResource
	 */
	@Test
	public void testClassPathResource() {
		log.info("[testClassPathResource]");
		// The name is resolved against the classpath, so exists() is true only when
		// log4j.properties is found there.
		Resource resource = new ClassPathResource("log4j.properties");
		log.info("exists : {}", resource.exists());
	}

	/**
	 * FileSystemResource
	 */
	@Test
	public void testFileSystemResource() {
		log.info("[testFileSystemResource]");
		// The absolute path on the local file system is used as given; a missing file makes
		// exists() false instead of throwing.
		Resource resource = new FileSystemResource("/zuv/tmp/test.txt");
		log.info("exists : {}", resource.exists());
	}

	/**
	 * UrlResource
	 * 
	 * @throws MalformedURLException
	 */
	@Test
	public void testUrlResource() throws MalformedURLException {
		log.info("[testUrlResource]");
		// For an http URL, exists() may have to contact the host, so this result depends on
		// network access.
		Resource resource = new UrlResource("http://www.baidu.com");
		log.info("exists : {}", resource.exists());
	}

	/**
	 * ByteArrayResource
	 */
	@Test
	public void testByteArrayResource() {
		log.info("[testByteArrayResource]");
		// The bytes are held in memory, so exists() does not depend on their content.
		Resource resource = new ByteArrayResource("Hello".getBytes());
		log.info("exists : {}", resource.exists());
	}

	/**
	 * InputStreamResource
	 * 
	 * @throws IOException
	 */
	@Test
	public void testInputStreamResource() throws IOException {
		log.info("[testInputStreamResource]");
		// The stream is closed by try-with-resources after the check. FileInputStream throws when
		// the file is missing, so this test fails instead of logging false.
		try (FileInputStream stream = new FileInputStream("/zuv/tmp/test.txt")) {
			Resource resource = new InputStreamResource(stream);
			log.info("exists : {}", resource.exists());
		}
	}

}
