/*
 * Builds a sign-in prompt for an HTTP authentication challenge, using SmartDialog's two-field
 * confirm dialog for the user name and password. The constructor does all of the setup, so callers
 * only attach OkListener and CancelListener and then call show. When a button is pressed, the
 * dialog's callback passes the typed name and password, together with the host and realm given at
 * construction, to the listener for that button. If that listener is null, the press is ignored.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.armorfly.premium.R;
import com.drarivik.browser.ui.smart.widget.SmartDialog;

/**
 * HTTP认证对话框
 */
public class HttpAuthenticationDialog {

    private final Context context;
    private final String host;
    private final String realm;
    private EditText editText;
    private SmartDialog dialog;
    private OkListener okListener;
    private CancelListener cancelListener;

    public HttpAuthenticationDialog(Context context, String host, String realm) {
        this.context = context;
        this.host = host;
        this.realm = realm;
        init();
    }

    private void init() {
        View content = LayoutInflater.from(context).inflate(R.layout.confirm_dialog,
                null);
        String title = context.getText(R.string.sign_in_to).toString();
        // The sign-in string carries the placeholders "%s1" and "%s2". Plain text replacement puts
        // the host in the first and the realm in the second; format arguments are not used.
        title = title.replace("%s1", host);
        title = title.replace("%s2", realm);
        String[] buttonText = new String[]{context.getString(R.string.action),
                context.getString(R.string.cancel)};
        String nameText = context.getString(R.string.username);
        String pwdText = context.getString(R.string.password);
        dialog = new SmartDialog(context);
        dialog.showConfirmDialog(title, nameText, pwdText, buttonText);
        editText = (EditText) content.findViewById(R.id.edittext1);

        dialog.setConfirmDialogListener(new SmartDialog.ConfirmDialogListener() {

            @Override
            public void onConfirm(int button, String name, String pwd) {
                // Button index 0 is the first entry of buttonText, the action button. Any other
                // index, including the cancel button, counts as a cancel.
                if (button == 0) {
                    if (okListener != null) {
                        okListener.onOk(host, realm, name, pwd);
                    }
                } else {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                }
            }
        });

        // Asks for the soft keyboard to open when the dialog window gets focus, so credentials can
        // be typed straight away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );

    }

    public void show() {
        dialog.showWithDelay();
        editText.requestFocus();
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOkListener(OkListener okListener) {
        this.okListener = okListener;
    }

    public interface CancelListener {

        public void onCancel();
    }

    public interface OkListener {

        public void onOk(String host, String realm, String username,
                         String password);

    }

}
