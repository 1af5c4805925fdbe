/*
 * Binds a list of HomeNavItem entries to grid cells that show a title and an icon, and reports
 * taps by position to an OnItemClickListener. Night mode arrives from NotificationService on
 * CHANNEL_ONE; it sets a background color from the style resources and rebinds every cell. The
 * context and inflater are set only when the adapter is attached to a RecyclerView, so holders
 * cannot be created before that.
 */
package com.drarivik.browser.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.style.HomeViewStyle;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.service.NotificationService;

import java.util.List;

public class RecycleGridAdapter extends RecyclerView.Adapter implements NotificationService.Listener{


	public class GridItemViewHolder extends RecyclerView.ViewHolder {
	    ImageView iconView;
		TextView titleView;

		public GridItemViewHolder(View itemView) {
			super(itemView);
			this.iconView = (ImageView) itemView.findViewById(R.id.square_image_switch_icon);
			this.titleView = (TextView) itemView.findViewById(R.id.grid_item_title);
		}
	}
	public interface OnItemClickListener {
		public void onItemClick(int post);
	}
	private Context mContext;
	private LayoutInflater inflater;
	private boolean nightMode;
	/**
	 * Used only while nightMode is true; otherwise cells get color 0.
	 */
	private int backgroundColor;
	private List<HomeNavItem> items;
	private OnItemClickListener itemClickListener;

	public RecycleGridAdapter(List<HomeNavItem> items) {
		this.items = items;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}
	
	private void setItemImage(ImageView icon, HomeNavItem item) {
		if (icon != null && item.icon != null) {
				icon.setImageBitmap(item.icon);
		}
	}
	/**
	 * Only turning night mode on looks up a color, since binding uses 0 when it is off; either way
	 * every cell is rebound. Before attach there is no context, so the lookup is skipped and
	 * onAttachedToRecyclerView repeats it.
	 */
	private void applyNightMode(boolean night) {
		if (night && mContext != null) {
			setBackgroundColor(mContext.getResources().getColor(HomeViewStyle.getResource(256, 6)));
		}
		notifyDataSetChanged();
	}
	
	
	private void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mContext = recyclerView.getContext();
		inflater = LayoutInflater.from(mContext);
		// Covers night mode switched on before attach, when applyNightMode had no context to
		// resolve the color.
		if (nightMode) {
			applyNightMode(true);
		}
	}
	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createGridItem(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		bindGridItem((GridItemViewHolder) viewHolder, position);
	}
	
	public void bindGridItem(GridItemViewHolder viewHolder, final int position) {
		HomeNavItem item = items.get(position);
		viewHolder.titleView.setText(item.title);
		setItemImage(viewHolder.iconView, item);
		viewHolder.itemView.setBackgroundColor(nightMode ? backgroundColor : 0);
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					// Reports the position captured at bind time.
					itemClickListener.onItemClick(position);
				}
			}
		});
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids.
		return position;
	}

	public GridItemViewHolder createGridItem(ViewGroup parent, int viewType) {
		int id = R.layout.home_drag_grid_item;
		// The view is inflated without a parent, so layout params on the XML root are not applied.
		View view = inflater.inflate(id, null);
		return new GridItemViewHolder(view);
	}

	public HomeNavItem getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return (position < 0 || position >= getItemCount()) ? null : items.get(position);
	}

	
	@Override
	public void notify(int channel, Object obj1, Object obj2) {
		if (channel == NotificationService.CHANNEL_ONE) {
			// On this channel obj1 is cast to Boolean and unboxed, so it must be a non-null
			// Boolean.
			nightMode = (Boolean) obj1;
			applyNightMode(nightMode);
		}
	}
}
