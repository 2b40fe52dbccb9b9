/*
 * Performs the app's HTTP GETs: it opens connections with a custom user agent and gzip support,
 * reads bodies into strings, and reports failure as an empty string or a null stream. sendGet goes
 * through a small in-memory response cache keyed by URL hash. sendGetServer first rejects empty
 * and loopback URLs, checks connectivity and then always goes to the network. The private
 * sendGetInputStream does the work: it retries storage and REST URLs once against
 * URLBuilder.STORAGE_FAILED and reports errors to Crashlytics when showAlert is set. Repeated
 * socket errors feed InternetMonitor, which may show a toast.
 */
package com.evlario.funny.free.request;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.R;
import com.evlario.funny.free.RingtoneException;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpRequest {
    private static final String USER_AGENT = "TPcom/3.0 ";
    /**
     * When the cache holds more than this many entries, it is pruned on the next insert.
     */
    private static final int CACHE_SIZE=20;
    /**
     * SparseArray keeps its entries sorted by key, so pruning removes the lowest hash values, not
     * the oldest entries.
     */
    private static final SparseArray<String> cacheData =  new SparseArray<>();

    static {
        // to handle redirecting
        HttpURLConnection.setFollowRedirects(true);
    }

    /**
     * Any URL that matches an earlier one once mobileid and the server prefix are ignored gets the
     * stored body back without a new request.
     */
    public static String sendGet(String url) {
        return getCache(url);
    }
    /**
     * Returns an empty string for an empty or local URL, when offline, or on any error. The stream
     * is read in full before the connection is closed.
     */
    public static String sendGetServer(String url){
        if(TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return "";
        if(!InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext()))
            return "";
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            //create the new connection
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = sendGetInputStream(url, urlConnection, true);
            if(input != null) {
                response = Commons.getString(input);
            }else{
                response = "";
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "error:");
        }finally {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return response;

    }
    /**
     * Behaves like the one-argument form but passes showAlert on, so with false no failure goes to
     * Crashlytics.
     */
    public static String sendGetServer(String url,boolean showAlert){
        if(TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return "";
        if(!InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext()))
            return "";
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            //create the new connection
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = sendGetInputStream(url, urlConnection,showAlert);
            if(input != null) {
                response = Commons.getString(input);
            }else{
                response = "";
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "error:");
        }finally {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return response;
    }
    /**
     * Returns null for an empty or local URL or when offline. Otherwise it returns the raw or
     * gunzipped body stream, which the caller must read and close.
     */
    public static InputStream sendGetInputStream(String url) throws Exception{
        if(TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return null;
        if(!InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext()))
            return null;
        return sendGetInputStream(url,null,true);
    }
    private static InputStream sendGetInputStream(String url,HttpURLConnection urlConnection,boolean showAlert) throws Exception{
        return sendGetInputStream(url,urlConnection,true,showAlert);
    }
    // canRetry: short timeout for API calls and one retry against the fallback storage on failure
    private static InputStream sendGetInputStream(String url,HttpURLConnection urlConnection,boolean canRetry,boolean showAlert) throws Exception{
        if(TextUtils.isEmpty(url) || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return null;
        // Any URL containing "mp3" counts as a file download: it gets the long timeout and can use
        // the storage retry.
        boolean isDowloadMp3 = url.contains("mp3");
        try {
            //create the new connection
            if(urlConnection == null)
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Downloads and retry attempts get 60 s, and a first-try API call gets 15 s. Only the
            // connect timeout is set.
            int timeout = isDowloadMp3 ||!canRetry?60*1000:15*1000;
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", USER_AGENT + System.getProperty("http.agent"));
            // Because gzip is requested, the body has to be unwrapped when the server reports it;
            // any other encoding is returned raw.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");

            urlConnection.setConnectTimeout(timeout);
            urlConnection.connect();
            try {
                String encoding = urlConnection.getContentEncoding();
                if(encoding != null && encoding.contains("gzip")) {
                    return new GZIPInputStream(urlConnection.getInputStream());
                }

            }catch (Exception e){
                // A failure while wrapping gzip is only reported, and the code then falls through
                // to return the plain stream.
                if(showAlert) {
                    Crashlytics.logException(new RingtoneException("sendGetInputStream error: " + url + " | \n", e));
                }
            }

            return urlConnection.getInputStream();
        } catch (Exception ex) {
            // valueOf turns a null message into "null", so the contains checks below cannot throw.
            String msgError = String.valueOf(ex.getMessage());
            // Socket-level failures count toward the monitor and return null with no retry and no
            // report.
            if(ex instanceof SocketException || msgError.contains("Network is unreachable")){
                InternetMonitor.getInstance().counter();
                return null;
            }
            // Only a first attempt at a download or REST call gets a second try. The retry passes
            // canRetry false, so it cannot recurse again.
            if(canRetry && (isDowloadMp3 ||url.contains("/rest/"))) {

                // A DNS failure is counted toward the monitor before the retry.
                if(msgError.contains("No address associated")){
                    InternetMonitor.getInstance().counter();
                }
                if(urlConnection!=null) {
                    try {
                        urlConnection.disconnect();
                    }catch (Exception ee){
                        Commons.LOG(ee, "error:");
                    }

                }
                if(!TextUtils.isEmpty(url)){
                    String storagePattern =   "(http.*)/ringstorage/";
                    String newURL = url.replaceFirst(storagePattern, URLBuilder.STORAGE_FAILED);
                    return sendGetInputStream(newURL,null,false,showAlert);
                }
            }
            // Failures are reported only when showAlert is set, and only for downloads or REST
            // URLs.
            if(showAlert) {
                if (isDowloadMp3) {
                    Crashlytics.logException(new RingtoneException("Download mp3 error: " + url+" | \n", ex));
                }
                if(url.contains("/rest/")){
                    Crashlytics.logException(new RingtoneException("Load data from API error: " + url+" | \n", ex));
                }
            }
            Commons.LOG(ex, "error:");
        }
        return null;
    }
    private static String getCache(String url){
        // The key is the URL cut before "mobileid=" with the server prefix removed, then hashed.
        // So ".../rest/a?mobileid=9" and ".../rest/a?mobileid=7" share one entry.
        String cacheUrl = url.indexOf("mobileid=")>0?url.substring(0,url.indexOf("mobileid=")):url;
        Integer key = cacheUrl.replace(URLBuilder.getInstance().getServer(), "").hashCode();
        // Callers run on several threads: the cache is touched only while holding its lock, and
        // the fetch itself runs outside it.
        synchronized (cacheData) {
            // An empty placeholder marks a fetch in progress, so a caller arriving meanwhile gets
            // "" instead of starting a second fetch.
            if(cacheData.indexOfKey(key)>=0){
                return cacheData.get(key);
            }
            // With CACHE_SIZE 20, pruning starts at 21 entries and drops the first 10 in key
            // order. Older platforms without removeAtRange clear everything instead.
            if(cacheData.size()>CACHE_SIZE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    cacheData.removeAtRange(0, CACHE_SIZE/2);
                }else{
                    cacheData.clear();
                }
            }
            cacheData.put(key,"");
        }
        String result = sendGetServer(url);
        synchronized (cacheData) {
            // Empty results are removed rather than cached, so the next call goes to the network
            // again.
            if(result==null || result.isEmpty()){
                cacheData.remove(key);
            } else {
                cacheData.put(key, result);
            }
        }
        return result;
    }
    /**
     * Clears this cache and the list caches in HttpGetService, then requests a garbage collection.
     */
    public static void cleanCache(){
        synchronized (cacheData) {
            cacheData.clear();
        }
        HttpGetService.clearCache();
        System.gc();
    }
    /**
     * Counts network failures in a window that restarts once two minutes have passed since the
     * last reset. The tenth failure inside one window shows a toast and resets the count.
     */
    private static class InternetMonitor {
        private static InternetMonitor instance;

        int count = 0;
        long time = 0;

        private InternetMonitor() {
            time = System.currentTimeMillis();
            count = 0;
        }

        public static InternetMonitor getInstance() {
            if (instance == null) {
                instance = new InternetMonitor();
            }
            return instance;
        }
        /**
         * For example, a failure 121 s after the last reset starts the count again at 1 instead of
         * adding to the old total.
         */
        public void counter() {
            if(System.currentTimeMillis()-time>120000){
                time = System.currentTimeMillis();
                count = 0;
            }
            count++;
            if (count == 10) {
                time = System.currentTimeMillis();
                count = 0;
                // Posted to the main looper so the toast can be shown whichever thread reported
                // the failure.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getInstance().getApplicationContext(),R.string.msg_toast_checking_network, Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }
}
