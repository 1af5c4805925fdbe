/*
 * Presents a save-password view for one host, username and password inside an IViewContainer, and
 * starts a SaveUsernamePasswordTask when saving is chosen. The isNew and isUpdate flags from the
 * caller gate both shouldShow and saveIfNeeded, so nothing is shown or saved automatically when
 * both are false. The buttons act only after setContainer, and release drops the button and
 * container references.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.privatebrowsing.ViewModel.IViewAdapter;
import ks.cm.antivirus.privatebrowsing.ViewModel.IViewContainer;

public class SavePasswordPrompt implements IViewAdapter {
	private static final String TAG = SavePasswordPrompt.class.getSimpleName();
	final String username;
	final String password;
	final String host;
	/**
	 * SavePasswordPromptTask passes true here when no credentials were stored for the host.
	 */
	final boolean isNew;
	/**
	 * SavePasswordPromptTask passes true when stored credentials exist but the username or
	 * password differs.
	 */
	final boolean isUpdate;
	IViewContainer container;
	View saveButton;
	View notNowButton;
	View view;
	public SavePasswordPrompt (String host, String username, String password, boolean isNew, boolean isUpdate) {
		this.host = host;
		this.username = username;
		this.password = password;
		this.isNew = isNew;
		this.isUpdate = isUpdate;
	}
	/**
	 * The context argument is not read. The task encrypts in its constructor on the calling
	 * thread, and an empty params array is still non-null, so saveInBackground proceeds.
	 */
	private void save(Context context) {
		if(DebugLog.enabled)
			DebugLog.log(TAG, "onSave");
		SaveUsernamePasswordTask task = new SaveUsernamePasswordTask(host, username, password);
		task.execute(new String[] {});
	}

	@Override
	public int getArrowColor() {
		return 0;
	}

	@Override
	public View createView(ViewGroup container) {
		// The view is inflated once and reused, so listeners and focus changes are set only on the
		// first call.
		if (view == null) {
			view = LayoutInflater.from(container.getContext()).inflate(R.layout.intl_save_password_view, container, false);
			saveButton = view.findViewById(R.id.btn_save);
			notNowButton = view.findViewById(R.id.btn_not_now);
			// Consume clicks so they do not reach the page below
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
				}});
			View.OnClickListener onClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks before setContainer or after release do nothing.
					if (SavePasswordPrompt.this.container == null)
						return;
					int viewId = v.getId();
					if (viewId == R.id.btn_save) {
						// Save starts the task and then dismisses, while Not now only dismisses.
						save(saveButton.getContext());
						SavePasswordPrompt.this.container.dismiss();
					} else if (viewId == R.id.btn_not_now) {
						SavePasswordPrompt.this.container.dismiss();
					}
				}
			};
			saveButton.setOnClickListener(onClick);
			notNowButton.setOnClickListener(onClick);
			// Clears WebView focus and hides the keyboard only when the activity and its
			// controller exist, and then moves focus to this view.
			if(BrowserActivity.getInstance()!=null && BrowserActivity.getInstance().getMainController()!=null){
				BrowserActivity.getInstance().getMainController().clearWebViewFocus();
				BrowserActivity.getInstance().getMainController().hideSoftInput(BrowserActivity.getInstance().getMainController().getRootView());
				view.requestFocus();
			}
		}
		return view;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while a container is attached.
		if (container != null) {
			container.dismiss();
			return true;
		} else
			return false;
	}

	/**
	 * SavePasswordPromptTask calls this when the save-password index is 1, and it saves only new
	 * or changed credentials.
	 */
	public void saveIfNeeded() {
		if(isNew||isUpdate){
			save(null);
		}
	}

	@Override
	public void dismiss(int reason) {
		if (container != null)
			container.dismiss();
	}

	@Override
	public void release() {
		saveButton = null;
		notNowButton = null;
		container = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void setContainer(IViewContainer container) {
		this.container = container;
	}
	
	/**
	 * Action 0 saves and reports, action 1 only reports, and any other value does nothing.
	 */
	public void onPromptAction(int action){
		if(action == 0){
			save(null);
			WindowStats.reportWindow(10, 11, 12);
		}else if(action == 1){
			WindowStats.reportWindow(10, 3, 12);
		}
	}
	/**
	 * True only for new or changed credentials while the save-password index is 0.
	 */
	public boolean shouldShow(){
		if(isNew || isUpdate){
			if(PrefSettingsModel.getInstance().getSavePasswordIndex() == 0){
				return true;
			}
		}
		return false;
	}
}
