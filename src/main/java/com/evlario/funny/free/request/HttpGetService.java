/*
 * Fetches remote JSON through HttpRequest and turns it into model lists with Gson, mostly mapping
 * failures to empty results instead of exceptions. Requests are built with URLBuilder, getSource
 * picks either the cached path or a direct server fetch, and the list methods read the data array
 * of the ObjectJson wrapper. The top-new, top-down and keyword lists live in static fields, filled
 * by the first call that finds them empty and dropped by clearCache, which HttpRequest.cleanCache
 * also triggers. If such a list stays empty and the active-server preference is set, bundled
 * defaults are returned but not stored.
 */
package com.evlario.funny.free.request;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.defaultdata.DefaultDataLoader;
import com.evlario.funny.free.model.App;
import com.evlario.funny.free.model.Notify;
import com.evlario.funny.free.model.ObjectJson;
import com.evlario.funny.free.model.OriginStorage;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.ringtone.apprater.request.HttpRequestApps;

public class HttpGetService {
    private static final String TAG =
        HttpGetService.class.getCanonicalName();
    /**
     * Filled by the synchronized accessors below; null or empty means the next call fetches again.
     */
    private static List<Ringtone> ringtoneTopNew;
    private static List<Ringtone> ringtoneTopDown;
    /**
     * Starts as an empty list rather than null, and getKeywords treats both the same way.
     */
    private static List<Ringtone> keywords = new ArrayList<>();
    /**
     * Kept until it is non-empty; clearCache leaves this list alone.
     */
    private static List<App> moreApps;

    /**
     * Uses the cached route, because showAlert true sends the request through HttpRequest.sendGet
     * and its response cache.
     */
    private static String getSource(AbsURL url) {
        return getSource(url, true);
    }
    /**
     * With showAlert true the response comes from HttpRequest's cache, and with false it comes
     * straight from the server. An exception on the first attempt leads to one direct retry, and a
     * second failure returns an empty string.
     */
    public static String getSource(AbsURL url, boolean showAlert) {
        try {
            String source;
            if (showAlert) {
                source = HttpRequest.sendGet(url.url());
            } else {
                source = HttpRequest.sendGetServer(url.url());
            }
            return source;
        } catch (Exception ex) {
            Commons.LOG(ex, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url());
            } catch (Exception exx) {
                Commons.LOG(exx, TAG, "Exception");
                return "";
            }
        }
    }
    /**
     * Follows the retry pattern of getSource but never uses the cache. It passes showAlert down so
     * that error reporting to Crashlytics can be switched off.
     */
    public static String getSourceWithLogging(AbsURL url, boolean showAlert) {
        try {
            return HttpRequest.sendGetServer(url.url(),showAlert);
        } catch (Exception ex) {
            Commons.LOG(ex, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url(),showAlert);
            } catch (Exception exx) {
                Commons.LOG(exx, TAG, "Exception");
                return "";
            }
        }
    }
    /**
     * Uses form encoding and then replaces '+' with '%20', so "hello world" becomes
     * "hello%20world". If encoding fails, the raw text is returned.
     */
    private static String urlEncoder(String content) {
        try {
            return URLEncoder.encode(content.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return content;
        }
    }
    public static List<Ringtone> searchRingtone(String key, int page) {
        return getRingtones(URLBuilder.getInstance().search().with(urlEncoder(key.trim())).page(page));
    }
    /**
     * Marks each parsed item as online. A null, empty or malformed response gives an empty list,
     * never null.
     */
    private static List<Ringtone> getRingtones(AbsURL url) {
        List<Ringtone> results = new ArrayList<Ringtone>();
        try {
            String source = getSource(url);
            if (source != null && !source.isEmpty()) {
                ObjectJson<Ringtone> resultsJson = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                for (Ringtone item : resultsJson.getData()) {
                    results.add(item.online(true));
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
        }

        return results;
    }
    /**
     * Synchronized so that concurrent callers share a single fetch. An empty fetch result is still
     * stored, so the next call tries again, while this call may return the bundled defaults.
     */
    public synchronized static List<Ringtone> topnewRingtone() {
        if (isEmptyList(ringtoneTopNew)) {
            ringtoneTopNew = getRingtones(URLBuilder.getInstance().topnew());
            if (isGetFromDefault(ringtoneTopNew)) {
                return DefaultDataLoader.loadDefaultRingtonesTopnew();
            }
        }
        return ringtoneTopNew;
    }
    /**
     * Caches and falls back exactly as topnewRingtone does, here for the top-down list.
     */
    public synchronized static List<Ringtone> topdownRingtone() {
        if (isEmptyList(ringtoneTopDown)) {
            ringtoneTopDown = getRingtones(URLBuilder.getInstance().topdown());
            if (isGetFromDefault(ringtoneTopDown)) {
                return DefaultDataLoader.loadDefaultRingtonesTopDown();
            }
        }

        return ringtoneTopDown;
    }
    /**
     * Not cached. It uses plain URLEncoder output, which encodes a space as '+', unlike
     * urlEncoder, and it does not mark items as online.
     */
    public static List<Ringtone> getSuggestion(String content, int maxResult) {
        List<Ringtone> results = new ArrayList<Ringtone>();
        try {
            String source = getSource(URLBuilder.getInstance().suggestion().
                    with(URLEncoder.encode(content.trim(), "UTF-8")).size(maxResult));
            if (source != null && source.length() > 0) {
                ObjectJson<Ringtone> resultsJson = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                results.addAll(resultsJson.getData());
            }

        } catch (Exception e) {
            Commons.LOG(e, "getSuggestion", "Exception");
        }
        return results;
    }
    /**
     * Asks for notifications between the stored first-open and last-open times, both defaulting to
     * now, and tells the server which ids were already sent. It then drops any returned notify
     * whose id is still in sentIds.
     */
    public static List<Notify> getNotifies(String dataSource, Set<String> sentIds) {
        List<Notify> results = new ArrayList<Notify>();
        try {
            String from = String.valueOf(RingtonePreferences.getInstance().getLong(ReferenceKey.FIRST_OPEN_TIME, System.currentTimeMillis()));
            String to = String.valueOf(RingtonePreferences.getInstance().getLong(ReferenceKey.LAST_OPEN_TIME, System.currentTimeMillis()));
            // Bypasses the response cache, and showAlert false keeps failures out of Crashlytics.
            String source = getSourceWithLogging(URLBuilder.getInstance().notifies().from(from).
                    to(to).type(dataSource).
                    sent(Commons.join(",", sentIds)).end(),false);
            if (source != null && source.length() > 0) {
                ObjectJson<Notify> data = new Gson().
                        fromJson(source, ObjectJson.getType(Notify.class));
                // If nothing has been sent yet, the filter is skipped and every item is kept.
                if(!sentIds.isEmpty()) {
                    for (Notify notify : data.getData()) {
                        if (sentIds.contains(notify.getId()))
                            continue;
                        results.add(notify);
                    }
                }else{
                    results.addAll(data.getData());
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getNotifies", "Exception");
        }
        return results;
    }
    /**
     * A non-empty cached list is returned at once. Otherwise a new list is stored in the field
     * before the fetch, so entries show up there as they are added.
     */
    public synchronized static List<Ringtone> getKeywords() {
        if(keywords != null && keywords.size() > 0){
            return keywords;
        }
        // The list being filled stays in this local even if clearCache drops the field meanwhile.
        List<Ringtone> keywords = HttpGetService.keywords = new ArrayList<>();
        String source = null;
        try {
            source = getSource(URLBuilder.getInstance().keywords());
            if (source != null && source.length() > 0) {
                ObjectJson<LinkedTreeMap> data = new Gson().
                        fromJson(source, ObjectJson.getType(LinkedTreeMap.class));
                if (data.getData().size() > 0) {
                    // Only the keyword field of the first record is read. A value such as "rock,
                    // pop" gives a trends header entry followed by "rock" and "pop", each trimmed.
                    String keyword = (String) data.getData().get(0).get("keyword");
                    keywords.add(Ringtone.newRingtone("", Commons.KEY_SEARCH_TRENDS, null));
                    String[] suggestions = keyword.split(",");
                    for (int i = 0; i < suggestions.length; i++) {
                        String name = suggestions[i].trim();
                        keywords.add(Ringtone.newRingtone("", name, ""));
                    }
                }
            }
            // The defaults are returned but not stored, so the field keeps its empty list and the
            // next call fetches again.
            if (keywords.isEmpty() && RingtonePreferences.getInstance().isActiveServer()) {
                return DefaultDataLoader.loadDefaultKeywords();
            }
        } catch (Exception e) {
            Commons.LOG(e, "getKeywords", "Exception");
        }
        return keywords;
    }
    /**
     * Returns the milliseconds taken to connect and read the whole body, or -1 on any failure,
     * including a timeout.
     */
    public static long timeToGetFile(String url) {


        long begin = -1;
        long timeUse = -1;
        HttpURLConnection urlConnection = null;
        try {
            //create the new connection
            begin = System.currentTimeMillis();
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            //set up some things on the connection
            urlConnection.setReadTimeout(1000);
            // With a 1 s read limit and a 2 s connect limit, a slow host is reported as -1 rather
            // than as a long time.
            urlConnection.setConnectTimeout(2000);
            urlConnection.connect();  // this will wait for the server to respond
            //log the response string, read through the same connection and its timeouts
            Commons.LOG(url+" status: "+Commons.getString(urlConnection.getInputStream()));

            timeUse = System.currentTimeMillis() - begin;
        } catch (Exception ex) {
            Commons.LOG(ex,"timeToGetFile");
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();    // free system resources
        }

        return timeUse;
    }
    /**
     * Fire-and-forget: the reply is ignored, and showAlert false sends the request straight to the
     * server, skipping the cache.
     */
    public static void sendFeedback(String content) {
        getSource( URLBuilder.getInstance().feedback(urlEncoder(content)),false);
    }
    /**
     * Fetched once with no fallback data. A new list is assigned before the request, so a failed
     * fetch leaves it empty and the next call retries. The same raw JSON is also handed to
     * HttpRequestApps.getListModel.
     */
    public synchronized static List<App> getMoreApps() {
        try {
            if (moreApps == null || moreApps.size() == 0) {
                moreApps = new ArrayList<App>();
                String source =HttpRequest.sendGetServer(URLBuilder.getInstance().moreApps().url());

                if (source != null && source.length() > 0) {
                    ObjectJson<App> data = new Gson().
                            fromJson(source, ObjectJson.getType(App.class));
                    moreApps.addAll(data.getData());
                    HttpRequestApps.getListModel(source);
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getMoreApps", "Exception: " + URLBuilder.getInstance().moreApps().url());
        }
        return moreApps;
    }
    /**
     * Not cached. It returns null when the response is empty or cannot be parsed, so callers must
     * check for null.
     */
    public static OriginStorage getOriginStorage() {
        try {
            String source = HttpRequest.sendGetServer(URLBuilder.getInstance().originStorage(),false);
            if (source != null && source.length() > 0) {
                return new Gson().fromJson(source, OriginStorage.getType());
            }
        } catch (Exception e) {
            Commons.LOG(e, "getOriginStorage");
        }

        return null;
    }
    /**
     * Resets the three ringtone caches, and the accessors treat null as empty and refetch on their
     * next call.
     */
    public static void clearCache() {
        keywords = null;
        ringtoneTopDown = null;
        ringtoneTopNew = null;
    }

    private static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * True only when the fetch produced nothing and the active-server preference is set. Otherwise
     * the empty list is returned as it is.
     */
    private static boolean isGetFromDefault(List<?> list) {
        return isEmptyList(list) && RingtonePreferences.getInstance().isActiveServer();
    }

    @SuppressWarnings("unused")
    private static List<Ringtone> makeClone(List<Ringtone> list) {
        return new ArrayList<Ringtone>(list);
    }
}
