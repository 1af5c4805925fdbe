/*
 * An image view that loads a bitmap for a URL through the shared ImageLoader. When that yields
 * nothing, it falls back first to the site's /favicon.ico and then to a favicon found from the
 * page. mImageUrl holds the key of the current request, and each callback compares its task key
 * against it case-insensitively, dropping results for superseded requests. A successful bitmap is
 * applied through a runnable posted to the UI thread and kept in mLoadSuccessRunnable.
 * removeImageURLTask, which also runs on detach, can then cancel both the pending load and any
 * pending bitmap update.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetWorkImageView extends ImageView {

	private static final String TAG = "NetWorkImageView";

	private Context mContext;
	private String mImageUrl;
	private List<Runnable> mLoadSuccessRunnable = new ArrayList<>();

	public NetWorkImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	public NetWorkImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		init(context);
	}

	/**
	 * Loads the rewritten favicon URL. On a missing bitmap or a failure for the current key, it
	 * moves on to getFaviconFromHtml.
	 */
	private void getFaviconFromUrl(final String imgUrl, final OnImageLoaderListener listener) {
		if (!TextUtils.isEmpty(imgUrl)) {
			String faviconUrl = parseUrl(imgUrl);
			if (!TextUtils.isEmpty(faviconUrl)) {
				this.mImageUrl = faviconUrl;
				LoadTask<Bitmap> loadTask = new LoadTask<>(faviconUrl);
				ImageLoader.getInstance(getContext()).load(loadTask, new LoadListener<Bitmap>() {

					@Override
					public void onLoadSuccess(LoadTask<Bitmap> loadTask) {
						String key = loadTask.getKey();
						Bitmap result = loadTask.getResult();
						// A result for a superseded request is dropped. A missing bitmap falls
						// through to the page-based lookup.
						if (!NetWorkImageView.this.mImageUrl.equalsIgnoreCase(key)) {
							return;
						}
						if (result == null || NetWorkImageView.this.mLoadSuccessRunnable == null) {
							NetWorkImageView.this.getFaviconFromHtml(imgUrl, listener);
						} else if (listener != null) {
							listener.onLoadSuccess(result);
						}
					}

					@Override
					public void onLoadFail(LoadTask<Bitmap> loadTask, Exception exception) {
						if (NetWorkImageView.this.mImageUrl.equalsIgnoreCase(loadTask.getKey())) {
							NetWorkImageView.this.getFaviconFromHtml(imgUrl, listener);
						}
					}
				});
			}
		}
	}

	private void init(Context context) {
		this.mContext = context;
	}

	private String parseUrl(String urlString) {
		try {
			URL url = new URL(urlString);
			String host;
			if (TextUtils.isEmpty(url.getAuthority())) {
				host = url.getHost();
			} else {
				host = url.getAuthority();
			}
			if (!TextUtils.isEmpty(host)) {
				if (host.startsWith("m.")) {
					host = host.replaceFirst("m.", "www.");
				} else if (!host.contains("www.")) {
					host = "www." + host;
				}
				urlString = url.getProtocol() + "://" + host + "/favicon.ico";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlString;
	}

	public void getFaviconFromHtml(String url, final OnImageLoaderListener listener) {
		if (!TextUtils.isEmpty(url)) {
			if (url.contains("/favicon.ico")) {
				url = url.substring(0, url.lastIndexOf("/"));
			}
			mImageUrl = url;
			LoadTask<Bitmap> loadTask = new LoadTask<>(url);
			ImageLoader.getInstance(getContext()).loadFavicon(loadTask, new ImageLoader.OnLoadListener() {
				@Override
				public void onLoad(LoadTask<Bitmap> loadTask, String picUrl) {
					if (mImageUrl.equalsIgnoreCase(loadTask.getKey())) {
						if (!TextUtils.isEmpty(picUrl)) {
							// The page-derived icon URL is loaded with needRepeat false, so a
							// further failure reports to the listener instead of restarting the
							// fallback chain.
							setImageURL(picUrl, listener, false);
						} else if (listener != null) {
							listener.onLoadFail(null, "");
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeImageURLTask();
	}

	/**
	 * Clearing mImageUrl means callbacks still in flight with a non-empty key no longer match it
	 * and do nothing.
	 */
	public void removeImageURLTask() {
		if (!TextUtils.isEmpty(this.mImageUrl)) {
			ImageLoader.getInstance(this.mContext).cancel(this.mImageUrl);
		}
		this.mImageUrl = "";
		if (this.mLoadSuccessRunnable != null && !this.mLoadSuccessRunnable.isEmpty()) {
			for (int i = 0; i < this.mLoadSuccessRunnable.size(); i++) {
				UIUtil.getMainHandler().removeCallbacks(this.mLoadSuccessRunnable.get(i));
			}
			this.mLoadSuccessRunnable.clear();
		}
	}

	public void setImageURL(String url, OnImageLoaderListener listener) {
		setImageURL(url, listener, true);
	}

	/**
	 * needRepeat decides whether a failed or empty load may start the favicon fallback. The
	 * two-argument form passes true.
	 */
	public void setImageURL(final String imgUrl, final OnImageLoaderListener listener, final boolean needRepeat) {
		if (!TextUtils.isEmpty(imgUrl)) {
			this.mImageUrl = imgUrl;
			Logger.debug(TAG, "setImageURL url:%s", imgUrl);
			LoadTask<Bitmap> loadTask = new LoadTask<>(imgUrl);
			ImageLoader.getInstance(getContext())
					.load(loadTask, new LoadListener<Bitmap>() {

						@Override
						public void onLoadSuccess(LoadTask<Bitmap> loadTask) {
							String key = loadTask.getKey();
							Logger.debug(TAG, "setImageURL onLoadSuccess, url:%s", key);
							final Bitmap bitmap = loadTask.getResult();
							if (bitmap != null && NetWorkImageView.this.mLoadSuccessRunnable != null
									&& NetWorkImageView.this.mImageUrl.equalsIgnoreCase(key)) {
								if (listener != null) {
									listener.onLoadFail(bitmap, "");
								}
								if (listener != null) {
									listener.onLoadSuccess(bitmap);
								}
								// The runnable is kept so removeImageURLTask can remove it from
								// the main handler if the view detaches before it runs. Only the
								// newest runnable is posted here.
								NetWorkImageView.this.mLoadSuccessRunnable.add(new Runnable() {

									@Override
									public void run() {
										NetWorkImageView.this.setImageBitmap(bitmap);
									}
								});
								if (NetWorkImageView.this.mLoadSuccessRunnable != null && !NetWorkImageView.this.mLoadSuccessRunnable.isEmpty()) {
									UIUtil.postOnUiThread(NetWorkImageView.this.mLoadSuccessRunnable.get(NetWorkImageView.this.mLoadSuccessRunnable.size() - 1));
								}

							} else if (!needRepeat || !NetWorkImageView.this.mImageUrl.equalsIgnoreCase(key) ||
									NetWorkImageView.this.mImageUrl.startsWith("assets://")) {
								if (listener != null) {
									listener.onLoadFail(null, "");
								}
							} else {
								NetWorkImageView.this.getFaviconFromUrl(imgUrl, listener);
							}
						}

						@Override
						public void onLoadFail(LoadTask<Bitmap> loadTask, Exception exception) {
							String key = loadTask.getKey();
							Logger.debug(TAG, "setImageURL onLoadFail url:%s, exception:%s", key,
									exception.toString());
							exception.printStackTrace();
							// The same rule applies as for a success with no bitmap: only a
							// current, repeatable, non-asset request falls back to
							// getFaviconFromUrl.
							if (!needRepeat || !NetWorkImageView.this.mImageUrl.equalsIgnoreCase(key) ||
									NetWorkImageView.this.mImageUrl.startsWith("assets://")) {
								if (listener != null) {
									listener.onLoadFail(null, exception.toString());
								}
							} else {
								NetWorkImageView.this.getFaviconFromUrl(imgUrl, listener);
							}
						}
					});
		}
	}

	public static interface OnImageLoaderListener {

		public void onLoadFail(Bitmap bm, String exception);
		public void onLoadSuccess(Bitmap bm);
	}
}
