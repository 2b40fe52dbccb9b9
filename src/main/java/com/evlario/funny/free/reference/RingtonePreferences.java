/*
 * Wraps one private SharedPreferences file behind a lazily created singleton, offering typed
 * reads, synchronous writes and cached flags for server, ads and playback settings. getInstance
 * builds the instance from MainApplication's context on first use, whereas newInstance replaces it
 * on every call. The flag getters read their key once into a nullable field and then serve that
 * cache. putValue does not refresh those caches; clearKeepValues nulls the ones it lists so the
 * next call rereads storage. Country is cached too, but putValue updates it directly when
 * COUNTRY_KEY is written. ReferenceKey holds the key names.
 */
package com.evlario.funny.free.reference;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.request.URLBuilder;

import java.util.HashSet;
import java.util.Set;

public class RingtonePreferences {

    /**
     * Name of the backing file; a different name would open a separate, initially empty store.
     */
    private static final String NAME = "dev14funnyringtone_pref";
    /**
     * Public and mutable; each newInstance call overwrites it, discarding the previous instance's
     * cached values.
     */
    public static RingtonePreferences mInstance = null;
    private SharedPreferences prefs;
    /**
     * Cached country; "OT" means unresolved and makes getCountry consult storage again.
     */
    private String  country     = "OT";
    /**
     * null means not read yet; the matching getter loads its key once and serves the cached value
     * after that.
     */
    private String  adsType     = null;
    private Boolean isSupportInter  = null;
    private Boolean isLogPlay       = null;
    private Boolean isPlayHandler   = null;
    private Boolean isActiveServer  = null;
    private Boolean supportIronsrc  = null;
    private Boolean isKeepScreenOn  = null;

    private RingtonePreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static RingtonePreferences newInstance(Context context) {
        mInstance = new RingtonePreferences(context);
        return mInstance;
    }

    /**
     * Double-checked creation that returns null while MainApplication has no instance, so callers
     * this early must cope with null.
     */
    public static RingtonePreferences getInstance() {
        if (mInstance == null) {
            synchronized (RingtonePreferences.class) {
                if (mInstance == null && MainApplication.getInstance() != null) {
                    mInstance = newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * Goes through getAll, so the value keeps the type it was stored with, or is null when the key
     * is absent.
     */
    public Object getValue(String key) {
        return prefs.getAll().get(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * The boxed default is unboxed for prefs.getLong, so passing null throws NullPointerException.
     */
    public long getLong(String key, Long defValue) {
        return prefs.getLong(key, defValue);
    }

    public int getInteger(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<String>());
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        // Wraps the result in a new HashSet, so callers may change it without touching the set
        // SharedPreferences keeps. A null defValue with a missing key makes the copy constructor
        // throw NullPointerException.
        return new HashSet<>(prefs.getStringSet(key, defValue));
    }

    public void putBoolean(String key, Boolean value) {
        putValue(key, value);
    }

    /**
     * Writing COUNTRY_KEY also updates the cached country before anything is stored. A null value
     * removes the key and sets the cached country back to "OT", unresolved. Types other than
     * Boolean, String, Float, Integer and Long are not written, yet commit still runs. commit writes synchronously and blocks the calling thread.
     */
    public RingtonePreferences putValue(String key, Object value) {

        if(ReferenceKey.COUNTRY_KEY.equals(key)) {
            setCountry(value == null ? "OT" : String.valueOf(value));
        }
        SharedPreferences.Editor editor = edit();

        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
        return this;
    }

    public RingtonePreferences putStringSet(String key, Set<String> values) {
        edit().putStringSet(key, values).commit();
        return this;
    }

    /**
     * Example: with the active flag false, this returns DEFAULT_SERVER whatever SERVER_KEY holds.
     * With it true, it returns the stored server, or DEFAULT_SERVER when the key is missing. The
     * flag is cached, so a newly stored ACTIVE_SERVER_KEY applies only after clearKeepValues.
     */
    public String getServer() {
        if(isActiveServer()){
            return getString(ReferenceKey.SERVER_KEY, URLBuilder.DEFAULT_SERVER);
        } else {
            return URLBuilder.DEFAULT_SERVER;
        }
    }

    public boolean isActiveServer() {
        if(isActiveServer == null){
            isActiveServer = getBoolean(ReferenceKey.ACTIVE_SERVER_KEY);
        }
        return isActiveServer;
    }

    public boolean isSupportInter() {
        if(isSupportInter == null){
            isSupportInter = getBoolean(ReferenceKey.SUPPORT_INTER);
        }
        return isSupportInter;
    }

    public boolean supportIronsrc() {
        if(supportIronsrc == null){
            supportIronsrc = getBoolean(ReferenceKey.SUPPORT_IRONSRC);
        }
        return supportIronsrc;
    }

    public boolean isPlayHandler() {
        if(isPlayHandler == null){
            // The only cached flag that defaults to true when its key is absent.
            isPlayHandler = getBoolean(ReferenceKey.PLAY_HANDLER, true);
        }
        return isPlayHandler;
    }

    public synchronized boolean isKeepScreenOn() {
        if(isKeepScreenOn == null){
            isKeepScreenOn = getBoolean(ReferenceKey.KEEP_SCREEN_ON);
        }
        return isKeepScreenOn;
    }

    public String getAdsType() {
        if(adsType == null){
            // Falls back to "random", which makes isShowAdmob alternate on each call.
            adsType = getString(ReferenceKey.STYLE_ADS_KEY, "random");
        }
        return adsType;
    }

    /**
     * Reloads only while the cache equals "OT", ignoring case. A missing COUNTRY_KEY falls back to
     * MainApplication.getCountryByLang, and any result other than "OT" stays cached from then on.
     */
    public synchronized String getCountry() {
        if("OT".equalsIgnoreCase(country)) {
            country = getString(ReferenceKey.COUNTRY_KEY, MainApplication.getCountryByLang());
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Static, so the alternation state is shared across instances, including after newInstance
     * replaces the singleton.
     */
    private static boolean isShowAdmob = false;
    /**
     * With ads type "random", each call flips the stored value and returns it: true on the first
     * call, then false, then true. For any other type, the result is true only for "only_admob" or
     * "admob_validate". That result seeds the next flip if the type later becomes "random".
     */
    public boolean isShowAdmob() {
        if(getAdsType().equals("random")){
            return isShowAdmob = !isShowAdmob;
        }else {
            return isShowAdmob = adsType.equals("only_admob") || adsType.equals("admob_validate");
        }
    }

    public synchronized boolean isLogPlay() {
        if(isLogPlay == null){
            isLogPlay = getBoolean(ReferenceKey.LOG_PLAY);
        }
        return isLogPlay;
    }

    /**
     * Returns this for chaining. The cached country is left unchanged, so a stored COUNTRY_KEY
     * change needs setCountry or putValue to take effect.
     */
    public RingtonePreferences clearKeepValues() {
        adsType = null;
        isSupportInter = null;
        isLogPlay = null;
        supportIronsrc = null;
        isActiveServer = null;
        isKeepScreenOn = null;
        return this;
    }

    /**
     * A non-static inner class holding only compile-time String constants, so its keys are read as
     * RingtonePreferences.ReferenceKey.NAME without an instance.
     */
    public class ReferenceKey{
        public static final String FIRST_OPEN  = "FirstOpen";
        public static final String FIRST_OPEN_TIME  = "FirstOpenTime";
        public static final String LAST_OPEN_TIME  = "LastOpenTime";
        public static final String SERVER_KEY       = "setting_server";
        public static final String SERVER_NTF       = "notify_domain";
        public static final String STYLE_ADS_KEY    = "STYLE_ADS";
        public static final String COUNTRY_KEY      = "setting_country";
        /**
         * Controls whether getServer honors the stored SERVER_KEY value.
         */
        public static final String ACTIVE_SERVER_KEY= "getfulldata";
        public static final String UPDATE_TIME      = "setting_last_update";
        public static final String KEEP_SCREEN_ON      = "keep_screen_on";
        public static final String STORAGE_KEY      = "setting_storage";
        public static final String SUPPORT_INTER    = "supportInter";
        public static final String LAST_SENT_NOTIFY    = "LastSentNotify";
        public static final String SUPPORT_NATIVE   = "supportNative";
        public static final String SUPPORT_IRONSRC   = "supportIronsrc";
        public static final String AWAIT_SEND       = "await_send";
        public static final String MAX_LISTEN       = "max_listen";
        public static final String SUPPORT_OPENWEB  = "supportOpenWeb";
        public static final String WAITING_SHOW_INTER = "waitingShowNextInter";
        public static final String COORDINATOR      = "coordinator";
        public static final String LOG_PLAY         = "log_play";
        public static final String PLAY_HANDLER      = "play_handler";

        public static final String KEY_SAVE_DONT_SHOW_AGAIN = "dontshowagain";
        public static final String KEY_SAVE_NOTIFI = "key_save_notifi";
        public static final String KEY_SAVE_ALARM = "key_save_alarm";
        public static final String KEY_SAME_PHONE = "keysavephone";

        public static final String DEFAULT_RINGTONE_URI = "defaultRingtoneURI";
        public static final String DEFAULT_NOTIFICATION_URI = "defaultNotificationURI";
        public static final String DEFAULT_ALARM_URI = "defaultAlarmURI";

        public static final String ORIGIN_STORAGE_INTERVAL = "storageInterval";

        public static final String DEFAULT_ONLINE_PAGE_ID = "defaultPageId";
        public static final String DEFAULT_ONLINE_CACHE_DATA = "DEFAULT_ONLINE_CACHE_DATA";
        public static final String RINGTONE_CACHE_DATA = "cached_data_down";
        public static final String INTER_UNIT_ID = "inter_unit_id";
    }
}
