/*
 * Holds the guest player's state in one process-wide instance. The guest-login flag, guid, server
 * id, nickname and registration time live in memory only, while the bind status is written to
 * preferences for each guid. AccountNet reads the guid here and sends it along with an account
 * login.
 */
package com.games.gp.sdks.game.theroad.guest;

import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;

/**
 * The guest player's login data, and whether this session logs in as a guest.
 */
public class AccGuestLoginData {
    private static final AccGuestLoginData mInstance = new AccGuestLoginData();

    /**
     * False until set, so by default a session is not a guest login.
     */
    private boolean guestLogin = false;
    private String guid = "";
    private String serverID = "";
    private String mnickname = "";
    private long mregtime = 0;

    public static AccGuestLoginData Instance() {
        return mInstance;
    }

    public boolean getGuestLogin() {
        return guestLogin;
    }

    public void setGuestLogin(boolean guestLogin) {
        this.guestLogin = guestLogin;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public void setMnickname(String mnickname) {
        this.mnickname = mnickname;
    }

    public void setMregtime(long mregtime) {
        this.mregtime = mregtime;
    }

    /**
     * Marks a guest guid as bound to an account, kept in preferences.
     */
    public void setisBdSuc(String guid, boolean bound) {
        // Stored as "1" or "0" under a key built from the guid, so guid "g42" is kept under
        // "guest_bind_g42".
        GPSharePreSaver.set(GlobalHelper.getmCurrentActivity(), "guest_bind_" + guid, bound ? "1" : "0");
    }
}
