/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.lang;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

	/**
	 * value / total as a percentage with the given number of decimals, e.g. "12.50%"
	 */
	public static String accuracy(long value, long total, int scale) {
		if (total <= 0) {
			return BigDecimal.ZERO.setScale(scale).toPlainString() + "%";
		}
		BigDecimal percent = BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(100))
				.divide(BigDecimal.valueOf(total), scale, RoundingMode.HALF_UP);
		return percent.toPlainString() + "%";
	}

	public static long toLong(String value, long defval) {
		if (value == null) {
			return defval;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defval;
		}
	}
}
