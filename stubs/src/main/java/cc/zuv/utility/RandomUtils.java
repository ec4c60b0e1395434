/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.utility;

import java.security.SecureRandom;

public class RandomUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * count characters picked at random from chars
	 */
	public static String random(int count, char[] chars) {
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(chars[RANDOM.nextInt(chars.length)]);
		}
		return sb.toString();
	}
}
