/*
 * Reads the channel and the app id from the config DataCenter returns, giving an empty string when
 * a key is absent.
 */
package com.games.gp.sdks.utils;

import android.content.Context;

public class Utils {
    public static String getChannelId(Context context) {
        return DataCenter.getConfig(context).optString("channel", "");
    }

    public static String getAppId(Context context) {
        return DataCenter.getConfig(context).optString("app_id", "");
    }
}
