/*
 * Maps each constant to the charset name the JDK accepts, so callers can pass encoding() straight
 * to APIs that take a charset name string.
 */
package cc.zuv.ios.enums;

/**
 * 文件编码, encoding() gives the JDK charset name.
 */
public enum FileEncoding {

	UTF8("UTF-8"),
	UNICODE("Unicode"),
	UNICODEB("UnicodeBig"),
	UNICODEL("UnicodeLittle"),
	UNICODEBU("UnicodeBigUnmarked"),
	UNICODELU("UnicodeLittleUnmarked"),
	UTF16("UTF-16"),
	UTF16LE("UTF-16LE"),
	UTF16BE("UTF-16BE"),
	UTF32("UTF-32"),
	UTF32LE("UTF-32LE"),
	UTF32BE("UTF-32BE"),
	BIG5("Big5"),
	GB2312("GB2312"),
	GBK("GBK"),
	GB18030("GB18030");

	/**
	 * Fixed per constant and never null, since every constant passes a literal.
	 */
	private final String encoding;

	FileEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String encoding() {
		return encoding;
	}
}
