/*
 * STAND-IN for Google Play Billing (com.android.billingclient), which is not served here.
 * Only the members this SDK calls. It answers UNPAID: setup is OK, product details exist only for
 * products that a run's own call put in the catalog, a purchase flow ends USER_CANCELED with no
 * purchase, and nothing is owned. Only a test's or the example's own call (the static store
 * controls at the bottom) makes the next purchase succeed, adds an owned purchase or drops the
 * connection to the store's service. Nothing it returns is signed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (STORE) {
            this.stateListener = stateListener;
            connected = true;
            if (!clients.contains(this)) clients.add(this);
        }
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        if (!connected) {
            l.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), found);
            return;
        }
        synchronized (STORE) {
            for (QueryProductDetailsParams.Product p : params.products) {
                for (ProductDetails d : catalog) {
                    if (d.getProductId().equals(p.productId) && d.getProductType().equals(p.productType)) {
                        found.add(d);
                    }
                }
            }
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        synchronized (STORE) {
            for (int i = 0; i < owned.size(); i++) {
                if (ownedTypes.get(i).equals(params.productType)) list.add(owned.get(i));
            }
        }
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    /**
     * The store's purchase screen: cancelled by the user unless the next purchase was set to be
     * paid. A paid subscription update replaces the purchase of the old token.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = null;
        synchronized (STORE) {
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                if (params.subscriptionUpdateParams != null) {
                    removeOwned(params.subscriptionUpdateParams.oldPurchaseToken);
                }
                purchase = addOwnedPurchase(details.getProductType(), details.getProductId());
            }
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean removed;
        synchronized (STORE) {
            removed = removeOwned(params.purchaseToken);
        }
        l.onConsumeResponse(new BillingResult(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (STORE) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.setAcknowledged();
                    code = BillingResponseCode.OK;
                }
            }
        }
        l.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    // ---- The store's state and the controls that only a test's or the example's own call uses.

    private static final Object STORE = new Object();
    private static final List<ProductDetails> catalog = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();
    private static boolean nextPurchasePaid = false;

    public static void addToCatalog(ProductDetails details) {
        synchronized (STORE) {
            catalog.add(details);
        }
    }

    /** The next purchase flow is paid instead of cancelled. */
    public static void payNextPurchase() {
        synchronized (STORE) {
            nextPurchasePaid = true;
        }
    }

    /** The store's service drops every connected client, which is told so and has to connect again. */
    public static void disconnectService() {
        List<BillingClient> dropped;
        synchronized (STORE) {
            dropped = new ArrayList<>(clients);
            for (BillingClient client : dropped) client.connected = false;
        }
        for (BillingClient client : dropped) client.stateListener.onBillingServiceDisconnected();
    }

    /** An unsigned purchase of the product, owned by the player from now on. */
    public static Purchase addOwnedPurchase(String productType, String productId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (STORE) {
                owned.add(purchase);
                ownedTypes.add(productType);
            }
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the catalog and the owned purchases, and forgets the connected clients. */
    public static void resetStore() {
        synchronized (STORE) {
            catalog.clear();
            owned.clear();
            ownedTypes.clear();
            clients.clear();
            nextPurchasePaid = false;
        }
    }

    private static boolean removeOwned(String token) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(token)) {
                owned.remove(i);
                ownedTypes.remove(i);
                return true;
            }
        }
        return false;
    }
}
