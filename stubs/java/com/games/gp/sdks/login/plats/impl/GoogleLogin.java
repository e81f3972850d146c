/*
 * STAND-IN for the Google sign-in plug-in, working as FacebookLogin does.
 */
package com.games.gp.sdks.login.plats.impl;

import com.games.gp.sdks.login.plats.LoginPlat;

public class GoogleLogin extends FacebookLogin {
    @Override
    protected LoginPlat plat() {
        return LoginPlat.Google;
    }
}
