/*
 * Stand-in for the ThinkingData analytics SDK and its server, which can't be had here. Nothing is
 * sent: every event and user operation is kept in order, with the distinct ID and the super
 * properties merged in, and logged as one JSON line under the tag "ThinkingAnalyticsSDK".
 */
package com.thinking.analyselibrary;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public enum AutoTrackEventType { APP_START, APP_END }

    public enum ThinkingdataNetworkType { NETWORKTYPE_ALL }

    private final String appId;
    private final List<JSONObject> records = new ArrayList<>();
    private final Map<String, Long> eventStarts = new HashMap<>();
    /**
     * Kept in memory only, so super properties end with the process, unlike the real SDK, which
     * saves them across launches.
     */
    private JSONObject superProperties = new JSONObject();
    /**
     * A new random ID for each process; the real SDK keeps its distinct ID across launches.
     */
    private String distinctId = UUID.randomUUID().toString();

    private ThinkingAnalyticsSDK(String appId) {
        this.appId = appId;
    }

    /** One instance per app ID. */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        // The context and server URL are not used, as nothing is sent; the real SDK reports events
        // to that URL.
        ThinkingAnalyticsSDK instance = instances.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(appId);
            instances.put(appId, instance);
        }
        return instance;
    }

    /** What reached the SDK, oldest first. */
    public List<JSONObject> getRecords() {
        return records;
    }

    /** The app is running when this is called, so APP_START is tracked at once. */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        // APP_END is accepted but never tracked here; the real SDK sends ta_app_end when the app
        // goes to the background.
        if (eventTypes.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start");
        }
    }

    /** Nothing is sent, so the network type changes nothing. */
    public void setNetworkType(ThinkingdataNetworkType type) {
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public void logout() {
        record("logout", null, new JSONObject());
    }

    public void timeEvent(String eventName) {
        eventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    public void track(String eventName) {
        track(eventName, new JSONObject());
    }

    /** Super properties go in first, so the event's own properties win; a timed event gets #duration in seconds. */
    public void track(String eventName, JSONObject properties) {
        JSONObject all = merged(superProperties, properties);
        Long start = eventStarts.remove(eventName);
        if (start != null) {
            put(all, "#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        }
        record("track", eventName, all);
    }

    public void user_set(JSONObject properties) {
        record("user_set", null, merged(properties));
    }

    public void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, merged(properties));
    }

    public void user_add(JSONObject properties) {
        record("user_add", null, merged(properties));
    }

    public void user_add(String propertyName, Number value) {
        JSONObject properties = new JSONObject();
        put(properties, propertyName, value);
        record("user_add", null, properties);
    }

    public void user_delete() {
        record("user_del", null, new JSONObject());
    }

    public void setSuperProperties(JSONObject properties) {
        superProperties = merged(superProperties, properties);
    }

    public void unsetSuperProperty(String name) {
        superProperties.remove(name);
    }

    public void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    public JSONObject getSuperProperties() {
        return merged(superProperties);
    }

    private void record(String type, String eventName, JSONObject properties) {
        JSONObject record = new JSONObject();
        put(record, "#type", type);
        put(record, "#event_name", eventName);
        put(record, "#distinct_id", distinctId);
        put(record, "#app_id", appId);
        put(record, "properties", properties);
        records.add(record);
        Log.i(TAG, record.toString());
    }

    private static JSONObject merged(JSONObject... parts) {
        JSONObject result = new JSONObject();
        for (JSONObject part : parts) {
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(result, key, part.opt(key));
            }
        }
        return result;
    }

    private static void put(JSONObject into, String key, Object value) {
        try {
            into.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
