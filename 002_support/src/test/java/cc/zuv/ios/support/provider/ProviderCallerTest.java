/*
 * Drives ProviderCaller, ProviderCallerBatch, HttpConn and HttpConnFile against one MockWebServer
 * whose dispatcher answers by method and path prefix. JSON answers echo the Authorization and
 * Accept headers into "message", and the method, override header, path and body into "_result".
 * /file paths serve the 16 DATA bytes and honour Range, while /empty, /bad and /sNNN give empty,
 * non-JSON and chosen-status answers. The caller c is shared by every test, so a test that changes
 * it must restore it.
 */
package cc.zuv.ios.support.provider;

import static org.testng.Assert.*;

import cc.zuv.ZuvException;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.HttpConnFile;
import cc.zuv.ios.support.provider.impl.ResultBoolean;
import cc.zuv.ios.support.provider.impl.ResultFile;
import cc.zuv.ios.support.provider.impl.ResultString;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ProviderCallerTest {
	static final byte[] DATA = "0123456789abcdef".getBytes();
	static final Class<ResultString> RS = ResultString.class;
	MockWebServer server = new MockWebServer();
	Path dir;
	/**
	 * The dispatch thread writes it and the test thread reads it afterwards, hence volatile; it
	 * holds the last Range header a /file request carried.
	 */
	volatile String range;
	/**
	 * "tok" travels as the Authorization value unchanged, as ok() checks.
	 */
	ProviderCaller<ResultString> c = new ProviderCaller<>("tok", false);

	@BeforeClass
	public void start() throws Exception {
		dir = Files.createTempDirectory("pc");
		server.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest r) {
				String p = r.getPath();
				// HEAD answers carry a length, a custom header, a cookie and Accept-Ranges; only
				// /cd paths get a Content-Disposition, quoted under /cdq and plain otherwise,
				// while other paths get that value under X-No instead.
				if (r.getMethod().equals("HEAD"))
					return new MockResponse().setHeader("Content-Length", DATA.length).addHeader("X-Test", "yes").addHeader("Set-Cookie", "Theme=dark")
						.addHeader("Accept-Ranges", "bytes").addHeader(p.startsWith("/cd") ? "Content-Disposition" : "X-No",
							p.startsWith("/cdq") ? "attachment; filename=\"summary.docx\"" : "attachment; filename=r.zip");
				if (p.startsWith("/file")) {
					// Without Range the whole body comes back with 200; /filebad fails only ranged
					// requests, which is what breaks block downloads there.
					if ((range = r.getHeader("Range")) == null)
						return new MockResponse().addHeader("Accept-Ranges", "bytes").setBody(new Buffer().write(DATA));
					if (p.startsWith("/filebad")) return new MockResponse().setResponseCode(500);
					// substring(6) drops "bytes=", and limit -1 keeps the empty end of an open
					// range: "bytes=4-" gives s=4 and e=15, a 206 of 12 bytes.
					String[] se = range.substring(6).split("-", -1);
					int s = Integer.parseInt(se[0]), e = se[1].isEmpty() ? DATA.length - 1 : Integer.parseInt(se[1]);
					return new MockResponse().setResponseCode(206).addHeader("Content-Range", "bytes " + s + "-" + e + "/" + DATA.length)
						.setBody(new Buffer().write(DATA, s, e - s + 1));
				}
				if (p.startsWith("/empty")) return new MockResponse();
				if (p.startsWith("/bad")) return new MockResponse().setBody("not json{");
				Map<String, Object> m = new HashMap<>();
				m.put("errcode", 1);
				m.put("message", r.getHeader("Authorization") + "|" + r.getHeader("Accept"));
				String o = r.getHeader("X-HTTP-Method-Override");
				if (!p.startsWith("/n")) m.put("_result", r.getMethod() + (o == null ? "" : "/" + o) + " " + p + " " + r.getBody().readUtf8());
				// "/s404" yields characters 2 to 4, "404", as the status.
				int code = p.startsWith("/s") ? Integer.parseInt(p.substring(2, 5)) : 200;
				return new MockResponse().setResponseCode(code).setBody(new Gson().toJson(m));
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@AfterClass(alwaysRun = true)
	public void stop() throws Exception {
		server.shutdown();
		// Reverse order removes files before the directories holding them.
		Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	String u(String path) {
		return server.url(path).toString();
	}

	File file(String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes()).toFile();
	}

	/**
	 * One field that a form sends as a=1 and JSON as {"a":"1"}.
	 */
	static Map<String, Object> map() {
		Map<String, Object> m = new HashMap<>();
		m.put("a", "1");
		return m;
	}

	static String ok(ResultString r) {
		assertEquals(r.status(), 200);
		assertTrue(r.isHttpSuccess() && r.isSuccess());
		assertEquals(r.getMessage(), "tok|application/json");
		return r.get_result();
	}

	@Test
	public void verbs() {
		String j = u("/j");
		assertEquals(ok(c.get(j, map(), RS)), "GET /j?a=1 ");
		assertEquals(ok(c.post(j, map(), RS)), "POST /j a=1");
		assertEquals(ok(c.post(j, "{\"b\":2}", RS)), "POST /j {\"b\":2}");
		assertEquals(ok(c.post_json(j, map(), RS)), "POST /j {\"a\":\"1\"}");
		assertEquals(ok(c.put(j, map(), RS)), "PUT /j a=1");
		assertEquals(ok(c.put(j, "x", RS)), "PUT /j x");
		assertEquals(ok(c.put_json(j, map(), RS)), "PUT /j {\"a\":\"1\"}");
		// PATCH goes out as a POST carrying the X-HTTP-Method-Override header, hence "POST/PATCH".
		assertEquals(ok(c.patch(j, map(), RS)), "POST/PATCH /j a=1");
		assertEquals(ok(c.patch(j, "x", RS)), "POST/PATCH /j x");
		assertEquals(ok(c.patch_json(j, map(), RS)), "POST/PATCH /j {\"a\":\"1\"}");
		assertEquals(ok(c.delete(j, map(), RS)), "DELETE /j?a=1 ");
		// With a string or JSON body, DELETE sends neither a body nor a query.
		assertEquals(ok(c.delete(j, "x", RS)), "DELETE /j ");
		assertEquals(ok(c.delete_json(j, map(), RS)), "DELETE /j ");
	}

	@Test
	public void uploads() throws Exception {
		File f = file("up.txt", "0123456789");
		String j = u("/j");
		// File uploads are multipart: each map entry becomes a field, then the file goes in part
		// "file1" under its own name; (?s) lets .* cross line breaks.
		for (String r : new String[] { ok(c.upload_put(j, map(), f, RS)), ok(c.upload_post(j, map(), f, RS)) })
			assertTrue(r.matches("(?s)(PUT|POST) /j .*name=\"a\"\r\n\r\n1\r\n.*name=\"file1\"; filename=\"up.txt\".*\r\n\r\n0123456789\r\n.*"), r);
		String r = ok(c.upload_put(j, null, new FileInputStream(f), "s.bin", RS));
		assertTrue(r.startsWith("PUT") && r.contains("filename=\"s.bin\"") && r.contains("\r\n\r\n0123456789\r\n"), r);
		r = ok(c.upload_post(j, null, new FileInputStream(f), "s.bin", RS));
		assertTrue(r.startsWith("POST") && r.contains("\r\n\r\n0123456789\r\n"), r);
		// Offset 2 and length 3 send only "234" of "0123456789"; offset 7 sends "789".
		r = ok(c.upload_put(j, null, f, 2, 3, RS));
		assertTrue(r.startsWith("PUT") && r.contains("\r\n\r\n234\r\n"), r);
		r = ok(c.upload_post(j, null, f, 7, 3, RS));
		assertTrue(r.startsWith("POST") && r.contains("\r\n\r\n789\r\n"), r);
		r = (String) new Gson().fromJson(HttpConn.connect(j).data("s", "s.bin", new ByteArrayInputStream("AA".getBytes()))
				.data("t", "t.bin", new ByteArrayInputStream("BB".getBytes())).post().content(), Map.class).get("_result");
		assertTrue(r.contains("filename=\"s.bin\"") && r.contains("\r\n\r\nAA\r\n") && r.contains("filename=\"t.bin\"") && r.contains("\r\n\r\nBB\r\n"), r);
		String[] paths = { f.getPath(), file("b.txt", "bb").getPath(), dir.resolve("none").toString() };
		List<ResultString> list = c.upload_put(j, null, paths, RS);
		// The missing third path is skipped rather than failing the call, which leaves two
		// results; anyMatch does not depend on their order.
		assertEquals(list.size(), 2);
		assertTrue(list.stream().anyMatch(x -> ok(x).startsWith("PUT") && x.get_result().contains("filename=\"b.txt\"")));
		list = c.upload_post(j, null, paths, RS);
		assertEquals(list.size(), 2);
		assertTrue(list.stream().allMatch(x -> ok(x).startsWith("POST")));
	}

	@Test
	public void statusAndHead() throws Exception {
		// The HTTP status comes back as a number, with no exception for 404.
		assertEquals(c.delete_status(u("/s404"), map()), 404);
		assertEquals(c.head(u("/j"), null).get("X-Test"), "yes");
		// Without Content-Disposition the extension comes from the URL and keeps both parts; with
		// one, its filename wins, quoted or not.
		assertEquals(c.download_head(u("/d/x.tar.gz"), null), ".tar.gz");
		assertEquals(c.download_head(u("/cd/x.tar.gz"), null), ".zip");
		assertEquals(c.download_head(u("/cdq"), null), ".docx");
		assertEquals(HttpConn.connect(u("/cd")).head().cookie("Theme"), "dark");
	}

	@Test
	public void downloads() throws Exception {
		String to = dir.resolve("dl.bin").toString(), url = u("/file");
		ResultFile r = c.download_get(url, null, to);
		assertEquals(r.status(), 200);
		assertEquals(Files.readAllBytes(r.file().toPath()), DATA);
		// The given bytes are written ahead of the downloaded data.
		r = c.download_get(url, null, to, "MK".getBytes());
		assertEquals(new String(Files.readAllBytes(r.file().toPath())), "MK" + new String(DATA));
		StringBuilder ev = new StringBuilder();
		r = c.download_get(url, null, to, listener(ev));
		assertEquals(ev.toString(), "len16 prog16 fin ");
		assertEquals(r.file().length(), DATA.length);
		// a partial file is continued only after setContinuable(true)
		file("dl.bin", "MK0123");
		c.setContinuable(true);
		// Six bytes are on disk, two of them the prefix, so four data bytes are kept and the
		// request asks for bytes=4-.
		r = c.download_get(url, null, to, "MK".getBytes());
		// Reset at once, since c is shared with the other tests.
		c.setContinuable(false);
		assertEquals(range, "bytes=4-");
		assertEquals(r.status(), 206);
		assertEquals(new String(Files.readAllBytes(r.file().toPath())), "MK" + new String(DATA));
		// a refused connection: 258, and the listener hears the error
		ev.setLength(0);
		try {
			c.download_get("http://127.0.0.1:1/file", null, to, listener(ev));
			fail();
		} catch (ZuvException e) {
			assertEquals(e.getCode(), 258);
		}
		assertTrue(ev.toString().startsWith("err"), ev.toString());
	}

	@Test
	public void blocks() throws Exception {
		String to = dir.resolve("blk.bin").toString();
		StringBuilder ev = new StringBuilder();
		HttpConnFile conn = HttpConnFile.connect(u("/file"));
		conn.file(to, 3).listener(listener(ev)).mexecute();
		assertEquals(Files.readAllBytes(new File(to).toPath()), DATA);
		// request() names the work and map files used for the blocks; neither is left after
		// success.
		assertFalse(new File(conn.request().workfile()).exists() || new File(conn.request().mapsfile()).exists());
		assertEquals(ev.toString(), "len16 prog16 fin ");
		// the blocks answered 500: an error, and no target file
		String bad = dir.resolve("blk500.bin").toString();
		ev.setLength(0);
		// The ranged requests get 500, so no target file appears and the last event the listener
		// hears is an error.
		assertThrows(IOException.class, () -> HttpConnFile.connect(u("/filebad")).file(bad, 3).listener(listener(ev)).mexecute());
		assertFalse(new File(bad).exists());
		assertTrue(ev.toString().endsWith("err "), ev.toString());
	}

	HttpFileListener listener(StringBuilder ev) {
		return new HttpFileListener() {
			public void onLength(String url, long len) {
				ev.append("len" + len + " ");
			}

			public void onProgess(String url, long len) {
				ev.append("prog" + len + " ");
			}

			public void onFinish(String url) {
				ev.append("fin ");
			}

			public void onError(String url, Throwable e) {
				ev.append("err ");
			}
		};
	}

	/**
	 * fail() throws AssertionError, which is not a ZuvException, so a call that throws nothing
	 * fails the test.
	 */
	void code(int code, Runnable r) {
		try {
			r.run();
			fail();
		} catch (ZuvException e) {
			assertEquals(e.getCode(), code);
		}
	}

	@Test
	public void errors() {
		ProviderCallerBatch<ResultFile> b = new ProviderCallerBatch<>();
		// Codes here: 258 for an empty body (as for a refused connection), 513 for an unreadable
		// body, 769 for a missing upload file, 16 for an empty upload array.
		code(258, () -> c.get(u("/empty"), null, RS));
		code(513, () -> c.get(u("/bad"), null, RS));
		code(769, () -> c.upload_put(u("/j"), null, new File("none"), RS));
		code(769, () -> b.upload_post(u("/j"), null, new ResultFile(new File("none")), ResultFile.class));
		code(16, () -> c.upload_post(u("/j"), null, new String[0], RS));
		code(16, () -> b.upload_put(u("/j"), null, new ResultFile[0], ResultFile.class));
		// With the default constructor and the format set to "xml", the JSON answer cannot be
		// read, so the code is 513 again.
		ProviderCaller<ResultString> x = new ProviderCaller<>();
		x.setFormat("xml");
		code(513, () -> x.get(u("/j"), null, RS));
	}

	@Test
	public void results() {
		// Status 201 shows that the two checks differ: isSuccess follows errcode 1, while
		// isHttpSuccess is false for 201.
		ResultString r = c.get(u("/s201"), null, RS);
		assertTrue(r.isSuccess());
		assertFalse(r.isHttpSuccess());
		assertEquals(c.get(u("/s404"), null, RS).status(), 404);
		r.setErrcode(2);
		assertFalse(r.isSuccess());
		// A null value reads as FALSE, and the errcode of 5 is kept.
		ResultBoolean n = new ResultBoolean(null, 5, "no");
		assertEquals(n.get_result(), Boolean.FALSE);
		assertEquals(n.getErrcode(), 5);
		// Given a value, ResultString reports errcode 1 whatever code was passed.
		assertEquals(new ResultString("v", 5, "no").getErrcode(), 1);
	}

	@Test
	public void batch() throws Exception {
		ProviderCallerBatch<ResultFile> b = new ProviderCallerBatch<>("tok", false);
		File f1 = file("b1.txt", "one"), f2 = file("b2.txt", "two");
		ResultFile r = b.upload_put(u("/n"), map(), new ResultFile(f1), ResultFile.class);
		assertEquals(r.status(), 200);
		// The batch caller returns the result with the uploaded file attached.
		assertEquals(r.file(), f1);
		assertEquals(b.upload_post(u("/n"), null, new ResultFile(f2), ResultFile.class).file(), f2);
		ResultFile[] all = { new ResultFile(f1), new ResultFile(f2), new ResultFile(new File("none")) };
		// Java cannot create generic arrays, so a raw List array holds the two result lists.
		for (List<ResultFile> list : new List[] { b.upload_put(u("/n"), null, all, ResultFile.class),
				b.upload_post(u("/n"), null, all, ResultFile.class) }) {
			// The missing file is skipped, which leaves one result each for f1 and f2, in either
			// order.
			assertEquals(list.size(), 2);
			assertTrue(list.stream().anyMatch(x -> x.file().equals(f1)) && list.stream().anyMatch(x -> x.file().equals(f2)));
		}
	}
}
