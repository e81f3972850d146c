/*
 * STAND-IN for Facebook App Events, an analytics service that cannot be reached here. It prints
 * each event.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        System.out.println("[AppEvents] purchase " + amount + " " + currency);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        System.out.println("[AppEvents] " + eventName + " " + valueToSum + " " + parameters);
    }
}
