/*
 * One test method does the whole run: it sets up a device, builds the launcher activity from an
 * intent, and makes the ready and store calls. It then drains queued AsyncTask work before the
 * main looper and prints what was sent.
 */
package com.lannozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.calvolia.sdk.googleplaystore.GooglePlayNativeStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Random;

/**
 * Starts the game: `mvn -q test -Dtest=GameLauncher`, with `-Ddeeplink=URI` to open a link. The app
 * boots from its manifest, the game scripts' start-up calls are made, and what reached the game is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Context app = RuntimeEnvironment.getApplication();
        // The device: an Android ID of its own, and Google Play services installed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With this package installed the advertising ID lookup can answer; MainActivityTest shows
        // that without it the Android ID is kept.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String deeplink = System.getProperty("deeplink");
        if (deeplink != null && !deeplink.isEmpty()) {
            // The link intent keeps the launcher's component, so the same activity opens, now with
            // ACTION_VIEW and the link as its data.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setComponent(intent.getComponent());
        }
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildActivity(launcher, intent).setup();

        // Marks the game ready, which releases a launch link held until then, before the store
        // connects.
        MainActivity.OnPMReadyEvent();
        GameScripts.call(GooglePlayNativeStore.getInstance(), "initialize");
        // AsyncTask work runs first, then the main looper, so answers those tasks post back are
        // delivered before printing.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName());
        for (String message : GameScripts.sent()) {
            System.out.println("To the game: " + message);
        }
        System.out.println("Advertising ID: " + MainActivity.GetAdvertisingID());
    }
}
