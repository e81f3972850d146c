/*
 * Answers the SDK's user-service questions for this platform. Every service but pay is off: it
 * returns false, "" or 0, or does nothing. The four pay settings are read through DataCenter's
 * charge config on each call, and a missing key gives the off value.
 */
package com.games.gp.sdks.game.theroad;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.inf.IUser;
import com.games.gp.sdks.inf.SDKCallbackInf;
import com.games.gp.sdks.utils.DataCenter;

/**
 * This platform's IUser: the pay switches and URLs come from the charge config. The platform
 * offers none of the other services.
 */
public class TheroadUser implements IUser {

    /**
     * Nothing to set up, and the callback is not called.
     */
    @Override
    public void doInit(SDKCallbackInf callback) {
    }

    @Override
    public boolean getActivityPage() {
        return false;
    }

    @Override
    public void activityPage(String type, String region) {
    }

    @Override
    public void getAdPage() {
    }

    @Override
    public String getAdUrl() {
        return "";
    }

    @Override
    public String uploadUserRankData() {
        return "";
    }

    @Override
    public String uploadRankScore(int rankScore) {
        return "";
    }

    @Override
    public String getRanksData() {
        return "";
    }

    @Override
    public String getCDKey(String productID, boolean packname) {
        return "";
    }

    @Override
    public String getMailList() {
        return "";
    }

    @Override
    public String delMail(String mailUid) {
        return "";
    }

    @Override
    public int getNeverReadMailNum() {
        return 0;
    }

    @Override
    public void showMailDialog(Action<Boolean> callback) {
        // No mail dialog is shown, but a given callback still gets false, so its caller is not
        // left waiting.
        if (callback != null) callback.onResult(false);
    }

    @Override
    public boolean userLogin() {
        return false;
    }

    @Override
    public boolean forceLogin() {
        return false;
    }

    @Override
    public String getOrderUrl() {
        // An empty string means no order URL is configured.
        return DataCenter.GetStringFromConfig("orderUrl", "");
    }

    @Override
    public boolean forceOrder() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing key, or
        // text such as "1", gives false.
        return Boolean.parseBoolean(DataCenter.GetStringFromConfig("forceOrder", "false"));
    }

    @Override
    public String getPayCheckUrl() {
        return DataCenter.GetStringFromConfig("payCheckUrl", "");
    }

    @Override
    public boolean forcePayCheck() {
        // Same parsing as forceOrder: only "true" turns the pay check on.
        return Boolean.parseBoolean(DataCenter.GetStringFromConfig("forcePayCheck", "false"));
    }

    @Override
    public String getParamConfig() {
        return "";
    }

    @Override
    public boolean forceParamConfig() {
        return false;
    }
}
