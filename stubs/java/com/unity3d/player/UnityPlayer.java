/*
 * STAND-IN for Unity's UnityPlayer: the host engine is not here. It prints each message that the
 * SDK sends to the game and keeps it, so that a test or the example can wait for it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
            messages.notifyAll();
        }
    }

    /**
     * Takes the oldest message sent to gameObject: {gameObject, method, message}, or null when
     * none comes within timeoutMillis.
     */
    public static String[] waitForMessage(String gameObject, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (messages) {
            while (true) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i)[0].equals(gameObject)) return messages.remove(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                messages.wait(left);
            }
        }
    }
}
