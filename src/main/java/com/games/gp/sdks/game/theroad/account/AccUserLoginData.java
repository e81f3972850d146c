/*
 * Holds the logged-in account's guid, server id, nickname and registration time in one
 * process-wide instance. AccountNet reads the guid as the uid of every request, and it stays ""
 * until a login sets it.
 */
package com.games.gp.sdks.game.theroad.account;

/**
 * The account player's login data after a server login.
 */
public class AccUserLoginData {
    private static final AccUserLoginData mInstance = new AccUserLoginData();

    private String guid = "";
    private String serverID = "";
    private String mnickname = "";
    private long mregtime = 0;

    public static AccUserLoginData Instance() {
        return mInstance;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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
}
