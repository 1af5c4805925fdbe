/*
 * Subclasses the host password-check activity without changing any of its behaviour.
 */
package com.drarivik.browser.password;

public class AppLockCheckPasswordHostNoAffinityActivity extends AppLockCheckPasswordHostActivity {
	
}
