/*
 * Exercises Producer's copy helpers against a fresh temporary directory: whole and ranged writes,
 * ranged reads into streams and writers, object serialization, and the maps file that tracks each
 * block's progress. The shared listener keeps only the last progress value in seen, so asserting
 * seen shows how far a call reported.
 */
package cc.zuv.ios;

import static org.testng.Assert.*;

import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.listener.IFileProgressListener;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import org.testng.annotations.*;

public class ProducerTest {

	private File dir;
	private long seen;
	private final IFileProgressListener listener = new IFileProgressListener() {
		public void start(long length) {
		}

		public void finish() {
		}

		public void progress(long p) {
			seen = p;
		}

		public void error(String path, Throwable ex) {
		}
	};

	@BeforeMethod
	public void setup() throws IOException {
		dir = Files.createTempDirectory("prod").toFile();
		seen = 0;
	}

	@AfterMethod
	public void clean() {
		Resourcer.delete(dir);
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void produce_and_consume() throws IOException {
		File f = new File(dir, "f");
		// The marker bytes MK go ahead of the stream data, yet the returned count and the final
		// progress are both 5, so only the copied stream bytes are counted.
		assertEquals(Producer.stream_produce(in("hello"), f, listener, "MK".getBytes()), 5);
		assertEquals(seen, 5);
		assertEquals(Resourcer.read_string(f), "MKhello");
		Producer.bytes_produce("0123456789".getBytes(), f, null);
		// Offset 4 and length 3 take "abc" and overwrite bytes 4 to 6 in place, turning
		// "0123456789" into "0123abc789" without truncating the file.
		Producer.bytes_produce("abcdef".getBytes(), f, 4, 3);
		assertEquals(Resourcer.read_string(f), "0123abc789");
		StringWriter w = new StringWriter();
		assertEquals(new Producer().writer_consume_large(f, w, 2, 5, "UTF-8", listener), 5);
		assertEquals(w.toString(), "23abc");
		assertEquals(Producer.bytes_consumes(in("bytes"), listener), "bytes".getBytes());
		assertEquals(Producer.string_consumes(new ByteArrayInputStream("中文".getBytes("GBK")), "GBK", listener), "中文");
		// Progress is 2 here, the number of decoded characters, not the four GBK bytes.
		assertEquals(seen, 2);
		byte[] ser = Producer.bytes_consume(Arrays.asList("a", 1));
		assertEquals(Producer.object_consume(ser), Arrays.asList("a", 1));
		Producer.object_produce("obj", f);
		assertEquals(Producer.object_consume(f), "obj");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Producer.object_produce(7L, out);
		assertEquals(Producer.object_consume(new ByteArrayInputStream(out.toByteArray())), 7L);
	}

	@Test
	public void stream_ranges() throws IOException {
		File f = new File(dir, "f");
		Producer.bytes_produce("..........".getBytes(), f, null);
		// Three of the six input bytes land at offset 2; in the next call length 0 copies all of
		// "XY" to offset 8, so 0 means no limit.
		assertEquals(Producer.stream_produce(in("abcdef"), f, 2, 3, listener), 3);
		assertEquals(Producer.stream_produce(in("XY"), f, 8, 0, null), 2);
		assertEquals(Resourcer.read_string(f), "..abc...XY");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(new Producer().stream_consume(f, out, 1, 4, listener), 4);
		assertEquals(out.toString(), ".abc");
		assertEquals(seen, 4);
		out.reset();
		assertEquals(new Producer().stream_consume(f, out, 7, 0, null), 3);
		assertEquals(out.toString(), ".XY");
	}

	@Test
	public void maps_file_layout() throws IOException {
		File maps = new File(dir, "maps"), work = new File(dir, "work");
		long[] b = new long[3], e = new long[3], r = new long[3];
		assertTrue(Producer.mapsfile_write(maps, 100, 3, b, e, r));
		assertEquals(maps.length(), 12 + 3 * 24);
		DataInputStream is = new DataInputStream(new FileInputStream(maps));
		assertEquals(is.readLong(), 100);
		assertEquals(is.readInt(), 3);
		long[] block = new long[9];
		for (int i = 0; i < 9; i++) {
			block[i] = is.readLong();
		}
		is.close();
		// 100 bytes in 3 blocks gives 100 / 3 = 33 per block, so the blocks span 0-32 and 33-65,
		// the last takes the rest (66-99), and each position starts at its block's begin.
		assertEquals(block, new long[] { 0, 32, 0, 33, 65, 33, 66, 99, 66 });
		byte[] data = new byte[40];
		Arrays.fill(data, (byte) 'x');
		// Block 1 is offset 33 and length 33, so only 33 of the 40 input bytes are taken and the
		// work file grows to 66 bytes.
		assertEquals(Producer.stream_produce(new ByteArrayInputStream(data), work, maps, 1, 33, 33, listener), 33);
		assertEquals(work.length(), 66);
		assertTrue(Producer.mapsfile_read(maps, 100, 3, b, e, r));
		// Block 1's position is now 65, the last byte written, while the other blocks are
		// unchanged.
		assertEquals(r, new long[] { 0, 65, 66 });
		assertFalse(Producer.mapsfile_read(maps, 99, 3, b, e, r));
		assertFalse(Producer.mapsfile_read(maps, 100, 2, b, e, r));
	}

	@Test
	public void large_text_chunks_and_missing_source() throws IOException {
		char[] a = new char[Producer.FLIP_BUFF_SIZE - 1];
		Arrays.fill(a, 'a');
		byte[] text = (new String(a) + "中文b").getBytes("UTF-8");
		File f = new File(dir, "big");
		Producer.bytes_produce(text, f, null);
		// offset 0: 中 spans the chunk boundary; offset 2: 文 begins the second chunk
		for (int off : new int[] { 0, 2 }) {
			StringWriter w = new StringWriter();
			new Producer().writer_consume_large(f, w, off, text.length - off, "UTF-8", null);
			assertEquals(w.toString(), new String(text, off, text.length - off, "UTF-8"));
		}
		File none = new File(dir, "none");
		assertThrows(ResourceException.class, () -> new Producer().stream_consume(none, new ByteArrayOutputStream(), 0, 4, null));
		// The failed read creates no file at the missing path.
		assertFalse(none.exists());
	}
}
