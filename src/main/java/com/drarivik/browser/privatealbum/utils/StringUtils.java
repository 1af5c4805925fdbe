/*
 * Small string checks that treat null input as blank or absent.
 */
package com.drarivik.browser.privatealbum.utils;

public class StringUtils {
    /**
     * Only space, tab, CR and LF count as blank; a form feed, for example, makes the string
     * non-blank.
     */
    public static boolean isBlank(String str) {
      int strLen;
      if (str == null || (strLen = str.length()) == 0) {
        return true;
      }
      for (int i = 0; i < strLen; i++) {
        char ch = str.charAt(i);
        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
          return false;
        }
      }
      return true;
    }

    /**
     * Case-sensitive check whether str contains searchStr; returns false when str is null.
     */
    public static boolean contains(String str, String searchStr) {
      if (str == null) {
        return false;
      }

      // A null searchStr with a non-null str throws NullPointerException.
      return str.contains(searchStr);

    }
}
