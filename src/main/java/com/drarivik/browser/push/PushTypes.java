/*
 * Two enums give names to the server's numeric codes: channels 1 and 2, actions 1 to 3. Each
 * constant keeps its code in value, read through getValue; ordinal() starts at 0 and differs from
 * these codes.
 */
package com.drarivik.browser.push;

/**
 * The push server's channel and action codes, as PushMessage carries them.
 */
public class PushTypes {
    public enum Channel {
        NEWS_CHANNEL(1),
        UPDATE_CHANNEL(2);

        private final int value;

        Channel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ActionType {
        URL_ACTION(1),
        NEWS_ACTION(2),
        YOUTUBE_ACTION(3);

        private final int value;

        ActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
