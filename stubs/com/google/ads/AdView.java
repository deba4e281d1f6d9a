/*
 * Stand-in for the ad service's banner view: shows a plain coloured banner and logs each request.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real view, nothing is fetched.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.rgb(0xF0, 0xA0, 0x00));
        Log.i("AdView", "loadAd " + request);
    }
}
