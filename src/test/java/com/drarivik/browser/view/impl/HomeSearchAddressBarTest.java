/*
 * Checks HomeSearchAddressBar's confirm button and its state transitions. setUp initialises
 * PrefSettingsModel, builds the bar as an activity's content and registers a click listener. That
 * listener records each cancel, or each search with the text typed at that moment, in heard, which
 * the transition test also uses. The button's label and action follow whether the input holds
 * text. setTransitionListener attaches a callback to a PageState that fires when the animated move
 * to that state ends.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController.PageState;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search box of the search page: its button searches when there is text and cancels when
 * there is none, and a move to a state tells the listener set for that state when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchAddressBarTest {

    private HomeSearchAddressBar bar;
    /**
     * Records the callbacks in order. JUnit creates a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
        bar = new HomeSearchAddressBar(activity, null);
        activity.setContentView(bar);
        bar.setAddressBarClickListener(new AddressBar.OnAddressBarClickListener() {
            @Override
            public void onConfirmClick() {
                // Reads the input at click time, so each entry shows what was typed when the
                // button was pressed.
                heard.add("search " + bar.getInputEditText().getText());
            }

            @Override
            public void onCancelClick() {
                heard.add("cancel");
            }
        });
    }

    @Test
    public void buttonSearchesWithTextAndCancelsWithout() {
        TextView button = (TextView) bar.findViewById(R.id.address_confirm_button);
        // With empty input the button shows the cancel label, and the first click below is
        // recorded as "cancel".
        assertEquals(bar.getContext().getString(R.string.search_address_bar_cancel), button.getText().toString());
        button.performClick();
        bar.getInputEditText().setText("weather");
        // Setting text switches the label to the search string straight away, and the next click
        // is recorded as "search weather".
        assertEquals(bar.getContext().getString(R.string.urlsuggestion_search), button.getText().toString());
        button.performClick();
        assertEquals("[cancel, search weather]", heard.toString());
    }

    @Test
    public void transitionListenerHearsTheEndOfTheMoveToItsState() {
        // The first move is not animated and the next two are. The listener is attached only after
        // the move to HomePage has started, yet it still hears that move end.
        bar.setState(PageState.HomePage, false);
        bar.setState(PageState.Search, true);
        bar.setState(PageState.HomePage, true);
        bar.setTransitionListener(PageState.HomePage, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                heard.add("at home");
            }
        });
        // Nothing has been heard before the looper advances, so the callback comes from the
        // animation's end and not from the setState call.
        assertEquals(0, heard.size());
        // 400 ms of main-looper time lets the pending move to HomePage finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals("[at home]", heard.toString());
    }
}
