/*
 * Computes MD5 digests of strings and formats byte arrays as lowercase hex.
 */
package ks.cm.antivirus.pkgutil;

import java.security.MessageDigest;

/**
 * MD5算法
 *
 */
public class Md5Util {

	/***
	 * 计算字符串的MD5值(32位)
	 */
	public static String hashString(String source) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so for non-ASCII text the digest depends
			// on that charset. A null source throws inside the try and makes the method return
			// null.
			digest.update(source.getBytes());
		} catch (Exception e) {
			return null;
		} catch (NoSuchMethodError er) {
			return null;
		}
		byte[] buffer = digest.digest();
		return toHex(buffer);
	}

	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}
		int l = data.length;
		StringBuilder sb = new StringBuilder(l << 1);
		for (int i = 0; i < l; i++) {
			// The high nibble comes first. Masking before the unsigned shift keeps negative bytes
			// in range, so 0xFF gives ff, and the 16 digest bytes give 32 characters.
			sb.append(hexDigits[(data[i] & 0xF0) >>> 4]);
			sb.append(hexDigits[(data[i] & 0x0F)]);
		}
		return sb.toString();
	}
}
