/*
 * Starts a sign-in and passes the result through a wrapper that first saves the platform of a
 * successful sign-in. On the next call, that saved name picks the path. With none saved, the
 * player chooses in LLoginDialog. With one saved, AutoLoginDialog offers to reuse it or to switch,
 * and reuse goes straight to that platform's LoginManager plug-in.
 */
package com.games.gp.sdks.login.api;

import android.app.Activity;
import android.text.TextUtils;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.login.dialog.AutoLoginDialog;
import com.games.gp.sdks.login.dialog.LLoginDialog;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.login.plats.LoginManager;
import com.games.gp.sdks.login.plats.LoginPlat;
import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;

/**
 * Opens the login screen on the current activity. A platform that signed in before is used again
 * through AutoLoginDialog; otherwise the player picks one in LLoginDialog.
 */
public class LoginAPI {
    private static final String KEY_LAST_PLAT = "login_last_plat";

    public static void show(final Action<LoginResultMsg> callback) {
        final Activity activity = GlobalHelper.getmCurrentActivity();
        // Remembers the platform of every successful sign-in for the next auto login.
        final Action<LoginResultMsg> wrapper = new Action<LoginResultMsg>() {
            @Override
            public void onResult(LoginResultMsg result) {
                // Failed or cancelled results, and those without a platform, leave the saved
                // platform as it was, so one failure does not end auto login.
                if (result.status == LoginStatus.SUCCESS && result.mPlat != LoginPlat.NULL) {
                    GPSharePreSaver.set(activity, KEY_LAST_PLAT, result.mPlat.name());
                }
                // The callback may be null; the platform is still saved.
                if (callback != null) callback.onResult(result);
            }
        };
        String last = GPSharePreSaver.get(activity, KEY_LAST_PLAT, "");
        if (TextUtils.isEmpty(last)) {
            new LLoginDialog(activity, wrapper).show();
            return;
        }
        // valueOf needs the exact name that name() stored. A stored value that matches no constant
        // throws IllegalArgumentException here.
        final LoginPlat plat = LoginPlat.valueOf(last);
        Logger.i("LoginAPI auto login " + plat);
        new AutoLoginDialog(activity, plat.name(), new AutoLoginDialog.AutoLoginDialogCallback() {
            @Override
            public void switchLogin() {
                new LLoginDialog(activity, wrapper).show();
            }

            @Override
            public void allowLogin() {
                LoginManager.getImpl(plat).doLogin(activity, wrapper);
            }
        }).show();
    }
}
