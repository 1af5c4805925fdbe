/*
 * Saves seven searches, one of them repeated, into SearchHistoryTable and checks the newest-first
 * titles it returns. It then shows those titles in SearchCategoryView, taps the first cell and
 * deletes one title.
 */
package com.drarivik.browser.home.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.home.SearchHistoryTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The search page lists the latest searches, two to a row and six at most; a tap searches again,
 * and a search made twice moves to the top instead of being listed twice.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchCategoryViewTest {

    @Test
    public void latestSearchesAreListedTwoToARow() throws Exception {
        // "news" is saved twice, so seven saves leave six distinct titles, and the second "news"
        // save makes it the newest.
        for (String query : new String[]{"weather", "news", "maps", "football", "recipes", "trains", "news"}) {
            SearchHistoryTable.saveOrUpdate(query);
            // The pause puts each save at a later clock time, so the newest-first order does not
            // depend on ties.
            Thread.sleep(5);
        }
        List<String> titles = SearchHistoryTable.queryTitles(null);
        assertEquals(6, titles.size());
        assertEquals("news", titles.get(0));
        // "weather" was saved first and is now last, at index 5.
        assertEquals("weather", titles.get(5));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchCategoryView view = (SearchCategoryView) View.inflate(activity, R.layout.search_category_layout, null);
        final String[] clicked = new String[1];
        view.setOnHistoryClickListener(new SearchCategoryView.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(String title) {
                clicked[0] = title;
            }

            @Override
            public void onHistoryContextMenuOpen(String title) {
            }

            @Override
            public void onHistoryContextMenuDelete(String title) {
            }

            @Override
            public void onHistoryContextMenuClear() {
            }
        });
        view.setHistory(titles);
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.search_history_view);
        // Six titles at two per row give three rows.
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0).findViewById(R.id.website_nav1);
        assertEquals("news", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The tap passes the cell's title to the listener's onHistoryClick.
        first.performClick();
        assertEquals("news", clicked[0]);

        SearchHistoryTable.deleteByTitle("news");
        // Deleting "news" removes its single entry from the table, which leaves 5.
        assertEquals(5, SearchHistoryTable.queryTitles(null).size());
    }
}
