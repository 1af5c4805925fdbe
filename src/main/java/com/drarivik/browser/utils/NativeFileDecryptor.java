/*
 * Forwards to NativeCodec.decryptFile and returns its result code, or -1 if that call throws
 * anything.
 */
package com.drarivik.browser.utils;

public class NativeFileDecryptor {

	public static int decryptFile(String src, String dest, int keyType) {
		int resultCode = -1;
		try {
			resultCode = NativeCodec.decryptFile(src, dest, keyType);
		} catch (java.lang.Exception e) {

		} catch (java.lang.Throwable e) {

		}
		return resultCode;
	}

}
