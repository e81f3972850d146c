/*
 * Bridges Unity-side payment requests to the Google Play payment implementation. Requests arrive
 * as JSON strings plus the name of a Unity object; they are parsed into BuyInfo records and routed
 * by payType to a PayBase stored in payLogics. Results go back through
 * UnityHelper.UnitySendMessage as "OnSuccess" or "OnFail". InitPay must run first, because it is
 * the only place that registers an implementation (under "gp"); until then getPayLogic returns
 * null and most entry points answer with a failure or "not impl". Purchases can first request a
 * server order (forceOrder) and always verify the receipt through PayChecker on the ThreadPool;
 * forcePayCheck decides whether Unity waits for that verification.
 */
package com.games.gp.sdks.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.games.gp.sdks.analysis.firebase.FirebaseEventsHelper;
import com.games.gp.sdks.applog.AppLog;
import com.games.gp.sdks.facebook.FacebookHelper;
import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.inf.Action2;
import com.games.gp.sdks.inf.IUser;
import com.games.gp.sdks.utils.DataCenter;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.ThreadPool;
import com.games.gp.sdks.utils.UnityHelper;
import com.games.gp.sdks.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PaymentAPI {
    /**
     * Supplies the PayBase that InitPay registers; getImpl may return null, in which case nothing
     * is registered.
     */
    private static final PayPlatImpl mImpl = new PayPlatImpl();
    /**
     * Maps a payType string to its implementation. Only InitPay writes here, always under the key
     * "gp", so lookups for any other type yield null.
     */
    private static HashMap<String, PayBase> payLogics = new HashMap<>();

    /**
     * Synchronous detail lookup for one product code, passing -1 as the index. It returns "" when
     * the implementation returns null, and it depends on InitPay having registered "gp".
     */
    public static String getChargeDetailImmediate(String code) {
        JSONObject json = getPayLogic("gp").getChargeDetailImmediate(-1, code);
        if (json == null) return "";
        return json.toString();
    }

    // 按支付类型取得对应的Pay
    private static PayBase getPayLogic(String payType) {
        // Unknown types give null, which every caller in this class treats as "not supported".
        if (payLogics.containsKey(payType)) {
            return payLogics.get(payType);
        }
        return null;
    }

    public static void InitPay(final Activity activity) {
        // Read before the try block so the flag is available to pass into the implementation's own
        // initialisation.
        boolean forceCheck = GlobalHelper.getUserImpl().forcePayCheck();
        try {
            PayBase pay = mImpl.getImpl();
            if (pay == null) return;
            // The implementation calls check with a purchase JSON when it finds an order that
            // still needs server confirmation; verification is moved onto the ThreadPool so the
            // caller's thread is not blocked.
            pay.InitPay(activity, forceCheck, new MissOrderChecker() {
                @Override
                public void check(final JSONObject param, final Action2<Boolean, String> callback) {
                    ThreadPool.getThreadPool()
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The implementation's callback gets the result first, and
                                    // only then is the outcome reported to AppLog.
                                    PayChecker.doCheck(param, new Action2<Boolean, String>() {
                                        @Override
                                        public void onResult(Boolean result, String msg) {
                                            if (callback != null) {
                                                callback.onResult(result, msg);
                                            }
                                            JSONObject ext = null;
                                            // Copies param through a toString round-trip so that
                                            // adding "result" and "server_msg" leaves the object
                                            // held by the implementation unchanged.
                                            try {
                                                ext = new JSONObject(param.toString());
                                            } catch (Exception e) {
                                            }
                                            try {
                                                ext.put("result", result);
                                                if (!TextUtils.isEmpty(msg)) {
                                                    ext.put("server_msg", msg);
                                                }
                                            } catch (Exception e) {
                                            }
                                            AppLog.reportSDKEvents("_MissOrderCheck", ext.toString());
                                        }
                                    });
                                }
                            });

                }
            });
            // Registration only happens when getImpl and InitPay complete without throwing; any
            // Throwable skips it and leaves the map without "gp".
            payLogics.put("gp", pay);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // 检测一下googlepayid
        String key = DataCenter.GetStringFromConfig("googlePayId", "");
        if (TextUtils.isEmpty(key)) {
            Logger.e("你需要在cha" +
                    ".chg中配置谷歌计费的ID----googlePayId");
        }
    }

    /**
     * Checks one subscription given as a single JSON object. If parsing fails, the list stays
     * empty and CheckMonthsValidate answers OnFail.
     */
    public static void CheckMonthValidate(String ident, final String callbackName) {
        ArrayList<BuyInfo> buyInfos = new ArrayList<>();
        BuyInfo buyInfo = parse(ident);
        if (buyInfo != null) {
            buyInfo.isMonth = true;
            buyInfos.add(buyInfo);
        }
        CheckMonthsValidate(buyInfos, callbackName);
    }

    /**
     * ident is a JSON array of product objects. If an element is not an object, getJSONObject
     * throws and ends the loop, but products parsed before it are still checked.
     */
    public static void CheckMulMonthValidate(String ident, final String callbackName) {
        ArrayList<BuyInfo> buyInfos = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(ident);
            for (int i = 0; i < jsonArray.length(); i++) {
                BuyInfo buyInfo = parse(jsonArray.getJSONObject(i).toString());
                if (buyInfo != null) {
                    buyInfo.isMonth = true;
                    buyInfos.add(buyInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckMonthsValidate(buyInfos, callbackName);
    }

    /**
     * Builds a BuyInfo with defaults for missing keys; for example {"code":"vip","cId":3} gives
     * payType "gp", chargeId "vip", name "", price "0", chargeIndex 3 and isMonth false. It
     * returns null only when str is not a JSON object, because the opt getters do not throw.
     */
    private static BuyInfo parse(String str) {
        BuyInfo buyInfo = null;
        try {
            JSONObject json = new JSONObject(str);
            buyInfo = new BuyInfo();
            buyInfo.payType = json.optString("type", "gp");
            buyInfo.chargeId = json.optString("code","");
            buyInfo.chargeName = json.optString("name","");
            buyInfo.chargePrice = json.optString("price","0");
            buyInfo.chargeIndex = json.optInt("cId",-1);
            // True only when "month" is exactly 1; the subscription entry points override it to
            // true anyway.
            buyInfo.isMonth = json.optInt("month", 0) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buyInfo;
    }

    private static void CheckMonthsValidate(final List<BuyInfo> buyInfos, final String callbackName) {
        Logger.e("CheckMonthValidate");
        // A null or empty result maps to OnFail; any other string is passed to Unity as the
        // OnSuccess payload.
        final Action<String> callback = new Action<String>() {
            @Override
            public void onResult(String cIds) {
                Logger.d("CheckMonthValidate onResult " + cIds);
                if (TextUtils.isEmpty(cIds)) {
                    UnityHelper.UnitySendMessage(callbackName, "OnFail", "");
                } else {
                    UnityHelper.UnitySendMessage(callbackName, "OnSuccess", cIds);
                }
            }
        };
        // An empty list, for example from unparseable input, fails immediately without contacting
        // any implementation.
        if (buyInfos == null || buyInfos.size() == 0) {
            callback.onResult("");
            return;
        }
        // The implementation is chosen from the first entry's payType, and the whole list goes to
        // that one implementation.
        PayBase pay = getPayLogic(buyInfos.get(0).payType);
        // 暂时只支持校验一个月，就是这个逻辑
        if (pay == null) {
            callback.onResult("");
        } else {
            final IUser userImpl = GlobalHelper.getUserImpl();
            // With forceOrder, only the first product is checked against the server. A positive
            // answer returns its chargeIndex as text (cId 3 gives "3"); otherwise the server
            // message is handed to the callback, and an empty message ends as OnFail.
            if (userImpl.forceOrder()) {
                try {
                    final JSONObject json = new JSONObject();
                    Logger.d("product_id  "+buyInfos.get(0).chargeId);
                    json.put("product_id", buyInfos.get(0).chargeId);
                    ThreadPool.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PayChecker.doCheckMonthStats(json, new Action2<Boolean, String>() {
                                    @Override
                                    public void onResult(Boolean value, String msg) {
                                        if (value) {
                                            callback.onResult("" + buyInfos.get(0).chargeIndex);
                                        } else {
                                            callback.onResult(msg);
                                        }
                                    }
                                });
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult("");
                }
            } else {
                // Without forceOrder, the implementation validates the full list itself.
                pay.CheckMulMonthValidate(buyInfos, callback);
            }
        }
    }

    /**
     * Unlike the subscription check, this always reports through OnSuccess, sending "" when
     * nothing could be looked up; the elements of ident are parsed exactly as in
     * CheckMulMonthValidate.
     */
    public static void GetChargesDetail(String ident, String callbackName) {
        ArrayList<BuyInfo> buyInfos = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(ident);
            for (int i = 0; i < jsonArray.length(); i++) {
                BuyInfo buyInfo = parse(jsonArray.getJSONObject(i).toString());
                if (buyInfo != null) {
                    buyInfos.add(buyInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Action<String> callbackAction = new Action<String>() {
            @Override
            public void onResult(String cIds) {
                // Normalises null, as sent for an empty list, to "" so Unity always receives a
                // string.
                if (cIds == null) cIds = "";
                Logger.d("GetChargesDetail onresult " + cIds);
                UnityHelper.UnitySendMessage(callbackName, "OnSuccess", cIds);
            }
        };
        if (buyInfos.size() == 0) {
            callbackAction.onResult(null); //不处理
            return;
        }

        // The first product's payType picks the implementation for the whole list.
        PayBase pay = getPayLogic(buyInfos.get(0).payType);
        if (pay == null) {
            callbackAction.onResult("");
        } else {
            pay.doGetChargesDetail(buyInfos, callbackAction);
        }
    }

    public static void Buy(String oid, final String callbackName) {
        Buy(oid, false, callbackName);
    }

    /**
     * Purchase flow: parse the product, start a PayLogManager session, optionally obtain a server
     * order id, then hand the product to the implementation. The implementation reports back
     * through data.callback, whose success path verifies the receipt.
     */
    public static void Buy(final String jsonData, boolean isMonth, final String callbackName) {
        final BuyInfo data = parse(jsonData);
        data.isMonth = isMonth;
        // The only place that reports a purchase result to Unity, analytics and AppLog. A
        // non-empty orderId means success. On failure the PayLogManager session is ended here.
        final Action2<String, String> wrapper = new Action2<String, String>() {
            @Override
            public void onResult(String orderId, String failMessage) {
                if (!TextUtils.isEmpty(orderId)) {
                    Logger.d("Buy OnSuccess productId=[" + data.chargeId + "]," + " orderId=[" + orderId + "]");
                    PayLogManager.addRetStatus(PayLogManager.PayResultCode.SUCCESS, orderId);
                    FirebaseEventsHelper.SendEvent("Payment", "sucess");
                    UnityHelper.UnitySendMessage(callbackName, "OnSuccess", data.chargeId);
                    AppLog.reportSDKEvents("_paySuccess", data.chargeId);
                } else {
                    Logger.d("Buy OnFail " + data.chargeId + "__" + failMessage);
                    // Builds the failure payload sent to Unity, for example
                    // {"goodsId":"vip","msg":"order fail"}.
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("goodsId", data.chargeId);
                        ret.put("msg", failMessage);
                    } catch (Exception ex) {
                    }
                    PayLogManager.addRetStatus(PayLogManager.PayResultCode.OTHERS, failMessage);
                    PayLogManager.addError(failMessage);
                    PayLogManager.endSession();
                    FirebaseEventsHelper.SendEvent("Payment", "fail");
                    UnityHelper.UnitySendMessage(callbackName, "OnFail", ret.toString());
                    AppLog.reportSDKEvents("_payFail", data.chargeId);
                }
            }
        };

        final PayCallback callback = new PayCallback() {
            @Override
            public void OnSuccess(final String productId, final String orderId, final JSONObject ext) {
                // Read at the moment of success, so it reflects the current user settings rather
                // than those at purchase start.
                final boolean forcePayCheck = GlobalHelper.getUserImpl().forcePayCheck();
                // When ext is null, orderId is exactly "1" and the channel id equals this literal,
                // success is reported without any server verification.
                if (ext == null && "1".equals(orderId) && "9999999".equals(Utils.getChannelId(GlobalHelper.getmCurrentActivity()))) {
                    // 特殊渠道处理
                    wrapper.onResult(orderId, "");
                    return;
                }
                // Without forcePayCheck, Unity hears of success at once; the verification below
                // still runs, but only for logging and analytics.
                if (!forcePayCheck) {
                    wrapper.onResult(orderId, "");
                }
                // Verification marks and the PayChecker call happen on the ThreadPool.
                PayLogManager.startCheck();
                FirebaseEventsHelper.SendEvent("Payment", "check");
                ThreadPool.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.i("OrderId == " + data.OrderId);
                            Logger.i("is_monthly == " + data.isMonth);
                            Logger.i("product_id == " + data.chargeId);
                            // Adds the server order id (set only when forceOrder obtained one),
                            // the product id and the monthly flag as "1"/"0" strings before
                            // verification.
                            ext.put("lt_order_id", data.OrderId);
                            ext.put("product_id", data.chargeId);
                            ext.put("month_status", data.isMonth ? "1" : "0");
                            ext.put("is_monthly", data.isMonth ? "1" : "0");
                            Logger.i("ext == " + ext.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PayChecker.doCheck(ext, new Action2<Boolean, String>() {
                            @Override
                            public void onResult(Boolean b, String msg) {
                                PayLogManager.endCheck(b, msg);
                                // Under forcePayCheck, the server's verdict alone decides whether
                                // Unity gets OnSuccess or OnFail with the server message.
                                if (forcePayCheck) {
                                    if (b) {
                                        wrapper.onResult(orderId, "");
                                    } else {
                                        wrapper.onResult("", msg);
                                    }
                                }
                                if (b) {
                                    FirebaseEventsHelper.SendEvent("Payment", "check_success");
                                    if (!TextUtils.isEmpty(orderId)) {
                                        if (data.isMonth) {
                                            // chargePrice is parsed as a float; it defaults to "0"
                                            // when the request had no price.
                                            FacebookHelper.logSubscribeEvent(orderId, Float.parseFloat(data.chargePrice));
                                        } else {
                                            FacebookHelper.logPurchaseEvent(Float.parseFloat(data.chargePrice));
                                        }
                                    }
                                } else {
                                    FirebaseEventsHelper.SendEvent("Payment", "check_fail");
                                }
                                JSONObject ret = null;
                                try {
                                    // Copies ext so that "result" and "server_msg" are added only
                                    // to the reported data; if the copy fails, "-" is reported
                                    // instead.
                                    ret = new JSONObject(ext.toString());
                                    ret.put("result", b);
                                    if (!TextUtils.isEmpty(msg)) {
                                        ret.put("server_msg", msg);
                                    }
                                } catch (Exception ex) {
                                }
                                AppLog.reportSDKEvents("_PayCheck", ret == null ? "-" : ret.toString());
                                // The session ends after verification, whatever the verdict.
                                PayLogManager.endSession();
                            }
                        });
                    }
                });
            }

            @Override
            public void OnFail(final String productId, final String failMessage) {
                wrapper.onResult("", failMessage);
            }
        };
        // The implementation reports the purchase outcome through this callback stored on the
        // BuyInfo.
        data.callback = callback;

        // The product name is passed for both name arguments.
        PayLogManager.startSession(GlobalHelper.getmCurrentActivity(), data.chargeIndex, data.chargeName, data.chargeName, data.payType);

        FirebaseEventsHelper.SendEvent("Payment", "start");

        boolean forceOrder = GlobalHelper.getUserImpl().forceOrder();
        Logger.i("forceOrder == " + forceOrder);
        // With forceOrder, a server order is requested off the calling thread. Its id is stored in
        // data.OrderId before the implementation's Buy, so the verification step can attach it as
        // lt_order_id. A refused order ends as OnFail with "order fail", and a missing
        // implementation with "not impl".
        if (forceOrder) {
            ThreadPool.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    OrderUtils.requestOrder(data, new Action2<Boolean, String>() {
                        @Override
                        public void onResult(Boolean orderResult, String orderId) {
                            if (orderResult) {
                                data.OrderId = orderId;
                                PayBase pay = getPayLogic(data.payType);
                                if (pay == null) callback.OnFail("", "not impl");
                                else pay.Buy(isMonth, data);
                            } else {
                                callback.OnFail("", "order fail");
                            }
                        }
                    });
                }
            });
        } else {
            // Without forceOrder, the implementation is called directly on the current thread and
            // data.OrderId is not set here.
            PayBase pay = getPayLogic(data.payType);
            if (pay == null) callback.OnFail("", "not impl");
            else pay.Buy(isMonth, data);
        }
    }

    /**
     * Switches a subscription from the old product to the new one. Results go straight to Unity,
     * with no PayLogManager session, analytics or server verification.
     */
    public static void upgradeMonthCharge(String oldJsonData, String newJsonData, final String callbackName) {

        PayCallback callback = new PayCallback() {
            @Override
            public void OnSuccess(final String productId, final String orderId, JSONObject ext) {
                Logger.d("UpGrade OnSuccess " + productId);
                UnityHelper.UnitySendMessage(callbackName, "OnSuccess", productId);
            }

            @Override
            public void OnFail(final String goodsId, final String failMessage) {
                Logger.d("UpGrade OnFail " + goodsId + "__" + failMessage);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("goodsId", goodsId);
                    ret.put("msg", failMessage);
                } catch (Exception ex) {
                }
                UnityHelper.UnitySendMessage(callbackName, "OnFail", ret.toString());
            }
        };
        BuyInfo oldData = parse(oldJsonData);
        // Both products are forced to monthly regardless of their "month" field.
        oldData.isMonth = true;
        BuyInfo newData = parse(newJsonData);
        newData.isMonth = true;

        // The implementation is chosen by the new product's payType.
        PayBase pay = getPayLogic(newData.payType);
        if (pay == null) callback.OnFail("", "not impl");
        else pay.upgradeMonthCharge(oldData, newData, callback);

    }

    /**
     * Stores the product id arrays in PaymentConfig's static fields; null is accepted.
     */
    public static void setProducts(String[] normProducts, String[] monthProducts) {
        PaymentConfig.mAllNormalProducts = normProducts;
        PaymentConfig.mAllMonthProducts = monthProducts;
        // Logs "true" when the array is null, not its contents.
        Logger.i("mAllNormalProducts setProducts " + (PaymentConfig.mAllNormalProducts == null));
        Logger.i("mAllMonthProducts setProducts " + (PaymentConfig.mAllMonthProducts == null));
        // Contents are logged only for non-null arrays.
        if (PaymentConfig.mAllNormalProducts != null) {
            Logger.i(Arrays.deepToString(PaymentConfig.mAllNormalProducts));
        }
        if (PaymentConfig.mAllMonthProducts != null) {
            Logger.i(Arrays.deepToString(PaymentConfig.mAllMonthProducts));
        }
    }

}
