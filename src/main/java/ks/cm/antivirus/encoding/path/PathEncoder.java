/*
 * Encodes a directory path as a hex string. encodePath drops the last path segment, pads the front
 * with '/' until the byte length reaches realLen, then XORs the trailing realLen bytes (or all
 * bytes when realLen is not positive) with a fixed key and hex-encodes them. It returns "" when
 * the path is empty or the selected bytes exceed 1024. truncateFileName is a separate helper: it
 * takes the name after the last '/' and cuts it to a width in which characters above 0xFF count
 * double.
 */
package ks.cm.antivirus.encoding.path;

import android.text.TextUtils;

public class PathEncoder {

	private static String stripLastSegment(final String path) {
		String parentPath = "";
		if (TextUtils.isEmpty(path) == false) {
			parentPath = path;
			int lastIndex = path.lastIndexOf("/");
			// A slash at index 0 is not stripped: "/a/b" becomes "/a", but "/a" stays "/a".
			if (lastIndex > 0) {
				parentPath = path.substring(0, lastIndex);
			}
		}
		return parentPath;
	}

	private static String toHexString(final byte[] data) {
		int length = 0;
		if (data != null) {
			length = data.length;
		}

		StringBuilder hexString = new StringBuilder();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// Masking with 0xFF gives 0..255, so each byte becomes one or two hex digits; 0x0A
				// yields "a", which is padded to "0a".
				String hex = Integer.toHexString(data[i] & 0xFF);

				if (TextUtils.isEmpty(hex)) {
					hexString.append("00");
				} else if (hex.length() < 2) {
					hexString.append("0");
					hexString.append(hex);
				} else {
					hexString.append(hex);
				}
			}
		}

		return hexString.toString();
	}

	/**
	 * 异或使用的BYTE
	 */
	private static final byte BYTE_XOR_KEY = (byte)0x8C;

	/**
	 * 对byte数组进行异或
	 * @param data 需要异或的byte数组
	 * @param realLen data实际数据长度,0:表示使用整个data数组，其他值表示实际大小
	 * @return 异或后的byte数组
	 */
	private static byte[] xorBytes(final byte[] data, final int realLen) {
		int length = 0;
		if (data != null) {
			length = data.length;
		}

		if (length > 0) {
			int start = 0;
			if (realLen > 0) {
				// A positive realLen keeps only the last realLen bytes; if realLen exceeds the
				// array length, start is clamped to 0 and the whole array is used.
				start = (length - realLen);
				if (start < 0) {
					start = 0;
				}
			}
			// More than 1024 selected bytes yields null, which toHexString turns into "".
			if ((length - start) > 1024) {
				return null;
			}
			byte[] xoredBytes = new byte[length - start];
			for (int i = start; i < length; i++) {
				xoredBytes[i - start] = (byte) (data[i] ^ BYTE_XOR_KEY);
			}

			return xoredBytes;
		} else {
			return null;
		}
	}

	/**
	 * 截取路径中的文件名部分，大于0xFF的字符按两个长度计算
	 *
	 * @param fullPath 完整路径
	 * @param maxPathLength 文件名的最大长度，不大于0时不截取
	 * @return 截取后的文件名
	 */
	public static String truncateFileName(final String fullPath,
			int maxPathLength) {
		String truncatedName = "";

		if (!TextUtils.isEmpty(fullPath)) {

			final int lastSlashIndex = fullPath.lastIndexOf("/");
			int pathLength = fullPath.length();
			if (lastSlashIndex < 0 || pathLength <= 0
					|| lastSlashIndex + 1 > pathLength) {
				truncatedName = fullPath;
			} else {
				truncatedName = fullPath.substring(lastSlashIndex + 1,
						pathLength);
			}

			if (truncatedName != null && maxPathLength > 0) {
				char[] dataChars = truncatedName.toCharArray();
				int length = 0;
				if (dataChars != null) {
					length = dataChars.length;
				}
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						if (i < maxPathLength) {
							// Example with "中文ab" and a limit of 3: '中' lowers the limit to 2, '文'
							// at index 1 lowers it to 1, index 2 is not below 1 so the loop stops,
							// and the result is "中".
							if (dataChars[i] > 255) {
								/* 多字节字符多占一个长度，可截取的字符数相应减少 */
								maxPathLength--;
							}
						} else {
							break;
						}
					}

					// If double-width characters drive the limit to 0, the name is returned
					// without being cut.
					if (maxPathLength > 0 && maxPathLength < truncatedName.length()) {
						truncatedName = truncatedName.substring(0, maxPathLength);
					}
				}
			}
		}

		return truncatedName;
	}

	private static String encodeToHex(final String path, final int realLen) {
		final byte[] fileNameBytes = getXoredBytes(path, realLen);
		final String hexEncodedPath = toHexString(fileNameBytes);
		return (hexEncodedPath == null ? "" : hexEncodedPath);
	}

	private static byte[] getXoredBytes(final String toBeEncoded, final int realLen) {
		byte[] fileNameBytes = null;
		if (!TextUtils.isEmpty(toBeEncoded)) {
			// getBytes uses the platform default charset, so byte counts, and therefore padding
			// and the XOR window, depend on it.
			fileNameBytes = toBeEncoded.getBytes();
		}

		return xorBytes(fileNameBytes, realLen);
	}

	/**
	 * 在原始路径前补充 '/'
	 * @param path 原始文件夹路径
	 * @param directoryCount 路径字节数的目标下限，也是最多补充的 '/' 个数
	 * @return 增加路径后的最终结果
     */
	private static String padWithSlashes(final String path, final int directoryCount) {
		String fakePath = "";
		if (path != null) {
			fakePath = path;
		}
		if (directoryCount > 0) {
			for (int i = 0; i < directoryCount; i++) {
				byte[] fakePathBytes = fakePath.getBytes();
				// Pads until the byte length reaches directoryCount, one '/' per pass: "ab" with a
				// count of 4 becomes "//ab".
				if (fakePathBytes != null && fakePathBytes.length >= directoryCount) {
					break;
				} else {
					fakePath = "/" + fakePath;
				}
			}
		}

		return fakePath;
	}

	public static String encodePath(final String path, final int realLen) {
		/**
		 * 移除最后一段目录（最后一段目录位于path的 last index of ‘/’ 之后）
		 */
		String parentPath = stripLastSegment(path);

		/**
		 * 如果路径字节数不足realLen，则在path之前补 ‘/’ 使之补齐
		 */
		parentPath = padWithSlashes(parentPath, realLen);

		return encodeToHex(parentPath, realLen);
	}
}
