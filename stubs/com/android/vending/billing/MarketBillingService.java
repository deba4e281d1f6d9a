/*
 * Stand-in for the Android Market's billing service: it keeps the orders asked of it and answers
 * by reply and by broadcast. Orders stay unpaid; only a test's own call to setPaying(true) makes
 * it report them PURCHASED. It has no signing key, so it signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.Consts.PurchaseState;

public class MarketBillingService extends IMarketBillingService.Stub {
    private final Context mContext;
    private final ArrayList<JSONObject> mOrders = new ArrayList<JSONObject>();
    private long mNextRequestId = 1;
    private boolean mPaying;

    public MarketBillingService(Context context) {
        mContext = context;
    }

    /** Tests only: requested orders are paid from now on. */
    public void setPaying(boolean paying) {
        mPaying = paying;
    }

    /** Tests only: refunds the product's paid orders. */
    public void refund(String productId) throws JSONException {
        JSONArray refunded = new JSONArray();
        for (JSONObject order : mOrders) {
            if (order.getString("productId").equals(productId)) {
                refunded.put(order.put("purchaseState", PurchaseState.REFUNDED.ordinal()));
            }
        }
        sendOrders(refunded);
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        String itemId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
        long requestId = mNextRequestId++;
        Bundle response = new Bundle();
        // The response code is always 0, RESULT_OK, for every method here; the market's service
        // returns the actual result, other codes included.
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        if ("REQUEST_PURCHASE".equals(method)) {
            Intent checkout = new Intent("com.android.vending.billing.CHECKOUT");
            response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
                    PendingIntent.getActivity(mContext, (int) requestId, checkout, 0));
            sendResponseCode(requestId);
            if (mPaying) {
                try {
                    JSONObject order = new JSONObject().put("orderId", "" + requestId)
                            .put("productId", itemId)
                            .put("purchaseState", PurchaseState.PURCHASED.ordinal())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("developerPayload",
                                    request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
                    mOrders.add(order);
                    // The order goes straight out as PURCHASE_STATE_CHANGED. The market's service
                    // first broadcasts IN_APP_NOTIFY and sends purchase data only on a
                    // GET_PURCHASE_INFORMATION request.
                    sendOrders(new JSONArray().put(order));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            sendOrders(new JSONArray(mOrders));
            sendResponseCode(requestId);
        }
        return response;
    }

    private void sendResponseCode(long requestId) {
        mContext.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId)
                .putExtra(Consts.INAPP_RESPONSE_CODE, 0));
    }

    private void sendOrders(JSONArray orders) {
        if (orders.length() > 0) {
            mContext.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                    .putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":" + orders + "}"));
        }
    }
}
