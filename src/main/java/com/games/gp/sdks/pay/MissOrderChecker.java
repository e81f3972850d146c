package com.games.gp.sdks.pay;

import com.games.gp.sdks.inf.Action2;

import org.json.JSONObject;

/**
 * Checks with the server an order that was paid but never delivered.
 */
public interface MissOrderChecker {
    void check(JSONObject param, Action2<Boolean, String> callback);
}
