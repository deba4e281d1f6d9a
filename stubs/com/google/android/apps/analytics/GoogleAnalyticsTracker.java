/*
 * Stand-in for the analytics service's tracker: hits are queued and dispatch logs them (tag
 * "GoogleAnalyticsTracker") instead of sending them; no network.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    private final ArrayList<String> mHits = new ArrayList<String>();
    private final TreeMap<Integer, String> mCustomVars = new TreeMap<Integer, String>();
    private String mAccount;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * dispatchPeriod is ignored, so hits leave only through dispatch; the real tracker also
     * dispatches itself every dispatchPeriod seconds when positive.
     */
    public void startNewSession(String account, int dispatchPeriod, Context context) {
        mAccount = account;
        mHits.clear();
        mCustomVars.clear();
    }

    public boolean setCustomVar(int index, String name, String value) {
        mCustomVars.put(index, name + "=" + value);
        return true;
    }

    public void trackPageView(String page) {
        mHits.add(page);
    }

    public boolean dispatch() {
        for (String hit : mHits) {
            Log.i("GoogleAnalyticsTracker", mAccount + " " + hit + " " + mCustomVars.values());
        }
        mHits.clear();
        return true;
    }

    public void stopSession() {
        mAccount = null;
    }
}
