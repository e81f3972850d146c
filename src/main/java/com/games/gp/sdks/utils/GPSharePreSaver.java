/*
 * Keeps string settings in one private preferences file shared by every caller. Each set writes
 * synchronously through commit, so a get that follows in the same process sees the new value.
 */
package com.games.gp.sdks.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GPSharePreSaver {
    private static final String NAME = "gp_sdk_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void set(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }
}
