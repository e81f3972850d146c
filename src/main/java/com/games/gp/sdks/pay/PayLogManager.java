/*
 * Collects one pay session's timings, check result, return status and errors in a single static
 * JSON object, then reports it once through AppLog. startSession opens the session, the other
 * methods add fields, and endSession sends and clears it. Every adder does nothing while no
 * session is open, and a second startSession discards the open one without reporting it.
 */
package com.games.gp.sdks.pay;

import android.content.Context;

import com.games.gp.sdks.applog.AppLog;
import com.games.gp.sdks.utils.DataCenter;
import com.games.gp.sdks.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The log of one pay session, from Buy to its end, reported through AppLog.
 */
public class PayLogManager {
    public enum PayResultCode {
        SUCCESS, OTHERS
    }

    /**
     * Shared by all threads; each public method that touches it is synchronized on the class.
     */
    private static JSONObject mSession = null;

    public static synchronized void startSession(Context context, int chargeIndex, String chargeName, String chargeDesc, String payType) {
        try {
            // A new object, so nothing from an earlier unfinished session carries over.
            mSession = new JSONObject();
            mSession.put("chargeIndex", chargeIndex);
            mSession.put("chargeName", chargeName);
            mSession.put("chargeDesc", chargeDesc);
            mSession.put("payType", payType);
            mSession.put("start_time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void startCheck() {
        put("check_start", System.currentTimeMillis());
    }

    public static synchronized void endCheck(boolean result, String msg) {
        put("check_end", System.currentTimeMillis());
        // Calling endCheck again overwrites these fields, so only the last check is reported.
        put("check_result", result);
        put("check_msg", msg);
    }

    public static synchronized void addRetStatus(PayResultCode code, String msg) {
        // A later call overwrites the earlier status and message, so only the last pair is
        // reported.
        put("ret_status", code.name());
        put("ret_msg", msg);
    }

    public static synchronized void addError(String error) {
        if (mSession == null) return;
        try {
            // Errors collect in an array created on first use, so three calls give an "errors"
            // list of three.
            JSONArray errors = mSession.optJSONArray("errors");
            if (errors == null) {
                errors = new JSONArray();
                mSession.put("errors", errors);
            }
            errors.put(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the session once and closes it.
     */
    public static synchronized void endSession() {
        if (mSession == null) return;
        put("end_time", System.currentTimeMillis());
        Logger.i("PayLogManager endSession " + mSession);
        // With sendlog off, the session is only logged locally, but it is still closed below.
        if (issendlog()) {
            AppLog.reportSDKEvents("_PaySession", mSession.toString());
        }
        // Clearing the session here means a second endSession call sends nothing.
        mSession = null;
    }

    public static boolean issendlog() {
        // Any value other than "true" (in any letter case) turns reporting off. A missing key, or
        // a config that could not be read, gives the default "true".
        return Boolean.parseBoolean(DataCenter.GetStringFromConfig("sendlog", "true"));
    }

    private static void put(String key, Object value) {
        if (mSession == null) return;
        try {
            mSession.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
