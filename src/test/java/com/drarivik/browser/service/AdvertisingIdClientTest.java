/*
 * Checks that AdvertisingIdClient.fetchAsync binds the ad-id service and stores the id read over
 * its binder, so getAdvertisingId returns it. The test gives the shadow package manager a package
 * and tells the shadow application which binder to connect for the bind intent. It then idles the
 * main looper until the id appears.
 */
package com.drarivik.browser.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The advertising id is asked of the Play services ad-id service, bound with the action that
 * service declares, and read over its binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvertisingIdClientTest {

    @Test
    public void theIdArrivesFromTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // The test makes a package with this name known to the shadow package manager.
        shadowOf(app.getPackageManager()).installPackage(vending);

        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface reads the interface token the client wrote first and throws on
                // a mismatch, so only a correctly framed call gets an answer.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The reply follows the AIDL layout: a no-exception header, then the result. Code
                // 1 answers with the id string; any other code answers with the int 0.
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-42");
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START");
        bind.setPackage("com.google.android.gms");
        // Robolectric connects a bindService call whose intent equals this one, same action and
        // package, to the given binder under that component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);

        AdvertisingIdClient.fetchAsync(app);
        // The fetch runs asynchronously, so the loop polls up to 100 times, 20 ms apart (about two
        // seconds). Each pass idles the main looper, where Robolectric delivers service
        // connections.
        for (int i = 0; i < 100 && AdvertisingIdClient.getAdvertisingId() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ad-id-42", AdvertisingIdClient.getAdvertisingId());
    }
}
