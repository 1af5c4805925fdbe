/*
 * Wraps a half-transparent Dialog holding the default-browser layout and passes its cancel and OK
 * buttons, key events, show and dismiss on to one optional listener. Each callback reads the
 * listener field when the event fires, so setListener can be called before or after show.
 */
package com.drarivik.browser.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.armorfly.premium.R;

public class SetDefaultBrowserDialog {
	public interface ISetDefaultBrowserListener {
		public void onCancel(View view, Dialog dialog);

		public void onConfirm(View view, Dialog dialog);

		public void onDismiss(Dialog dialog);

		public void onKey(DialogInterface dialog, int keyCode,
				KeyEvent event);

		public void onShow(Dialog dialog);
	}

	private Dialog dialog;
	private ISetDefaultBrowserListener listener;

	/**
	 * Leaves dialog null; show checks for that and then does nothing.
	 */
	private SetDefaultBrowserDialog() {
	}

	public SetDefaultBrowserDialog(Context context) {
		dialog = new Dialog(context, R.style.half_transparent_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (listener != null) {
					listener.onKey(dialog, keyCode, event);
				}
				// Returning false lets the dialog's own key handling, such as back cancelling it,
				// still run.
				return false;
			}
		});

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.default_browser_dialog, null);
		view.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The buttons never close the dialog themselves; the listener receives the
						// dialog and must close it.
						if (listener != null) {
							listener.onCancel(view, dialog);
						}
					}
				});

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onConfirm(view, dialog);
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					// Passes the wrapped Dialog, not the interface argument; a back press or an
					// outside touch reaches the listener only here, never through onCancel.
					listener.onDismiss(SetDefaultBrowserDialog.this.dialog);
				}
			}
		});

		dialog.setContentView(view);
	}

	/**
	 * 显示对话框
	 */
	public void show() {
		if (dialog != null) {
			dialog.show();
			if (listener != null) {
				listener.onShow(dialog);
			}
		}
	}

	public void setListener(ISetDefaultBrowserListener listener) {
		this.listener = listener;
	}

}
