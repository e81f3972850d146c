/*
 * Logs one analytics event named by the category, with the action in its bundle under "action".
 * Any failure is printed and swallowed, and the log line is written either way.
 */
package com.games.gp.sdks.analysis.firebase;

import android.os.Bundle;

import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventsHelper {
    public static void SendEvent(String category, String action) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            FirebaseAnalytics.getInstance(GlobalHelper.getmCurrentActivity()).logEvent(category, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.i("SendEvent " + category + " " + action);
    }
}
