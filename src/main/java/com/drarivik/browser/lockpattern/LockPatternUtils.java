/*
 * Turns a lock pattern of grid cells into a stored string and checks later input against it.
 * encodePattern writes each cell as one digit, encrypt XORs those digit bytes with a fixed number
 * and prints the result in hex, and savePattern stores that through PatternPasswordStore in
 * PrefSettingsModel. checkPattern repeats the same encode-and-encrypt steps on new input and
 * compares strings, so it relies on both steps being deterministic; decodePattern and decrypt run
 * the steps in reverse.
 */
package com.drarivik.browser.lockpattern;

import android.text.TextUtils;

import com.drarivik.browser.lockpattern.LockPatternView.Cell;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.debug.DebugLog;

import java.math.BigInteger;
import java.util.List;

public class LockPatternUtils {
    private static final int[] cellOffsets = {0, 2, 4, 6};

    private static int cellLimit = 0;

    static {
        int cellMax = 0;
        for (int cell : cellOffsets) {
            if (cell > cellMax) {
                cellMax = cell;
            }
        }

        cellLimit = cellMax + 1;
    }

    /**
     * Abstracts the storage and retrieval of the pattern password.
     *
     */
    public static class PatternPasswordStore {

        /**
         * Created lazily on the first getInstance; the store holds no state of its own, and every
         * read and write goes to PrefSettingsModel.
         */
        private static PatternPasswordStore mInstance;

        public static PatternPasswordStore getInstance() {
            if (null == mInstance) {
                mInstance = new PatternPasswordStore();
            }
            return mInstance;
        }

        public void save(String encodedPatternPassword) {
        	PrefSettingsModel.getInstance().saveLockPattern(encodedPatternPassword);
        }

        public String load() {
            return PrefSettingsModel.getInstance().getLockPattern();
        }
    }

    /**
     * 按整数方式相加
     */
    public static int add(int a, int b) {
    	return a+b;
    }

    /**
     * Returns the smaller of value and (total - offset).
     */
    public static int minOfDifference(int value, int total, int offset) {
    	return Math.min(value, total - offset);
    }

    /**
     * <p>Serialize a pattern.
     *
     * @param pattern The pattern.
     * @return The pattern in digit-string format.
     */
    public static String encodePattern(List<Cell> pattern) {
    	if (pattern == null) {
    		return "";
    	}
        final int patternSize = pattern.size();

        String encPatternSb = "";
        for (int i = 0; i < patternSize; i++) {
            Cell cell = pattern.get(i);
            // The cell number is row*3+column, so on a three-column grid row 1, column 2 becomes
            // "5" and each cell from 0 to 8 is a single digit.
            encPatternSb += String.valueOf(add(cell.getRow() * 3, cell.getColumn()));
        }
        return encPatternSb;
    }

    public static List<Cell> decodePattern(String encodedPassword) {
    	final List<Cell> pattern = ListFactory.newList();
    	if (encodedPassword!=null) {
	        for (int i=0; i<encodedPassword.length(); i++) {
	        	// Reads one character at a time as a digit, and a non-digit throws
	        	// NumberFormatException; "048" decodes to (0,0), (1,1), (2,2).
	        	int cellId = Integer.valueOf(encodedPassword.substring(i, i+1));
	        	pattern.add(Cell.of(cellId/3, cellId%3));
	        }
    	}
        return pattern;
    }

    /**
     * Serializes and encrypts a pattern.
     * @param pattern the pattern
     * @return the encrypted pattern, or null if the pattern is null or empty
     */
    public static String hashPattern(List<Cell> pattern) {
        // 可用性检测
        if (pattern == null || pattern.size() == 0) {
            return null;
        }

        // 序列化密码
        final String encodedPassword = encodePattern(pattern);

        // 加密密码
        return encryptOrEmpty(encodedPassword);
    }

    private static String encryptOrEmpty(String encodedPassword) {
        String passwordToStore = "";
        if (!TextUtils.isEmpty(encodedPassword)) {
            passwordToStore = encrypt(encodedPassword);
        }
        return passwordToStore;
    }

    /**
     * 加密手势
     * @param encodedPassword 手势密码
     * @return 加密后的密码
     */
    public static final String encrypt(final String encodedPassword) {
        if (encodedPassword == null) {
            return "";
        } else if (encodedPassword.length() == 0) {
            return "";
        }
        String encodedBinary = "011100100010101001110101110110";
        BigInteger encodedBinaryBigInteger = new BigInteger(encodedBinary);
        // The bytes of the digit string are read as one big-endian two's-complement integer, XORed
        // with the fixed number above and printed in base 16, so equal inputs always give equal
        // output.
        BigInteger passwordBigInteger = new BigInteger(encodedPassword.getBytes());
        BigInteger encodedPasswordBigInteger = encodedBinaryBigInteger.xor(passwordBigInteger);
        return encodedPasswordBigInteger.toString(16);
    }

    /**
     * 解密手势密码
     * @param encodedPassword 加密的手势密码
     * @return 解密后的密码
     */
    public static final String decrypt(final String encodedPassword) {
        if (encodedPassword == null) {
            return "";
        } else if (encodedPassword.length() == 0) {
            return "";
        }
        String encodedBinary = "011100100010101001110101110110";
        BigInteger encodedBinaryBigInteger = new BigInteger(encodedBinary);
    	String decodedPw = "";
    	try {
            // Parses the hex, XORs it with the same number to undo encrypt, and turns the integer
            // back into bytes; malformed hex is swallowed and yields "".
            BigInteger encodedPwBigInteger = new BigInteger(encodedPassword, 16);
            BigInteger passwordBigInteger = encodedBinaryBigInteger.xor(encodedPwBigInteger);
            decodedPw = new String(passwordBigInteger.toByteArray());
        } catch (Exception e) {
        	
        }
    	return decodedPw;
    }

    public static void savePattern(List<Cell> pattern) {
        // 可用性检测
        if (pattern == null || pattern.size() == 0) {
            // Null or empty input returns without touching the store, so an earlier pattern is
            // kept.
            return;
        }

        // 序列化密码
        final String encodedPassword = encodePattern(pattern);

        // 加密密码
        final String encryptedPassword = encryptOrEmpty(encodedPassword);

        if (DebugLog.enabled) {
            DebugLog.log("LockPattern", "save pattern");
        }

        // 存储密码
        PatternPasswordStore.getInstance().save(encryptedPassword);
    }

    /**
     * @param pattern the pattern we got from the user
     * @return true if it matches the last pattern saved with
     *         {@link #savePattern}, false if not
     */
    public static boolean checkPattern(List<Cell> pattern) {
        if (DebugLog.enabled) {
            DebugLog.log("LockPattern", "check pattern, has pattern: " + (pattern != null));
        }
        // 可用性检测
        if (pattern == null || pattern.size() == 0) {
            return false;
        }

        // 读取已存储的密码
        String savedEncodedPassword = PatternPasswordStore.getInstance().load();

        // 可用性检测
        if (TextUtils.isEmpty(savedEncodedPassword)) {
            return false;
        }

        if (DebugLog.enabled) {
            DebugLog.log("LockPattern", "check pattern, has savedEncodedPatternPassword");
        }

        // 序列化密码
        final String encodedPassword = encodePattern(pattern);

        // 加密密码
        final String encryptedPassword = encryptOrEmpty(encodedPassword);

        if (DebugLog.enabled) {
            DebugLog.log("LockPattern", "check pattern");
        }

        // Compares encrypted strings rather than decrypting the saved one.
        return savedEncodedPassword.equals(encryptedPassword);
    }

    public static boolean hasSavedPattern() {
        final String savedPattern = PatternPasswordStore.getInstance().load();
        // True for any non-empty stored string; its content is not checked.
        return !TextUtils.isEmpty(savedPattern);
    }
}
