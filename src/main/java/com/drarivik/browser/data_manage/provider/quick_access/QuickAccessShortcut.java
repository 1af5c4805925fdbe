/*
 * Holds one quick access shortcut in memory: icon, title, url, colors, priority, visit count and a
 * ShortcutType, which both constructors set to Default. copy builds a new instance from index,
 * title and url, then copies icon, type, backgroundColor, priority, visitCount and preset;
 * titleColor, editable and sources are not copied and keep their defaults.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import android.graphics.Bitmap;

class QuickAccessShortcut {
    public enum ShortcutType {
        Default, 
        User, 
        History,
        Fixed, 
        Empty
    }

        public Bitmap icon; // 图标的Bitmap
        public String title; //小镜的标题 
        public String url; // 小镜的地址
        /**
         * Stays -1 when the longer constructor is used, since it does not set index.
         */
        public int index = -1;
        public int titleColor = 0;
        public int backgroundColor = 0;
        public int priority;
        public int visitCount = 0;
        public boolean editable;
        public int sources;

        public ShortcutType type; // 内置数据或者添加的小镜（预设）
        public boolean preset = false;

        public QuickAccessShortcut(final int index, final String title, final String url) {
            super();
            this.index = index;
            this.title = title;
            this.url = url;
            this.type = ShortcutType.Default;
        }

        public QuickAccessShortcut(Bitmap icon, String title, String url, int titleColor, int backgroundColor,
            int priority, int visitCount, int editable, int sources) {
            super();
            this.icon = icon; // 图标
            this.title = title; // 标题
            this.url = url; // 地址
            this.titleColor = titleColor; //标题颜色
            this.type = ShortcutType.Default;
            this.backgroundColor = backgroundColor; //背景颜色
            this.priority = priority; // 权重
            this.visitCount = visitCount; // 访问量
            // The int flag becomes true only for the value 1.
            this.editable = editable == 1;
            this.sources = sources;
        }

        public QuickAccessShortcut copy() {
            QuickAccessShortcut shortcut = new QuickAccessShortcut(index, title, url);
            shortcut.icon = icon;
            shortcut.type = type;
            shortcut.backgroundColor = backgroundColor;
            shortcut.priority = priority;
            shortcut.visitCount = visitCount;
            shortcut.preset = preset;
            return shortcut;
        }
        /**
         * Returns copy() instead of calling Object.clone, so the class needs no Cloneable and the
         * result has the same uncopied fields as copy.
         */
        @Override
        public Object clone() {
            // 返回一个QuickAccessShortcut实例
            return copy();
        }

    /**
     * Joins url and title with a colon, so url a and title b print as a:b.
     */
    @Override
    public String toString() {
        return url + ":" + title;
    }
}
