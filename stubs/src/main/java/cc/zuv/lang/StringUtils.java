/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.lang;

public class StringUtils {

	public static boolean NotEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * value, or defval when value is null or empty
	 */
	public static String Empty(String value, String defval) {
		return NotEmpty(value) ? value : defval;
	}

	/**
	 * the last path segment of a URL, without query or fragment
	 */
	public static String getUrlFileName(String url) {
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) path = path.substring(0, cut);
		cut = path.indexOf('#');
		if (cut >= 0) path = path.substring(0, cut);
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
