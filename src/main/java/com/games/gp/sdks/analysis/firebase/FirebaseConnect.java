package com.games.gp.sdks.analysis.firebase;

import com.games.gp.sdks.inf.IConnect;

/**
 * The connect hooks that the start creates: each result goes out as an analytics event.
 */
public class FirebaseConnect implements IConnect {
    @Override
    public void onLoginResult(boolean success) {
        FirebaseEventsHelper.SendEvent("Login", success ? "success" : "fail");
    }

    @Override
    public void onRegResult(boolean success) {
        FirebaseEventsHelper.SendEvent("Register", success ? "success" : "fail");
    }
}
