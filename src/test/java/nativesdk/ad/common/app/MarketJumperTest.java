/*
 * Runs MarketJumper on the main looper of a plain Application and records each listener call as a
 * string. A started jump whose URL never reaches a market records its start first. After a timeout
 * of more than 9 and at most 11 seconds of virtual time it records one failure with code 1 and the
 * jump URL. A later failure call on the jumper adds nothing. A jump cancelled right after start
 * records one call and no failure.
 */
package nativesdk.ad.common.app;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * MarketJumper's timeout: a jump that does not reach the market in time fails once with code 1,
 * and a cancelled jump reports nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarketJumperTest {

    /**
     * Keeps the calls in order. A failure entry holds its code and URL, so one string comparison
     * checks both.
     */
    private static class Recorder implements AdJumpListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onJumpToMarketSuccess(String packageName, int actionType) {
            calls.add("success");
        }

        @Override
        public void onJumpToMarketFail(int errorCode, String url, int actionType) {
            calls.add("fail " + errorCode + " " + url);
        }

        @Override
        public void onJumpToMarketStart() {
            calls.add("start");
        }
    }

    @Test
    public void jumpThatNeverReachesTheMarketFailsOnceAtTheTimeout() {
        Application app = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        MarketJumper jumper = new MarketJumper(app, recorder, "jump_to_market", "http://ssdk.adnetwork.example/click?id=1",
                null, "a", "b", "c");
        jumper.start();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // After 9 s only the start call is recorded. The next 2 s put the timeout between 9 and 11
        // s.
        assertEquals(1, recorder.calls.size());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, recorder.calls.size());
        assertEquals("fail 1 http://ssdk.adnetwork.example/click?id=1", recorder.calls.get(1));
        // A failure arriving after the timeout must not reach the listener a second time.
        jumper.onJumpToMarketFail(2, "late", 0);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(2, recorder.calls.size());

        Recorder cancelled = new Recorder();
        MarketJumper other = new MarketJumper(app, cancelled, "jump_to_market", "http://ssdk.adnetwork.example/click?id=2",
                null, "a", "b", "c");
        other.start();
        other.cancel();
        // Twenty seconds is well past the timeout, so a failure from the cancelled jump would show
        // up here.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, cancelled.calls.size());
    }
}
