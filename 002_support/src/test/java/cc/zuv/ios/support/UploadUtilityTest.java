/*
 * Exercises UploadUtility's block-upload bookkeeping. A work file is presized to the final length,
 * and a ".map" file beside it records each block's start, inclusive finish and current position.
 * process copies one block from a stream into place and moves that block's position, which ends at
 * finish + 1 once the block is written. Block bands, file types, digests and the rejection of bad
 * arguments are checked too.
 */
package cc.zuv.ios.support;

import static cc.zuv.ios.support.fileupload.UploadUtility.*;
import static org.testng.Assert.*;

import cc.zuv.ZuvException;
import cc.zuv.ios.support.fileupload.UploadMaps;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import org.testng.annotations.Test;

public class UploadUtilityTest {

	@Test
	public void bandsAndType() {
		// Sample bands: 0 bytes gives 2 blocks and 400 KiB blocks, 1 MiB gives 3 blocks, 5 MiB
		// gives 5, and 1 GiB gives 40 blocks and 100 MiB blocks.
		assertEquals(getBlockNum(0), 2);
		assertEquals(getBlockNum(1 << 20), 3);
		assertEquals(getBlockNum(5 << 20), 5);
		assertEquals(getBlockNum(1L << 30), 40);
		assertEquals(getBlockSize(0), 400 * 1024);
		assertEquals(getBlockSize(3 << 20), 800 * 1024);
		assertEquals(getBlockSize(1L << 30), 100 << 20);
		// Only the text after the last dot counts; a trailing dot and null both give "none".
		assertEquals(getFileType("a.tar.gz"), "gz");
		assertEquals(getFileType("a."), "none");
		assertEquals(getFileType(null), "none");
	}

	@Test
	public void twoBlocksRebuildFileAndWrongParams() throws IOException {
		File dir = Files.createTempDirectory("up").toFile();
		byte[] src = new byte[5001];
		new Random(7).nextBytes(src);
		File work = new File(dir, "w.bin"), maps = getMapsFile(work), none = new File(dir, "none");
		// The map file is named after the work file's absolute path plus ".map".
		assertEquals(maps.getPath(), work.getAbsolutePath() + ".map");
		init_workfile(work, src.length);
		assertEquals(work.length(), 5001);
		write_mapsfile(init_maps(src.length, 2), maps);
		// A 12-byte header plus 24 bytes per block gives 60 bytes for two blocks.
		assertEquals(maps.length(), 12 + 2 * 24);
		// Block 1 goes first, covering file bytes 2500 to 5000; the stream starts at src[2500], so
		// it holds exactly those 2501 bytes.
		process(new ByteArrayInputStream(src, 2500, 2501), 1, work, maps, 2500, 5000);
		UploadMaps half = load_maps(maps);
		// Blocks may arrive out of order: block 1 is one past its finish while block 0 is still at
		// its start.
		assertEquals(half.getBlockCurrent(), new long[] { 0, 5001 });
		// The stream offers all 5001 bytes, but only the 2500 in the range 0..2499 are written.
		process(new ByteArrayInputStream(src), 0, work, maps, 0, 2499);
		UploadMaps m = load_maps(maps);
		assertEquals(m.getFileSize(), 5001);
		assertEquals(m.getBlockNum(), 2);
		assertEquals(m.getBlockStart(), new long[] { 0, 2500 });
		assertEquals(m.getBlockFinish(), new long[] { 2499, 5000 });
		assertEquals(m.getBlockCurrent(), new long[] { 2500, 5001 });
		assertEquals(Files.readAllBytes(work.toPath()), src);
		File abc = new File(dir, "abc");
		Files.write(abc.toPath(), "abc".getBytes());
		// The one-argument digest is lower-case MD5 hex, shown by the well-known MD5 of "abc".
		assertEquals(getStringFileDigest(abc), "900150983cd24fb0d6963f7d28e17f72");
		File w3 = new File(dir, "w3"), m3 = getMapsFile(w3);
		init_workfile(w3, 3);
		// Even 3 bytes get two blocks here, of one byte and two bytes, as the two current
		// positions show.
		write_mapsfile(init_maps(3, getBlockNum(3)), m3);
		process(new ByteArrayInputStream("a".getBytes()), 0, w3, m3, 0, 0);
		process(new ByteArrayInputStream("bc".getBytes()), 1, w3, m3, 1, 2);
		assertEquals(Files.readAllBytes(w3.toPath()), "abc".getBytes());
		assertEquals(load_maps(m3).getBlockCurrent(), new long[] { 1, 3 });

		InputStream in = new ByteArrayInputStream(src);
		// Each call breaks one rule: a missing work file, a missing map file, a negative index, a
		// start after its end, an index past the last block, and an end beyond block 1's finish.
		assertThrows(IOException.class, () -> process(in, 0, none, maps, 0, 9));
		assertThrows(IOException.class, () -> process(in, 0, work, none, 0, 9));
		assertThrows(IOException.class, () -> process(in, -1, work, maps, 0, 9));
		assertThrows(IOException.class, () -> process(in, 0, work, maps, 10, 9));
		assertThrows(IOException.class, () -> process(in, 2, work, maps, 0, 9));
		assertThrows(IOException.class, () -> process(in, 1, work, maps, 2500, 5001));
		// A missing map file is an IOException, but a missing file to digest and an unknown
		// algorithm name give ZuvException.
		assertThrows(IOException.class, () -> load_maps(none));
		assertThrows(ZuvException.class, () -> getStringFileDigest(none));
		assertThrows(ZuvException.class, () -> getFileDigest("NOPE", abc));
		// None of the rejected calls wrote into the work file.
		assertEquals(Files.readAllBytes(work.toPath()), src);
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void digestPast2GiB() throws IOException {
		File big = File.createTempFile("big", ".bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// A length of 2^31 + 1 is one past the int range, so a digest loop that kept its count
			// in an int would fail to reach the end.
			raf.setLength((1L << 31) + 1); // sparse: 2 GiB + 1 zero bytes
		}
		try {
			assertEquals(getStringFileDigest(big), "97cdd4bb45c3d5d652c0079901fb4eec");
		} finally {
			big.delete();
		}
	}
}
