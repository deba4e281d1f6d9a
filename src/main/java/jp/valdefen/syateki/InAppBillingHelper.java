/*
 * Holds the billing service and a handler so static callers can start the billing-support check on
 * the handler's thread. Call init first, on a thread with a looper, because the handler binds to
 * that thread.
 */
package jp.valdefen.syateki;

import android.os.Handler;
import android.util.Log;

import jp.valdefen.inappbilling.BillingService;

public class InAppBillingHelper {
    private static BillingService billingService;
    private static Handler handler;

    public static void init(final BillingService iBillingService) {
        billingService = iBillingService;
        handler = new Handler();
    }

    public static void showItemList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                billingService.checkBillingSupported();
                Log.i("InAppbillingHelper", "showItemList");
            }
        });
    }
}
