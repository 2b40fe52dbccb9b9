/*
 * Parses the server's more-apps answer into one shared static list and sends click reports on a
 * background thread. getListModel replaces the list only when the whole "data" array parses; on
 * any failure, such as bad JSON, a missing key or an element that is not an object, it logs and
 * returns the list from the last good parse, which starts out empty. getApps hands out that same
 * list. sendClick logs a failed report instead of throwing, so the caller is never interrupted.
 */
package org.ringtone.apprater.request;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the more apps that the exit popup lists, parsed from the server's {"data":[...]} answer,
 * and reports the clicks on them.
 */
public class HttpRequestApps {
    private static final String TAG = "HttpRequestApps";
    private static List<JSONObject> apps = new ArrayList<>();

    public static List<JSONObject> getListModel(String source) {
        try {
            JSONArray data = new JSONObject(source).getJSONArray("data");
            // The answer is built in a fresh list, so a failure partway through leaves apps as it
            // was: if element 2 of 3 is not an object, the old list stays.
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                result.add(data.getJSONObject(i));
            }
            apps = result;
        } catch (Exception e) {
            Log.w(TAG, "more apps not read", e);
        }
        return apps;
    }

    public static List<JSONObject> getApps() {
        return apps;
    }

    /**
     * A plain GET in the background; the answer is not read.
     */
    public static void sendClick(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // openConnection does not connect; getInputStream is what actually sends the
                    // GET.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream input = connection.getInputStream();
                    input.close();
                } catch (Exception e) {
                    Log.w(TAG, "click not sent: " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
