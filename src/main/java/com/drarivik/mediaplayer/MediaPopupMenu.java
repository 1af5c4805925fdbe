/*
 * Titled list of resolved activities, each row showing that activity's label and icon. setMenuList
 * copies the ResolveInfo entries into MenuAdapter. Tapping a row passes its ResolveInfo to the
 * MediaMenuInterface if one is set. Labels and icons are loaded through the PackageManager once
 * per package-and-activity key. They are then served from two HashMaps that the shown code never
 * clears, so they last as long as this view.
 */
package com.drarivik.mediaplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPopupMenu extends RelativeLayout
{
	private TextView titleView;
	private ListView menuList;
	private MenuAdapter adapter;

	private MediaMenuInterface menuInterface;

	/**
	 * Backs the ListView with its own copy of the entries and binds rows through a ViewHolder, so
	 * recycled rows skip findViewById.
	 */
	class MenuAdapter extends BaseAdapter
	{
		Context context;
		private List<ResolveInfo> items;
		private final LayoutInflater inflater;

		MenuAdapter(Context context)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			items = new ArrayList<ResolveInfo>();
		}
		
		/**
		 * Clears and refills the adapter's own list instead of keeping the caller's, so later
		 * changes to newItems are not seen until the next call.
		 */
		public void setItems(List<ResolveInfo> newItems)
		{
			items.clear();
			items.addAll(newItems);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ResolveInfo info = items.get(position);

			// Only a fresh row is inflated and tagged with a holder; a recycled convertView
			// already carries one.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.mp_popup_menu_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.iconView = (ImageView)convertView.findViewById(R.id.mp_menu_icon);
				holder.labelView = (TextView)convertView.findViewById(R.id.mp_menu_text);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder)convertView.getTag();

			holder.labelView.setText(getCachedLabel(info));
			holder.iconView.setImageDrawable(getCachedIcon(info));

			// A new listener is set on every bind, so a recycled row reports the item now at this
			// position, not the one it last showed.
			convertView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(menuInterface != null)
					{
						menuInterface.onMenuItemSelected(info);
					}
				}
			});

			return convertView;
		}

		class ViewHolder
		{

			ImageView iconView;
			TextView labelView;
		}

	}

	public MediaPopupMenu(Context context)
	{
		super(context);
		initView(context);
	}

	public MediaPopupMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public MediaPopupMenu(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * Tries three icon sources in order and returns the first found. It checks info.icon from
	 * resolvePackageName's resources, then getIconResource from the activity's own package, then
	 * ResolveInfo.loadIcon.
	 */
	private Drawable loadIcon(ResolveInfo info)
	{
		PackageManager pm = getContext().getPackageManager();
		Drawable icon = null;
		
		try
		{
			if(info.resolvePackageName != null && info.icon != 0)
			{
				icon = loadIconFromResources(pm.getResourcesForApplication(info.resolvePackageName), info.icon);
				if(icon != null)
					return icon;
			}
			
			final int iconResourceId = info.getIconResource();
			
			if(iconResourceId != 0)
			{
				icon = loadIconFromResources(pm.getResourcesForApplication(info.activityInfo.packageName), iconResourceId);
				if(icon != null)
					return icon;
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// A package that cannot be found skips any remaining resource lookup and falls through
			// to loadIcon.
			e.printStackTrace();
		}
		return info.loadIcon(pm);
		
	}

	private Drawable loadIconFromResources(Resources res, int id)
	{
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		Drawable icon = null;

		try
		{
			// Asks for the launcher's large icon density, so the drawable is decoded at a higher
			// density than the screen default.
			icon = ResourcesCompat.getDrawableForDensity(res, id, activityManager.getLauncherLargeIconDensity(), null);
		}
		catch(Resources.NotFoundException e)
		{
			// A missing resource yields null so loadIcon moves on to its next source.
			icon = null;
		}
		return icon;
	}

	private void initView(Context context)
	{
		inflate(context, R.layout.mp_popup_menu, this);

		titleView = (TextView)findViewById(R.id.mp_menu_title);
		menuList = (ListView)findViewById(R.id.mp_menu_list);

		adapter = new MenuAdapter(context);
		menuList.setAdapter(adapter);
	}

	private CharSequence loadLabel(ResolveInfo info)
	{
		return info.loadLabel(getContext().getPackageManager());
	}

	private final Map<String, Drawable> iconCache = new HashMap<String,Drawable>();
	private final Map<String, CharSequence> labelCache = new HashMap<String,CharSequence>();

	/**
	 * Joins package and activity name, for example "com.example:com.example.Main", so two
	 * activities of one package cache separately.
	 */
	private String getItemKey(ResolveInfo info)
	{
		return info.activityInfo.packageName + ":" + info.activityInfo.name;
	}

	private Drawable getCachedIcon(ResolveInfo info)
	{
		String itemKey = getItemKey(info);
		Drawable icon;
		// Uses containsKey rather than a null check, so a null icon stored once is not loaded
		// again.
		if(iconCache.containsKey(itemKey))
		{
			icon = iconCache.get(itemKey);
		}
		else
		{
			icon = loadIcon(info);
			iconCache.put(itemKey, icon);
		}
		return icon;
	}

	/**
	 * Same caching scheme as getCachedIcon, applied to labels.
	 */
	private CharSequence getCachedLabel(ResolveInfo info)
	{
		String itemKey = getItemKey(info);
		CharSequence label;
		if(labelCache.containsKey(itemKey))
		{
			label = labelCache.get(itemKey);
		}
		else
		{
			label = loadLabel(info);
			labelCache.put(itemKey, label);
		}
		return label;
	}

	public void setMediaMenuInterface(MediaMenuInterface menuInterface)
	{
		this.menuInterface = menuInterface;
	}

	public void setMenuList(List<ResolveInfo> menuList)
	{
		adapter.setItems(menuList);
	}

	public void setMenuTitle(String title)
	{
		titleView.setText(title);
	}

	public interface MediaMenuInterface
	{
		void onMenuItemSelected(ResolveInfo info);
	}
}
