/*
 * Plain data holders for the home-screen recommendation feature. Each RecommendItem is one site
 * with its icon and grid position, and RecommendList wraps a list of them.
 */
package com.drarivik.browser.data_manage.provider.recommend;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 推荐功能的相关内部bean
 */
public class RecommandUtil {
    /**
     * One recommended site, built from the table rows read by RecommendDbBackend.queryAll. The
     * bitmap field stays null when no icon is stored or the icon could not be decoded.
     */
    public static class RecommendItem {
        public static int TYPE_ONE = 1;
        public static int TYPE_TWO = 2;
        public String url;
        public String favicon;
        public String title;
        public int advtis;
        public boolean isFlagged = false;
        public Bitmap bitmap;
        public int position = 0;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("title:").append(title);
            builder.append(" url:").append(url);
            builder.append(" advtis:").append(advtis);
            return builder.toString();
        }
    }

    public static class RecommendList {
        public List<RecommendItem> items;
    }

    public interface RecommendJsonNames {
    }
}
