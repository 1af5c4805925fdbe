package nativesdk.ad.common;

public final class R {
    public static final class attr {
        /**
         * starDistance 设置ratingBar星星之间的距离
         */
        public static final int starDistance = 2130772239;
        /**
         * starSize 设置ratingBar星星的尺寸
         */
        public static final int starSize = 2130772240;
        /**
         * starCount 设置ratingBar星星的个数
         */
        public static final int starCount = 2130772241;
        /**
         * starEmpty 设置ratingBar空星星
         */
        public static final int starEmpty = 2130772242;
        /**
         * starFill 设置ratingBar实星星
         */
        public static final int starFill = 2130772243;
    }

    public static final class styleable {
        /**
         * Attributes of the rating bar.
         *
         * @see #anative_ratingBar_starSize
         * @see #anative_ratingBar_starCount
         * @see #anative_ratingBar_starEmpty
         * @see #anative_ratingBar_starDistance
         * @see #anative_ratingBar_starFill
         */
        public static final int[] anative_ratingBar = {2130772239, // starDistance
                2130772240, // starSize
                2130772241, // starCount
                2130772242, // starEmpty
                2130772243 // starFill
        };

        /**
         * size of stars.
         */
        public static final int anative_ratingBar_starSize = 1;

        /**
         * stars count.
         */
        public static final int anative_ratingBar_starCount = 2;


        /**
         * star empty.
         */
        public static final int anative_ratingBar_starEmpty = 3;

        /**
         * star fill.
         */
        public static final int anative_ratingBar_starFill = 4;

        /**
         * space between stars.
         */
        public static final int anative_ratingBar_starDistance = 0;
    };

    public static final class string {

        public static final int anative_install = 2131165226;
        public static final int anative_launch = 2131165227;

        /**
         * "喜欢" 文字
         */
        public static final int anative_content_like = 2131165223;

        /**
         * "热门" 文字
         */
        public static final int anative_content_popular = 2131165224;

        /**
         * "推荐" 文字
         */
        public static final int anative_content_recommend = 2131165225;

        public static final int anative_loading = 2131165228;

        public static final int anative_tab_apps = 2131165231;

        public static final int anative_tab_featured = 2131165232;

        /**
         * "实用工具" 文字
         */
        public static final int anative_tab_practical = 2131165233;

        public static final int anative_market = 2131165229;

        public static final int anative_retry = 2131165230;

        public static final int anative_try_reload_market = 2131165234;
    }

    public static final class layout {
        public static final int anative_advanced_native_ad_progressbar = 2130903071;

    }

    public static final class drawable {
        public static final int anative_appwall_adress_button_type1 = 2130837546;
        public static final int anative_appwall_back_button = 2130837547;
        public static final int anative_star_empty = 2130837551;
        public static final int anative_star_full = 2130837552;
        public static final int blue_loading_icon = 2130837567;

    }

    public static final class dimen {

        public static final int anative_appwall_category_text_size = 2131230851;
        public static final int anative_appwall_table_bar_height = 2131230852;
        public static final int anative_appwall_table_text_size = 2131230853;
        public static final int anative_appwall_title_text_size = 2131230854;
    }

    public static final class color {
        public static final int anative_advanced_native_cover_layer_transparent_background = 2131492922;
        public static final int anative_appwall_ad_calltoaction = 2131492923;
        public static final int anative_appwall_ad_description_color = 2131492924;
        public static final int anative_appwall_ad_title_color = 2131492925;
        public static final int anative_appwall_bg_color = 2131492926;
        public static final int anative_appwall_color_install = 2131492927;
        public static final int anative_appwall_color_progress = 2131492928;
        public static final int anative_appwall_color_title_bar = 2131492929;
        public static final int anative_appwall_cover_layer_half_transparent_background = 2131492930;
        public static final int anative_appwall_cover_layer_transparent_background = 2131492931;
        public static final int anative_appwall_retry_btn = 2131492932;
        public static final int anative_appwall_table_bg = 2131492933;
        public static final int anative_appwall_table_indicator_color = 2131492934;
        public static final int anative_appwall_table_tv_color = 2131492935;
        public static final int anative_appwall_text_gray = 2131492936;
        public static final int anative_appwall_text_white = 2131492937;
        public static final int anative_appwall_transparent_black = 2131492938;
    }
}
