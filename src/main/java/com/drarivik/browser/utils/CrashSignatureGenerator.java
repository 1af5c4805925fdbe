/*
 * Builds a numeric crash signature so repeats of the same failure give the same string.
 * generateSignature matches the throwable's text against two lists of class names. For the first
 * list it hashes the exception text, and for the second the top stack frame, after
 * stripMemoryAddresses removes parts that vary between runs. getInstance lazily creates one shared
 * instance, which holds no other state.
 */
package com.drarivik.browser.utils;

import java.util.zip.CRC32;

public class CrashSignatureGenerator {

	private static CrashSignatureGenerator instance = null;

	public static CrashSignatureGenerator getInstance() {
		if (instance == null) {
			instance = new CrashSignatureGenerator();
		}
		return instance;
	}

	/**
	 * A first {...} block, and an @ with up to eight characters after it, become " -ADDR- ", and
	 * replace swaps every copy of that text. Then, if a "(" and a ":" exist, the text is cut at
	 * the last colon: "com.a.B.run(B.java:42)" becomes "com.a.B.run(B.java", dropping the line
	 * number.
	 */
	private String stripMemoryAddresses(String input) {
		int startHashIdx = input.indexOf("{");
		int endHashIdx = input.indexOf("}", startHashIdx);
		if (startHashIdx != -1 && endHashIdx != -1) {
			String addrStr = input.substring(startHashIdx, endHashIdx + 1 > input
			        .length() ? input.length() : endHashIdx + 1);
			input = input.replace(addrStr, " -ADDR- ").trim();
		}
		int startAddrIdx = input.indexOf("@");
		if (startAddrIdx != -1) {
			String addrStr = input.substring(startAddrIdx, startAddrIdx + 9 > input
			        .length() ? input.length() : startAddrIdx + 9);
			input = input.replace(addrStr, " -ADDR- ").trim();
		}

		if (input.indexOf("(") != -1 && input.lastIndexOf(":") != -1) {
			int colonIloc = input.lastIndexOf(":");
			input = input.substring(0, colonIloc).trim();
		}

		return input;
	}

	public String generateSignature(final Throwable exception, StackTraceElement[] stack) {
		String signature = "";

		if (exception == null || stack == null) {
			return "";
		}

		if (stack.length == 0) {
			return "";
		}

		// Matching uses indexOf on this text, so a listed class name found anywhere in the class
		// name or the message counts.
		String msg = exception.toString();

		final String exceptionsWithoutModifyStack[] = {
		        "java.lang.RuntimeException",
		        "java.lang.UnsatisfiedLinkError",
		        "java.lang.IllegalArgumentException",
		        "java.lang.AssertionError",
		        "java.lang.SecurityException",
		        "java.lang.UnsupportedOperationException",
		        "android.database.sqlite.SQLiteException",
		        "java.lang.NoClassDefFoundError",
		        "android.content.ActivityNotFoundException",
		        "android.app.RemoteServiceException",
		        "java.lang.IllegalStateException",
		        "java.lang.IncompatibleClassChangeError",
		        "android.view.WindowManager$BadTokenException",
		        "android.database.CursorWindowAllocationException",
		        "android.database.sqlite.SQLiteDiskIOException",
		        "android.database.sqlite.SQLiteDatabaseLockedException",
		        "android.content.res.Resources$NotFoundException",
		        "android.database.sqlite.SQLiteDatabaseCorruptException",
		        "android.database.sqlite.SQLiteCantOpenDatabaseException",
		        "android.view.ViewRootImpl$CalledFromWrongThreadException"
		};

		final String exceptionsWithModifyStack[] = {
		        "java.lang.OutOfMemoryError",
		        "java.lang.NullPointerException",
		        "java.lang.IllegalArgumentException",
		        "java.util.NoSuchElementException",
		        "java.util.ConcurrentModificationException",
		        "java.lang.IndexOutOfBoundsException",
		        "java.lang.ArrayIndexOutOfBoundsException",
		        "java.util.NoSuchElementException",
		        "java.lang.StackOverflowError",
		        "java.lang.ExceptionInInitializerError",
		        "android.database.CursorIndexOutOfBoundsException",
		        "java.lang.NoSuchMethodError",
		        "java.lang.NumberFormatException"
		};

		// This list is checked first, so IllegalArgumentException, which is in both lists, is
		// always hashed from its message.
		for (String s : exceptionsWithoutModifyStack) {
			if (msg.indexOf(s) != -1) {
				String strippedMessage = stripMemoryAddresses(msg);
				CRC32 crc = new CRC32();
				crc.update(strippedMessage.getBytes());
				CRC32 clsCrc = new CRC32();
				clsCrc.update(s.getBytes());
				// Adds two unsigned 32-bit CRC values in a long, so the sum stays within twice
				// 0xFFFFFFFF and cannot overflow.
				long value = crc.getValue();
				value += clsCrc.getValue();
				return Long.toString(value);
			}
		}

		for (String s : exceptionsWithModifyStack) {
			if (msg.indexOf(s) != -1) {
				String strippedFrame = stripMemoryAddresses(stack[0].toString());

				CRC32 crc = new CRC32();
				crc.update(strippedFrame.getBytes());
				CRC32 clsCrc = new CRC32();
				clsCrc.update(s.getBytes());
				long value = crc.getValue();
				value += clsCrc.getValue();
				return Long.toString(value);
			}
		}
		// Remains empty when the text names none of the listed classes.
		return signature;
	}
}
