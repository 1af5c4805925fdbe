package com.drarivik.browser.data_manage.provider.tips_card;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Beans of the home tips cards: one card as stored in tips_card and read from tipscard.json, and
 * the list parsed from that file.
 */
public class TipsCardUtil {

    public static class TipsCardInfo {
        public int type;
        public int subType;
        public String title;
        public String url;
        public int bgColor;
        public String detail;
        public String clickTitle;
        public int buttonTextColor;
        public Bitmap icon;
    }

    public static class TipsBundle {
        public List<TipsCardInfo> cards;
    }
}
