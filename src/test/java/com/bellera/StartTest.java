/*
 * Covers where the splash screen sends the user from stored client state, the main screen's
 * current-cause summary, the demo pages, the update prompt for a newer server version, and the
 * parsing of server dates. Most tests build activities with Robolectric and read the client
 * preferences through client(). Only the version test starts the test backend, because it needs
 * the server to push a version.
 */
package com.bellera;

import static com.bellera.Backend.click;
import static com.bellera.Backend.client;
import static com.bellera.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bellera.buyer.DemoActivity;
import com.bellera.buyer.LoginActivity;
import com.bellera.buyer.MainActivity;
import com.bellera.buyer.R;
import com.bellera.buyer.SplashActivity;
import com.bellera.websocket.gson.GsonHelper;
import com.bellera.websocket.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** J1 launch and J2 demo, and the date form of the wire. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds the splash screen and idles three seconds so its delayed start runs; it then returns
     * the short class name of the activity started next, and throws a NullPointerException if none
     * was started.
     */
    private static String splashRoutesTo() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getShortClassName();
    }

    @Test
    public void splashRoutesByTheStoredState() {
        // Routing follows stored state in order: first launch goes to Demo, a known returning user
        // without a client uid goes to Login, and a stored client uid goes to Main.
        assertEquals(".DemoActivity", splashRoutesTo());
        client().setFirstEnter(false);
        assertEquals(".LoginActivity", splashRoutesTo());
        client().setClientUid("0123456789abcdef0123456789abcdef0123");
        assertEquals(".MainActivity", splashRoutesTo());
    }

    @Test
    public void storedUserLandsOnMainWithTheCurrentCause() throws Exception {
        client().setClientUid("0123456789abcdef0123456789abcdef0123");
        client().setPromoCurrent("cause-1");
        client().setPromoTitleCurrent("Clean water");
        // The sum data is split on '|' into goal, collected, supporters and currency: "1
        // 500|250.5|12|USD" gives "250.5 of 1 500 USD collected, 12 supporters".
        client().setPromoSumData("1 500|250.5|12|USD");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = next(splash, MainActivity.class);
        assertEquals("Clean water", ((TextView) main.findViewById(R.id.tvCurrentCauseTitle)).getText().toString());
        assertEquals("250.5 of 1 500 USD collected, 12 supporters",
                ((TextView) main.findViewById(R.id.tvCurrentCauseSums)).getText().toString());
    }

    @Test
    public void demoShowsItsPagesThenGoesOnToLogin() throws Exception {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // Opening the demo alone clears the first-launch flag, before any page is clicked.
        assertFalse(client().getFirstEnter());
        String[] pages = demo.getResources().getStringArray(R.array.demo_pages);
        // Each click must bring up the next string of demo_pages in order; after the last page,
        // the click starts Login.
        for (String page : pages) {
            assertEquals(page, ((TextView) demo.findViewById(R.id.tvDemoPage)).getText().toString());
            click(demo, R.id.btnDemoNext);
        }
        next(demo, LoginActivity.class);
    }

    @Test
    public void aNewerVersionOnTheServerAsksToUpdate() throws Exception {
        Backend.start();
        client().setFirstEnter(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The version arrives after the splash screen is up, so the test waits until it is stored
        // before expecting the prompt on Login.
        Backend.server.pushVersion("9.9");
        Backend.await("the version is stored", new Callable<Boolean>() {
            public Boolean call() {
                return "9.9".equals(client().getCurrentVersion());
            }
        });
        Activity login = next(splash, LoginActivity.class);
        Backend.assertDialog(login.getString(R.string.update_old_version));

        // Versions compare part by part as numbers: a tenth minor release is newer than a ninth.
        Context app = RuntimeEnvironment.getApplication();
        // The installed version becomes 1.10 and the stored server version 1.9; compared as
        // strings, "1.10" would sort below "1.9" and wrongly ask to update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        client().setCurrentVersion("1.9");
        Dialog asked = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // An unchanged latest dialog proves the new Login screen raised no update prompt.
        assertSame(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wcfDateReachesTheModel() {
        BaseResponse.GetMyMoneyInfoResponse reply = GsonHelper.fromJson(
                "{\"S\":0,\"M\":236,\"C\":{\"VBL\":1.5,\"FBL\":2.5,\"CYR\":\"USD\",\"HBL\":[{\"ID\":1,"
                        + "\"DT\":\"/Date(1700000000000+0200)/\",\"TYP\":\"Transfer\",\"SUM\":1.5}]}}",
                BaseResponse.GetMyMoneyInfoResponse.class);
        // The "+0200" offset does not move the instant: the parsed time equals the milliseconds in
        // the string.
        assertEquals(1700000000000L, reply.Context.BalanceHistory.get(0).DateTransaction.getTime());
    }
}
