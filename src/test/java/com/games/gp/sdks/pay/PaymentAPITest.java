/*
 * Exercises PaymentAPI, PayChecker, OrderUtils and the pay implementation against a pay server and
 * a billing client whose catalog, owned purchases and next purchase outcome each test sets. setUp
 * gives every test a fresh Activity, the default node and a store of two in-app and two
 * subscription products. Of these, setProducts registers coins_100 as a normal product and
 * vip_month and vip_plus as monthly. Results come back either as UnityPlayer messages, with method
 * OnSuccess or OnFail and a JSON payload, or through callbacks captured in arrays. Purchase checks
 * the server did not answer are kept in checker.log in the app files directory.
 */
package com.games.gp.sdks.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryPurchasesParams;
import com.games.gp.sdks.net.HostHelper;
import com.games.gp.sdks.utils.FileUtil;
import com.games.gp.sdks.utils.GlobalHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs against the billing stand-in and the stand-in pay server (stubs/run.sh starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAPITest {
    /**
     * Product descriptions in the form the game passes them: code is the store product id, and cId
     * becomes the charge index, e.g. COINS gives cIndex 1 in the details reply.
     */
    private static final String COINS = "{\"code\":\"coins_100\",\"cId\":1,\"name\":\"100 coins\",\"price\":\"0.99\"}";
    private static final String VIP = "{\"code\":\"vip_month\",\"cId\":2,\"month\":1,\"price\":\"9.99\"}";
    private static final String VIP_PLUS = "{\"code\":\"vip_plus\",\"cId\":5,\"month\":1,\"price\":\"19.99\"}";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHelper.init(activity);
        HostHelper.forceSwitchToNode("");
        ShadowLog.clear();
        BillingClient.resetStore();
        // Prices are in micros, so 990000 is 0.99 and matches the formatted "$0.99".
        BillingClient.addToCatalog(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "100 coins", "A bag", "$0.99", 990000, "USD"));
        BillingClient.addToCatalog(new ProductDetails("coins_500", BillingClient.ProductType.INAPP, "500 coins", "A chest", "$4.99", 4990000, "USD"));
        BillingClient.addToCatalog(new ProductDetails("vip_month", BillingClient.ProductType.SUBS, "VIP", "Monthly", "$9.99", 9990000, "USD"));
        BillingClient.addToCatalog(new ProductDetails("vip_plus", BillingClient.ProductType.SUBS, "VIP+", "Monthly", "$19.99", 19990000, "USD"));
        // coins_500 is in the catalog but in neither list, which the immediate-detail test relies
        // on.
        PaymentAPI.setProducts(new String[]{"coins_100"}, new String[]{"vip_month", "vip_plus"});
    }

    private static String[] unity(String gameObject) throws Exception {
        String[] m = UnityPlayer.waitForMessage(gameObject, 15000);
        assertNotNull("no reply for " + gameObject, m);
        return m;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPSDK")) {
            if (item.msg.equals(text)) return true;
        }
        return false;
    }

    private static JSONObject purchaseCheck(String orderId, String productId) throws Exception {
        JSONObject json = new JSONObject();
        // The purchase data is nested as a JSON string, not as an object, and is_monthly is the
        // string "1".
        json.put("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", orderId).toString());
        json.put("product_id", productId);
        json.put("is_monthly", "1");
        return json;
    }

    private static Object[] doCheck(JSONObject json) {
        final Object[] result = new Object[2];
        // The result is read right after the call returns, so the tests rely on the callback
        // having run by then; otherwise both slots stay null.
        PayChecker.doCheck(json, (ok, msg) -> {
            result[0] = ok;
            result[1] = msg;
        });
        return result;
    }

    private JSONArray checkerLog() throws Exception {
        JSONArray logs = FileUtil.readJSONArray(new File(activity.getFilesDir(), "checker.log"));
        // A missing log file counts as no stored checks.
        return logs == null ? new JSONArray() : logs;
    }

    @Test
    public void initPayLoadsDetailsAndLeavesUnsignedPurchasesAlone() throws Exception {
        // An owned coins_100 purchase exists before InitPay runs.
        BillingClient.addOwnedPurchase(BillingClient.ProductType.INAPP, "coins_100");
        PaymentAPI.InitPay(activity);
        // No public key is configured, so InitPay logs the configuration hint for googlePayId.
        assertTrue(logged("你需要在cha.chg中配置谷歌计费的ID----googlePayId"));
        assertEquals("coins_100", new JSONObject(PaymentAPI.getChargeDetailImmediate("coins_100")).getString("productId"));
        // Polls up to 50 times at 100 ms, about 5 s, while the owned purchase goes through the
        // signature check and fails it.
        for (int i = 0; i < 50 && !logged("verifyValidSignature Fail"); i++) Thread.sleep(100);
        assertTrue(logged("verifyValidSignature Fail"));
        final List<Object> owned = new ArrayList<>();
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> owned.addAll(purchases));
        // The failed purchase is left in place, so the query still finds exactly one.
        assertEquals(1, owned.size());
    }

    @Test
    public void chargeDetailImmediateStartsRefreshForProductsNotSet() throws Exception {
        PaymentAPI.InitPay(activity);
        // With no cached detail, the first call answers empty and starts a refresh. The second
        // call finds price_amount_micros 4990000, while a product missing from the store stays
        // empty.
        assertEquals("", PaymentAPI.getChargeDetailImmediate("coins_500"));
        JSONObject json = new JSONObject(PaymentAPI.getChargeDetailImmediate("coins_500"));
        assertEquals(4990000, json.getLong("price_amount_micros"));
        assertEquals("", PaymentAPI.getChargeDetailImmediate("not_in_store"));
    }

    @Test
    public void chargesDetailKeyedByProductWithoutUnknownOnes() throws Exception {
        PaymentAPI.InitPay(activity);
        // The third entry names a product the store lacks, so it is left out and the reply has two
        // keys.
        PaymentAPI.GetChargesDetail("[" + COINS + "," + VIP + ",{\"code\":\"unknown\",\"cId\":3}]", "details");
        String[] m = unity("details");
        assertEquals("OnSuccess", m[1]);
        JSONObject json = new JSONObject(m[2]);
        assertEquals(2, json.length());
        JSONObject coins = json.getJSONObject("coins_100");
        // cIndex comes from cId. The price, currency and title come from the store detail, and
        // is_sub is 0 for an in-app product and 1 for a subscription.
        assertEquals(1, coins.getInt("cIndex"));
        assertEquals("$0.99", coins.getString("price"));
        assertEquals("USD", coins.getString("price_currency_code"));
        assertEquals(0, coins.getInt("is_sub"));
        assertEquals("100 coins", coins.getString("title"));
        assertEquals(1, json.getJSONObject("vip_month").getInt("is_sub"));
        assertEquals(9990000, json.getJSONObject("vip_month").getLong("price_amount_micros"));

        // An empty list still gets a reply, with an empty payload.
        PaymentAPI.GetChargesDetail("[]", "none");
        assertEquals("", unity("none")[2]);
    }

    @Test
    public void unpaidBuyFailsWithGoodsIdAndMessage() throws Exception {
        PaymentAPI.InitPay(activity);
        // With no paid purchase queued, the billing flow ends as USER_CANCELED. The fail payload
        // carries goodsId and a message built from that code.
        PaymentAPI.Buy(COINS, "buy");
        String[] m = unity("buy");
        assertEquals("OnFail", m[1]);
        JSONObject json = new JSONObject(m[2]);
        assertEquals("coins_100", json.getString("goodsId"));
        assertEquals("purchases fail:" + BillingClient.BillingResponseCode.USER_CANCELED, json.getString("msg"));

        BillingClient.disconnectService();
        // The same failure comes back after the billing service is disconnected.
        PaymentAPI.Buy(COINS, "buy");
        assertEquals("purchases fail:" + BillingClient.BillingResponseCode.USER_CANCELED, new JSONObject(unity("buy")[2]).getString("msg"));
    }

    @Test
    public void buyOfUnknownProductOrRefusedOrderFails() throws Exception {
        PaymentAPI.InitPay(activity);
        // An unknown code fails before any order with "detail null". An empty code makes the
        // server refuse the order.
        PaymentAPI.Buy("{\"code\":\"unknown\",\"cId\":9}", "unknown");
        assertEquals("detail null", new JSONObject(unity("unknown")[2]).getString("msg"));
        PaymentAPI.Buy("{\"code\":\"\",\"cId\":9}", "refused");
        assertEquals("order fail", new JSONObject(unity("refused")[2]).getString("msg"));
    }

    @Test
    public void paidPurchaseStopsAtSignatureCheck() throws Exception {
        PaymentAPI.InitPay(activity);
        // The next purchase is paid, but with no key configured it cannot pass the signature
        // check, so Buy fails at the local check.
        BillingClient.payNextPurchase();
        PaymentAPI.Buy(VIP, true, "paid");
        String[] m = unity("paid");
        assertEquals("OnFail", m[1]);
        assertEquals("local verify fail", new JSONObject(m[2]).getString("msg"));
    }

    @Test
    public void monthValidateAsksServerForPassedMonthlyCheck() throws Exception {
        // The product id is unique to this run, so no earlier check can make it valid.
        String product = "vip_" + System.nanoTime();
        String ident = "{\"code\":\"" + product + "\",\"cId\":7}";
        PaymentAPI.InitPay(activity);
        PaymentAPI.CheckMonthValidate(ident, "month");
        // Before any check the monthly validation fails.
        assertEquals("OnFail", unity("month")[1]);

        // A passing check for this product with is_monthly "1" makes the next validation succeed.
        // That reply carries cId 7 as text.
        assertEquals(true, doCheck(purchaseCheck("GPA." + product, product))[0]);
        PaymentAPI.CheckMonthValidate(ident, "month");
        String[] m = unity("month");
        assertEquals("OnSuccess", m[1]);
        assertEquals("7", m[2]);
    }

    @Test
    public void ownedSubscriptionsGiveTheirChargeIndexes() throws Exception {
        BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, "vip_month");
        BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, "vip_plus");
        // Uses the pay implementation directly, with a null third argument to InitPay, and reads
        // its result through a callback instead of UnityPlayer.
        PayBase pay = new PayPlatImpl().getImpl();
        pay.InitPay(activity, true, null);
        List<BuyInfo> list = new ArrayList<>();
        for (String[] p : Arrays.asList(new String[]{"coins_500", "1"}, new String[]{"vip_month", "2"}, new String[]{"vip_plus", "5"})) {
            BuyInfo info = new BuyInfo();
            info.chargeId = p[0];
            info.chargeIndex = Integer.parseInt(p[1]);
            list.add(info);
        }
        final String[] result = {""};
        // Retries for about 5 s while owned purchases load. Only owned monthly products are
        // reported, their charge indexes joined by "|": coins_500 (index 1) is not owned, so the
        // answer is "2|5".
        for (int i = 0; i < 50 && !result[0].equals("2|5"); i++) {
            Thread.sleep(100);
            pay.CheckMulMonthValidate(list, value -> result[0] = value);
        }
        assertEquals("2|5", result[0]);
    }

    @Test
    public void upgradeReplacesOwnedSubscription() throws Exception {
        PaymentAPI.InitPay(activity);
        PaymentAPI.upgradeMonthCharge(VIP, VIP_PLUS, "up");
        // With no owned vip_month, the upgrade fails at once.
        assertEquals("old purchase null", new JSONObject(unity("up")[2]).getString("msg"));

        BillingClient.addOwnedPurchase(BillingClient.ProductType.SUBS, "vip_month");
        // Once vip_month is owned, the upgrade reaches the billing flow for vip_plus and fails as
        // user-cancelled. With a paid purchase queued, it gets as far as the signature check.
        PaymentAPI.upgradeMonthCharge(VIP, VIP_PLUS, "up");
        JSONObject json = new JSONObject(unity("up")[2]);
        assertEquals("vip_plus", json.getString("goodsId"));
        assertEquals("purchases fail:" + BillingClient.BillingResponseCode.USER_CANCELED, json.getString("msg"));

        BillingClient.payNextPurchase();
        PaymentAPI.upgradeMonthCharge(VIP, VIP_PLUS, "up");
        assertEquals("local verify fail", new JSONObject(unity("up")[2]).getString("msg"));
    }

    @Test
    public void payCheckPassesOnceAndStoresUnansweredChecks() throws Exception {
        String orderId = "GPA." + System.nanoTime();
        // A new order id passes once with an empty message. The same id sent again is refused.
        assertEquals(Arrays.asList(true, ""), Arrays.asList(doCheck(purchaseCheck(orderId, "coins_100"))));
        assertEquals(Arrays.asList(false, "order already checked"), Arrays.asList(doCheck(purchaseCheck(orderId, "coins_100"))));

        // With an unreachable node, the check fails with an empty message and is stored with times
        // 1, a positive id and a create_time.
        HostHelper.forceSwitchToNode("nowhere.");
        assertEquals(Arrays.asList(false, ""), Arrays.asList(doCheck(purchaseCheck(orderId + "-2", "coins_100"))));
        JSONObject stored = checkerLog().getJSONObject(0);
        assertEquals(1, stored.getInt("times"));
        assertTrue(stored.getLong("id") > 0);
        assertTrue(stored.has("create_time"));
    }

    @Test
    public void flushResendsStoredChecks() throws Exception {
        HostHelper.forceSwitchToNode("nowhere.");
        doCheck(purchaseCheck("GPA." + System.nanoTime(), "coins_100"));
        assertEquals(1, checkerLog().length());
        HostHelper.forceSwitchToNode("");
        // Once the server answers, the resent checks leave the log. The loop polls for about 5 s
        // because the resend finishes after flushLogs returns.
        PayChecker.flushLogs(true);
        for (int i = 0; i < 50 && checkerLog().length() > 0; i++) Thread.sleep(100);
        assertEquals(0, checkerLog().length());
    }

    @Test
    public void storedCheckIsDroppedAfterFiveTries() throws Exception {
        HostHelper.forceSwitchToNode("nowhere.");
        doCheck(purchaseCheck("GPA." + System.nanoTime(), "coins_100"));
        // Each failed resend of the stored entry raises times by one, from 1 to 5 over four
        // rounds. The next failure, at 5 tries, drops the entry instead of storing 6.
        for (int times = 1; times < 5; times++) {
            doCheck(checkerLog().getJSONObject(0));
            assertEquals(times + 1, checkerLog().getJSONObject(0).getInt("times"));
        }
        doCheck(checkerLog().getJSONObject(0));
        assertEquals(0, checkerLog().length());
    }

    @Test
    public void orderGivesServerOrderIdOrRefusal() {
        BuyInfo info = new BuyInfo();
        info.chargeId = "coins_100";
        final Object[] result = new Object[2];
        // The callback has run by the time requestOrder returns. A product id gets a server order
        // id starting with "LT", and an empty id is refused.
        OrderUtils.requestOrder(info, (ok, id) -> {
            result[0] = ok;
            result[1] = id;
        });
        assertEquals(true, result[0]);
        assertTrue(((String) result[1]).startsWith("LT"));
        info.chargeId = "";
        OrderUtils.requestOrder(info, (ok, id) -> result[0] = ok);
        assertEquals(false, result[0]);
    }
}
