/*
 * Contract for a view wrapper shown by an IViewContainer: it builds its view, learns its
 * container, and handles dismissal, configuration changes, release and back presses.
 */
package ks.cm.antivirus.privatebrowsing.ViewModel;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

/**
 * 以Adapator模式包装View的操作
 */
public interface IViewAdapter {
    View createView(ViewGroup parent);

    void setContainer(IViewContainer container);

    void dismiss(int dismissType);

    void onConfigurationChanged(Configuration newConfig);

    void release();

    boolean onBackPressed();

    int getArrowColor();
}
