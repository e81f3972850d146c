/*
 * STAND-IN for Google Play Billing (com.android.billingclient), which is not served here.
 * Only the members this SDK calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
