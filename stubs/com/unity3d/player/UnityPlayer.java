/*
 * Stand-in for the Unity engine's player view: a plain coloured FrameLayout, no game runs in it.
 * Messages sent to the game are logged under the tag "Unity".
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x50, 0x30));
    }

    public static void UnitySendMessage(String object, String method, String argument) {
        Log.i("Unity", object + "." + method + "(" + argument + ")");
    }

    public Bundle getSettings() {
        return new Bundle();
    }

    /**
     * Does nothing here, unlike Unity's player, which starts the engine.
     */
    public void init(int glesMode, boolean translucent) {
    }

    public View getView() {
        return this;
    }

    public void resume() {
    }

    public void pause() {
        Log.i("Unity", "pause");
    }

    public void configurationChanged(Configuration newConfig) {
    }

    // The game takes BACK for itself.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
