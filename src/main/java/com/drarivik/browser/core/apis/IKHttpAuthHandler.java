/*
 * Answers an HTTP auth challenge by cancelling it or proceeding with a user name and password.
 */
package com.drarivik.browser.core.apis;

public interface IKHttpAuthHandler {
	public void cancel() ;

	public void proceed(String userName, String userPWD) ;

}
