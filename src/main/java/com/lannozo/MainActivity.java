/*
 * Hosts the Unity player as the app's main screen and connects it to device identifiers, push
 * tokens and incoming links. On creation it installs the player view, stores the Android ID as the
 * advertising ID and starts a background lookup that may replace it. It then records any link from
 * the launching intent. Links are held in a static field until Unity reports through
 * OnPMReadyEvent that its plugin manager is ready; links that arrive after that are sent at once.
 * Each resume reads the Firebase token by reflection and forwards it, also by reflection, to the
 * Facebook notifications service, ignoring any failure.
 */
package com.lannozo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.prime31.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class MainActivity extends UnityPlayerActivity {
    private static final String TAG = "LannozoMainActivity";
    /**
     * Set through OnPMReadyEvent; while false, incoming links are only stored. It is reset in
     * onCreate, so a new activity waits for Unity to signal again.
     */
    private static boolean PMReady;
    /**
     * Latest link from a view intent, held until it can be delivered; an empty value means none
     * has arrived.
     */
    private static String DeepLinkValue = "";

    /**
     * Weak so this static field does not keep a destroyed activity alive; getActivityRef can
     * return null once it is collected.
     */
    private static WeakReference<Activity> mActRef;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared first so a link in the launching intent is stored rather than sent before Unity
        // has signalled readiness.
        PMReady = false;
        // A window feature must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mActRef = new WeakReference<Activity>(this);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The player fills the whole content view and takes focus so key input reaches it.
        mUnityPlayer = new LannozoPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Gives GetAdvertisingID a device value right away, before the background lookup finishes.
        mAdvertisingId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Passing the application context means the task holds no reference to this activity.
        new AdvertisingIdTask().execute(getApplicationContext());

        // A new activity starts with no pending link; the launching intent may set one below.
        DeepLinkValue = "";
        onDeeplink(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking on every resume forwards a token that became available while paused; null or
        // empty tokens are skipped.
        String token = getFirebaseToken();
        if (token != null && !token.isEmpty()) {
            onFirebaseTokenRefresh(token);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public static void onFirebaseTokenRefresh(String token) {
        Log.d("MainActivity", "Firebase token: " + token);
        // Called from onResume on every resume with the current token.
        refreshFBNotificationsToken(token);
    }

    public static Activity getActivityRef() {
        // Returns null before any activity has been created or after the last one has been
        // collected.
        return mActRef == null ? null : mActRef.get();
    }

    /**
     * Holds this initial value only until onCreate stores the Android ID; later replaced only by a
     * non-null lookup result.
     */
    private static String mAdvertisingId = "ABBA";
    public static String GetAdvertisingID() {
        return mAdvertisingId;
    }

    private static class AdvertisingIdTask extends AsyncTask<Context, Void, String> {
        private static final String TAG = "AdvertisingIdTask";

        @SuppressLint("HardwareIds")
        @Override
        protected String doInBackground(Context... contexts) {
            // A null result is ignored by onPostExecute, so the stored ID stays.
            if (contexts.length == 0)
                return null;

            AdvertisingIdClient.Info info = null;
            boolean error = false;

            Context context = contexts[0];
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                error = true;
                Log.d(TAG, "Exception 1");
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                error = true;
                Log.d(TAG, "Exception 2");
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
                Log.d(TAG, "Exception 3");
            }

            // Falls back to the Android ID when the advertising ID is unavailable
            String advertisingId = null;
            try {
                // Uses the Android ID when the lookup threw and the Play services ID otherwise; an
                // exception here leaves the result null, so the stored ID is kept.
                advertisingId = error ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : info.getId();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Exception 4");
            }
            return advertisingId;
        }

        @Override
        protected void onPostExecute(String advertisingId) {
            // Runs on the main thread after the lookup; a null result keeps the Android ID set in
            // onCreate.
            if (advertisingId != null)
                mAdvertisingId = advertisingId;
        }
    }

    public static String getFirebaseToken() {
        try {
            // Loaded by name so the Firebase plugin is not a compile-time dependency; any failure
            // yields null.
            Class clazz = Class.forName("com.lannozo.plugins.firebase.iid.AMFirebaseInstanceIdService");
            Method method = clazz.getMethod("getToken");
            return (String)method.invoke(null);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Target game object and method for UnitySendMessage when delivering a link.
     */
    protected static final String gameObjectDL = "AndroidPluginManager";
    protected static final String deeplinkMethodDL = "AfterDeepLink";

    public static void OnPMReadyEvent()
    {
        // From here on, links are sent as they arrive; a link stored before readiness is sent once
        // now.
        PMReady = true;
        if (DeepLinkValue != "")
        {
            try
            {
                UnityPlayer.UnitySendMessage(gameObjectDL, deeplinkMethodDL, DeepLinkValue);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "Exception " + deeplinkMethodDL);
            }
        }
    }

    private static void refreshFBNotificationsToken(String token) {
        try {
            // Loaded by name; all exceptions are ignored, so the token is simply not forwarded
            // when the class is absent.
            Class clazz = Class.forName("com.lannozo.plugins.facebook.notifications.AMFacebookNotificationsService");
            Method method = clazz.getMethod("onFirebaseTokenRefresh", String.class);
            method.invoke(null, token);
        }
        catch (Exception ignored)
        {

        }
    }

    protected void onDeeplink(Intent intent)
    {
        // Only view intents carry links; other intents leave the stored value unchanged.
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            String str = intent.getDataString();
            Log.d("DEEPLINK", "onDeeplink " + str);
            // Stored in every case, so a later OnPMReadyEvent call sends the latest link again.
            DeepLinkValue = str;
            if (PMReady) {
                try {
                    UnityPlayer.UnitySendMessage(gameObjectDL, deeplinkMethodDL, DeepLinkValue);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d(TAG, "Exception " + deeplinkMethodDL + " onDeeplink");
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links that arrive while the activity is already running come through here rather than
        // onCreate.
        onDeeplink(intent);
    }
}
