/*
 * Runs a fixed, timed scan sequence. The background thread sleeps and publishes (item, status)
 * pairs, and onProgressUpdate forwards them to the view model this task creates. onPreExecute
 * registers on the event bus and, only if the dialog was never shown, installs the view model as
 * the panel's adapter and marks both items as scanning. onPostExecute and onCancelled each
 * unregister and pass false to setScanInProgress, which runs the finish check.
 */
package ks.cm.antivirus.privatebrowsing.titlebar.shopping;

import android.support.annotation.NonNull;

import android.os.AsyncTask;
import com.drarivik.browser.MainController;
import com.drarivik.browser.event.BrowserEvent;
import com.drarivik.browser.event.UrlHolder;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.debug.DebugLog;

import de.greenrobot.event.EventBus;

public class ShoppingScanTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = ShoppingScanTask.class
			.getSimpleName();
	private final EventBus eventBus;
	private final MainController mainController;
	private final ShoppingScanDialogViewModel viewModel;

	public ShoppingScanTask(@NonNull final MainController mainController) {
		this.mainController = mainController;
		eventBus = this.mainController.getEventBus();
		viewModel = new ShoppingScanDialogViewModel(this);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The 600 ms and 1000 ms pauses pace the dialog. An interrupt, such as one from
			// cancel(true), is only logged and the sequence continues.
			Thread.sleep(600L);
		} catch (InterruptedException e) {
			if (DebugLog.enabled) {
				DebugLog.log(TAG, "Thread sleep interrupted " + e);
			}
		}
		// website safety check done
		publishProgress(1, 1);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			if (DebugLog.enabled) {
				DebugLog.log(TAG, "Thread sleep interrupted " + e);
			}
		}
		// Read just before publishing. If false, item 2 gets status 2, which cancels this task and
		// dismisses the dialog.
		boolean showShoppingNotification = PrefSettingsModel.getInstance().isShoppingSafetySafeMode();
		// scan result
		publishProgress(3, -1);
		// background app check: done, or cancelled
		publishProgress(2, showShoppingNotification ? 1 : 2);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (viewModel != null) {
			viewModel.setScanInProgress(false);
		}
		eventBus.unregister(this);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (viewModel != null) {
			// values always arrive as an (item, status) pair from publishProgress.
			viewModel.setItemStatus(values[0], values[1]);
		}
	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		if (viewModel != null) {
			viewModel.setScanInProgress(false);
		}
		eventBus.unregister(this);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		eventBus.register(this);
		if (viewModel != null) {
	          if(!PrefSettingsModel.getInstance().isShoppingScanDialogViewShowed()){
	                ((PrivateBrowsingPanelController) mainController
	                        .getService(17))
	                        .setViewAdapter(viewModel);
	                viewModel.setItemStatus(1, 0);
	                viewModel.setItemStatus(2, 0);
	          }
		}
	}

	/**
	 * Empty handlers. EventBus register needs the class to declare onEvent methods, or
	 * registration fails.
	 */
	public void onEventMainThread(@NonNull final UrlHolder event) {
	}
	
	public void onEventMainThread(@NonNull final BrowserEvent event) {
	}
}
