/*
 * Drives the account API against a game server end to end. Each test checks the JSON replies that
 * arrive as UnityPlayer messages, along with the preferences, the login data singletons and the
 * log lines left behind. setUp gives every test a fresh Activity passed to GlobalHelper.init, the
 * default server node and a unique login user published as a system property. The helpers wrap
 * recurring sequences: pause spaces out login calls, guestServerLogin runs a guest login followed
 * by a server login, and accountLoginByDialog signs in through the login dialog.
 */
package com.games.gp.sdks.game.theroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.games.gp.sdks.game.theroad.account.AccUserLoginData;
import com.games.gp.sdks.game.theroad.guest.AccGuestLoginData;
import com.games.gp.sdks.game.theroad.param.TheroadUrlConfig;
import com.games.gp.sdks.login.R;
import com.games.gp.sdks.login.dialog.AutoLoginDialog;
import com.games.gp.sdks.net.HostHelper;
import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs against the stand-in game server (stubs/run.sh starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAPITest {
    private Activity activity;
    private String user;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHelper.init(activity);
        // Back to the default node, so a node chosen by an earlier test does not carry over into
        // this one.
        HostHelper.forceSwitchToNode("");
        // A new name per test keeps accounts and the preference keys built from them apart, e.g.
        // "u123456789" comes back as username "facebook_u123456789".
        user = "u" + System.nanoTime();
        System.setProperty("stubs.login.user", user);
        // Clearing the log lets logged() see only this test's lines.
        ShadowLog.clear();
    }

    private static String message(String gameObject) throws Exception {
        // Waits up to 15 s, and null means nothing arrived. Element 1 holds the method name and
        // element 2 the payload.
        String[] m = UnityPlayer.waitForMessage(gameObject, 15000);
        assertNotNull("no reply for " + gameObject, m);
        return m[2];
    }

    private static JSONObject reply(String gameObject) throws Exception {
        return new JSONObject(message(gameObject));
    }

    /** Login calls within 1 s of the previous one are dropped. */
    private static void pause() throws InterruptedException {
        // The extra 100 ms keeps each call safely past the 1 s window.
        Thread.sleep(1100);
    }

    private static boolean logged(String text) {
        // Matches whole messages exactly, so the expected text must equal the full logged line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPSDK")) {
            if (item.msg.equals(text)) return true;
        }
        return false;
    }

    private static JSONObject guestServerLogin(int serverId) throws Exception {
        pause();
        AccountAPI.accountLogin(true, "guest", "OnLogin");
        // The guest login must succeed before the server login. The server reply is returned
        // unchecked so callers can test its status or uid.
        assertEquals(1, reply("guest").getInt("status"));
        pause();
        AccountAPI.serverLogin(serverId, "", "server", "OnServerLogin");
        return reply("server");
    }

    private JSONObject accountLoginByDialog() throws Exception {
        pause();
        AccountAPI.accountLogin(false, "account", "OnLogin");
        // Runs the posted work that shows the login dialog, so the dialog exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // This succeeds only because setUp set stubs.login.user. LoginDialogTest shows that the
        // same click reports nothing without it.
        ShadowDialog.getLatestDialog().findViewById(R.id.gsdk_login_facebook).performClick();
        return reply("account");
    }

    @Test
    public void startSetsActivityAndPlatformFromChargeConfig() {
        // The user implementation created by init must force orders and carry this order URL.
        // onRegResult(true) must log the register-success event.
        assertSame(activity, GlobalHelper.getmCurrentActivity());
        assertTrue(GlobalHelper.getUserImpl().forceOrder());
        assertEquals("https://api.hvapi.com/pay/order", GlobalHelper.getUserImpl().getOrderUrl());
        GlobalHelper.getConnectImpl().onRegResult(true);
        assertTrue(logged("SendEvent Register success"));
    }

    @Test
    public void guestLoginRecordsNodeThenSwitchesBackToIt() throws Exception {
        // A guest login under node eu. stores that node as guest_server_node. The second login
        // starts from the default node and must end on eu. again.
        HostHelper.forceSwitchToNode("eu.");
        pause();
        AccountAPI.accountLogin(true, "g1", "OnLogin");
        JSONObject first = reply("g1");
        assertEquals(1, first.getInt("status"));
        assertEquals(1, first.getJSONObject("data").getInt("guest"));
        assertEquals("", first.getJSONObject("data").getString("username"));
        assertEquals("eu.", GPSharePreSaver.get(activity, "guest_server_node", ""));
        assertTrue(AccGuestLoginData.Instance().getGuestLogin());

        HostHelper.forceSwitchToNode("");
        pause();
        AccountAPI.accountLogin(true, "g2", "OnLogin");
        assertEquals(1, reply("g2").getInt("status"));
        assertEquals("eu.", HostHelper.getServerNode());
    }

    @Test
    public void secondLoginWithinOneSecondIsDropped() throws Exception {
        pause();
        AccountAPI.accountLogin(true, "t1", "OnLogin");
        // Issued back to back, t2 falls inside the 1 s window after t1. It gets no reply, and 1500
        // ms of silence is taken as proof.
        AccountAPI.accountLogin(true, "t2", "OnLogin");
        assertEquals(1, reply("t1").getInt("status"));
        assertNull(UnityPlayer.waitForMessage("t2", 1500));
    }

    @Test
    public void accountLoginThroughDialogThenAutoLogin() throws Exception {
        JSONObject first = accountLoginByDialog();
        assertEquals(1, first.getInt("status"));
        assertEquals("facebook_" + user, first.getJSONObject("data").getString("username"));
        assertEquals("facebook_" + user, GPSharePreSaver.get(activity, "account_id", ""));

        pause();
        // The saved account_id makes this login show AutoLoginDialog instead of the login screen.
        // Advancing the looper 1100 ms passes that dialog's one-second timer, which lets the login
        // go through as the same user.
        AccountAPI.accountLogin(false, "auto", "OnLogin");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("facebook_" + user, reply("auto").getJSONObject("data").getString("username"));
    }

    @Test
    public void closedLoginScreenGivesStatusZero() throws Exception {
        pause();
        AccountAPI.accountLogin(false, "closed", "OnLogin");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.gsdk_login_close).performClick();
        // Compared as exact text, so both the key order and the message must match.
        assertEquals("{\"status\":0,\"msg\":\"账号登录失败\"}", message("closed"));
    }

    @Test
    public void guestServerLoginStoresUidAndReportsRegistration() throws Exception {
        JSONObject ret = guestServerLogin(1);
        assertEquals(1, ret.getInt("status"));
        String uid = ret.getJSONObject("data").getString("uid");
        assertEquals(uid, AccGuestLoginData.Instance().getGuid());
        assertEquals(uid, AccUserLoginData.Instance().getGuid());
        assertTrue(logged("SendEvent Register success"));
    }

    @Test
    public void accountServerLoginBindsTheGuest() throws Exception {
        // A guest server login on server 2, then an account login. The next server login binds the
        // guest: the account takes the guest uid, the guest data is cleared, and preferences keyed
        // by that uid record bind 1 and logoff 0.
        String guestUid = guestServerLogin(2).getJSONObject("data").getString("uid");
        accountLoginByDialog();
        pause();
        AccountAPI.serverLogin(2, "", "bind", "OnServerLogin");
        JSONObject data = reply("bind").getJSONObject("data");
        assertEquals(1, data.getInt("guest_bind"));
        assertEquals(guestUid, AccUserLoginData.Instance().getGuid());
        assertEquals("", AccGuestLoginData.Instance().getGuid());
        assertFalse(AccGuestLoginData.Instance().getGuestLogin());
        assertEquals("1", GPSharePreSaver.get(activity, "guest_bind_" + guestUid, ""));
        assertEquals("0", GPSharePreSaver.get(activity, "logoff_" + guestUid, ""));
    }

    @Test
    public void refusedServerLoginReportsLoginFailure() throws Exception {
        pause();
        // The server refuses server id 0, and a login-failure event is logged.
        AccountAPI.serverLogin(0, "", "refused", "OnServerLogin");
        assertEquals(0, reply("refused").getInt("status"));
        assertTrue(logged("SendEvent Login fail"));
    }

    @Test
    public void nodeThatDoesNotResolveGivesEmptyReply() throws Exception {
        pause();
        AccountAPI.serverLogin(1, "nowhere.", "lost", "OnServerLogin");
        // Node nowhere. does not resolve, so the reply is an empty string rather than JSON;
        // message() is used here instead of reply().
        assertEquals("", message("lost"));
    }

    @Test
    public void heartbeatForTheLoggedInPlayer() throws Exception {
        String uid = guestServerLogin(3).getJSONObject("data").getString("uid");
        AccountAPI.gameHeart("heart", "OnHeart");
        JSONObject ret = reply("heart");
        assertEquals(1, ret.getInt("status"));
        assertEquals(uid, ret.getJSONObject("data").getString("uid"));
    }

    @Test
    public void nicknameChangeAndEmptyNameRefused() throws Exception {
        guestServerLogin(4);
        AccountAPI.updateNickName("Hero", "nick", "OnNick");
        assertEquals("Hero", reply("nick").getJSONObject("data").getString("nickname"));
        // Both calls reply to "nick". The first reply is read before the second call, so each read
        // matches its own call.
        AccountAPI.updateNickName("", "nick", "OnNick");
        assertEquals(0, reply("nick").getInt("status"));
    }

    @Test
    public void urlsFollowTheCurrentNode() {
        HostHelper.forceSwitchToNode("eu.");
        // Each getter builds its URL from the current node, putting eu. before the host; the empty
        // node gives the bare host.
        assertEquals("https://eu.game.api.example/user/login2", TheroadUrlConfig.getUrl_Login2());
        assertEquals("https://eu.game.api.example/api/user/changeNickname", TheroadUrlConfig.getUrl_ChangeNickName());
        HostHelper.forceSwitchToNode("");
        assertEquals("https://game.api.example/user/heart", TheroadUrlConfig.getUrl_Heart());
    }
}
