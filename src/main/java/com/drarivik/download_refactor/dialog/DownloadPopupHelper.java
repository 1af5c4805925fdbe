/*
 * Shows a bottom download prompt that is added straight into the activity's content view.
 * Confirming it starts the download through DownloadHandler. The newest popup is kept in a static
 * field, and the callbacks registered on MainController and on the full-screen manager read that
 * field, so they always act on the latest popup. The activity must be a BrowserActivity because
 * the code casts it.
 */
package com.drarivik.download_refactor.dialog;

import android.app.Activity;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.armorfly.premium.R;
import com.drarivik.browser.KFullScreenManager;
import com.drarivik.browser.MainController;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.download_refactor.handler.DownloadHandler;
import com.drarivik.toolkit.DownloadPopup;

public class DownloadPopupHelper {

    private static DownloadPopup popup;

    public static void show(final DownloadHandler handler, final Activity activity, final String url,
                            final String fileName, final String saveDir, final String mimeType,
                            final long size, final String referrer, final boolean incognito) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates and adds a new view 144dp high; earlier popups are not removed here.
        View contentView = inflater.inflate(R.layout.download_popup, null);
        activity.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenMetrics.dpToPx(144.0F)));
        DownloadPopupHelper.popup = (DownloadPopup) contentView.
                findViewById(R.id.download_popup);
        popup.setIsVisibility(true);

        // Starts 50dp lower when the full-screen manager is active, and at 0 otherwise.
        if (new FullScreenStatus(((BrowserActivity)activity).getMainController()).isManagerActive()) {
            popup.setTranslationY(ScreenMetrics.dpToPx(50.0F));
        } else {
            popup.setTranslationY(0);
        }
        // Asks the popup to hide its layout after 10 seconds.
        popup.setLayoutGoneAfterTimers(10 * 1000);

        popup.setFileSize(Formatter.formatFileSize(activity, size));

        Uri.parse(url);
        // The shown name is fileName, the same name the download itself uses.
        popup.setFileName(fileName);
        popup.setOnConfirmClickListener(new DownloadPopup.OnConfirmClickListener() {
            @Override
            public void onConfirm() {
                // The confirm action passes the captured values with HOME_STATE and a null final
                // argument.
                handler.startDownloadTaskWithState(activity, url, fileName, saveDir, mimeType, size,
                        referrer, incognito, false,  MainController.HOME_STATE,
                        null);
            }
        });
        ((BrowserActivity) activity).getMainController().setDownloadPopupStateChangeCallback(new MainController.DownloadPopupStateChangeCallback() {
            @Override
            public void onStateChanged() {
                // Any state change reported by MainController hides the current popup.
                popup.setIsVisibility(false);
            }
        });

        ((BrowserActivity) activity).getMainController().getFullScreenStatus().getFullScreenManager().setCallback(new KFullScreenManager.FullScreenChangeCallback() {
            @Override
            public void onFullScreenChanged(boolean isFullScreen) {
                // Animates only a visible popup over 300ms: to 0 when entering full screen, to
                // 50dp when leaving.
                if (popup.getVisibility() == View.VISIBLE) {
                    ViewPropertyAnimator popupAnimate = popup.animate();
                    if (isFullScreen) {
                        popupAnimate.translationY(0);
                    } else {
                        popupAnimate.translationY(ScreenMetrics.dpToPx(50.0F));
                    }
                    popupAnimate.setDuration(300);
                    popupAnimate.start();
                }
            }
        });
    }
}
