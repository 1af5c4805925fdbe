/*
 * Shows a feedback form with email and comment fields, a consent checkbox and a preview of the
 * current page screenshot, then builds a FeedbackData and passes it to FeedbackSender. setUp finds
 * the views, wires the clear buttons and checkbox to onClick, and takes over the activity's shared
 * "done" button, which onDestroy gives back. When the box is checked, the payload also carries
 * device details, the screenshot and the current page title and URL; otherwise it carries only
 * email and comment. The screenshot is taken once from the browser's main controller and cached,
 * so the preview and the sent image are the same bitmap.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FeedbackSender;
import com.drarivik.browser.screen.FeedbackSender.FeedbackData;
import com.drarivik.browser.ui.smart.widget.SystemInformationDialog;
import com.drarivik.browser.view.AddressInputEditText;
import com.drarivik.browser.view.IconFontTextView;

public class FeedbackView extends ToolkitContentView implements View.OnClickListener{

	private AddressInputEditText emailInput;
	private AddressInputEditText contentInput;
	private ImageView emailClearButton;
	private ImageView contentClearButton;
	private TextView privacyPolicyText;
	private RelativeLayout agreementCheckBox;
	private IconFontTextView selectIcon;
	
	private ImageView screenshotView;
	
	/**
	 * Starts checked; the checkbox toggles it, and sendFeedback reads it to decide between the
	 * full payload and the email-and-comment-only payload.
	 */
	private boolean agreed = true;
	/**
	 * Lazy cache filled by getBitmap on first use and dropped in onDestroy.
	 */
	private Bitmap screenshot;
	
	public FeedbackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FeedbackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeedbackView(Context context) {
		super(context);
	}

	@Override
	public void setTitle(Activity mActivity) {
		mActivity.setTitle(R.string.setting_feedback_title);
	}

	@Override
	public void setUp() {
		emailInput = (AddressInputEditText) findViewById(R.id.feedback_email);
		contentInput = (AddressInputEditText) findViewById(R.id.feedback_content);
		// The number tells the watcher which clear button it drives: 1 is the email field, and any
		// other value is the comment field.
		emailInput.addTextChangedListener(new ClearButtonWatcher(1));
		contentInput.addTextChangedListener(new ClearButtonWatcher(2));
		
		emailClearButton = (ImageView) findViewById(R.id.feedback_email_clear_input);
		contentClearButton = (ImageView) findViewById(R.id.feedback_content_clear_input);
		// The clear buttons, the checkbox and (through showSendButton) the activity's done button
		// all route into this view's onClick, which tells them apart by view id.
		contentClearButton.setOnClickListener(this);
		emailClearButton.setOnClickListener(this);
		
		selectIcon = (IconFontTextView) findViewById(R.id.select);
		agreementCheckBox = (RelativeLayout) findViewById(R.id.feedback_agreement_check_box);
		agreementCheckBox.setOnClickListener(this);
		screenshotView = (ImageView) findViewById(R.id.feedback_screenshot);
		
		emailInput.showKeyboard();
		setupPrivacyPolicy();
		// Must run after this view is attached to the activity, because it looks up the done
		// button in the activity's own layout.
		showSendButton();
		
		// Runs last so the caret moves to the end of any text already in the fields and the
		// screenshot preview is loaded from the cached bitmap.
		initInputs();
	}

	@Override
	public void onDestroy() {
		dismissInputPopup();
		emailInput.setOnFocusChangeListener(null);
		contentInput.setOnFocusChangeListener(null);
		
		hideSendButton();
		// Dropping the cached bitmap makes the next getBitmap call capture a fresh screenshot
		// instead of reusing this one.
		screenshot = null;
	}
	
	@Override
	public void onNavigateBack() {
		super.onNavigateBack();
		// The privacy-policy link hides the send button while the clause page is shown, so coming
		// back must restore it.
		showSendButton();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_email_clear_input:
			emailClearButton.setVisibility(View.GONE);
			// Clearing the text also fires the ClearButtonWatcher, which hides the same button
			// again; the explicit hide happens first.
			emailInput.setText("");
			break;
			
		case R.id.feedback_content_clear_input:
			contentClearButton.setVisibility(View.GONE);
			contentInput.setText("");
			break;
			
		case R.id.feedback_agreement_check_box:
			// Each click flips the flag and swaps the checkbox background and tick icon, so the
			// view's look always matches agreed.
			if (agreed) {
				agreementCheckBox.setBackgroundResource(R.drawable.main_page_check_box_bg);
				selectIcon.setVisibility(View.GONE);
				agreed = false;
			} else {
				agreementCheckBox.setBackgroundResource(R.drawable.main_page_check_box_select_bg);
				selectIcon.setVisibility(View.VISIBLE);
				agreed = true;
			}
			break;
			
		case R.id.action_done:
			// Email is checked before the comment, so with both empty only the email tip is shown;
			// only emptiness is tested, not the address format.
			if (TextUtils.isEmpty(emailInput.getText())) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_email_empty_tips), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(contentInput.getText())) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_empty_tips), Toast.LENGTH_SHORT).show();
			} else {
				dismissInputPopup();
				sendFeedback();
			}
			break;
			
		default:
			break;
		}
	}
	
	private void initInputs() {
		emailInput.setSelection(emailInput.getText().length());
		contentInput.setSelection(contentInput.getText().length());
		// Uses the same cached bitmap that sendFeedback later puts into the payload.
		screenshotView.setImageBitmap(getBitmap());
	}
	
	/**
	 * 发送反馈信息
	 * 
	 * agreed为true时发送反馈+网页数据，false时只发送反馈内容
	 */
	private void sendFeedback() {
		FeedbackData data;
		// Full payload: getFeedInfo fills the device fields, then the form text, screenshot, page
		// title and page URL are added on top.
		if (agreed) {
			data = getFeedInfo();
			data.email = emailInput.getText().toString();
			data.content = contentInput.getText().toString();
			data.screenshot = getBitmap();
			data.webTitle = getWebTitle();
			data.webDomain = getWebDomain();
		} else {
			// Without consent a bare FeedbackData gets only the two form fields, so device
			// details, screenshot and page data stay unset.
			data = new FeedbackData();
			data.email = emailInput.getText().toString();
			data.content = contentInput.getText().toString();
		}
		// After the send call the view leaves through the activity's back handling and shows the
		// success toast at once, without looking at any result from the sender.
		FeedbackSender.send(data, null);
		((Activity) mContext).onBackPressed();
		Toast.makeText(mContext, mContext.getResources().getString(R.string.feedback_send_ok_tips), Toast.LENGTH_SHORT).show();
	}

	/* 隐藏反馈页面的发送按钮 */
	private void hideSendButton() {
		// The done button lives in the activity's layout and is shared with other pages, so hiding
		// also clears its text, icons and listener.
		TextView mActivitySendButton = (TextView) ((Activity) mContext).findViewById(R.id.action_done);
		mActivitySendButton.setText("");
		mActivitySendButton.setCompoundDrawables(null, null, null, null);
		mActivitySendButton.setVisibility(View.INVISIBLE);
		mActivitySendButton.setOnClickListener(null);
	}
	
	/* 显示反馈页面的发送按钮 */
	private void showSendButton(){
		TextView mActivitySendButton = (TextView) ((Activity) mContext).findViewById(R.id.action_done);
		mActivitySendButton.setText(R.string.feedback_send);
		mActivitySendButton.setTextColor(getResources().getColor(R.color.setting_send_feedback_btn));
		mActivitySendButton.setCompoundDrawables(null, null, null, null);
		mActivitySendButton.setVisibility(View.VISIBLE);
		// Routes taps on the done button into onClick, where R.id.action_done validates the form
		// and sends.
		mActivitySendButton.setOnClickListener(this);
	}
	
	private void dismissInputPopup() {
		// emailInput is null until setUp runs, so this guard lets the method be called before
		// then.
		if (emailInput != null) {
			emailInput.hideKeyboard();
		}
	}
	
	/**
	 * Gathers the app and device details; the system information link uses the same method, so its
	 * dialog shows the fields that a consented send would include.
	 */
	private FeedbackData getFeedInfo() {
		FeedbackData data = new FeedbackData();
		data.screenshot = getBitmap();
		data.versionName = AppEnvUtils.getVersionName();
		data.language = AppEnvUtils.getCurrentLanguage();
		data.deviceModel = AppEnvUtils.getDeviceModel();
		data.buildDisplay = AppEnvUtils.getBuildDisplay();
		data.buildFingerprint = AppEnvUtils.getBuildFingerprint();
		data.osVersion = AppEnvUtils.getOsVersion();
		data.deviceId = AppEnvUtils.getDeviceId(mContext);
		data.phoneType = AppEnvUtils.getPhoneType(mContext);
		data.androidId = AppEnvUtils.getAndroidId();
		return data;
	}
	
	private String getWebDomain() {
		String domain = BrowserActivity.getInstance().getMainController().getCurrentDisplayUrl();
		// Maps both null and empty to "", so the payload never carries a null URL; the title
		// helper below does the same.
		if (TextUtils.isEmpty(domain)) return "";
		return domain;
	}
	
	private String getWebTitle() {
		String title = BrowserActivity.getInstance().getMainController().getCurrentTitle();;
		if (TextUtils.isEmpty(title)) return "";
		return title;
	}
	
	private Bitmap getBitmap() {
		// Only the first call asks the browser for the visible bitmap; later calls reuse it until
		// onDestroy clears the cache.
		if (screenshot == null) {
			screenshot = BrowserActivity.getInstance().getMainController().getCurrentVisibleBitmap();
		}
		return screenshot;
	}
	
	private void setupPrivacyPolicy() {
		privacyPolicyText = (TextView) findViewById(R.id.feedback_privacy_policy);
        String info;
        int linkStart;
        int linkEnd;
        int policyStart;
        int policyEnd;
        SpannableString message;

        info = mContext.getResources().getString(R.string.feedback_info);
        // The localized text marks the system-information link with a pair of ^ and the policy
        // link with a pair of $. Subtracting 1 from the last marker's index accounts for the first
        // marker being removed. For "a ^bc^ d", the indexes are 2 and 5-1=4, and after stripping,
        // "a bc d"[2,4) is "bc".
        linkStart = info.indexOf("^");
        linkEnd = info.lastIndexOf("^") - 1;

        // If the ^ pair is missing, the built-in English sentence, which has both marker pairs, is
        // used instead.
        if(linkStart < 0 | linkEnd < 0){
           info = "Your comments, ^system information^, and the website link of the screenshot will be sent to us. Please see our $privacy policy$.";
           linkStart = info.indexOf("^");
           linkEnd = info.lastIndexOf("^") - 1;
        }

        // The $ positions are measured only after the ^ markers are gone, so both spans index into
        // the same final text.
        info = info.replaceAll("\\^", "");
        policyStart = info.indexOf("$");
        policyEnd = info.lastIndexOf("$") - 1;

        // If the $ pair is missing from the localized text, the code falls back to the English
        // sentence again and recomputes the ^ span for it.
        if(policyStart < 0 | policyEnd < 0){
           info = "Your comments, ^system information^, and the website link of the screenshot will be sent to us. Please see our $privacy policy$.";
           linkStart = info.indexOf("^");
           linkEnd = info.lastIndexOf("^") - 1;
           info = info.replaceAll("\\^", "");
        }

        policyStart = info.indexOf("$");
        policyEnd = info.lastIndexOf("$") - 1;
        info = info.replaceAll("\\$", "");
        message = new SpannableString(info);
        // Each span is tagged with a string resource id; LinkSpan uses that id only to pick its
        // click action and styling.
        message.setSpan(new LinkSpan(R.string.feedback_system_information),linkStart, linkEnd ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new LinkSpan(R.string.feedback_privacy_policy),policyStart, policyEnd ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //set text
        privacyPolicyText.setText(message);
        //set selectable
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
	/**
	 * A clickable span whose behaviour depends on the resource id passed in: system information
	 * opens a dialog, and privacy policy swaps the activity to the clause page.
	 */
	class LinkSpan extends ClickableSpan{
        private int linkType;

        public LinkSpan(int type) {
            linkType = type;
        }

        @Override
        public void onClick(View widget) {
            switch (linkType) {
                case R.string.feedback_system_information:
                	// Builds a fresh device-info snapshot for display only; nothing is sent from
                	// here.
                	FeedbackData data = getFeedInfo();
                	
                	SystemInformationDialog dialog = new SystemInformationDialog(mContext);
                	
                	dialog.bindSystemInfo(data, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
                	dialog.resizeDialog();
                	dialog.show();
                    break;
                case R.string.feedback_privacy_policy:
                    //在设置页面显示协议
                    Intent itClause = new Intent();
					// Passes the page URL and title to the clause layout through the activity's
					// intent, then replaces the whole activity content view with that layout.
					itClause.putExtra("com.armorfly.premium.setting_clause_load_url", "http://www.vendor.example/protocol/site/privacy.html");
					itClause.putExtra("com.armorfly.premium.setting_clause_title", mContext.getResources().getString(R.string.feedback_privacy_policy_title));
					((Activity) mContext).setIntent(itClause);
					((Activity) mContext).setContentView(R.layout.setting_clause_layout);
					
                	// The form is no longer visible, so the keyboard and the shared send button
                	// are hidden; onNavigateBack shows the button again.
                	dismissInputPopup();
                	hideSendButton();
                    break;
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the policy link is drawn with just an underline; the system-information link
            // keeps the default ClickableSpan look.
            if (linkType == R.string.feedback_privacy_policy) {
                ds.setUnderlineText(true); //设置文件下划线
            } else {
                super.updateDrawState(ds);
            }
        }
    }

	/**
	 * Shows a clear button while its field has text and hides it once the field becomes empty,
	 * re-checking on every text change.
	 */
	private class ClearButtonWatcher implements TextWatcher {
		private int target;

		public ClearButtonWatcher(int target) {
			super();
			this.target = target;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any target other than 1 falls through to the comment field's button.
			if (target == 1) {
				if (s == null || s.length() <= 0) {
					emailClearButton.setVisibility(View.GONE);
				} else {
					emailClearButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (s == null || s.length() <= 0) {
					contentClearButton.setVisibility(View.GONE);
				} else {
					contentClearButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
