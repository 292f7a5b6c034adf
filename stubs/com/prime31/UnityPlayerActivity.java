/*
 * Stand-in for the prime31 plug-in's base activity (com.prime31.UnityPlayerActivity): an Activity
 * that holds the Unity player view. It overrides nothing.
 */
package com.prime31;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
}
