/*
 * Base view holder for list items that run their own add and remove animations. Subclasses
 * implement the two abstract methods, each handed a ViewPropertyAnimatorListener, and may override
 * the two finish hooks, which do nothing by default.
 */
package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemAnimatorBase extends RecyclerView.ViewHolder {

    public abstract void addAnimationImpl(ViewPropertyAnimatorListener listener);

    public abstract void removeAnimationImpl(ViewPropertyAnimatorListener listener);

    public void onAddFinished() {
    }

    public void onRemoveFinished() {
    }

    protected ItemAnimatorBase(View itemView) {
        super(itemView);
    }
}
