/*
 * Shows address-bar suggestion history. After inflation it subscribes to the main controller's
 * event bus, and it keeps that subscription in step with window attachment. Each
 * SearchSuggestionState event either fills the list with a fresh adapter or, when there are no
 * items, shows the empty view instead.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.event.SearchSuggestionState;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.view.impl.UrlSuggestionAdapter;

import de.greenrobot.event.EventBus;

import java.util.Vector;

public class AddressBarHistoryView extends LinearLayout {

  private ListView listView;
  private View emptyView;
  private EventBus eventBus;
  /**
   * Makes sure the click, touch and long-click listeners of the first non-empty event are set on
   * the list only once. Later events' listeners are ignored until the view is inflated again.
   */
  private boolean listenersAttached = false;

  public AddressBarHistoryView(Context context) {
    this(context, null);
  }

  public AddressBarHistoryView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AddressBarHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Needs the inflated child views, so it runs from onFinishInflate. It registers on the bus at
   * once, before the view is attached.
   */
  private void initViews() {
    eventBus = BrowserActivity.getInstance().getMainController().getEventBus();
    eventBus.register(this);
    listView = (ListView) findViewById(R.id.address_bar_history_listview);
    emptyView = findViewById(R.id.history_empty_view);
    emptyView.setVisibility(GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // initViews has already registered before the first attach, so the check stops the same
    // subscriber being registered twice. It re-registers only after a detach.
    if (eventBus != null && !eventBus.isRegistered(this)) {
      eventBus.register(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (eventBus != null) {
      eventBus.unregister(this);
    }
  }

  /**
   * EventBus calls methods with this name on the main thread, so the view can be changed directly.
   * A null or empty item list shows the empty view and hides the list.
   */
  public void onEventMainThread(SearchSuggestionState event) {
    Vector<HistoryEntry> items = event.getItems();

    if(items != null && items.size() > 0) {
      // A new adapter is built for every event, and its bubble click listener comes from the same
      // event.
      UrlSuggestionAdapter adapter = new UrlSuggestionAdapter(this.getContext(), items, null, 2);
      adapter.setBubbleClickListener(event.getSearchItemClickListener());
      if (!listenersAttached) {
        listenersAttached = true;
        listView.setOnItemClickListener(event.getItemClickListener());
        listView.setOnTouchListener(event.getTouchListener());
        listView.setOnItemLongClickListener(event.getItemLongClickListener());
      }
      emptyView.setVisibility(GONE);
      listView.setVisibility(VISIBLE);
      listView.setAdapter(adapter);
    }else {
      emptyView.setVisibility(VISIBLE);
      listView.setVisibility(GONE);
    }

  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Reset before initViews so that a re-inflated view takes the listeners of the next event.
    listenersAttached = false;
    initViews();
  }
}
