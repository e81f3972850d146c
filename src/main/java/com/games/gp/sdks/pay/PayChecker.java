/*
 * Sends payment-check records to the server and keeps any record that got no reply in checker.log,
 * a JSON array file under the current activity's files directory, so it can be retried. doCheck
 * posts one record: an empty reply stores it through writeToFile, and any non-empty reply deletes
 * the stored copy. flushLogs replays each stored record on the thread pool through doCheck, so
 * retries can run at the same time. writeToFile and removeLog are static synchronized, which
 * serializes their read-modify-write of the file. doCheckMonthStats separately queries
 * monthly-subscription status.
 */
package com.games.gp.sdks.pay;

import android.content.Context;
import android.text.TextUtils;

import com.games.gp.sdks.inf.Action2;
import com.games.gp.sdks.inf.IUser;
import com.games.gp.sdks.net.GPHttp;
import com.games.gp.sdks.net.HostHelper;
import com.games.gp.sdks.utils.FileUtil;
import com.games.gp.sdks.utils.GlobalHelper;
import com.games.gp.sdks.utils.Logger;
import com.games.gp.sdks.utils.ThreadPool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayChecker {
    /**
     * 重新发送本地保存的检测日志
     * flushOld: 是否给日志加上 flush 标记
     */
    public static void flushLogs(final boolean flushOld) {
        JSONArray logs = null;
        try {
            logs = readLogs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // There is nothing to replay when readLogs yields null (for example, when there is no
        // current activity) or an empty array.
        if (logs == null || logs.length() == 0)
            return;
        // Replay also depends on PayLogManager.issendlog(); when it returns false, the records
        // stay in the file untouched.
        if (!PayLogManager.issendlog()) {
            return ;
        }
        Logger.i("logs.length==" + logs.length());
        for (int i = 0; i < logs.length(); i++) {
            try {
                final JSONObject json = logs.getJSONObject(i);

                // Each pooled task captures its own final record, so the replays run
                // independently.
                ThreadPool.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The flush mark is added just before posting, so the server sees it.
                            // The stored copy only keeps the mark if this attempt fails and the
                            // record is rewritten.
                            if (flushOld) {
                                json.put("flush", 1);
                            }
                            PayChecker.doCheck(json,null);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 查询包月状态
     */
    public static void doCheckMonthStats(JSONObject json,Action2<Boolean,String> action) {
        boolean result=false;
        String msg="";
        try {
            if (json == null) {
                json = new JSONObject();
            }

            // The host is built by prefixing HostHelper.getServerNode() to the api host.
            String orderurl = "https://" + HostHelper.getServerNode() + "api.hvapi.com/pay/findMonthly";
            String ret = GPHttp.postString(orderurl, "", json);

            if (!TextUtils.isEmpty(ret)) {
                JSONObject jsonData = new JSONObject(ret);
                int status = jsonData.optInt("status", 0);
                if (status == 1) {
                    JSONObject obj=jsonData.getJSONObject("data");
                    // The result is true only for status 1 together with data.month_status 1. A
                    // missing data object throws and leaves the result false, and msg is filled
                    // only when status is not 1.
                    if (obj.optInt("month_status")==1){
                        result=true;
                    }
                } else {
                    result=false;
                    msg=jsonData.optString("msg","");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(action!=null){
            action.onResult(result,msg);
        }
    }


    /**
     * 检测方法
     */
    public static void doCheck(JSONObject json,Action2<Boolean,String> action) {
        boolean result=false;
        String msg="";
        try {
            if (json == null) {
                json = new JSONObject();
            }
            // A positive id marks a record replayed from the file. The id is stripped before
            // posting so it is not sent, and logId keeps it for updating the file afterwards.
            long logId = json.optLong("id", -1);
            if (logId > 0) {
                json.remove("id");
            }
            int times = json.optInt("times", 0);
            String ret = null;
            // When forceOrder is true, the record goes to the fixed notifyNew endpoint; otherwise
            // it goes to the implementation's pay-check URL.
            if (GlobalHelper.getUserImpl().forceOrder()) {
                String orderurl = "https://" + (HostHelper.getServerNode() +"api.hvapi.com/pay/notifyNew");
                ret = GPHttp.postString(orderurl, "", json);
            } else {
                IUser userImpl = GlobalHelper.getUserImpl();
                ret = GPHttp.postString(userImpl.getPayCheckUrl(), "", json);
            }

            Logger.e("检测日志: " + logId + "/ " + times + ", ret=>" + ret);

            if (!TextUtils.isEmpty(ret)) {
                JSONObject jsonData = new JSONObject(ret);
                int status = jsonData.optInt("status", 0);
                if (status == 1) {
                    result=true;
                } else {
                    result=false;
                    msg=jsonData.optString("msg","");
                }

                // Any non-empty reply, even one with a status other than 1, counts as delivered
                // and drops the stored copy.
                if (logId > 0) {
                    removeLog(logId);
                }

            } else {
                // An empty reply to a first attempt stores the record as new, and writeToFile
                // assigns its id.
                if (logId <= 0) {
                    writeToFile(json);
                } else {
                    // For a replayed record, the old entry is removed and the id put back, so
                    // writeToFile keeps the same id and only increments times.
                    removeLog(logId);
                    try {
                        json.put("id", logId);
                    } catch (Exception c) {

                    }
                    writeToFile(json);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(action!=null){
            action.onResult(result,msg);
        }
    }


    /**
     * 新增一条查询记录
     */
    private synchronized static void writeToFile(JSONObject json) {
        try {
            int times = json.optInt("times", 0);
            // This is the retry cap. A record stored without times is saved with times 1, and each
            // failed replay adds 1. When the replay that reads times 5 fails, doCheck has already
            // removed the entry and it is not written back, which makes six posts in all.
            if (times >= 5) {
                Logger.i("发送次数太多, 不在尝试重新请求: " + json);
                return;
            }

            long logId = json.optLong("id", -1);
            if (logId < 0) {
                // A new record's id is the current time in milliseconds, and removeLog matches
                // entries on this id.
                json.put("id", System.currentTimeMillis());
            }
            json.put("times", times + 1);

            // Set only once, so retries keep the time of the first store.
            if (!json.has("create_time")) {
                json.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }

            String logPath = getLogPath();
            // With no current activity there is no file, and the record is not kept.
            if (TextUtils.isEmpty(logPath)) {
                return;
            }
            JSONArray array = readLogs();
            if (array == null)
                array = new JSONArray();
            array.put(json);

            FileUtil.writeJSONArray(logPath, array);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 删除一条查询记录
     */
    private synchronized static void removeLog(long logId) {
        try {
            JSONArray array = readLogs();
            if (array == null) {
                return;
            }
            // Rebuilds the array without the entries whose id equals logId. Entries that are not
            // JSON objects throw, are skipped, and so also drop out of the rewritten file.
            JSONArray list = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    long _logId = json.optLong("id");
                    if (_logId != logId) {
                        list.put(json);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            FileUtil.writeJSONArray(getLogPath(), list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获取所有的日志数据
     */
    private static JSONArray readLogs() {
        try {
            String logPath = getLogPath();
            if (TextUtils.isEmpty(logPath)) {
                return null;
            }
            return FileUtil.readJSONArray(new File(logPath));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String getLogPath() {

        // Returns an empty path when no activity is current, and callers treat that as having no
        // storage.
        Context context = GlobalHelper.getmCurrentActivity();
        if (context == null)
            return "";
        return context.getFilesDir() + "/checker.log";
    }
}
