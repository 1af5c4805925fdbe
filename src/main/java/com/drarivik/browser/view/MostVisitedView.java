/*
 * Shows up to six top history suggestions in a container, or an empty view when there are none,
 * with a MostVisitDataAdapter building the item rows. onFinishInflate reads the event bus from the
 * browser activity, registers this view on it and creates the adapter. Attach and detach then
 * register and unregister the view on the bus and the adapter with the notification service. A
 * HistoryChangedEvent reloads the list, and item actions post UrlOpenedEvent or
 * HistoryItemDeletedEvent for other listeners.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.events.HistoryItemDeletedEvent;
import com.drarivik.browser.event.HistoryChangedEvent;
import com.drarivik.browser.events.UrlOpenedEvent;
import com.drarivik.browser.home.view.MostVisitDataAdapter;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.SearchPageStats;

import de.greenrobot.event.EventBus;

import java.util.Vector;

public class MostVisitedView extends LinearLayout {
    private LinearLayout itemsContainer;
    private View emptyView;
    private MostVisitDataAdapter dataAdapter;
    private EventBus eventBus;

    public MostVisitedView(Context context) {
        this(context, null);
    }

    public MostVisitedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MostVisitedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initViews() {
        itemsContainer = (LinearLayout) findViewById(R.id.most_visited_items);
        emptyView = findViewById(R.id.most_visited_empty_view);
        // Both views keep their initial state until the first refreshData call, which comes from a
        // history change, a delete or a background open.
        emptyView.setVisibility(GONE);
        // The adapter writes its rows straight into itemsContainer.
        dataAdapter = new MostVisitDataAdapter(getContext(), itemsContainer, null, true);
        // The home-view delegate is optional and is set only when both the main controller and its
        // home view exist.
        if(BrowserActivity.getInstance().getMainController() != null &&
                BrowserActivity.getInstance().getMainController().getHomeView() != null) {
            dataAdapter.setHomeViewDelegate(BrowserActivity.getInstance().getMainController().getHomeView());
        }
        dataAdapter.setOnClickMostVisitedListener(new MostVisitDataAdapter.OnClickMostVisitedListener() {
            @Override
            public void onOpenNewTab(String url) {
                eventBus.post(new UrlOpenedEvent());
            }

            @Override
            public void onOpenIncognitoTab(String url) {
                eventBus.post(new UrlOpenedEvent());
            }

            // A background open leaves this screen in place, so the list is reloaded instead of
            // posting UrlOpenedEvent.
            @Override
            public void onOpenBackground(String url) {
                refreshData();
            }

            @Override
            public void onDeleteItem(String bookMarkText) {
                // delete this History
                refreshData();
                // The list is reloaded before the event is posted.
                eventBus.post(new HistoryItemDeletedEvent());
            }

            @Override
            public void onClick(View v) {
                // A search-page statistic with the fixed code 18 is reported before the open is
                // announced.
                SearchPageStats.reportSearchPage(getContext(), 18);
                eventBus.post(new UrlOpenedEvent());
            }
        });
    }

    private void refreshData() {
        // Asks for at most six entries; a null or empty result shows the empty view and hides the
        // container.
        Vector<HistoryEntry> suggestionList = UrlSuggestionQuery.loadTopSuggestions(getContext(), 6);
        if (suggestionList == null || suggestionList.size() == 0) {
            emptyView.setVisibility(VISIBLE);
            itemsContainer.setVisibility(GONE);

        } else {
            // With no adapter nothing changes, not even the empty view.
            if(dataAdapter != null) {
                emptyView.setVisibility(GONE);
                itemsContainer.setVisibility(VISIBLE);
                dataAdapter.setData(suggestionList);
                dataAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is already registered from onFinishInflate, so this check prevents a second
        // registration on the first attach and still re-registers after a detach.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, dataAdapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops HistoryChangedEvent delivery until the next attach.
        eventBus.unregister(this);
        // The adapter registered itself for night mode; it stops listening with this view.
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, dataAdapter);
    }

    /**
     * EventBus delivers this on the main thread, so views can be updated directly.
     */
    public void onEventMainThread(HistoryChangedEvent event) {
        refreshData();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // eventBus must be set here, because onAttachedToWindow and the click callbacks use it
        // without a null check.
        this.eventBus = BrowserActivity.getInstance().getMainController().getEventBus();
        this.eventBus.register(this);
        initViews();
    }
}
