/*
 * Checks the cc.zuv.ios.IProducer sources (byte array, string, input stream, classpath, file
 * system, file channel and Java serialisation) through one helper that compares the reported
 * content length, the count returned by produce and the bytes written. Further cases check that
 * produce releases its file descriptors, the random-access channel reads and writes, a large UTF-8
 * read across a multibyte character, the file system copy and encoding helpers, and object file
 * and stream round trips. Each method works in its own temp directory, deleted afterwards.
 */
package cc.zuv.ios.producer;

import static org.testng.Assert.*;

import cc.zuv.ZuvException;
import cc.zuv.ios.IProducer;
import cc.zuv.ios.Resourcer;
import cc.zuv.ios.listener.IFileProgressListener;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import org.testng.annotations.*;

/** cc.zuv.ios.IProducer sources */
public class SourceProducerTest {

	private File dir, out;

	@BeforeMethod
	public void setup() throws IOException {
		dir = Files.createTempDirectory("src").toFile();
		out = new File(dir, "out");
	}

	@AfterMethod
	public void clean() {
		Resourcer.delete(dir);
	}

	/**
	 * length is the expected contentLength, -1 where the source cannot know it before reading;
	 * produce must return expect.length.
	 */
	private void check(IProducer p, long length, byte[] expect) throws IOException {
		assertEquals(p.contentLength(), length);
		assertEquals(p.produce(out), expect.length);
		assertEquals(Resourcer.read_bytes(out), expect);
	}

	@Test
	public void sources_produce() throws IOException {
		byte[] hello = "hello producer\n".getBytes();
		File f = new File(dir, "f.txt");
		Resourcer.write_bytes(f, hello, false);
		check(new ByteArrayProducer(hello), hello.length, hello);
		check(new StringProducer("中文"), 6, "中文".getBytes("UTF-8"));
		check(new InputStreamProducer(new ByteArrayInputStream(hello)), -1, hello);
		check(new ClassPathProducer("producer.txt"), -1, hello);
		check(new FileSystemProducer(f.getPath()), hello.length, hello);
		assertEquals(new FileSystemProducer(f.getPath()).lastModified(), f.lastModified());
		ChannelProducer channel = new ChannelProducer(f.getPath(), 6, 4);
		// Offset 6 and length 4 of "hello producer" select prod, while contentLength still reports
		// the whole 15-byte file.
		check(channel, hello.length, "prod".getBytes());
		assertEquals(Resourcer.to_string(channel.stream()), "prod");
		ObjectSerializeProducer object = new ObjectSerializeProducer(Arrays.asList(1, "a"));
		byte[] ser = ObjectSerializeProducer.serialize(Arrays.asList(1, "a"));
		check(object, ser.length, ser);
		// The streamed bytes deserialise back to an equal list.
		assertEquals(ObjectSerializeProducer.unserialize(Resourcer.to_bytes(object.stream())), Arrays.asList(1, "a"));
	}

	/** true while this process holds a descriptor on the file (Linux /proc) */
	private static boolean held(File f) throws IOException {
		// Each entry links to an open file, and its canonical path resolves to the file it points
		// at.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
					return true;
				}
			} catch (IOException e) {
				// the descriptor went away while listing
			}
		}
		return false;
	}

	@Test
	public void produce_file_closes_streams() throws IOException {
		byte[] hello = "hello producer\n".getBytes();
		File f = new File(dir, "f.txt");
		Resourcer.write_bytes(f, hello, false);
		IProducer[] producers = { new ByteArrayProducer(hello), new InputStreamProducer(new ByteArrayInputStream(hello)),
				new ClassPathProducer("producer.txt"), new FileSystemProducer(f.getPath()), new ObjectSerializeProducer("a") };
		for (IProducer p : producers) {
			p.produce(out);
			// A source or target still open after produce returns shows up under /proc, with the
			// producer class named in the failure message.
			assertFalse(held(out) || held(f), p.getClass().getSimpleName());
		}
	}

	@Test
	public void channel_helpers() throws IOException {
		String path = new File(dir, "c").getPath();
		ChannelProducer channel = new ChannelProducer(path, 0, 0);
		// The write lands at offset 2 of a new file, leaving the bytes before it as zero.
		channel.random_write(path, 2, 8, "abc".getBytes());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		assertEquals(channel.random_read(path, 1, 3, bos), 3);
		// Reading 3 bytes from offset 1 gets one zero byte before a and b.
		assertEquals(bos.toByteArray(), new byte[] { 0, 'a', 'b' });
		StringWriter w = new StringWriter();
		channel.random_read_large(path, 2, 3, w);
		assertEquals(w.toString(), "abc");
	}

	@Test
	public void channel_large_text_and_missing_file() throws IOException {
		char[] a = new char[3 * 1024 * 1024 - 1];
		Arrays.fill(a, 'a');
		// The 3145727 a characters fill bytes 0 to 3145726, so 中 takes bytes 3145727 to 3145729
		// and 文 the three after it.
		byte[] text = (new String(a) + "中文b").getBytes("UTF-8");
		File f = new File(dir, "big");
		Resourcer.write_bytes(f, text, false);
		ChannelProducer channel = new ChannelProducer(f.getPath(), 0, 0);
		// offset 0: 中 spans the chunk boundary; offset 2: 文 begins the second chunk
		for (int off : new int[] { 0, 2 }) {
			StringWriter w = new StringWriter();
			channel.random_read_large(f.getPath(), off, text.length - off, w);
			assertEquals(w.toString(), new String(text, off, text.length - off, "UTF-8"));
		}
		File none = new File(dir, "none");
		// A missing file makes random_read throw ZuvException, and the attempt does not create it.
		assertThrows(ZuvException.class, () -> channel.random_read(none.getPath(), 0, 4, new ByteArrayOutputStream()));
		assertFalse(none.exists());
	}

	@Test
	public void file_system_helpers() throws IOException {
		File f = new File(dir, "f.txt"), g = new File(dir, "g.txt");
		Resourcer.write_string(f, "第一行\n第二行\n", false);
		// The stream form appends the separator after every line, the last one included.
		assertEquals(FileSystemProducer.produce_string(new FileInputStream(f), "|", "UTF-8"), "第一行|第二行|");
		assertEquals(FileSystemProducer.produce_string(f.getPath(), 16), "第一行\n第二行\n");
		// the copies write the platform charset: plain ASCII keeps them exact anywhere
		Resourcer.write_string(f, "line 1\nline 2\n", false);
		FileSystemProducer.copy_char_file(f.getPath(), g.getPath());
		assertEquals(Resourcer.read_bytes(g), Resourcer.read_bytes(f));
		Resourcer.delete(g);
		// Plain ASCII has the same bytes under GBK, so a GBK copy still matches byte for byte.
		FileSystemProducer.copy_char_file(f.getPath(), g.getPath(), "GBK", 16);
		assertEquals(Resourcer.read_bytes(g), Resourcer.read_bytes(f));
		FileSystemProducer.copy_byte_file(f.getPath(), g.getPath());
		assertEquals(Resourcer.read_bytes(g), Resourcer.read_bytes(f));
		final long[] seen = { 0 };
		IFileProgressListener l = new IFileProgressListener() {
			public void start(long length) {
			}

			public void finish() {
			}

			public void progress(long p) {
				seen[0] = p;
			}

			public void error(String path, Throwable ex) {
			}
		};
		byte[] data = new byte[3000];
		assertEquals(FileSystemProducer.produce_bytes(new ByteArrayInputStream(data), l), data);
		// The last progress value reported is the full 3000 bytes.
		assertEquals(seen[0], 3000);
		FileSystemProducer.produce_file(new ByteArrayInputStream(data), g.getPath(), l);
		FileSystemProducer.produce_file("xy".getBytes(), f.getPath());
		// That is 3000 bytes in g plus the two bytes xy in f.
		assertEquals(g.length() + f.length(), 3002);
		assertEquals(new FileSystemProducer(f.getPath()).encode(), FileSystemProducer.FILEENCODE.NONE);
		// Built with false, the xy file is detected as ANSI, while the one-argument constructor
		// reports NONE.
		assertEquals(new FileSystemProducer(f.getPath(), false).encode(), FileSystemProducer.FILEENCODE.ANSI);
		Resourcer.write_bytes(f, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '\n' }, false);
		// With the UTF-8 byte order mark in front, the file is detected as UTF8 and its single
		// line a is counted.
		assertEquals(new FileSystemProducer(f.getPath(), false).encode(), FileSystemProducer.FILEENCODE.UTF8);
		assertEquals(new FileSystemProducer(f.getPath(), false).linenum(), 1);
		// relative locations sit under user.dir
		assertEquals(new FileSystemProducer("pom.xml").contentLength(), new File("pom.xml").length());
		// A file that does not exist reports -1.
		assertEquals(new FileSystemProducer(dir + "/none").contentLength(), -1);
	}

	@Test
	public void object_serialize_helpers() {
		File f = new File(dir, "o");
		ObjectSerializeProducer.writeObjectFile(f.getPath(), "file");
		assertEquals(ObjectSerializeProducer.readObjectFile(f.getPath()), "file");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectSerializeProducer.writeObject(bos, 42);
		assertEquals(ObjectSerializeProducer.readObject(new ByteArrayInputStream(bos.toByteArray())), 42);
	}
}
