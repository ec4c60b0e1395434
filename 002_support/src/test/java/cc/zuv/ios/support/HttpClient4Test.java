/*
 * Runs HttpClient4 and HttpClient4File against two local JDK HttpServers that echo the method,
 * URI, Content-Type and body, so each assertion reads back exactly what the client sent. srv takes
 * the ordinary requests, and proxy, an identical echo server, is reached only through the client's
 * proxy setting. Both servers share one thread pool and are set up once per class, and the
 * teardown stops them and removes the download directory.
 */
package cc.zuv.ios.support;

import static org.testng.Assert.*;

import cc.zuv.ios.support.httpconn.HttpClient4;
import cc.zuv.ios.support.httpconn.HttpClient4File;
import cc.zuv.ios.support.iostream.FileProcessor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class HttpClient4Test {
	private HttpServer srv, proxy;
	/**
	 * A cached pool keeps a handler that sleeps on /slow from holding up other requests;
	 * shutdownNow in down interrupts such a sleeper, which then returns without answering.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();
	private String base;
	private Path dir;

	// Echoes "method|uri|content-type|body"; /redir answers 302, /none 404, /slow answers late.
	private static void echo(HttpExchange ex) throws IOException {
		String p = ex.getRequestURI().getPath();
		if (p.equals("/slow")) {
			// The 3000 ms wait outlasts the 300 ms client timeout used in proxyAndTimeout.
			try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
		}
		// An absent Content-Type is printed as the text "null", which the download test expects.
		byte[] b = (ex.getRequestMethod() + "|" + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
				+ "|" + new String(FileProcessor.toBytes(ex.getRequestBody()), "UTF-8")).getBytes("UTF-8");
		if (p.equals("/redir")) ex.getResponseHeaders().add("Location", "/to");
		boolean head = ex.getRequestMethod().equals("HEAD");
		// For HEAD the length -1 tells HttpServer that no body follows, so none is written;
		// otherwise the exact length is announced.
		ex.sendResponseHeaders(p.equals("/redir") ? 302 : p.equals("/none") ? 404 : 200, head ? -1 : b.length);
		if (!head) ex.getResponseBody().write(b);
		ex.close();
	}

	private HttpServer start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back later from getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", HttpClient4Test::echo);
		s.setExecutor(pool);
		s.start();
		return s;
	}

	@BeforeClass
	public void up() throws IOException {
		srv = start();
		proxy = start();
		base = "http://127.0.0.1:" + srv.getAddress().getPort();
		dir = Files.createTempDirectory("hc4");
	}

	@AfterClass(alwaysRun = true)
	public void down() throws IOException {
		srv.stop(0);
		proxy.stop(0);
		pool.shutdownNow();
		// Files.delete fails on a non-empty directory, so the files created directly in it go
		// first.
		for (File f : dir.toFile().listFiles()) f.delete();
		Files.delete(dir);
	}

	@Test
	public void verbs() throws IOException {
		String form = "application/x-www-form-urlencoded";
		// GET puts the data after the existing x=1 in the query, form-encoded so the space becomes
		// '+'; the body stays empty, but the form Content-Type is still sent.
		assertEquals(HttpClient4.connect(base + "/g?x=1").data("a", "1 2").get().content(), "GET|/g?x=1&a=1+2|" + form + "|");
		// The form body is percent-encoded as UTF-8: the one CJK character becomes its three
		// bytes.
		assertEquals(HttpClient4.connect(base + "/f").data("a", "1").data("b", "\u4e2d").post().content(),
				"POST|/f|" + form + "|a=1&b=%E4%B8%AD");
		// A single string is sent unchanged as the body and typed application/json.
		assertEquals(HttpClient4.connect(base + "/j").data("{\"a\":1}").post().content(), "POST|/j|application/json|{\"a\":1}");
		assertEquals(HttpClient4.connect(base + "/p").data("a", "1").put().content(), "PUT|/p|" + form + "|a=1");
		// DELETE carries its data in the query, like GET.
		assertEquals(HttpClient4.connect(base + "/d").data("a", "1").delete().content(), "DELETE|/d?a=1|" + form + "|");
		HttpClient4.Response head = HttpClient4.connect(base + "/h").head();
		assertEquals(head.status(), 200);
		assertNull(head.location());
		assertEquals(head.content(), "");
		// The 302 is returned rather than followed: status and Location are available, and the
		// content is empty even though echo wrote a body.
		HttpClient4.Response redir = HttpClient4.connect(base + "/redir").post();
		assertEquals(redir.status(), 302);
		assertEquals(redir.location(), "/to");
		assertEquals(redir.contentAsBytes().length, 0);
	}

	@Test
	public void multipart() throws IOException {
		File f = dir.resolve("up.txt").toFile();
		Files.write(f.toPath(), "file-body".getBytes());
		String s = HttpClient4.connect(base + "/m").data("n", "v").data("f", f).post().content();
		assertTrue(s.startsWith("POST|/m|multipart/form-data; boundary="), s);
		// A text field gets a UTF-8 text/plain type and 8bit encoding, with CRLF line ends
		// throughout.
		assertTrue(s.contains("name=\"n\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\nv\r\n"), s);
		// The file part's filename is the part name "f", not the file's own name.
		assertTrue(s.contains("name=\"f\"; filename=\"f\"\r\nContent-Type: application/octet-stream"), s);
		assertTrue(s.contains("binary\r\n\r\nfile-body\r\n"), s);
	}

	@Test
	public void proxyAndTimeout() throws IOException {
		assertThrows(SocketTimeoutException.class, () -> HttpClient4.connect(base + "/slow").timeout(300).get());
		// nothing listens on port 1: only the proxy is reached, and it gets the absolute URI
		String s = HttpClient4.connect("http://127.0.0.1:1/x?q=1").proxy("127.0.0.1", proxy.getAddress().getPort()).get().content();
		// Seeing the absolute URI shows the request went out in proxy form; port 1 itself was
		// never contacted.
		assertEquals(s, "GET|http://127.0.0.1:1/x?q=1|application/x-www-form-urlencoded|");
	}

	@Test
	public void download() throws IOException {
		RecListener l = new RecListener();
		File dst = dir.resolve("dl.txt").toFile();
		// dst starts with 5000 zero bytes, so the content check below shows that the old content
		// is replaced, not overwritten only at its start.
		Files.write(dst.toPath(), new byte[5000]);
		File got = new HttpClient4File().file(base + "/dl", dst, l);
		assertEquals(new String(Files.readAllBytes(got.toPath()), "UTF-8"), "GET|/dl|null|");
		// "GET|/dl|null|" is 13 bytes; onLength gets that Content-Length, and the last progress
		// call gets the same total.
		assertEquals(l.length, 13);
		assertEquals(l.last, 13);
		assertTrue(l.finished);
		assertNull(l.error);
		// A refused connection returns null and reports to the same listener, whose error was
		// still null.
		assertNull(new HttpClient4File().file("http://127.0.0.1:1/x", dst, l));
		assertNotNull(l.error);
		RecListener e = new RecListener();
		assertNull(new HttpClient4File().file(base + "/none", dst, e));
		assertNotNull(e.error);
		// Neither failed attempt changed what the first download wrote.
		assertEquals(new String(Files.readAllBytes(got.toPath()), "UTF-8"), "GET|/dl|null|");
	}
}
