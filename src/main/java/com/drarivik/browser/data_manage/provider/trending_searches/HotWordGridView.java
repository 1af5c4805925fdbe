/*
 * Shows trending search words in a grid that reports its full content height instead of scrolling,
 * swallows move touches, and displays at most six words in shuffled order. setData stores the
 * words and builds shuffleList, a permutation of their indices; the adapter maps every grid
 * position through it, so shuffleItems reorders the display without touching the data. Each cell
 * holds a ViewSwitcher of two DrawableTextViews. When a recycled cell receives a different title,
 * the hidden view is filled and switched in with a slide-and-fade animation. updateAllItems
 * rewrites the visible cells in place.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.armorfly.premium.R;
import com.drarivik.browser.home.view.HotSpotsView;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 热词搜索GridView,不使用滚动条,直接增加高度.
 * */
public class HotWordGridView extends GridView {

  private WordAdapter adapter; // 数据适配器
  private List<HotWord> hotWords; // hotwords数据源
  private HashMap<String, Boolean> extraFlags;
  /**
   * Attached to every cell that getView binds to a word.
   */
  private HotSpotsView.GridViewClickListener clickListener;
  // keep in sync with hotWords
  private List<Integer> shuffleList = new ArrayList<>();

  public HotWordGridView(Context context) {
    super(context);
    initAdapter(context);
  }

  public HotWordGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAdapter(context);
  }

  private void initAdapter(Context context) {
    adapter = new WordAdapter();
    this.setAdapter(adapter);
  }

  /**
   * Only the permutation changes, so the next bind maps positions to other entries of the same
   * list.
   */
  public void shuffleItems() {
    if (shuffleList != null) {
      Collections.shuffle(shuffleList);
    }
    adapter.notifyDataSetChanged();
  }

  public void refresh() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * updateItem skips any position that has no visible child.
   */
  public void updateAllItems() {
    for (int i = 0; i < adapter.getCount(); i++) {
      adapter.updateItem(i);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Move events are consumed here and never reach the grid or its cells, so it cannot be
    // dragged; downs and ups still pass, keeping clicks working.
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  public List<Integer> getShuffleList() {
    return shuffleList;
  }

  /** 关闭滚动,设置为全屏高度 **/
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An AT_MOST height of Integer.MAX_VALUE >> 2 lets every row be measured, and the shift keeps
    // the size within the bits a MeasureSpec can carry.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
        MeasureSpec.AT_MOST));
  }

  /**
   * Null input is ignored and the old data stays. Otherwise shuffleList becomes a fresh
   * permutation of 0 to size - 1; three words may give [2, 0, 1], so position 0 shows the third
   * word.
   */
  public void setData(List<HotWord> hotWords, HashMap<String, Boolean> extraFlags) {
    if (hotWords != null) {
      this.hotWords = hotWords;
      this.extraFlags = extraFlags;
      if (hotWords != null) {
        shuffleList = new ArrayList<>();
        for (int ii = 0; ii < hotWords.size(); ii++) {
          shuffleList.add(ii);
        }
        Collections.shuffle(shuffleList);
      }
      adapter.notifyDataSetChanged();
    }
  }

  public void setGridViewClickListener(HotSpotsView.GridViewClickListener clickListener) {
    this.clickListener = clickListener;
  }

  /** 数据适配 **/
  class WordAdapter extends BaseAdapter {
    /**
     * At most 6 when there is any data. getWord indexes through shuffleList, so the count never
     * exceeds the size of hotWords.
     */
    @Override
    public int getCount() {
      // 仅显示6个
      return hotWords != null && !hotWords.isEmpty() ? Math.min(6, hotWords.size()) : 0;
    }

    @Override
    public Object getItem(int position) {
      return getWord(position);
    }

    /**
     * Returns null when there is no data; otherwise reads the shuffled index, which relies on
     * shuffleList having been built from this same list.
     */
    public HotWord getWord(int position) {
      HotWord ret;
      if (hotWords == null || hotWords.isEmpty()) {
        ret = null;
      } else {
        int mappedPosition = shuffleList.get(position);
        ret = hotWords.get(mappedPosition);
      }
      return ret;
    }

    @Override
    public long getItemId(int position) {
      // The id is the grid position, not the word's index in the list.
      return position;
    }

    /**
     * The outgoing view slides 40 px left while fading out over 200 ms. The incoming view fades in
     * over 200 ms after a 200 ms offset, and on end is set fully opaque, undoing the hide applied
     * in getView. Outgoing slides start in pairs 100 ms apart: positions 0 and 1 at 0 ms, 2 and 3
     * at 100, 4 and 5 at 200.
     */
    public void setupAnimations(final ViewSwitcher item, int position) {
      // 向左侧移动40. 先加速再减速.
      TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
          TranslateAnimation.ABSOLUTE, -40.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
          TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
      AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setDuration(200);
      fadeIn.setStartOffset(200);
      fadeIn.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          final TextView tv2 = (TextView) item.getCurrentView();
          ((DrawableTextView) tv2).setAlphaLevel(1);
        }
      });
      // The set shares one interpolator, and the duration set on it applies to both child
      // animations.
      AnimationSet translator = new AnimationSet(true);
      translator.addAnimation(ta);
      translator.addAnimation(fadeOut);
      translator.setDuration(200);
      // 每滚动两个,间隔100.
      translator.setStartOffset((position / 2) * 100);
      item.setInAnimation(fadeIn);
      item.setOutAnimation(translator);
    }

    /**
     * Subtracting the first visible position turns the adapter position into a child index. Text
     * and colour are rewritten on the current view without switching, and the animations are
     * reinstalled for this position.
     */
    public void updateItem(int position) {
      int first = HotWordGridView.this.getFirstVisiblePosition();
      View v = HotWordGridView.this.getChildAt(position - first);
      if (v == null) {
        return;
      }
      final ViewSwitcher tv = (ViewSwitcher) v.findViewById(R.id.hotword_text_layout);
      setupAnimations(tv, position);
      DrawableTextView t = (DrawableTextView) tv.getCurrentView();
      HotWord hotWord = getWord(position);
      if (t != null && hotWord != null && !TextUtils.isEmpty(hotWord.getTitle())) {
        t.setText(hotWord.getTitle());
        applyTextColor((TextView) t);
      }
    }

    private void applyTextColor(TextView textView) {
      if (PrefSettingsModel.getInstance().isNightMode()) {
        textView.setTextColor(getResources().getColor(R.color.most_visite_text_color));
      } else {
        textView.setTextColor(getResources().getColor(R.color.item_hot_search_color));
      }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final View ll;
      ViewSwitcher tv;
      final HotWord hotWord = getWord(position);
      if (convertView == null) {
        ll = (LinearLayout) inflate(getContext(), R.layout.item_trending_search, null);
        tv = (ViewSwitcher) ll.findViewById(R.id.hotword_text_layout);
        // ViewSwitcher 动画
        setupAnimations(tv, position);
      } else {
        tv = (ViewSwitcher) convertView.findViewById(R.id.hotword_text_layout);
        ll = convertView;
      }
      if (hotWord != null) {
        // A switch happens only when the cell already carried a word whose title is empty or
        // differs. A freshly inflated cell, or one with the same title, is updated in place on the
        // current view.
        HotWord p = (HotWord) ll.getTag();
        if (p != null
            && (p == null || TextUtils.isEmpty(p.getTitle()) || !p.getTitle()
                .equals(hotWord.getTitle()))) {
          // The next view is made transparent and its marquee stopped before taking the new text;
          // initAnimators follows setText because the scroll distance is measured from the text.
          DrawableTextView tv2 = (DrawableTextView) tv.getNextView();
          tv2.hide();
          tv2.stopMarquee();
          tv2.setText(hotWord.getTitle());
          applyTextColor(tv2);
          tv2.setIsNews(false);
          tv2.setMarqueeDelay(10400);
          tv2.initAnimators();
          tv.showNext();
        } else {
          DrawableTextView tv2 = (DrawableTextView) tv.getCurrentView();
          tv2.setText(hotWord.getTitle());
          applyTextColor(tv2);
          tv2.setIsNews(false);
          tv2.setMarqueeDelay(10400);
          tv2.initAnimators();
        }
        // The cell's tag keeps the bound word for the next rebind's comparison, and the switcher's
        // tag holds the position; a null word leaves the cell untouched.
        ll.setOnClickListener(clickListener);
        ll.setTag(hotWord);
        tv.setTag(position);
      }
      return ll;
    }
  }
}
