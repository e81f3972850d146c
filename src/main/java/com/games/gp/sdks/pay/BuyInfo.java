/*
 * Mutable holder for one purchase; OrderUtils reads chargeId, chargeName and chargePrice from it.
 */
package com.games.gp.sdks.pay;

public class BuyInfo  {
    public int chargeIndex=0;//充值点索引
    public String chargeId;
    public String chargeName;
    public String chargePrice;//充值点价格
    public String payType;//支付类型
    public boolean isMonth;//是否是连续包月
    public String OrderId;//订单号
    public PayCallback callback;
}
