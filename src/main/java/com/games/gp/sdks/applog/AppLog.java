/*
 * Sends SDK events to the log endpoint without blocking the caller. The JSON is built and posted
 * on a pool thread, and any failure is printed and dropped, so callers get no result back.
 */
package com.games.gp.sdks.applog;

import com.games.gp.sdks.net.GPHttp;
import com.games.gp.sdks.net.HostHelper;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.ThreadPool;
import com.games.gp.sdks.utils.Utils;

import org.json.JSONObject;

public class AppLog {
    /**
     * Posts an SDK event to the pay host on a pool thread.
     */
    public static void reportSDKEvents(final String event, final String ext) {
        ThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("event", event);
                    json.put("ext", ext);
                    json.put("app_id", Utils.getAppId(GlobalHelper.getmCurrentActivity()));
                    json.put("time", System.currentTimeMillis());
                    String url = "https://" + (HostHelper.getServerNode() + "api.hvapi.com/log/sdkEvent");
                    // postString gives "" on any failure, so ret may be empty; it is only logged.
                    String ret = GPHttp.postString(url, "", json);
                    Logger.i("reportSDKEvents " + event + " ret=>" + ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
