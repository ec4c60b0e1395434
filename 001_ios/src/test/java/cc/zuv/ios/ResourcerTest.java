/*
 * Runs Resourcer's read, write, copy, move, delete and temp-folder helpers, its encoding detection
 * and its ranged copies against a fresh temporary directory. Steps in files_and_streams use files
 * made by earlier steps, so their order matters.
 */
package cc.zuv.ios;

import static org.testng.Assert.*;

import cc.zuv.ios.exception.ResourceException;
import cc.zuv.ios.utility.FileUtils;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.LineIterator;
import org.testng.annotations.*;

public class ResourcerTest {

	private File dir;

	@BeforeMethod
	public void setup() throws IOException {
		dir = Files.createTempDirectory("res").toFile();
	}

	@AfterMethod
	public void clean() {
		Resourcer.delete(dir);
	}

	@Test
	public void files_and_streams() throws IOException {
		File a = new File(dir, "a.txt");
		Resourcer.write_string(a, "你好，世界\n第二行\n", false);
		// Appending "end" with no newline leaves an unterminated last line, which read_lines still
		// returns.
		Resourcer.write_bytes(a, "end".getBytes("UTF-8"), true);
		assertEquals(Resourcer.get_encoding(a), "UTF-8");
		assertEquals(Resourcer.read_string(a), "你好，世界\n第二行\nend");
		assertEquals(Resourcer.read_lines(a), Arrays.asList("你好，世界", "第二行", "end"));
		LineIterator it = Resourcer.read_line_iterator(a, "UTF-8");
		assertEquals(it.next(), "你好，世界");
		it.close();
		File gbk = new File(dir, "gbk.txt");
		Resourcer.write_string(gbk, "中文", "GBK", false);
		assertEquals(Resourcer.read_string(gbk, "GBK"), "中文");
		File b = new File(dir, "b.txt");
		Resourcer.write_stream(b, new ByteArrayInputStream(Resourcer.read_bytes(a)));
		File c = new File(dir, "c.txt");
		// The file: URI of b lets write_url run with no network server.
		Resourcer.write_url(c, b.toURI().toString(), 1000, 1000);
		assertEquals(Resourcer.to_string(c.toURI().toURL()), Resourcer.read_string(a));
		InputStream in = new FileInputStream(c);
		// The first three bytes are the UTF-8 encoding of 你, so the string is exactly that
		// character.
		assertEquals(Resourcer.to_string(Resourcer.to_bytes(in, 3)), "你");
		Resourcer.closeQuietly(in);
		Resourcer.closeQuietly((Closeable) null);
		// The read after closeQuietly throws, which shows the stream was closed; the null call
		// only shows that null is accepted.
		assertThrows(IOException.class, () -> in.read());
		File sub = new File(dir, "x/y");
		assertTrue(Resourcer.mkdir_folder(sub) && FileUtils.mkdir(dir + "/z/w") && new File(dir, "z/w").isDirectory());
		Resourcer.copy_file_to_file(a, new File(sub, "a1.txt"));
		Resourcer.copy_file_to_folder(a, sub);
		Resourcer.move_file_to_folder(c, sub);
		Resourcer.copy_folder_to_folder(sub, new File(dir, "z"));
		Resourcer.move_folder_to_folder(new File(dir, "z"), new File(dir, "m"));
		// Both folder operations put the source folder inside the target, so x/y ends up as m/z/y
		// holding a1.txt, a.txt and the moved c.txt.
		assertEquals(new File(dir, "m/z/y").list().length, 3);
		assertFalse(c.exists());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(Resourcer.copy(a, out), a.length());
		assertEquals(Resourcer.to_bytes(Resourcer.clone(new ByteArrayInputStream(out.toByteArray()))), Resourcer.read_bytes(a));
		assertTrue(Resourcer.clean_folder(sub) && sub.list().length == 0);
		assertTrue(Resourcer.delete(sub) && !sub.exists());
		File tmp = Resourcer.createTempFile("tmp", ".txt", true);
		assertTrue(tmp.exists() && tmp.getParentFile().equals(Resourcer.getUserTempFile(true)));
		assertTrue(Resourcer.delete(tmp));
		assertEquals(Resourcer.getUserTempDir(false), Resourcer.getUserRootDir() + File.separator + Resourcer.TEMP_FOLDER);
	}

	@Test
	public void weak_detection_falls_back_to_utf8() throws IOException {
		File weak = new File(dir, "weak.txt"), bom = new File(dir, "bom.txt");
		// ICU guesses ISO-8859-1 at confidence 25 for this text
		Resourcer.write_string(weak, "hello world", false);
		// The weak guess is not used; get_encoding returns UTF-8 instead.
		assertEquals(Resourcer.get_encoding(weak), "UTF-8");
		Resourcer.write_string(bom, "\uFEFFhello world", "UTF-16LE", false);
		// The byte-order mark is detected, and read_string keeps it as U+FEFF at the start of the
		// text.
		assertEquals(Resourcer.get_encoding(bom), "UTF-16LE");
		assertEquals(Resourcer.read_string(bom), "\uFEFFhello world");
	}

	@Test
	public void copies_with_offset_and_length() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Skips 2 bytes of "abcdefg" and copies 3, giving "cde".
		assertEquals(Resourcer.copy_large(new ByteArrayInputStream("abcdefg".getBytes()), out, 2, 3), 3);
		assertEquals(out.toString(), "cde");
		out.reset();
		// Length -1 copies to the end, which from offset 4 is "efg", 3 bytes.
		assertEquals(Resourcer.copy_large(new ByteArrayInputStream("abcdefg".getBytes()), out, 4, -1), 3);
		assertEquals(out.toString(), "efg");
		out.reset();
		// The reader's characters are encoded as GBK on the way into the byte stream, so decoding
		// as GBK restores them.
		Resourcer.copy(new StringReader("中文"), out, "GBK");
		assertEquals(Resourcer.to_string(new ByteArrayInputStream(out.toByteArray()), "GBK"), "中文");
	}

	@Test
	public void missing_file() {
		File none = new File(dir, "none.txt");
		assertThrows(FileNotFoundException.class, () -> Resourcer.read_string(none));
		// Reading a missing file gives FileNotFoundException, copying wraps the failure in
		// ResourceException, and delete just returns false.
		assertThrows(ResourceException.class, () -> Resourcer.copy_file_to_file(none, new File(dir, "b")));
		assertFalse(Resourcer.delete(none));
	}
}
