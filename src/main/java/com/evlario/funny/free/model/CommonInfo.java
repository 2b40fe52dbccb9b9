/*
 * Holds shared settings: server, storage and notification hosts, ad and playback flags, numeric
 * limits, country lists and assorted URLs, each with a default set in its field initializer.
 * newCommonInfo copies the server, storage, notification host and coordinator flag out of
 * RingtonePreferences, and every other field keeps its initializer value on that path. Only those
 * four values have setters, and each setter returns this for chaining. The three host getters swap
 * in URLBuilder constants when the stored string is null or empty.
 */
package com.evlario.funny.free.model;

import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.URLBuilder;

public class CommonInfo {

    /**
     * Defaults returned by getAwaitSend and getMaxListen unless the fields are filled some other
     * way: 60 and 5.
     */
    private int     awaitSend       = 60;
    private int     maxListen       = 5;

    private long    waitingShowInter = 0;
    /**
     * Boxed Long with a non-null default, so getLastUpdate returns a value unless the field is set
     * to null.
     */
    private Long    lastUpdate      = 1457836462781L;
    /**
     * An empty value here means unset: getServerNtf, getServer and getStorage replace an empty or
     * null value with the matching URLBuilder default.
     */
    private String  serverNtf       = "";
    /**
     * Same "random" fallback that RingtonePreferences.getAdsType uses when STYLE_ADS is not
     * stored.
     */
    private String  typeAds         = "random";
    private String  server          = "";
    private String  storage         = "";

    private boolean supportInter    = false;
    private boolean supportNative   = false;
    private boolean supportIronsrc   = false;
    private boolean activeServer    =   false;
    /**
     * Defaults to true, the same default newCommonInfo passes when the COORDINATOR key is absent.
     */
    private boolean isCoordinator  =   true;
    private boolean isPlayHandler  =   true;
    private boolean keepScreenOn  =   true;
    private boolean isLogPlay      =   false;

    private boolean supportS3Default    = false;
    private String  supportOpenWeb      = "";
    private String ifbCountries = "";
    private String delayCountries = "";

    private String urlDefaultInfo = "";

    private String urlStorageFailed = "";
    private String countryCodeURL = "";
    private String checkServer = "";
    private String checkStorage = "";
    private String originStoragePattern = "";
    private String interUnitId = "";

    /**
     * getServer on the preferences already yields the default server unless the active-server flag
     * is set. Absent storage or notification keys resolve to URLBuilder defaults.
     */
    public static CommonInfo newCommonInfo(RingtonePreferences preferences) {

        return new CommonInfo()
                .setServer(preferences.getServer())
                .setStorage(preferences.getString(RingtonePreferences.ReferenceKey.STORAGE_KEY, URLBuilder.DEFAULT_STORAGE))
                .setServerNtf(preferences.getString(RingtonePreferences.ReferenceKey.SERVER_NTF, URLBuilder.DEFAULT_SERVER_NTF))
                .setCoordinator(preferences.getBoolean(RingtonePreferences.ReferenceKey.COORDINATOR, true));
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public String getTypeAds() {
        return typeAds;
    }

    /**
     * Example: null or "" returns DEFAULT_SERVER, but " " is not empty and is returned as is.
     */
    public String getServer() {
        return server == null || server.isEmpty() ? URLBuilder.DEFAULT_SERVER : server;
    }

    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    public String getStorage() {
        return storage == null || storage.isEmpty() ? URLBuilder.DEFAULT_STORAGE : storage;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public boolean isSupportNative() {
        return supportNative;
    }

    public boolean isSupportIronsrc() {
        return supportIronsrc;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public long getWaitingShowInter() {
        return waitingShowInter;
    }

    public String getCheckServer() {
        return checkServer;
    }

    public String getCheckStorage() {
        return checkStorage;
    }

    public String getServerNtf() {
        return serverNtf == null || serverNtf.isEmpty() ? URLBuilder.DEFAULT_SERVER_NTF : serverNtf;
    }

    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public boolean isSupportInter() {
        return supportInter;
    }

    public String getSupportOpenWeb() {
        return supportOpenWeb;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public CommonInfo setCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
        return this;
    }

    public boolean isLogPlay() {
        return isLogPlay;
    }

    public boolean isPlayHandler() {
        return isPlayHandler;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public String getInterUnitId() {
        return interUnitId;
    }
}
