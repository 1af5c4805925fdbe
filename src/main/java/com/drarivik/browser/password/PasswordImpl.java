/*
 * Declares an empty interface with no methods or constants.
 */
package com.drarivik.browser.password;

public interface PasswordImpl {

}
