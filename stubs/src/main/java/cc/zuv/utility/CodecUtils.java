/*
 * Stand-in for the maker's own library, which this project may not use: a small working
 * replacement holding only the members this project calls, written from their callers.
 */
package cc.zuv.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import cc.zuv.ZuvException;

public class CodecUtils {

	public static byte[] getBytesUtf8(String value) {
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	public static String base64_encode(String value) {
		return Base64.getEncoder().encodeToString(getBytesUtf8(value));
	}

	public static String url_encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ZuvException("编码错误: ", e);
		}
	}

	/**
	 * lower-case hex of the bytes
	 */
	public static String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * hex SHA-1 of a file's content
	 */
	public static String sha1(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return getHexString(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ZuvException("摘要错误: ", e);
		}
	}
}
