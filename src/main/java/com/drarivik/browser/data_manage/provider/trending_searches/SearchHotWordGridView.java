/*
 * Shows up to six trending search words as a grid of cells. Each cell holds a ViewSwitcher of
 * SearchDrawableTextView views so it can animate from one word to the next. setData and
 * setDataAndShowNext store the list, build a shuffled index order and refresh the inner adapter.
 * The adapter maps each cell position through that order and colors cells from six resource
 * colors. It switches to the next view only when a recycled cell last showed a different word.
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
import com.drarivik.browser.home.view.SearchHotSpotsView;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SearchHotWordGridView extends GridView {
    private HotWordAdapter adapter;
    private List<HotWord> hotWords;
    private int[] bgColors;
    private HashMap<String, Boolean> hotWordFlags;
    /**
     * Permutation of 0..n-1 for the current list: cell p shows hotWords.get(shuffleOrder.get(p)).
     */
    private List<Integer> shuffleOrder = new ArrayList<Integer>();

    // Measure with an unbounded height so the grid shows all rows without scrolling
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST));
    }

    public SearchHotWordGridView(Context context) {
        super(context);
        init(context);
    }

    public SearchHotWordGridView(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Exactly six colors, so a cell's background is bgColors[position % 6].
        bgColors = new int[] {
                getResources().getColor(R.color.hotword_bg_color_1),
                getResources().getColor(R.color.hotword_bg_color_2),
                getResources().getColor(R.color.hotword_bg_color_3),
                getResources().getColor(R.color.hotword_bg_color_4),
                getResources().getColor(R.color.hotword_bg_color_5),
                getResources().getColor(R.color.hotword_bg_color_6) };
        this.adapter = new HotWordAdapter();
        setAdapter(adapter);
    }

    public void refresh() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * flipItem skips cells that are scrolled out of view.
     */
    public void startFlipAnimations() {
        for (int i = 0; i < adapter.getCount(); ++i) {
            adapter.flipItem(i);
        }
    }

    // Move events are consumed so the grid itself never scrolls
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchTouchEvent(ev);
        }
        return true;
    }

    /**
     * Returns the live list. setData replaces it with a new list, so a reference taken earlier
     * keeps the old order.
     */
    public List<Integer> getShuffleList() {
        return shuffleOrder;
    }

    class HotWordAdapter extends BaseAdapter {

        /**
         * Null when there are no words or the position has no slot in shuffleOrder. With four
         * words, cells 4 and 5 get null, and their views are returned without text being set.
         */
        public HotWord getHotWord(int position) {
            HotWord hotWord = null;
            if (hotWords == null || hotWords.isEmpty() || position >= shuffleOrder.size()) { return null; }

            int index = shuffleOrder.get(position);
            hotWord = hotWords.get(index);
            return hotWord;
        }

        private void applyTextColor(TextView view) {
            boolean isNightMode = PrefSettingsModel.getInstance().isNightMode();
            if (isNightMode) {
                view.setTextColor(getResources().getColor(R.color.most_visite_text_info_color));
            } else {
                view.setTextColor(getResources().getColor(R.color.item_hot_search_info_color));
            }
        }

        /**
         * The outgoing view slides 40 pixels left while fading out over 200 ms, delayed by
         * position / 2 * 100 ms: positions 0 and 1 start at once, 2 and 3 after 100 ms, 4 and 5
         * after 200 ms. The incoming view fades in over 200 ms after a 200 ms wait, and its alpha
         * level is set to 1 when that ends.
         */
        public void setFlipAnimation(final ViewSwitcher switcher, int position) {
            TranslateAnimation outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.ABSOLUTE, -40, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            AlphaAnimation outAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setStartOffset(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SearchDrawableTextView view = (SearchDrawableTextView) switcher.getCurrentView();
                    view.setAlphaLevel(1);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // 组织动画
            AnimationSet outAnimationSet = new AnimationSet(true);
            outAnimationSet.addAnimation(outAnimation);
            outAnimationSet.addAnimation(outAlphaAnimation);
            outAnimationSet.setDuration(200);
            outAnimationSet.setStartOffset(position / 2 * 100);

            switcher.setInAnimation(alphaAnimation);
            switcher.setOutAnimation(outAnimationSet);
        }

        public void flipItem(int position) {
            // getChildAt takes an index among visible children, so the adapter position is shifted
            // by the first visible position. A null child means the cell is off screen.
            int firstVisLine = SearchHotWordGridView.this.getFirstVisiblePosition();
            View convertView = SearchHotWordGridView.this.getChildAt(position - firstVisLine);

            if (convertView == null) { return; }
            final ViewSwitcher switcher = (ViewSwitcher) convertView
                    .findViewById(R.id.hotword_text_layout);
            setFlipAnimation(switcher, position);
            SearchDrawableTextView currentView = (SearchDrawableTextView) switcher.getCurrentView();

            HotWord hotWord = getHotWord(position);
            // Only the current view's text and color change. The switcher is not advanced, so the
            // animations set above play only on a later showNext.
            if (currentView != null && hotWord != null && !TextUtils.isEmpty(hotWord.getTitle())) {
                currentView.setText(hotWord.getTitle());
                applyTextColor(currentView);
            }
        }

        @Override
        public int getCount() {
            // Whenever any hot word exists the grid has exactly six cells; getHotWord returns null
            // for cells beyond the entries in shuffleOrder.
            if (hotWords == null || hotWords.isEmpty()) { return 0; }
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return getHotWord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final HotWord hotWord = getHotWord(position);
            final ViewSwitcher switcher;
            // Animations are attached only when the cell view is first inflated. A recycled view
            // keeps the ones set for the position it was inflated for.
            if (convertView == null) {
                convertView = (LinearLayout) View.inflate(getContext(),
                        R.layout.item_trending_search_hotword, null);
                switcher = (ViewSwitcher) convertView.findViewById(R.id.hotword_text_layout);
                setFlipAnimation(switcher, position);
            } else {
                switcher = (ViewSwitcher) convertView.findViewById(R.id.hotword_text_layout);
            }

            if (hotWord != null) {
                HotWord tag = (HotWord) convertView.getTag();
                // The switch branch runs only when the view already carried a word whose title is
                // empty or differs from the new one. A fresh view (no tag) or the same title
                // updates the current view in place without animation.
                if (tag != null
                        && (tag == null || TextUtils.isEmpty(tag.getTitle()) || !tag.getTitle().equals(hotWord.getTitle()))) {
                    // The hidden next view is fully prepared (marquee stopped, hidden, text and
                    // color set) before showNext runs the in and out animations.
                    SearchDrawableTextView nextView = (SearchDrawableTextView) switcher
                            .getNextView();
                    nextView.setBgColor((bgColors[position % bgColors.length]));
                    nextView.stopMarquee();
                    nextView.hide();
                    nextView.setText(hotWord.getTitle());
                    applyTextColor(nextView);
                    nextView.setIsNews(false);
                    nextView.setMarqueeDelay(10400);
                    nextView.initAnimators();
                    switcher.showNext();
                } else {
                    SearchDrawableTextView currentView = (SearchDrawableTextView) switcher
                            .getCurrentView();

                    currentView.setBgColor((bgColors[position % bgColors.length]));
                    currentView.setText(hotWord.getTitle());
                    applyTextColor(currentView);
                    currentView.setIsNews(false);
                    currentView.setMarqueeDelay(10400);
                    currentView.initAnimators();
                }

                convertView.setOnClickListener(clickListener);
                // The tag records the shown word for the comparison above on the next bind. The
                // switcher is tagged with the cell position.
                convertView.setTag(hotWord);
                switcher.setTag(position);
            }
            return convertView;
        }

    }

    /**
     * A null list is ignored and the previous data stays. Each call reshuffles, so the same list
     * can land in different cells; an empty list gives zero cells.
     */
    public void setData(List<HotWord> hotWords, HashMap<String, Boolean> hotWordFlags) {
        if (hotWords == null) { return; }
        this.hotWords = hotWords;
        this.hotWordFlags = hotWordFlags;

        if (hotWords != null) {
            this.shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < hotWords.size(); i++) {
                this.shuffleOrder.add(i);
            }
            Collections.shuffle(this.shuffleOrder);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Same steps as setData: store the list, reshuffle and notify the adapter, which then switches
     * the cells whose word changed.
     */
    public void setDataAndShowNext(List<HotWord> hotWords, HashMap<String, Boolean> hotWordFlags) {
        if (hotWords == null)
            return;
        this.hotWords = hotWords;
        this.hotWordFlags = hotWordFlags;

        if (hotWords != null) {
            this.shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < hotWords.size(); i++) {
                this.shuffleOrder.add(i);
            }
            Collections.shuffle(this.shuffleOrder);
        }
        adapter.notifyDataSetChanged();
    }

    private SearchHotSpotsView.GridViewClickListener clickListener;

    public void setGridViewClickListener(SearchHotSpotsView.GridViewClickListener listener) {
        this.clickListener = listener;
    }
}
