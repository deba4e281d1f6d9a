/*
 * Reads and writes two settings in the default shared preferences of the context given at
 * construction: whether the banner ad is shown, and the last stored version code. Each call opens
 * the preferences again, and each setter commits at once, so the values survive restarts.
 */
package jp.valdefen.syateki;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {

    private static final String SETTING_KEY_ENABLE_AD_VIEW = "enableAdView";
    private static final String SETTING_KEY_LAST_VERSION_CODE = "lastVersionCode";
    private Context context;

    public Config(final Context iContext) {
        context = iContext;
    }

    public boolean getEnableAdView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so ads show until a purchase turns them off.
        return prefs.getBoolean(SETTING_KEY_ENABLE_AD_VIEW, true);
    }

    public void setEnableAdView(boolean iEnableAdView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(SETTING_KEY_ENABLE_AD_VIEW, iEnableAdView).commit();
    }
    
    public int getLastVersionCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no code was ever stored; SyatekiActivity then restores purchases in onStart.
        return prefs.getInt(SETTING_KEY_LAST_VERSION_CODE, 0);
    }

    public void setLastVersionCode(int iVersionCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(SETTING_KEY_LAST_VERSION_CODE, iVersionCode).commit();
    }
}
