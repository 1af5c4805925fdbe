package ks.cm.antivirus.privatebrowsing.ui;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ks.cm.antivirus.privatebrowsing.ViewModel.IViewAdapter;
import ks.cm.antivirus.privatebrowsing.ViewModel.IViewContainer;

/**
 * Shows one adapter's view at a time in a placeholder layout of the browser screen (the full page
 * or the navigation bar).
 */
public class PrivateBrowsingPanel implements IViewContainer {
    private final RelativeLayout root;
    private IViewAdapter adapter;
    private View view;

    public PrivateBrowsingPanel(ViewGroup root) {
        this.root = (RelativeLayout) root;
    }

    /**
     * Shows the adapter under the navigation bar, full width.
     */
    public void setAdapter(IViewAdapter adapter) {
        addContent(adapter, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the adapter shown, releasing the previous one.
     */
    public void addContent(IViewAdapter adapter, RelativeLayout.LayoutParams params) {
        if (this.adapter != null && this.adapter != adapter) {
            release();
        }
        this.adapter = adapter;
        adapter.setContainer(this);
        addAdapterView(adapter, params);
    }

    @Override
    public void addAdapterView(IViewAdapter adapter, RelativeLayout.LayoutParams params) {
        removeView();
        view = adapter.createView(root);
        root.addView(view, params);
        root.setVisibility(View.VISIBLE);
    }

    public boolean isAttached() {
        return adapter != null && view != null && view.getParent() == root;
    }

    public boolean isVisible() {
        return isAttached() && view.getVisibility() == View.VISIBLE
                && root.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isShowing() {
        return isVisible();
    }

    public View getView() {
        return view;
    }

    /**
     * A navigation command or a touch outside closes the panel; the adapter hears the reason.
     */
    public void onScroll(int reason) {
        if (adapter != null) {
            adapter.dismiss(reason);
        }
        onDismiss();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (adapter != null) {
            adapter.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Takes the view off the screen; the adapter stays, so addAdapterView can show it again.
     */
    @Override
    public void dismiss() {
        removeView();
    }

    /**
     * The adapter has closed: its view goes and it is released.
     */
    @Override
    public void onDismiss() {
        removeView();
        release();
    }

    private void removeView() {
        if (view != null) {
            root.removeView(view);
            view = null;
        }
    }

    private void release() {
        IViewAdapter old = adapter;
        adapter = null;
        if (old != null) {
            old.release();
        }
    }
}
