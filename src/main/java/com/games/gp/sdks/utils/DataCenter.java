/*
 * Reads string settings from two places for the current activity: its preferences, through
 * GPSharePreSaver, and the JSON charge config. The config is read from assets once and then kept
 * in memory. A missing key or an unreadable file yields the caller's default.
 */
package com.games.gp.sdks.utils;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Preferences of the current activity, and the charge config shipped as assets/cha.chg.
 */
public class DataCenter {
    /**
     * Null until the first successful read; after that it is shared by every config lookup.
     */
    private static JSONObject mConfig = null;

    public static String GetStringFromSp(String key, String def) {
        return GPSharePreSaver.get(GlobalHelper.getmCurrentActivity(), key, def);
    }

    public static void SetStringToSp(String key, String value) {
        GPSharePreSaver.set(GlobalHelper.getmCurrentActivity(), key, value);
    }

    public static String GetStringFromConfig(String key, String def) {
        // When the config cannot be read this looks up an empty object, so it returns def.
        return getConfig(GlobalHelper.getmCurrentActivity()).optString(key, def);
    }

    /**
     * Product id to price, from the "charges" object of the charge config.
     */
    public static HashMap<String, String> getChargeCache(Context context) {
        HashMap<String, String> map = new HashMap<>();
        JSONObject charges = getConfig(context).optJSONObject("charges");
        if (charges != null) {
            Iterator<String> keys = charges.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                // A price that is not a string comes back as text, so 0.99 becomes "0.99". A
                // charges object of {"coins_100":"0.99"} gives a map with one entry.
                map.put(id, charges.optString(id, "0"));
            }
        }
        return map;
    }

    /**
     * Synchronized so that callers racing on the first read parse the asset only once.
     */
    static synchronized JSONObject getConfig(Context context) {
        if (mConfig == null) {
            try (InputStream in = context.getAssets().open("cha.chg")) {
                mConfig = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read is not cached: an empty object is returned, and the next call
                // tries the asset again.
                return new JSONObject();
            }
        }
        return mConfig;
    }
}
