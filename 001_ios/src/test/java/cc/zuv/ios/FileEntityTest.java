/*
 * Checks FileEntity on real files in a fresh temporary directory per test: timestamp, size, size
 * text, line count and type for plain files, folders and symbolic links, and the encoding it reads
 * from the first bytes.
 */
package cc.zuv.ios;

import static org.testng.Assert.*;

import cc.zuv.ios.enums.FileEncoding;
import cc.zuv.ios.enums.FileType;
import cc.zuv.ios.exception.ResourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.testng.annotations.*;

public class FileEntityTest {

	private File dir;

	@BeforeMethod
	public void setup() throws IOException {
		dir = Files.createTempDirectory("ent").toFile();
	}

	@AfterMethod
	public void clean() {
		Resourcer.delete(dir);
	}

	@Test
	public void describes_file() throws IOException {
		File f = new File(dir, "f.txt");
		Resourcer.write_string(f, "a\nb\nc", false);
		f.setLastModified(1500000000000L);
		FileEntity e = new FileEntity(f);
		assertEquals(e.stamp(), 1500000000000L);
		assertEquals(e.length(), 5);
		assertEquals(e.lenstr(), "5 bytes");
		// Three lines although the text has no trailing newline, so the unterminated last line
		// counts.
		assertEquals(e.linenum(), 3);
		assertEquals(e.filetype(), FileType.FILE);
		assertEquals(new FileEntity(dir).filetype(), FileType.FOLD);
		File link = Files.createSymbolicLink(new File(dir, "l").toPath(), f.toPath()).toFile();
		// LINK, not FILE, so the type comes from the link itself rather than from its target.
		assertEquals(new FileEntity(link).filetype(), FileType.LINK);
		assertThrows(ResourceException.class, () -> new FileEntity(new File(dir, "none")));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void encoding_from_bom() throws IOException {
		// Order matters here: FF FE followed by two zero bytes is UTF-32LE, while FF FE followed
		// by other bytes is UTF-16LE, so the four-byte mark must be checked first; the last row
		// has no mark and falls back to GBK.
		int[][] boms = { { 0xEF, 0xBB, 0xBF, 'a' }, { 0xFE, 0xFF, 0, 'a' }, { 0xFF, 0xFE, 'a', 0 },
				{ 0, 0, 0xFE, 0xFF }, { 0xFF, 0xFE, 0, 0 }, { 'a', 'b', 'c', 'd' } };
		FileEncoding[] expect = { FileEncoding.UTF8, FileEncoding.UTF16BE, FileEncoding.UTF16LE,
				FileEncoding.UTF32BE, FileEncoding.UTF32LE, FileEncoding.GBK };
		File f = new File(dir, "bom");
		for (int i = 0; i < boms.length; i++) {
			byte[] b = new byte[4];
			for (int j = 0; j < 4; j++) {
				b[j] = (byte) boms[i][j];
			}
			Resourcer.write_bytes(f, b, false);
			assertEquals(new FileEntity(f).encoding(), expect[i]);
		}
	}
}
