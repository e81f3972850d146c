/*
 * Shows a full-screen translucent auto-login layout that back press and outside touches cannot
 * cancel. After one second it dismisses itself and tells its callback that login may go ahead.
 */
package com.games.gp.sdks.login.dialog;

import android.app.Dialog;
import android.content.Context;

import com.games.gp.sdks.login.R;
import com.games.gp.sdks.utils.GlobalHelper;

public class AutoLoginDialog extends Dialog {

    private AutoLoginDialogCallback mCallback;

    public AutoLoginDialog(Context context, String name, AutoLoginDialogCallback callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mCallback = callback;

        setContentView(R.layout.gsdk_account_autologin);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setWindowAnimations(R.style.AnimTop);
        initUI();
    }

    private void initUI() {
        // The one-second delay comes from GlobalHelper.waitForMillIs. dismiss runs before
        // allowLogin, so the dialog is already gone when the caller continues.
        GlobalHelper.waitForMillIs(new Runnable() {
            @Override
            public void run() {
                dismiss();
                mCallback.allowLogin();
            }
        }, 1000);
    }

    public interface AutoLoginDialogCallback {
        void switchLogin();
        void allowLogin();
    }

}
