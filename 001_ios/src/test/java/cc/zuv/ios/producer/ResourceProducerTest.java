/*
 * Checks the cc.zuv.ios.producer sources built from byte arrays, strings, input streams, the
 * classpath and Spring resource locations: what they produce into files and streams, their
 * lengths, slicing by offset and length, and which bad inputs raise ResourceException. Each test
 * method gets a fresh temp directory that is deleted afterwards.
 */
package cc.zuv.ios.producer;

import static org.testng.Assert.*;

import cc.zuv.ios.Resourcer;
import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.producer.impl.ByteArrayProducer;
import cc.zuv.ios.producer.impl.ClassPathProducer;
import cc.zuv.ios.producer.impl.InputStreamProducer;
import cc.zuv.ios.producer.impl.StringProducer;

import java.io.*;
import java.nio.file.Files;

import org.testng.annotations.*;

/** cc.zuv.ios.producer.IProducer sources */
public class ResourceProducerTest {

	private static final String HELLO = "hello producer\n";
	private File dir;

	@BeforeMethod
	public void setup() throws IOException {
		dir = Files.createTempDirectory("rp").toFile();
	}

	@AfterMethod
	public void clean() {
		Resourcer.delete(dir);
	}

	@Test
	public void sources_produce() throws IOException {
		File out = new File(dir, "out");
		assertTrue(new ByteArrayProducer().consume(HELLO.getBytes()).produce(out));
		assertEquals(Resourcer.read_string(out), HELLO);
		StringProducer string = new StringProducer();
		string.consume("中文");
		// length() counts UTF-8 bytes, and each of the two characters takes three.
		assertEquals(string.length(), 6);
		assertEquals(Resourcer.to_string(string.stream()), "中文");
		InputStreamProducer input = new InputStreamProducer();
		input.consume(new ByteArrayInputStream(HELLO.getBytes()));
		assertEquals(input.string(), HELLO);
		ClassPathProducer cp = new ClassPathProducer(getClass());
		cp.consume("producer.txt");
		assertTrue(cp.exists() && cp.uri().endsWith("producer.txt"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		assertTrue(cp.produce(bos));
		assertEquals(bos.toString(), HELLO);
		IProducer none = new ClassPathProducer().consume("none.txt");
		File nf = new File(dir, "none");
		// A missing resource reports that it does not exist, produces false and leaves no file
		// behind.
		assertFalse(none.exists() || none.produce(nf) || nf.exists());
		SpringResourceProducer spring = new SpringResourceProducer();
		spring.consume("classpath:producer.txt");
		assertEquals(spring.length(), HELLO.length());
		assertTrue(spring.uri().endsWith("producer.txt"));
		assertEquals(spring.bytes(), HELLO.getBytes());
		// The same producer is pointed at the file written above through its file URI.
		spring.consume(out.toURI().toString());
		assertEquals(spring.string(), HELLO);
		assertThrows(ResourceException.class, () -> spring.consume("file:" + dir + "/none"));
		// A range consume of a location that cannot be resolved fails as well.
		assertThrows(ResourceException.class, () -> spring.consume("x", 0, 1));
		assertThrows(ResourceException.class, () -> input.consume(null, 0, 1));
	}

	@Test
	public void input_stream_length_then_read() {
		assertEquals(new InputStreamProducer().length(), 0);
		InputStreamProducer input = new InputStreamProducer();
		input.consume(new ByteArrayInputStream(HELLO.getBytes()));
		assertEquals(input.length(), HELLO.length());
		// Asking the length twice must not use up the stream, since the read after it still gets
		// all of it.
		assertEquals(input.length(), HELLO.length());
		assertEquals(input.string(), HELLO);
	}

	@Test
	public void slices_and_substrings() throws IOException {
		ByteArrayProducer bytes = new ByteArrayProducer();
		bytes.consume("abcdef".getBytes(), 2, 3);
		assertEquals(bytes.string(), "cde");
		assertEquals(bytes.length(), 3);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Offset 1 and length 5 run past the three bytes cde, so only de is written.
		assertTrue(bytes.produce(bos, 1, 5));
		assertEquals(bos.toString(), "de");
		StringProducer string = new StringProducer();
		string.consume("中文abc", 1, 3);
		// String slices count characters: offset 1 and length 3 of 中文abc give 文ab.
		assertEquals(string.string(), "文ab");
		assertEquals(string.bytes(), "文ab".getBytes("UTF-8"));
		File out = new File(dir, "out");
		// produce offsets count bytes: 文 is three UTF-8 bytes, so byte 3 is a.
		assertTrue(string.produce(out, 3, 1));
		assertEquals(Resourcer.read_string(out), "a");
		// Offset 2 plus length 2 runs past the three bytes of abc.
		assertThrows(ResourceException.class, () -> bytes.consume("abc".getBytes(), 2, 2));
		assertThrows(ResourceException.class, () -> bytes.consume(null, 0, 0));
		// Offset 1 plus 3 characters runs past the three-character string.
		assertThrows(ResourceException.class, () -> string.consume("abc", 1, 3));
		assertThrows(ResourceException.class, () -> string.consume(null, 0, 0));
	}
}
