/*
 * Turns a ViewEventSource warning into a full-screen scan view. createView inflates a portrait or
 * landscape layout, using the unsafe-website variant for UnsafeWebsiteWarning and the malicious
 * variant otherwise. It then fills the title, subtitle and icon from the warning's resource ids.
 * Continue and back clicks go to the warning's onContinue and onShown, setContainer calls its
 * onResume, and release calls onRelease before the base release.
 */
package ks.cm.antivirus.privatebrowsing.warning;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

import ks.cm.antivirus.privatebrowsing.ViewModel.IViewContainer;
import ks.cm.antivirus.privatebrowsing.ViewModel.ScanScreenAdapter;

public class WebsiteWarningView extends ScanScreenAdapter{
	private static final String TAG = WebsiteWarningView.class.getSimpleName();
	private ViewEventSource warning;
	public WebsiteWarningView(ViewEventSource warning){
		this.warning = warning;
	}
	/**
	 * The ids go straight to setText and setImageResource, so each getter must return a valid
	 * string or drawable id.
	 */
	private void bindViews(View view) {
		TextView title= (TextView)view.findViewById(R.id.textView_title);
		TextView subtitle= (TextView)view.findViewById(R.id.textView_subtitle);
		
		ImageView icon = (ImageView)view.findViewById(R.id.icon_webstatus);
		title.setText(warning.getTitleRes());
		subtitle.setText(warning.getSubtitleRes());
		icon.setImageResource(warning.getIconRes());
	}
	@Override
	public View createView(ViewGroup container) {
		View view;
		LayoutInflater infalter = LayoutInflater.from(container.getContext());
		// A new view is inflated on every call, which lets the re-add in onConfigurationChanged
		// pick the layout for the new orientation.
		if(container.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(warning!=null && warning instanceof UnsafeWebsiteWarning)
				view = infalter.inflate(R.layout.intl_private_browsing_unsafe_website_layout_landscape, container, false);
			else
				view= infalter.inflate(R.layout.intl_private_browsing_malicious_website_layout_landscape, container, false);
		} else {
			// A null warning falls through to the malicious layout here, but bindViews would then
			// fail.
			if(warning!=null && warning instanceof UnsafeWebsiteWarning)
				view = infalter.inflate(R.layout.intl_private_browsing_unsafe_website_layout, container, false);
			else
				view= infalter.inflate(R.layout.intl_private_browsing_malicious_website_layout, container, false);
		}
		bind(view);
		bindViews(view);
		return view;
	}

	@Override
	protected void onContinueClicked() {
		warning.onContinue();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-add the view so the layout for the new orientation is inflated
		if(container.isShowing()){
			container.dismiss();
			container.addAdapterView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContainer(IViewContainer container) {
		super.setContainer(container);
		// The warning's onResume runs each time a container is attached.
		warning.onResume();
	}

	@Override
	protected void onBackClicked() {
		warning.onShown();
	}

	@Override
	public void release(){
		// The warning is released before the base adapter.
		warning.onRelease();
		super.release();
	}
}
