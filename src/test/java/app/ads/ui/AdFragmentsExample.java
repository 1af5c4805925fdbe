package app.ads.ui;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import nativesdk.ad.common.AdSdk;
import nativesdk.ad.common.adapter.FacebookNativeAd;
import nativesdk.ad.common.adapter.INativeAdLoadListener;
import nativesdk.ad.common.modules.activityad.loader.IAdLoadListener;
import nativesdk.ad.common.utils.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ad fragments' example (see README): a plain activity hosts the app wall and the native-ad
 * fragment, loads the wall through the ad SDK stand-in (stubs/java/nativesdk, which answers no
 * fill) and the Facebook native-ad adapter (stubs/java/com/facebook/ads, NO_FILL), then prints
 * the screen and what the load listeners heard.
 *
 * Not part of the normal test run (surefire's default includes skip this name); run it with
 * mvn -B -q test -Dtest=AdFragmentsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AdFragmentsExample {

    @Test
    public void show() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app key, as an app that hosts the wall gives it to the ad SDK at its start.
        AdSdk.load(activity, "example-app-key", null);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        FrameLayout wall = new FrameLayout(activity);
        wall.setId(View.generateViewId());
        FrameLayout nativeAd = new FrameLayout(activity);
        nativeAd.setId(View.generateViewId());
        screen.addView(wall);
        screen.addView(nativeAd);
        activity.setContentView(screen);
        activity.getFragmentManager().beginTransaction()
                .add(wall.getId(), new AppWallFragment())
                .add(nativeAd.getId(), new NativeAdFragment())
                .commitNow();

        List<String> wallHeard = new ArrayList<String>();
        AppWallLoader.getInstance(activity).load(listener(IAdLoadListener.class, wallHeard), false, true, 0L, 1);
        List<String> facebookHeard = new ArrayList<String>();
        FacebookNativeAd facebook = new FacebookNativeAd(activity, "example-placement");
        facebook.setLoadListener(listener(INativeAdLoadListener.class, facebookHeard));
        facebook.setCount(1);
        // The wall's request runs on a worker thread and answers on the main looper.
        for (int i = 0; i < 100 && wallHeard.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }

        System.out.println("---- app wall ----");
        print(wall, "");
        System.out.println("---- native ad ----");
        print(nativeAd, "");
        System.out.println("app wall load listener heard: " + wallHeard);
        System.out.println("app wall ads: " + AppWallLoader.getInstance(activity).getAds(1).size());
        System.out.println("native-ad sources in the ad config: " + AdConfig.getInstance(activity).getConfigs().size());
        // The stand-in answers NO_FILL; the adapter's onError hands it to no listener.
        System.out.println("FacebookNativeAd load listener heard: " + facebookHeard);
    }

    /** A listener of this type that writes each call it hears into heard. */
    private static <T> T listener(Class<T> type, final List<String> heard) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            }
        }));
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? " shown" : " hidden") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
