/*
 * Checks LLoginDialog and AutoLoginDialog directly on a Robolectric Activity, collecting each
 * LoginResultMsg the login dialog passes to its callback. setUp clears the stubs.login.user
 * property, so platform sign-in succeeds only in tests that set it. Each test clicks one button,
 * then checks the collected status, platform, id or message, and whether the dialog is still
 * showing.
 */
package com.games.gp.sdks.login.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.games.gp.sdks.login.R;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.login.plats.LoginPlat;
import com.games.gp.sdks.utils.GlobalHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private Activity activity;
    /**
     * Filled through results::add. An empty list means the dialog reported nothing.
     */
    private final List<LoginResultMsg> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHelper.init(activity);
        System.clearProperty("stubs.login.user");
    }

    private LLoginDialog show() {
        LLoginDialog dialog = new LLoginDialog(activity, results::add);
        dialog.show();
        return dialog;
    }

    @Test
    public void platformSignInReachesCallerAndCloses() {
        System.setProperty("stubs.login.user", "alice");
        LLoginDialog dialog = show();
        // With user alice, the google button reports success and closes. Its platID is the google_
        // prefix followed by the user name, google_alice.
        dialog.findViewById(R.id.gsdk_login_google).performClick();
        assertEquals(1, results.size());
        assertEquals(LoginStatus.SUCCESS, results.get(0).status);
        assertEquals(LoginPlat.Google, results.get(0).mPlat);
        assertEquals("google_alice", results.get(0).platID);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelledPlatformResultIsDroppedAndDialogStays() {
        LLoginDialog dialog = show();
        // With no user set, the sign-in gives no result. The dialog passes nothing on and stays
        // open for another choice.
        dialog.findViewById(R.id.gsdk_login_facebook).performClick();
        assertTrue(results.isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closeReportsCancelTaggedNullAndCloses() {
        LLoginDialog dialog = show();
        // Closing reports CANCEL with platform NULL and dismisses the dialog. AccountAPITest sees
        // this as its status-0 reply.
        dialog.findViewById(R.id.gsdk_login_close).performClick();
        assertEquals(LoginStatus.CANCEL, results.get(0).status);
        assertEquals(LoginPlat.NULL, results.get(0).mPlat);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customBlockHiddenAndUnsupportedPlatformFails() {
        LLoginDialog dialog = show();
        // The custom block is hidden, yet its button still answers a click. It reports FAIL with
        // platform NULL and a fixed message, and unlike close it leaves the dialog open.
        assertEquals(View.GONE, dialog.findViewById(R.id.gsdk_login_customlayout).getVisibility());
        dialog.findViewById(R.id.gsdk_login_custom).performClick();
        assertEquals(LoginStatus.FAIL, results.get(0).status);
        assertEquals(LoginPlat.NULL, results.get(0).mPlat);
        assertEquals("不支持", results.get(0).message);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void autoLoginClosesItselfAfterOneSecond() {
        // An array, so the anonymous callback can set a flag that the test reads.
        final boolean[] allowed = {false};
        AutoLoginDialog dialog = new AutoLoginDialog(activity, "Google", new AutoLoginDialog.AutoLoginDialogCallback() {
            @Override
            public void switchLogin() {
            }

            @Override
            public void allowLogin() {
                allowed[0] = true;
            }
        });
        dialog.show();
        // It cannot be cancelled, so back presses do not skip it.
        assertFalse(shadowOf(dialog).isCancelable());
        // At 900 ms nothing has happened yet. The next 200 ms crosses the one-second mark, when
        // the dialog closes and calls allowLogin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(dialog.isShowing());
        assertFalse(allowed[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        assertTrue(allowed[0]);
    }
}
