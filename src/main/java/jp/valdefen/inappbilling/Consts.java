/*
 * Holds the keys and action names of the market's billing API, and enums whose int codes are read
 * back by position.
 */
package jp.valdefen.inappbilling;

/**
 * Names and codes of the market's in-app billing API (version 2), shared by BillingService and
 * the market.
 */
public class Consts {
    /** In the order of their int values, as are the purchase states. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps a code to the constant at that position, so 0 gives RESULT_OK and 3 gives
         * RESULT_BILLING_UNAVAILABLE; anything below 0 or above 6 gives RESULT_ERROR. Reordering
         * the constants changes this mapping.
         */
        public static ResponseCode valueOf(int index) {
            return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Has no range check: 0 to 2 give the three states, and any other index throws
         * ArrayIndexOutOfBoundsException. PurchaseDatabase stores ordinal(), so this order also
         * fixes what the stored rows mean.
         */
        public static PurchaseState valueOf(int index) {
            return values()[index];
        }
    }

    public static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE_NAME = "com.android.vending";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Extras of the broadcasts that BillingService's receiver reads.
     */
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";

    /**
     * Keys of the request bundle that BillingRequest.run builds.
     */
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    /**
     * Keys of the reply bundle that sendBillingRequest returns.
     */
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
