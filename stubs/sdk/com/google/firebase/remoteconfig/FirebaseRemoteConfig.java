/*
 * Stand-in for Firebase Remote Config, which no registry serves. There is no remote service
 * behind it: fetch() always fails, and getString answers the defaults set from an XML resource.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.evlario.funny.free.MainApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    /**
     * Needs no Firebase setup, while the real getInstance throws when the default FirebaseApp has
     * not been initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads a defaults file of entry elements, each holding a key and a value.
     */
    public void setDefaults(int resourceId) {
        // Resources come from MainApplication's instance, so defaults can be set only once that
        // application object exists.
        try (XmlResourceParser parser = MainApplication.getInstance().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value);
                        key = null;
                        value = "";
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults " + resourceId, e);
        }
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public Task<Void> fetch() {
        lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
        return Tasks.forException(new IllegalStateException("Remote Config stand-in: no remote service"));
    }

    public boolean activateFetched() {
        return false;
    }

    public Info getInfo() {
        return new Info(lastFetchStatus);
    }

    public static class Info {
        private final int lastFetchStatus;

        Info(int lastFetchStatus) {
            this.lastFetchStatus = lastFetchStatus;
        }

        public int getLastFetchStatus() {
            return lastFetchStatus;
        }
    }
}
