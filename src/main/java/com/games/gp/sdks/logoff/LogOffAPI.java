/*
 * Saves the "logoff" field of a login reply's "data" object in preferences, under "logoff_" plus
 * the guid. An empty guid, a reply without that field, or JSON that cannot be parsed leaves
 * preferences unchanged.
 */
package com.games.gp.sdks.logoff;

import android.text.TextUtils;

import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;

import org.json.JSONObject;

/**
 * Keeps the logoff (account deletion) state that a server login reply carries for a guid.
 */
public class LogOffAPI {
    public static void handleLogoffInfo(String data, String guid) {
        try {
            if (TextUtils.isEmpty(guid)) return;
            JSONObject userJson = new JSONObject(data).optJSONObject("data");
            if (userJson == null || !userJson.has("logoff")) return;
            // optString turns a number 1 into "1", so the stored value is always text.
            String logoff = userJson.optString("logoff", "0");
            Logger.i("handleLogoffInfo " + guid + " logoff=" + logoff);
            GPSharePreSaver.set(GlobalHelper.getmCurrentActivity(), "logoff_" + guid, logoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
