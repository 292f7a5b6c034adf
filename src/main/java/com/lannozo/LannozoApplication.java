package com.lannozo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LannozoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Looked up by name so the app still starts when this SDK is not packaged.
            Class<?> clazz = Class.forName("com.millennialmedia.MMSDK");

            Method method = clazz.getMethod("initialize", Application.class);
            method.invoke(null, this);

        } catch (Exception e) {
            // Only the SDK's own exception is logged; a missing class or any other failure passes
            // silently. The reflective call wraps what initialize throws, so the cause is checked.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if(cause.getClass().getName().equals("com.millennialmedia.MMException")) {
                Log.e("AOLUnityPlugin", "AOL init ERROR " + cause.toString());
            }
        }
    }

    // Provides support for using MultiDex when an Application class is used

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        try {
            // Optional too; startup continues if the library is absent.
            Class<?> clazz = Class.forName("android.support.multidex.MultiDex");
            Method method = clazz.getMethod("install", Context.class);
            method.invoke(null, this);
        } catch (Exception ignored) {
        }
    }
}
