/*
 * Shows a grid of photo folders and opens the image picker for the folder that is tapped. onCreate
 * builds the views, then a worker thread posts a looping fade animation and timed progress bar to
 * the UI thread and resets AlbumManager if its loaded flag is set. It then posts again to stop the
 * animation and attach a FolderAdapter over AlbumManager's album map, unless the activity has been
 * destroyed. The adapter lists only preferred folders that appear in the map, in the preferred
 * order, and shows each one's name, item count and first-item thumbnail. A tap launches
 * ImageSelectionActivity from the AlbumActivity found on ActivityStack, so the result returns
 * there.
 */
package com.drarivik.browser.privatealbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.privatealbum.utils.ActivityStack;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.privatealbum.utils.MediaItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FolderSelectionActivity extends Activity {
	/**
	 * Grid for folder selection.
	 */
	private GridView folderGrid;

	/**
	 * 按顺序
	 */
	private static List<String> preferredFolders = new ArrayList<String>();
	static {
		// This order sets the grid order, and a folder missing from this list is never shown, even
		// if the album map has it.
		preferredFolders.add("Camera");
		preferredFolders.add("100ANDRO");
		preferredFolders.add("Pictures");
		preferredFolders.add("Screenshots");
	}

	/**
	 * Sorted list of folder names.
	 */
	private List<String> folderNames;

	private View backButton;

	private ImageView loadShine;
	private ProgressBar progressBar;

	/**
	 * Both are created by startLoadingAnimation and cancelled by stopLoadingAnimation, so a stop
	 * needs an earlier start.
	 */
	Timer progressTimer;
	TimerTask progressTask;

	private void startLoadingAnimation() {
		((View) loadShine.getParent()).setVisibility(View.VISIBLE);

		// Each animation starts the other when it ends, so the shine keeps fading in and out until
		// clearAnimation stops it.
		final Animation fadeIn = AnimationUtils.loadAnimation(
				FolderSelectionActivity.this,
				R.anim.privatealbum_loading_fade_in);
		final Animation fadeOut = AnimationUtils.loadAnimation(
				FolderSelectionActivity.this,
				R.anim.privatealbum_loading_fade_out);

		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loadShine.startAnimation(fadeOut);
			}
		});

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				loadShine.startAnimation(fadeIn);
			}
		});

		loadShine.startAnimation(fadeIn);

		progressTimer = new Timer();

		progressTask = new TimerTask() {
			// Grows by 0.5 on each 20 ms tick, so it reaches 100 after 200 ticks, about 4 seconds,
			// and then the timer cancels itself.
			private double progress = 0.0;

			@Override
			public void run() {
				FolderSelectionActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cast truncates, so the bar advances one step every two ticks.
						progressBar.setProgress((int) progress);
					}
				});

				progress = progress + 0.5;
				if (progress >= 100) {
					progressTimer.cancel();
				}
			}
		};

		progressTimer.scheduleAtFixedRate(progressTask, 0, 20);
	}

	private void stopLoadingAnimation() {
		progressTimer.cancel();
		progressTask.cancel();

		loadShine.clearAnimation();

		((View) loadShine.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Set in onDestroy and checked by the posted UI task so that it does not bind views of a
	 * finished activity.
	 */
	private boolean destroyed = false;

	public boolean isActivityDestroyed() {
		return destroyed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_folder_selection);
		folderNames = new ArrayList<String>();
		folderGrid = ((GridView) findViewById(R.id.album_folder_gridview));
		// A transparent drawable replaces the default highlight shown when a cell is tapped.
		folderGrid.setSelector(new ColorDrawable(0));
		folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent intent = new Intent(FolderSelectionActivity.this,
						ImageSelectionActivity.class);
				intent.putExtra("extra_selected_folder_name",
                        folderNames.get(position));
				// AlbumActivity launches the intent, so the result for request code 1 goes there.
				// If AlbumActivity is not on the stack or is destroyed, the tap does nothing.
				AlbumActivity albumActivity = (AlbumActivity) (ActivityStack
						.getInstance().findActivity(AlbumActivity.class));
				if (albumActivity != null) {
					if (!albumActivity.isActivityDestroyed()) {
						albumActivity.startActivityForResult(intent, 1);
					}
				}
			}
		});

		backButton = findViewById(R.id.album_folder_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FolderSelectionActivity.this.finish();
			}
		});

		loadShine = (ImageView) findViewById(R.id.album_load_shine);
		progressBar = (ProgressBar) findViewById(R.id.album_load_progress);

		// Work runs off the UI thread, and views are touched only inside posted tasks: the
		// animation starts first, then it stops and the adapter is bound.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startLoadingAnimation();
					}
				});

				// reset runs only when the manager reports that its data is already loaded.
				if (AlbumManager.getInstance().getLoadedFlag().get()) {
					AlbumManager.getInstance().reset();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Handles the case where the thread finishes after the user has left the
						// screen.
						if (isActivityDestroyed()) {
							return;
						}

						stopLoadingAnimation();
						// Creating the adapter fills folderNames, which getCount, getView and the
						// click listener read by position.
						folderGrid.setAdapter(new FolderAdapter(AlbumManager
										.getInstance().getAlbumMap()));

						folderGrid.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();

		// Pushed so other album screens can find it; onDestroy passes it to finishActivity.
		ActivityStack.getInstance().push(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ActivityStack.getInstance().finishActivity(this);
		destroyed = true;
	}

	/**
	 * Represents the adapter in the folder grid.
	 */
	public class FolderAdapter extends BaseAdapter {
		/**
		 * Map of the folder name and its image items.
		 */
		Map<String, List<MediaItem>> foldersByName;
		/**
		 * The display options of the image loader.
		 */
		DisplayImageOptions displayOptions;
		/**
		 * Thumbnails are decoded at a quarter of the screen width.
		 */
		ImageSize thumbnailSize;

		@SuppressWarnings("deprecation")
		FolderAdapter(Map<String, List<MediaItem>> photosByName) {
			super();
			this.foldersByName = photosByName;
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
					.showImageForEmptyUri(R.drawable.photo_loading)
					.showImageOnFail(R.drawable.photo_loading)
					.showImageOnLoading(R.drawable.photo_loading)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new SimpleBitmapDisplayer()).build();
			// A height of 0 with a width of a quarter of the screen; e.g. on a 1080 px wide
			// screen, thumbnails are requested at 270 px wide.
			thumbnailSize = new ImageSize(ScreenMetrics.getScreenWidth(FolderSelectionActivity.this) / 4, 0);

			// Appends to the activity-level folderNames list, which onCreate starts empty.
			for(String folderName : preferredFolders) {
				if(foldersByName.containsKey(folderName)) {
					folderNames.add(folderName);
				}
			}
		}

		@Override
		public int getCount() {
			return folderNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Item and id lookups are unused; the click listener reads folderNames by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View folderView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view with no holder tag is treated as new and a fresh layout is inflated.
			if (folderView == null || folderView.getTag() == null) {
				holder = new ViewHolder();
				folderView = getLayoutInflater().inflate(
						R.layout.album_folder_item, null);
				holder.thumbnail = (ImageView) folderView
						.findViewById(R.id.album_folder_image);
				holder.nameView = (TextView) folderView
						.findViewById(R.id.album_folder_name);
				holder.countView = (TextView) folderView
						.findViewById(R.id.album_folder_image_count);
				folderView.setTag(holder);
			} else {
				holder = (ViewHolder) folderView.getTag();
			}

			// Fill the holder with information.
			String folderName = folderNames.get(position);
			// Each name in folderNames was checked against the map's keys, so this lookup finds a
			// list, and its size is the count shown.
			List<MediaItem> items = foldersByName.get(folderName);

			holder.nameView.setText(folderName);
			holder.countView.setText(String.valueOf(items.size()));

			// Empty folders send no image request, so the thumbnail view is left as it is.
			if (items.size() > 0) {
				try {
					// The folder's first item is the cover, decoded at thumbnailSize with memory
					// caching and no disk caching.
					ImageLoader.getInstance().displayImage(
							items.get(0).getUri(),
							new ImageViewAware(holder.thumbnail),
							displayOptions, thumbnailSize, null, null);
				} catch (IllegalStateException ex) {
					// The exception is logged and the row is still returned, without a new
					// thumbnail.
					Log.w("FolderSelectionActivity",
							"displayImage() is called after ImageLoader was destroyed");
				}
			}

			return folderView;
		}

		/**
		 * Represents a customized view holder.
		 */
		private class ViewHolder {
			ImageView thumbnail;
			TextView nameView;
			TextView countView;
		}
	}
}
