/*
 * Launches MainActivity under Robolectric and checks the view it shows, the advertising ID it
 * reports and when a deep link reaches the game. AsyncTask work waits on a paused executor until
 * finishBackgroundWork runs it, so a test can read state both before and after the background
 * lookup. Messages to the game are read through GameScripts.sent().
 */
package com.lannozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /**
     * The exact message expected for the link in link(), in the "gameObject.method(message)" form.
     */
    private static final String LINK = "AndroidPluginManager.AfterDeepLink(drivingschool://lesson/3)";

    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        // A known Android ID, which GetAdvertisingID reports until a lookup answers.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Intent link() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("drivingschool://lesson/3"));
    }

    private void finishBackgroundWork() {
        // Background tasks run first, then the main looper delivers what they posted.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameStartShowsTheFocusedPlayer() {
        assertTrue(app instanceof LannozoApplication);
        Intent intent = launcherIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        MainActivity activity = launch(intent).get();

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof LannozoPlayer);
        assertTrue(content.hasFocus());
        // Launching also registers the activity with UnityPlayer and with MainActivity's own
        // static reference.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, MainActivity.getActivityRef());
    }

    @Test
    public void advertisingIdIsTheAndroidIdUntilPlayServicesAnswers() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        launch(launcherIntent());
        // Before background work runs, the Android ID is reported.
        assertEquals(ANDROID_ID, MainActivity.GetAdvertisingID());

        finishBackgroundWork();
        String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The looked-up ID must differ, so the last check cannot pass on the Android ID.
        assertNotEquals(ANDROID_ID, advertisingId);
        assertEquals(advertisingId, MainActivity.GetAdvertisingID());
    }

    @Test
    public void advertisingIdStaysTheAndroidIdWithoutPlayServices() {
        launch(launcherIntent());
        finishBackgroundWork();

        assertEquals(ANDROID_ID, MainActivity.GetAdvertisingID());
    }

    @Test
    public void launchLinkIsHeldUntilReady() {
        launch(link());
        assertFalse(GameScripts.sent().contains(LINK));

        MainActivity.OnPMReadyEvent();
        // The ready event sends the held link and nothing else.
        assertEquals(1, GameScripts.sent().size());
        assertTrue(GameScripts.sent().contains(LINK));
    }

    @Test
    public void onceReadyOnlyViewIntentsAreSentAtOnce() {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        MainActivity.OnPMReadyEvent();

        controller.newIntent(launcherIntent());
        // A launcher intent, not ACTION_VIEW, sends nothing even once the game is ready.
        assertTrue(GameScripts.sent().isEmpty());

        controller.newIntent(link());
        assertEquals(1, GameScripts.sent().size());
        assertTrue(GameScripts.sent().contains(LINK));
    }

    @Test
    public void newLaunchDoesNotSendAnEarlierLinkAgain() {
        launch(link());
        MainActivity.OnPMReadyEvent();

        launch(launcherIntent());
        MainActivity.OnPMReadyEvent();

        // The second activity has no link and the first link is not sent again, so there is one
        // message in all.
        assertEquals(1, GameScripts.sent().size());
    }
}
