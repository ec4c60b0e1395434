/*
 * Resolves an http location through DefaultResourceLoader, checks its resource type, and copies
 * the fetched body into a local file.
 */
package cc.zuv.ios.resource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

public class ResourceLoaderExecutor {

	private static final Logger log = LoggerFactory.getLogger(ResourceLoaderExecutor.class);

	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	@Test
	public void test() throws IOException {
		log.info("[test]");
		ResourceLoader loader = new DefaultResourceLoader();
		// A location with a URL scheme such as http is turned into a UrlResource, so the next line
		// logs true.
		Resource resource = loader.getResource("http://www.baidu.com");
		log.info("{}", resource instanceof UrlResource);
		// Both streams close when the block ends, even if opening the output file or the copy
		// fails.
		try (InputStream in = resource.getInputStream();
				OutputStream out = new FileOutputStream("/zuv/tmp/tt.txt")) {
			IOUtils.copy(in, out);
		}
	}
}
