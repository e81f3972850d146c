/*
 * Connects Google Play Billing to the PayBase flow. dealInit creates a BillingClientHelp and runs
 * tryInit. After setup succeeds, tryInit loads product details, then re-queries owned
 * subscriptions (signature check, acknowledge) and owned one-time purchases (signature check,
 * consume, then report as a missed order). Purchases seen at restore time or bought later go into
 * a static map, and doCheckMulMonthValidate reads only that map to report which charges are owned.
 * Buy and upgrade flows return a JSON payload built by getPayExt, and price lookups read the
 * helper's cached product details.
 */
package com.games.gp.sdks.pay.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.pay.BuyInfo;
import com.games.gp.sdks.pay.PayBase;
import com.games.gp.sdks.pay.PayCallback;
import com.games.gp.sdks.utils.DataCenter;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GooglePay extends PayBase {


    /**
     * Null until dealInit runs; dealBuy, doUpgradeMonthCharge and doCheckMulMonthValidate test for
     * that, while getChargeDetailImmediate dereferences it directly, so it must only be called
     * after dealInit.
     */
    private BillingClientHelp mHelp = null;
    /**
     * Static, so it is shared by every instance for the life of the process; keyed by product id
     * on restore and by chargeId on purchase, a later purchase of the same id overwrites the
     * earlier one, and nothing here removes entries.
     */
    private static final HashMap<String, Purchase> purchaseMap = new HashMap<>();
    /**
     * 1 预初始化
     * param: Activity  这个用来初始化Google计费实例
     */
    @Override
    protected void dealInit(Activity activity) {
        // The configured string is handed to BillingClientHelp, whose verifyValidSignature checks
        // each restored purchase against it.
        String googlePublicKey = DataCenter.GetStringFromConfig("googlePayId", "");
        Logger.i("GooglePay doInit");
        mHelp = new BillingClientHelp(activity, googlePublicKey);
        tryInit();
    }

    /**
     * The steps are nested so each runs only after the previous callback fires: setup, then
     * product details, then the two purchase queries.
     */
    private void tryInit() {
        // 初始化计费----------
        try {
            // 启动时，从谷歌获取已购买的数据
            mHelp.dealInit(result -> {
                if(!result)
                {
                    Logger.i("dealInit >> 计费初始化失败");
                    return;
                }
                Logger.i("dealInit >> 计费初始化成功");
                // Details are loaded before any purchase query so that the consume callback below
                // can look up the product in skus.
                mHelp.querySkuDetails(skus -> {
                    Logger.i("dealInit >> 漏单查询");
                    // 订阅漏单查询
                    mHelp.queryPurchases(BillingClient.ProductType.SUBS, list -> {
                        Logger.i("dealInit >> 订阅漏单查询 >>> OnResult >>");
                        // A null or empty list means nothing to restore for subscriptions.
                        if(list == null || list.size() == 0) return;
                        // 遍历所有的。找出已支付的，验证后确认
                        for (int i = 0; i < list.size(); i++) {
                            Purchase purchase = list.get(i);
                            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                            // Only the first product id of a purchase is used as its key.
                            String productId = purchase.getProducts().get(0);
                            Logger.i("订阅已购买:" + productId + ", " + purchase.getProducts().size());
                            // The purchase is cached before the signature check, so one that fails
                            // verification still counts as owned for doCheckMulMonthValidate.
                            purchaseMap.put(productId, purchase);
                            Logger.i("订阅已购买:" + purchase);
                            boolean validRet = mHelp.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            if(!validRet ) {
                                Logger.i("verifyValidSignature Fail");
                                continue;
                            }
                            // Subscriptions are acknowledged rather than consumed so they stay
                            // owned; the acknowledge result is ignored.
                            mHelp.acknowledgePurchase(purchase, value -> {
                            });
                        }  // for
                    });

                    // 普通支付漏单查询
                    mHelp.queryPurchases(BillingClient.ProductType.INAPP, list -> {
                        Logger.i("dealInit >> 普通计费点漏单查询 >>> OnResult >>");
                        if(list == null || list.size() == 0) return;
                        // 遍历所有的。找出已支付的，自动消耗即可
                        for (int i = 0; i < list.size(); i++) {
                            Purchase purchase = list.get(i);
                            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                            String productId = purchase.getProducts().get(0);
                            // As with subscriptions, caching happens before verification.
                            purchaseMap.put(productId, purchase);
                            Logger.i("普通已购买:" + purchase);
                            // 本地验证签名
                            boolean validRet = mHelp.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                            if(!validRet ) {
                                Logger.i("verifyValidSignature Fail");
                                continue;
                            }
                            // 消耗并确认
                            mHelp.consumeAsync(purchase.getPurchaseToken(), (billingResult, purchaseToken) -> {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Logger.i("consumeAsync >>  ok");
                                    // 检测漏单并补单，传 skuDetails
                                    ProductDetails needDetail = skus.containsKey(productId) ? skus.get(productId) : null;
                                    checkMissOrder(purchase, needDetail);
                                }
                                else {
                                    Logger.i("consumeAsync >> " + billingResult.getResponseCode());
                                }
                            });
                        } // for
                    });
                });
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the purchase payload and passes it to dealMissOrder under the product id taken from
     * the details.
     */
    private void checkMissOrder(Purchase purchase, ProductDetails productSkuDetails) {
        // 这个已经在 Java 进行了本地验证
        // 通知通用SDK
        JSONObject json = getPayExt(purchase, productSkuDetails);
        dealMissOrder(productSkuDetails.getProductId(), json);
    }

    @Override
    protected void  dealBuy(boolean isSubProduct, BuyInfo data) {
        // Buying before dealInit fails at once through the callback instead of starting a flow.
        if(mHelp == null) {
            if(data.callback != null)
                data.callback.OnFail(data.chargeId, "初始化失败");
            return;
        }
        Logger.i(data.chargeId);
        mHelp.initiatePurchaseFlow(isSubProduct, data.chargeId, (purchase, message) -> {
            if(data.callback == null)
                return;
            if(purchase == null) {
                data.callback.OnFail(data.chargeId, message);
                return;
            }

            // Cached under the requested chargeId so a later doCheckMulMonthValidate sees the new
            // purchase.
            purchaseMap.put(data.chargeId, purchase);
            data.callback.OnSuccess(data.chargeId, purchase.getOrderId(),
                    getPayExt(purchase, mHelp.getSkuDetail(data.chargeId)));
        });
    }

    @Override
    protected void  doUpgradeMonthCharge(BuyInfo lastProductId, BuyInfo newProductId, PayCallback callback) {
        if(mHelp == null) {
            if(callback != null)
                callback.OnFail(newProductId.chargeId, "初始化失败");
            return;
        }

        // The new charge id and the currently held one are both passed so the helper can run the
        // upgrade flow; success caches and reports under the new id.
        mHelp.initiateMonthPurchaseFlow(newProductId.chargeId,
                lastProductId.chargeId,
                (purchase, message) -> {
            if(callback == null)
                return;
            if(purchase == null) {
                callback.OnFail(newProductId.chargeId, message);
                return;
            }

            purchaseMap.put(newProductId.chargeId, purchase);
            callback.OnSuccess(newProductId.chargeId, purchase.getOrderId(),
                    getPayExt(purchase, mHelp.getSkuDetail(newProductId.chargeId)));
        });
    }

    @Override
    protected void doCheckMulMonthValidate(List<BuyInfo> list, Action<String> callback) {
        // Without a helper the callback gets an empty result.
        if(mHelp == null) {
            Logger.i("计费模块初始化失败");
            callback.onResult("");
            return;
        }

        // Collects chargeIndex values, not charge ids, for every owned entry.
        List<Integer> resultsIds = new ArrayList<>();

        try {
            // 循环并查询哪些计费点处于已购买状态
            for (int ind = 0; ind < list.size(); ++ind) {
                BuyInfo data = list.get(ind);
                if (data == null) {
                    continue;
                }
                // Only the in-memory map is consulted, so the result reflects purchases seen since
                // the process started, via restore or a purchase made here.
                Purchase purchase = purchaseMap.containsKey(data.chargeId) ? purchaseMap.get(data.chargeId) : null;

                if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

                Logger.i(purchase.toString());
                resultsIds.add(data.chargeIndex);
            }// end for
        }catch (Exception e) {
            callback.onResult("");
            e.printStackTrace();
        } finally {
            // Indexes are joined with "|"; for example owned indexes 3 and 5 give "3|5", and no
            // owned charge gives "".
            StringBuilder res = new StringBuilder();
            for (int i = 0; i < resultsIds.size(); ++i) {
                if (i == resultsIds.size() - 1)
                    res.append(resultsIds.get(i));
                else {
                    res.append(resultsIds.get(i)).append("|");
                }
            }
            callback.onResult(res.toString());
        }
    }

    @Override
    public JSONObject getChargeDetailImmediate(int index, String id) {
        Logger.i("getChargeDetailImmediate: " + id);
        // 从谷歌里查询
        ProductDetails pd = mHelp.getSkuDetail(id);
        if(pd == null) { // 强制刷新下
            mHelp.querySkuDetailsAsync(id, false, value -> {

            });
            return null;
        }

        return convertProductDetailToJson(index, pd);
    }

    private JSONObject convertProductDetailToJson(int index, ProductDetails pd) {
        String currency_code = "-";
        long price_amount = 0;
        String price = "";
        // For subscriptions the price comes from the first pricing phase of the first offer;
        // without offers or one-time details the defaults "-", 0 and "" stay in the JSON.
        if (pd.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = pd.getSubscriptionOfferDetails();
            if(offerDetails != null && offerDetails.size() > 0) {
                ProductDetails.PricingPhase sd = offerDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                currency_code = sd.getPriceCurrencyCode();
                price_amount = sd.getPriceAmountMicros();
                price = sd.getFormattedPrice();
            }
        }
        else {
            ProductDetails.OneTimePurchaseOfferDetails sd = pd.getOneTimePurchaseOfferDetails();
            if(sd != null) {
                currency_code = sd.getPriceCurrencyCode();
                price_amount = sd.getPriceAmountMicros();
                price = sd.getFormattedPrice();
            }
        }

        JSONObject json = new JSONObject();
        try {
            json.put("cIndex", index);
            json.put("productId", pd.getProductId());
            json.put("price_amount_micros", price_amount);   // 价格
            json.put("price_currency_code", currency_code);   // 货币类型
            json.put("price", price);
            // Encodes the product type as 1 for a subscription and 0 otherwise.
            json.put("is_sub", BillingClient.ProductType.SUBS.equals(pd.getProductType()) ? 1 : 0);
            json.put("title", pd.getTitle());
            json.put("description", pd.getDescription());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void doGetChargesDetailLogic(List<BuyInfo> chargeDatas, Action<String> callback) {
        JSONObject chargeInfoList = new JSONObject();
        for (int ind = 0; ind < chargeDatas.size(); ++ind) {
            BuyInfo data = chargeDatas.get(ind);
            // May be null on a cache miss; org.json put with a null value removes the key, so such
            // charges are simply absent from the result.
            JSONObject json = getChargeDetailImmediate(data.chargeIndex, data.chargeId);
            try {
                chargeInfoList.put(data.chargeId, json);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The result is a JSON object mapping each chargeId to its detail object.
        callback.onResult(chargeInfoList.toString());
    }

    private static JSONObject getPayExt(Purchase purchase, ProductDetails pd) {
        // Local charge cache keyed by product id, read below for the "price" field.
        HashMap<String, String> ltCacheMap = DataCenter.getChargeCache(GlobalHelper.getmCurrentActivity());
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", Utils.getAppId(GlobalHelper.getmCurrentActivity()));
            // Holds the purchase state value under the RESPONSE_CODE key.
            json.put("RESPONSE_CODE", purchase.getPurchaseState());  // 1 表示已购买
            // The raw purchase JSON and its signature are passed on together so the receiver can
            // verify them.
            json.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());  //  purchase
            json.put("INAPP_DATA_SIGNATURE", purchase.getSignature());   // getSignature
            String currency_code = "-";
            long price_amount = 0;
            if (pd.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = pd.getSubscriptionOfferDetails();
                if(offerDetails != null && offerDetails.size() > 0) {
                    ProductDetails.PricingPhase sd = offerDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                    currency_code = sd.getPriceCurrencyCode();
                    price_amount = sd.getPriceAmountMicros();
                }
            }
            else {
                ProductDetails.OneTimePurchaseOfferDetails sd = pd.getOneTimePurchaseOfferDetails();
                if(sd != null) {
                    currency_code = sd.getPriceCurrencyCode();
                    price_amount = sd.getPriceAmountMicros();
                }
            }

            json.put("currency_symbol",currency_code);   // 货币类型
            Logger.i("currency_symbol: "+currency_code);
            // Micros divided by one million, formatted with two decimals in the US locale so the
            // separator is always a dot; for example 4990000 micros becomes "4.99" and the default
            // 0 becomes "0.00".
            String platPrice = String.format(Locale.US, "%.2f", price_amount / 1000000F);
            json.put("currency_amount",platPrice);   // 由 micros 换算出的价格
            Logger.i("currency_amount: "+ platPrice);
            String productId = pd.getProductId();
            // Falls back to "0" when the charge cache has no entry for this product.
            String ltPrice = ltCacheMap.containsKey(productId) ? ltCacheMap.get(productId) : "0";
            json.put("price",ltPrice);    // 先找计费缓存，没有则默认值0
            Logger.i("price: " + ltPrice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
