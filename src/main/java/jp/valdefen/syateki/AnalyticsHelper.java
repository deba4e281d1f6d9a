/*
 * Wraps one shared analytics tracker in static methods, so any class can log page views. Call init
 * first: it starts the session and reads the app's version name. On first run it also logs an
 * install page view and saves a yyMMdd install date, which is sent as custom variable 1. The
 * tracker, the version and the saved date are shared by all later calls.
 */
package jp.valdefen.syateki;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalyticsHelper
{
	private static final String SETTING_KEY_INSTALL_DATE = "install";
	private static final String uacode = "UA-XXXXXXX-X";
	private static final String appid = "jp.valdefen.syateki";
	private static GoogleAnalyticsTracker tracker;
	private static String version;

	public static void init(final Activity iActivity)
	{
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(uacode, 300, iActivity);
	
		// バージョン
		version = "";
		try {
			version = iActivity.getPackageManager().getPackageInfo(appid,
					PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// インストール日時
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(iActivity.getApplicationContext());
			String installDate = prefs.getString(SETTING_KEY_INSTALL_DATE, "");
			if (installDate == "") {
				trackPageView("/install");
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.JAPAN);
				installDate = df.format(new Date());
				prefs.edit().putString(SETTING_KEY_INSTALL_DATE, installDate).commit();
			}
			tracker.setCustomVar(1, "installDate", installDate);
		} catch (Exception e) {
		}
	}

	public static void trackPageView(String ipageName)
	{
		// Each path gets "/a/" plus the version, so counts split by release. For example "/start"
		// with version "1.2" is sent as "/start/a/1.2", or as "/start/a/" if the version lookup
		// failed.
		tracker.trackPageView(ipageName + "/a/" + version);
	}
	
	public static void dispatch()
	{
		tracker.dispatch();
	}
	
	public static void stopSession()
	{
		tracker.stopSession();
	}
}
