package ks.cm.antivirus.privatebrowsing.ViewModel;

import android.widget.RelativeLayout;

/**
 * apapter 和 container通信
 */
public interface IViewContainer {
    void addAdapterView(IViewAdapter AdapterView, RelativeLayout.LayoutParams params);
    boolean isShowing();
    /**
     * Removes the adapter's view from the container.
     */
    void dismiss();
    /**
     * Adapters call this after hiding their view, so the container can react to the dismissal.
     */
    void onDismiss();
}
