/*
 * Gives an activity the billing callbacks that ResponseHandler calls. Checkout is started from the
 * wrapped activity. Purchase state changes are posted to the handler, so onPurchaseStateChange
 * runs on its thread, while the other three callbacks run on whatever thread ResponseHandler calls
 * from.
 */
package jp.valdefen.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * The billing callbacks of an activity, registered with ResponseHandler; it opens the market's
 * checkout page from that activity.
 */
public abstract class PurchaseObserver {
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode);

    void startBuyPageActivity(PendingIntent pendingIntent) {
        try {
            // The empty Intent fills in nothing, and the zero masks and flags change nothing. A
            // failure is only logged, so the caller never learns that checkout did not start.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("PurchaseObserver", "checkout page not started: " + e);
        }
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // The arguments are captured as finals, and the callback runs later, when the handler's
        // looper reaches it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }
}
