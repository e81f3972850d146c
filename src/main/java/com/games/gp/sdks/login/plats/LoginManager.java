/*
 * Maps each platform to a plug-in class in the impl package, created by reflection through its
 * no-argument constructor. If the platform has no class name, as NULL does, or the class cannot be
 * loaded or created, a fallback is returned instead. The fallback refuses canLogin and fails every
 * doLogin at once, so callers always get a usable ILogin.
 */
package com.games.gp.sdks.login.plats;

import android.app.Activity;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.utils.Logger;

/**
 * Loads each platform's sign-in plug-in by class name, as LLoginDialog looks for CustomLogin2.
 */
public class LoginManager {
    public static ILogin getImpl(final LoginPlat plat) {
        String name = null;
        if (plat == LoginPlat.Facebook) name = "FacebookLogin";
        else if (plat == LoginPlat.Google) name = "GoogleLogin";
        else if (plat == LoginPlat.Custom) name = "CustomLogin2";
        if (name != null) {
            try {
                // The class must implement ILogin and have a public no-argument constructor;
                // otherwise the exception is caught and the fallback is used.
                return (ILogin) Class.forName("com.games.gp.sdks.login.plats.impl." + name).newInstance();
            } catch (Exception e) {
                Logger.i("LoginManager no impl for " + plat);
            }
        }
        return new ILogin() {
            @Override
            public boolean canLogin(Activity activity) {
                return false;
            }

            @Override
            public void doLogin(Activity activity, Action<LoginResultMsg> callback) {
                // The fallback answers on the caller's thread with FAIL, so the callback runs
                // before doLogin returns and LoginAPI saves no platform.
                LoginResultMsg msg = new LoginResultMsg(plat);
                msg.status = LoginStatus.FAIL;
                msg.message = "不支持";
                callback.onResult(msg);
            }
        };
    }
}
