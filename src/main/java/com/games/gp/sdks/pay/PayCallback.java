/*
 * Reports one purchase: OnSuccess with its order id and extra data, or OnFail with a reason.
 */
package com.games.gp.sdks.pay;

import org.json.JSONObject;

public interface PayCallback {
    void OnSuccess(String productId, String orderId, JSONObject ext);

    void OnFail(String productId, String failMessage);
}
