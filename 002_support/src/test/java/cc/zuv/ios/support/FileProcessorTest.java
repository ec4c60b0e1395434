/*
 * Exercises FileProcessor's static helpers on files in one temporary directory. The helpers cover
 * decoding a byte range of a text file, writing and reading at offsets, stream copies that report
 * to a listener, file copies and Java serialization. Every test writes under its own file names,
 * so the tests do not depend on their order, and the class teardown removes whatever they leave.
 */
package cc.zuv.ios.support;

import static cc.zuv.ios.support.iostream.FileProcessor.*;
import static org.testng.Assert.*;

import cc.zuv.ZuvException;
import cc.zuv.ios.support.IOState.FILEENCODE;
import cc.zuv.ios.support.iostream.FileObject;
import cc.zuv.ios.support.iostream.FileProcessor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

public class FileProcessorTest {
	private final File dir;
	private final byte[] data = new byte[3000];

	public FileProcessorTest() throws IOException {
		dir = Files.createTempDirectory("fp").toFile();
		// A fixed seed gives the same 3000 bytes on every run, so a failing comparison can be
		// reproduced.
		new Random(3).nextBytes(data);
	}

	@AfterClass(alwaysRun = true)
	public void down() {
		// Files are deleted first because File.delete refuses a non-empty directory; one level is
		// enough since every test writes directly into dir.
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	public void flipTextUtf8AndGbk() throws IOException {
		String text = "ab\u4e2d\u6587\u6d4b\u8bd5cd\n";
		byte[] utf8 = text.getBytes("UTF-8"), gbk = text.getBytes("GBK");
		Files.write(new File(path("u.txt")).toPath(), utf8);
		Files.write(new File(path("g.txt")).toPath(), gbk);
		// In UTF-8 the text is 17 bytes, with each of the four CJK characters taking 3, so reading
		// 17 bytes from 0 gives back the whole string.
		assertEquals(ProcFlipText(new FileObject(path("u.txt"), FILEENCODE.UTF8), 0, utf8.length), text);
		// GBK uses 2 bytes per CJK character, 13 bytes in all; starting at byte 1 and reading the
		// other 12 drops just the one-byte 'a'.
		assertEquals(ProcFlipText(new FileObject(path("g.txt"), FILEENCODE.GBK), 1, gbk.length - 1), text.substring(1));
	}

	@Test
	public void flipTextKeepsNonAsciiEdgesAndChunks() throws IOException {
		StringBuilder big = new StringBuilder("a");
		// With the single leading 'a', the character at bytes 3,145,726 to 3,145,728 has two bytes
		// before the 3,145,728-byte mark and one after it; the whole file is 3,300,001 bytes.
		for (int i = 0; i < 1100000; i++) big.append('\u4e2d'); // 3.3 MB: a character spans the 3 MB chunk end
		// The short text begins and ends with a multibyte character, so both ends of the range
		// fall on non-ASCII bytes.
		String[] texts = { "\u4e2d\u6587", big.toString() };
		for (String text : texts) {
			byte[] utf8 = text.getBytes("UTF-8");
			Files.write(new File(path("n.txt")).toPath(), utf8);
			assertEquals(ProcFlipText(new FileObject(path("n.txt"), FILEENCODE.UTF8), 0, utf8.length), text);
		}
	}

	@Test
	public void randomWriteAndRead() {
		// The 3000 bytes land at offset 100 in a file sized to 4000 bytes, so they fill file bytes
		// 100 to 3099.
		random_write(path("r.bin"), 4000, 100, data);
		assertEquals(new File(path("r.bin")).length(), 4000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reading 1500 bytes from file offset 1100 must therefore give data[1000] up to
		// data[2499].
		random_read(path("r.bin"), 1100, 1500, out);
		assertEquals(out.toByteArray(), Arrays.copyOfRange(data, 1000, 2500));
		// A missing file surfaces as ZuvException, and the next check shows that the failed read
		// did not create it.
		assertThrows(ZuvException.class, () -> random_read(path("none.bin"), 0, 10, out));
		assertFalse(new File(path("none.bin")).exists());
	}

	@Test
	public void streamsWithListeners() throws IOException {
		String sep = System.getProperty("line.separator");
		RecListener l = new RecListener();
		// Lines are joined again with the platform separator, and every line ends with one.
		assertEquals(FileProcessor.toString(new ByteArrayInputStream("a\nbc\n".getBytes()), "UTF-8", l), "a" + sep + "bc" + sep);
		// The listener is called once per line with a running total of characters: 1 + sep + 2 +
		// sep.
		assertEquals(l.progress, 2);
		assertEquals(l.last, 3 + 2 * sep.length());
		l = new RecListener();
		assertEquals(toBytes(new ByteArrayInputStream(data), l), data);
		assertEquals(l.last, 3000);
		l = new RecListener();
		toFile(new ByteArrayInputStream(data), path("t.bin"), l);
		assertEquals(Files.readAllBytes(new File(path("t.bin")).toPath()), data);
		assertEquals(l.last, 3000);
		InputStream bad = new InputStream() {
			public int read() throws IOException {
				throw new IOException("bad");
			}
		};
		// A new variable is needed because l is reassigned above, so the lambda cannot capture it.
		RecListener e = new RecListener();
		// The caller gets a ZuvException, while the listener receives the original IOException
		// with its message.
		assertThrows(ZuvException.class, () -> FileProcessor.toString(bad, null, e));
		assertEquals(e.error.getMessage(), "bad");
	}

	@Test
	public void copies() throws IOException {
		Files.write(new File(path("c.txt")).toPath(), Arrays.asList("l1", "", "l3"));
		// CopyCharFile takes the target first and the source second, the reverse of CopyByteFile
		// below; the empty middle line must survive the copy.
		CopyCharFile(path("c2.txt"), path("c.txt"));
		assertEquals(Files.readAllLines(new File(path("c2.txt")).toPath()), Arrays.asList("l1", "", "l3"));
		toFile(data, path("b.bin"));
		CopyByteFile(path("b.bin"), path("b2.bin"));
		assertEquals(Files.readAllBytes(new File(path("b2.bin")).toPath()), data);
	}

	@Test
	public void objects() {
		writeObjectFile(path("o.ser"), Arrays.asList("x", 1));
		assertEquals(readObjectFile(path("o.ser")), Arrays.asList("x", 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeObject(out, "s");
		assertEquals(readObject(new ByteArrayInputStream(out.toByteArray())), "s");
		// TestNG compares arrays by content, so this is a byte-for-byte round trip.
		assertEquals(unserialize(serialize(data)), data);
	}
}
