/*
 * Drives SyatekiActivity under Robolectric against a MarketBillingService and checks the results
 * through log messages under the tracker and Unity tags, view visibility, default shared
 * preferences, Config and the purchase database. Each test gets its own instance and so its own
 * market, which keeps its orders across relaunches within that test. launch binds the market and
 * idles the main looper, openShop asks for the shop and returns the activity it started, and buy
 * feeds a chosen item back as the shop's result.
 */
package jp.valdefen.syateki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import jp.valdefen.inappbilling.Consts;
import jp.valdefen.inappbilling.Consts.PurchaseState;
import jp.valdefen.inappbilling.PurchaseActivity;
import jp.valdefen.inappbilling.PurchaseDatabase;

@RunWith(RobolectricTestRunner.class)
public class SyatekiActivityTest {
    private static final String TRACKER = "GoogleAnalyticsTracker";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Relaunches within one test bind this same object again, so orders paid before a relaunch are
     * still held.
     */
    private final MarketBillingService market = new MarketBillingService(app);

    /** As the start example does. */
    private ActivityController<SyatekiActivity> launch() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        ActivityController<SyatekiActivity> controller =
                Robolectric.buildActivity(SyatekiActivity.class).create().start().resume();
        // Runs the binding, the broadcasts and anything else posted, so the launch is settled
        // before any assertion.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String text) {
        // True if any message logged under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static Intent openShop(SyatekiActivity activity) {
        InAppBillingHelper.showItemList();
        idle();
        // Null when nothing was started, as when billing is not supported.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void buy(SyatekiActivity activity, String item) {
        // Sends the same result PurchaseActivity itself returns for the item, with the same id
        // prefix.
        shadowOf(activity).receiveResult(openShop(activity), Activity.RESULT_OK,
                new Intent().putExtra("itemId", "jp.valdefen.syateki." + item));
        idle();
    }

    @Test
    public void startShowsTheGameAndTracksTheInstallOnce() {
        SyatekiActivity activity = launch().get();
        assertTrue(logged(TRACKER, "/install/a/1.0"));
        assertTrue(logged(TRACKER, "/start/a/1.0"));
        // The install preference is expected to hold six digits after the first launch.
        assertTrue(prefs.getString("install", "").matches("\\d{6}"));
        assertEquals(View.GONE, visibility(activity, R.id.text_purchase_status));
        ViewGroup unityLayout = (ViewGroup) activity.findViewById(R.id.UnityLayout);
        assertTrue(unityLayout.getChildAt(0) instanceof UnityPlayer);

        // With the log cleared, the second launch must track a start but no install, because the
        // preference from the first launch is still set.
        ShadowLog.clear();
        launch();
        assertFalse(logged(TRACKER, "/install"));
        assertTrue(logged(TRACKER, "/start/a/1.0"));
    }

    @Test
    public void leavingReleasesTheWakeLockAndComingBackTakesIt() {
        ActivityController<SyatekiActivity> controller = launch();
        // The latest wake lock, taken by the launch.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        controller.pause().stop();
        assertFalse(lock.isHeld());
        assertTrue(logged("Unity", "pause"));
        controller.start().resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void storedAdSettingHidesTheBannerAndStopStoresTheFlag() {
        // Committed before launch, so the activity starts with the banner off.
        prefs.edit().putBoolean("enableAdView", false).commit();
        ActivityController<SyatekiActivity> controller = launch();
        assertEquals(View.INVISIBLE, visibility(controller.get(), R.id.adView));
        // Setting the preference to true before stop shows that stop writes back its own setting,
        // which Config then reads as false.
        prefs.edit().putBoolean("enableAdView", true).commit();
        controller.pause().stop();
        assertFalse(new Config(app).getEnableAdView());
    }

    @Test
    public void quitMenuItemFinishesTheActivity() {
        SyatekiActivity activity = launch().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Quit", menu.getItem(0).getTitle().toString());
        // An item id the menu does not have is expected to give false.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(99)));
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToTheGame() {
        SyatekiActivity activity = launch().get();
        // Back is consumed, yet the activity keeps running.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shopOpensWhereBillingIsSupportedAndWarnsWhereNot() {
        Intent shop = openShop(launch().get());
        assertEquals(PurchaseActivity.class.getName(), shop.getComponent().getClassName());

        // Binding to the market now fails, so requests are answered RESULT_SERVICE_UNAVAILABLE and
        // the billing check reports unsupported. A warning dialog is expected instead of the shop.
        shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
        assertNull(openShop(launch().get()));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.dialog_title_warning), dialog.getTitle());
    }

    @Test
    public void shopScreenReturnsTheItemOrCancels() {
        SyatekiActivity activity = launch().get();
        Intent shop = openShop(activity);
        // The shop is built from the same intent the game started.
        PurchaseActivity purchase =
                Robolectric.buildActivity(PurchaseActivity.class, shop).setup().get();
        purchase.findViewById(R.id.button_coin11).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals("jp.valdefen.syateki.coin11",
                shadowOf(purchase).getResultIntent().getStringExtra("itemId"));

        purchase = Robolectric.buildActivity(PurchaseActivity.class, shop).setup().get();
        purchase.findViewById(R.id.button_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        // A canceled result must start nothing, neither checkout nor anything else.
        shadowOf(activity).receiveResult(shop, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unpaidPurchaseOpensTheCheckoutAndShowsTheStatusText() {
        SyatekiActivity activity = launch().get();
        // The market is not paying, so it replies with a checkout intent but sends no order: the
        // status text shows and nothing reaches the game.
        buy(activity, "coin5");
        assertEquals("com.android.vending.billing.CHECKOUT",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(View.VISIBLE, visibility(activity, R.id.text_purchase_status));
        assertFalse(logged("Unity", "addItem"));
    }

    @Test
    public void paidPurchaseGoesToTheGameAndIsTracked() {
        ActivityController<SyatekiActivity> controller = launch();
        // Set before buy, so the market reports the order PURCHASED right away.
        market.setPaying(true);
        buy(controller.get(), "coin5");
        assertTrue(logged("Unity", "ShoppingMall.addItem(coin5)"));
        assertEquals(View.GONE, visibility(controller.get(), R.id.text_purchase_status));
        controller.pause();
        // The purchase is expected in the tracker log once the activity has paused.
        assertTrue(logged(TRACKER, "/buy/jp.valdefen.syateki.coin5/a/1.0"));
    }

    @Test
    public void adRemoverHidesTheBannerUntilRefunded() throws Exception {
        SyatekiActivity activity = launch().get();
        market.setPaying(true);
        buy(activity, "adsremover");
        assertEquals(View.INVISIBLE, visibility(activity, R.id.adView));
        assertFalse(new Config(app).getEnableAdView());
        // refund broadcasts the order as REFUNDED, and idle delivers it before the check.
        market.refund("jp.valdefen.syateki.adsremover");
        idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
    }

    @Test
    public void restoreHidesTheBannerAfterTheAppDataIsCleared() {
        ActivityController<SyatekiActivity> controller = launch();
        market.setPaying(true);
        buy(controller.get(), "adsremover");
        // Clearing the preferences and purchase.db leaves the order only in the market. The banner
        // hidden after relaunch must therefore come from what the market reports again.
        controller.pause().stop().destroy();
        prefs.edit().clear().commit();
        app.deleteDatabase("purchase.db");
        assertEquals(View.INVISIBLE, visibility(launch().get(), R.id.adView));
    }

    @Test
    public void databaseCountsAReStoredOrderOnceByItsPayload() {
        PurchaseDatabase db = new PurchaseDatabase(app);
        db.updatePurchase("1", "coin5", PurchaseState.PURCHASED, 1L, "100");
        // Order 1 reported twice replaces its row, so coin5 counts 1, not 2.
        assertEquals(1, db.updatePurchase("1", "coin5", PurchaseState.PURCHASED, 2L, "100"));
        db.updatePurchase("2", "coin11", PurchaseState.PURCHASED, 3L, "200");
        // Payload 100 matches order 1 only, and 300 matches none.
        assertEquals(1, db.queryPurchasedItemsByDeveloperPayload("100"));
        assertEquals(0, db.queryPurchasedItemsByDeveloperPayload("300"));
    }
}
