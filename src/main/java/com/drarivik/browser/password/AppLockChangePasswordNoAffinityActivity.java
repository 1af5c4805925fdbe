/*
 * Subclass of AppLockChangePasswordActivity with no members, inheriting all its behavior.
 */
package com.drarivik.browser.password;

public class AppLockChangePasswordNoAffinityActivity extends AppLockChangePasswordActivity {
}
