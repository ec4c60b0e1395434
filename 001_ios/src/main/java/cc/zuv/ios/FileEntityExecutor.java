/*
 * TestNG class whose tests log results rather than assert them. fileattr reads the line count,
 * length, type and encoding of a text file through FileEntity. code1 and code2 encode one short
 * string under many FileEncoding constants and log the bytes as hex. The per-method hooks log
 * before and after every test, and byteToHex is a static helper that needs no instance.
 */
package cc.zuv.ios;

import cc.zuv.ios.enums.FileEncoding;
import cc.zuv.utility.CodecUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class FileEntityExecutor {

	private static final Logger log = LoggerFactory.getLogger(FileEntityExecutor.class);

	@BeforeMethod
	public void initial() {
		log.info("[initial]");
	}

	@AfterMethod
	public void destroy() {
		log.info("[destroy]");
	}

	/**
	 * Absolute directory that fileattr reads string.txt from, so that test depends on the file
	 * system of the machine running it.
	 */
	private String base = "/zuv/tmp/text";

	@Test
	public void fileattr() {
		log.info("[fileattr]");

		File filestring = new File(base + "/string.txt");
		FileEntity entitystring = new FileEntity(filestring);

		log.info("linenum {}", entitystring.linenum());
		log.info("length {}", entitystring.lenstr());
		log.info("filetype {}", entitystring.filetype());
		log.info("encoding {}", entitystring.encoding());
	}

	@Test
	public void code1() throws UnsupportedEncodingException {
		log.info("[code1]");

		// One ASCII letter and one CJK character, both in the Basic Multilingual Plane, so
		// length() logs 2 while the byte count changes from encoding to encoding.
		String source = "a中";
		log.info("length \t {}", source.length());

		// getBytes(String) throws UnsupportedEncodingException when the runtime lacks the named
		// charset, which is why the method declares it.
		log.info("utf8 \t\t {}", byteToHex(source.getBytes(FileEncoding.UTF8.encoding())));
		log.info("unicode \t {}", byteToHex(source.getBytes(FileEncoding.UNICODE.encoding())));
		log.info("unicodeb \t {}", byteToHex(source.getBytes(FileEncoding.UNICODEB.encoding())));
		log.info("unicodel \t {}", byteToHex(source.getBytes(FileEncoding.UNICODEL.encoding())));
		log.info("unicodebu \t {}", byteToHex(source.getBytes(FileEncoding.UNICODEBU.encoding())));
		log.info("unicodelu \t {}", byteToHex(source.getBytes(FileEncoding.UNICODELU.encoding())));
		log.info("utf16 \t\t {}", byteToHex(source.getBytes(FileEncoding.UTF16.encoding())));
		log.info("utf16le \t {}", byteToHex(source.getBytes(FileEncoding.UTF16LE.encoding())));
		log.info("utf16be \t {}", byteToHex(source.getBytes(FileEncoding.UTF16BE.encoding())));
		log.info("utf32 \t\t {}", byteToHex(source.getBytes(FileEncoding.UTF32.encoding())));
		log.info("utf32le \t {}", byteToHex(source.getBytes(FileEncoding.UTF32LE.encoding())));
		log.info("utf32be \t {}", byteToHex(source.getBytes(FileEncoding.UTF32BE.encoding())));
		log.info("big5 \t\t {}", byteToHex(source.getBytes(FileEncoding.BIG5.encoding())));
		log.info("gb2312 \t {}", byteToHex(source.getBytes(FileEncoding.GB2312.encoding())));
		log.info("gbk \t\t {}", byteToHex(source.getBytes(FileEncoding.GBK.encoding())));
		log.info("gb18030 \t {}", byteToHex(source.getBytes(FileEncoding.GB18030.encoding())));
	}

	@Test
	public void code2() throws UnsupportedEncodingException {
		log.info("[code2]");

		String source = "a中";
		log.info("length \t {}", source.length());

		log.info("utf8 \t {}", CodecUtils.getHexString(source.getBytes(FileEncoding.UTF8.encoding())));
		log.info("unicode \t {}", CodecUtils.getHexString(source.getBytes(FileEncoding.UNICODE.encoding())));
	}

	/**
	 * Each byte becomes two upper-case hex digits and a space, so an empty array returns an empty
	 * string.
	 */
	public static String byteToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(4);

		for (byte b : bytes) {
			// OR-ing 0xff00 forces four hex digits so that substring(2, 4) always yields two, zero
			// padded: byte 0x0A gives ff0a and then 0A, and byte -1 gives ffff and then FF; the &
			// 0xff stops negative bytes from sign-extending.
			sb.append(Integer.toHexString((b & 0xff) | 0xff00).substring(2, 4).toUpperCase())
					.append(" ");
		}
		return sb.toString();
	}
}
