/*
 * Holds the process-wide state the SDK reads: the game's Activity and the user and connect
 * implementations, all assigned by init, plus a Handler on the main looper for posting work. Until
 * init runs, all three getters return null. Calling init again replaces them with fresh instances.
 */
package com.games.gp.sdks.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.games.gp.sdks.analysis.firebase.FirebaseConnect;
import com.games.gp.sdks.game.theroad.TheroadUser;
import com.games.gp.sdks.inf.IConnect;
import com.games.gp.sdks.inf.IUser;

public class GlobalHelper {
    private static Activity mCurrentActivity = null;
    private static IUser mUserImpl = null;
    private static IConnect mConnectImpl = null;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The start: called once by the game with its Activity, before any other call.
     */
    public static void init(Activity activity) {
        Logger.i("GlobalHelper init");
        mCurrentActivity = activity;
        mUserImpl = new TheroadUser();
        mConnectImpl = new FirebaseConnect();
    }

    public static Activity getmCurrentActivity() {
        return mCurrentActivity;
    }

    public static IUser getUserImpl() {
        return mUserImpl;
    }

    public static IConnect getConnectImpl() {
        return mConnectImpl;
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs on a later turn of
     * the loop rather than inline.
     */
    public static void runOnUIThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public static void waitForMillIs(Runnable runnable, long millis) {
        mHandler.postDelayed(runnable, millis);
    }
}
