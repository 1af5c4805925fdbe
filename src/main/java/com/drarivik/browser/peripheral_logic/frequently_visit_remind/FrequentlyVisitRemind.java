/*
 * Keeps an in-memory list of frequently visited URLs that qualify for a reminder. start registers
 * with NotificationService on CHANNEL_TWO, builds five filters and queues a load. loadVisits
 * fetches the top history entries on a background executor, capped by the record count setting,
 * and keeps those that pass every filter. isRemindUrl checks a URL against that list while holding
 * this object's lock, which loadVisits also holds while replacing the list. Notifications for the
 * four setting keys make each filter reload its state from PrefSettingsModel, then load again.
 */
package com.drarivik.browser.peripheral_logic.frequently_visit_remind;

import android.content.Context;
import android.net.Uri;

import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FrequentlyVisitRemind implements NotificationService.Listener {

	/**
	 * Set by start and used by notify when it reloads; null until start runs.
	 */
	private Context context;

	public interface RemindCallback {

	}

	/**
	 * Null until the first background load finishes, then replaced by a new list on each load
	 * rather than changed in place.
	 */
	private List<String> remindUrls;
	/**
	 * Filled by initFilters; the list order is the order in which accept is evaluated.
	 */
	private List<IFilter> filters = new ArrayList<IFilter>();

	/**
	 * Keeps the URLs of entries that pass every filter, in input order. If a filter throws for an
	 * entry, the error is printed, the entry is dropped and the loop moves on.
	 */
	private List<String> filterVisits(Vector<HistoryEntry> visits) {
		List<String> outputs = new ArrayList<String>();
		for (int i = 0; i < visits.size(); ++i) {
			HistoryEntry entry = visits.get(i);
			try {
				if (!passesFilters(entry, filters))
					continue;
				outputs.add(entry.getUrl());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return outputs;
	}

	private void refreshFilters() {
		for (int i = 0; i < filters.size(); ++i) {
			filters.get(i).refresh();
		}
	}

	/**
	 * Stops at the first filter that rejects, so later filters are not consulted; with an empty
	 * list every entry passes.
	 */
	private boolean passesFilters(HistoryEntry entry, List<IFilter> filters) {
		for (int i = 0; i < filters.size(); ++i) {
			if (!filters.get(i).accept(entry)) {
				return false;
			}
		}

		return true;
	}

	interface IFilter {
		public boolean accept(HistoryEntry entry);

		public void refresh();
	}

	/**
	 * By default everything is accepted and refresh does nothing, so each subclass overrides only
	 * what it uses.
	 */
	abstract class BaseFilter implements IFilter {
		protected Context context;

		public BaseFilter(Context context) {
			this.context = context;
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			return true;
		}

		@Override
		public void refresh() {
		}
	}

	class VisitCountFilter extends BaseFilter {
		private long minCount;

		public VisitCountFilter(Context context) {
			super(context);
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			// Counts at or above the threshold pass; e.g. with minCount 3, counts 3 and 4 pass and
			// 2 is rejected.
			return entry.getVisitCount() >= minCount;
		}

		@Override
		public void refresh() {
			minCount = PrefSettingsModel.getInstance().getVisitCount();
		}
	}

	class BlacklistFilter extends BaseFilter {
		public BlacklistFilter(Context context) {
			super(context);
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			boolean listed = false;
			try {
				// Any Throwable from the lookup counts as not listed, so the entry passes this
				// filter.
				listed = PageSaveUtils.isBlacklisted(context, entry.getUrl());
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return !listed;
		}
	}

	class FilesSchemeFilter extends BaseFilter {
		public FilesSchemeFilter(Context context) {
			super(context);
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			// A URL with no scheme gives a null scheme here. The call below then throws, and
			// filterVisits drops the entry.
			Uri uri = Uri.parse(entry.getUrl());
			String scheme = uri.getScheme();
			return !(scheme.equalsIgnoreCase("file") || entry.getUrl()
					.equalsIgnoreCase("about:blank"));
		}
	}

	class LastRemindFilter extends BaseFilter {
		private List<String> lastUrls;

		public LastRemindFilter(Context context) {
			super(context);
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			// lastUrls is only set by refresh, so accept depends on refresh having run first, as
			// initFilters and notify arrange.
			return !lastUrls.contains(entry.getUrl());
		}

		@Override
		public void refresh() {
			lastUrls = PrefSettingsModel.getInstance().getLastVisitList();

			Logger.log("LastFilter",
					"begin last remind result------------------------------------------------------------");
			for (int i = 0; i < lastUrls.size(); ++i) {
				Logger.log("LastFilter", lastUrls.get(i));
			}
			Logger.log("LastFilter",
					"end----------------------------------------------------------------------------");
		}
	}

	class AddedShortcutFilter extends BaseFilter {
		private List<String> addedUrls;

		public AddedShortcutFilter(Context context) {
			super(context);
		}

		@Override
		public boolean accept(HistoryEntry entry) {
			return !addedUrls.contains(entry.getUrl());
		}

		@Override
		public void refresh() {
			addedUrls = PrefSettingsModel.getInstance().getShortcutFlagList();

			Logger.log("AddedShortcut",
					"begin added shortcut result------------------------------------------------------------");
			for (int i = 0; i < addedUrls.size(); ++i) {
				Logger.log("AddedShortcut", addedUrls.get(i));
			}
			Logger.log("AddedShortcut",
					"end----------------------------------------------------------------------------");
		}
	}

	private List<IFilter> initFilters(Context context) {
		filters.add(new VisitCountFilter(context));
		filters.add(new BlacklistFilter(context));
		filters.add(new FilesSchemeFilter(context));
		filters.add(new LastRemindFilter(context));
		filters.add(new AddedShortcutFilter(context));

		// Refreshed right after construction so each filter has its threshold or list before the
		// first load calls accept.
		refreshFilters();

		return filters;
	}

	/**
	 * The filters are built before loadVisits queues its task, so they exist when the background
	 * task calls filterVisits.
	 */
	public void start(Context context) {
		this.context = context;
		// 注册监听
		NotificationService.getInstance().addListener(
				NotificationService.CHANNEL_TWO, this);
		// 初始化过滤器
		initFilters(this.context);
		// 加载数据
		loadVisits(this.context);
	}

	public boolean isRemindUrl(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		// Removes one trailing slash before the lookup, e.g. "a.com/" becomes "a.com"; stored URLs
		// are compared as they are.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		// Uses the same lock as the assignment in loadVisits, so this read sees either the old
		// list or the new one.
		synchronized (this) {
			if (remindUrls != null) {
				return remindUrls.contains(url);
			} else {
				return false;
			}
		}
	}

	public void loadVisits(final Context context) {
		BackgroundExecutor.post(1, new Runnable() {
			@Override
			public void run() {
				// Runs on executor 1 and uses the context field set by start; the record count
				// setting limits how many entries are fetched.
				long limitN = PrefSettingsModel.getInstance().getRecordCount();
				Vector<HistoryEntry> result = UrlSuggestionQuery
						.loadTopSuggestions(FrequentlyVisitRemind.this.context,
								limitN);

				Logger.log("FrequentlyVisitRemind",
						"begin getMostVisitedUrlAndFromLimit result------------------------------------------------------------");
				for (int i = 0; i < result.size(); ++i) {
					HistoryEntry entry = result.get(i);
					Logger.log("FrequentlyVisitRemind", "url=" + entry.getUrl()
							+ ", count=" + entry.getVisitCount());
				}
				Logger.log("FrequentlyVisitRemind",
						"end----------------------------------------------------------------------------");

				// Filtering runs under the lock, so isRemindUrl callers wait until the new list is
				// assigned.
				synchronized (FrequentlyVisitRemind.this) {
					remindUrls = filterVisits(result);

					// log filter result
					Logger.log("FrequentlyVisitRemind",
							"begin filter result------------------------------------------------------------");
					for (int i = 0; i < remindUrls.size(); ++i) {
						Logger.log("FrequentlyVisitRemind", remindUrls.get(i));
					}
					Logger.log("FrequentlyVisitRemind",
							"end----------------------------------------------------------------------------");
				}
			}
		});
	}

	@Override
	public void notify(int what, Object info, Object extra) {
		if (what == NotificationService.CHANNEL_TWO) {
			// info must be a String for this notification channel, or the cast throws.
			String key = (String) info;
			if (key != null) {
				// Both key groups do the same refresh and reload. A key can match only one group,
				// so each notification causes at most one reload.
				if (key.equals("record_count") || key.equals("visit_count")) {
					// 刷新访问记录数
					refreshFilters();
					loadVisits(context);
				}

				if (key.equals("last_visit_lists")
						|| key.equals("add_shortcut_flag")) {
					// 刷新快捷方式
					refreshFilters();
					loadVisits(context);
				}
			}
		}
	}
}
