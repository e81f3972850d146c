/*
 * Places an order by posting the charge id, name and price to the user implementation's order URL,
 * then reports success and the server's order id to the callback. If the reply is empty, its
 * status is not 1, or an Exception is thrown, the callback receives false and an empty id.
 */
package com.games.gp.sdks.pay;

import android.text.TextUtils;

import com.games.gp.sdks.inf.Action2;
import com.games.gp.sdks.net.GPHttp;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;

import org.json.JSONObject;

public class OrderUtils  {
    public static void requestOrder(BuyInfo data, Action2<Boolean,String> callback){
        String orderId="";
        boolean isOrderOk=false;
        try {
            JSONObject params=new JSONObject();
            params.put("chargeIndex",data.chargeId);
            params.put("chargeName",data.chargeName);
            params.put("chargePrice",data.chargePrice);

            String ret = GPHttp.postString(GlobalHelper.getUserImpl().getOrderUrl(), "", params);
            Logger.e("下单:  ret=>"+ret);
            if (!TextUtils.isEmpty(ret)) {
                JSONObject jsonData = new JSONObject(ret);
                int status = jsonData.optInt("status", 0);
                if (status == 1) {
                    // A status-1 reply without a data object throws here. The catch block then
                    // leaves isOrderOk false and orderId empty.
                    orderId = jsonData.optJSONObject("data").optString("lt_order_id", "");
                    Logger.e("下单:  orderId=>"+orderId);
                    isOrderOk = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Logger.e("下单:  orderId 111=>"+orderId);
        if(callback!=null){
            callback.onResult(isOrderOk,orderId);
        }
    }
}
