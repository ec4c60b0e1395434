/*
 * Runs one set of cases against both IHttpConn implementations. The conns provider supplies each
 * as a function from URL to a new connection, so every request gets its own. The cases reach
 * LocalServer through its helpers as they are used here: url builds an address, last is the most
 * recent recorded request and body its text, seen lists the requests received, hold is a latch
 * released after the /slow requests are cancelled, and N and DATA are the size and bytes /file
 * serves. Where the two clients are expected to differ, a check on the concrete class picks the
 * value.
 */
package cc.zuv.ios.httpconn;

import static org.testng.Assert.*;

import cc.zuv.ios.Producer;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.httpco.HttpConn;
import cc.zuv.ios.httpconn.httpok.OkHttpConn;
import cc.zuv.ios.listener.IFileProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.google.gson.JsonSyntaxException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/** httpco.HttpConn and httpok.OkHttpConn, with their HttpRes and OkHttpRes, run through the same cases. */
public class HttpConnTest extends LocalServer {

	@DataProvider
	public Object[][] conns() {
		Function<String, IHttpConn> co = HttpConn::conn, ok = OkHttpConn::conn;
		return new Object[][] { { co }, { ok } };
	}

	@Test(dataProvider = "conns")
	public void methods(Function<String, IHttpConn> c) {
		String u = url("/echo");
		assertEquals(c.apply(u).get().string(), "ok");
		assertEquals(last.getMethod(), "GET");
		c.apply(u).data("a", "1").post();
		assertEquals(last.getMethod() + body(), "POSTa=1");
		c.apply(u).post();
		assertEquals(last.getMethod() + body(), "POST");
		c.apply(u).data("a", "1").put();
		assertEquals(last.getMethod() + body(), "PUTa=1");
		c.apply(u).data("a", "1").patch();
		// Either a real PATCH or a POST carrying X-HTTP-Method-Override passes, which matches the
		// PATCH:POST action in HttpRulesTest.
		assertTrue("PATCH".equals(last.getMethod()) || "PATCH".equals(last.getHeader("X-HTTP-Method-Override")));
		c.apply(u).delete();
		assertEquals(last.getMethod(), "DELETE");
		// HEAD and OPTIONS have no response body to read, so only the status is checked.
		assertEquals(c.apply(u).head().status(), 200);
		assertEquals(last.getMethod(), "HEAD");
		assertEquals(c.apply(u).option().status(), 200);
		assertEquals(last.getMethod(), "OPTIONS");
	}

	@Test(dataProvider = "conns")
	public void bodies(Function<String, IHttpConn> c) throws Exception {
		// On GET the data joins the existing query with &, and the space is form-encoded as +.
		c.apply(url("/echo?x=1")).data("q", "a b").get();
		assertEquals(last.getPath(), "/echo?x=1&q=a+b");
		c.apply(url("/echo")).data("a", "1", "b", "2").post();
		assertEquals(body(), "a=1&b=2");
		assertTrue(last.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
		c.apply(url("/echo")).data("{\"k\":1}").mime_json("utf-8").post();
		assertEquals(body(), "{\"k\":1}");
		assertEquals(last.getHeaders().values("Content-Type").size(), 1);
		c.apply(url("/echo")).data("{\"k\":2}").post();
		assertEquals(body() + last.getHeader("Content-Type"), "{\"k\":2}application/json; charset=utf-8");
		c.apply(url("/echo")).data("中文").mime_text("GBK").post();
		assertEquals(last.getBody().readByteArray(), "中文".getBytes("GBK"));
		File f = new File(dir, "f.txt");
		Files.write(f.toPath(), "filedata".getBytes());
		c.apply(url("/echo")).data(f).mime("text/x-f").post();
		assertEquals(body() + last.getHeaders().values("Content-Type"), "filedata[text/x-f]");
		// Fields plus a file switch the body to multipart/form-data, with each part naming its
		// field or filename and placing its content between a blank line and CRLF.
		c.apply(url("/echo")).data("a", "1").data(f).post();
		String b = body();
		assertTrue(last.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(b.contains("name=\"a\"\r\n") && b.contains("filename=\"f.txt\"") && b.contains("\r\n\r\nfiledata\r\n"), b);
		// okhttp sends the parts again after the 401, and must send the same bytes
		c.apply(url("/auth")).authorize_basic("u", "p").data("s", "s.bin", new ByteArrayInputStream("0123456789".getBytes()), 2, 3)
				.data("t", "t.bin", new ByteArrayInputStream("tt".getBytes())).post();
		b = body();
		assertTrue(b.contains("name=\"s\"; filename=\"s.bin\"") && b.contains("\r\n\r\n234\r\n") && b.contains("\r\n\r\ntt\r\n"), b);
	}

	@Test(dataProvider = "conns")
	public void redirect_gzip_range(Function<String, IHttpConn> c) {
		IHttpRes res = c.apply(url("/redir/2")).followRedirects(true).get();
		assertEquals(res.string(), "end");
		assertEquals(res.cookie("rc"), "1");
		assertEquals(c.apply(url("/gzip")).get().string(), "zipped");
		// The body decodes to "zipped" both with default negotiation and when compress("gzip")
		// asks for it.
		assertEquals(c.apply(url("/gzip")).compress("gzip").get().string(), "zipped");
		// range(10, 19) is inclusive at both ends: ten bytes, DATA[10] to DATA[19], in a 206
		// response.
		res = c.apply(url("/file")).range(10, 19).get();
		assertEquals(res.status(), 206);
		assertEquals(res.content_range(), "bytes 10-19/" + N);
		assertEquals(res.bytes(), Arrays.copyOfRange(DATA, 10, 20));
	}

	@Test(dataProvider = "conns")
	public void redirect_limit(Function<String, IHttpConn> c) {
		int before = seen.size();
		assertThrows(HttpClientException.class, () -> c.apply(url("/loop")).followRedirects(true).get());
		// HttpConn refuses the 21st request (its response would be the 20th redirect); okhttp sends it
		assertEquals(seen.size() - before, c.apply("http://x/") instanceof HttpConn ? 20 : 21);
	}

	@Test(dataProvider = "conns")
	public void status_listener_auth(Function<String, IHttpConn> c) {
		List<String> ev = new CopyOnWriteArrayList<>();
		IHttpListener l = new IHttpListener() {
			public void start(String f) { ev.add("start"); }
			public void length(String f, long total) { ev.add("length"); }
			public void finish(String f) { ev.add("finish"); }
			public void error(String f, String d, Throwable e) { ev.add("error"); }
			public void cancel(String f) { ev.add("cancel"); }
		};
		c.apply(url("/echo")).listen(l).get();
		// A success reports start, length and finish once each, in that order, and no error.
		assertEquals(ev, Arrays.asList("start", "length", "finish"));
		ev.clear();
		assertThrows(HttpClientException.class, () -> c.apply(url("/404")).listen(l).get());
		assertEquals(ev.get(0), "start");
		assertTrue(ev.contains("error"));
		// ignoreHttpErrors(true) returns the 404 response with its body instead of throwing.
		IHttpRes res = c.apply(url("/404")).ignoreHttpErrors(true).get();
		assertEquals(res.status() + res.string(), "404nope");
		assertEquals(c.apply(url("/auth")).authorize_basic("u", "p").get().string(), "ok");
	}

	@Test(dataProvider = "conns")
	public void async_and_cancel(Function<String, IHttpConn> c) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		IHttpRes[] got = new IHttpRes[1];
		// The callback runs off the test thread, so the latch is how the test waits for it.
		c.apply(url("/echo")).get(r -> { got[0] = r; done.countDown(); });
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(got[0].string(), "ok");
		got[0] = null;
		hold = new CountDownLatch(1);
		IHttpCall call = c.apply(url("/slow")).get(r -> got[0] = r);
		Thread.sleep(200);
		call.cancel();
		if (c.apply("http://x/") instanceof OkHttpConn) {
			IHttpConn t = c.apply(url("/slow")).tag("t");
			t.get(r -> got[0] = r);
			Thread.sleep(200);
			t.cancel("t");
		}
		hold.countDown();
		Thread.sleep(300);
		// After the release and a pause got[0] is still null, so a cancelled call delivers no
		// response to its callback.
		assertNull(got[0]);
		// a request that fails still answers the callback
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ss.close();
		CountDownLatch failed = new CountDownLatch(1);
		c.apply("http://127.0.0.1:" + ss.getLocalPort() + "/").get(r -> { got[0] = r; failed.countDown(); });
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		// The latch counted down yet got[0] is null, so a failed request answers the callback with
		// null.
		assertNull(got[0]);
	}

	@Test
	public void okhttp_object_proxy() throws Exception {
		// object() on a body that is no JSON still frees the connection for the next request
		IHttpConn j = OkHttpConn.conn(url("/file"));
		IHttpRes res = j.get();
		assertThrows(JsonSyntaxException.class, () -> res.object(Map.class));
		j.get().bytes();
		// Sequence number 1 means this request was the second on the same connection, so the
		// failed object() call still returned that connection.
		assertEquals(last.getSequenceNumber(), 1);
		MockWebServer proxy = new MockWebServer();
		// The proxy first answers 407 with a Basic challenge, so the client must retry through it
		// with credentials built from u and p.
		proxy.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"p\""));
		proxy.enqueue(new MockResponse().setBody("proxied"));
		proxy.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			assertEquals(OkHttpConn.conn(url("/echo")).proxy("127.0.0.1", proxy.getPort(), "u", "p").get().string(), "proxied");
			proxy.takeRequest();
			assertEquals(proxy.takeRequest().getHeader("Proxy-Authorization"), "Basic dTpw");
		} finally {
			proxy.shutdown();
		}
	}

	@Test(dataProvider = "conns")
	public void https(Function<String, IHttpConn> c) throws Exception {
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		MockWebServer tls = new MockWebServer();
		// false serves HTTPS directly rather than as a tunnelling proxy.
		tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		tls.enqueue(new MockResponse().setBody("secure"));
		tls.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			assertEquals(c.apply("https://127.0.0.1:" + tls.getPort() + "/").http2(false).ssl(true).verifier(true).get().string(), "secure");
		} finally {
			tls.shutdown();
		}
	}

	@Test(dataProvider = "conns")
	public void response(Function<String, IHttpConn> c) throws Exception {
		IHttpRes res = c.apply(url("/echo")).get();
		assertEquals(res.charset(), "utf-8");
		res = c.apply(url("/file")).get();
		assertEquals(res.header("Accept-Ranges"), "bytes");
		assertEquals(res.cookie("fc"), "7");
		assertNull(res.cookie("path"));
		assertEquals(res.content_disfilename(), "data.bin");
		assertEquals(res.last_modified(), 1546300800000L);
		assertEquals(res.date(), 1546387200000L);
		long[] seen = new long[3];
		File f = new File(dir, "r" + res.getClass().getSimpleName());
		res.file(f, new IFileProgressListener() {
			public void start(long length) { seen[0] = length; }
			public void finish() { seen[1]++; }
			public void progress(long n) { seen[2] = n; }
			public void error(String p, Throwable ex) { }
		});
		// start gets the total N, finish runs once, and the last progress value is N.
		assertEquals(seen, new long[] { N, 1, N });
		assertEquals(Files.readAllBytes(f.toPath()), DATA);
		// The two prefix bytes come first, so the file is N + 2 long with DATA starting at byte 2.
		c.apply(url("/file")).get().file(f, null, new byte[] { 9, 9 });
		byte[] b = Files.readAllBytes(f.toPath());
		assertEquals(b.length, N + 2);
		assertEquals(Arrays.copyOfRange(b, 2, N + 2), DATA);
		c.apply(url("/file")).get().file(f, null, 5, N);
		assertEquals(Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 5, N + 5), DATA);
		File maps = new File(dir, "m" + res.getClass().getSimpleName());
		long[] bg = new long[1], fn = new long[1], rc = new long[1];
		Producer.mapsfile_write(maps, N, 1, bg, fn, rc);
		c.apply(url("/file")).get().file(f, null, maps, 0, 0, N);
		assertTrue(Producer.mapsfile_read(maps, N, 1, bg, fn, rc));
		// The block's position ends at N - 1, its last byte, the same rule ProducerTest shows.
		assertEquals(rc[0], N - 1);
	}
}
