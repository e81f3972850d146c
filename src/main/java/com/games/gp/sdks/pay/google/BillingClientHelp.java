/*
 * Wraps the Google Play Billing client for one Activity. It connects to the service, looks up
 * product details into an in-memory cache, and launches purchase and subscription-replacement
 * flows. It also finishes purchases by consuming or acknowledging them. Every library request goes
 * through executeServiceRequest, which runs it at once when connected, or otherwise after
 * startServiceConnection reports its setup result. Purchase outcomes do not come back from the
 * launch call but from the listener built in dealInit, which reports to whatever mPaymentCallback
 * the latest launch stored. dealInit must therefore run before any other method, since it creates
 * mBillingClient.
 */
package com.games.gp.sdks.pay.google;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.inf.Action2;
import com.games.gp.sdks.pay.PaymentConfig;
import com.games.gp.sdks.utils.DataCenter;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.ThreadPool;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One instance holds one client, one details cache and one pending payment callback. Starting a
 * second purchase before the first finishes replaces the callback and pay type that the purchases
 * listener reads.
 */
public class BillingClientHelp {
    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Product id to details, filled by both querySkuDetailsAsync overloads and read by
     * getSkuDetail, isSubsSku and initiateMonthPurchaseFlow; entries are added or overwritten but
     * never removed.
     */
    private HashMap<String, ProductDetails> skuDetailsMap = new HashMap<String, ProductDetails>();
    /**
     * Passed unchanged to Security.verifyPurchase for every purchase the listener receives.
     */
    private String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * The Activity is kept both to build the client and to host every launchBillingFlow call.
     */
    public BillingClientHelp(Activity context, String key) {
        this.mActivity = context;
        BASE_64_ENCODED_PUBLIC_KEY = key;
    }

    /**
     * Builds the client with the purchases listener and pending-purchase support, then connects.
     * The callback gets true only when setup returns OK, and false otherwise.
     */
    public void dealInit(final Action<Boolean> callback)
    {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Only an OK response with at least one purchase counts as success.
                        // Only the first purchase in the list is handled.
                        if (purchases !=null && purchases.size() != 0 && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Logger.i("GooglePay >> dealInit >> onPurchasesUpdated >> " + billingResult.getResponseCode() + " >> " + purchases.size());
                            final Purchase purchase = purchases.get(0);
                            // The signature over the original JSON is checked before anything
                            // else. On failure the purchase is neither acknowledged nor consumed,
                            // and the caller gets "local verify fail".
                            boolean flag = verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            if(!flag) {
                                Logger.i("verifyValidSignature Fail");
                                if (mPaymentCallback != null) {
                                    mPaymentCallback.onResult(null, "local verify fail");
                                }
                                return;
                            }
                            Logger.i("purchase is  " + purchase.toString());
                            // mcurPayType comes from the most recent launch: SUBS purchases are
                            // acknowledged, and every other type, including the empty initial
                            // value, goes down the consume path.
                            if(BillingClient.ProductType.SUBS.equalsIgnoreCase(mcurPayType))
                            {
                                Logger.i("订阅类型"  );
                                // The payment callback always receives an empty message here, with
                                // the purchase on success or null otherwise. A null purchase
                                // therefore covers an unacknowledged failure, a non-purchased
                                // state and an already acknowledged purchase alike.
                                acknowledgePurchase(purchase, new Action<Purchase>() {
                                    @Override
                                    public void onResult(Purchase value) {
                                        if (mPaymentCallback != null) {
                                            mPaymentCallback.onResult(value, "");
                                        }
                                    }
                                });
                            }
                            else
                            {
                                Logger.i("普通计费点"  );
                                // A pending purchase is not paid yet and cannot be consumed; it
                                // comes back through this listener once it is purchased.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    if (mPaymentCallback != null) {
                                        mPaymentCallback.onResult(null, "purchase pending");
                                    }
                                    return;
                                }
                                // Consumption is requested by token alone. On success the callback
                                // gets the Purchase captured above rather than anything from the
                                // consume result.
                                consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        // Handle the result of the consume operation.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            Logger.i("consumeAsync >>  ok");
                                            if (mPaymentCallback != null) {
                                                mPaymentCallback.onResult(purchase, "");
                                            }
                                        } else {
                                            Logger.i("consumeAsync >> " + billingResult.getResponseCode());
                                            if (mPaymentCallback != null) {
                                                mPaymentCallback.onResult(null, "code: " + billingResult.getResponseCode());
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // Reached for any non-OK code, and also for OK with a null or empty
                            // list. For example, a response code of 7 gives the message "purchases
                            // fail:7".
                            Logger.i("GooglePay >> dealInit >> onPurchasesUpdated >> " + billingResult.getResponseCode() + " >> null");
                            if (mPaymentCallback != null) {
                                mPaymentCallback.onResult(null, "purchases fail:" + billingResult.getResponseCode());
                            }
                        }
                    }
                }).enablePendingPurchases().build();

        // The callback passed to dealInit is handed straight to the connection attempt, so it
        // reports the setup outcome rather than any purchase.
        startServiceConnection(callback);
    }

    // 确认订阅
    public void acknowledgePurchase(final Purchase purchase, final Action<Purchase> callback)
    {
        // A purchase that is not in the PURCHASED state yields null without calling the library.
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        // This branch also yields null, so a null value here does not by itself mean the
        // acknowledgement failed.
        if(purchase.isAcknowledged()){
            // 已确认过，不再重复确认
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Called on mBillingClient directly rather than through executeServiceRequest, so no
        // reconnection is attempted first.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void	onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (callback != null) {
                        callback.onResult(purchase);
                    }
                }
                else
                {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * ProductType is passed through to the library as given, so callers choose between INAPP and
     * SUBS.
     */
    public void queryPurchases(final String ProductType, final Action<List<Purchase>> callback) {
        // The query is deferred in a runnable so that it runs only after the connection check in
        // executeServiceRequest.
        Runnable queryToExecute = () -> {
            try
            {
                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(ProductType)
                                .build(),
                        (billingResult, purchases) -> {
                            // pass the returned purchases on, or null on failure
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (callback != null) {
                                    callback.onResult(purchases);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(null);
                                }
                            }
                        }
                );
            }
            catch(Exception e)
            {
                // An exception thrown while building or sending the query is reported the same way
                // as a failed response, as null.
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    /**
     * Queries the subscription ids and the one-time ids from PaymentConfig as two separate
     * batches. Both results go into one map, which is delivered once after every non-empty batch
     * has answered. Even without a callback, the batches still run and fill skuDetailsMap.
     */
    public void querySkuDetails(final Action<HashMap<String, ProductDetails>> callback) {
        final HashMap<String, ProductDetails> map = new HashMap<String, ProductDetails>();
        String[] monthProducts = PaymentConfig.getAllMonthProducts();
        String[] normalProducts = PaymentConfig.getAllNormalProducts();
        // One latch count per non-empty group. For example, two month ids and zero normal ids give
        // a count of 1, so only the subscription batch is awaited.
        int groupCount = 0;
        if(monthProducts.length > 0)
        {
            groupCount ++;
        }
        if(normalProducts.length > 0)
        {
            groupCount ++;
        }
        // With both groups empty the count is 0, so await returns at once and the callback gets an
        // empty map.
        final CountDownLatch latch = new CountDownLatch(groupCount);
        if(callback != null)
        {
            // The wait happens on a pool thread so the caller is not blocked. The callback
            // therefore runs on that pool thread rather than on the caller's thread.
            ThreadPool.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // An interrupted wait is swallowed and falls through, so the callback then
                        // receives whatever the map holds at that moment.
                        latch.await();
                    }catch(Exception e)
                    {}
                    callback.onResult(map);
                }
            });
        }

        if(monthProducts.length > 0) {
            ArrayList<String> monthChargeList = new ArrayList<>(Arrays.asList(monthProducts));

            // true marks this batch as SUBS; the normal batch below passes false for INAPP.
            querySkuDetailsAsync(true, monthChargeList, new Action<HashMap<String, ProductDetails>>() {
                @Override
                public void onResult(HashMap<String, ProductDetails> value) {
                    // Each batch callback merges its results before counting down, so the waiting
                    // thread sees both merges once the count reaches zero.
                    map.putAll(value);
                    try
                    {
                        latch.countDown();
                    }catch(Exception e)
                    {}
                }
            });
        }
        if(normalProducts.length > 0) {
            ArrayList<String> normalChargeList = new ArrayList<>(Arrays.asList(normalProducts));
            querySkuDetailsAsync(false, normalChargeList, new Action<HashMap<String, ProductDetails>>() {
                @Override
                public void onResult(HashMap<String, ProductDetails> value) {
                    map.putAll(value);
                    try
                    {
                        latch.countDown();
                    }catch(Exception e)
                    {}
                }
            });
        }

    }

    /**
     * Single-product lookup. A cached entry is returned synchronously on the caller's thread;
     * otherwise one product is queried and the callback runs from the library's response.
     */
    public void querySkuDetailsAsync(final String productId, final boolean isSub, final Action<ProductDetails> callback) {
        Logger.i("querySkuDetailsAsync productId >> " + productId);
        ProductDetails skuDetails = null;
        // The cache check happens before any connection work, so a hit never touches
        // mBillingClient.
        if (skuDetailsMap.containsKey(productId)) {
            skuDetails = skuDetailsMap.get(productId);
        }
        if (skuDetails != null) {
            if (callback != null) {
                callback.onResult(skuDetails);
            }
            return;
        }

        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                // isSub only selects the product type sent with the one id, SUBS or INAPP.
                if(isSub) {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                }
                else {
                    products.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }
                builder.setProductList(products);
                QueryProductDetailsParams queryProductDetailsParams = builder.build();
                Logger.i("querySkuDetailsAsync >> run");
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                if (billingResult == null) {
                                    Logger.i("querySkuDetailsAsync >> onSkuDetailsResponse >> null");
                                } else {
                                    Logger.i("querySkuDetailsAsync >> onSkuDetailsResponse >> " + billingResult.getResponseCode());
                                }
                                ProductDetails skuDetail = null;
                                // Only the first returned detail is used and cached, whatever the
                                // response code. With an empty list the callback gets null.
                                if (list != null && list.size() > 0) {
                                    skuDetail = list.get(0);
                                    if (skuDetail != null) {
                                        Logger.i(skuDetail.getProductId() + " >> " + skuDetail.toString());
                                        skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
                                        cacheSkuDetails(skuDetail);
                                    }
                                }
                                if (callback != null) {
                                    callback.onResult(skuDetail);
                                }
                            }
                        }
                );
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Batch lookup for one product type. Cached entries are copied in directly and only uncached
     * ids are sent to the library; with none uncached, the callback gets the cached ones at once.
     */
    public void querySkuDetailsAsync(final boolean isSub, final List<String> products, final Action<HashMap<String, ProductDetails>> callback) {
        Logger.i("querySkuDetailsAsync isSub >> " + isSub);
        Logger.i("querySkuDetailsAsync products >> " + Arrays.deepToString(products.toArray()));

        final HashMap<String, ProductDetails> map = new HashMap<String, ProductDetails>();
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // The cache is checked inside the runnable, so cached ids are read only once the
                // connection step has run.
                List<String> needQueryList = new ArrayList<>();
                for (int i = 0; i < products.size(); i++) {
                    String sku = products.get(i);
                    if (skuDetailsMap.containsKey(sku)) {
                        ProductDetails skuDetail = skuDetailsMap.get(sku);
                        map.put(sku, skuDetail);
                    }
                    else {
                        needQueryList.add(sku);
                    }
                }
                // For example, if products is ["a","b"] and both are cached, the map holds both
                // and the library is not called.
                if (needQueryList.isEmpty()) {
                    if (callback != null) {
                        callback.onResult(map);
                    }
                    return;
                }

                QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String pro : needQueryList) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(pro)
                                    .setProductType(isSub ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                                    .build());
                }
                builder.setProductList(productList);
                QueryProductDetailsParams queryProductDetailsParams = builder.build();

                Logger.i("querySkuDetailsAsync >> run");
                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                if (billingResult == null) {
                                    Logger.i("querySkuDetailsAsync >> onSkuDetailsResponse >> null");
                                } else {
                                    Logger.i("querySkuDetailsAsync >> onSkuDetailsResponse >> " + billingResult.getResponseCode());
                                }
                                // Each returned detail goes into both the shared cache and this
                                // call's map. Ids the store does not return are simply absent from
                                // the map.
                                if (list != null && list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        ProductDetails skuDetail = list.get(i);
                                        Logger.i(skuDetail.getProductId() + " >> " + skuDetail.toString());
                                        skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
                                        map.put(skuDetail.getProductId(), skuDetail);
                                        cacheSkuDetails(skuDetail);
                                    }
                                }
                                // The callback runs for any response code, holding cached entries
                                // plus whatever the store returned.
                                if (callback != null) {
                                    callback.onResult(map);
                                }
                            }
                        }
                );
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * The listener is passed through unchanged, so it receives the library's own result and token.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Logger.i("consumeAsync >> " + purchaseToken);
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                consumeParams.setPurchaseToken(purchaseToken);
                // A new ConsumeParams is built inside the runnable, so the token is bound only
                // when the request actually runs.
                mBillingClient.consumeAsync(consumeParams.build(), listener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Stored by each launch just before launchBillingFlow and read by the purchases listener in
     * dealInit; only the latest one is kept.
     */
    private Action2<Purchase, String> mPaymentCallback = null;

    /**
     * Empty until the first launch; each launch overwrites it, and the listener uses it to choose
     * between acknowledge and consume.
     */
    private String mcurPayType = "";
    /**
     * Fetches details from the store each time rather than from the cache, connecting first when
     * the service is not connected. isMonthProduct picks SUBS over INAPP.
     */
    public void initiatePurchaseFlow(boolean isMonthProduct, final String skuId, final Action2<Purchase, String> callback) {
        try {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(skuId)
                                                    .setProductType(isMonthProduct?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP)
                                                    .build()))
                            .build();
            // Details fetched here are not added to skuDetailsMap, so later getSkuDetail calls do
            // not see them.
            executeServiceRequest(() -> mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // A null or empty list gives "detail null" whatever the response code;
                            // otherwise only the first detail is launched.
                            if (productDetailsList == null || productDetailsList.size() == 0) {
                                if (callback != null) {
                                    callback.onResult(null, "detail null");
                                }
                            }
                            else
                            {
                                _initiatePurchaseFlow(productDetailsList.get(0), callback);
                            }
                        }
                    }
            ));

        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(null, "detail null");
            }
        }
    }

    /**
     * Launches the flow for already fetched details. Its result reaches the callback later through
     * the dealInit listener, not from this method.
     */
    private void _initiatePurchaseFlow(final ProductDetails productDetails, final Action2<Purchase, String> callback)
    {
        try {

            if (productDetails == null) {
                if (callback != null) {
                    callback.onResult(null, "detail null");
                }
                return;
            }
            // Wrapped in executeServiceRequest again so that the launch also waits for a
            // connection when the client has dropped since the query.
            Runnable purchaseFlowRequest = new Runnable() {
                @Override
                public void run() {
                    // The callback and pay type are set inside the runnable, so they change only
                    // when the launch actually runs.
                    mPaymentCallback = callback;
                    BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                    builder.setProductDetails(productDetails);
                    mcurPayType = BillingClient.ProductType.INAPP;
                    if(BillingClient.ProductType.SUBS.equalsIgnoreCase(productDetails.getProductType())) {
                        mcurPayType = BillingClient.ProductType.SUBS;
                        // The first subscription offer's token is always used; subscription
                        // details are expected to carry at least one offer.
                        builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                        Logger.i("setOfferToken 0 =" + productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    ImmutableList productDetailsParamsList =
                            ImmutableList.of(
                                    builder.build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // Launch the billing flow
                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                }
            };
            executeServiceRequest(purchaseFlowRequest);
            return;


        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(null, "ex: " + e.getMessage());
            }
        }
    }

    /**
     * Replaces the owned subscription oldSku with skuId. Only cached details are used, so skuId
     * must already have been loaded by one of the query methods.
     */
    public void initiateMonthPurchaseFlow(String skuId, String oldSku, final Action2<Purchase, String> callback) {
        try {
            ProductDetails skuDetails = getSkuDetail(skuId);
            if (skuDetails == null) {
                if (callback != null) {
                    callback.onResult(null, "detail null");
                }
                return;
            }

            Logger.i("initiatePurchaseFlow >> " + skuDetails.toString());
            Logger.i("oldSku >> " + oldSku);
            Runnable purchaseFlowRequest = new Runnable() {
                @Override
                public void run() {
                    // The replacement is launched with the token of the owned old subscription.
                    queryPurchases(BillingClient.ProductType.SUBS, new Action<List<Purchase>>() {
                        @Override
                        public void onResult(List<Purchase> purchases) {
                            String oldToken = null;
                            if (purchases != null) {
                                for (Purchase purchase : purchases) {
                                    // The first owned subscription whose product list contains
                                    // oldSku supplies the token; later matches are ignored.
                                    if (purchase.getProducts().contains(oldSku)) {
                                        oldToken = purchase.getPurchaseToken();
                                        break;
                                    }
                                }
                            }
                            // A failed query and the absence of a match both end here, and no flow
                            // is launched.
                            if (TextUtils.isEmpty(oldToken)) {
                                if (callback != null) {
                                    callback.onResult(null, "old purchase null");
                                }
                                return;
                            }
                            // Callback and SUBS type are stored only once a replacement can
                            // actually be launched, so the early failures above leave the previous
                            // values in place.
                            mPaymentCallback = callback;
                            mcurPayType = BillingClient.ProductType.SUBS;
                            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
                            builder.setProductDetails(skuDetails);
                            // As in _initiatePurchaseFlow, the first offer token is used for the
                            // new subscription.
                            builder.setOfferToken(skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(ImmutableList.of(builder.build()))
                                    .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(oldToken)
                                            .build())
                                    .build();
                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    });
                }
            };

            executeServiceRequest(purchaseFlowRequest);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResult(null, "ex: " + e.getMessage());
            }
        }
    }

    /**
     * Cached details decide by their product type. Without them, membership in the configured
     * month list decides; for example, an uncached "x" listed among the month products gives true.
     */
    public boolean isSubsSku(String skuId) {
        try {
            ProductDetails skuDetails = getSkuDetail(skuId);
            if (skuDetails == null) {
                String[] products = PaymentConfig.getAllMonthProducts();
                if (products == null || products.length == 0) {
                    return false;
                }
                else {
                    for (int i = 0; i < products.length; i++){
                        // A null skuId with a non-empty list throws here; the exception is caught
                        // below and the method returns false.
                        if(skuId.equals(products[i])) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            else {
                return BillingClient.ProductType.SUBS.equals(skuDetails.getProductType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void cacheSkuDetails(final  ProductDetails skuDetails) {
    }

    /**
     * A pure cache lookup: it returns null when absent and never queries the store.
     */
    protected ProductDetails getSkuDetail(String sku) {
        ProductDetails skuDetails = null;
        if (skuDetailsMap.containsKey(sku)) {
            skuDetails = skuDetailsMap.get(sku);
        }

        return skuDetails;
    }

    /**
     * Reads a stored string under the product id through DataCenter and parses it as JSON into a
     * SkuDetails. An empty value or a parse failure gives null.
     */
    private SkuDetails getCacheSku(String sku) {
        try {
            String data = DataCenter.GetStringFromSp(sku, "");
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            else {
                return new SkuDetails(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean areSubscriptionsSupported() {
        try {
            // True only for an OK response; a null result or any exception gives false.
            BillingResult billingResult = mBillingClient.isFeatureSupported("subscriptions");
            if (billingResult == null) {
                return false;
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.i("areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
            }
            return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    public boolean verifyValidSignature(String signedData, String signature) {
        Logger.i("verifyValidSignature");

        // Any exception from the check counts as invalid, so the purchases listener then reports
        // "local verify fail".
        try {
            return Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (Exception e) {
            Log.e("ContentValues", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Set true only by an OK setup and cleared by a disconnect; a failed setup leaves it
     * unchanged.
     */
    private boolean mIsServiceConnected = false;
    /**
     * When not connected, each call starts its own connection attempt, so concurrent requests can
     * each trigger one.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(new Action<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    // The runnable runs whether setup reported true or false; the value is not
                    // checked.
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }
    }
    /**
     * Every setup result is reported to the callback, and a disconnect later only clears the flag,
     * so the next request through executeServiceRequest reconnects.
     */
    private void startServiceConnection(final Action<Boolean> callback) {
        Logger.i("startServiceConnection >>");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.i("startServiceConnection >> onBillingSetupFinished >> " + billingResult.getResponseCode());
                if(billingResult == null) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                // Only OK marks the client as connected; any other code reports false and leaves
                // requests to reconnect next time.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.i("startServiceConnection >> onBillingServiceDisconnected");
                // Requests already handed to the library are not retried here; only later calls
                // see the cleared flag.
                mIsServiceConnected = false;
            }
        });
    }

}
