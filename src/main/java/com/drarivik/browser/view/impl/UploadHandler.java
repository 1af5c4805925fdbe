/*
 * Runs a WebView file upload from request to result. A page request stores its callback, and a
 * dialog offers capture or picking options derived from the accept type. The chosen option
 * launches an activity with request code 12, whose result returns through onActivityResult to
 * handleResult. handleResult hands a Uri, or a Uri array on Lollipop and later, to the stored
 * callback and clears it. A camera capture writes to cameraFilePath, which handleResult reads when
 * the result intent has no data. Cancelling or closing the dialog calls reset, which delivers null
 * so the page is not left waiting.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadHandler extends ActivityResultHandler {

    private final static String TAG = "UploadHandler";

    private Activity mActivity;
    /**
     * Single-Uri callback used below Lollipop; while it is non-null, openFileChooserLegacy ignores
     * new requests until handleResult clears it.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Uri-array callback used on Lollipop and later; while it is non-null, openFileChooser ignores
     * new requests.
     */
    private ValueCallback<Uri[]> fileCallbacks;
    /**
     * Target file of the latest camera intent, read back by handleResult when a successful capture
     * result carries no data Uri.
     */
    private String cameraFilePath;

    public UploadHandler(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Builds the intent for both the gallery and document options with the page's accept type as
     * MIME filter; CATEGORY_OPENABLE limits results to content that can be opened as a stream.
     */
    private Intent createDocumentIntent(String type) {
        Intent i;

        // ACTION_OPEN_DOCUMENT exists from KitKat on; older releases use ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            i = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        } else {
            i = new Intent(android.content.Intent.ACTION_GET_CONTENT);
        }
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(type);
        return i;
    }

    /**
     * Wraps the given intents as the chooser's initial entries; the caller must still add
     * EXTRA_INTENT for the main target, as createDefaultChooserIntent does.
     */
    private Intent createChooserIntent(Intent... extras) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras);
        chooser.putExtra(Intent.EXTRA_TITLE, mActivity.getResources().getString(R.string.choose_upload));
        return chooser;
    }

    /**
     * Request code 12 must match the one checked in onActivityResult, or the result is never
     * delivered. If nothing handles the intent, the default chooser is tried instead.
     */
    private void startChooserActivity(Intent intent) {
        try {
            this.mActivity.startActivityForResult(intent, 12);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallbackIntent = createDefaultChooserIntent();
                this.mActivity.startActivityForResult(fallbackIntent, 12);
            } catch (ActivityNotFoundException ignored) {
                // Ignore, no need to report an exception
            }
        }

    }

    /**
     * Options are string resource ids, one per choice; the clicked row's tag under R.id.tag_id
     * carries that id back, and the dialog is dismissed before the matching intent starts.
     */
    private void showChooserDialog(final Integer[] options, final String acceptType) {
        final SmartListDialog dialog = new SmartListDialog(mActivity);
        dialog.setLayoutAndItems(
                R.layout.dialog_upload_choice,
                R.layout.dialog_upload_list_item,
                options, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog.dismiss();
                        int optionId = (Integer) view.getTag(R.id.tag_id);
                        switch (optionId) {
                            case R.string.upload_chooser_take_picture:
                                startChooserActivity(createCameraIntent());
                                break;
                            case R.string.upload_chooser_private_album:
                                startChooserActivity(createAlbumIntent(acceptType));
                                break;
                            // Gallery and document both start createDocumentIntent with the accept
                            // type, so they differ only in their label.
                            case R.string.upload_chooser_gallery:
                                startChooserActivity(createDocumentIntent(acceptType));
                                break;
                            case R.string.upload_chooser_audio:
                                startChooserActivity(createAudioCaptureIntent());
                                break;
                            case R.string.upload_chooser_document:
                                startChooserActivity(createDocumentIntent(acceptType));
                                break;
                            case R.string.upload_chooser_record_video:
                                startChooserActivity(createVideoCaptureIntent());
                                break;
                        }
                    }
                });
        // Cancelling and closing both call reset, which delivers null to the pending callback and
        // clears it, so a later upload request is accepted again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reset();
            }
        });

        dialog.setButtonClickListener(R.id.upload_choice_headline_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reset();
            }
        });
        dialog.show();
    }

    private Integer[] buildChooserOptions(String acceptType, String capture) {
        List<Integer> options = new ArrayList<>();
        if (acceptType.equals("image/*")) {
            if (capture.equals("camera")) {
                options.add(R.string.upload_chooser_take_picture);
            } else {
                options.add(R.string.upload_chooser_take_picture);
                options.add(R.string.upload_chooser_gallery);
                options.add(R.string.upload_chooser_private_album);
            }
        } else if (acceptType.equals("video/*")) {
            if (capture.equals("camcorder")) {
                options.add(R.string.upload_chooser_record_video);
            } else {
                options.add(R.string.upload_chooser_record_video);
                options.add(R.string.upload_chooser_gallery);
                options.add(R.string.upload_chooser_private_album);
            }
        } else if (acceptType.equals("audio/*")) {
            if (capture.equals("microphone")) {
                options.add(R.string.upload_chooser_audio);
            } else {
                options.add(R.string.upload_chooser_audio);
                options.add(R.string.upload_chooser_gallery);
                options.add(R.string.upload_chooser_private_album);
            }
        }
        if (options.isEmpty()) {
            options.add(R.string.upload_chooser_take_picture);
            options.add(R.string.upload_chooser_record_video);
            options.add(acceptType.equals("*/*") ? R.string.upload_chooser_document : R.string.upload_chooser_gallery);
            options.add(R.string.upload_chooser_private_album);
        }
        return options.toArray(new Integer[options.size()]);
    }

    /**
     * Used when the first intent has no handler: any openable file is the main target, with
     * camera, video and audio capture as extra entries; building the camera entry also sets
     * cameraFilePath.
     */
    private Intent createDefaultChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        Intent chooser = this.createChooserIntent(
                this.createCameraIntent(), this.createVideoCaptureIntent(), this.createAudioCaptureIntent()
        );

        chooser.putExtra(Intent.EXTRA_INTENT, intent);
        return chooser;
    }

    private Intent createAlbumIntent(String type) {

        AlbumActivity.setMediaType(type.equals("video/*") ? 2 : 1);
        Intent i = new Intent("com.armorfly.premium.action.LAUNCH_ALBUM");
        i.putExtra("EXTRA_UPLOAD_FILE", true);
        return i;
    }

    /**
     * Side effect: replaces cameraFilePath with a new timestamped .jpg under DCIM/browser-photos,
     * and EXTRA_OUTPUT asks the camera to write its picture there.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        cameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));
        return cameraIntent;
    }

    private Intent createVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createAudioCaptureIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    /**
     * Reports a cancelled result, so the pending callback receives null and is cleared.
     */
    @Override
    public void reset() {
        handleResult(Activity.RESULT_CANCELED, null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 12:
                handleResult(resultCode, intent);
                break;
        }
    }

    /**
     * A data Uri is taken only from a successful result. For a successful camera capture without
     * one, the file at cameraFilePath is used if it exists, and a media scan broadcast adds it to
     * the media store.
     */
    public void handleResult(int resultCode, Intent intent) {
        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
        if (result == null && resultCode == Activity.RESULT_OK && cameraFilePath != null) {
            File cameraFile = new File(cameraFilePath);
            if (cameraFile.exists()) {
                result = Uri.fromFile(cameraFile);
                this.mActivity.sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
            }
        }

        // Each callback is cleared once called, since a non-null field makes the open methods
        // ignore new requests.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (fileCallback != null) {
                try {
                    fileCallback.onReceiveValue(result);
                } catch (Exception ex) {
                    DebugLog.log(TAG, "onReceiveValue exception " + ex.toString());
                }
                fileCallback = null;
            }
        } else {
            if (fileCallbacks != null) {
                // When parseResult returns null but a camera file was found, that single Uri is
                // wrapped into an array.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                if (results == null && result != null) {
                    results = new Uri[]{result};
                }
                fileCallbacks.onReceiveValue(results);
                fileCallbacks = null;
            }
        }
    }

    public void openFileChooser(ValueCallback<Uri[]> uploadFile, Intent intent) {
        if (fileCallbacks == null) {
            this.fileCallbacks = uploadFile;
            String type = intent.getType();
            if (TextUtils.isEmpty(type)) {
                type = "*/*";
            }
            showChooserDialog(buildChooserOptions(type, "filesystem"), type);
        }
    }

    public void openFileChooserLegacy(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        if (fileCallback == null) {
            this.fileCallback = uploadFile;

            String[] types = acceptType.split(";");
            String type = types[0];
            if (capture == null || capture.length() <= 0) {
                capture = "filesystem";
            }
            if (capture.equals("filesystem")) {
                for (String option : types) {
                    String[] temp = option.split("=");
                    if (temp.length == 2 && "capture".equals(temp[0])) {
                        capture = temp[1];
                    }
                }
            }
            // Cleared so a path from an earlier camera intent is not picked up by handleResult for
            // this request.
            cameraFilePath = null;
            showChooserDialog(buildChooserOptions(type, capture), type);
        }
    }
}
