/*
 * Builds the request URLs the app sends to its ringtone server, notification server and storage
 * host. One shared builder holds the server bases, the language_country tag and the storage
 * choices; it is created lazily from saved preferences or replaced through newInstance. Inner URL
 * classes, handed out by factory methods, each format one of the static patterns with request
 * values, the device id and a token. Most url() calls read the current singleton when they run, so
 * setters on it change every URL built afterwards.
 */
package com.evlario.funny.free.request;

import android.text.TextUtils;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.CommonInfo;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class URLBuilder implements Serializable{
    private static final long serialVersionUID = 1L;
    private String server;
    private String serverNtf;
    private String storage;

    private static URLBuilder instance;

    /**
     * Static patterns and defaults are shared by every instance; each url() passes its arguments
     * by position, so a pattern's placeholders must follow that method's argument order.
     */
    public static String DEFAULT_SERVER = "";
    public static String DEFAULT_SERVER_NTF = "";
    public static String DEFAULT_STORAGE = "";

    public static String STORAGE_FAILED = "";
    public static String STORAGE_CONF1 = "";
    public static String STORAGE_CONF2 = "";
    public static String SERVER_FAILED = "";

    public static  String clickadvertis ="";

    public static  String urlDefaultInfo ="";
    public static  String urlServerInfo ="";
    public static  String urlServerInfo2 ="";
    public static  String urlCountry ="";
    public static  String pattern ="";
    public static  String notifyPattern ="";
    public static String downloadPattern ="";
    public static String keywordPattern ="";
    public static String feedbackPattern ="";
    public static String topdownPattern ="";
    public static String topnewPattern ="";
    public static String moreAppPattern ="";
    public static String originStoragePattern ="";
    public static String requestRingtone ="";

    /**
     * Optional storage overrides that getStorage checks before the base storage; an empty value
     * means the override is not set.
     */
    private String storageOrigin = "";
    private String storageNCVN = "";
    private String folderSupport = "";
    private String langCountry = "en_OT";
    /**
     * Set as a side effect of each getStorage call to record which branch answered.
     */
    private String storageStatus = "";
    /**
     * Filter entries split from folderSupport; the list stays empty until setFolderSupport gets a
     * non-empty value.
     */
    private List<String> folderSupports = new ArrayList<>();

    private URLBuilder(CommonInfo mCommonInfo, String mLanguage, String mCountry) {
        this.server = mCommonInfo.getServer();
        this.serverNtf = mCommonInfo.getServerNtf();
        // For language en and country US this gives en_US, replacing the en_OT default.
        this.langCountry = mLanguage+"_"+mCountry;

        String linkStorage = mCommonInfo.getStorage();
        // Appends the storage folder only when it is missing: with base S and country US, a
        // coordinator gets SUS/ringstorage/ and others get S/ringstorage/; a base that already
        // holds /ringstorage/ is kept as is.
        if (linkStorage.indexOf("/ringstorage/")<0) {
            if(mCommonInfo.isCoordinator())
                this.storage = linkStorage + mCountry + "/ringstorage/";
            else
                this.storage = linkStorage +"/ringstorage/";
        }
        else
            this.storage = linkStorage;
    }
    /**
     * Replaces the shared builder unconditionally, so URLs built afterwards use the new values,
     * even from objects made by an older builder.
     */
    public static URLBuilder newInstance(CommonInfo mCommonInfo, String mLanguage, String mCountry){
        instance = new URLBuilder(mCommonInfo, mLanguage, mCountry);
        return instance;
    }

    /**
     * Builds the builder on first use; the second null check inside the lock stops two threads
     * that both saw null from each initializing it.
     */
    public static URLBuilder getInstance(){
        if(instance == null){
            synchronized (URLBuilder.class){
                if(instance == null){
                    initURLBuilder();
                }
            }
        }
        return instance;
    }

    private static void initURLBuilder(){
        RingtonePreferences mRingtonePreferences = RingtonePreferences.getInstance();
        CommonInfo commonInfo = CommonInfo.newCommonInfo(mRingtonePreferences);
        // The language comes from the device locale, while the country comes from preferences.
        newInstance(commonInfo, Locale.getDefault().getLanguage(), mRingtonePreferences.getCountry());
    }

    public class Search extends URLFactory<SearchURL> {
        @Override
        public SearchURL with(String keyWord) {
            return new SearchURL(keyWord);
        }
    }

    public class SearchURL extends AbsURL {
        private static final String TYPE_SEARCH = "ringtones";
        private int page = 1;
        private String keyWord = "";
        public SearchURL(String keyWord){
            this.keyWord = keyWord;
        }

        public SearchURL page(int page){
            this.page = page;
            return this;
        }

        @Override
        public String url() {
            // 20 results per page
            int start = (page-1)*20;
            // Page is 1-based: page 3 gives start (3-1)*20 = 40 with count 20, and page 1 starts
            // at 0.
            URLBuilder mURLBuilder = URLBuilder.getInstance();
            return mURLBuilder.server + String.format(pattern,
                    TYPE_SEARCH, keyWord, mURLBuilder.langCountry,String.valueOf(start), String.valueOf(20),MainApplication.ANDROID_ID,Commons.getToken(null));
        }
    }


    public class RequestUrl extends AbsURL {
        private ModelRequest mModelRequest;
        public  RequestUrl(ModelRequest modelRequest) {
            mModelRequest = modelRequest;
        }
            @Override
        public String url() {
            URLBuilder mURLBuilder = URLBuilder.getInstance();
            // The argument order must match requestRingtone: type, title, singer, email,
            // langCountry, device id, token.
            return mURLBuilder.getServer() + String.format(requestRingtone,mModelRequest.getRequestType(),mModelRequest.getTitle(),
                    mModelRequest.getSinger(), mModelRequest.getEmail(), mURLBuilder.langCountry,MainApplication.ANDROID_ID,Commons.getToken(null));
        }
    }

    public class Suggestion extends URLFactory<SuggestionURL> {
        @Override
        public SuggestionURL with(String keyWord) {
            return new SuggestionURL(keyWord);
        }
    }

    public class SuggestionURL extends AbsURL {
        private static final String TYPE_SUGGESTION = "suggestion";
        private int page = 1;
        private String keyWord = "";
        public SuggestionURL(String keyWord){
            this.keyWord = keyWord;
        }

        /**
         * The value stored in page is sent as the result count while start stays "0", so size(10)
         * asks for the first 10 suggestions.
         */
        public SuggestionURL size(int size){
            this.page = size;
            return this;
        }

        @Override
        public String url() {
            URLBuilder mURLBuilder = URLBuilder.getInstance();
            return mURLBuilder.server + String.format(pattern,
                    TYPE_SUGGESTION, keyWord, mURLBuilder.langCountry,"0", String.valueOf(page), MainApplication.ANDROID_ID,Commons.getToken(null));
        }
    }


    public class FeedbackURL extends AbsURL {
        private String content = "";
        public FeedbackURL(String content){
            this.content = content;
        }

        @Override
        public String url() {
            URLBuilder mURLBuilder = URLBuilder.getInstance();
            return mURLBuilder.server + String.format(feedbackPattern,
                    content, mURLBuilder.langCountry,MainApplication.ANDROID_ID,Commons.getToken(null));
        }
    }

    public class Download extends URLFactory<DownloadURL>
    {
        @Override
        public DownloadURL with(String path) {
            return new DownloadURL(path);
        }

        /**
         * Leaves the path null so that url() takes the server branch and sends this download id.
         */
        public DownloadURL callbackWith(String downId){
            return new DownloadURL().downId(downId);
        }
    }

    public class DownloadURL extends AbsURL
    {
        private String path = "";
        private String downId = null;
        public DownloadURL() {
            this.path = null;
        }
        public DownloadURL(String path) {
            this.path = path;
        }

        public DownloadURL downId(String downId){
            this.downId = downId;
            return this;
        }
        
        @Override
        public String url() {
            // A storage path wins over downId, and with neither set url() returns null, so callers
            // must check for it. The path branch uses the enclosing builder rather than the
            // singleton, and its getStorage call also updates storageStatus.
            if(path == null || path.isEmpty()){
                if(downId != null && !downId.isEmpty()){
                    URLBuilder mURLBuilder = URLBuilder.getInstance();
                    return mURLBuilder.server + String.format(downloadPattern,downId, mURLBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
                }else{
                    return null;
                }
            }
            return URLBuilder.this.getStorage(path) + path;
        }
    }

    /**
     * Fluent wrapper around one NotifyURL: chain from, to, sent and (within the package) type,
     * then call end to get that same object.
     */
    public class NotifyLoader
    {
        NotifyURL notifyURL = null;
        public NotifyLoader() {
            notifyURL = new NotifyURL();
        }
        public NotifyLoader from(String from){
            notifyURL.setFrom(from);
            return this;
        }

        public NotifyLoader to(String to){
            notifyURL.setTo(to);
            return this;
        }

        public NotifyLoader sent(String sentId){
            notifyURL.setSent(sentId);
            return this;
        }

        NotifyLoader type(String type){
            notifyURL.setType(type);
            return this;
        }

        public NotifyURL end(){
            return notifyURL;
        }
    }

    public class NotifyURL extends AbsURL
    {
        private String from;
        private String to;
        /**
         * Sent as none unless type is called.
         */
        private String type = "none";
        private String sentid;
        @Override
        public String url() {
            URLBuilder mURLBuilder = URLBuilder.getInstance();
            return mURLBuilder.serverNtf + String.format(notifyPattern, mURLBuilder.langCountry,
                    from, to, type, sentid,MainApplication.ANDROID_ID,Commons.getToken(null));
        }
        public void setFrom(String from) {
            this.from = from;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setSent(String sentId) {
            // An empty id becomes "0"; a null id throws NullPointerException here.
            this.sentid = sentId.isEmpty() ? "0" : sentId;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Lets callers turn a keyword or path into the matching AbsURL subtype.
     */
    public abstract class URLFactory<K extends AbsURL>
    {
        public abstract K with(String keyWord);
    }

    public Search search(){
        return new Search();
    }

    public Suggestion suggestion(){
        return new Suggestion();
    }

    public Download download(){
        return new Download();
    }

    public NotifyLoader notifies(){
        return new NotifyLoader();
    }

    public RequestUrl getRequestUrl(ModelRequest mModelRequest){
        return new RequestUrl(mModelRequest);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * With an empty path, the origin override is returned only when no folder filter is set; with
     * non-empty filter entries the base storage is returned.
     */
    public String getStorage(){
        return getStorage("");
    }

    public String getLangCountry() {
        return langCountry;
    }

    public URLBuilder setLangCountry(String langCountry) {
        this.langCountry = langCountry;
        return this;
    }

    public URLBuilder setStorageOrigin(String storageOrigin) {
        this.storageOrigin = storageOrigin;
        return this;
    }

    public URLBuilder setStorageNCVN(String storageNCVN) {
        this.storageNCVN = storageNCVN;
        return this;
    }

    /**
     * For example, "ringa,ringb" yields two filter entries. An empty value leaves the old list in
     * place, but isSupportPath then ignores the list because folderSupport is empty.
     */
    public void setFolderSupport(String folderSupport){
        this.folderSupport = folderSupport;
        if(!TextUtils.isEmpty(folderSupport)){
            this.folderSupports = Arrays.asList(folderSupport.split(","));
        }
    }

    /**
     * Matches by substring, so the entry "ring" accepts "/ringtones/a.mp3"; with no filter every
     * path is accepted.
     */
    private boolean isSupportPath(String path){
        if(TextUtils.isEmpty(folderSupport)){
            return true;
        }

        for(String folder: folderSupports){
            if(path.contains(folder)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: a path containing nhacchuongvn uses storageNCVN when it is set, then
     * storageOrigin is used for supported paths, then the base storage. storageStatus reads
     * ByOrigin after either of the first two branches and ByNormal after the last.
     */
    public String getStorage(String path){
        storageStatus = "ByOrigin";
        if(path.contains("nhacchuongvn") && !TextUtils.isEmpty(storageNCVN)){
            return storageNCVN;
        }

        if(!TextUtils.isEmpty(storageOrigin) && isSupportPath(path)){
            return storageOrigin;
        }

        storageStatus = "ByNormal";

        if(TextUtils.isEmpty(storage)){
            // A missing base is read from preferences, falling back to STORAGE_FAILED, and cached
            // in storage so later calls skip the lookup.
            storage = RingtonePreferences.getInstance().getString(RingtonePreferences.ReferenceKey.STORAGE_KEY, STORAGE_FAILED);
        }
        return storage;
    }

    public String getStorageStatus(){
        return storageStatus;
    }

    @Override
    public String toString(){
        try {
            // Gson writes the instance fields and leaves out the static patterns; if serialization
            // throws, the hand-built summary below is returned instead.
            Gson gson = new Gson();
            Type commonType = new TypeToken<URLBuilder>(){}.getType();
            return gson.toJson(this,commonType);
        }catch (Exception e){

        }
        return "{\n domain:"+server+",\n storage: "+storage+",\n langCountry: "+langCountry+",\n ANDROID_ID: "+MainApplication.ANDROID_ID+"\n}";
    }
    // support other url
    public AbsURL feedback(String content){
        return new FeedbackURL(content);
    }

    public AbsURL keywords(){
        return new SimpleToURL(keywordPattern);
    }

    public AbsURL moreApps(){
        return new SimpleToURL(moreAppPattern);
    }

    public AbsURL topnew(){
        return new SimpleToURL(topnewPattern);
    }

    public AbsURL topdown(){
        return new SimpleToURL(topdownPattern);
    }

    /**
     * Overrides url() to put advid first in the clickadvertis pattern, ahead of langCountry, the
     * device id and the token.
     */
    public AbsURL clickadvertis(final String advid){
        return new SimpleToURL(clickadvertis){
            @Override
            public String url() {
                URLBuilder instance = URLBuilder.getInstance();
                return instance.server + String.format(urlPattern,
                        advid, instance.langCountry,MainApplication.ANDROID_ID,Commons.getToken(null));
            }
        };
    }

    public String originStorage(){
        return new OriginStorageURL().url();
    }

    /**
     * Unlike the other URLs this adds no server base, device id or token; the pattern gets only
     * langCountry.
     */
    private class OriginStorageURL extends AbsURL{
        @Override
        public String url() {
            URLBuilder instance = URLBuilder.getInstance();
            return String.format(originStoragePattern, instance.langCountry);
        }
    }

    /**
     * Shared by the keyword, more-apps, top-new and top-download URLs, which differ only in their
     * pattern.
     */
    private class SimpleToURL extends AbsURL{
        public  String urlPattern;
        public SimpleToURL(String urlPattern) {
            this.urlPattern = urlPattern;
        }
        @Override
        public String url() {
            URLBuilder instance = URLBuilder.getInstance();
            return instance.server + String.format(urlPattern,
                    instance.langCountry,MainApplication.ANDROID_ID,Commons.getToken(null));
        }
    }
}
