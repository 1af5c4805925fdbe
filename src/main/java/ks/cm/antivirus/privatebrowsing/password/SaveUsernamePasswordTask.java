/*
 * Writes one host, username and encrypted password through UsernamePasswordManager on a background
 * thread.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.os.AsyncTask;

/**
 * 保存用户填写的登录名，保存时需要加密密码
 */
public class SaveUsernamePasswordTask extends AsyncTask<String, Void, Boolean> {
	private String host;
	private String username;
	private String encryptedPassword;
	
	public SaveUsernamePasswordTask(String host, String username, String password){
		this.host = host;	
		this.username = username;
		// Encryption runs on the thread that creates the task, so only the encrypted form is kept
		// in fields.
		this.encryptedPassword = UsernamePasswordManager.getInstance().encrypt(password);
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return saveInBackground(params);
	}

	protected Boolean saveInBackground(String... params) {
		// The params values are never read, and any non-null array, even an empty one, is enough
		// to save.
		return params==null?false:UsernamePasswordManager.getInstance().savePassword(host, username, encryptedPassword);
	}

}
