/*
 * Decides off the UI thread whether a submitted login should lead to a save prompt. doInBackground
 * returns null for ignored hosts. Otherwise it builds a SavePasswordPrompt marked new or changed
 * against the stored credentials. onPostExecute then shows a SmartDialog, whose selection goes to
 * the prompt's onPromptAction, or saves directly when the save-password index is 1.
 */
package ks.cm.antivirus.privatebrowsing.password;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.SmartDialogController;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.common.CustomAsyncTask;

public class SavePasswordPromptTask extends CustomAsyncTask<String, Void, SavePasswordPrompt> {
	private static final String TAG = SavePasswordPromptTask.class.getSimpleName();
	/**
	 * Static, so a dialog that is already showing stops any task from opening a second one. It is
	 * cleared when an item is selected.
	 */
	private static SmartDialog dialog;
	private SavePasswordPrompt prompt;
	private SmartDialogController.SmartDialogControllerListener dialogListener = new SmartDialogController.SmartDialogControllerListener (){
		@Override
		public void onItemSelected(int which) {
			if(prompt != null)
				prompt.onPromptAction(which);
			dialog = null;
		}
	};
	@Override
	protected SavePasswordPrompt doInBackground(String... params) {
		SavePasswordPrompt savePasswordPrompt = null;
		
		// params must hold the host, username and password in that order.
		String host = params[0];
		String username = params[1];
		String password = params[2];
		
		boolean ignored = PasswordDatabase.getInstance(BrowserActivity.getInstance().getApplicationContext()).isHostIgnored(host);
		if(DebugLog.enabled)
			DebugLog.log(TAG, "doInBackground--params="+host+", "+username);
		if(ignored ){
			if(DebugLog.enabled)
				DebugLog.log(TAG, host + "is ignored");
			return null;
		}
		String[] savedCredentials = UsernamePasswordManager.getInstance().getCredentials(host);
		boolean isNew = savedCredentials == null;
		// Example: stored {"a","x"} with submitted "a","y" gives isNew false and isUpdate true.
		// Identical values give both false, so no prompt is shown and nothing is saved.
		boolean isUpdate = savedCredentials == null ? false : (!username.equals(savedCredentials[0]) || !password.equals(savedCredentials[1]));
		savePasswordPrompt = new SavePasswordPrompt(host, username, password, isNew, isUpdate);
		return savePasswordPrompt;
	}
	@Override
    protected void onPostExecute(SavePasswordPrompt result) {
		super.onPostExecute(result);
		if(result != null){
			// Kept so that dialogListener can forward the chosen item to this prompt.
			prompt = result;
			if(result.shouldShow()){
				if(dialog == null || !dialog.isShowing()){
					dialog = new SmartDialogController(BrowserActivity.getInstance(), dialogListener).show();
					WindowStats.reportWindow(10, 1, 12);
				}
			}else{
				if(Integer.valueOf(PrefSettingsModel.getInstance().getSavePasswordIndex()) == 1){
					result.saveIfNeeded();
				}
			}
		}
	}
}
