/*
 * Wraps the ThinkingAnalytics SDK behind methods that take plain strings, so callers pass event
 * names and JSON text instead of SDK objects. init stores the activity and the SDK instance in
 * static fields that every wrapper object reads, so it must run before any other call. Most
 * methods return silently while the instance is unset or an argument is null. The JSON-taking
 * methods parse the text with JSONObject and, when parsing fails, print the stack trace and drop
 * the call.
 */
package com.dalrenex.game.libtkgame;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TGAnalytics {

    /**
     * Shared by all wrapper objects; it stays null until init runs, which is the case the null
     * guards below test for.
     */
    public static ThinkingAnalyticsSDK instance;
    public static Activity mContext;
    /**
     * Turns on automatic tracking of app start and app end only, and lets the SDK upload data on
     * any network type.
     */
    public static void init(Activity context,String appId,String url){
        Log.i("Unity","init:" +appId +" url:"+url);
        mContext = context;
        instance = ThinkingAnalyticsSDK.sharedInstance(context, appId, url);

        List<ThinkingAnalyticsSDK.AutoTrackEventType> events = new ArrayList<>();
        events.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        events.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        instance.enableAutoTrack(events);

        instance.setNetworkType(ThinkingAnalyticsSDK.ThinkingdataNetworkType.NETWORKTYPE_ALL);
    }

    public String getDeviceId(){
        // Reads the platform ANDROID_ID; mContext is not null-checked, so calling this before init
        // throws a NullPointerException.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("Unity","deviceId："+deviceId);
        return deviceId;
    }

    public String getDistinctId(){
        // Unlike most methods here, this does not check instance, so it also needs init to have
        // run first.
        String distinctId = instance.getDistinctId();
        Log.i("Unity","distinctId："+distinctId);
        return distinctId;
    }

    public void track(String event,String properties){
        Log.i("Unity","track:" + event +" properties:" + properties);

        if(instance == null || event == null || properties == null){
            return;
        }
        try {
            // For example, the text {"level":3} becomes a one-key object, while text that is not a
            // JSON object throws and the event is never sent.
            JSONObject p = new JSONObject(properties);
            instance.track(event,p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void track(String event){
        if(instance == null || event == null){
            return;
        }
        instance.track(event);
    }
    public void timeEvent(String event){
        if(instance == null || event == null){
            return;
        }
        instance.timeEvent(event);
    }
    public void logout(){
        if(instance == null){
            return;
        }
        instance.logout();
    }
    public void identify(String distinctId){
        if(instance == null || distinctId == null){
            return;
        }
        instance.identify(distinctId);
    }
    public void user_set(String properties){
        if(instance == null || properties == null){
            return;
        }
        try {
            JSONObject p = new JSONObject(properties);
            instance.user_set(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void user_setOnce(String properties){
        if(instance == null || properties == null){
            return;
        }
        try {
            JSONObject p = new JSONObject(properties);
            instance.user_setOnce(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void user_add(String properties){
        if(instance == null || properties == null){
            return;
        }
        try {
            JSONObject p = new JSONObject(properties);
            instance.user_add(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one property name and an amount rather than JSON text, so there is no parsing step and
     * no JSONException to catch.
     */
    public void user_add(String properties,double value){
        if(instance == null){
            return;
        }

        instance.user_add(properties,value);
    }
    public void user_delete(){
        if(instance == null){
            return;
        }
        instance.user_delete();
    }
    public void setSuperProperties(String superProperties){
        if(instance == null || superProperties == null){
            return;
        }
        try {
            JSONObject p = new JSONObject(superProperties);
            instance.setSuperProperties(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void unsetSuperProperty(String superPropertyName){
        if(instance == null || superPropertyName == null){
            return;
        }
        instance.unsetSuperProperty(superPropertyName);
    }
    public void clearSuperProperties(){
        if(instance == null){
            return;
        }
        instance.clearSuperProperties();
    }

    public String getSuperProperties(){
        if(instance == null ){
            // Returns the text of an empty JSON object rather than null, so callers can parse the
            // result even before init.
            return "{}";
        }
        JSONObject p = instance.getSuperProperties();
        return p.toString();
    }
}
