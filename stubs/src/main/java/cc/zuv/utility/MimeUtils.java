/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.utility;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

import cc.zuv.ZuvException;

public class MimeUtils {

	/**
	 * mime type by the file name's extension, or defval when unknown
	 */
	public static String guessMimeByFileName(String filename, String defval) {
		String mime = URLConnection.guessContentTypeFromName(filename);
		return mime != null ? mime : defval;
	}

	/**
	 * mime type of a file: probed from its content, then from its name
	 */
	public static String guessFileMimeType(String filepath) {
		try {
			String mime = Files.probeContentType(new File(filepath).toPath());
			if (mime == null) {
				mime = URLConnection.guessContentTypeFromName(filepath);
			}
			if (mime == null) {
				throw new ZuvException("未知类型: " + filepath);
			}
			return mime;
		} catch (IOException e) {
			throw new ZuvException("读写错误: ", e);
		}
	}
}
