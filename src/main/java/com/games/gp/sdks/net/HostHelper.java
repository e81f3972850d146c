package com.games.gp.sdks.net;

import com.games.gp.sdks.utils.Logger;

/**
 * The current server node: a host prefix such as "eu.", "" for the default node.
 */
public class HostHelper {
    private static String mServerNode = "";

    public static String getServerNode() {
        return mServerNode;
    }

    public static void forceSwitchToNode(String node) {
        Logger.i("forceSwitchToNode " + node);
        mServerNode = node == null ? "" : node;
    }
}
