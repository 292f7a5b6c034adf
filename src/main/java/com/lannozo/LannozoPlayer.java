/*
 * Declares the game's player view as a UnityPlayer subclass that only passes its context on.
 */
package com.lannozo;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The game's player view, built from the activity that shows it.
 */
public class LannozoPlayer extends UnityPlayer {
    public LannozoPlayer(Context context) {
        super(context);
    }
}
