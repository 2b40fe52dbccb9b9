/*
 * Starts the app process: onCreate sets up preferences, the device id and analytics, then runs
 * GetServerInfoTask in the background. That task fetches the remote configuration from the second
 * server URL, then the first, then Firebase Remote Config. saveConfiguration parses the result
 * into RingtonePreferences and URLBuilder statics, and processAfterSaveConfig then resolves the
 * country and may refresh the cached default ringtone list. Shared state lives in statics
 * (Commons.commonInfo, URLBuilder, GetServerInfoTask.isDelay) and in isActiveActivity, which
 * activities set. After the task, either a broadcast refreshes the UI or a 15-minute timer
 * switches the server flag on.
 */
package com.evlario.funny.free;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.defaultdata.DefaultDataLoader;
import com.evlario.funny.free.model.CommonInfo;
import com.evlario.funny.free.model.JsonSetting;
import com.evlario.funny.free.model.Ring;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.model.Settings;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.HttpRequest;
import com.evlario.funny.free.request.URLBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends MultiDexApplication {
    /**
     * Appended to the analytics event category and to every recorded screen name.
     */
    public static String VERSION = "_1.1.3";
    /**
     * Replaced in onCreate by the device's secure ANDROID_ID followed by "_sdk" and the SDK level.
     */
    public static String ANDROID_ID = "08A3885D9463AE365B56C859AF40041A";
    public static final String NOTIFICATION_CHANNEL_ID = "bestringfunny_notify_channel_id";
    /**
     * Set by activities through setActiveActivity and read on the background thread and in the
     * timer. It decides whether new data is fetched or broadcast, and whether
     * processAfterSaveConfig first waits a second.
     */
    private boolean isActiveActivity = false;
    private static MainApplication _instance;
    private static GoogleAnalytics sAnalytics;
    private static Tracker globalTracker;
    /**
     * Each entry is language_COUNTRY, and getCountryByLang takes the first entry in this order
     * that starts with the device language.
     */
    private static final List<String> langCountryCode = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW".split(","));
    /**
     * Guards Commons.processBestStorage so it runs at most once per process.
     */
    private static boolean runBestStorage = false;

    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getInstance() {
        return _instance;
    }

    /**
     * Stores and returns the country half of the first matching entry, for example language "ru"
     * matches "ru_RU", and removing "ru_" leaves "RU". When nothing matches it returns "OT" and
     * stores nothing.
     */
    public static String getCountryByLang() {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        for (String s : langCountryCode) {
            if (s.startsWith(lang)) {
                String country = s.replace(lang + "_", "");
                RingtonePreferences.getInstance().setCountry(country);
                return country;
            }
        }
        return "OT";
    }

    /**
     * Returns "" when the request throws, returns null or returns only whitespace, so callers need
     * to test only isEmpty.
     */
    private static String getInfoConfiguration(String url) {
        try {
            String json = HttpRequest.sendGetServer(url);
            if (json != null && !json.trim().isEmpty()) return json;
        } catch (Exception e) {
            Commons.LOG(e, "MainApplication");
        }
        return "";
    }

    /**
     * When given a stream, it reads one line and closes it before the configuration sources are
     * tried. Each non-empty source goes to saveConfiguration; if every source fails or throws, the
     * values already held in preferences are used.
     */
    private static CommonInfo loadConfiguration(MainApplication application, InputStream in) {
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                reader.readLine();
            } catch (IOException readError) {
                Commons.LOG(readError, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        try {
            String json = getInfoConfiguration(URLBuilder.urlServerInfo2);
            // A response from the second URL that contains the text "firebase" is handled like an
            // empty one, so the first URL is tried next.
            if (!json.isEmpty() && !json.contains("firebase")) {
                return saveConfiguration(json);
            } else {
                json = getInfoConfiguration(URLBuilder.urlServerInfo);
                if (!json.isEmpty()) {
                    return saveConfiguration(json);
                } else {
                    // Reads the remote value under the key that Commons.getFirebaseRemoteKey
                    // builds for "configs".
                    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                    json = remoteConfig.getString(Commons.getFirebaseRemoteKey(application.getApplicationContext(), "configs"));
                    // HTML-escaped quotes are turned back into real quotes, but that value is
                    // applied only while the server flag in preferences is still inactive.
                    // Otherwise control falls through to the stored values.
                    if (json.contains("&quot;")) {
                        if (!preferences.isActiveServer()) {
                            return saveConfiguration(json.replace("&quot;", "\""));
                        }
                    } else if (!json.isEmpty()) {
                        return saveConfiguration(json);
                    }
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "MainApplication");
        }
        return CommonInfo.newCommonInfo(preferences);
    }

    public static CommonInfo saveConfiguration(String json) {
        return saveConfiguration(json, null);
    }

    /**
     * Parses the JSON with Gson into JsonSetting and copies its CommonInfo fields into preferences
     * in one chain. Malformed JSON, or a result missing its CommonInfo, throws here and is caught,
     * so the values already in preferences are returned instead.
     */
    private static CommonInfo saveConfiguration(String json, InputStream in) {
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                reader.readLine();
            } catch (IOException readError) {
                Commons.LOG(readError, "Exception");
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }
        try {
            Type type = JsonSetting.getType();
            JsonSetting fromJson = new Gson().fromJson(json, type);
            CommonInfo commonInfo = fromJson.getCommonInfo();
            RingtonePreferences preferences = RingtonePreferences.getInstance();
            preferences.putValue(ReferenceKey.SERVER_KEY, commonInfo.getServer())
                    .putValue(ReferenceKey.STORAGE_KEY, commonInfo.getStorage())
                    .putValue(ReferenceKey.SERVER_NTF, commonInfo.getServerNtf())
                    .putValue(ReferenceKey.AWAIT_SEND, commonInfo.getAwaitSend())
                    .putValue(ReferenceKey.MAX_LISTEN, commonInfo.getMaxListen())
                    .putValue(ReferenceKey.STYLE_ADS_KEY, commonInfo.getTypeAds())
                    .putValue(ReferenceKey.SUPPORT_NATIVE, commonInfo.isSupportNative())
                    .putValue(ReferenceKey.SUPPORT_INTER, commonInfo.isSupportInter())
                    .putValue(ReferenceKey.WAITING_SHOW_INTER, commonInfo.getWaitingShowInter())
                    .putValue(ReferenceKey.SUPPORT_IRONSRC, commonInfo.isSupportIronsrc())
                    .putValue(ReferenceKey.PLAY_HANDLER, commonInfo.isPlayHandler())
                    .putValue(ReferenceKey.KEEP_SCREEN_ON, commonInfo.isKeepScreenOn())
                    .putValue(ReferenceKey.LOG_PLAY, commonInfo.isLogPlay())
                    .putValue(ReferenceKey.SUPPORT_OPENWEB, commonInfo.getSupportOpenWeb())
                    .putValue(ReferenceKey.COORDINATOR, commonInfo.isCoordinator())
                    .putValue(ReferenceKey.INTER_UNIT_ID, commonInfo.getInterUnitId())
                    .clearKeepValues();

            // Only non-empty values replace the URLBuilder statics, so a field missing from the
            // config keeps the earlier pattern or URL.
            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                URLBuilder.originStoragePattern = commonInfo.getOriginStoragePattern();
            }
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                URLBuilder.STORAGE_FAILED = commonInfo.getUrlStorageFailed();
            }

            return commonInfo;
        } catch (Exception e) {
            Commons.LOG(e, "MainApplication");
        }
        return CommonInfo.newCommonInfo(RingtonePreferences.getInstance());
    }

    /**
     * Resolves the country, the delay flag, server activation and the ad style, then installs
     * commonInfo into Commons and URLBuilder. Last, it may download default data. Returns true
     * only when a new default ringtone set was stored.
     */
    public static boolean processAfterSaveConfig(MainApplication application, CommonInfo commonInfo) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        // The first lookup runs only when the stored country is "OT" and has no language fallback.
        // If it still yields "OT", the config's country URL is asked with the language fallback
        // on.
        String countryCode = getCountryCode(URLBuilder.urlCountry, preferences.getCountry(), false);
        if ("OT".equalsIgnoreCase(countryCode))
            countryCode = getCountryCode(commonInfo.getCountryCodeURL(), "OT");
        String delayCountries = commonInfo.getDelayCountries();
        if (!delayCountries.isEmpty()) {
            // Case-insensitive substring match, for example delayCountries "VN,TH" and country
            // "th" sets isDelay.
            if (delayCountries.toLowerCase().contains(countryCode.toLowerCase())) {
                GetServerInfoTask.isDelay = true;
            }
        }
        // The config can only switch the server flag on, and only outside delay countries. It
        // never switches the flag off.
        if (!GetServerInfoTask.isDelay && !preferences.isActiveServer() && commonInfo.isActiveServer())
            preferences.putValue(ReferenceKey.ACTIVE_SERVER_KEY, true);

        String ifbCountries = commonInfo.getIfbCountries();
        // Matching countries have their ad style forced to "only_admob", overriding the value
        // saveConfiguration stored.
        if (ifbCountries.toLowerCase().contains(countryCode.toLowerCase())) {
            preferences.putValue(ReferenceKey.STYLE_ADS_KEY, "only_admob");
        }
        preferences.clearKeepValues();
        // Copies back the server value as preferences now hold it, after the updates above.
        commonInfo.setServer(preferences.getServer());

        Commons.commonInfo = commonInfo;
        // Rebuilds URLBuilder with the device language and the resolved country.
        URLBuilder.newInstance(commonInfo, Locale.getDefault().getLanguage(), countryCode);
        // This fixed timestamp stands in when no update time is stored, and it is compared with
        // the config's lastUpdate below.
        long lastUpdate = preferences.getLong(ReferenceKey.UPDATE_TIME, 1457836462781L);
        String pageId = preferences.getString(ReferenceKey.DEFAULT_ONLINE_PAGE_ID, "0");
        Set<String> defData = preferences.getStringSet(ReferenceKey.DEFAULT_ONLINE_CACHE_DATA);
        boolean isNeedUpdate = defData == null || defData.isEmpty();
        // With cached data and no visible activity, it sleeps one second and then reads
        // isActiveActivity again. This gives a starting activity time to register before the
        // decision below.
        if (!isNeedUpdate && !application.isActiveActivity) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isNeedUpdate || application.isActiveActivity) {
            // Downloads only when the config's lastUpdate is newer than the stored one, or is
            // zero, which forces a download on every run.
            if (commonInfo.getLastUpdate() > lastUpdate || commonInfo.getLastUpdate() == 0) {
                try {
                    String json = "";
                    if (!Commons.isEmpty(commonInfo.getUrlDefaultInfo())) {
                        // For example, country TH and page 0 produce
                        // urlDefaultInfo?country=TH&page=0&config=true.
                        json = HttpRequest.sendGet(commonInfo.getUrlDefaultInfo()
                                .concat("?country=").concat(countryCode)
                                .concat("&page=").concat(pageId)
                                .concat("&config=true"));
                    }
                    // The fallback sources are tried only when no default list is cached yet.
                    if (Commons.isEmpty(json) && isNeedUpdate) {
                        if (commonInfo.isSupportS3Default()) {
                            json = HttpRequest.sendGet(URLBuilder.urlDefaultInfo);
                        } else {
                            // The Remote Config value is used only after a successful fetch. When
                            // it is missing or empty, the fixed default URL is requested instead.
                            if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                                json = FirebaseRemoteConfig.getInstance().getString(Commons.getFirebaseRemoteKey(application.getApplicationContext(), "default_data"));
                            }
                            if (Commons.isEmpty(json)) {
                                json = HttpRequest.sendGet(URLBuilder.urlDefaultInfo);
                            }
                        }
                    }
                    if (!Commons.isEmpty(json)) {
                        Settings defSetting = new Settings(countryCode);
                        Settings setting = defSetting;
                        boolean foundSetting = false;
                        JsonSetting jsonConfig = new Gson().fromJson(json, JsonSetting.getType());
                        List<Settings> serverInfos = jsonConfig.getServerInfo();

                        // Every entry is scanned: the entry for the resolved country becomes the
                        // setting, and the "ot" entry becomes the default. pageId takes the page
                        // of whichever of these matches comes last in the list.
                        for (Settings serverInfo : serverInfos) {
                            if (serverInfo.getCountry().equalsIgnoreCase(countryCode)) {
                                setting = serverInfo;
                                pageId = serverInfo.getPageId();
                                foundSetting = true;
                            }
                            if (serverInfo.getCountry().equalsIgnoreCase("ot")) {
                                defSetting = serverInfo;
                                pageId = serverInfo.getPageId();
                            }
                        }

                        if (!foundSetting) setting = defSetting;
                        List<Ring> ringtones = setting.getRingtones();
                        // A country entry with no ringtones falls back to the default entry's
                        // list.
                        if (ringtones.isEmpty()) ringtones = defSetting.getRingtones();

                        defData = new HashSet<>();
                        // Indexes start at 1000 and rise by one for each ringtone in list order.
                        // They are kept inside each stored string because a HashSet holds no
                        // order.
                        int index = 1000;

                        for (Ring ring : ringtones) {
                            Ringtone ringtone = Ringtone.newRingtone(ring.getId(), ring.getName(), ring.getPath()).setIndex(index++);
                            defData.add(ringtone.toString());
                        }

                        // Storing UPDATE_TIME makes later runs skip the download until the
                        // config's lastUpdate grows.
                        preferences.putStringSet(ReferenceKey.DEFAULT_ONLINE_CACHE_DATA, defData)
                                .putValue(ReferenceKey.DEFAULT_ONLINE_PAGE_ID, pageId)
                                .putValue(ReferenceKey.UPDATE_TIME, commonInfo.getLastUpdate());

                        return true;
                    }

                } catch (Exception e) {
                    Commons.LOG(e, "MainApplication", "Get info error ");
                }
            }
        }
        return false;
    }

    private static boolean initializationApplication(MainApplication application) {
        return processAfterSaveConfig(application, loadConfiguration(application, null));
    }

    /**
     * Same lookup with the device-language fallback turned on.
     */
    private static String getCountryCode(String url, String country) {
        return getCountryCode(url, country, true);
    }

    /**
     * Queries the URL only when the country is "OT" and the URL is non-empty. A reply is kept only
     * if it is two letters after trimming and upper-casing, for example " th\n" becomes "TH",
     * which is stored as the country. When the request throws, the given country is returned.
     */
    private static String getCountryCode(String url, String country, boolean byLang) {
        if ("OT".equalsIgnoreCase(country) && !url.isEmpty()) {
            try {
                String countryCode = HttpRequest.sendGetServer(url.concat("?lang=").concat(Locale.getDefault().getLanguage()));
                if (countryCode != null) {
                    countryCode = countryCode.trim().toUpperCase();
                    if (countryCode.length() == 2) {
                        RingtonePreferences.getInstance().putValue(ReferenceKey.COUNTRY_KEY, countryCode);
                        return countryCode;
                    }
                }
                // Otherwise, with byLang set, the device language decides. Without it, the
                // given country is returned.
                if (byLang) return getCountryByLang();
            } catch (Exception e) {
                Commons.LOG(e, "getCountryCode()");
            }
        }
        return country;
    }

    @Override
    @SuppressLint("HardwareIds")
    public void onCreate() {
        super.onCreate();
        // The instance and preferences are set up before the task starts, because the task's code
        // reads both through their getInstance methods.
        _instance = this;
        Commons.initPrivateKey(null);
        RingtonePreferences.newInstance(getApplicationContext());
        ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
                + "_sdk" + Build.VERSION.SDK_INT;

        try {
            sAnalytics = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {
            // With no analytics instance, getDefaultTracker throws inside its try and returns
            // null, so recording is skipped.
            sAnalytics = null;
        }

        try {
            // Runs on the thread pool, so it does not queue behind serial AsyncTasks.
            new GetServerInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ANDROID_ID);
        } catch (Exception e) {
            Commons.LOG(e, getClass().getName());
        }
        // On Android O and later, the notification channel is created while FIRST_OPEN_TIME is
        // unset or not positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RingtonePreferences preferences = RingtonePreferences.getInstance();
            long firstOpenTime = preferences.getLong(ReferenceKey.FIRST_OPEN_TIME, 0L);
            if (firstOpenTime <= 0) {
                Commons.createNotificationChannel(getApplicationContext());
            }
        }
        DefaultDataLoader.initializationDataManager(getApplicationContext());
    }

    /**
     * Broadcasts the close-detail intent, tagged with its sender in the "SendFrom" extra.
     */
    public void sendBroadcastCloseDetail() {
        Intent intent = new Intent(Commons.CLOSE_DETAIL_INTENT);
        intent.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Best-storage processing runs at most once per process, on the first activity that becomes
     * active once the configuration is loaded.
     */
    public void setActiveActivity(boolean isActiveActivity) {
        this.isActiveActivity = isActiveActivity;
        // A non-null Commons.commonInfo means processAfterSaveConfig has finished, so an activity
        // that becomes active earlier leaves the work to a later call.
        if (isActiveActivity && !runBestStorage && Commons.commonInfo != null) {
            runBestStorage = true;
            Commons.processBestStorage();
        }
    }

    /**
     * Creates the tracker once and shares it. It is synchronized so concurrent callers do not
     * create two. Returns null if creation fails.
     */
    private synchronized Tracker getDefaultTracker() {
        try {
            if (globalTracker == null) {
                globalTracker = sAnalytics.newTracker(R.xml.global_tracker);
            }
        } catch (Exception e) {
            return null;
        }
        return globalTracker;
    }

    public synchronized void recordEvent(String action, String label, String value) {
        recordEvent(null, action, label, value);
    }

    /**
     * The value is parsed as a long, and null or non-numeric text becomes 1, for example "5" gives
     * 5 and "abc" gives 1. The screen name is set only for this hit and then cleared, so later
     * hits do not carry it.
     */
    public synchronized void recordEvent(String screenName, String action, String label, String value) {
        long longval = 1;
        try {
            longval = Long.valueOf(value);
        } catch (Exception e) {
            //ignore
        }

        try {
            Tracker tracker = getDefaultTracker();
            if (tracker != null) {
                if (screenName != null && screenName.length() > 0) {
                    tracker.setScreenName(screenName);
                }
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action".concat(VERSION))
                        .setAction(action)
                        .setLabel(label)
                        .setValue(longval)
                        .build());
                tracker.setScreenName(null);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * A null screen throws inside the try and is only printed, so nothing is sent.
     */
    public synchronized void recordScreen(String screen) {
        try {
            Tracker tracker = getDefaultTracker();
            if (tracker != null) {
                tracker.setScreenName(screen.concat(VERSION));
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
                tracker.setScreenName(null);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Holds the application weakly so the background work does not keep it alive.
     */
    private static class GetServerInfoTask extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<MainApplication> weakReference;
        /**
         * Set by processAfterSaveConfig for delay countries. When set, the activation timer in
         * onPostExecute is skipped.
         */
        private static boolean isDelay = false;

        private GetServerInfoTask(MainApplication application) {
            this.weakReference = new WeakReference<>(application);
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            MainApplication application = weakReference.get();
            if (application == null || application.getApplicationContext() == null) return false;
            boolean isUpdated = initializationApplication(application);
            // When no new default data was stored and an activity is showing, it requests the
            // top-download and top-new ringtone lists.
            if (!isUpdated && application.isActiveActivity) {
                HttpGetService.topdownRingtone();
                HttpGetService.topnewRingtone();
            }
            return isUpdated;
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            super.onPostExecute(isUpdated);
            final MainApplication application = weakReference.get();
            if (application == null || application.getApplicationContext() == null) return;

            final RingtonePreferences preferences = RingtonePreferences.getInstance();
            // When delayed or already active, it only refreshes: on an update it clears the cached
            // default ringtones and, if an activity is showing, broadcasts the update message.
            if (isDelay || preferences.isActiveServer()) {
                if (isUpdated) {
                    Commons.defaultRingtones = null;
                    if (application.isActiveActivity) {
                        Intent intent = new Intent(Commons.UpdateMoreAppMSG);
                        application.sendBroadcast(intent);
                    }
                }
            } else {
                // Counts 900000 ms, which is 15 minutes, with ticks every 300000 ms that do
                // nothing. When it finishes, it activates the server, points URLBuilder at it,
                // clears the cached defaults and broadcasts if an activity is showing.
                CountDownTimer timer = new CountDownTimer(900000, 300000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        preferences.putValue(ReferenceKey.ACTIVE_SERVER_KEY, true);
                        URLBuilder.getInstance().setServer(preferences.getServer());
                        Commons.defaultRingtones = null;
                        if (application.isActiveActivity) {
                            Intent intent = new Intent(Commons.UpdateMoreAppMSG);
                            application.sendBroadcast(intent);
                        }
                    }
                };
                timer.start();
            }
        }
    }
}
