/*
 * Launches SyatekiActivity under Robolectric with MarketBillingService answering binds to the
 * market's component, then runs the main looper so queued work completes.
 */
package jp.valdefen.syateki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): does the host's part, then launches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // Sends log output to standard out, so the run can be followed.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"),
                new MarketBillingService(app));
        Robolectric.buildActivity(SyatekiActivity.class).create().start().resume();
        // The service connection and broadcasts are delivered through the main looper, so idle
        // lets them run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
