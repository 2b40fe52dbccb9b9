package org.ringtone.apprater.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the exit popup needs from the app: where it shows, where the more apps come from, the
 * click-report address (its "%s" takes the app's id), the app's preferences and its storage.
 */
public class RaterModel {
    private Context context;
    private String moreAppUrl;
    private String requestAppUrl;
    private SharedPreferences sharedPreferences;
    private String storeData;

    public static RaterModel newRaterModel() {
        return new RaterModel();
    }

    public RaterModel context(Context context) {
        this.context = context;
        return this;
    }

    public RaterModel moreAppUrl(String moreAppUrl) {
        this.moreAppUrl = moreAppUrl;
        return this;
    }

    public RaterModel requestAppUrl(String requestAppUrl) {
        this.requestAppUrl = requestAppUrl;
        return this;
    }

    public RaterModel sharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        return this;
    }

    public RaterModel storeData(String storeData) {
        this.storeData = storeData;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getRequestAppUrl() {
        return requestAppUrl;
    }
}
