/*
 * Declares the user-service contract that the SDK reaches through GlobalHelper.getUserImpl(),
 * covering init, activity and ad pages, ranks, CD keys, mail, login and parameter config. In this
 * code OrderUtils posts to getOrderUrl(), and PayChecker uses forceOrder() to choose between a
 * fixed notify endpoint and getPayCheckUrl().
 */
package com.games.gp.sdks.inf;

public interface IUser {

    void doInit(SDKCallbackInf callback);

    boolean getActivityPage();

    void activityPage(String type, String region);

    void getAdPage();

    String getAdUrl();

    //用户积分、排行榜
    String uploadUserRankData();

    String uploadRankScore(int rankScore);

    String getRanksData();

    //获取cdkey
    String getCDKey(String productID, boolean packname);

    //获取邮件列表
    String getMailList();

    //删除邮件
    String delMail(String mailUid);

    //获取未读邮件数
    int getNeverReadMailNum();

    //弹出邮件
    void showMailDialog(Action<Boolean> callback);

    //登录
    boolean userLogin();
    boolean forceLogin();

    //下单与支付校验
    String getOrderUrl();

    boolean forceOrder();

    String getPayCheckUrl();

    boolean forcePayCheck();

    //获取参数配置
    String getParamConfig();
    boolean forceParamConfig();
}
