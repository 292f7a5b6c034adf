/*
 * Checks that TGAnalytics turns JSON-string calls into SDK records with the right event names,
 * types and properties. Each test nulls the static SDK instance, sets a known Android ID and,
 * where it needs records, calls init, then reads the SDK's records list, newest last. Calls whose
 * JSON is malformed or null, or that come before init, are expected to add no record and throw
 * nothing.
 */
package com.dalrenex.game.libtkgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.provider.Settings;

import com.lannozo.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TGAnalyticsTest {
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private final TGAnalytics analytics = new TGAnalytics();
    private Activity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A known Android ID, so getDeviceId can be compared with it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Resets the static instance left by an earlier test; callsBeforeInitDoNothing needs it
        // null.
        TGAnalytics.instance = null;
    }

    /** Starts analytics with an app ID of its own, so each test reads a fresh SDK instance. */
    private void init() {
        TGAnalytics.init(activity, UUID.randomUUID().toString(), "http://localhost/sync");
    }

    private static List<JSONObject> records() {
        // Throws NullPointerException before init, since instance is still null, which is why
        // callsBeforeInitDoNothing only reads super properties.
        return TGAnalytics.instance.getRecords();
    }

    private static JSONObject last() {
        return records().get(records().size() - 1);
    }

    private static JSONObject lastProperties() {
        return last().optJSONObject("properties");
    }

    @Test
    public void eventsReachTheSdkWithTheirProperties() throws Exception {
        init();
        analytics.track("lesson_done", "{\"score\":3}");
        assertEquals("lesson_done", last().getString("#event_name"));
        assertEquals(3, lastProperties().getInt("score"));

        analytics.track("garage_open");
        assertEquals("garage_open", last().getString("#event_name"));
        // Without a properties argument the record still has a properties object, just an empty
        // one.
        assertEquals(0, lastProperties().length());
    }

    @Test
    public void timedEventCarriesItsDurationOnce() throws Exception {
        init();
        analytics.timeEvent("drive");
        // The clock moves 2 seconds, so the duration added at track is 2.0, in seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        analytics.track("drive");
        assertEquals(2.0, lastProperties().getDouble("#duration"), 1e-9);
        analytics.track("drive");
        // The first track used up the timer, so the second record has no #duration.
        assertFalse(lastProperties().has("#duration"));
    }

    @Test
    public void malformedJsonAndNullArgumentsReachNothing() {
        init();
        int before = records().size();

        analytics.track("lesson_done", "{score:");
        analytics.track(null, "{}");
        analytics.track("lesson_done", null);
        analytics.track(null);
        // "[1]" parses as JSON but is an array, not an object, so it is expected to be rejected
        // too.
        analytics.user_set("[1]");
        analytics.user_setOnce(null);
        analytics.user_add("not json");
        analytics.setSuperProperties("{");
        analytics.identify(null);

        assertEquals(before, records().size());
        assertEquals("{}", analytics.getSuperProperties());
    }

    @Test
    public void callsBeforeInitDoNothing() {
        analytics.track("lesson_done", "{\"score\":3}");
        analytics.track("lesson_done");
        analytics.timeEvent("drive");
        analytics.user_set("{\"name\":\"Ann\"}");
        analytics.user_add("coins", 5);
        analytics.user_delete();
        analytics.setSuperProperties("{\"level\":2}");
        analytics.logout();

        // Nothing is expected to throw before init, and super properties still read as an empty
        // object.
        assertEquals("{}", analytics.getSuperProperties());
    }

    @Test
    public void userProfileOperationsReachTheSdkWithTheirValues() throws Exception {
        init();
        analytics.user_set("{\"name\":\"Ann\"}");
        assertEquals("user_set", last().getString("#type"));
        assertEquals("Ann", lastProperties().getString("name"));

        analytics.user_setOnce("{\"first_car\":\"hatchback\"}");
        assertEquals("user_setOnce", last().getString("#type"));
        assertEquals("hatchback", lastProperties().getString("first_car"));

        analytics.user_add("{\"coins\":5}");
        assertEquals("user_add", last().getString("#type"));
        assertEquals(5, lastProperties().getInt("coins"));

        // The key-and-number form of user_add gives the same record type as the JSON form.
        analytics.user_add("lessons", 2.5);
        assertEquals("user_add", last().getString("#type"));
        assertEquals(2.5, lastProperties().getDouble("lessons"), 1e-9);

        analytics.user_delete();
        assertEquals("user_del", last().getString("#type"));
    }

    @Test
    public void identityIsReadBack() throws Exception {
        init();
        analytics.identify("player-7");
        assertEquals("player-7", analytics.getDistinctId());
        // The device ID is the Android ID set in setUp, unaffected by identify.
        assertEquals(ANDROID_ID, analytics.getDeviceId());

        analytics.logout();
        assertEquals("logout", last().getString("#type"));
        // The logout record still carries the distinct ID set before it.
        assertEquals("player-7", last().getString("#distinct_id"));
    }

    @Test
    public void superPropertiesReflectEachChangeAndGoIntoEvents() throws Exception {
        init();
        analytics.setSuperProperties("{\"level\":2,\"car\":\"sedan\"}");
        analytics.track("lesson_done", "{\"car\":\"truck\"}");
        assertEquals(2, lastProperties().getInt("level"));
        // An event property beats a super property with the same key: car is truck, while level
        // comes from the super properties.
        assertEquals("truck", lastProperties().getString("car"));

        analytics.unsetSuperProperty("level");
        // The comparison is on the exact compact JSON text, with only car left.
        assertEquals("{\"car\":\"sedan\"}", analytics.getSuperProperties());

        analytics.clearSuperProperties();
        assertEquals("{}", analytics.getSuperProperties());
    }
}
