/*
 * Drives the shopping-scan dialog. ShoppingScanTask creates it, feeds it item progress through
 * setItemStatus, and calls setScanInProgress when the scan stops. createView inflates the content
 * and caches the views that later status changes and the colour animation use, so those calls
 * change nothing visible before it runs. Each item's status is kept as its row's view tag, and
 * canFinishScan reads these tags to decide on the safe title. Both dismiss methods mark the dialog
 * as shown in preferences, which makes the task skip the dialog on later scans.
 */
package ks.cm.antivirus.privatebrowsing.titlebar.shopping;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.alterel.security.util.ViewUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.InterceptTouchLinearLayout;
import com.drarivik.browser.view.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

import ks.cm.antivirus.common.utils.ViewAnimator;
import ks.cm.antivirus.privatebrowsing.ViewModel.IViewAdapter;
import ks.cm.antivirus.privatebrowsing.ViewModel.IViewContainer;
import ks.cm.antivirus.report.BrowsingSafeScanReport;

public class ShoppingScanDialogViewModel implements View.OnClickListener, IViewAdapter {
	public static final String TAG = ShoppingScanDialogViewModel.class
			.getSimpleName();

    public @interface ItemId {
    }
    

    public @interface ItemStatus {
    }
    
	/**
	 * Static, so the last state set by any instance carries into every later report. It is set to
	 * 1 by showSafeResult and to 3 when item 1 is cancelled.
	 */
	private static byte sReportState = 0;
	private static char sItemId = 0;

	private Context context;
	private final ShoppingScanTask scanTask;
	private InterceptTouchLinearLayout bodyLayout;
	private View contentView;
	private IconFontTextView cartIcon;
	private TypefacedTextView okButton;
	private IconFontTextView arrowIcon;
	private boolean scanFinished = false;
	private IViewContainer container;

	public ShoppingScanDialogViewModel(@NonNull final ShoppingScanTask scanTask) {
		this.scanTask = scanTask;
		currentStatus = -1;
	}

	/**
	 * Finds the item row by id, then its R.id.name child, and sets that label.
	 */
	private void setItemText(@NonNull final View parent, @IdRes final int item,
			@StringRes final int resId) {
		TextView textView = (TextView) ViewUtils
				.findViewById(ViewUtils.findViewById(parent, item), R.id.name);
		textView.setText(resId);
	}

	/**
	 * With no view and the dialog already shown earlier, this only sends a report and returns
	 * true. With a view, both item tags must be null or 1 before the safe title is shown. For
	 * example, a background check tagged 2 returns false and shows no safe result. With no view
	 * and the dialog never shown, it returns false.
	 */
	private boolean canFinishScan() {
		boolean canFinish = false;
		if (contentView == null
				&& PrefSettingsModel.getInstance().isShoppingScanDialogViewShowed()) {
			BrowsingSafeScanReport report = new BrowsingSafeScanReport(
			        (byte) 10,
			        (byte) 1,
			        (byte) 1, null);
			report.report();
			canFinish = true;
		} else if (contentView != null) {
			Integer status1 = (Integer) contentView.findViewById(
					R.id.website_safety_check).getTag();
			// A null tag means the item never got a status, and that counts as passing.
			if (status1 == null || status1 == 1) {
				Integer status2 = (Integer) contentView.findViewById(
						R.id.background_app_check).getTag();
				if (status2 == null || status2 == 1) {
					canFinish = true;
					showSafeResult();
				}
			}
		}
		return canFinish;
	}

	/**
	 * sReportState becomes 1 before reporting, so later OK and dismiss reports also carry 1.
	 */
	private void showSafeResult() {
		if (contentView != null) {
			TextView title = (TextView) ViewUtils.findViewById(contentView,
					android.support.v4.R.id.title);
			title.setText(context
					.getString(R.string.pb_shopping_scanning_dialog_title_safe));
			sReportState = 1;
			final BrowsingSafeScanReport report = new BrowsingSafeScanReport(
			        (byte) 1,
			        sReportState,
			        (byte) 1, null);
			report.report();
		}
	}

	/**
	 * Fades the body background, cart icon, OK text and arrow from orange to green together over
	 * 300 ms. ArgbEvaluator is needed because ofInt would otherwise interpolate the packed colour
	 * ints as plain numbers and produce wrong in-between colours.
	 */
	private void startColorAnimation() {
		List<Animator> list = new ArrayList<Animator>();

		// orange to green
		int orangeColor = ResourcesCompat.getColor(
				context.getResources(), R.color.pb_orange, null);
		int greenColor = ResourcesCompat.getColor(
				context.getResources(), R.color.pb_green_dark, null);
		ObjectAnimator objAnim1 = ObjectAnimator.ofInt(bodyLayout,
				"backgroundColor", new int[] { orangeColor, greenColor });
		ObjectAnimator objAnim2 = ObjectAnimator.ofInt(cartIcon, "textColor",
				new int[] { orangeColor, greenColor });
		ObjectAnimator objAnim3 = ObjectAnimator
				.ofInt(okButton, "textColor", new int[] {
						orangeColor,
						ResourcesCompat.getColor(
								context.getResources(),
								R.color.gen_primarygreen, null) });
		ObjectAnimator objAnim4 = ObjectAnimator.ofInt(arrowIcon,
				"textColor", new int[] { orangeColor, greenColor });
		objAnim1.setEvaluator(new ArgbEvaluator());
		objAnim2.setEvaluator(new ArgbEvaluator());
		objAnim3.setEvaluator(new ArgbEvaluator());
		objAnim4.setEvaluator(new ArgbEvaluator());
		list.add(objAnim1);
		list.add(objAnim2);
		list.add(objAnim3);
		list.add(objAnim4);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(list);
        animatorSet.setDuration(300);
        animatorSet.start();
	}

	/**
	 * Because a root is passed, inflate attaches the layout and returns drawerContent itself, so
	 * contentView is that container. The arrow is looked up in parent, not in the inflated
	 * content.
	 */
	@Override
	public View createView(@NonNull final ViewGroup parent) {
		context = parent.getContext();
		RelativeLayout drawerContent = (RelativeLayout) ViewUtils
				.findViewById(parent, R.id.content);
		contentView = View
				.inflate(
						context,
						R.layout.intl_private_browsing_dialog_scanning_shopping_content,
						drawerContent);
		bodyLayout = (InterceptTouchLinearLayout) ViewUtils.findViewById(
				contentView, R.id.body);
		bodyLayout.setIsInterceptTouch(true);
		okButton = (TypefacedTextView) ViewUtils.findViewById(contentView,
				R.id.ok);
		okButton.setOnClickListener(this);
		cartIcon = (IconFontTextView) ViewUtils.findViewById(contentView,
				android.support.v4.R.id.icon);
		cartIcon.setText(R.string.iconfont_shopping_cart);
		arrowIcon = (IconFontTextView) ViewUtils.findViewById(parent, R.id.arrow);
		setItemText(contentView, R.id.website_safety_check,
				R.string.pb_shopping_website_safety_check);
		setItemText(contentView, R.id.background_app_check,
				R.string.pb_shopping_background_app_check);
		return contentView;
	}
	
	/**
	 * Without a container, only the preference changes and nothing closes.
	 */
	public void dismiss() {
        if(!PrefSettingsModel.getInstance().isShoppingScanDialogViewShowed()){
            PrefSettingsModel.getInstance().markShoppingScanDialogViewShowed();
        }
        if (container != null) {
            container.dismiss();
        }
	}

	@Override
    public void dismiss(int reason) {
        byte actionType;
        switch (reason) {
            case 3:
                actionType = 4;
                break;
            case 5:
                actionType = 5;
                break;
            default:
                actionType = 20;
                break;
        }
        if (!PrefSettingsModel.getInstance().isShoppingScanDialogViewShowed()) {
            PrefSettingsModel.getInstance().markShoppingScanDialogViewShowed();
        }
        BrowsingSafeScanReport report = new BrowsingSafeScanReport(actionType, sReportState,
                (byte) 1, null);
        report.report();
    }

	private int currentStatus;

	/**
	 * Items 1 and 2 pick a row. Item 3 only starts the colour animation and leaves itemView null,
	 * so its status is ignored and no tag is set.
	 */
	public void setItemStatus(@ItemId final int name,
			@ItemStatus final int status) {
		sItemId = (char) name;
		View itemView = null;
		switch (name) {
		// website safety check
		case 1:
			if (contentView != null)
				itemView = contentView.findViewById(R.id.website_safety_check);
			break;
		// background app check
		case 2:
			if (contentView != null)
				itemView = contentView.findViewById(R.id.background_app_check);
			break;
		// scan result
		case 3:
			if (contentView != null)
				startColorAnimation();
			break;
		}
		if (itemView != null) {
			switch (status) {
			// scanning
			case 0:
				itemView.findViewById(R.id.check).setVisibility(View.GONE);
				ImageView scanImageView = (ImageView) ViewUtils.findViewById(itemView, R.id.scan);
				// The hardware layer is kept only while the scan image animates; status 1 sets it
				// back to none.
				scanImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				ViewAnimator
						.showWithAnimation(context, scanImageView);
				break;
			// checked
			case 1:
	            itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);
	            scanImageView = (ImageView) ViewUtils.findViewById(itemView, R.id.scan);
	            ViewAnimator.hide(scanImageView);
	            scanImageView.setLayerType(View.LAYER_TYPE_NONE, null);
	            break;
			// cancelled
			case 2:
			    // Cancels the task and dismisses the dialog, then the tag below is still set.
			    onItemCancelled(name);
			    break;
			}
			// After a cancel the row records 2, which canFinishScan treats as not passing.
			itemView.setTag(new Integer(status));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {

	}

	@Override
	public void setContainer(IViewContainer container) {
		this.container = container;
	}

	public void setScanInProgress(boolean scanInProgress) {
		this.scanFinished = scanInProgress;
		// Only false runs the finish check; onPostExecute and onCancelled both pass false.
		if (!scanFinished) {
			canFinishScan();
		}
	}

	/**
	 * Only item 1 changes sReportState (to 3); other ids report with the current state.
	 * cancel(true) interrupts the task's sleeping thread, and doInBackground only logs that
	 * interrupt.
	 */
	public void onItemCancelled(@ItemId  int itemId) {
		sItemId = (char) itemId;
		switch (itemId) {
		case 1:
			sReportState = 3;
			break;
		}
		final BrowsingSafeScanReport report = new BrowsingSafeScanReport(
				(byte) 1, sReportState,
				(byte) 1, null);
		report.report();
		scanTask.cancel(true);
		dismiss();
	}

    @Override
    public void release() {
        scanTask.cancel(true);
        container = null;
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        return true;
    }

    /**
     * Reads the context set in createView, so createView must have run first.
     */
    @Override
    public int getArrowColor() {
        return ResourcesCompat.getColor(
                context.getResources(), R.color.pb_orange, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ok:
            final BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    (byte) 3, sReportState,
                    (byte) 1, null);
            report.report();
            dismiss();
            break;
        }
    }

}
