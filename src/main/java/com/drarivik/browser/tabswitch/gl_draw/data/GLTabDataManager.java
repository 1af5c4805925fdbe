package com.drarivik.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.tabswitch.TabSwitchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data the GL gallery draws besides the cards themselves: per mode, the thumbnails and titles
 * of that mode's tabs for the grid of the mode switch (loaded on the UI thread, read on the GL
 * thread), and the plain images every card shares: the blank card face, the folded card edge and
 * the shade under the cards, with the unit quad the cards are drawn on.
 */
public class GLTabDataManager {
    private static GLTabDataManager instance;

    private static final float[] VERTICES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private MainController mainController;
    private volatile List<GLBitmapData> normalItems = Collections.emptyList();
    private volatile List<GLBitmapData> incognitoItems = Collections.emptyList();
    private volatile List<String> normalTitles = Collections.emptyList();
    private volatile List<String> incognitoTitles = Collections.emptyList();
    private Bitmap primaryImage;
    private Bitmap secondaryImage;
    private Bitmap defaultBitmap;

    public static synchronized GLTabDataManager getInstance() {
        if (instance == null) {
            instance = new GLTabDataManager();
        }
        return instance;
    }

    public void init(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Reads the thumbnails and titles of the tabs of one mode, in tab order.
     */
    public void load(boolean incognito) {
        ArrayList<GLBitmapData> items = new ArrayList<GLBitmapData>();
        ArrayList<String> titles = new ArrayList<String>();
        KTabController tabController = mainController != null ? mainController.getTabController() : null;
        if (tabController != null) {
            TabSwitchManager manager = TabSwitchManager.getInstance();
            for (int i = 0; i < tabController.getTabCount(); i++) {
                WebTab tab = tabController.getTab(i);
                if (tab != null && tab.isIncognito() == incognito) {
                    items.add(new GLBitmapData(manager.getThumbnail(i)));
                    titles.add(manager.getTitle(i));
                }
            }
        }
        if (incognito) {
            incognitoItems = items;
            incognitoTitles = titles;
        } else {
            normalItems = items;
            normalTitles = titles;
        }
    }

    public List<GLBitmapData> getGridItems(boolean incognito) {
        return incognito ? incognitoItems : normalItems;
    }

    public List<String> getGridExtras(boolean incognito) {
        return incognito ? incognitoTitles : normalTitles;
    }

    /**
     * The blank card face, shown where a card has no thumbnail yet.
     */
    public synchronized Bitmap getPrimaryImage() {
        if (primaryImage == null) {
            primaryImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(primaryImage);
            canvas.drawColor(0xFFDDE2E8);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(2, 2, 62, 62, paint);
        }
        return primaryImage;
    }

    /**
     * The edge of a card in a folded stack.
     */
    public synchronized Bitmap getSecondaryImage() {
        if (secondaryImage == null) {
            secondaryImage = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(secondaryImage);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, 64, 0, 0xFFB8C2CC, 0xFFF4F6F8, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 64, 64, paint);
        }
        return secondaryImage;
    }

    /**
     * The shade drawn along the bottom of the cards.
     */
    public synchronized Bitmap getDefaultBitmap() {
        if (defaultBitmap == null) {
            defaultBitmap = Bitmap.createBitmap(4, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultBitmap);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, 0, 32, 0x00000000, 0x40000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 4, 32, paint);
        }
        return defaultBitmap;
    }

    /**
     * The card mesh: a triangle strip over the unit square.
     */
    public float[] getVertices() {
        return VERTICES.clone();
    }

    public float[] getTexCoords() {
        return TEX_COORDS.clone();
    }

    /**
     * Forgets the loaded grids; the shared images stay.
     */
    public void clear() {
        normalItems = Collections.emptyList();
        incognitoItems = Collections.emptyList();
        normalTitles = Collections.emptyList();
        incognitoTitles = Collections.emptyList();
    }
}
