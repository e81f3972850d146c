/*
 * How a sign-in attempt ended; only SUCCESS lets LoginAPI save the platform.
 */
package com.games.gp.sdks.login.models;

public enum LoginStatus {
    SUCCESS, FAIL, CANCEL
}
