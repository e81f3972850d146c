/*
 * Holds the game's one-time and subscription product ids in static fields. The getters return an
 * empty array while these are null, so callers can loop over the result without checking for null.
 */
package com.games.gp.sdks.pay;

/**
 * The product ids that the game sets through PaymentAPI.setProducts.
 */
public class PaymentConfig {
    public static String[] mAllNormalProducts = null;
    public static String[] mAllMonthProducts = null;

    public static String[] getAllNormalProducts() {
        return mAllNormalProducts == null ? new String[0] : mAllNormalProducts;
    }

    public static String[] getAllMonthProducts() {
        return mAllMonthProducts == null ? new String[0] : mAllMonthProducts;
    }
}
