/*
 * Drives a ScanScreenView. initViews binds the view, starts a gradient color scheme chosen by the
 * tab id, tightens the title margins on narrow screens, and wires the continue and back buttons.
 * Either button, dismiss and a back press all end in hide, which sets the view GONE and calls
 * container.onDismiss when a container is set. createView returns null here, so a view must first
 * reach bind or initViews, because hide uses scanScreen.
 */
package ks.cm.antivirus.privatebrowsing.ViewModel;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.alterel.security.util.ViewUtils;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.ui.ScanScreenView;

import ks.cm.antivirus.common.utils.ColorGradual;

public class ScanScreenAdapter implements IViewAdapter {
    protected ScanScreenView scanScreen;

    protected IViewContainer container;
    /**
     * Places the gradient center at x 0 and 26dp converted to pixels, then lets ColorGradual push
     * each color pair into the view through the callback; the callback is registered before
     * setColorScheme is called.
     */
    private void setupColorGradient(int iFrom) {
        Context context = KApplication.getInstance().getApplicationContext();
        scanScreen.setCenter(0.0f, ViewUtils.dip2px(context, 26.0f));

        ColorGradual colorGradual = new ColorGradual(context);
        colorGradual.setRefreshColorCallBack(new ColorGradual.RefreshColorCallBack() {
            @Override
            public void onColorChanged(int iFrom, int iTo) {
                scanScreen.setGradientColors(iFrom, iTo);
            }
        });

        colorGradual.setColorScheme(iFrom);
    }

    @Override
    public View createView(ViewGroup parent) {
        return null;
    }

    // Called when the continue button is clicked; subclasses may override
    protected void onContinueClicked(){

    }

    @Override
    public void dismiss(int dismissType) {
        hide(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    protected void bind(View view) {
        // Tab id 3 selects the color scheme used here.
        initViews(view, 3);
    }

    protected void initViews(View view, int tabId) {
        scanScreen = (ScanScreenView)view;
        
        setupColorGradient(tabId);
        
        // At a screen width of 480 or less, title and subtitle get margins of 25 left and right
        // and 5 bottom; setMargins takes raw pixels, so these values are not scaled by density.
        if (ViewUtils.getScreenWidth(KApplication.getInstance()
                .getApplicationContext()) <= 480) {
            TextView textView_title = (TextView) scanScreen
                    .findViewById(R.id.textView_title);
            TextView textView_subtitle = (TextView) scanScreen
                    .findViewById(R.id.textView_subtitle);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textView_title
                    .getLayoutParams();
            lp.setMargins(25, 0, 25, 5);
            textView_title.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) textView_subtitle
                    .getLayoutParams();
            lp.setMargins(25, 0, 25, 5);
            textView_subtitle.setLayoutParams(lp);
        }

        View btnLater = scanScreen
                .findViewById(R.id.textView_continue);
        View btnBack = scanScreen.findViewById(R.id.btn_back);
        // Both buttons run the subclass hook first and then hide, so the hook still sees the view
        // visible.
        btnLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScanScreenAdapter.this.onContinueClicked();
                ScanScreenAdapter.this.hide(false);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScanScreenAdapter.this.onBackClicked();
                ScanScreenAdapter.this.hide(false);
            }
        });
    }

    @Override
    public void setContainer(IViewContainer container) {
        this.container = container;
    }
    public void hide(boolean unlock) {
        scanScreen.setVisibility(View.GONE);
        
        // After release the container is null; the view is still set GONE, but no one is notified.
        if(container!=null) {
            container.onDismiss();
        }
    }

    // Called when the back button is clicked; subclasses may override
    protected void onBackClicked() {
    }

    @Override
    public void release() {
        // Only the container reference is dropped and scanScreen is kept, so a later hide still
        // hides the view.
        container = null;
    }

    @Override
    public boolean onBackPressed() {
        // Always hides and returns true, since hide has already notified the container.
        hide(false);
        return true;
    }
    @Override
    public int getArrowColor() {
        return 0;
    }
}
