/*
 * STAND-IN for Firebase Analytics, an analytics service that cannot be reached here. It prints
 * each event.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("[FirebaseAnalytics] " + name + " " + params);
    }
}
