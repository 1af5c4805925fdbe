/*
 * Looks up the saved credentials for a page url on a background thread. Back on the UI thread, it
 * fills the username and password fields of the controller's WebView through LoginDetector. The
 * loaded pair is stored in fields before fillForm reads them.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.os.AsyncTask;

import com.drarivik.browser.MainController;

import ks.cm.antivirus.privatebrowsing.js.LoginDetector;

public class OnLoginFormDetectedTask extends AsyncTask<String, Void, String[]> {
	private static final String TAG = OnLoginFormDetectedTask.class.getSimpleName();
	private final MainController controller;
	private String username;
	private String password;
	private String url;
	public OnLoginFormDetectedTask(MainController controller){
		this.controller = controller;
	}
	
	@Override
	protected String[] doInBackground(String... params) {
		return loadCredentials(params);
	}
	
	/**
	 * Each field is filled only when its value is non-null, so an entry with only a username still
	 * fills that field.
	 */
	private void fillForm(){
		if(username!=null)
			LoginDetector.fillUsername(controller.getWebView(), username);
		if(password!=null)
			LoginDetector.fillPassword(controller.getWebView(),password);
	}
	protected String[] loadCredentials(String... params) {
		// Only params[0] is read, and it is kept in a field as the lookup key.
		url = params[0];
		return UsernamePasswordManager.getInstance().getCredentials(url);
	}
	
	@Override
    protected void onPostExecute(String[] result) {
    	onCredentialsLoaded(result);
    }
	
	protected void onCredentialsLoaded(String[] result) {
		super.onPostExecute(result);
		if(result!=null){
			// As in PasswordDatabase.getUsernamePassword, the username is at index 0 and the
			// password at index 1.
			username = result[0];
			password = result[1];
			if(LoginDetector.isCaptchaPresent()){
				fillForm();
			}else{
				fillForm();
			}
		}
	}
}
