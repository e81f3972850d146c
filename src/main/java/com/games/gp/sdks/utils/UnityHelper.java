/*
 * Logs each message, then hands it to Unity, which calls the named method on the named game object
 * with that string.
 */
package com.games.gp.sdks.utils;

import com.unity3d.player.UnityPlayer;

public class UnityHelper {
    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Logger.i("UnitySendMessage " + gameObjectName + "." + methodName + " => " + message);
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }
}
