/*
 * Drives HttpManager against the inherited local server: whole and resumed downloads, block
 * downloads that pick up from existing .dw work and .dm maps files, cancellation, interruption and
 * error statuses, block uploads, and the two UrlProducer classes. Most cases note seen.size()
 * before a call and then inspect only the requests recorded after it, because the list is shared
 * by every test in the class. Cases that need requests to stay open use /hold, whose ranged
 * requests wait on the hold latch, and they always count it down before ending.
 */
package cc.zuv.ios.httpconn.manager;

import static org.testng.Assert.*;

import cc.zuv.ios.Producer;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.HttpClientException;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.httpconn.LocalServer;
import cc.zuv.ios.producer.UrlProducer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.RecordedRequest;
import org.testng.annotations.Test;

/** HttpManager downloads and uploads, and the two URL producers. */
public class HttpManagerTest extends LocalServer {

	private byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Range headers of the requests recorded from index from onward, in arrival order, with null
	 * for a request that had none.
	 */
	private List<String> ranges(int from) {
		return seen.subList(from, seen.size()).stream().map(r -> r.getHeader("Range")).collect(Collectors.toList());
	}

	@Test
	public void download_plain_resumable() throws Exception {
		File f = new File(dir, "plain");
		assertTrue(HttpManager.conn(url("/file")).download(f).submit());
		assertEquals(read(f), DATA);
		File p = new File(dir, "part");
		Files.write(p.toPath(), Arrays.copyOf(DATA, 1000));
		int from = seen.size();
		assertTrue(HttpManager.conn(url("/file")).resumable(true).download(p).submit());
		assertEquals(read(p), DATA);
		// Two requests reach the server: one without Range, then one asking from byte 1000, which
		// the server answers with a 206 carrying bytes 1000-9999.
		assertEquals(ranges(from), Arrays.asList(null, "bytes=1000-"));
	}

	@Test
	public void download_blocks_resumed() throws Exception {
		// block 0 of 3 was done by an earlier run: only blocks 1 and 2 are asked for
		File f = new File(dir, "blocks"), work = new File(f + ".dw"), maps = new File(f + ".dm");
		// The three arrays are handed to mapsfile_write and later read as each block's begin and
		// end.
		long[] b = new long[3], e = new long[3], r = new long[3];
		Producer.workfile_init(work, N);
		Producer.mapsfile_write(maps, N, 3, b, e, r);
		Producer.stream_produce(new ByteArrayInputStream(DATA, 0, 3333), work, maps, 0, 0, 3333, null);
		int from = seen.size();
		assertTrue(HttpManager.conn(url("/file"), 3).download(f).submit());
		assertEquals(read(f), DATA);
		List<String> asked = ranges(from);
		assertEquals(asked.size(), 3);
		// Splitting 10000 bytes three ways gives 0-3332, 3333-6665 and 6666-9999; block requests
		// run concurrently, so only membership is checked, not order.
		assertTrue(asked.containsAll(Arrays.asList(null, "bytes=3333-6665", "bytes=6666-9999")), asked.toString());
		// A finished download leaves neither the work file nor the maps file behind.
		assertFalse(work.exists() || maps.exists());
		// a full-size work file without its maps file, and a maps file that says done without its
		// work file: every block is asked for again
		for (int i = 0; i < 2; i++) {
			Resourcer.delete(f);
			Producer.workfile_init(work, N);
			if (i == 1) {
				Producer.mapsfile_write(maps, N, 3, b, e, r);
				for (int k = 0; k < 3; k++) Producer.stream_produce(new ByteArrayInputStream(DATA), work, maps, k, b[k], e[k] - b[k] + 1, null);
				Resourcer.delete(work);
			}
			assertTrue(HttpManager.conn(url("/file"), 3).download(f).submit());
			assertEquals(read(f), DATA);
		}
	}

	@Test
	public void download_cancel() throws Exception {
		hold = new CountDownLatch(1);
		IHttpManager m = HttpManager.conn(url("/hold"), 3).download(new File(dir, "held"));
		CompletableFuture<Boolean> run = CompletableFuture.supplyAsync(m::submit);
		// Polls up to 100 times 50 ms until all three block requests are parked on the latch.
		for (int i = 0; i < 100 && m.futures().size() < 3; i++) Thread.sleep(50);
		assertEquals(m.futures().size(), 3);
		assertTrue(m.cancel());
		for (Future<Boolean> f : m.futures()) assertTrue(f.isCancelled());
		hold.countDown();
		// Once the latch is released, the test expects submit to return true even after the
		// cancel.
		assertTrue(run.get(10, TimeUnit.SECONDS));
	}

	/** the futures of m's blocks that failed with an error status */
	private long failed(IHttpManager m) {
		return m.futures().stream().filter(f -> {
			try {
				// get() waits for each block; a false result counts, and so does an
				// ExecutionException whose cause is HttpClientException, while any other failure
				// does not.
				return !f.get();
			} catch (Exception e) {
				return e.getCause() instanceof HttpClientException;
			}
		}).count();
	}

	@Test
	public void blocks_error_status() throws Exception {
		// a 500 to the middle one of 3 download blocks, and to both upload block posts
		// the download is not done: no target, and the work and maps files stay for a resume
		File bad = new File(dir, "bad");
		IHttpManager d = HttpManager.conn(url("/file/bad"), 3).download(bad);
		// The 10-second bound turns a hung submit into a test failure instead of a stalled run.
		assertFalse(CompletableFuture.supplyAsync(d::submit).get(10, TimeUnit.SECONDS));
		// Only the middle range, 3333-6665, is answered with 500.
		assertEquals(failed(d), 1);
		assertTrue(!bad.exists() && new File(bad + ".dw").exists() && new File(bad + ".dm").exists());
		File f = new File(dir, "bad.txt");
		Files.write(f.toPath(), "abcdefghij".getBytes());
		IHttpManager u = HttpManager.conn(url("/file/bad"), 2).upload(f);
		assertFalse(CompletableFuture.supplyAsync(u::submit).get(10, TimeUnit.SECONDS));
		// The server answers every POST to /file/bad with 500, so both upload blocks fail.
		assertEquals(failed(u), 2);
	}

	@Test
	public void download_interrupted() throws Exception {
		hold = new CountDownLatch(1);
		File f = new File(dir, "interrupted");
		IHttpManager m = HttpManager.conn(url("/hold"), 3).download(f);
		// Seeded with the opposite of the expected values, so a thread that never finishes fails
		// the check.
		boolean[] got = { true, false };
		Thread t = new Thread(() -> { got[0] = m.submit(); got[1] = Thread.currentThread().isInterrupted(); });
		t.start();
		for (int i = 0; i < 100 && m.futures().size() < 3; i++) Thread.sleep(50);
		t.interrupt();
		t.join(5000);
		hold.countDown();
		assertEquals(got, new boolean[] { false, true });
		assertTrue(!f.exists() && new File(f + ".dw").exists() && new File(f + ".dm").exists());
		// Waiting on the block futures keeps them from outliving the test.
		for (Future<Boolean> b : m.futures()) b.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void upload_blocks() throws Exception {
		File f = new File(dir, "up.txt");
		Files.write(f.toPath(), "abcdefghij".getBytes());
		int from = seen.size();
		assertTrue(HttpManager.conn(url("/up"), 2).upload(f).submit());
		List<RecordedRequest> rs = seen.subList(from, seen.size());
		assertEquals(rs.size(), 3);
		assertEquals(rs.get(0).getMethod(), "PUT");
		String put = rs.get(0).getBody().readUtf8();
		// Ten bytes in two blocks: a PUT announcing the file, then one multipart POST per
		// five-byte block, the second starting at offset 5.
		assertTrue(put.contains("filename=up.txt") && put.contains("blocknum=2") && put.contains("filesize=10"), put);
		// The two POSTs may arrive in either order, so their bodies are joined before searching.
		String posts = rs.get(1).getBody().readUtf8() + rs.get(2).getBody().readUtf8();
		assertEquals(rs.get(1).getMethod() + rs.get(2).getMethod(), "POSTPOST");
		assertTrue(posts.contains("\r\n\r\nabcde\r\n") && posts.contains("\r\n\r\nfghij\r\n") && posts.contains("name=\"startpos\"\r\n\r\n5\r\n"), posts);
	}

	@Test
	public void url_producers() throws Exception {
		UrlProducer p = new UrlProducer(url("/file"));
		assertEquals(p.contentLength(), N);
		File f = new File(dir, "produced");
		assertEquals(p.produce(f), N);
		assertEquals(read(f), DATA);
		cc.zuv.ios.producer.impl.UrlProducer q = new cc.zuv.ios.producer.impl.UrlProducer();
		assertEquals(q.consume(new URL(url("/file"))).bytes(), DATA);
		// Offset 10 and length 5 give DATA[10..14], and length() then reports the slice size.
		assertEquals(q.consume(new URL(url("/file")), 10, 5).bytes(), Arrays.copyOfRange(DATA, 10, 15));
		assertEquals(q.length(), 5);
		assertThrows(ResourceException.class, () -> q.consume(new URL(url("/404"))));
		assertThrows(ResourceException.class, () -> q.consume(new URL(url("/404")), 0, 2));
	}
}
