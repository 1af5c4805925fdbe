/*
 * Deletes every stored credential on a background thread through the UsernamePasswordManager
 * singleton, then passes the manager's Boolean result to the overridable onResult hook on the UI
 * thread.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.os.AsyncTask;

public class DeleteAllUsernamePasswordTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... url) {
		return deleteAll(url);
	}

	protected Boolean deleteAll(String... url) {
		return UsernamePasswordManager.getInstance().deleteAllCredentials();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onResult(result);
	}
	protected void onResult(Boolean hasSaved) {
		super.onPostExecute(hasSaved);
	}
}
