/*
 * One sign-in outcome. It starts as FAIL with an empty id and message until a platform fills it
 * in.
 */
package com.games.gp.sdks.login.models;

import com.games.gp.sdks.login.plats.LoginPlat;

public class LoginResultMsg {
    public LoginStatus status = LoginStatus.FAIL;
    public String platID = "";
    public String message = "";
    public LoginPlat mPlat;

    public LoginResultMsg(LoginPlat plat) {
        mPlat = plat;
    }
}
