/*
 * Drives the game's two-stage login for guest and account players and forwards each server reply
 * to a Unity object and method. accountLogin does the platform stage: guests go straight to the
 * network login with an empty name, while account players first pass through the login UI, and
 * their returned platform ID is saved as account_id. serverLogin then does the server stage. It
 * chooses the guest or account path from the guest flag set in the first stage and updates the
 * shared guest and user login singletons from the reply. Both entry points share one throttle
 * timestamp, and every network call here runs on the thread pool.
 */
package com.games.gp.sdks.game.theroad;

import android.text.TextUtils;

import com.games.gp.sdks.game.theroad.account.AccUserLoginData;
import com.games.gp.sdks.game.theroad.account.AccountNet;
import com.games.gp.sdks.game.theroad.guest.AccGuestLoginData;
import com.games.gp.sdks.inf.Action;
import com.games.gp.sdks.login.api.LoginAPI;
import com.games.gp.sdks.login.models.LoginResultMsg;
import com.games.gp.sdks.login.models.LoginStatus;
import com.games.gp.sdks.logoff.LogOffAPI;
import com.games.gp.sdks.net.HostHelper;
import com.games.gp.sdks.utils.DataCenter;
import com.games.gp.sdks.utils.GPSharePreSaver;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.ThreadPool;
import com.games.gp.sdks.utils.UnityHelper;

import org.json.JSONObject;

public class AccountAPI {

    /**
     * Time of the last accepted accountLogin or serverLogin call; -1 lets the first call pass.
     * Both methods share it, so a serverLogin within a second of an accountLogin is dropped too.
     */
    private static long lastPlatLoginTime = -1;

    /**
     *  接口调用频次控制
     * @param gameObjectName  接受消息的对象
     * @param methodName              接受消息的方法名
     */
    public static void accountLogin(boolean isGuestLogin,final String gameObjectName,final String methodName) {
        Logger.i("accountLogin " + isGuestLogin + ",," + gameObjectName + "," + methodName);
        long curTime = System.currentTimeMillis();
        // The check uses <=, so a call exactly 1000 ms after the last accepted one is still
        // dropped. For example, last at 5000 and now at 5800 gives 800, and the method returns
        // without sending any Unity message.
        if( curTime - lastPlatLoginTime <= 1 * 1000) {
            Logger.i("doGameLogin接口连续调用");
            return;
        }

        // Only accepted calls move the timestamp, so rejected calls do not extend the window.
        lastPlatLoginTime = curTime;

        if (isGuestLogin) {
            // The first guest login pins the current server node under guest_server_node. Later
            // guest logins switch back to that saved node, so the guest keeps the same server.
            String guest_node = DataCenter.GetStringFromSp("guest_server_node","");
            if (TextUtils.isEmpty(guest_node)) {
                guest_node = HostHelper.getServerNode();
                DataCenter.SetStringToSp("guest_server_node",guest_node);
            }
            else HostHelper.forceSwitchToNode(guest_node);

            doGuestLoginLogic(gameObjectName,methodName);
        }
        else {
            doAccountLoginLogic(gameObjectName,methodName);
        }

    }

    /**
     *  接口调用频次控制
     */
    public static void serverLogin(int server_id,String serverNode,final String gameObjectName,final String methodName) {
        Logger.i("serverLogin "+server_id+",,"+gameObjectName+","+methodName);
        long curTime = System.currentTimeMillis();
        if( curTime - lastPlatLoginTime <= 1 * 1000) {
            Logger.i("doGameLogin接口连续调用");
            return;
        }
        lastPlatLoginTime = curTime;

        // An empty node leaves the current host unchanged.
        if (!TextUtils.isEmpty(serverNode)) HostHelper.forceSwitchToNode(serverNode);

        // The guest flag is set by doGuestLoginLogic or doAccountLoginLogic, so accountLogin must
        // run first for the right path to be taken here.
        if(AccGuestLoginData.Instance().getGuestLogin()){
            AccGuestLoginData.Instance().setServerID(""+server_id);
            doGuestServerLogin(""+server_id,gameObjectName,methodName);
        } else {
            AccUserLoginData.Instance().setServerID(""+server_id);
            doAccountServerLogin(""+server_id,gameObjectName,methodName);
        }
    }

    private static void doAccountServerLogin(String serverid,final String gameObjectName,final String methodName){
        // account_id is written by doAccountLoginLogic after a successful account login; before
        // that, the empty default is sent.
        String username = GPSharePreSaver.get(GlobalHelper.getmCurrentActivity(), "account_id", "");
        doGameServerLogin(username, serverid, new Action<String>() {
            @Override
            public void onResult(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    int status = json.optInt("status", 0);
                    JSONObject _userJson = json.optJSONObject("data");
                    // Login data is only updated on status 1 with a data object. Otherwise the
                    // reply still goes to handleLogoffInfo and to Unity.
                    if (_userJson != null && status == 1) {
                        String uid = _userJson.optString("uid", "");

                        AccGuestLoginData.Instance().setGuestLogin(false);

                        AccUserLoginData.Instance().setGuid(uid);

                        String nickname = _userJson.optString("nickname", "");
                        AccUserLoginData.Instance().setMnickname(nickname);

                        long regTime = _userJson.optLong("regTime", 0);
                        AccUserLoginData.Instance().setMregtime(regTime);

                        int guest_bind = _userJson.optInt("guest_bind",0);
                        if(guest_bind == 1){//服务器已经处理游客绑定返回，客户端仅清除本地数据
                            Logger.i("服务器自动绑定游客 客户端清本地");
                            // This runs after the user guid is set from uid, so the guest guid
                            // copied inside it replaces that value.
                            dealOnGuestBindResult(json);
                        }
                    }

                    // This runs for any reply that parses, whatever its status. A parse failure
                    // skips it, but Unity still gets the raw reply below.
                    LogOffAPI.handleLogoffInfo(data,AccUserLoginData.Instance().getGuid());
                } catch(Exception e) {
                    e.printStackTrace();
                }

                UnityHelper.UnitySendMessage(gameObjectName,methodName,data);
            }
        });
    }

    private static void doGuestServerLogin(String serverid,final String gameObjectName,final String methodName){
        doGameServerLogin("", serverid, new Action<String>() {
            @Override
            public void onResult(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    int status = json.optInt("status", 0);
                    JSONObject _userJson = json.optJSONObject("data");
                    if (_userJson != null && status == 1) {
                        String uid = _userJson.optString("uid", "");
                        // The user guid only changes when uid is non-empty, while the guest guid
                        // below is set even to an empty uid.
                        if(!TextUtils.isEmpty(uid)) AccUserLoginData.Instance().setGuid(uid);

                        AccGuestLoginData.Instance().setGuestLogin(true);

                        AccGuestLoginData.Instance().setGuid(uid);

                        String nickname = _userJson.optString("nickname", "");
                        AccGuestLoginData.Instance().setMnickname(nickname);

                        long regTime = _userJson.optLong("regTime", 0);
                        AccGuestLoginData.Instance().setMregtime(regTime);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                UnityHelper.UnitySendMessage(gameObjectName,methodName,data);
            }
        });
    }

    private static void doGameServerLogin(final String username, final String serverid,final Action<String> callback){
        ThreadPool.getThreadPool().execute(new Runnable() {
            public void run() {
                // Blocking network call, hence the worker thread. onLoginResult reports to the
                // connect listener before the caller's callback updates state and notifies Unity,
                // and both run on this pool thread.
                String ret = AccountNet.doServerLogin(username, serverid);
                onLoginResult(ret);
                if(callback!=null)callback.onResult(ret);
            }
        });
    }

    private static void doGuestLoginLogic(final String gameObjectName,final String methodName){
        Logger.i("游客登录");
        // The flag is set before the request, so a later serverLogin takes the guest path even if
        // this login fails.
        AccGuestLoginData.Instance().setGuestLogin(true);

        doGamePlatLogin("", new Action<String>() {
            @Override
            public void onResult(String data) {
                UnityHelper.UnitySendMessage(gameObjectName,methodName,data);
            }
        });
    }

    private static void doAccountLoginLogic(final String gameObjectName,final String methodName){
        Logger.i("账号登录");
        AccGuestLoginData.Instance().setGuestLogin(false);

        doAccountLogin(new Action<String>() {
            @Override
            public void onResult(String data) {

                Logger.i("账号登录返回唯一platID："+data);
                // An empty platform ID means the login UI did not report success. Unity then gets
                // a status 0 JSON instead of a server reply.
                if (TextUtils.isEmpty(data)) {
                    UnityHelper.UnitySendMessage(gameObjectName, methodName, sendJson(0, "账号登录失败"));
                } else {
                    GPSharePreSaver.set(GlobalHelper.getmCurrentActivity(),"account_id", data);
                    doGamePlatLogin(data, new Action<String>() {
                        @Override
                        public void onResult(String data) {
                            UnityHelper.UnitySendMessage(gameObjectName, methodName, data);
                        }
                    });
                }
            }
        });
    }

    public static void gameHeart(final String gameObjectName,final String methodName) {
        Logger.i("gameHeart ");
        // The raw heart reply, whatever it holds, goes to Unity from the pool thread.
        ThreadPool.getThreadPool().execute(new Runnable() {
            public void run() {
                String ret = AccountNet.doHeart();
                UnityHelper.UnitySendMessage(gameObjectName,methodName,ret);
            }
        });
    }

    public static void updateNickName(final String nickname, final String gameObjectName,final String methodName) {
        Logger.i("updateNickName ");
        // The raw reply to the nickname update is passed to Unity unchanged, from the pool thread.
        ThreadPool.getThreadPool().execute(new Runnable() {
            public void run() {
                String ret = AccountNet.updateNickname(nickname);
                UnityHelper.UnitySendMessage(gameObjectName,methodName,ret);
            }
        });
    }

    private static void doGamePlatLogin(final String username,final Action<String> callback) {
        ThreadPool.getThreadPool().execute(new Runnable() {
            public void run() {
                // The username is empty for guests and is the platform ID for account players.
                String ret = AccountNet.doLogin(username);
                if (callback != null) callback.onResult(ret);
            }
        });
    }

    private static void onLoginResult(String data){
        try {
            JSONObject json = new JSONObject(data);
            int status = json.optInt("status", 0);

            // Any status other than 1, including a missing one that defaults to 0, reports a
            // failed login.
            if(status!=1){
                GlobalHelper.getConnectImpl().onLoginResult(false);
                return;
            }

            JSONObject _userJson = json.optJSONObject("data");
            long time = _userJson.optLong("time", 0);
            long regTime = _userJson.optLong("regTime", 0);
            // A server time close to the registration time counts as a new registration. For
            // example, time 1000500 and regTime 1000000 differ by 500, which is under 10000, so
            // onRegResult fires; a larger gap reports onLoginResult(true).
            if (Math.abs(time - regTime) < 10000) {
                GlobalHelper.getConnectImpl().onRegResult(true);
            } else {
                GlobalHelper.getConnectImpl().onLoginResult(true);
            }

        } catch(Exception e) {

        }
    }

    private static void doAccountLogin(final Action<String> callback) {
        Logger.i("doAccountLogin");
        // LoginAPI.show is started on the UI thread. Its result is turned into a platform ID, or
        // an empty string on any non-success status, for doAccountLoginLogic.
        GlobalHelper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                LoginAPI.show(new Action<LoginResultMsg>() {
                    @Override
                    public void onResult(LoginResultMsg value) {
                        if (value.status == LoginStatus.SUCCESS) {
                            callback.onResult(value.platID);
                        } else {
                            callback.onResult("");
                        }

                    }
                });
            }
        });
    }

    /**
     * Builds the reply Unity gets for a local failure, in the same status and msg shape as server
     * replies. It returns an empty string if building the JSON throws.
     */
    private static String sendJson(int status,String message){
        String backinfo = "";
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("msg", message);
            backinfo = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backinfo;
    }



    /**
     * Moves the guest identity over to the account after the server reports an automatic bind. The
     * guest guid and server ID are copied to the user data, and the bind is recorded under that
     * guid before the guest fields are cleared, so the reads must come before the clears. It
     * returns false without changes unless status is 1.
     */
    private static boolean dealOnGuestBindResult(JSONObject json){
        int status = json.optInt("status",0);
        if(status!=1) return false;

        try {
            AccGuestLoginData.Instance().setGuestLogin(false);
            AccUserLoginData.Instance().setGuid(AccGuestLoginData.Instance().getGuid());
            AccGuestLoginData.Instance().setisBdSuc(AccGuestLoginData.Instance().getGuid(),true);
            AccUserLoginData.Instance().setServerID(AccGuestLoginData.Instance().getServerID());
            AccGuestLoginData.Instance().setGuid("");
            AccGuestLoginData.Instance().setServerID("");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }
}
