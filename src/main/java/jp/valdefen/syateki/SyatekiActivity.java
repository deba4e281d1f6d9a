/*
 * Hosts the Unity game view, a banner ad and in-app billing in one activity. onCreate builds the
 * views, the billing service, the purchase observer and the helpers. onStart registers the
 * observer, restores purchases when no version code is stored, and shows or hides the banner from
 * enableAdView, which onStop writes back to Config. When billing is supported, the observer opens
 * PurchaseActivity; onActivityResult requests the chosen item, and onPurchaseStateChange then
 * either hides ads or passes the item to Unity. A screen wake lock is held while the activity is
 * in the foreground.
 */
package jp.valdefen.syateki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.EnumMap;
import java.util.HashMap;

import jp.valdefen.inappbilling.BillingService;
import jp.valdefen.inappbilling.BillingService.RequestPurchase;
import jp.valdefen.inappbilling.BillingService.RestoreTransactions;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.Consts.ResponseCode;
import jp.valdefen.inappbilling.PurchaseActivity;
import jp.valdefen.inappbilling.PurchaseDatabase;
import jp.valdefen.inappbilling.PurchaseObserver;
import jp.valdefen.inappbilling.ResponseHandler;

public class SyatekiActivity extends Activity {
    private static final String TAG = "SyatekiActivity";
    /**
     * Request code that ties the PurchaseActivity result back to onActivityResult.
     */
    public static final int REQUEST_SHOW_ITEM_LIST = 10;
    private BillingService billingService;
    private ValdefenPurchaseObserver purchaseObserver;
    private UnityPlayer mUnityPlayer;
    private PowerManager.WakeLock mWakeLock;
    private Handler handler = new Handler();
    private AdView mAdView;
    /**
     * Tracks whether the ads remover is active. It is loaded from Config in onCreate, changed by
     * the observer and saved back in onStop.
     */
    private boolean enableAdView = true;
    private TextView purchaseStatusText;
    private Config config;
    /**
     * Start time of a menu-key press being timed; 0 means none. It is static, so it outlives a
     * single activity instance.
     */
    private static long timer = 0;
    /**
     * Milliseconds a menu key must stay down before onKeyDown starts consuming its repeats.
     */
    private static final long LONG_PRESS_TIME = 200;

    private static final int MENU_ID_APP_END = 1;

    private enum EOptionsMenu {
        QUIT,
    };
    /**
     * Lookup tables for the options menu: enum to item id, enum to icon, and, below, id back to
     * enum for onOptionsItemSelected.
     */
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID =
            new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON =
            new EnumMap<EOptionsMenu, Integer>(EOptionsMenu.class);
    private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE =
            new HashMap<Integer, EOptionsMenu>();
    static {
        // Ids count up from 0 because each id also indexes the OptionsMenuLabels array, so QUIT
        // gets id 0 and label 0.
        int aCurrentID = 0;
        OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, aCurrentID++);
        OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT,
                android.R.drawable.ic_menu_close_clear_cancel);
        // Every enum value must get an id and an icon above, or onCreateOptionsMenu fails when
        // unboxing a null id.
        for (EOptionsMenu aOptionsMenu : EOptionsMenu.values()) {
            OPTIONS_MENU_VALUE.put(OPTIONS_MENU_ID.get(aOptionsMenu),
                    aOptionsMenu);
        }
    }
    /**
     * Receives billing callbacks through the activity's handler. It opens a PurchaseDatabase used
     * to count purchases by developer payload.
     */
    private class ValdefenPurchaseObserver extends PurchaseObserver {
        private PurchaseDatabase mDb;

        public ValdefenPurchaseObserver(Handler handler) {
            super(SyatekiActivity.this, handler);
            mDb = new PurchaseDatabase(SyatekiActivity.this);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            if (supported) {
                Intent intent = new Intent(SyatekiActivity.this, PurchaseActivity.class);
                // The result comes back to onActivityResult under REQUEST_SHOW_ITEM_LIST.
                startActivityForResult(intent, REQUEST_SHOW_ITEM_LIST);
            } else {
                new AlertDialog.Builder(SyatekiActivity.this)
                        .setTitle(R.string.dialog_title_warning)
                        .setMessage(R.string.dialog_message_unsupport_billing)
                        .setPositiveButton(R.string.dialog_button_ok, null)
                        .create()
                        .show();
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {

            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // The status text shown after a sent request is hidden on any state change, purchased
            // or not.
            hidePurchaseStatusText();

            if (purchaseState.equals(PurchaseState.PURCHASED)) {
                // The ads remover only toggles the banner. The page view is logged only while ads
                // are still enabled, so a later delivery of the same purchase is not counted
                // again.
                if (itemId.equals("jp.valdefen.syateki.adsremover")) {
                    if (config.getEnableAdView()) {
                        AnalyticsHelper.trackPageView("/buy/" + itemId);
                    }
                    enabledAd(false);
                    config.setEnableAdView(false);
                } else {
                    AnalyticsHelper.trackPageView("/buy/" + itemId);
                    // Unity receives the bare item name, e.g. "jp.valdefen.syateki.coin5" becomes
                    // "coin5".
                    String itemName = itemId.replace("jp.valdefen.syateki.", "");
                    UnityPlayer.UnitySendMessage("ShoppingMall", "addItem", itemName);
                }
            } else {
                // Any state other than PURCHASED for the ads remover shows the banner again; the
                // saved setting follows when onStop writes enableAdView back.
                if (itemId.equals("jp.valdefen.syateki.adsremover")) {
                    enabledAd(true);
                }
            }
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
            Log.d(TAG, "payload: " + request.mDeveloperPayload + ": " + request.mProductId + ": "
                    + responseCode);
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
                // The payload is the request time from onActivityResult. A positive count means
                // the purchase state has already arrived, so the waiting text is hidden. Otherwise
                // the text stays visible until onPurchaseStateChange hides it.
                int num = mDb.queryPurchasedItemsByDeveloperPayload(request.mDeveloperPayload);
                if (num > 0) {
                    hidePurchaseStatusText();
                } else {
                    purchaseStatusText.setVisibility(View.VISIBLE);
                }
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
            } else if (responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                Log.i(TAG, "service unavailable");
            } else {
                Log.i(TAG, "purchase failed");
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }

        private void enabledAd(final boolean enabled) {
            // The flag changes now. The view update is posted to the handler created with the
            // activity, so it runs on the main thread.
            enableAdView = enabled;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        mAdView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the banner's space in the layout.
                        mAdView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        
        private void hidePurchaseStatusText() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "purchaseStatusText has gone");
                    purchaseStatusText.setVisibility(View.GONE);
                }
            });            
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.main);

        config = new Config(getApplicationContext());
        PowerManager aPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = aPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);
        mUnityPlayer = new UnityPlayer(this);
        // Uses the GLES mode saved in Unity's settings, or 1 when none is stored.
        int aGLESMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(aGLESMode, false);
        FrameLayout aUnityLayout = (FrameLayout) findViewById(R.id.UnityLayout);
        aUnityLayout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        purchaseObserver = new ValdefenPurchaseObserver(handler);
        billingService = new BillingService();
        // The context is set before InAppBillingHelper.init hands the service to static callers.
        billingService.setContext(this);

        InAppBillingHelper.init(billingService);
        
        // Banner
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest();
        // The ad is requested even if ads were removed, because enableAdView is read only
        // afterwards. onStart then either reloads or hides the banner.
        mAdView.loadAd(adRequest);
        enableAdView = config.getEnableAdView();

        purchaseStatusText = (TextView) findViewById(R.id.text_purchase_status);
        // Hidden until a sent purchase request is still waiting for its result.
        purchaseStatusText.setVisibility(View.GONE);

        // analytics
        AnalyticsHelper.init(this);

        // 初期化
        SyatekiHelper.init(this);
    }

    @Override
    protected void onDestroy() {
        // Releases nothing if onPause or onStop already released the lock.
        ReleaseWakeLock();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        // Acquired in both onStart and onResume; the lock is not counted, so one release frees it.
        AcquireWakeLock();
    }

    @Override
    protected void onPause() {
        // Sends queued analytics events on every pause.
        AnalyticsHelper.dispatch();
        ReleaseWakeLock();
        mUnityPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.resume();
        AcquireWakeLock();
        ResponseHandler.register(purchaseObserver);
        // A stored version code of 0 means none was saved, so purchases are restored from the
        // billing service.
        if (config.getLastVersionCode() == 0) {
            billingService.restoreTransactions();
        }
        // Reloads the banner on each start when ads are enabled. Otherwise it hides the banner,
        // since onCreate loaded it either way.
        if (enableAdView) {
            AdRequest adRequest = new AdRequest();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.INVISIBLE);
        }
        AnalyticsHelper.trackPageView("/start");
        AnalyticsHelper.dispatch();
    }

    @Override
    protected void onStop() {
        ReleaseWakeLock();
        mUnityPlayer.pause();
        // Saves the flag, including changes made by purchase callbacks since onCreate.
        config.setEnableAdView(enableAdView);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back goes to Unity so the game decides what it means.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = mUnityPlayer.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The first menu-key event stores the time. A later event more than 200 ms after the
            // stored time returns true, which consumes it, while a quicker one restarts the timer.
            // Example: events at t=0, 150 and 400 store 0, then 150, then 400-150=250 > 200, so
            // the third is consumed. onKeyUp resets the timer to 0.
            if (timer == 0) {
                timer = System.currentTimeMillis();
            }
            else if ((System.currentTimeMillis() - timer) > LONG_PRESS_TIME) {
                ret = true;
            }
            else {
                timer = System.currentTimeMillis();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            timer = 0;
        }
        // Only Back key-ups go to Unity, matching onKeyDown.
        return keyCode == KeyEvent.KEYCODE_BACK ? mUnityPlayer.onKeyUp(keyCode, event) : super
                .onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu iMenu) {
        String[] aOptionsMenuLabels = getResources().getStringArray(
                R.array.OptionsMenuLabels);
        MenuItem aMenuItem;
        for (EOptionsMenu aOptionsMenu : EOptionsMenu.values()) {
            int aID = OPTIONS_MENU_ID.get(aOptionsMenu);
            // The label index equals the item id, so ids must stay within the OptionsMenuLabels
            // array.
            aMenuItem = iMenu.add(Menu.NONE, aID, Menu.NONE,
                    aOptionsMenuLabels[aID]);
            aMenuItem.setIcon(OPTIONS_MENU_ICON.get(aOptionsMenu));
        }
        return super.onCreateOptionsMenu(iMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem iItem) {
        int aID = iItem.getItemId();
        boolean aResult;
        // Ids not in the table fall through to the default handling.
        if (OPTIONS_MENU_VALUE.containsKey(aID)) {
            aResult = true;
            switch (OPTIONS_MENU_VALUE.get(aID)) {
                case QUIT:
                    super.finish();
                    break;
                default:
                    break;
            }
        } else {
            aResult = super.onOptionsItemSelected(iItem);
        }
        return aResult;
    }

    /**
     * Does nothing if onCreate has not created the lock.
     */
    public void AcquireWakeLock() {
        if (mWakeLock != null)
            mWakeLock.acquire();
    }

    /**
     * Returns true only when a held lock was released, so only the first of the calls from
     * onPause, onStop and onDestroy releases it.
     */
    public boolean ReleaseWakeLock() {
        boolean aReleased = false;
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            aReleased = true;
        }
        return aReleased;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from PurchaseActivity starts a purchase; a cancelled list does nothing.
        if (requestCode == REQUEST_SHOW_ITEM_LIST) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "BILLING_START:" + data.getStringExtra("itemId"));
                String itemId = data.getStringExtra("itemId");
                // The current time in milliseconds becomes the developer payload, which
                // onRequestPurchaseResponse uses to look up the purchase in the database.
                billingService.requestPurchase(itemId, String.valueOf(System.currentTimeMillis()));
            }
        }

    }
}
