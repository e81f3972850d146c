/*
 * STAND-IN for Google Play Billing (com.android.billingclient), which is not served here.
 * Only the members this SDK calls. It answers unpaid; see BillingClient.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
