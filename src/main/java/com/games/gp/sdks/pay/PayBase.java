/*
 * Shared base for one pay platform. InitPay stores the missed-order checker and then runs the
 * subclass's dealInit. Each later public call passes straight to one abstract step, so a subclass
 * supplies the store logic while this class keeps the checker and handles missed orders.
 */
package com.games.gp.sdks.pay;

import android.app.Activity;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.inf.Action2;
import com.games.gp.sdks.utils.Logger;

import org.json.JSONObject;

import java.util.List;

/**
 * One pay platform. The public calls of PaymentAPI lead to the platform's deal and do methods.
 */
public abstract class PayBase {
    /**
     * Null until InitPay sets it, or when InitPay is given null; missed orders are then only
     * logged.
     */
    private MissOrderChecker mMissOrderChecker = null;

    public void InitPay(Activity activity, boolean forceCheck, MissOrderChecker checker) {
        mMissOrderChecker = checker;
        dealInit(activity);
    }

    public void Buy(boolean isMonth, BuyInfo data) {
        dealBuy(isMonth, data);
    }

    public void upgradeMonthCharge(BuyInfo lastProduct, BuyInfo newProduct, PayCallback callback) {
        doUpgradeMonthCharge(lastProduct, newProduct, callback);
    }

    public void CheckMulMonthValidate(List<BuyInfo> list, Action<String> callback) {
        doCheckMulMonthValidate(list, callback);
    }

    public void doGetChargesDetail(List<BuyInfo> list, Action<String> callback) {
        doGetChargesDetailLogic(list, callback);
    }

    /**
     * Hands a paid but undelivered order to the checker.
     */
    protected void dealMissOrder(final String productId, JSONObject json) {
        Logger.i("dealMissOrder " + productId);
        // Without a checker the order is logged and dropped, and nothing here retries it.
        if (mMissOrderChecker == null) return;
        // The checker's answer is only logged; this class takes no further step on either result.
        mMissOrderChecker.check(json, new Action2<Boolean, String>() {
            @Override
            public void onResult(Boolean result, String msg) {
                Logger.i("dealMissOrder " + productId + " => " + result + " " + msg);
            }
        });
    }

    /**
     * Gives one product's details straight away, without a callback, for the given index and id.
     */
    public abstract JSONObject getChargeDetailImmediate(int index, String id);

    public abstract void doGetChargesDetailLogic(List<BuyInfo> chargeDatas, Action<String> callback);

    protected abstract void dealInit(Activity activity);

    protected abstract void dealBuy(boolean isSubProduct, BuyInfo data);

    protected abstract void doUpgradeMonthCharge(BuyInfo lastProductId, BuyInfo newProductId, PayCallback callback);

    protected abstract void doCheckMulMonthValidate(List<BuyInfo> list, Action<String> callback);
}
