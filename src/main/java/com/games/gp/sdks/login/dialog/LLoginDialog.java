/*
 * Presents a login picker that cannot be cancelled, with Facebook, Google, an optional custom
 * option and a close button, and routes each choice to the matching ILogin from LoginManager.
 * Every result passes through the wrapping Action built in the constructor. That wrapper drops
 * non-success results that come from a real platform, forwards the rest to the caller's callback,
 * and dismisses the dialog on success. Closing sends CANCEL with platform NULL and dismisses the
 * dialog, while an unsupported platform sends FAIL with platform NULL and leaves the dialog open.
 */
package com.games.gp.sdks.login.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.login.R;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.login.plats.ILogin;
import com.games.gp.sdks.login.plats.LoginManager;
import com.games.gp.sdks.login.plats.LoginPlat;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;

public class LLoginDialog extends Dialog {

    private Action<LoginResultMsg> mCallback;

    public LLoginDialog(Context context, Action<LoginResultMsg> callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mCallback = new Action<LoginResultMsg>() {
            @Override
            public void onResult(LoginResultMsg result) {
                // Failed or cancelled platform logins are swallowed so the user can pick again.
                // Results built in this class use LoginPlat.NULL, so they get through, for example
                // the close button's CANCEL.
                if (result.mPlat != LoginPlat.NULL && result.status != LoginStatus.SUCCESS) {
                    Logger.i("渠道登录失败 返回不回调");
                    return;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
                // Only success closes the dialog here; a cancel closes it in doCancelLogin itself.
                if (result.status == LoginStatus.SUCCESS) {
                    LLoginDialog.this.dismiss();
                }
            }
        };

        setContentView(R.layout.gsdk_account_login_selecte);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initUI();
    }

    private void initUI() {
        View facebookLogin = findViewById(R.id.gsdk_login_facebook);
        View googleLogin = findViewById(R.id.gsdk_login_google);
        View imgclose = findViewById(R.id.gsdk_login_close);
        View customLogin = findViewById(R.id.gsdk_login_custom);
        View customLayout = findViewById(R.id.gsdk_login_customlayout);

        // The custom row is visible only when the CustomLogin2 class can be loaded (see
        // showCustomDialog).
        if (showCustomDialog()){
            customLayout.setVisibility(View.VISIBLE);
        } else {
            customLayout.setVisibility(View.GONE);
        }

        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFacebookLogin();
            }
        });

        googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGoogleLogin();
            }
        });

        customLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCustomLogin();
            }
        });

        imgclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancelLogin();
            }
        });
    }

    private void doFacebookLogin() {
        doLogin(LoginManager.getImpl(LoginPlat.Facebook));
    }

    private void doGoogleLogin() {
        doLogin(LoginManager.getImpl(LoginPlat.Google));
    }

    private void doCustomLogin() {
        doLogin(LoginManager.getImpl(LoginPlat.Custom));
    }

    private void doCancelLogin() {
        LoginResultMsg msg = new LoginResultMsg(LoginPlat.NULL);
        msg.status = LoginStatus.CANCEL;
        mCallback.onResult(msg);
        dismiss();
    }

    /**
     * canLogin and doLogin both receive the current activity from GlobalHelper rather than this
     * dialog's context. The platform's result comes back through mCallback and is filtered as
     * described above.
     */
    private void doLogin(ILogin login) {
        if (login.canLogin(GlobalHelper.getmCurrentActivity())) {
            login.doLogin(GlobalHelper.getmCurrentActivity(), mCallback);
        } else {
            // Uses platform NULL so the wrapper forwards this FAIL to the caller; the dialog is
            // not dismissed.
            LoginResultMsg msg = new LoginResultMsg(LoginPlat.NULL);
            msg.status = LoginStatus.FAIL;
            msg.message = "不支持";
            mCallback.onResult(msg);
        }
    }

    private boolean showCustomDialog(){
        try {
            // Probes by class name. A ClassNotFoundException or any other Exception while loading
            // hides the custom login.
            Class.forName("com.games.gp.sdks.login.plats.impl.CustomLogin2");
            return true;
        }catch (Exception e){
            return false;
        }
    }
}
