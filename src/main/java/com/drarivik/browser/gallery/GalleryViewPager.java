/*
 * Shows each MediaItem as a zoomable MatrixImageView page loaded through ImageLoader. While a page
 * image reports that it is being moved, the pager stops intercepting touches, so the drag pans the
 * image instead of switching pages. A single-tap listener set from outside is attached to every
 * page as it is created.
 */
package com.drarivik.browser.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.utils.MediaItem;
import com.drarivik.browser.privatealbum.widget.MatrixImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class GalleryViewPager extends ViewPager implements MatrixImageView.OnMovingListener {
	/**
	 * True between onMovingStart and onMovingEnd of a page image, which registers this pager as
	 * its moving listener.
	 */
	private boolean blockTouch;
	private DisplayImageOptions displayOptions;
	private MatrixImageView.OnSingleTapListener singleTapListener;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pages are decoded at the exact view size in RGB_565 and cached in memory only.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.considerExifParams(true)
		.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
		.build();
	}

	@Override
	public void onMovingStart() {
		blockTouch = true;
	}

	@Override
	public void onMovingEnd() {
		blockTouch = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the whole gesture with the child image.
		if (blockTouch) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	private ImageLoadingListener loadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Makes the loaded image visible and raises it above its siblings in the page layout.
			view.setVisibility(View.VISIBLE);
			view.getParent().bringChildToFront(view);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	public class ImagePagerAdapter extends PagerAdapter {
		private List<MediaItem> items;

		public ImagePagerAdapter(List<MediaItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = View.inflate(getContext(), R.layout.album_pager_item, null);
			if (view != null) {
				container.addView(view);
				MatrixImageView mImage = (MatrixImageView)view.findViewById(R.id.album_pager_image);
				mImage.setOnMovingListener(GalleryViewPager.this);
				// The tap listener is read when the page is created, so setOnSingleTapListener
				// reaches only pages instantiated after it.
				mImage.setOnSingleTapListener(singleTapListener);
				mImage.setTag(view);

				MediaItem mediaItem = items.get(position);
				try {
					// A destroyed ImageLoader throws here; the page is still added and returned,
					// just without its image.
					ImageLoader.getInstance().displayImage(mediaItem.getUri(), 
						new ImageViewAware(mImage),
						displayOptions, 
						loadingListener);
				} catch (IllegalStateException ise) {
					// the image loader has already been destroyed
				}
			}
			// The page root is the key object, matching the identity test in isViewFromObject and
			// the cast in destroyItem.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager)container;
			View view = (View)object;
			pager.removeView(view);
		}
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}
}
