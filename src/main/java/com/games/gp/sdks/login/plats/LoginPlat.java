/*
 * The sign-in platforms; NULL means none, and LoginManager has no plug-in for it.
 */
package com.games.gp.sdks.login.plats;

public enum LoginPlat {
    NULL, Facebook, Google, Custom
}
