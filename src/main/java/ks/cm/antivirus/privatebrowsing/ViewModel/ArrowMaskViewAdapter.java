/*
 * Wraps another IViewAdapter's view inside an inflated mask layout that carries an arrow, and
 * forwards dismiss, setContainer and release to the wrapped adapter. createView inflates the mask
 * and lets the delegate build its view. It tints the arrow with the delegate's color when that
 * color is nonzero, then adds the delegate's view to the mask's rounded container. setContainer
 * must run before onBackPressed, because a back press the delegate does not handle is turned into
 * container.onDismiss.
 */
package ks.cm.antivirus.privatebrowsing.ViewModel;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.alterel.security.util.ViewUtils;

import ks.cm.antivirus.privatebrowsing.ui.RoundedRelativeLayout;

/**
 * 在被包装的Adapter的View外面加一个带箭头的蒙层
 */
public class ArrowMaskViewAdapter implements IViewAdapter {
    final IViewAdapter delegate;
    IViewContainer container;
    View maskView;

    public ArrowMaskViewAdapter(IViewAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(ViewGroup parent) {
        maskView = LayoutInflater.from(parent.getContext()).inflate(R.layout.intl_private_browsing_arrow_point_mask_dialog, parent, false);
        RoundedRelativeLayout container  = (RoundedRelativeLayout)maskView.findViewById(R.id.container);

        // The mask root is passed to the delegate as parent, yet the view it returns is attached
        // to the inner rounded container below.
        View view = delegate.createView((ViewGroup)maskView);
        if(delegate.getArrowColor()!=0) {
            ((TextView)ViewUtils.findViewById(maskView, R.id.arrow)).setTextColor(delegate.getArrowColor());
        }
        container.addView(view);

        return maskView;
    }

    @Override
    public void dismiss(int dismissType) {
        delegate.dismiss(dismissType);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void setContainer(IViewContainer container) {
        this.container = container;
        delegate.setContainer(container);
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = delegate.onBackPressed();
        if(!handled) {
            container.onDismiss();
            handled = true;
        }
        return handled;
    }

    @Override
    public int getArrowColor() {
        return 0;
    }
}
