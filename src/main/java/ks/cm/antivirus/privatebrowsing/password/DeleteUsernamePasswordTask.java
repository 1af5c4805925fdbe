/*
 * Deletes the credentials stored for one url on a background thread, then passes the manager's
 * Boolean result to the overridable onResult hook on the UI thread.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.os.AsyncTask;

public class DeleteUsernamePasswordTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... url) {
		return delete(url);
	}

	protected Boolean delete(String... url) {
		// Only the first argument is used, and a null varargs array gives false without calling
		// the manager.
		return url==null?false:UsernamePasswordManager.getInstance().deleteCredentials(url[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onResult(result);
	}
	protected void onResult(Boolean deleted) {
		super.onPostExecute(deleted);
	}
}
