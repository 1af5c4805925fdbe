/*
 * Feeds a RecyclerView with an optional header view followed by tips cards. Each card is bound
 * from a TipsCardInfo to title, detail and button text, an icon and a background color. When a
 * header is set it takes adapter position 0, so every conversion between adapter positions and
 * card-list indices adds or subtracts one. Card and close taps are turned back into list indices
 * and passed to the registered OnHomeCardClickListener. A card holder can also run an entrance
 * animation that stretches the arrow background and, once it starts, swaps the icon for a status
 * icon, reporting completion through OnAnimatorListener.
 */
package com.drarivik.browser.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.env.StringArrayMap;
import com.drarivik.browser.ui.widget.ArrowRectangleView;
import com.drarivik.browser.ui.widget.RectClickRelativeLayout;
import com.drarivik.browser.view.InterceptView;

import java.util.ArrayList;
import java.util.List;

public class HomeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks receive the holder, the card's index in the card list with the header excluded,
     * and that card's data.
     */
    public interface OnHomeCardClickListener {
        public void onClickClose(TipsCardViewHolder holder, int position, TipsCardUtil.TipsCardInfo info);

        public void onItemClick(TipsCardViewHolder holder, int position, TipsCardUtil.TipsCardInfo info);
    }

    /**
     * Backing list of cards, where index 0 is the first card and not the header; removeCard and
     * findCardPosition lock on it.
     */
    private ArrayList<TipsCardUtil.TipsCardInfo> cards = new ArrayList<TipsCardUtil.TipsCardInfo>();

    private Context context;
    private LayoutInflater inflater;
    private Resources resources;
    private View headerView;
    private int defaultBgColor;
    private int whiteColor;
    private OnHomeCardClickListener clickListener;
    /**
     * When true, bound cards lose their click animation and their overlay intercepts touches; it
     * is read only at bind time, so it takes effect as cards are rebound.
     */
    private boolean intercepting = false;

    public HomeCardAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();

        // Resolved once here; whiteColor is the fallback button text color when a card gives none.
        defaultBgColor = resources.getColor(R.color.home_grid_image_default_bg_color);
        whiteColor = resources.getColor(R.color.white);
    }

    private void setCardImage(ImageView switchImage, Bitmap bmp) {
        if (switchImage != null && bmp != null) {
            switchImage.setImageBitmap(bmp);
        }
    }

    private void setCardBackground(ArrowRectangleView background, int color) {
        // A color of 0 counts as unset and leaves the view's current background in place.
        if (background != null && color != 0) {
            background.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        final int count = cards.size();
        // For example, 3 cards plus a header gives 4 items.
        return count + (hasHeader() ? 1 : 0);
    }

    // View type 0 is the header, 1 is a tips card.
    @Override
    public int getItemViewType(int position) {
        final boolean isHeader = hasHeader() && position == 0;
        return isHeader ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                final View header = headerView;
                // ViewHolder is abstract, so an empty anonymous subclass wraps the single header
                // view instance.
                viewHolder = new RecyclerView.ViewHolder(header) {
                };
                break;
            case 1:
                final View view = inflater.inflate(R.layout.item_tips_card_list, parent, false);

                viewHolder = new TipsCardViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            // Maps an adapter position to a list index: with a header, position 3 is card 2.
            final int index = hasHeader() ? position - 1 : position;
            final TipsCardUtil.TipsCardInfo card = cards.get(index);
            final TipsCardViewHolder viewHolder = (TipsCardViewHolder) holder;

            // Click animation and overlay interception are set as opposites from the same flag.
            viewHolder.cardView.setIsNeedClickAnim(intercepting ? false : true);
            viewHolder.overlayView.setInterceptEnabled(intercepting);
            viewHolder.bind(card);
        }
    }

    public void setClickListener(final OnHomeCardClickListener listener) {
        this.clickListener = listener;
    }

    public void setCards(List<TipsCardUtil.TipsCardInfo> dataSet) {
        // A null data set leaves the current cards untouched; otherwise the list is replaced
        // wholesale and the whole view refreshed.
        if (cards == null || dataSet == null) {
            return;
        }
        cards.clear();
        cards.addAll(dataSet);
        notifyDataSetChanged();
    }

    /**
     * Takes a card-list index, not an adapter position. The notification shifts it by one when a
     * header occupies position 0, so the right row animates out.
     */
    public void removeCard(final int index){
        synchronized(cards){
            if (index >= 0 && index < getItemCount()) {
                cards.remove(index);
                notifyItemRemoved(index + (hasHeader() ? 1 : 0));
            }
        }
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    /**
     * Returns the list index of the first card whose type equals cardId, or -1 when none matches,
     * skipping null entries. The result can be passed straight to removeCard.
     */
    public int findCardPosition(final int cardId) {
        synchronized(cards) {
            for (int index = 0; index < cards.size(); ++index) {
                final TipsCardUtil.TipsCardInfo card = cards.get(index);
                if (card != null && card.type == cardId) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the backing list itself, so changes made through it bypass the adapter's change
     * notifications.
     */
    public ArrayList<TipsCardUtil.TipsCardInfo> getCards() {
        return cards;
    }

    public class TipsCardViewHolder extends RecyclerView.ViewHolder {

        RectClickRelativeLayout cardView;
        private View spaceView;
        private ArrowRectangleView arrowBackground;
        private ImageView leftIcon;
        private ImageView statusIcon;
        private TextView titleView;
        private TextView detailView;
        private TextView buttonView;
        private InterceptView overlayView;
        private RelativeLayout closeButton;

        /**
         * Kept so that a second startEntranceAnimation call is ignored while this one runs.
         */
        private ValueAnimator expandAnimator;
        /**
         * spaceWidth and cardWidth are captured when the entrance animation starts and reused by
         * runRemoveAnimation.
         */
        private float spaceWidth;
        private float cardWidth;

        public TipsCardViewHolder(View itemView) {
            super(itemView);

            cardView = (RectClickRelativeLayout) itemView.findViewById(R.id.cardView);
            arrowBackground = (ArrowRectangleView) itemView.findViewById(R.id.left_item_bg);
            spaceView = itemView.findViewById(R.id.space_view);
            leftIcon = (ImageView) itemView.findViewById(R.id.left_item_icon);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            detailView = (TextView) itemView.findViewById(R.id.item_detail);
            buttonView = (TextView) itemView.findViewById(R.id.item_button);
            statusIcon = (ImageView) itemView.findViewById(R.id.succedd_status);
            overlayView = (InterceptView) itemView.findViewById(R.id.cardView_overlay);
            closeButton = (RelativeLayout) itemView.findViewById(R.id.close_home_card);
        }

        /**
         * Slides the left icon toward the card centre while fading it out over 300 ms, then fades
         * the status icon in over 200 ms, and fires the listener when the whole sequence ends.
         * Example: a card 1000 px wide with a 200 px space slides the icon 500 - 100 = 400 px.
         */
        private void runRemoveAnimation(final OnAnimatorListener listener){
            ObjectAnimator mSlideAnimator = ObjectAnimator.ofFloat(leftIcon, "translationX",
                    new float[] { 0, (cardWidth / 2.0f) - (spaceWidth / 2.0f) });
            mSlideAnimator.setDuration(300);
            ObjectAnimator mFadeOut = ObjectAnimator.ofFloat(leftIcon, "alpha",
                    new float[] { 1.0f, 0.0f });
            mFadeOut.setDuration(300);
            ObjectAnimator mFadeIn = ObjectAnimator.ofFloat(statusIcon, "alpha", new float[] {
                    0.0f, 1.0f });
            mFadeIn.setDuration(200);

            AnimatorSet first = new AnimatorSet();
            first.playTogether(mSlideAnimator,mFadeOut);

            AnimatorSet third = new AnimatorSet();
            third.playSequentially(first,mFadeIn);
            third.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (listener != null) {
                        listener.onAnimationEnd(animator);
                    }
                }
            });

            third.start();
        }
        private void bindText(final TipsCardUtil.TipsCardInfo card) {
            String[] strs = StringArrayMap.getStringArray(card.type, card.subType);
            // Text is applied only when there are exactly three strings (title, detail, button);
            // any other result leaves the previous text, which a recycled holder may still show.
            if (strs != null && strs.length == 3) {
                titleView.setText(strs[0]);
                detailView.setText(strs[1]);
                buttonView.setText(strs[2]);
            }
        }

        public void startEntranceAnimation(final OnAnimatorListener listener){
            if(expandAnimator != null && expandAnimator.isRunning()) return ;

            // Widths come from the laid-out views; before layout they are 0 and the animation
            // covers no distance.
            spaceWidth = spaceView.getWidth();
            cardWidth = this.itemView.getWidth();

            arrowBackground.setUpdateMaxValues(cardWidth - spaceWidth);

            // Progress runs from 0 to the card width minus the space, e.g. 1000 - 200 = 800,
            // matching the maximum set on the background just above.
            expandAnimator = ValueAnimator.ofFloat(0.0f, cardWidth  - spaceWidth);
            expandAnimator.setDuration(400);
            expandAnimator.setStartDelay(350);

            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = ((Float) animation.getAnimatedValue()).floatValue();
                    arrowBackground.setProgress(value);
                }
            });

            expandAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Runs when the expansion actually starts, after its 350 ms delay, so the icon
                    // swap plays alongside the expansion rather than after it.
                    runRemoveAnimation(listener);
                }
            });
            expandAnimator.start();
        }

        public void bind(final TipsCardUtil.TipsCardInfo card) {

            bindText(card);

            setCardImage(leftIcon, card.icon);
            setCardBackground(arrowBackground, card.bgColor);
            // 0 means the card gives no color, so white is used.
            if(card.buttonTextColor != 0) {
                buttonView.setTextColor(card.buttonTextColor);
            }else{
                buttonView.setTextColor(whiteColor);
            }
            buttonView.setTypeface(Typeface.DEFAULT_BOLD);
            // Reset to visible because a recycled holder may have hidden it during an earlier
            // close.
            closeButton.setVisibility(View.VISIBLE);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The close button is hidden and the card made unclickable before the
                        // callback, so further taps on this card do nothing while the close is
                        // handled.
                        closeButton.setVisibility(View.GONE);
                        cardView.setClickable(false);
                        // The position is read at click time, not bind time, so it reflects
                        // earlier removals; it is then shifted down by one to skip the header.
                        int post = getAdapterPosition();
                        if (post >= 0 && post < getItemCount()) {
                            if (hasHeader()) {
                                post -= 1;
                            }
                            clickListener.onClickClose(TipsCardViewHolder.this, post, cards.get(post));
                        }
                    }
                }
            });

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        int post = getAdapterPosition();
                        if (post >= 0 && post < getItemCount()) {
                            if (hasHeader()) {
                                post -= 1;
                            }
                            clickListener.onItemClick(TipsCardViewHolder.this, post, cards.get(post));
                        }
                    }
                }
            });
        }
    }
    public interface OnAnimatorListener {
        public void onAnimationEnd(Animator animator);
    }
}
