/*
 * Makes one blocking JSON POST over HttpURLConnection and turns every outcome into a string, so
 * callers never see an exception. A reply body means status 200, and "" means any failure, so an
 * empty 200 body looks the same as a failure.
 */
package com.games.gp.sdks.net;

import android.text.TextUtils;

import com.games.gp.sdks.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GPHttp {
    /**
     * POSTs the JSON body to url, with query appended as the URL's query string when it is not
     * empty. Returns the response body, or "" on any failure.
     */
    public static String postString(String url, String query, JSONObject json) {
        HttpURLConnection conn = null;
        try {
            // With query "a=1" the request goes to url?a=1. An empty or null query leaves the URL
            // unchanged; the account calls pass "", so they post to the plain URL.
            String fullUrl = TextUtils.isEmpty(query) ? url : url + "?" + query;
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            // Connecting and reading may each take up to ten seconds before the call falls through
            // to "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as "{}".
                out.write((json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, even another 2xx, counts as failure and gives "".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e("postString " + fullUrl + " http " + conn.getResponseCode());
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 at the end of the stream; until then the loop copies the body in
                // chunks of up to 4096 bytes.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            Logger.e("postString " + url + " failed: " + e);
            return "";
        } finally {
            // This runs on every path, including the early return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
