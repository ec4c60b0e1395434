/*
 * A DefaultResourceLoader turns a URL string into a Resource, the test logs whether that Resource
 * is a UrlResource, and then copies its content into a local file.
 */
package cc.zuv.ios.resource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.UrlResource;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * ResourceLoaderExecutor
 * 
 * description : Resource Loader
 * 
 */
public class SpringResourceLoaderExecutor {

	private static final Logger log = LoggerFactory.getLogger(SpringResourceLoaderExecutor.class);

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

	@Test
	public void test() throws IOException {
		log.info("[test]");
		ResourceLoader loader = new DefaultResourceLoader();
		// A location with a URL scheme such as http: gives a URL-based resource rather than a
		// classpath one.
		Resource resource = loader.getResource("http://www.baidu.com");
		log.info("{}", resource instanceof UrlResource);
		// The input is opened first, then the output file is created or truncated, and both are
		// closed even when the copy fails.
		try (InputStream input = resource.getInputStream();
				FileOutputStream output = new FileOutputStream("/zuv/tmp/tt.txt")) {
			IOUtils.copy(input, output);
		}
	}

}
