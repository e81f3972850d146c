/*
 * STAND-IN for the Facebook sign-in plug-in: the sign-in service is not here. It signs in the
 * user that the run names in the system property stubs.login.user, and is cancelled when none
 * is named.
 */
package com.games.gp.sdks.login.plats.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.login.plats.ILogin;
import com.games.gp.sdks.login.plats.LoginPlat;

public class FacebookLogin implements ILogin {
    protected LoginPlat plat() {
        return LoginPlat.Facebook;
    }

    @Override
    public boolean canLogin(Activity activity) {
        return true;
    }

    @Override
    public void doLogin(Activity activity, Action<LoginResultMsg> callback) {
        LoginResultMsg msg = new LoginResultMsg(plat());
        String user = System.getProperty("stubs.login.user", "");
        if (TextUtils.isEmpty(user)) {
            msg.status = LoginStatus.CANCEL;
        } else {
            msg.status = LoginStatus.SUCCESS;
            msg.platID = plat().name().toLowerCase() + "_" + user;
        }
        callback.onResult(msg);
    }
}
