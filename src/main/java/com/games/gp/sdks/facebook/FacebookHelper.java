/*
 * Reports purchases and subscriptions to Facebook app events for the current activity, always in
 * US dollars. Each call catches and prints its own failure, so a reporting error does not reach
 * the caller.
 */
package com.games.gp.sdks.facebook;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.games.gp.sdks.utils.GlobalHelper;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookHelper {
    public static void logPurchaseEvent(float price) {
        try {
            AppEventsLogger.newLogger(GlobalHelper.getmCurrentActivity())
                    .logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logSubscribeEvent(String orderId, float price) {
        try {
            Bundle params = new Bundle();
            params.putString("fb_order_id", orderId);
            params.putString("fb_currency", "USD");
            // A custom "Subscribe" event whose value is the price, with the order id and currency
            // as parameters.
            AppEventsLogger.newLogger(GlobalHelper.getmCurrentActivity()).logEvent("Subscribe", price, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
