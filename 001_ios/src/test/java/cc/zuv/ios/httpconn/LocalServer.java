/*
 * Runs one MockWebServer per test class on a free loopback port and answers every request through
 * a single dispatcher that picks a reply from the path, method and Range header. Every request is
 * recorded in seen and last before any reply is chosen, so subclasses can check what the client
 * sent. Requests to /slow, and ranged requests to /hold, park on the hold latch until a test
 * counts it down or five seconds pass. down() releases any parked request before shutting the
 * server down.
 */
package cc.zuv.ios.httpconn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.apache.commons.io.FileUtils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

/** Shared local server (127.0.0.1, port 0) for the HTTP tests. */
public abstract class LocalServer {

	protected static final int N = 10000;
	protected static final byte[] DATA = new byte[N];
	static {
		// Each byte depends on its index, so a block written at the wrong offset changes the
		// content; for i = 8 the value is 8*31 + 8/7 = 249, stored as the byte -7.
		for (int i = 0; i < N; i++) DATA[i] = (byte) (i * 31 + i / 7);
	}
	protected MockWebServer server = new MockWebServer();
	/**
	 * The server's threads add to this while tests read sublists of it, hence a copy-on-write
	 * list.
	 */
	protected final List<RecordedRequest> seen = new CopyOnWriteArrayList<>();
	protected volatile RecordedRequest last;
	/**
	 * Volatile because tests replace it with a fresh latch between cases and the dispatcher
	 * threads must see the new one; a latch already at zero no longer parks anything.
	 */
	protected volatile CountDownLatch hold = new CountDownLatch(1);
	protected File dir;
	private byte[] gz;

	@BeforeClass
	public void up() throws IOException {
		dir = Files.createTempDirectory("http").toFile();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so toByteArray below sees a complete gzip
		// body.
		try (GZIPOutputStream go = new GZIPOutputStream(bo)) {
			go.write("zipped".getBytes());
		}
		gz = bo.toByteArray();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
				seen.add(r);
				last = r;
				String p = r.getPath();
				if (r.getMethod().equals("HEAD")) return new MockResponse();
				// && binds tighter than ||, so /slow always waits, while /hold waits only when a
				// Range header is present.
				if (p.startsWith("/slow") || p.startsWith("/hold") && r.getHeader("Range") != null) hold.await(5, TimeUnit.SECONDS);
				if (p.equals("/file/bad") && (r.getMethod().equals("POST") || "bytes=3333-6665".equals(r.getHeader("Range"))))
					return new MockResponse().setResponseCode(500);
				if (p.startsWith("/file") || p.startsWith("/hold")) return file(r.getHeader("Range"));
				if (p.equals("/loop")) return new MockResponse().setResponseCode(302).addHeader("Location", "/loop");
				if (p.startsWith("/redir/")) {
					int n = p.charAt(7) - '0';
					if (n == 0) return new MockResponse().setBody("end");
					MockResponse m = new MockResponse().setResponseCode(302).addHeader("Location", "/redir/" + (n - 1));
					return n == 2 ? m.addHeader("Set-Cookie", "rc=1") : m;
				}
				if (p.equals("/gzip")) return new MockResponse().addHeader("Content-Encoding", "gzip").setBody(new Buffer().write(gz));
				if (p.equals("/404")) return new MockResponse().setResponseCode(404).setBody("nope");
				if (p.equals("/auth") && !"Basic dTpw".equals(r.getHeader("Authorization")))
					return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"t\"");
				return new MockResponse().addHeader("Content-Type", "text/plain; charset=utf-8").setBody("ok");
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	/** DATA, or the range "bytes=a-" / "bytes=a-b" of it as 206 */
	static MockResponse file(String range) {
		int a = 0, b = N - 1;
		MockResponse m = new MockResponse().addHeader("Accept-Ranges", "bytes").addHeader("Set-Cookie", "fc=7; Path=/")
				.addHeader("Content-Disposition", "attachment; filename=\"data.bin\"")
				.addHeader("Last-Modified", "Tue, 01 Jan 2019 00:00:00 GMT").addHeader("Date", "Wed, 02 Jan 2019 00:00:00 GMT");
		if (range != null) {
			// substring(6) drops the bytes= prefix, and the -1 limit keeps the trailing empty
			// part, so "bytes=1000-" leaves b at 9999 and serves 9000 bytes.
			String[] p = range.substring(6).split("-", -1);
			a = Integer.parseInt(p[0]);
			b = p[1].isEmpty() ? b : Integer.parseInt(p[1]);
			m.setResponseCode(206).addHeader("Content-Range", "bytes " + a + "-" + b + "/" + N);
		}
		return m.setBody(new Buffer().write(DATA, a, b - a + 1));
	}

	@AfterClass(alwaysRun = true)
	public void down() throws IOException {
		hold.countDown();
		server.shutdown();
		FileUtils.deleteDirectory(dir);
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	protected String body() {
		return last.getBody().readUtf8();
	}
}
