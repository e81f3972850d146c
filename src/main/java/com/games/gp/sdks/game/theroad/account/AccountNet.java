/*
 * Builds and posts the account requests to the game server. Each request adds its fields to a base
 * body of device id and account uid, posts it through GPHttp and logs the reply. Any exception,
 * such as a JSON error, is printed and turned into "", the same value GPHttp returns for a failed
 * request, so callers test for an empty reply rather than catch.
 */
package com.games.gp.sdks.game.theroad.account;

import android.text.TextUtils;

import com.games.gp.sdks.game.theroad.guest.AccGuestLoginData;
import com.games.gp.sdks.game.theroad.param.TheroadUrlConfig;
import com.games.gp.sdks.net.GPHttp;
import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The game server's account requests. Each returns the raw reply, "" when there is none.
 */
public class AccountNet {

    public static String doLogin(String username) {
        try {
            JSONObject params = baseParams();
            params.put("username", username);
            return post(TheroadUrlConfig.getUrl_Login1(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An account login also carries the guest uid that is not bound yet, so the server can bind
     * it to the account.
     */
    public static String doServerLogin(String username, String serverId) {
        try {
            JSONObject params = baseParams();
            params.put("username", username);
            params.put("server_id", serverId);
            String guestUid = AccGuestLoginData.Instance().getGuid();
            // The guest uid is sent only with a named account. With an empty username, or no guest
            // guid yet, the field is left out.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(guestUid)) {
                params.put("guest_uid", guestUid);
            }
            return post(TheroadUrlConfig.getUrl_Login2(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String doHeart() {
        try {
            // The heartbeat carries only the base fields.
            return post(TheroadUrlConfig.getUrl_Heart(), baseParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String updateNickname(String nickname) {
        try {
            JSONObject params = baseParams();
            params.put("nickname", nickname);
            return post(TheroadUrlConfig.getUrl_UpdataNickName(), params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static JSONObject baseParams() throws Exception {
        JSONObject params = new JSONObject();
        params.put("device_id", getDeviceId());
        // The uid is "" until an account login has set the guid, so the first login goes out with
        // an empty uid.
        params.put("uid", AccUserLoginData.Instance().getGuid());
        return params;
    }

    private static String post(String url, JSONObject params) {
        String ret = GPHttp.postString(url, "", params);
        Logger.i("AccountNet " + url + " ret=>" + ret);
        return ret;
    }

    /**
     * A random id made once and kept in preferences; the server knows a guest by it.
     */
    private static synchronized String getDeviceId() {
        // Synchronized so that two threads asking for the first time cannot each create and store
        // a different id.
        String id = GPSharePreSaver.get(GlobalHelper.getmCurrentActivity(), "device_id", "");
        if (TextUtils.isEmpty(id)) {
            // The new id is stored at once, so later calls and later launches return it for as
            // long as the preferences last.
            id = UUID.randomUUID().toString();
            GPSharePreSaver.set(GlobalHelper.getmCurrentActivity(), "device_id", id);
        }
        return id;
    }
}
