/*
 * Shows a dimmed, centered dialog that lists app and device details from a
 * FeedbackSender.FeedbackData, with one labelled row for each non-empty field. The constructor
 * sets the window's dim and gravity and records the current orientation. bindSystemInfo then
 * inflates the content, wires the quit button and fills the rows, and returns the dialog so calls
 * can be chained. resizeDialog can be called afterwards to fit the window to the screen. A hidden
 * child view dismisses the dialog once the orientation differs from the one recorded at
 * construction.
 */
package com.drarivik.browser.ui.smart.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.screen.FeedbackSender;
import com.drarivik.browser.utils.AppRuntimeUtils;

public class SystemInformationDialog  extends Dialog{
	private Context         context ;
	private LayoutInflater  inflater ;
	/**
	 * Orientation at construction time; the watcher view added in bindSystemInfo compares every
	 * new configuration against this value.
	 */
	private int             orientation;
	
    public SystemInformationDialog(Context context)
    {
        super(context , R.style.SmartDialogStyle);
        this.context      = context ;
        this.orientation  = this.context.getResources().getConfiguration().orientation;
        this.inflater     = getLayoutInflater();
        
        final WindowManager.LayoutParams attr = getWindow().getAttributes();
        // A 60% dim behind the window; it only takes effect because FLAG_DIM_BEHIND is added
        // below.
        attr.dimAmount   = 0.60f;    
        attr.gravity     = Gravity.CENTER;
        
        getWindow().setAttributes(attr);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        AppRuntimeUtils.applyMeizuStatusBarFix(getWindow().getDecorView()); 
    }
 
    
    
    /**
     * Inflates one row with no parent, so the row root's own layout params are dropped and the
     * container supplies defaults when the row is added. The label comes from a string resource
     * and is drawn faux-bold; the value is shown as given.
     */
    private View createInfoItem(int resIdForName , String value){
        View view = inflater.inflate(R.layout.system_info_item , null);
        TextView name = (TextView) view.findViewById(R.id.system_info_name);
        TextView val  = (TextView) view.findViewById(R.id.system_info_content);
        
    	name.getPaint().setFakeBoldText(true);        
        name.setText(resIdForName);
        val.setText(value);
        
        return view ;
    }
 
    
    
    
    /**
     * Appends rows in a fixed order. TextUtils.isEmpty treats null and "" alike, so either one
     * omits the row, and an all-empty data object leaves the container with no rows.
     */
    private void fillSystemInfo(FeedbackSender.FeedbackData data , LinearLayout container){
		if( !TextUtils.isEmpty(data.versionName) ){        // app version
			container.addView(createInfoItem(R.string.feedback_systeminformation_app_version, data.versionName));
		}        
        
		if( !TextUtils.isEmpty(data.language)){         // locale
			container.addView(createInfoItem(R.string.feedback_systeminformation_locale , data.language));
		}

		if( !TextUtils.isEmpty(data.deviceModel) ){        // phone model
			container.addView(createInfoItem(R.string.feedback_systeminformation_phone_model, data.deviceModel ));
		}
		
		if( !TextUtils.isEmpty(data.buildDisplay)){
			container.addView(createInfoItem(R.string.feedback_systeminformation_rom , data.buildDisplay));
		}
		
		if( !TextUtils.isEmpty(data.buildFingerprint)){
			container.addView(createInfoItem(R.string.feedback_systeminformation_build_fingerprint , data.buildFingerprint));
		}
		
		if( !TextUtils.isEmpty(data.osVersion)){         // android system
			container.addView(createInfoItem(R.string.feedback_systeminformation_android_system , data.osVersion));
		}
		
		if( !TextUtils.isEmpty(data.networkName) ){
			container.addView(createInfoItem(R.string.feedback_systeminformation_network_name , data.networkName));
		}

		if( !TextUtils.isEmpty(data.phoneType)){
			container.addView(createInfoItem(R.string.feedback_systeminformation_phone_type, data.phoneType ));
		}
	
		
        if( !TextUtils.isEmpty(data.androidId) ){
        	container.addView(createInfoItem(R.string.feedback_systeminformation_android_id , data.androidId));
        }
    }
    
    
    
    public SystemInformationDialog bindSystemInfo( FeedbackSender.FeedbackData info , View.OnClickListener quitBtnListener) {
       
        // Inflates fresh content and replaces any earlier content view, so a second call rebuilds
        // every row instead of appending to the old ones.
        View dialog = inflater.inflate( R.layout.system_information_dialog , null );
        setContentView(dialog);
        
        // Zero-size, centered params keep the watcher view invisible and let it take no space in
        // the layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0,0, Gravity.CENTER);
        ((ViewGroup)dialog).addView(new View(context){
        	@Override
        	protected void onConfigurationChanged(Configuration newConfig) {
        		super.onConfigurationChanged(newConfig);
        		// Only an orientation flip dismisses the dialog; other configuration changes leave
        		// it open.
        		if( newConfig.orientation != orientation ){
        			SystemInformationDialog.this.dismiss();
        		}
        	}
        }, params);

        LinearLayout container 	  = (LinearLayout) dialog.findViewById(R.id.system_information_container);
        Button       systemInfoQuitBtn = (Button)dialog.findViewById(R.id.system_information_quit);        
        systemInfoQuitBtn.setOnClickListener(quitBtnListener);
        
        fillSystemInfo(info, container);
                
        return this ;
    }
    
    
    
    
    /**
     * Fits the window to the screen, keeping margins in dp and capping the height at eight list
     * items.
     */
    public void resizeDialog() {
        final float scale = context.getResources().getDisplayMetrics().density;
        int screenWidth  = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        final int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dialog_choice_item_height);
        
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        Window dialogWindow = getWindow();
        p.copyFrom(dialogWindow.getAttributes());
        p.gravity = Gravity.CENTER;
        
        // Margins are taken in dp (20dp off the width, 140dp off the height) and converted back to
        // pixels with +0.5f rounding. For example, at density 2 on a 1080x1920 screen, the width
        // is (540-20)*2 = 1040 px and the height bound is (960-140)*2 = 1640 px.
        float boundsWidth  = screenWidth  / scale - 20;
        float boundsHeight = screenHeight / scale - 140;

        p.width = (int) (boundsWidth * scale + 0.5f);

        // Height is the smaller of the bound and eight item heights. With an item height of 96 px,
        // 1640 > 768, so the window height becomes 768 px.
        if ((int) (boundsHeight * scale + 0.5f) <= (itemHeight * 8)) {
            p.height = (int) (boundsHeight * scale + 0.5f);
        } else {
            p.height = (itemHeight * 8);
        }
        getWindow().setAttributes(p);
    }
}
