package com.games.gp.sdks.pay;

import com.games.gp.sdks.pay.google.GooglePay;

public class PayPlatImpl {
    /**
     * The pay logic of this platform: Google Play.
     */
    public PayBase getImpl() {
        return new GooglePay();
    }
}
