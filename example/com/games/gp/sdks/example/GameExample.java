package com.games.gp.sdks.example;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Plays the Unity game's part once: the calls a game makes through JNI, in its order. Every
 * answer is printed by the Unity stand-in as "[Unity] object.method(text)". Not a test.
 * Run: bash stubs/run.sh test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String ACCOUNT = "com.games.gp.sdks.game.theroad.AccountAPI";
    private static final String PAY = "com.games.gp.sdks.pay.PaymentAPI";

    /** A static call as Unity's AndroidJavaClass.CallStatic makes it: by class and method name. */
    private static void call(String className, String name, Object... args) throws Exception {
        for (Method m : Class.forName(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    private static void await(String gameObject) throws Exception {
        if (UnityPlayer.waitForMessage(gameObject, 15000) == null) {
            System.out.println("(no answer for " + gameObject + ")");
        }
    }

    @Test
    public void playTheGamesPart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the Play store holds for this game.
        BillingClient.addToCatalog(new ProductDetails("coins_100", BillingClient.ProductType.INAPP,
                "100 coins", "A bag of coins", "$0.99", 990000, "USD"));
        BillingClient.addToCatalog(new ProductDetails("vip_month", BillingClient.ProductType.SUBS,
                "VIP", "Monthly VIP pass", "$9.99", 9990000, "USD"));
        String coins = "{\"code\":\"coins_100\",\"cId\":1,\"name\":\"100 coins\",\"price\":\"0.99\"}";
        String vip = "{\"code\":\"vip_month\",\"cId\":2,\"name\":\"VIP\",\"price\":\"9.99\",\"month\":1}";

        call("com.games.gp.sdks.utils.GlobalHelper", "init", activity);
        call(PAY, "setProducts", new String[]{"coins_100"}, new String[]{"vip_month"});
        call(PAY, "InitPay", activity);

        call(ACCOUNT, "accountLogin", true, "Account", "OnGuestLogin");
        await("Account");
        Thread.sleep(1100); // the SDK drops login calls less than 1 s apart
        call(ACCOUNT, "serverLogin", 1, "", "Account", "OnServerLogin");
        await("Account");
        call(ACCOUNT, "gameHeart", "Account", "OnHeart");
        await("Account");
        call(ACCOUNT, "updateNickName", "Wanderer", "Account", "OnNickName");
        await("Account");

        call(PAY, "GetChargesDetail", "[" + coins + "," + vip + "]", "Shop");
        await("Shop");
        call(PAY, "Buy", coins, "Shop");
        await("Shop");
        call(PAY, "CheckMonthValidate", vip, "Shop");
        await("Shop");
    }
}
