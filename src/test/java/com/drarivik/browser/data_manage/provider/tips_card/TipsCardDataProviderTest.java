/*
 * Reads the tips cards seeded from the asset file through the provider's asynchronous query,
 * checks the single card's fields, then deletes it by type and checks that none is left. cards()
 * turns the callback into a blocking call, with a latch and a one-slot array for the result.
 */
package com.drarivik.browser.data_manage.provider.tips_card;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The home tips cards come from tipscard/tipscard.json into tips_card; closing a card deletes it
 * by type.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsCardDataProviderTest {

    private static List<TipsCardUtil.TipsCardInfo> cards() throws Exception {
        // A one-slot array, because the anonymous callback can only capture final locals and must
        // still pass its list out.
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        DataManager.getInstance().getTipsCardProvider().queryCards(new TipsCardDataProvider.QueryCallback() {
            @Override
            public void onCardsQueried(List<TipsCardUtil.TipsCardInfo> cards) {
                result[0] = cards;
                done.countDown();
            }
        });
        // Waits at most 20 seconds. If the callback never comes, the assertion fails instead of
        // hanging.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Unchecked cast of whatever the callback delivered, which may be null.
        return (List<TipsCardUtil.TipsCardInfo>) result[0];
    }

    @Test
    public void assetCardIsStoredAndDeletedByType() throws Exception {
        DataThread.sync();
        List<TipsCardUtil.TipsCardInfo> cards = cards();
        assertEquals(1, cards.size());
        TipsCardUtil.TipsCardInfo card = cards.get(0);
        assertEquals(6, card.type);
        assertEquals(1, card.subType);
        assertEquals("https://m.youtube.com", card.url);
        // An ARGB int with full alpha in the top byte.
        assertEquals(0xFF2E7D32, card.buttonTextColor);
        assertNotNull(card.icon);

        // Deletes by the same type value, 6, that the card was read with.
        DataManager.getInstance().getTipsCardProvider().deleteByType(6);
        // Either null or an empty list counts as no cards. When the first query returns a list,
        // cards() runs a second, separate query.
        assertTrue(cards() == null || cards().isEmpty());
    }
}
