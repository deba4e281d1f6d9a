package jp.valdefen.syateki;

import android.app.Activity;

/**
 * Static bridge so code without the activity can reach it; init must run first.
 */
public class SyatekiHelper {
    private static Activity activity;

    public static void init(final Activity iActivity) {
        // Held statically until init is called again.
        activity = iActivity;
    }
}
