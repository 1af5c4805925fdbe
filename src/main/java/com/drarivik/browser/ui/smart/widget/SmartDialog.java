/*
 * Builds the app's custom dialogs from one reusable Dialog subclass. A caller constructs it, sets
 * listeners and any preset title, URL or gravity, then calls showDialogByType, whose integer type
 * picks a private builder that inflates a layout, binds views into shared fields and wires the
 * buttons. Builders reassign these shared fields (buttons, edit fields, option checkboxes), so
 * later calls such as setChoices, setCheckedStates or setLeftButtonEnabled act on whatever the
 * last builder bound. Results go back through listener interfaces as small action codes: 0 and 1
 * for the main buttons, 2 for a third button, 3 for back, 4 for auto-dismiss, 5 for an orientation
 * change and 6 for a close icon.
 */
package com.drarivik.browser.ui.smart.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.MainController;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.RandomUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.ChoiceDialogAdapter;
import com.drarivik.browser.view.impl.SmartDialogAdapter;
import com.drarivik.debug.DebugLog;

import java.util.List;

/**
 * The dialog is its own click, list-item and checked-change listener. Builders attach this
 * instance to buttons whose outcome is reported through onClick, to list rows, and to the option
 * checkboxes.
 */
public class SmartDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    public static int maxChoices = 5;

    /**
     * The six option checkboxes are rebound by each checkbox builder. onCheckedChanged maps each
     * box's view id to the matching index in checkedStates, and setCheckedStates writes them in
     * this same order.
     */
    private CheckBox optionBox1;
    private CheckBox optionBox2;
    private CheckBox optionBox3;
    private CheckBox optionBox4;
    private CheckBox optionBox5;
    private CheckBox optionBox6;
    /**
     * Only one of the two list adapters is created by each setChoices or setChoicesWithData call.
     * onItemClick updates whichever one is non-null.
     */
    private SmartDialogAdapter smartListAdapter;
    private ChoiceDialogAdapter choiceAdapter;
    /**
     * Fallback button labels loaded from resources in the constructor. Builders use them whenever
     * the caller passes an empty label for that slot.
     */
    private String okText;
    private String cancelText;
    private String ignoreText;
    private Button submitButton;
    private EditText inputField;
    private OnTextSetListener textSetListener;
    private TextView titleView;
    /**
     * Bound by the file dialogs: the icon glyph and its color are picked from the file type, the
     * size line shows caller text, and the postfix shows the extension after the name field.
     */
    IconFontTextView iconView;
    IconFontTextView closeIconView;
    TypefacedTextView sizeNumView;
    TypefacedTextView postfixView;
    private ListView choiceListView;
    /**
     * nameEdit and urlEdit hold the inputs of whichever edit builder ran last. dismissQuietly
     * hides the soft keyboard for nameEdit, and the edit listeners receive these same instances.
     */
    private EditText nameEdit;
    private EditText urlEdit;
    /**
     * Warning texts and the dividers under each input. A text watcher turns a divider to the error
     * color and shows its warning while the matching field is empty.
     */
    private TextView repeatedToastView;
    private TextView repeatedToastView2;
    private View dividerView;
    private View dividerView2;
    private TextView contentView;
    /**
     * The three buttons are compared by identity in onClick to choose action code 0, 1 or 2.
     * isLeftButtonEnabled and setLeftButtonEnabled need leftButton bound by a builder first.
     */
    private Button leftButton;
    private Button rightButton;
    private Button thirdButton;
    /**
     * Hidden together with the middle button by the checkbox builders when only two button labels
     * are passed.
     */
    private ImageView choiceDividerView;
    private ImageView topDividerView;

    /**
     * dialog被关闭时的事件回调
     *
     */
    public interface KSmartDialogListener {
        /**
         * 当dialog被关闭时
         *
         * @param buttonId
         *            关闭时所点击的按钮的ID
         * @param checkedMask
         *            标记所有的checkBox是否被选中，数组中的第一个元素对应第一个checkBox
         *            以此类推
         */
        public void onDialogClosed(int buttonId, boolean[] checkedMask);
    }

    /**
     * dialog被关闭时的事件回调
     *
     */
    public interface ConfirmDialogListener {
        /**
         * @param actionId
         *            关闭时所点击的按钮的ID
         * @param edit1
         *            第一个输入框中输入的内容
         * @param edit2
         *            第二个输入框中输入的内容
         */
        public void onConfirm(int actionId, String edit1, String edit2);
    }

    /**
     * dialog被关闭时的事件回调
     *
     */
    public interface ConfirmOneEditDialogListener {
        /**
         * @param actionId
         *            关闭时所点击的按钮的ID
         */
        public void onConfirm(int actionId, EditText nameEdit,
                              TypefacedTextView postfix, TextView repeatedToast,
                              View dividerView);
    }


    /**
     * Receives the arrays built by the type 10 left button. Index 0 holds the title field, its
     * warning and its divider; index 1 holds the URL ones.
     */
    public interface ConfirmEditDialogListener {
        /**
         * @param actionId 关闭时所点击的按钮的ID
         */
        public void onConfirm(int actionId, EditText[] inputEditText,
                              TextView[] errorHint, View[] dividerViews);
    }

    /**
     * dialog点击button和关闭事件的回调
     *
     */
    public interface KSmartBlackDialogListener {
        /**
         * @param actionId
         *            表示点击某个按钮或对话框消失等动作
         * @param message
         *            dialog传入的消息，一般情况下是文件名
         */
        public void onBlackDialogAction(int actionId, String message,
                                        boolean[] checkedMask);
    }

    /**
     * The save-password dialog uses it with 0 and 1 for its buttons and 5 for rotation;
     * onBackPressed uses it with 3.
     */
    public interface KSmartDialogButtonListener {
        public void onButtonClick(int id);
    }


    /**
     * 提供给用户输入使用
     */
    public interface OnTextSetListener {
        /**
         * Receives the text of inputField when onClick sees submitButton.
         */
        public void onTextSet(String editText);
    }

    /**
     * 用于Auto Dismiss事件的处理
     */
    private Handler autoDismissHandler = new Handler() {

        // The no-argument Handler is bound to the looper of the thread that creates the dialog.
        // This runs when the delayed message from scheduleAutoDismiss arrives. If the dialog is
        // still showing, it is dismissed and the download listener gets action 4 with the stored
        // file name and the checked mask. A dialog that was closed earlier gets no callback from
        // here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (SmartDialog.this.isShowing()) {
                SmartDialog.this.dismissSafely();
                if (blackListener != null)
                    blackListener.onBlackDialogAction(4, messageText, checkedStates);
            }
        }

    };
    /**
     * Set only when a list was attached with a valid selected index. onItemClick uses its length
     * as the bound for the positions it accepts.
     */
    private CharSequence choiceItems[];
    /**
     * When false, updateEnableByChecks returns at once, so checkbox changes never touch the left
     * button.
     */
    private boolean checkEnableMode = false;
    /**
     * Six slots, one per option checkbox, filled by onCheckedChanged and passed to listeners as
     * the checked mask. The same array instance is handed out every time, and no builder resets
     * it, so states from an earlier build of the same dialog carry over.
     */
    private boolean checkedStates[] = {false, false, false, false, false, false};
    /**
     * The constructor's context. showWithDelay and dismissSafely check whether it is an Activity
     * and whether that Activity is finishing.
     */
    private Context hostContext;
    private KSmartDialogListener closeListener;
    private ConfirmDialogListener confirmListener;
    private ConfirmEditDialogListener confirmEditListener;
    private ConfirmOneEditDialogListener confirmOneEditListener;
    private KSmartBlackDialogListener blackListener;
    private KSmartDialogButtonListener buttonListener;
    private LayoutInflater inflater;
    /**
     * Read by type 9 as the title and by type 10 to pre-fill the name field. Both setPresetTitle
     * and setPresetName write it.
     */
    private String presetTitle;
    /**
     * Pre-fills the URL field of type 10 when non-null.
     */
    private String presetUrl;


    // -1 表示不改变内容文本的gravity
    private int contentGravity = -1;
    /**
     * Captured once in the constructor, not when the dialog is shown. Each orientation watcher
     * dismisses when a new configuration's orientation differs from this value.
     */
    private int initialOrientation;
    /**
     * Set by showKuiChoiceDialog and cleared by showConfirmQuitDialog; other builders leave it as
     * it is. While true, each checkbox change re-evaluates the left button.
     */
    private boolean kuiMode = false;
    /**
     * File name stored by the download-complete dialog, so that the auto-dismiss callback can
     * report it.
     */
    private String messageText;

    /**
     * State of the quit dialog's custom toggle. It is reset to false each time that dialog is
     * built and saved to preferences only when its left button is pressed.
     */
    private boolean doNotShowAgain = false;

    /**
     * @param context the host context
     */
    public SmartDialog(Context context) {
        // 根据样式文件中规定的is or not to dim调整
        super(context, R.style.SmartDialogStyle);
        // The Handler field was already created during field initialisation, on the thread running
        // this constructor. The dialog must therefore be constructed on a thread that has a
        // Looper, normally the UI thread.
        hostContext = context;
        initialOrientation = hostContext.getResources().getConfiguration().orientation;
        // Dims the activity behind to 60 percent. The flag added below is what makes the window
        // apply this dimAmount.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        AppRuntimeUtils.applyMeizuStatusBarFix(getWindow().getDecorView());

        // The inflater and default labels are prepared once here because every builder needs them,
        // and builders may run more than once on the same instance.
        inflater = getLayoutInflater();
        loadButtonTexts(context);
    }

    /**
     * Builds type 9: a title, a message and two buttons, both routed through onClick as codes 0
     * and 1. Nothing is built if the title, message or button array is empty. buttons must hold at
     * least two entries because buttons[1] is read.
     */
    private void showTitledDoubleButtonDialog(String title, String msg,
                                              String[] buttons, boolean isExitStyle) {
        if (RandomUtils.isEmpty(title) || RandomUtils.isEmpty(msg)
                || buttons == null || buttons.length == 0)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_double_btn_and_title, null);
        setContentView(dialogLayout);
        // A zero-size child exists only to receive configuration changes. It dismisses the dialog
        // when the orientation no longer matches initialOrientation, and it does not notify any
        // listener.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                0, 0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.dialog_doublebtn_alert_content);
        contentView.setText(msg);

        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        TextView titleView = (TextView) dialogLayout
                .findViewById(R.id.dialog_title);
        titleView.setText(title);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        // Empty labels fall back to the defaults. With buttons {"", "Later"}, the left button
        // shows okText and the right button shows Later.
        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(leftText);
        rightButton.setText(rightText);

        // Exit style only swaps the left button's background drawable; click handling stays the
        // same.
        if (isExitStyle) {
            leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
        } else {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_left_selector);
        }

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /*
     * 单按钮dialog定制
     */
    private void showSingleButtonDialog(String msg, String[] buttons) {
        // Builds type 0: a message and one button, reported as code 0 through onClick. The gravity
        // from setContentGravity is applied only if it was set before this call; -1 keeps the
        // layout's own gravity.
        if (RandomUtils.isEmpty(msg) || buttons == null || buttons.length == 0)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_single_btn, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.dialog_singlebtn_alert_content);
        if (contentGravity != -1)
            contentView.setGravity(contentGravity);
        contentView.setText(msg);
        leftButton = (Button) dialogLayout.findViewById(R.id.dialog_singlebtn);

        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        leftButton.setText(leftText);
        leftButton.setOnClickListener(this);
    }

    /*
     * 普通双按钮dialog定制
     */
    private void showDoubleButtonDialog(String msg, String[] buttons,
                                        boolean isExitStyle) {
        // Builds types 1 and 7, where 7 uses the exit background: a message and two buttons
        // reported through onClick as codes 0 and 1. buttons needs at least two entries.
        if (RandomUtils.isEmpty(msg) || buttons == null || buttons.length == 0)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_double_btn, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.dialog_doublebtn_alert_content);
        contentView.setText(msg);

        //更改移动提示的文字颜色
        String mAlertMsg = hostContext.getString(R.string.s_download_hint_mobile);
        if (msg.equals(mAlertMsg)) {
            contentView.setTextColor(hostContext.getResources().getColor(R.color.add_site_color));
        }

        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(leftText);
        rightButton.setText(rightText);

        if (isExitStyle) {
            leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
        } else {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_left_selector);
        }

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /**
     * @param msg 文件名
     * @param checkBoxTexts null:不显示选择框 非null:显示选择框
     */
    private void showDownloadCompleteDialog(final String msg,
                                            String[] checkBoxTexts, String[] buttons) {
        // Builds type 13 for a finished download named msg. The buttons do not dismiss the dialog:
        // the download listener gets action 0 or 1 and must close it. The dialog closes itself
        // after five seconds with action 4, or on rotation with action 5. buttons[0] is ignored
        // because the left label comes from the file type, but buttons needs at least two entries.
        if (RandomUtils.isEmpty(msg) || buttons == null || buttons.length == 0)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_double_btn_black, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // Unlike the plain dialogs, here the listener hears about the rotation as action 5
                // before the dialog is dismissed.
                if (newConfig.orientation != initialOrientation) {
                    if (blackListener != null) {
                        blackListener.onBlackDialogAction(5, msg, checkedStates);
                    }
                    dismiss();
                }
            }
        }, params);

        // The five-second countdown starts when the content is built, not when the dialog is
        // shown. messageText is stored next so that handleMessage can report the file name.
        this.scheduleAutoDismiss(5000);
        messageText = msg;

        iconView = (IconFontTextView) dialogLayout
                .findViewById(R.id.dialog_icon);
        contentView = (TextView) dialogLayout
                .findViewById(R.id.dialog_doublebtn_alert_content);
        String actionStr = "";

        // The file type picks the icon glyph, its color and the verb used in both the message and
        // the left button. Pictures get the view string, video and audio the play string, apk the
        // install string, and everything else, including a null type, the open string.
        String fileType = FileUtils.getFileType(msg);
        if (fileType != null) {
            switch (fileType) {
                case "pic":
                    iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_view);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_image_icon));
                    break;
                case "video":
                    iconView.setText(R.string.iconfont_download_dialog_video_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_play);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_video_icon));

                    break;
                case "audio":
                    iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_play);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_audio_icon));

                    break;
                case "apk":
                    iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_install);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_apk_icon));

                    break;
                case "zip":
                    iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_open);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_zip_icon));

                    break;
                case "doc":
                    iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_open);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_doc_icon));

                    break;
                case "offline_pages":
                    iconView.setText(R.string.iconfont_download_offline_pages);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_open);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.ffb1b1b1));
                    break;
                default:
                    iconView.setText(R.string.iconfont_download_dialog_file_icon);
                    actionStr = hostContext
                            .getString(R.string.dl_complete_dialog_btn_open);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_file_icon));

                    break;
            }
        } else {
            iconView.setText(R.string.iconfont_download_dialog_file_icon);
            actionStr = hostContext
                    .getString(R.string.dl_complete_dialog_btn_open);
            iconView.setTextColor(hostContext.getResources().getColor(
                    R.color.dialog_file_icon));

        }

        // The info format takes two arguments in this order: the file name and the action verb.
        String contentText = String.format(hostContext
                .getString(R.string.dl_complete_dialog_info), msg, actionStr);

        contentView.setText(contentText);

        checkBoxTextView = (TextView) dialogLayout.findViewById(R.id.checkbox_text_view);
        optionBox1 = (CheckBox) dialogLayout.findViewById(R.id.checkbox1);
        optionBox1.setOnCheckedChangeListener(this);

        // A null checkBoxTexts hides the single checkbox and its label. Otherwise only
        // checkBoxTexts[0] is used.
        if (checkBoxTexts == null) {
            optionBox1.setVisibility(View.GONE);
            checkBoxTextView.setVisibility(View.GONE);
        } else {
            optionBox1.setVisibility(View.VISIBLE);
            checkBoxTextView.setVisibility(View.VISIBLE);
            checkBoxTextView.setText(checkBoxTexts[0]);
        }

        // Tapping the label toggles the box. That fires onCheckedChanged, which updates
        // checkedStates[0], the value the listener receives.
        checkBoxTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionBox1.setChecked(!optionBox1.isChecked());
            }
        });

        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(actionStr);
        rightButton.setText(rightText);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blackListener != null) {
                    blackListener.onBlackDialogAction(0, msg, checkedStates);
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blackListener != null) {
                    blackListener.onBlackDialogAction(1, msg, checkedStates);
                }
            }
        });
    }

    /*
     * 含有编辑项的三按钮dialog定制
     */
    private void showThreeButtonEditDialog(final String msg, String[] buttons,
                                           String[] epEditText, final boolean forAddressBar) {
        // Builds type 2, a save-file prompt: a name field with the extension shown separately, a
        // size line from epEditText[0], two buttons and a close icon. The buttons report actions 0
        // and 1 to the one-edit listener without dismissing. The close icon dismisses and reports
        // 6; rotation dismisses and reports 5. WindowStats receives event 1 shown, 2 rotated, 3
        // closed, 4 left, 7 right and 10 name tapped.
        if (buttons == null || buttons.length == 0 || epEditText == null
                || epEditText.length == 0)
            return;
        // Arms the first-edit flag, so the first tap on the name field restores the original name
        // and selects it all. The tap handler then clears the flag, and later taps leave the text
        // alone.
        PrefSettingsModel.getInstance().saveFirstEdit(true);
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_three_btn_one_edit, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation) {
                    dismiss();
                    if (confirmOneEditListener != null)
                        confirmOneEditListener.onConfirm(5, nameEdit, postfixView,
                                repeatedToastView, dividerView);
                    WindowStats.reportWindow(4, 2, 4);
                }
            }
        }, params);

        iconView = (IconFontTextView) dialogLayout
                .findViewById(R.id.dialog_icon);
        closeIconView = (IconFontTextView) dialogLayout
                .findViewById(R.id.close_icon);
        titleView = (TextView) dialogLayout
                .findViewById(R.id.dialog_title);
        sizeNumView = (TypefacedTextView) dialogLayout
                .findViewById(R.id.size_num);
        dividerView = dialogLayout.findViewById(R.id.divider);
        nameEdit = (EditText) dialogLayout.findViewById(R.id.name_edit);
        repeatedToastView = (TextView) dialogLayout.findViewById(R.id.repeated_toast);
        postfixView = (TypefacedTextView) dialogLayout.findViewById(R.id.name_postfix);

        // msg is split at its last dot. For "Report.Final.PDF", the postfix shows ".pdf" and the
        // field holds "Report.Final".
        postfixView.setText(getFileExtension(msg));
        sizeNumView.setText(epEditText[0]);

        String fileType = FileUtils.getFileType(msg);
        if (fileType != null) {
            switch (fileType) {
                case "video":
                    iconView.setText(R.string.iconfont_download_dialog_video_icon);
                    titleView.setText(R.string.dialog_save_video);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_video_icon));
                    break;
                case "audio":
                    iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                    titleView.setText(R.string.dialog_save_audio);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_audio_icon));
                    break;
                default:
                    iconView.setText(R.string.iconfont_download_dialog_file_icon);
                    titleView.setText(R.string.dialog_save_file);
                    iconView.setTextColor(hostContext.getResources().getColor(
                            R.color.dialog_file_icon));
                    break;
            }
        } else {
            iconView.setText(R.string.iconfont_download_dialog_file_icon);
            titleView.setText(R.string.dialog_save_file);
            iconView.setTextColor(hostContext.getResources().getColor(
                    R.color.dialog_file_icon));
        }
        nameEdit.setText(this.getFileNameWithoutExtension(msg));
        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefSettingsModel.getInstance()
                        .isFirstEdit()) {
                    PrefSettingsModel.getInstance()
                            .saveFirstEdit(false);
                    nameEdit.setText(getFileNameWithoutExtension(msg));
                    nameEdit.requestFocus();
                    nameEdit.selectAll();
                }
                dividerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.divider_color_input));
                WindowStats.reportWindow(4, 10, 4);
            }
        });

        // While the name is empty, the divider turns to the error color, the empty warning shows,
        // the postfix greys out and a hint appears; any non-empty text restores all four.
        // INVISIBLE keeps the warning's space reserved, so the dialog's height does not change.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

           @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    dividerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.divider_color_error));
                    repeatedToastView.setVisibility(View.VISIBLE);
                    repeatedToastView.setText(hostContext.getResources().getText(R.string.quicksite_add_title_empty));
                    postfixView.setTextColor(hostContext.getResources().getColor(R.color.download_file_name_hint_color));
                    nameEdit.setHint(R.string.dialog_file_name_hint);
                } else {
                   dividerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.divider_color_input));
                    repeatedToastView.setVisibility(View.INVISIBLE);
                    postfixView.setTextColor(hostContext.getResources().getColor(R.color.black));
                    nameEdit.setHint(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(leftText);
        rightButton.setText(rightText);
        // This handler only reports. Closing is up to the listener, which also gets the warning
        // and divider views so it can flag a bad name itself.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (confirmOneEditListener != null)
                    confirmOneEditListener.onConfirm(0, nameEdit, postfixView,
                            repeatedToastView, dividerView);
                int actionCode = 4;
                WindowStats.reportWindow(4, actionCode, 4);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (confirmOneEditListener != null)
                    confirmOneEditListener.onConfirm(1, nameEdit, postfixView,
                            repeatedToastView, dividerView);
                int actionCode = 7;
                WindowStats.reportWindow(4, actionCode, 4);
            }
        });

        // The close icon dismisses first, so the listener's action 6 arrives after the dialog is
        // gone.
        closeIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                if (confirmOneEditListener != null)
                    confirmOneEditListener.onConfirm(6, nameEdit, postfixView,
                            repeatedToastView, dividerView);
                int actionCode = 3;
                WindowStats.reportWindow(4, actionCode, 4);
            }
        });

        WindowStats.reportWindow(4, 1, 4);
    }

    /**
     * Returns the text from the last dot to the end, lowercased and with the dot included:
     * "a.tar.GZ" gives ".gz". Null, empty or dotless names give an empty string.
     */
    private String getFileExtension(final String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        final int lastDotIndex = filename.lastIndexOf(".");
        if (lastDotIndex >= 0) {
            return filename.substring(lastDotIndex).toLowerCase();
        }

        return "";
    }

    /**
     * Returns everything before the last dot with its case kept: "a.tar.GZ" gives "a.tar". Null or
     * empty input gives an empty string.
     */
    private String getFileNameWithoutExtension(final String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        final int lastDotIndex = filename.lastIndexOf(".");
        if (lastDotIndex >= 0) {
            return filename.substring(0, lastDotIndex);
        }
        return "";
    }

    /*
     * 提供相互关联的编辑项的普通双按钮dialog定制，用于添加快捷方式
     */
    private void showDoubleEditDialog(String[] buttons,
                                      boolean isCorrelativeInput) {
        // Builds type 10 for adding a shortcut: a title field and a URL field, pre-filled from
        // presetTitle and presetUrl, which must therefore be set before showDialogByType. The left
        // button passes both fields, their warnings and their dividers to the edit listener and
        // leaves dismissal to it. The right button just dismisses, with no callback.
        if (buttons == null || buttons.length == 0)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_double_edit_btn, null);
        setContentView(dialogLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        repeatedToastView = (TextView) dialogLayout
                .findViewById(R.id.repeated_toast1);
        repeatedToastView2 = (TextView) dialogLayout
                .findViewById(R.id.repeated_toast2);
        dividerView = dialogLayout.findViewById(R.id.divider1);
        dividerView2 = dialogLayout.findViewById(R.id.divider2);

        nameEdit = (EditText) dialogLayout
                .findViewById(R.id.quick_access_add_site_title);
        if (presetTitle != null)
            nameEdit.setText(presetTitle);
        // Each field has its own watcher, warning and divider, so an empty title and an empty URL
        // are flagged independently.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    dividerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.divider_color_error));
                    repeatedToastView.setVisibility(View.VISIBLE);
                    repeatedToastView.setText(hostContext.getResources().getText(R.string.quicksite_add_title_empty));
                } else {
                    dividerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.divider_color_input));
                    repeatedToastView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        urlEdit = (EditText) dialogLayout
                .findViewById(R.id.quick_access_add_site_url);
        if (presetUrl != null)
            urlEdit.setText(presetUrl);
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    dividerView2.setBackgroundColor(hostContext.getResources()
                            .getColor(R.color.divider_color_error));
                    repeatedToastView2.setVisibility(View.VISIBLE);
                    repeatedToastView2.setText(hostContext.getResources().getText(R.string.quicksite_add_url_empty));
                } else {
                    dividerView2.setBackgroundColor(hostContext.getResources()
                            .getColor(R.color.divider_color_input));
                    repeatedToastView2.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(leftText);
        rightButton.setText(rightText);

        if (isCorrelativeInput) {
            leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
        } else {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_left_selector);
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmEditListener != null) {
                    confirmEditListener.onConfirm(0, new EditText[]{nameEdit,
                                    urlEdit}, new TextView[]{repeatedToastView, repeatedToastView2},
                            new View[]{dividerView, dividerView2}
                    );
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
            }
        });
    }


    /*
     * 退出浏览器二次确认对话框
     */
    private void showConfirmQuitDialog(String title, String[] checkBoxTexts,
                                       String[] buttons) {
        // Builds type 16, the quit confirmation, with up to six option checkboxes and a custom
        // do-not-show-again toggle. kuiMode and the toggle are reset before validation, so option
        // changes never re-evaluate the left button here. checkBoxTexts may be empty, but must not
        // be null or longer than six.
        kuiMode = false;
        this.doNotShowAgain = false;
        if (RandomUtils.isEmpty(title) || buttons == null
                || buttons.length == 0 || checkBoxTexts == null
                || checkBoxTexts.length < 0 || checkBoxTexts.length > 6)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.confirm_quit_dialog_layout, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.choice_dialog_alert_content);
        contentView.setText(title);
        contentView.setTypeface(Typeface.DEFAULT_BOLD);

        topDividerView = (ImageView) dialogLayout
                .findViewById(R.id.choice_dialog_top_divider);

        optionBox1 = (CheckBox) dialogLayout.findViewById(R.id.checkbox1);
        optionBox2 = (CheckBox) dialogLayout.findViewById(R.id.checkbox2);
        optionBox3 = (CheckBox) dialogLayout.findViewById(R.id.checkbox3);
        optionBox4 = (CheckBox) dialogLayout.findViewById(R.id.checkbox4);
        optionBox5 = (CheckBox) dialogLayout.findViewById(R.id.checkbox5);
        optionBox6 = (CheckBox) dialogLayout.findViewById(R.id.checkbox6);

        // The toggle is an ImageView that uses its selected state rather than a CheckBox, so it
        // does not feed checkedStates. Tapping anywhere on its row flips it.
        final ImageView doNotShowAgainCheckbox = (ImageView) dialogLayout.findViewById(R.id.do_not_show_again_checkbox);
        doNotShowAgainCheckbox.setSelected(doNotShowAgain);
        doNotShowAgainLayout = (LinearLayout) dialogLayout.findViewById(R.id.do_not_show_again);
        doNotShowAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doNotShowAgain) {
                    doNotShowAgainCheckbox.setSelected(false);
                    doNotShowAgain = false;
                } else {
                    doNotShowAgainCheckbox.setSelected(true);
                    doNotShowAgain = true;
                }
            }
        });

        optionBox1.setOnCheckedChangeListener(this);
        optionBox2.setOnCheckedChangeListener(this);
        optionBox3.setOnCheckedChangeListener(this);
        optionBox4.setOnCheckedChangeListener(this);
        optionBox5.setOnCheckedChangeListener(this);
        optionBox6.setOnCheckedChangeListener(this);

        // Boxes past the text count are hidden: three texts fill boxes 1 to 3 and hide 4 to 6.
        // Only the single-box case also hides the top divider. Hidden boxes do not clear their
        // slots in checkedStates.
        switch (checkBoxTexts.length) {
            case 0:
                optionBox1.setVisibility(View.GONE);
                optionBox2.setVisibility(View.GONE);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 1:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setVisibility(View.GONE);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                topDividerView.setVisibility(View.GONE);

                break;
            case 2:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 3:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 4:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 5:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setText(checkBoxTexts[4]);
                optionBox6.setVisibility(View.GONE);
                break;
            case 6:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setText(checkBoxTexts[4]);
                optionBox6.setText(checkBoxTexts[5]);
                break;
            default:
                break;
        }
        leftButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_middle);
        thirdButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        thirdButton.setTypeface(Typeface.DEFAULT_BOLD);
        choiceDividerView = (ImageView) dialogLayout
                .findViewById(R.id.choice_dialog_divider);
        // The left button saves the toggle to preferences before notifying with code 0, so the
        // choice is stored even with no close listener. The other two buttons go through onClick.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                PrefSettingsModel.getInstance().saveNotSelectDoNotShowAgain(doNotShowAgain);
                if (closeListener != null)
                    closeListener.onDialogClosed(0, checkedStates);
            }
        });
        rightButton.setOnClickListener(this);
        thirdButton.setOnClickListener(this);

        // With two labels, the middle button and its divider are hidden and the second label goes
        // on the rightmost button, which reports code 2, not 1. With three labels, left, middle
        // and right report 0, 1 and 2. Any other length keeps the layout's own labels.
        if (buttons.length == 2) {
            String leftText = RandomUtils.isEmpty(buttons[0]) ? okText
                    : buttons[0];
            String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                    : buttons[1];

            choiceDividerView.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            leftButton.setText(leftText);
            thirdButton.setText(rightText);

        } else if (buttons.length == 3) {
            String leftText = RandomUtils.isEmpty(buttons[0]) ? okText
                    : buttons[0];
            String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                    : buttons[1];
            String donotShowText = RandomUtils.isEmpty(buttons[2]) ? ignoreText
                    : buttons[2];

            leftButton.setText(leftText);
            rightButton.setText(rightText);
            thirdButton.setText(donotShowText);
        }
    }


    /**
     * 加载按钮的默认文字
     *
     * @param context
     */
    private void loadButtonTexts(Context context) {
        okText = context.getResources().getString(R.string.s_dialog_ok);
        cancelText = context.getResources().getString(R.string.s_dialog_cancel);
        ignoreText = context.getResources().getString(
                R.string.s_dialog_ignore);
    }

    /**
     * Builds types 3 and 6 with the same title, option checkboxes and button mapping as the quit
     * dialog, but every button goes through onClick. kuiMode is switched on, so after
     * setCheckEnableMode(true) each checkbox change enables or disables the left button. kuiMode
     * is set even when validation fails and nothing is built.
     */
    private void showKuiChoiceDialog(String title, String[] checkBoxTexts,
                                     String[] buttons, boolean isExitStyle) {
        kuiMode = true;
        if (RandomUtils.isEmpty(title) || buttons == null
                || buttons.length == 0 || checkBoxTexts == null
                || checkBoxTexts.length < 0 || checkBoxTexts.length > 6)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.kui_choice_dialog, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.choice_dialog_alert_content);
        contentView.setText(title);
        contentView.setTypeface(Typeface.DEFAULT_BOLD);

        topDividerView = (ImageView) dialogLayout
                .findViewById(R.id.choice_dialog_top_divider);

        optionBox1 = (CheckBox) dialogLayout.findViewById(R.id.checkbox1);
        optionBox2 = (CheckBox) dialogLayout.findViewById(R.id.checkbox2);
        optionBox3 = (CheckBox) dialogLayout.findViewById(R.id.checkbox3);
        optionBox4 = (CheckBox) dialogLayout.findViewById(R.id.checkbox4);
        optionBox5 = (CheckBox) dialogLayout.findViewById(R.id.checkbox5);
        optionBox6 = (CheckBox) dialogLayout.findViewById(R.id.checkbox6);

        // Because kuiMode is on, both user taps and setCheckedStates on these boxes flow into
        // updateEnableByChecks.
        optionBox1.setOnCheckedChangeListener(this);
        optionBox2.setOnCheckedChangeListener(this);
        optionBox3.setOnCheckedChangeListener(this);
        optionBox4.setOnCheckedChangeListener(this);
        optionBox5.setOnCheckedChangeListener(this);
        optionBox6.setOnCheckedChangeListener(this);

        switch (checkBoxTexts.length) {
            case 0:
                optionBox1.setVisibility(View.GONE);
                optionBox2.setVisibility(View.GONE);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 1:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setVisibility(View.GONE);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                topDividerView.setVisibility(View.GONE);

                break;
            case 2:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setVisibility(View.GONE);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 3:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setVisibility(View.GONE);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 4:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setVisibility(View.GONE);
                optionBox6.setVisibility(View.GONE);
                break;
            case 5:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setText(checkBoxTexts[4]);
                optionBox6.setVisibility(View.GONE);
                break;
            case 6:
                optionBox1.setText(checkBoxTexts[0]);
                optionBox2.setText(checkBoxTexts[1]);
                optionBox3.setText(checkBoxTexts[2]);
                optionBox4.setText(checkBoxTexts[3]);
                optionBox5.setText(checkBoxTexts[4]);
                optionBox6.setText(checkBoxTexts[5]);
                break;
            default:
                break;
        }
        leftButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_middle);
        thirdButton = (Button) dialogLayout
                .findViewById(R.id.choice_dialog_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);
        thirdButton.setTypeface(Typeface.DEFAULT_BOLD);
        choiceDividerView = (ImageView) dialogLayout
                .findViewById(R.id.choice_dialog_divider);

        if (isExitStyle) {
            leftButton.setBackgroundResource(R.drawable.dialog_btn_exit_selector);
        } else {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_left_selector);
        }
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        thirdButton.setOnClickListener(this);

        if (buttons.length == 2) {
            String leftText = RandomUtils.isEmpty(buttons[0]) ? okText
                    : buttons[0];
            String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                    : buttons[1];

            choiceDividerView.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            leftButton.setText(leftText);
            thirdButton.setText(rightText);

        } else if (buttons.length == 3) {
            String leftText = RandomUtils.isEmpty(buttons[0]) ? okText
                    : buttons[0];
            String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                    : buttons[1];
            String donotShowText = RandomUtils.isEmpty(buttons[2]) ? ignoreText
                    : buttons[2];

            leftButton.setText(leftText);
            rightButton.setText(rightText);
            thirdButton.setText(donotShowText);
        }
    }

    /**
     * Builds type 18. Save and not-now report 0 and 1 to the button listener and leave dismissal
     * to it; a rotation reports 5 and then dismisses. No caller text or labels are used.
     */
    private void showSavePasswordDialog() {
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.intl_save_password_view, null);
        setContentView(dialogLayout);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                0, 0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation) {
                    if (buttonListener != null) {
                        buttonListener
                                .onButtonClick(5);
                    }
                    dismiss();
                }
            }
        }, params);

        RelativeLayout btnSave = (RelativeLayout) dialogLayout
                .findViewById(R.id.btn_save);
        RelativeLayout btnNotNow = (RelativeLayout) dialogLayout
                .findViewById(R.id.btn_not_now);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener
                            .onButtonClick(0);
                }
            }
        });
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener
                            .onButtonClick(1);
                }
            }
        });
    }

    /**
     * 调整当前dialog的宽度
     */
    private void adjustDialogWidth() {
        // Runs at the end of every showDialogByType call. A negative width means the window still
        // has MATCH_PARENT or WRAP_CONTENT; it is replaced by the shorter screen edge minus 20dp.
        // An explicit width set earlier, as by setBottomWindow, is left alone. Example: 1080x1920
        // pixels at density 3 gives 360dp, minus 20 is 340dp, and times 3 plus 0.5 truncates to
        // 1020 pixels.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (params.width < 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            int height = getContext().getResources().getDisplayMetrics().heightPixels;
            int shorterEdge = width <= height ? width : height;
            params.width = (int) (((shorterEdge / density) - 20) * density + 0.5f);
            getWindow().setAttributes(params);
        }
    }

    /**
     * 带标题的单选列表dialog
     *
     * @return 当前的dialog对象
     */
    private SmartDialog showTitledChoiceDialog() {
        // Builds types 5 and 17. Only the list and the title view are bound here; the rows and
        // title text come from a later setChoices or setChoicesWithData call, which writes into
        // the choiceListView bound here. Returns this for chaining.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_choice_with_title, null);
        setContentView(dialogLayout);
        // Uses centered FrameLayout params for the watcher, unlike the RelativeLayout params of
        // the button dialogs.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        choiceListView = (ListView) dialogLayout
                .findViewById(R.id.dialog_choice_list);
        this.choiceListView.setOnItemClickListener(this);
        this.choiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        titleView = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        return this;
    }

    // 自定义搜索引擎选择对话框
    private SmartDialog showSearchEngineChoiceDialog() {
        // Builds type 15. No title view is bound here; setChoicesWithData checks titleView for
        // null before writing to it. The watcher is added with the parent's default layout params.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_choice_without_title_search_engine, null);

        setContentView(dialogLayout);
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        });

        choiceListView = (ListView) dialogLayout
                .findViewById(R.id.dialog_choice_list);
        this.choiceListView.setOnItemClickListener(this);
        this.choiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return this;
    }

    /**
     * Builds type 8 with the same layout and bindings as showTitledChoiceDialog.
     */
    private SmartDialog showTitledChoiceDialogV2() {
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_choice_with_title, null);
        setContentView(dialogLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        choiceListView = (ListView) dialogLayout
                .findViewById(R.id.dialog_choice_list);
        this.choiceListView.setOnItemClickListener(this);
        this.choiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        titleView = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        return this;
    }


    // 在对话框右上角展示的小列表版本
    private SmartDialog showSmallTitledChoiceDialog() {
        // Builds type 14, which showDialogByType pairs with setTopRightWindow. No title view is
        // bound.
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_choice_with_title_small, null);
        setContentView(dialogLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0,
                Gravity.CENTER);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        choiceListView = (ListView) dialogLayout
                .findViewById(R.id.dialog_choice_list);
        this.choiceListView.setOnItemClickListener(this);
        this.choiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return this;
    }


    /**
     * 禁用搜索键
     */
    @Override
    public boolean onSearchRequested() {
        // Returning false reports the search request as not handled, so no search UI opens over
        // the dialog.
        return false;
    }

    /**
     * Must follow a list builder, since it writes into choiceListView. The adapter and choiceItems
     * are replaced only when selectedIndex lies inside items; otherwise the list keeps its old
     * adapter. For three items, index 2 is accepted and index 3 is rejected. A null title passes 1
     * to the adapter instead of 0 and leaves the title text unchanged.
     */
    public SmartDialog setChoices(CharSequence titleText, int[] textSizes,
                                  CharSequence[] items, int selectedIndex) {
        if (selectedIndex >= 0 && items != null && selectedIndex < items.length) {
            this.choiceItems = items;
            this.smartListAdapter = new SmartDialogAdapter(hostContext, items,
                    selectedIndex, (titleText == null) ? 1 : 0);
            if (textSizes != null) {
                this.smartListAdapter.setTextSizes(textSizes);
            }
            this.choiceListView.setAdapter(this.smartListAdapter);

        }
        if (titleText != null) {
            this.titleView.setText(titleText);
        }
        return this;
    }

    /**
     * Applies the same index check as setChoices, but the adapter is built from the SearchEngine
     * data. items only sets choiceItems, whose length bounds the positions onItemClick accepts.
     */
    public SmartDialog setChoicesWithData(CharSequence titleText,
                                          int[] textSizes, CharSequence[] items,
                                          List<SearchEngine> data, int selectedIndex, boolean hasMoreChoices) {
        if (selectedIndex >= 0 && items != null && selectedIndex < items.length) {
            this.choiceItems = items;
            this.choiceAdapter = new ChoiceDialogAdapter(hostContext,
                    data, selectedIndex);
            if (textSizes != null) {
                this.choiceAdapter.setTextSizes(textSizes);
            }
            this.choiceListView.setAdapter(this.choiceAdapter);
        }
        if (titleText != null && titleView != null) {
            this.titleView.setText(titleText);
        }
        return this;
    }

    public SmartDialog setSimpleChoices(CharSequence titleText,
                                        CharSequence[] items, int selectedIndex) {
        return setChoices(titleText, null, items, selectedIndex);
    }

    /**
     * Anchors the window to the bottom at the full screen width: 1080 pixels at density 3 is
     * 360dp, converted back to 1080 pixels. Because the width is no longer negative,
     * adjustDialogWidth leaves it alone for types 13 and 18.
     */
    public void setBottomWindow() {
        float density = hostContext.getResources().getDisplayMetrics().density;
        int width = hostContext.getResources().getDisplayMetrics().widthPixels;

        float widthDp = width / density;

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.gravity = Gravity.BOTTOM;
        params.width = (int) (widthDp * density + 0.5f);
        getWindow().setAttributes(params);
    }

    /**
     * 设置内容文本的gravity
     *
     * @param gravity 默认值为-1，不改变；提供此参数则将文本内容中的字体gravity调整为指定值
     */
    public void setContentGravity(int gravity) {
        this.contentGravity = gravity;
    }

    /**
     * 根据指定的类型和需要显示的文本内容来构造出dialog界面
     *
     * @param dialogType 不同的数字对应不同的类型的dialog
     * @param mainText   对于确认和选择对话框则是标题，对于询问对话框则是问句
     */
    public void showDialogByType(int dialogType, String mainText,
                                 String[] options, String buttons[]) {
        // Dispatches on the type number to one builder; 4, negatives and values above 19 build
        // nothing. Types 13 and 18 move the window to the bottom, and 14 to the top right, before
        // building. options means the size text for 2, 11, 12 and 19, and checkbox labels for 3,
        // 6, 13 and 16. The width adjustment runs even when a builder rejected its input. Nothing
        // here calls show, so callers do that separately.
        switch (dialogType) {
            case 0:
                showSingleButtonDialog(mainText, buttons);
                break;
            case 1:
                showDoubleButtonDialog(mainText, buttons, false);
                break;
            case 2:
                showThreeButtonEditDialog(mainText, buttons, options, true);
                break;
            case 3:
                showKuiChoiceDialog(mainText, options, buttons, false);
                break;
            case 5:
            case 17:
                showTitledChoiceDialog();
                break;
            case 6:
                showKuiChoiceDialog(mainText, options, buttons, true);
                break;
            case 7:
                showDoubleButtonDialog(mainText, buttons, true);
                break;
            case 8:
                showTitledChoiceDialogV2();
                break;
            case 9:
                // Type 9 takes its title from presetTitle, so setPresetTitle or setPresetName must
                // be called first.
                showTitledDoubleButtonDialog(presetTitle, mainText, buttons, true);
                break;
            case 10:
                showDoubleEditDialog(buttons, true);
                break;
            case 11:
                // Types 11, 12 and 19 share one builder. 12 marks the address-bar case for
                // statistics, and 19 switches to the rename title.
                showDoubleButtonEditDialog(mainText, options, buttons, false, false);
                break;
            case 12:
                showDoubleButtonEditDialog(mainText, options, buttons, true, false);
                break;
            case 13:
                setBottomWindow();
                showDownloadCompleteDialog(mainText, options, buttons);
                break;
            case 14:
                setTopRightWindow();
                showSmallTitledChoiceDialog();
                break;
            case 15:
                showSearchEngineChoiceDialog();
                break;
            case 16:
                showConfirmQuitDialog(mainText, options, buttons);
                break;
            case 18:
                setBottomWindow();
                showSavePasswordDialog();
                break;
            case 19:
                showDoubleButtonEditDialog(mainText, options, buttons, false, true);
                break;
            default:
                break;
        }
        adjustDialogWidth();
    }

    /**
     * Removing pending what-0 messages first makes a second call restart the countdown instead of
     * adding another dismissal. Calling with 5000 at t=0 and again at t=3000 closes the dialog at
     * t=8000.
     */
    public void scheduleAutoDismiss(long delayInMillis) {
        autoDismissHandler.removeMessages(0);
        autoDismissHandler.sendEmptyMessageDelayed(0, delayInMillis);
    }

    /**
     * Each setter only stores a listener. Button handlers read the field when clicked, so a
     * listener set after showDialogByType still takes effect.
     */
    public void setConfirmDialogListener(ConfirmDialogListener l) {
        this.confirmListener = l;
    }

    public void setConfirmEditDialogListener(ConfirmEditDialogListener l) {
        this.confirmEditListener = l;
    }

    public void setConfirmOneEditDialogListener(ConfirmOneEditDialogListener l) {
        this.confirmOneEditListener = l;
    }

    public void setBlackDialogListener(KSmartBlackDialogListener l) {
        this.blackListener = l;
    }

    public void setButtonListener(KSmartDialogButtonListener l) {
        this.buttonListener = l;
    }

    public void setItemSelectedListener(KSmartDialogItemSelectedListener l) {
        this.itemSelectedListener = l;
    }

    public void setCloseListener(KSmartDialogListener l) {
        this.closeListener = l;
    }

    public void setPresetTitle(String title) {
        this.presetTitle = title;
    }

    /**
     * Forwards to buildConfirmDialog, where urlString becomes the message, title the first field's
     * hint, user the second field's hint and options the button array.
     */
    public void showConfirmDialog(String urlString, String title, String user,
                                  String[] options) {
        buildConfirmDialog(urlString, title, user, options);
    }

    /**
     * Requires leftButton bound by a builder. Disabling swaps to the disabled drawable and white
     * text at alpha 66 of 255, about 26 percent. Enabling restores the normal left selector and
     * opaque white, even if the builder had set the exit background.
     */
    public void setLeftButtonEnabled(boolean enabled) {
        leftButton.setEnabled(enabled);
        if (!enabled) {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_double_left_disable);
            leftButton.setTextColor(Color.argb(66, 255, 255, 255));
        } else {
            leftButton
                    .setBackgroundResource(R.drawable.dialog_btn_left_selector);
            leftButton.setTextColor(Color.argb(255, 255, 255, 255));
        }
    }

    private KSmartDialogItemSelectedListener itemSelectedListener;
    private LinearLayout doNotShowAgainLayout;
    private TextView checkBoxTextView;

    /**
     * 调整窗口的宽度、位置和高度
     *
     * @param useMinimumHeight 是否按列表项数量限制窗口高度
     * @param usePresetH       -1 表示居中，15 表示定位到左上角
     */
    public void updateWindowSize(boolean useMinimumHeight, int usePresetH) {
        // Sizes a list dialog. The width is the screen width minus 20dp, centered when usePresetH
        // is -1, or a fixed 255dp box near the top-left corner when it is 15; any other value
        // keeps the current gravity. With useMinimumHeight, the height is the row count times the
        // row height, capped at the screen height minus 140dp.
        float density = hostContext.getResources().getDisplayMetrics().density;
        int width = hostContext.getResources().getDisplayMetrics().widthPixels;
        int height = hostContext.getResources().getDisplayMetrics().heightPixels;
        int preRowHeight = hostContext.getResources().getDimensionPixelSize(
                R.dimen.dialog_choice_item_height);
        int standardHeight = 8 * preRowHeight;

        float heightDp = height / density;
        float widthDp = width / density;

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());

        if (usePresetH == -1) {
            params.gravity = Gravity.CENTER;
        }
        // Example at density 3 on 1080x1920: heightDp is 640, the cap is 500dp or 1500 pixels, and
        // the width is 340dp or 1020 pixels. With 144-pixel rows, 5 rows ask for 720 pixels and
        // get them; 20 rows ask for 2880 and are capped at 1500.
        float effectHeightDp = heightDp - 140;
        params.width = (int) ((widthDp - 20) * density + 0.5f);
        if (usePresetH == 15) {
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // In the corner layout at density 3, x is 24, y is 180 and the width is 765 pixels. y
            // is truncated without the 0.5 rounding used for x and width.
            params.x = (int)(8* density + 0.5f);
            params.y = (int)(60*density);
            params.width = (int)(255*density+0.5f);
        }

        // Needs choiceListView from a list builder. With no adapter yet, the height assumes eight
        // rows, the same as the initial standardHeight.
        if (useMinimumHeight) {
            BaseAdapter adapter = (BaseAdapter) this.choiceListView
                    .getAdapter();
            if (adapter == null) {
                standardHeight = 8 * preRowHeight;
            } else {
                standardHeight = adapter.getCount() * preRowHeight;
            }
            params.height = ((int) (effectHeightDp * density + 0.5f) <= standardHeight) ? (int) (effectHeightDp
                    * density + 0.5f)
                    : standardHeight;
        }
        getWindow().setAttributes(params);
    }

    /**
     * Enables the left button as soon as any entry is true, and disables it only when none is true
     * and it is currently enabled. {false, true} enables it; an all-false mask disables it.
     * Nothing happens unless setCheckEnableMode(true) was called.
     */
    public void updateEnableByChecks(boolean[] checks) {
        if (!checkEnableMode)
            return;
        for (int i = 0; i < checks.length; i++) {
            if (checks[i]) {
                setLeftButtonEnabled(true);
                return;
            }
        }
        if (isLeftButtonEnabled()) {
            setLeftButtonEnabled(false);
        }
    }

    /**
     * Builds types 11, 12 and 19: a file-name prompt like type 2, but with two buttons and no
     * close icon. WindowStats receives group 3 and a last argument of 4 for the address-bar case
     * or 1 otherwise. The left button notifies the one-edit listener with action 0 without
     * dismissing. The right button dismisses with no callback. The first-edit flag is armed even
     * when the arguments are rejected.
     */
    private void showDoubleButtonEditDialog(final String msg, String[] epEditText,
                                            String[] buttons, final boolean forAddressBar, final boolean isRename) {
        PrefSettingsModel.getInstance().saveFirstEdit(true);
        if (buttons == null || buttons.length == 0 || epEditText == null
                || epEditText.length == 0)
            return;
        final int statArg = forAddressBar ? 4 : 1;
        // A one-element array lets the text watcher record the latest non-empty name where the
        // left button's handler can read it, because a captured local cannot be reassigned. The
        // name set before the watcher is attached is not recorded, so the array stays empty until
        // the user types.
        final String[] typedName = new String[]{""};

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.dialog_double_btn_one_edit, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // Rotation uses plain dismiss, which bypasses dismissQuietly, so the address-bar
                // video flag is cleared here by hand.
                if (newConfig.orientation != initialOrientation) {
                    dismiss();
                    PrefSettingsModel pref = PrefSettingsModel.getInstance();
                    if(pref.isAddressBarVideoDownload()) {
                        pref.saveAddressBarVideoDownload(false);
                    }
                    WindowStats.reportWindow(3, 2, statArg);
                }
            }
        }, params);

        iconView = (IconFontTextView) dialogLayout
                .findViewById(R.id.dialog_icon);
        titleView = (TextView) dialogLayout
                .findViewById(R.id.dialog_title);
        sizeNumView = (TypefacedTextView) dialogLayout
                .findViewById(R.id.size_num);
        dividerView = dialogLayout.findViewById(R.id.divider);
        nameEdit = (EditText) dialogLayout.findViewById(R.id.name_edit);
        repeatedToastView = (TextView) dialogLayout.findViewById(R.id.repeated_toast);
        postfixView = (TypefacedTextView) dialogLayout.findViewById(R.id.name_postfix);

        postfixView.setText(getFileExtension(msg));
        sizeNumView.setText(epEditText[0]);

        // Rename keeps one fixed title and varies only the icon; the save path varies both. Only
        // the rename path has an offline-pages case.
        if(isRename){
            titleView.setText(R.string.menu_text_rename);
            String fileType = FileUtils.getFileType(msg);
            if (fileType != null) {
                switch (fileType) {
                    case "pic":
                        iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_image_icon));
                        break;
                    case "video":
                        iconView.setText(R.string.iconfont_download_dialog_video_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_video_icon));
                        break;
                    case "audio":
                        iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_audio_icon));
                        break;
                    case "apk":
                        iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_apk_icon));
                        break;
                    case "zip":
                        iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_zip_icon));
                        break;
                    case "doc":
                        iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_doc_icon));
                        break;
                    case "offline_pages":
                        iconView.setText(R.string.iconfont_download_offline_pages);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.ff9194fb));
                        break;
                    default:
                        iconView.setText(R.string.iconfont_download_dialog_file_icon);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_file_icon));
                        break;
                }
            } else {
                iconView.setText(R.string.iconfont_download_dialog_file_icon);
                iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_file_icon));
            }
        }else{
            String fileType = FileUtils.getFileType(msg);
            if (fileType != null) {
                switch (fileType) {
                    case "pic":
                        iconView.setText(R.string.iconfont_download_dialog_picture_icon);
                        titleView.setText(R.string.dialog_save_image);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_image_icon));
                        break;
                    case "video":
                        iconView.setText(R.string.iconfont_download_dialog_video_icon);
                        titleView.setText(R.string.dialog_save_video);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_video_icon));
                        break;
                    case "audio":
                        iconView.setText(R.string.iconfont_download_dialog_audio_icon);
                        titleView.setText(R.string.dialog_save_audio);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_audio_icon));
                        break;
                    case "apk":
                        iconView.setText(R.string.iconfont_download_dialog_apk_icon);
                        titleView.setText(R.string.dialog_save_apk);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_apk_icon));
                        break;
                    case "zip":
                        iconView.setText(R.string.iconfont_download_dialog_zip_icon);
                        titleView.setText(R.string.dialog_save_compressed);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_zip_icon));
                        break;
                    case "doc":
                        iconView.setText(R.string.iconfont_download_dialog_doc_icon);
                        titleView.setText(R.string.dialog_save_doc);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_doc_icon));
                        break;
                    default:
                        iconView.setText(R.string.iconfont_download_dialog_file_icon);
                        titleView.setText(R.string.dialog_save_file);
                        iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_file_icon));
                        break;
                }
            } else {
                iconView.setText(R.string.iconfont_download_dialog_file_icon);
                titleView.setText(R.string.dialog_save_file);
                iconView.setTextColor(hostContext.getResources().getColor(R.color.dialog_file_icon));
            }
        }

        nameEdit.setText(this.getFileNameWithoutExtension(msg));

        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefSettingsModel.getInstance()
                        .isFirstEdit()) {
                    PrefSettingsModel.getInstance()
                            .saveFirstEdit(false);
                    nameEdit.setText(getFileNameWithoutExtension(msg));
                    nameEdit.requestFocus();
                    nameEdit.selectAll();
                }
                dividerView.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.divider_color_input));
                WindowStats.reportWindow(3, 10, statArg);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    dividerView.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.divider_color_error));
                    repeatedToastView.setVisibility(View.VISIBLE);
                    repeatedToastView.setText(hostContext.getResources().getText(R.string.quicksite_add_title_empty));
                    postfixView.setTextColor(hostContext.getResources().getColor(R.color.download_file_name_hint_color));
                    nameEdit.setHint(R.string.dialog_file_name_hint);
                } else {
                    typedName[0] = s.toString();
                    dividerView.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.divider_color_input));
                    repeatedToastView.setVisibility(View.INVISIBLE);
                    postfixView.setTextColor(hostContext.getResources().getColor(R.color.black));
                    if (nameEdit != null) {
                        nameEdit.setHint(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_doublebtn_right);

        leftButton.setTypeface(Typeface.DEFAULT_BOLD);
        rightButton.setTypeface(Typeface.DEFAULT_BOLD);

        String leftText = RandomUtils.isEmpty(buttons[0]) ? okText : buttons[0];
        String rightText = RandomUtils.isEmpty(buttons[1]) ? cancelText
                : buttons[1];

        leftButton.setText(leftText);
        rightButton.setText(rightText);

            leftButton.setBackgroundResource(R.drawable.dialog_btn_left_selector);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefSettingsModel pref = PrefSettingsModel.getInstance();
                // Applies to address-bar video downloads with a positive rating frequency. Once
                // the download count reaches the frequency, the rating prompt is scheduled. Below
                // it, a typed name replaces the stored download name and keeps the original
                // extension: msg "clip.mp4" with typed "holiday" gives "holiday.mp4", and msg
                // "clip" gives "holiday".
                if (pref.isAddressBarVideoDownload()) {
                    int ratingFrequence = CloudConfig.getInstance().getGpRating();
                    if (ratingFrequence > 0) {
                        int nTimes = pref.getVideoDownloadTimes();
                        if (nTimes >= ratingFrequence) {
                            // The rating view comes from the main controller and is created on
                            // demand if it does not exist yet.
                            MainController controller = BrowserActivity.getInstance().getMainController();
                            FiveStarView fiveStarView = controller.getFiveStarView();
                            if (fiveStarView == null) {
                                fiveStarView = controller.ensureFiveStarView();
                            }
                            fiveStarView.schedulePrompt();
                        } else {
                            if (!TextUtils.isEmpty(typedName[0])) {
                                String newFileName = typedName[0] + (msg.lastIndexOf(".") >= 0 ? msg.substring(msg.lastIndexOf(".")) : "");
                                if (DebugLog.enabled) {
                                    DebugLog.log("FIVE_STAR", " update name times 1 from " + msg + " to " + newFileName);
                                }
                                pref.replaceVideoDownloadName(msg, newFileName);
                            }
                        }
                    }
                }
                // The listener is notified after the rating or rename step, whichever one ran.
                if (confirmOneEditListener != null) {
                    confirmOneEditListener.onConfirm(0, nameEdit, postfixView,
                            repeatedToastView, dividerView);
                }
                WindowStats.reportWindow(3, 4, statArg);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                WindowStats.reportWindow(3, 3, statArg);
            }
        });

        WindowStats.reportWindow(3, 1, statArg);
    }

    /**
     * Applies the mask to the option boxes in order; a shorter mask leaves the later boxes as they
     * are. Because onCheckedChanged is registered on the boxes, each real change also updates
     * checkedStates. Passing true for invokingChecker then re-evaluates the left button from the
     * mask.
     */
    public void setCheckedStates(boolean[] checkedMask, boolean invokingChecker) {
        if (checkedMask == null || checkedMask.length == 0)
            return;
        CheckBox[] boxes = new CheckBox[]{optionBox1, optionBox2, optionBox3,
                optionBox4, optionBox5, optionBox6};
        for (int i = 0; i < checkedMask.length; i++) {
            boxes[i].setChecked(checkedMask[i]);
        }
        if (invokingChecker)
            updateEnableByChecks(checkedMask);
    }

    /**
     * Only the gravity changes here; the width is set afterwards by adjustDialogWidth.
     */
    public void setTopRightWindow() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.gravity = Gravity.RIGHT | Gravity.TOP;

        getWindow().setAttributes(params);
    }

    /**
     * Writes the same field as setPresetTitle.
     */
    public void setPresetName(String name) {
        this.presetTitle = name;
    }

    /**
     * Shows a message and two hinted fields. leftHint becomes the message, rightHint the first
     * field's hint and epEditText the second field's hint. buttons is only checked for null, and
     * its labels are not applied. Both buttons dismiss first and then report 0 or 1 with the two
     * field texts.
     */
    public void buildConfirmDialog(String leftHint, String rightHint,
                                   String epEditText, String[] buttons) {
        if (leftHint == null || rightHint == null || epEditText == null
                || buttons == null)
            return;

        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(
                R.layout.confirm_dialog, null);
        setContentView(dialogLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                0);
        // dismiss on orientation change
        dialogLayout.addView(new View(hostContext) {
            protected void onConfigurationChanged(
                    android.content.res.Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != initialOrientation)
                    dismiss();
            }
        }, params);

        contentView = (TextView) dialogLayout
                .findViewById(R.id.dialog_confirm_alert_content);
        nameEdit = (EditText) dialogLayout.findViewById(R.id.edittext1);
        urlEdit = (EditText) dialogLayout.findViewById(R.id.edittext2);
        leftButton = (Button) dialogLayout
                .findViewById(R.id.dialog_confirm_left);
        rightButton = (Button) dialogLayout
                .findViewById(R.id.dialog_confirm_right);

        contentView.setText(leftHint);
        nameEdit.setHint(rightHint);
        urlEdit.setHint(epEditText);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                String name = nameEdit.getText().toString();
                String url = urlEdit.getText().toString();
                if (name != null && url != null)
                    confirmListener.onConfirm(0, name, url);
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
                // Button 1 tells the listener that the dialog was cancelled.
                if (confirmListener != null)
                    confirmListener.onConfirm(1, nameEdit.getText().toString(), urlEdit.getText().toString());
            }
        });
    }

    /**
     * 设置当对话框中有列表时是否需要根据当前选中状态来调整按钮是否可用
     *
     * @param checkEnableMode
     */
    public void setCheckEnableMode(boolean checkEnableMode) {
        this.checkEnableMode = checkEnableMode;
    }

    public void setPresetUrl(String url) {
        presetUrl = url;
    }

    /**
     * 判断当前按钮是否可用
     *
     * @return
     */
    public boolean isLeftButtonEnabled() {
        return leftButton.isEnabled();
    }

    /**
     * Shows the dialog only when the host is an Activity that is not finishing; with any other
     * context it is never shown. For one specific device ID, the show is posted 100 ms later on
     * the auto-dismiss handler; on all others it runs at once.
     */
    public void showWithDelay() {
        final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (hostContext != null
                            && hostContext instanceof Activity) {
                        if (!((Activity) hostContext).isFinishing()) {
                            show();
                        }
                    }
                } catch (RuntimeException e) {
                    // 不处理
                }
            }
        };

        if ("HUAWEI C8950D".equals(DeviceID.DevicecID())) {
            autoDismissHandler.postDelayed(showRunnable, 100);
        } else {
            showRunnable.run();
        }
    }

    /**
     * Skips the dismissal when the host Activity is finishing; both SDK branches apply the same
     * test. With a non-Activity context, the dialog is always dismissed. No listener is notified
     * here; callers notify after calling this.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void dismissSafely() {
        if (hostContext != null && (hostContext instanceof Activity)) {
            Activity activity = (Activity) hostContext;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isFinishing()) {
                    //quietly handle dismiss
                    dismissQuietly();
                }
            } else {
                if (!activity.isFinishing()) {
                    //quietly handle dismiss
                    dismissQuietly();
                }
            }
        } else {
            dismissQuietly();
        }
    }

    /**
     * Hides the keyboard for nameEdit when the main controller exists, dismisses, then clears the
     * address-bar video download flag. An IllegalArgumentException from these steps is printed and
     * dropped.
     */
    private void dismissQuietly() {
        try {
            if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
                BrowserActivity.getInstance().getMainController().hideSoftInput(nameEdit);
            }
            dismiss();
            PrefSettingsModel pref = PrefSettingsModel.getInstance();
            if (pref.isAddressBarVideoDownload()) {
                pref.saveAddressBarVideoDownload(false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The default back handling cancels the dialog when it is cancelable. Then the close, one-edit
     * and button listeners are each told action 3, whichever builder ran. The one-edit listener
     * receives nulls instead of views here, so it must not use them for this action.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (closeListener != null) {
            closeListener.onDialogClosed(
                    3, checkedStates);
        }
        if (confirmOneEditListener != null) {
            confirmOneEditListener.onConfirm(
                    3, null, null,
                    null, null);
        }

        if (buttonListener != null) {
            buttonListener.onButtonClick(3);
        }
    }

    /**
     * Maps checkbox1 to checkbox6, by id, onto indices 0 to 5 of checkedStates; other ids are
     * ignored. Only in kuiMode does a change re-check the left button.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkbox1:
                checkedStates[0] = isChecked;
                break;
            case R.id.checkbox2:
                checkedStates[1] = isChecked;
                break;
            case R.id.checkbox3:
                checkedStates[2] = isChecked;
                break;
            case R.id.checkbox4:
                checkedStates[3] = isChecked;
                break;
            case R.id.checkbox5:
                checkedStates[4] = isChecked;
                break;
            case R.id.checkbox6:
                checkedStates[5] = isChecked;
                break;
            default:
                break;
        }
        if (kuiMode)
            updateEnableByChecks(checkedStates);
    }

    /**
     * Dismisses first, then reports to the close listener by button identity: left 0, middle 1,
     * third 2. Buttons with their own click listeners, as in the download and edit dialogs, never
     * reach here.
     */
    @Override
    public void onClick(View v) {
        dismissSafely();
        if (v == leftButton) {
            if (closeListener != null) {
                closeListener.onDialogClosed(
                        0, checkedStates);
            }
        } else if (v == rightButton) {
            if (closeListener != null) {
                closeListener.onDialogClosed(
                        1, checkedStates);
            }
        } else if (v == thirdButton) {
            if (closeListener != null) {
                closeListener.onDialogClosed(
                        2, checkedStates);
            }
        } else if (v == submitButton) {
            if (textSetListener != null) {
                String input = inputField.getText().toString();
                textSetListener.onTextSet(input);
            }
        }
    }

    /**
     * Marks the tapped row in whichever adapter exists and in the list, reports the position, then
     * dismisses. A position outside choiceItems, or a tap before a valid setChoices call, skips
     * the report but still dismisses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position >= 0 && choiceItems != null
                && position < choiceItems.length) {
            if (smartListAdapter != null) {
                smartListAdapter.setCheckedIndex(position);
            }
            if (choiceAdapter != null) {
                choiceAdapter.setCheckedPosition(position);
            }
            this.choiceListView.setItemChecked(position, true);
            itemSelectedListener
                    .onItemSelected(position);
        }
        dismissSafely();
    }

    /**
     * Receives the tapped list position.
     */
    public interface KSmartDialogItemSelectedListener {
        public void onItemSelected(int id);
    }
}
