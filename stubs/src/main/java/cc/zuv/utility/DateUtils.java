/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cc.zuv.ZuvException;

public class DateUtils {

	/**
	 * parses a date text with the pattern and locale
	 */
	public static Date format(String value, String pattern, Locale locale) {
		try {
			return new SimpleDateFormat(pattern, locale).parse(value);
		} catch (ParseException e) {
			throw new ZuvException("日期格式错误: " + value, e);
		}
	}
}
