/*
 * Static methods hand each answer to the observer held in sPurchaseObserver. register must run
 * before the first answer arrives, and a later register replaces the earlier observer.
 */
package jp.valdefen.inappbilling;

import android.app.PendingIntent;
import android.content.Context;

import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * Passes the market's answers from BillingService to the one observer, registered on start;
 * purchase state changes are stored in PurchaseDatabase first.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static void checkBillingSupportedResponse(boolean supported) {
        sPurchaseObserver.onBillingSupported(supported);
    }

    public static void buyPageIntentResponse(PendingIntent pendingIntent) {
        sPurchaseObserver.startBuyPageActivity(pendingIntent);
    }

    public static void purchaseResponse(Context context, PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
        // A database is opened and closed for each order, so no connection is held between
        // broadcasts.
        PurchaseDatabase db = new PurchaseDatabase(context);
        // The quantity is the count after this order is stored: for example, 0 once a product's
        // only order is reported REFUNDED.
        int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime,
                developerPayload);
        db.close();
        // Only this callback goes through the observer's handler; the others run on the caller's
        // thread.
        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity,
                purchaseTime, developerPayload);
    }

    public static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }

    public static void responseCodeReceived(RestoreTransactions request,
            ResponseCode responseCode) {
        sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
    }
}
