/*
 * Tests BillingClientHelp signature checks with a freshly generated RSA key pair, and its
 * product-type and detail caching against a billing catalog set up in each test. The product
 * arrays in PaymentConfig are static, so the tests that set them put them back to null at the end,
 * keeping them from carrying over into other tests.
 */
package com.games.gp.sdks.pay.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.games.gp.sdks.pay.PaymentConfig;
import com.games.gp.sdks.utils.GlobalHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysOwnSignature() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The key is passed as Base64 of the public key's X.509 encoding, and the data is signed
        // with SHA1withRSA. These are the forms verifyValidSignature is given.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        // A null Activity is enough for checking signatures.
        BillingClientHelp help = new BillingClientHelp(null, key);
        assertTrue(help.verifyValidSignature(data, signature));
        // Rejected: changed data, an empty signature, an empty key, and a different key checked
        // through Security.verifyPurchase directly.
        assertFalse(help.verifyValidSignature(data.replace("GPA.1", "GPA.2"), signature));
        assertFalse(help.verifyValidSignature(data, ""));
        assertFalse(new BillingClientHelp(null, "").verifyValidSignature(data, signature));
        String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
    }

    @Test
    public void isSubsSkuUsesCachedTypeThenMonthProducts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHelper.init(activity);
        BillingClient.resetStore();
        BillingClient.addToCatalog(new ProductDetails("gems", BillingClient.ProductType.INAPP, "Gems", "", "$1", 1000000, "USD"));
        // gems is listed as monthly.
        PaymentConfig.mAllMonthProducts = new String[]{"gems", "vip"};
        BillingClientHelp help = new BillingClientHelp(activity, "");
        help.dealInit(null);
        // With no details loaded, the answer comes from the monthly list, true. Once gems is
        // cached as INAPP, the cached type wins and the answer is false. vip, with no details,
        // falls back to the list, and coins is in neither, so it is false.
        assertTrue(help.isSubsSku("gems"));
        help.querySkuDetailsAsync("gems", false, null);
        assertFalse(help.isSubsSku("gems"));
        assertTrue(help.isSubsSku("vip"));
        assertFalse(help.isSubsSku("coins"));
        PaymentConfig.mAllMonthProducts = null;
    }

    @Test
    public void querySkuDetailsAnswersAgainWhenEveryProductIsCached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHelper.init(activity);
        BillingClient.resetStore();
        BillingClient.addToCatalog(new ProductDetails("gems", BillingClient.ProductType.INAPP, "Gems", "", "$1", 1000000, "USD"));
        PaymentConfig.mAllNormalProducts = new String[]{"gems"};
        BillingClientHelp help = new BillingClientHelp(activity, "");
        help.dealInit(null);
        LinkedBlockingQueue<HashMap<String, ProductDetails>> answers = new LinkedBlockingQueue<>();
        // Both queries must answer, including the second one when gems is already cached. poll
        // gives up after 5 s and returns null, which then fails the assertion with an exception.
        help.querySkuDetails(answers::add);
        help.querySkuDetails(answers::add);
        for (int i = 0; i < 2; i++) {
            assertEquals("gems", answers.poll(5, TimeUnit.SECONDS).get("gems").getProductId());
        }
        PaymentConfig.mAllNormalProducts = null;
    }
}
