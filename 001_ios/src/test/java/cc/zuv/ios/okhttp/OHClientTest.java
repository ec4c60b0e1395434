/*
 * Exercises OHClient against the inherited local server and, for cases needing scripted replies,
 * against its own MockWebServer instances: request methods and body encodings, one-time query
 * building, body release after a failed JSON parse, cookies and listener events, proxy
 * authentication, a cookie store, and async calls with cancellation. Each client gets a listener
 * that appends start, finish, error and cancel events to ev, so tests that check ev clear it
 * first. Most checks read last, the newest request the server recorded.
 */
package cc.zuv.ios.okhttp;

import static org.testng.Assert.*;

import cc.zuv.ios.IHttpClient;
import cc.zuv.ios.IHttpClient.IHttpCall;
import cc.zuv.ios.IHttpClient.IHttpFileListener;
import cc.zuv.ios.IHttpClient.IHttpResponse;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.httpconn.LocalServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonSyntaxException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.testng.annotations.Test;

/** OHClient against the local server. */
public class OHClientTest extends LocalServer {

	/**
	 * Async callbacks can append from other threads, so the list is copy-on-write.
	 */
	private final List<String> ev = new CopyOnWriteArrayList<>();

	private OHClient client(String path) {
		OHClient c = new OHClient();
		c.url(url(path)).listen(new IHttpFileListener() {
			public void start(String uri, long bytes) { ev.add("start" + bytes); }
			public void finish(String uri) { ev.add("finish"); }
			public void error(String uri, Throwable e) { ev.add("error"); }
			public void progress(String uri, long bytes) { }
			public void cancel(String uri) { ev.add("cancel"); }
		});
		return c;
	}

	/** an async request whose response or failure goes to got[0], counting down done */
	private IHttpCall async(OHClient c, Object[] got, CountDownLatch done) {
		// c.new binds the callback to this client instance, as OHCallBack is an inner class.
		return c.get(c.new OHCallBack() {
			public void failure(IOException e) { got[0] = e; done.countDown(); }
			public void response(OHClient.OHResponse r) { got[0] = r.string(); done.countDown(); }
		});
	}

	/**
	 * Reading the body drains the recorded okio buffer, so call this once per request.
	 */
	private String method() {
		return last.getMethod() + " " + last.getBody().readUtf8();
	}

	@Test
	public void methods_and_bodies() throws Exception {
		assertEquals(client("/echo").data("q", "a b").get().string(), "ok");
		// GET pairs go into the query, with the space encoded as a plus sign.
		assertEquals(last.getPath(), "/echo?q=a+b");
		client("/echo").data("a", "1").post();
		assertEquals(method(), "POST a=1");
		assertTrue(last.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
		client("/echo").data("raw").mime_text("utf-8").put();
		assertEquals(method() + last.getHeader("Content-Type"), "PUT rawtext/plain; charset=utf-8");
		// An int array sent with a JSON type is serialised as [1,2].
		client("/echo").data((Object) new int[] { 1, 2 }).mime_json("utf-8").patch();
		assertEquals(method(), "PATCH [1,2]");
		assertEquals(client("/echo").delete().status() + method(), "200DELETE ");
		assertEquals(client("/echo").head().status() + last.getMethod(), "200HEAD");
		client("/echo").option();
		assertEquals(last.getMethod(), "OPTIONS");
		File f = new File(dir, "one.txt");
		Files.write(f.toPath(), "single".getBytes());
		client("/echo").data(f).post();
		// A lone file becomes the raw body with a text/plain type; adding a pair switches to
		// multipart, naming the file part file- plus its file name.
		assertEquals(method() + last.getHeader("Content-Type"), "POST singletext/plain");
		client("/echo").data("a", "1").data(f).post();
		String b = method();
		assertTrue(b.contains("name=\"a\"") && b.contains("name=\"file-one.txt\"; filename=\"one.txt\"") && b.contains("\r\n\r\nsingle\r\n"), b);
	}

	@Test
	public void url_once_body_without_mime() throws Exception {
		OHClient g = client("/echo");
		g.data("q", "1").get();
		g.get();
		// A second get on the same client does not append the query again.
		assertEquals(last.getPath(), "/echo?q=1");
		client("/echo").head();
		assertEquals(last.getPath(), "/echo");
		client("/echo").data("raw").post();
		// Without a mime call, a raw string is sent as UTF-8 JSON.
		assertEquals(method() + last.getHeader("Content-Type"), "POST rawapplication/json; charset=utf-8");
		client("/echo").put();
		assertEquals(method(), "PUT ");
	}

	@Test
	public void object_closes_body() throws Exception {
		MockWebServer m = new MockWebServer();
		char[] big = new char[20000];
		Arrays.fill(big, 'x');
		// Parsing as Integer fails at the opening brace, leaving almost all of the 20000-character
		// body unread.
		m.enqueue(new MockResponse().setBody("{\"a\":\"" + new String(big) + "\"}"));
		m.enqueue(new MockResponse());
		m.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			OHClient c = new OHClient();
			c.url("http://127.0.0.1:" + m.getPort() + "/");
			IHttpResponse r = c.get();
			assertThrows(JsonSyntaxException.class, () -> r.object(Integer.class));
			c.get();
			// The sequence number counts requests on one connection from 0, so 1 means the second
			// request reused the first connection.
			m.takeRequest();
			// the first connection went back to the pool and carries the second request
			assertEquals(m.takeRequest().getSequenceNumber(), 1);
		} finally {
			m.shutdown();
		}
	}

	@Test
	public void cookies_listener() throws Exception {
		ev.clear();
		client("/echo").cookie("c", "1").cookie("d", "2").get();
		assertEquals(last.getHeader("Cookie"), "c=1; d=2");
		client("/echo").data("a", "1").post();
		// A GET reports start0; the form body a=1 is three bytes, hence start3.
		assertEquals(ev.toString(), "[start0, finish, start3, finish]");
		ev.clear();
		int port;
		// Binding and then closing a socket yields a port with nothing listening, so the connect
		// fails.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		OHClient c = client("/");
		c.url("http://127.0.0.1:" + port + "/");
		assertThrows(HttpClientException.class, c::get);
		assertEquals(ev.toString(), "[start0, error]");
	}

	@Test
	public void proxy_and_cookiestore() throws Exception {
		MockWebServer m = new MockWebServer();
		m.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"p\""));
		m.enqueue(new MockResponse().setBody("proxied"));
		// Queue order: the 407 challenge, the proxied reply, two cookie-setting replies, then a
		// plain one.
		for (int i = 0; i < 2; i++) m.enqueue(new MockResponse().addHeader("Set-Cookie", "a=" + i).addHeader("Set-Cookie", "b=" + i));
		m.enqueue(new MockResponse());
		m.start(InetAddress.getByName("127.0.0.1"), 0);
		try {
			OHClient p = new OHClient();
			p.proxy("127.0.0.1", m.getPort(), "u", "p").url(url("/echo"));
			assertEquals(p.get().string(), "proxied");
			// The first try carries no credentials; only after the 407 does the client send
			// Proxy-Authorization.
			assertNull(m.takeRequest().getHeader("Proxy-Authorization"));
			assertEquals(m.takeRequest().getHeader("Proxy-Authorization"), "Basic dTpw");
			OHClient c = new OHClient();
			c.cookiestore(true);
			for (int i = 0; i < 3; i++) c.url("http://127.0.0.1:" + m.getPort() + "/").get();
			m.takeRequest();
			m.takeRequest();
			// The first reply set a=0 and b=0, and the second replaced them with a=1 and b=1,
			// which the third request sends back.
			assertEquals(m.takeRequest().getHeader("Cookie"), "a=1; b=1");
		} finally {
			m.shutdown();
		}
	}

	@Test
	public void async_and_cancel() throws Exception {
		Object[] got = new Object[1];
		CountDownLatch done = new CountDownLatch(1);
		async(client("/echo"), got, done);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(got[0], "ok");
		hold = new CountDownLatch(1);
		ev.clear();
		CountDownLatch failed = new CountDownLatch(2);
		OHClient t = client("/slow");
		t.tag("t");
		async(t, new Object[1], failed);
		IHttpCall call = async(client("/slow"), got, failed);
		// Gives both /slow requests time to reach the server and park on the latch.
		Thread.sleep(200);
		call.cancel();
		t.cancel("t");
		assertTrue(failed.await(5, TimeUnit.SECONDS));
		assertTrue(got[0] instanceof IOException);
		// The two cancelled calls must produce four cancel or error events between them.
		assertEquals(ev.stream().filter(e -> e.equals("cancel") || e.equals("error")).count(), 4);
		// Releases the parked server threads.
		hold.countDown();
	}
}
