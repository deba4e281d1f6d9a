/*
 * Sends billing requests to the market's IMarketBillingService and routes its answers to
 * ResponseHandler. Each request is added to mPendingRequests, the service is bound if needed, and
 * the queue is drained in order once mService is set. A request whose reply carries a REQUEST_ID
 * waits in mSentRequests until a RESPONSE_CODE broadcast with that id arrives.
 * PURCHASE_STATE_CHANGED broadcasts are parsed as JSON orders, and each order is passed on to
 * ResponseHandler.purchaseResponse. setContext has to run before any request, since binding, the
 * package name and the receiver all use mContext.
 */
package jp.valdefen.inappbilling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;

/**
 * Talks to the market's billing service: requests wait until the service is bound, and the
 * market's answers come back as broadcasts to the receiver registered in setContext.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";
    /**
     * Null until onServiceConnected, and null again after a disconnect or a failed call;
     * runOrQueue binds again whenever it is null.
     */
    private IMarketBillingService mService;
    private Context mContext;
    /**
     * Requests not yet sent, in the order they arrived; runPendingRequests takes them from the
     * head.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /** Sent requests by their REQUEST_ID, until the market's response code answers them. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * One call of sendBillingRequest. run builds the bundle every request shares and addParams
     * adds a subclass's keys. responseReceived handles the synchronous reply, and
     * responseCodeReceived takes the final code, whether it comes from the broadcast or from a
     * failed send. As an inner class it reads mService and mContext of its BillingService.
     */
    abstract class BillingRequest {
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        /** Sends the request; without the market it is answered RESULT_SERVICE_UNAVAILABLE. */
        void run() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            try {
                if (mService == null) {
                    // A missing binder becomes a RemoteException, so the unbound case takes the
                    // same path as a failed call.
                    throw new RemoteException("market not bound");
                }
                responseReceived(mService.sendBillingRequest(request));
            } catch (RemoteException e) {
                Log.w(TAG, mMethod + ": " + e.getMessage());
                // Dropping the binder makes the next runOrQueue bind again instead of reusing one
                // that has failed.
                mService = null;
                responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }

        void addParams(Bundle request) {
        }

        /** The market's reply; the response code comes later, by broadcast. */
        void responseReceived(Bundle response) {
            // The request stays here until the receiver removes it; a reply without REQUEST_ID is
            // stored under 0, the Bundle default.
            mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
        }

        abstract void responseCodeReceived(ResponseCode responseCode);
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            super("REQUEST_PURCHASE");
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseReceived(Bundle response) {
            super.responseReceived(response);
            // Checkout is opened from the synchronous reply; the response code for this purchase
            // arrives later through mReceiver.
            ResponseHandler.buyPageIntentResponse(
                    (PendingIntent) response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT));
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super("RESTORE_TRANSACTIONS");
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Handles the two actions registered in setContext. A response code reaches only a request
     * still in mSentRequests, and removing it there means each request is answered at most once.
     * An id that is missing (read as -1) or unknown is dropped. A missing code extra reads as
     * RESULT_ERROR's ordinal, 6, and ResponseCode.valueOf maps 0 to RESULT_OK and 2 to
     * RESULT_SERVICE_UNAVAILABLE.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                BillingRequest request =
                        mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null) {
                    request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
                            Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
                }
            } else {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
        }
    };

    public void setContext(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);
    }

    public void checkBillingSupported() {
        // Its reply already carries the code, so it is answered from responseReceived without
        // calling super and never enters mSentRequests. A failed send reaches
        // checkBillingSupportedResponse as false.
        runOrQueue(new BillingRequest("CHECK_BILLING_SUPPORTED") {
            @Override
            void responseReceived(Bundle response) {
                responseCodeReceived(ResponseCode.valueOf(
                        response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            }

            @Override
            void responseCodeReceived(ResponseCode responseCode) {
                ResponseHandler.checkBillingSupportedResponse(
                        responseCode == ResponseCode.RESULT_OK);
            }
        });
    }

    public void requestPurchase(String productId, String developerPayload) {
        runOrQueue(new RequestPurchase(productId, developerPayload));
    }

    public void restoreTransactions() {
        runOrQueue(new RestoreTransactions());
    }

    private void runOrQueue(BillingRequest request) {
        // Even a request that can run at once goes through the queue, so it is sent after any
        // requests still waiting.
        mPendingRequests.add(request);
        // Runs at once when bound; where binding fails, the queue is answered unavailable.
        if (mService != null || !mContext.bindService(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION)
                        .setPackage(Consts.MARKET_PACKAGE_NAME), this, Context.BIND_AUTO_CREATE)) {
            runPendingRequests();
        }
    }

    private void runPendingRequests() {
        BillingRequest request;
        while ((request = mPendingRequests.poll()) != null) {
            request.run();
        }
    }

    private void purchaseStateChanged(String signedData) {
        try {
            // The signed data must be an object whose orders array gives purchaseState, productId,
            // orderId and purchaseTime for each order; a missing developerPayload is passed on as
            // null. A JSONException stops the loop at the faulty order, after the orders before it
            // have already been stored and reported.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                ResponseHandler.purchaseResponse(mContext,
                        PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getString("orderId"),
                        order.getLong("purchaseTime"), order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad purchase data: " + e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Requests queued while the binding was under way are sent now.
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
