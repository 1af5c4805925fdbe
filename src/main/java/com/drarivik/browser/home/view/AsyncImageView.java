/*
 * An ImageView that fills itself from a URL in two ways: a Glide bitmap load into a fixed-size
 * target, or a load through the app's ImageLoader whose success callback hands the bitmap to the
 * UI thread. mImageUrl holds the current request. Later calls compare against it to skip repeats,
 * and load callbacks compare against it to drop stale results. mUrlBitmapShown records whether a
 * loaded bitmap actually reached the view. Detaching cancels the ImageLoader request and forgets
 * the URL if nothing was shown, so the same URL loads again next time.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AsyncImageView extends ImageView {

    private static final String TAG = "AsyncImageView";
    private String mImageUrl;
    /**
     * Success runnables queued by the one-argument setImageURL. They are kept so that
     * removeImageURLTask can remove them from the main handler.
     */
    private List<Runnable> mLoadSuccessRunnable = new ArrayList<Runnable>();
    private Context mContext;
    private Bitmap mBitmap;
    private boolean mNeedRelayout;
    /**
     * Reset to false whenever a new URL starts loading and set to true once its bitmap is set.
     * onDetachedFromWindow reads it.
     */
    private boolean mUrlBitmapShown;

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }


    /**
     * A Glide target that reports a size it was given instead of measuring the view.
     * glideSetImageUrl copies the layout params into it through setParams before each load.
     */
    public abstract static class ScalableSimpleTarget<Z> extends BaseTarget<Z> {
        public int mWidth = Integer.MIN_VALUE;
        public int mHeight = Integer.MIN_VALUE;

        public ScalableSimpleTarget() {
            this(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        public ScalableSimpleTarget(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        /**
         * Both values must pass Util.isValidDimensions, which the message gives as positive or
         * Target#SIZE_ORIGINAL. A layout param of MATCH_PARENT (-1) or WRAP_CONTENT (-2) fails and
         * throws rather than waiting for a measured size.
         */
        @Override
        public final void getSize(SizeReadyCallback cb) {
            if (Util.isValidDimensions(mWidth, mHeight)) {
                cb.onSizeReady(mWidth, mHeight);
            } else {
                throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                        + " but given width: " + mWidth + " and height: " + mHeight + ","
                        + " either provide dimensions in the constructor or call override()");
            }
        }

        public void setParams(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

    }

    /**
     * Keeps the bitmap so that a later call for the same URL can redo the relayout. The relayout
     * runs before setImageBitmap so the new height goes with the new image.
     */
    ScalableSimpleTarget<Bitmap> mSimpleTarget = new ScalableSimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource,
                GlideAnimation<? super Bitmap> glideAnimation) {
            mBitmap = resource;
            if (mNeedRelayout) {
                reLayoutBaseOnBitmap(resource);
            }
            setImageBitmap(resource);
            mUrlBitmapShown = true;
        }
    };

    /**
     * Keeps the current width and sets the height from the bitmap's aspect ratio. For example, a
     * 200x100 bitmap gives ratio 0.5, so a width of 300 becomes a height of 150. The parent must
     * be a RelativeLayout and width must be in pixels. A null bitmap leaves the params unchanged.
     */
    private void reLayoutBaseOnBitmap(Bitmap resource) {
        if (resource != null) {
            float ratio = resource.getHeight() / (float) resource.getWidth();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.height = (int) (ratio * params.width);
        }
    }


    /**
     * For a repeat URL, the view only relayouts from the stored bitmap, which is still null if the
     * earlier load has not finished. For a new URL, it shows the resource placeholder and starts a
     * Glide load sized from the layout params.
     */
    public void glideSetImageUrl(String imageUrl, int resourseId, boolean needRelayout) {
        mNeedRelayout = needRelayout;
        if (TextUtils.equals(mImageUrl, imageUrl)) {
            if(needRelayout){
                reLayoutBaseOnBitmap(mBitmap);
            }
            return;
        }
        // Cleared so that a repeat call made before this load finishes cannot relayout from the
        // previous URL's bitmap.
        mBitmap = null;
        this.mImageUrl = imageUrl;
        mUrlBitmapShown = false;
        setImageResource(resourseId);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        mSimpleTarget.setParams(params.width, params.height);
        // Using the application context ties the Glide request to the application rather than to
        // an Activity lifecycle.
        Glide.with(KApplication.getInstance()).load(mImageUrl)
                .asBitmap().into(mSimpleTarget);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This cancels only the ImageLoader request, not a Glide one. Clearing mImageUrl when no
        // bitmap was shown, or when the shown drawable has no bitmap, stops the equality checks in
        // glideSetImageUrl and setImageURL from skipping a reload of the same URL.
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
            if (!mUrlBitmapShown) {
                mImageUrl = "";
            } else if (getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                if (bitmap == null) {
                    mImageUrl = "";
                }
            }
        }
        // This only empties the list. Runnables already handed to the UI thread are not removed
        // here, unlike in removeImageURLTask.
        mLoadSuccessRunnable.clear();
    }

    public void removeImageURLTask() {
        if (!TextUtils.isEmpty(mImageUrl)) {
            ImageLoader.getInstance(mContext).cancel(mImageUrl);
        }
        if (!(mLoadSuccessRunnable == null || mLoadSuccessRunnable.isEmpty())) {
            for (int number = 0; number < mLoadSuccessRunnable.size(); number++) {
                UIUtil.getMainHandler().removeCallbacks(mLoadSuccessRunnable.get(number));
            }
            mLoadSuccessRunnable.clear();
        }
    }

    /**
     * No placeholder and no same-URL skip. A result is applied only if its key matches mImageUrl
     * ignoring case, so results for a URL that has since been replaced are dropped.
     */
    public void setImageURL(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl))
            return;
        mImageUrl = imageUrl;
        mUrlBitmapShown = false;
        Logger.log(TAG, "setImageURL url:%s", imageUrl);
        LoadTask<Bitmap> task = new LoadTask<Bitmap>(imageUrl);
        ImageLoader.getInstance(getContext()).load(task, new LoadListener<Bitmap>() {
            @Override
            public void onLoadFail(final LoadTask<Bitmap> task, Exception e) {
                Logger.log(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                        task.getKey(), e.toString());
                e.printStackTrace();
            }

            @Override
            public void onLoadSuccess(final LoadTask<Bitmap> task) {
                Logger.log(TAG, "setImageURL onLoadSuccess, url:%s", task.getKey());
                final Bitmap bmp = task.getResult();
                if (bmp != null && mLoadSuccessRunnable != null
                        && mImageUrl.equalsIgnoreCase(task.getKey())) {
                    // The runnable is stored before it runs so that removeImageURLTask can still
                    // unpost it. The last element is always the one just added.
                    mLoadSuccessRunnable.add(new Runnable() {

                        @Override
                        public void run() {
                            setImageBitmap(bmp);
                            mUrlBitmapShown = true;
                        }
                    });
                    if (mLoadSuccessRunnable != null && !mLoadSuccessRunnable.isEmpty()) {
                        UIUtil.runOnUiThread(mLoadSuccessRunnable.get(mLoadSuccessRunnable.size() - 1));
                    }
                }
            }

        });
    }

    /**
     * Uses the defaults: exact URL check on, no placeholder for an empty URL, and the image (not
     * the background) as target.
     */
    public void setImageURL(String imageUrl, int defaultImageID) {
        setImageURL(imageUrl, defaultImageID, true, false, false);
    }

    /**
     * An empty URL sets the default only when extraWork is true, on the background if isBackground
     * is true and otherwise as the image. The same URL as the current one returns without
     * reloading.
     */
    public void setImageURL(final String imageUrl, final int defaultImageID, boolean checkUrl,
            boolean extraWork, boolean isBackground) {
        if (TextUtils.isEmpty(imageUrl)) {
            if (extraWork) {
                if (isBackground) {
                    setBackgroundResource(defaultImageID);
                } else {
                    setImageResource(defaultImageID);
                }
            }
            return;
        } else if (imageUrl.equals(mImageUrl))
            return;
        setImageResource(defaultImageID);
        mImageUrl = imageUrl;
        mUrlBitmapShown = false;
        Logger.log(TAG, "setImageURL url:%s", imageUrl);
        LoadTask<Bitmap> task = new LoadTask<Bitmap>(imageUrl);
        ImageLoader.getInstance(getContext()).load(task, new LoadListener<Bitmap>() {
            @Override
            public void onLoadFail(final LoadTask<Bitmap> task, Exception e) {
                Logger.log(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                        task.getKey(), e.toString());
                e.printStackTrace();
            }

            @Override
            public void onLoadSuccess(final LoadTask<Bitmap> task) {
                Logger.log(TAG, "setImageURL onLoadSuccess, checkUrl : %s , mImageUrl : %s , url : %s",
                        checkUrl, mImageUrl, task.getKey());
                final Bitmap bmp = task.getResult();
                // If the view was given URL B while A was still loading, A's key no longer equals
                // mImageUrl and its bitmap is discarded. When checkUrl is false, any non-null
                // result is shown.
                if (checkUrl && (mImageUrl == null || task.getKey() == null
                        							|| !task.getKey().equals(mImageUrl))) {
                    Logger.log(TAG, "setImageURL onLoadSuccess, url not match, checkUrl : %s", checkUrl);
                    return;
                }
                if (bmp == null) {
                    return;
                }
                UIUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setImageBitmap(bmp);
                        mUrlBitmapShown = true;
                        // Replaces the background default with a transparent drawable so it no
                        // longer shows behind the loaded bitmap.
                        if (isBackground) {
                            setBackgroundResource(com.armorfly.premium.R.drawable.transparent_drawable);
                        }
                    }
                });
            }

        });
    }
}
