/*
 * Static helpers and shared state for a ringtone app: logging entry points, server address setup,
 * request token building, cached ringtone lists, mp3 file copying, and picking the fastest storage
 * and API hosts. initPrivateKey fills the URLBuilder addresses, and processBestStorage and the
 * remote-config callback later overwrite some of them, so the setup call must come first. The
 * ringtone lists live in static fields that are filled lazily from RingtonePreferences or a
 * bundled asset. destroyData or a newly applied remote config empties them again.
 * processBestStorage and the remote-config apply step run on their own threads and write shared
 * static fields from there.
 */
package com.evlario.funny.free.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.R;
import com.evlario.funny.free.listener.RingActionListener;
import com.evlario.funny.free.model.CommonInfo;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.HttpRequest;
import com.evlario.funny.free.request.URLBuilder;
import com.evlario.funny.free.ringenum.SET_TYPE;
import com.evlario.funny.free.service.NotificationJobService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Commons {
    public static final int PopularFrag = 0;
    public static final int NewRingtoneFrag = 1;
    public static final int DownloadFrag = 2;
    public static final int MyDownloadFrag = 3;
    public static final String FRAGMENT_INDEX_KEY = "fragmentId";
    public static final String UpdateDownloadList = "UpdateDownload";
    public static final String CLOSE_DETAIL_INTENT = "CloseDetailActivity";
    public static final String RESET_CONFIRM = "confirmResetRingtone";
    public static final String KEY_SEARCH_TRENDS = "search_trends";
    public static final String UpdateMoreAppMSG = "UpdateMoreAppMSG";
    public static String TOPNEWKEY = "topnew";
    public static String TOPDOWNKEY = "topdown";
    /**
     * Lazily filled cache behind dataDefault; null means not yet loaded, and destroyData or a
     * newly applied remote config set it back to null.
     */
    public static List<Ringtone> defaultRingtones;
    /**
     * Cache of the bundled asset list behind dataDefaultOffline; it is reloaded whenever it is
     * null or empty.
     */
    public static List<Ringtone> defaultOfflineRingtones;
    /**
     * Cache behind dataDownloaded, held in descending index order; it is built once and stays
     * until destroyData clears it.
     */
    public static List<Ringtone> listDownloads;
    /**
     * Read by processBestStorage, which returns without doing anything while this is null.
     */
    public static CommonInfo commonInfo;

    /**
     * Starts at 1 and returns to 1 on resetPlayCounter; upPlayCounter adds one each call with no
     * upper bound.
     */
    private static int playCounter = 1;

    public static int getPlayCounter() {
        return playCounter;
    }

    public static void resetPlayCounter() {
        playCounter = 1;
    }

    public static void upPlayCounter() {
        playCounter++;
    }


    /**
     * Maps the messages onto tag and text: one message becomes the text with an empty tag, two
     * become tag then text, anything past the second is dropped, and none gives an empty tag with
     * the text "Error: ".
     */
    public static void LOG(Throwable ex, String... messages) {
        if (messages != null && messages.length > 0) {
            if (messages.length == 1) {
                LOG("", messages[0], ex);
            } else if (messages.length > 1) {
                LOG(messages[0], messages[1], ex);
            }
        } else {
            LOG("", "Error: ", ex);
        }
    }

    /**
     * Forwards with a null Throwable; since messages is a String array, the call resolves to the
     * Throwable-first overload, not back to this one.
     */
    public static void LOG(String... messages) {
        LOG(null, messages);
    }

    /**
     * Turns each object into text with String.valueOf, so a null element becomes "null", then
     * hands the array to the String overload.
     */
    public static void LOG(Object... messages) {
        List<String> lsMsg = new ArrayList<String>();
        for (Object msg : messages) {
            lsMsg.add(String.valueOf(msg));
        }
        LOG(lsMsg.toArray(new String[lsMsg.size()]));
    }

    /**
     * Every other LOG overload ends here, and the body is empty, so logging through this class
     * produces no output.
     */
    public static void LOG(String tag, String msg, Throwable thr) {
    }

    /**
     * Closes the given stream after reading one line from it, then assigns the URLBuilder
     * addresses and request patterns. Most pattern fields start without a scheme, so the host
     * override below leaves them as they are, while originStoragePattern is a full address and is
     * rewritten.
     */
    public static void initPrivateKey(InputStream privateFileInput) {
        if (privateFileInput != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(privateFileInput));
            try {
                br.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    privateFileInput.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }
        URLBuilder.urlCountry = "https://ipinfo.io/country";
        URLBuilder.urlServerInfo ="https://storage.example/configs/app_data.json";
        URLBuilder.urlServerInfo2 ="https://config.example/configs/app_data.json";
        URLBuilder.urlDefaultInfo ="https://storage.example/default/app_data.json";
        URLBuilder.DEFAULT_SERVER = "http://api.example/minringtone/rest/";
        URLBuilder.SERVER_FAILED = "http://203.0.113.10/ringtonegz/rest/";
        URLBuilder.DEFAULT_SERVER_NTF = "http://notify.example/notification/rest/";
        URLBuilder.DEFAULT_STORAGE = "http://files.example/";
        URLBuilder.STORAGE_CONF1 = "http://203.0.113.11/ringstorage/";
        URLBuilder.STORAGE_CONF2 = "http://203.0.113.12/ringstorage/";
        // STORAGE_FAILED starts as the same string as STORAGE_CONF1; processBestStorage later
        // moves both together.
        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
        URLBuilder.pattern = "%s?q=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.keywordPattern = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.notifyPattern = "notifies?lang=%s&os=android&firstopen=%s&lastopen=%s&type=%s&sentid=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.downloadPattern = "download/%s?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.topdownPattern = "ringtopdown?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.topnewPattern = "ringtopnew?lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.moreAppPattern = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid=YOUR_MORE_APPS_ID";

        URLBuilder.clickadvertis = "clickadvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.feedbackPattern = "feedback?content=%s&lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.requestRingtone = "requirering?type=%s&title=%s&singer=%s&email=%s&lang=%s&mobileid=%s&token=%s&appid=" + "YOUR_APP_ID";
        URLBuilder.originStoragePattern = "http://origin.example/originstorage/get-storage.php?lang=%s&appid=" + "YOUR_APP_ID";
        // The system property ringtone.host (e.g. http://127.0.0.2:8765) points every address
        // above at another host, with the paths kept.
        String host = System.getProperty("ringtone.host");
        // isEmpty treats a blank property as unset, so only a non-blank value rewrites the
        // addresses.
        if (!isEmpty(host)) {
            URLBuilder.urlCountry = onHost(host, URLBuilder.urlCountry);
            URLBuilder.urlServerInfo = onHost(host, URLBuilder.urlServerInfo);
            URLBuilder.urlServerInfo2 = onHost(host, URLBuilder.urlServerInfo2);
            URLBuilder.urlDefaultInfo = onHost(host, URLBuilder.urlDefaultInfo);
            URLBuilder.DEFAULT_SERVER = onHost(host, URLBuilder.DEFAULT_SERVER);
            URLBuilder.SERVER_FAILED = onHost(host, URLBuilder.SERVER_FAILED);
            URLBuilder.DEFAULT_SERVER_NTF = onHost(host, URLBuilder.DEFAULT_SERVER_NTF);
            URLBuilder.DEFAULT_STORAGE = onHost(host, URLBuilder.DEFAULT_STORAGE);
            URLBuilder.STORAGE_CONF1 = onHost(host, URLBuilder.STORAGE_CONF1);
            URLBuilder.STORAGE_CONF2 = onHost(host, URLBuilder.STORAGE_CONF2);
            // Reassigned after STORAGE_CONF1 is rewritten so it carries the new host too; the
            // earlier copy still holds the old one.
            URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
            URLBuilder.originStoragePattern = onHost(host, URLBuilder.originStoragePattern);
        }
    }

    private static String onHost(String host, String url) {
        return url.replaceFirst("^[a-z]+://[^/]+", host);
    }

    /**
     * Lowercase two-letter codes with a comma on each side, so a lookup for ",xx," only matches a
     * whole code; getServers uses this list to choose the EU entry.
     */
    private static final String EU_REGION = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,kr,ja,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";
    /**
     * Same comma-wrapped format as EU_REGION; getServers uses it to choose the ASI entry.
     */
    private static final String ASIA_REGION = ",af,am,az,bh,bd,bt,bn,kh,cn,cx,cc,io,ge,hk,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tw,tj,th,tr,tm,ae,vn,";
    private static final String DATA_FILE = "infodata.json";
    private static final String DIR_FILES = "mp3files";
    /**
     * The local part may hold a plus sign only before its first dot, and the domain must end in a
     * dot followed by two or more letters, so a bare host name after the at sign is rejected.
     */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * Builds a request token from the current UTC day, hour and minute, a random five-digit number
     * and a check digit; a given stream is closed first. Example: day 5 at 09:07 gives "050907",
     * parsed as 50907, plus 112233 is 163140; with random 12345 and 12345 % 9 = 6 the token is
     * "163140123456".
     */
    public static String getToken(InputStream privateFileInput) {
        if (privateFileInput != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(privateFileInput));
            try {
                br.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    privateFileInput.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }

        int rand = randInt(10000, 99999);
        Calendar cal = getGreenwichMeanTime();
        String dayPlus = String.valueOf(padDigits(cal.get(Calendar.DAY_OF_MONTH), 2)
                + padDigits(cal.get(Calendar.HOUR_OF_DAY), 2) + padDigits(cal.get(Calendar.MINUTE), 2));
        // Parsing drops the day's leading zero, but the sum with 112233 still always has six
        // digits, from 122233 (day 1, 00:00) to 424592 (day 31, 23:59).
        int number = Integer.parseInt(dayPlus);
        // rand % 9 adds one digit from 0 to 8, so every token has 6 + 5 + 1 = 12 digits.
        return String.valueOf(number + 112233) + String.valueOf(rand) + (rand % 9);
    }

    /**
     * Adds a single leading zero when the number has fewer digits than length; with length 2 and
     * values 0 to 59 this always yields two digits, e.g. 7 becomes "07".
     */
    private static String padDigits(int number, int length) {
        if (String.valueOf(number).length() < length) {
            return "0" + String.valueOf(number);
        }
        return String.valueOf(number);
    }

    /**
     * A new Random each call; with min 10000 and max 99999 the range size is 90000, so results run
     * from 10000 to 99999 inclusive.
     */
    private static int randInt(int min, int max) {
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Whitespace-only text counts as empty, unlike TextUtils.isEmpty used in writeMp3file.
     */
    public static boolean isEmpty(final String aString) {
        return aString == null || aString.trim().isEmpty();
    }

    /**
     * Asks ActivityManager for running services with no practical limit and compares fully
     * qualified class names, so a same-named class in another package does not match.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a Calendar whose fields read as UTC wall-clock time: the local zone and DST offset
     * are subtracted from the instant while the calendar keeps its local zone. Example: at UTC+2
     * with no DST, 14:00 local is shifted back 7,200,000 ms so HOUR_OF_DAY reads 12.
     */
    private static Calendar getGreenwichMeanTime() {

        // Treat the current time as GMT
        // get an instance
        Calendar calendar = GregorianCalendar.getInstance();

        // we want errors not leniency, throwing an exception makes it pretty obvious
        calendar.setLenient(false);

        // get the offset (including daylight savings)
        int offset = calendar.get(Calendar.ZONE_OFFSET) +

                calendar.get(Calendar.DST_OFFSET);

        // set to GMT
        calendar.setTimeInMillis(System.currentTimeMillis() - offset);
        return calendar;
    }

    /**
     * Returns the online default list when the server is active, parsed from the preference string
     * set and sorted by ascending index, or the bundled offline list when that yields nothing. The
     * set's toString gives "[a, b]", which parses as a JSON array when each stored entry is one
     * JSON object.
     */
    public static List<Ringtone> dataDefault(Context applicationContext) {
        if (defaultRingtones == null) {
            if (RingtonePreferences.getInstance().isActiveServer()) {
                try {
                    defaultRingtones = Commons.stringToItems(RingtonePreferences.getInstance()
                            .getStringSet(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_CACHE_DATA).toString(), null,
                            Ringtone.getListType());
                    // Any failure in parsing or sorting leaves an empty list here, which the check
                    // below swaps for offline data.
                    Collections.sort(defaultRingtones, new ComparatorRingtone(true));
                } catch (Exception e) {
                    Commons.LOG(e, "load default online error: ");
                    defaultRingtones = new ArrayList<Ringtone>();
                }
            } else {
                defaultRingtones = new ArrayList<Ringtone>();
            }
        }
        // Also reached when the cached list is empty, so an empty result falls back to the offline
        // source on each call; once replaced, the offline list stays cached here until cleared.
        if (defaultRingtones == null || defaultRingtones.size() == 0) {
            defaultRingtones = dataDefaultOffline(applicationContext);
        }
        return defaultRingtones;
    }

    /**
     * Reads the whole infodata.json asset and parses it as a ringtone list; an empty result is not
     * treated as final, so the asset is read again on the next call.
     */
    public static List<Ringtone> dataDefaultOffline(Context applicationContext) {
        if (defaultOfflineRingtones == null || defaultOfflineRingtones.isEmpty()) {
            try {
                String json = getString(applicationContext.getAssets().open(DATA_FILE));
                defaultOfflineRingtones = Commons.stringToItems(json, null, Ringtone.getListType());
            } catch (IOException e) {
                Commons.LOG(e, "IOException");
                defaultOfflineRingtones = new ArrayList<Ringtone>();
            }
        }
        return defaultOfflineRingtones;
    }

    /**
     * Joins all lines with a newline after each, including the last, and always closes the stream;
     * an IOException mid-read returns the text read so far.
     */
    public static String getString(InputStream fis) {
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String str;
        StringBuilder allText = new StringBuilder();
        try {
            while ((str = br.readLine()) != null) {
                allText.append(str + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return allText.toString();
    }

    /**
     * Derives a file name from the last path segment of the ring's URL: cut at the first ".mp3"
     * (case-sensitive, before lowercasing), drop "music" and spaces, lowercase, then prefix by
     * type. Example: "a/b/musicHappy Day.mp3" for ALARM gives "alm_happyday.mp3". The same URL and
     * type always give the same name.
     */
    private static String buildName(Ringtone ring, SET_TYPE setType) {
        String url = ring.getUrl();
        String shortName = url;
        if (url.indexOf("/") >= 0) {
            shortName = url.substring(url.lastIndexOf("/") + 1);
        }
        // > 0 rather than >= 0, so a name that starts with ".mp3" is kept whole.
        if (shortName.indexOf(".mp3") > 0) {
            shortName = shortName.substring(0, shortName.indexOf(".mp3"));
        }
        shortName = shortName.replace("music", "");
        shortName = shortName.replace(" ", "");
        shortName = shortName.toLowerCase();
        shortName = getShortName(setType) + "_" + shortName + ".mp3";
        return shortName;
    }

    /**
     * Any value other than the three checked, null included, gives "ring".
     */
    private static String getShortName(SET_TYPE setType) {
        if (setType == SET_TYPE.ALARM) {
            return "alm";
        } else if (setType == SET_TYPE.NOTIFICATION) {
            return "ntf";
        } else if (setType == SET_TYPE.DOWNLOAD) {
            return "down";
        } else {
            return "ring";
        }
    }

    /**
     * Uses external storage under the type's folder when write permission is granted and storage
     * is mounted, otherwise the app cache under mp3files. Because buildName is stable, a second
     * call for the same ring and type returns the file already written.
     */
    public static File copyRing(Context context, Ringtone ring, SET_TYPE setType) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        File file = null;
        if (hasPermission && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = buildPath(Environment.getExternalStorageDirectory(), setType.getFolder());
        } else {
            //save to cache folder
            file = buildPath(context.getCacheDir(), DIR_FILES, setType.getFolder());
        }

        return writeMp3file(ring, file, buildName(ring, setType));
    }

    /**
     * Returns an existing file at once without checking its size or content. Otherwise it creates
     * the file, fills it from the ring's local file or a download, and returns it; any failure
     * deletes the partial file and returns null.
     */
    public static File writeMp3file(Ringtone ring, File baseFolder, String shortName) {
        try {
            File ringFile = new File(baseFolder, shortName);
            if (ringFile.exists()) {
                return ringFile;
            }
            ringFile.createNewFile();
            InputStream is = null;
            // A stored local copy is preferred over any network request.
            if (!TextUtils.isEmpty(ring.getFile())) {
                File file = new File(ring.getFile());
                if (file.exists()) {
                    is = new FileInputStream(file);
                }
            }
            if (is == null) {
                // A URL without an http prefix is taken as relative to STORAGE_FAILED and gets the
                // error=storage query added.
                String path = URLBuilder.getInstance().download().with(ring.getUrl()).url();
                if (!path.startsWith("http")) {
                    path = URLBuilder.STORAGE_FAILED + path + "?error=storage";
                }
                is = HttpRequest.sendGetInputStream(path);
            }
            if (is != null) {
                // Both streams are closed when the block ends, even when reading or writing
                // throws, which then reaches the catch below and removes the file.
                try (InputStream in = is; OutputStream os = new FileOutputStream(ringFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    //read from is to buffer
                    while ((bytesRead = in.read(buffer)) > 0) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                }

                // A fresh File object for the same path as ringFile.
                return new File(baseFolder, shortName);
            }
            // No source: the empty file is removed so a later call does not return it as complete.
            ringFile.delete();

        } catch (Exception ex) {
            Commons.LOG(ex, Commons.class.getName(), "Error save " + ring.toString());
            File ringFile = new File(baseFolder, shortName);
            if (ringFile.exists()) {
                ringFile.delete();
            }
        }
        return null;
    }


    /**
     * Walks the path segments below base, creating each missing folder, and returns the last one;
     * with no segments it returns base after creating it if missing. A null base with at least one
     * segment gives null. Example: buildPath(cache, "mp3files", "x") yields cache/mp3files/x.
     */
    public static File buildPath(File base, String... paths) {
        File file = base;
        for (String path : paths) {
            if (file == null) return null;
            File tmp = new File(file, path);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            file = tmp;
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Skips String tokens that are empty or only whitespace and puts the delimiter only between
     * kept tokens; other objects are added by toString. Example: "," with "a", " ", "b" gives
     * "a,b".
     */
    public static String join(CharSequence delimiter, Iterable<?> tokens) {
        StringBuilder result = new StringBuilder();
        for (Object token : tokens) {
            boolean emptyString = false;
            if (token instanceof String) {
                emptyString = ((String) token).trim().isEmpty();
            }

            if (!emptyString) {
                if (result.length() > 0) {
                    result.append(delimiter);
                }
                result.append(token.toString());
            }
        }

        return result.toString();
    }

    /**
     * Parses sources with Gson into listType; when key is given, sources must be a JSON object and
     * only its array under key is parsed. Null or empty sources, or any parse error, give an empty
     * list.
     */
    public static <T> List<T> stringToItems(String sources, String key, Type listType) {
        List<T> lsData = new ArrayList<T>();
        if (sources != null && !sources.isEmpty()) {
            try {
                String jsonString = sources;
                if (key != null && !key.isEmpty()) {
                    jsonString = new JSONObject(sources).getJSONArray(key).toString();
                }
                Gson gson = new Gson();
                lsData = gson.fromJson(jsonString, listType);

            } catch (Exception ex) {
                Commons.LOG(ex, Commons.class.getName(), "Exception");
            }
        }
        return lsData;
    }

    /**
     * Builds the downloaded list once: parses the stored set, sorts by ascending index, keeps the
     * first entry per id whose file still exists, renumbers kept entries from 1, and returns them
     * highest index first. Example: stored indexes 1, 2, 3 with the file for 2 gone give kept
     * entries renumbered 1 and 2, returned as [2, 1].
     */
    public static List<Ringtone> dataDownloaded() {
        if (listDownloads == null) {
            // The lock serializes the build so two threads never parse and rewrite the preference
            // set at the same moment.
            synchronized (Commons.class) {

                RingtonePreferences preferences = RingtonePreferences.getInstance();
                Set<String> set = preferences.getStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA);
                // An empty set caches an empty list and returns before any parsing.
                if (set.isEmpty()) {
                    listDownloads = new ArrayList<Ringtone>();
                    return listDownloads;
                }

                List<Ringtone> result = new ArrayList<Ringtone>();
                List<Ringtone> lstData = Commons.stringToItems(set.toString(), null, Ringtone.getListType());
                // Ascending order here decides which duplicate id is kept: the one with the lowest
                // stored index.
                Collections.sort(lstData, new ComparatorRingtone(true));
                int index = 1;
                Set<String> ids = new HashSet<String>();
                for (Ringtone item : lstData) {
                    String filePath = item.getFile();
                    if (!ids.contains(item.getId()) && new File(filePath).exists()) {
                        // setIndex returns the ring, so the renumbered item is added directly.
                        result.add(item.setIndex(index));
                        ids.add(item.getId());
                        index++;
                    }
                }

                // Sizes differ only when a duplicate or a missing file was dropped; then the
                // preference set is rewritten from the kept rings' toString form.
                if (result.size() != lstData.size()) {
                    Set<String> datasSave = new HashSet<String>();
                    for (Ringtone ring : result) {
                        datasSave.add(ring.toString());
                    }
                    preferences.putStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA, datasSave);
                }

                Collections.sort(result, new ComparatorRingtone(false));
                listDownloads = result;
            }
        }
        return listDownloads;
    }


    /**
     * Removes the MediaStore row for this path first, then the file. The listener runs only when
     * the file was deleted or was already absent, and an IOException from it is logged, not
     * thrown.
     */
    public static void deleteRing(Context context, String pathMp3, RingActionListener actionListener) {
        boolean deleted = false;
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(pathMp3);
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{pathMp3});

        File file = new File(pathMp3);
        if (file.exists()) {
            if (file.delete()) {
                deleted = true;
            }
        } else {
            deleted = true;
        }
        if (actionListener != null && deleted) {
            try {
                actionListener.onCompleted();
            } catch (IOException e) {
                Commons.LOG(e, "Delete Ringtone failed.");
            }
        }
    }

    /**
     * Marks each ring found among downloads (by indexOf, so by Ringtone equals) as offline and
     * points it at the downloaded file. The loop stops at the first item whose isRingtone() is
     * false, leaving every later item unchanged.
     */
    public static void checkDownloadedRing(List<Ringtone> mData) {
        List<Ringtone> downloads = dataDownloaded();
        for (Ringtone ring : mData) {
            if (!ring.isRingtone()) {
                return;
            } else {
                int index = downloads.indexOf(ring);
                if (index >= 0) {
                    ring.online(false)
                            .file(downloads.get(index).getFile());
                }
            }
        }
    }


    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id comes from MainApplication, so notifications posted with that id land
            // in this channel.
            NotificationChannel channel = new NotificationChannel(MainApplication.NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Schedules NotificationJobService with job id 0, so a new call replaces any pending job with
     * that id; it may run from delaySeconds after scheduling and must run within another 60
     * seconds. Example: 30 gives a minimum latency of 30,000 ms and a deadline of 90,000 ms.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, long delaySeconds) {
        ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setMinimumLatency(delaySeconds * 1000);
        long endLatency = delaySeconds + 60;
        builder.setOverrideDeadline(endLatency * 1000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Fetches only when no fetch has happened yet or the last one failed, and the completion
     * listener is tied to the activity. On success it activates the values and reads the key built
     * by getFirebaseRemoteKey from "configs".
     */
    public static void loadFirebaseRemoteConfig(final Activity activity) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET ||
                firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE) {
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            firebaseRemoteConfig.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        firebaseRemoteConfig.activateFetched();
                        String value = firebaseRemoteConfig.getString(getFirebaseRemoteKey(activity.getApplicationContext(),
                                "configs"));
                        // The config is applied only when it holds no "&quot;" entities and the
                        // saved server contains "min".
                        if (!value.contains("&quot;") && RingtonePreferences.getInstance()
                                .getServer().contains("min")) {
                            // The config is saved inside the callback, while the follow-up work
                            // runs on a new thread; clearing defaultRingtones there makes the next
                            // dataDefault call reparse the stored data.
                            final MainApplication application = (MainApplication) activity.getApplication();
                            final CommonInfo commonInfo = MainApplication.saveConfiguration(value);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    MainApplication.processAfterSaveConfig(application, commonInfo);
                                    Commons.defaultRingtones = null;
                                    HttpGetService.clearCache();
                                }
                            }).start();

                        }
                    }
                }
            });
        }
    }

    private static final String ASI = "ASI";
    private static final String OT = "OT";
    private static final String EU = "EU";

    /**
     * Reads text shaped like KEY:host,host;KEY:host. Lookup order: the country's own key, then the
     * EU entry for codes in EU_REGION, then ASI for codes in ASIA_REGION, then OT; if OT is
     * missing too the result is empty. Example: with "VN:a,b;ASI:c;OT:d", "vn" gives [a, b], "th"
     * gives [c] and "br" gives [d].
     */
    private static List<String> getServers(String country, String text) {
        // Only a whole key at the start of an entry matches, so "AS" does not match "ASI:".
        int index = (";" + text).indexOf(";" + country.toUpperCase() + ":");
        if (index >= 0) {
            int indexEnd = text.indexOf(";", index + 2);
            // index + 3 skips a two-letter key and its colon; with no ';' after the entry it runs
            // to the end of text.
            return Arrays.asList(text.substring(index + 3, indexEnd > 0 ? indexEnd : text.length()).split(","));
        }
        String countryKey = ",".concat(country.toLowerCase()).concat(",");
        if (EU_REGION.contains(countryKey)) {
            index = text.indexOf(EU);
            if (index >= 0) {
                int indexEnd = text.indexOf(";", index + 2);
                return Arrays.asList(text.substring(index + 3, indexEnd > 0 ? indexEnd : text.length()).split(","));
            }
        }
        if (ASIA_REGION.contains(countryKey)) {
            index = text.indexOf(ASI);
            if (index >= 0) {
                int indexEnd = text.indexOf(";", index + 2);
                // The three-letter key and its separator.
                return Arrays.asList(text.substring(index + 4, indexEnd > 0 ? indexEnd : text.length()).split(","));
            }
        }
        // Recursion stops at OT, so at most one extra lookup is made.
        if (!OT.equalsIgnoreCase(country)) {
            return getServers(OT, text);
        }
        return new ArrayList<String>();
    }


    /**
     * Starts a thread that picks the fastest storage host, then the fastest API server, for the
     * saved country from commonInfo's lists. A single candidate is used without probing; with
     * several, each is probed via HttpGetService.timeToGetFile, -1 marks a failure, and the
     * smallest value under 100000 wins. Example: values 120, -1, 80 choose the third host.
     */
    public static void processBestStorage() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commonInfo == null) {
                    return;
                }
                String country = RingtonePreferences.getInstance().getCountry();
                country = country.toUpperCase();
                List<String> lstStorage = getServers(country, commonInfo.getCheckStorage());

                String filePath;
                long minValue = 0;
                if (lstStorage.size() == 1) {
                    filePath = lstStorage.get(0);
                } else {
                    String errorUrl = "";
                    long timeStart = System.currentTimeMillis();
                    long timeLoad = 100000;
                    filePath = "";
                    if (lstStorage.size() > 1) {
                        for (String path : lstStorage) {
                            // Each storage candidate is probed at its check file under
                            // ringstorage.
                            minValue = HttpGetService.timeToGetFile(path.concat("/ringstorage/check.txt"));
                            if (minValue == -1) {
                                errorUrl += "," + path;
                                continue;
                            }
                            if (minValue < timeLoad) {
                                timeLoad = minValue;
                                filePath = path;
                            }
                        }

                        LOG("errorUrl: " + errorUrl);
                        LOG("All time: " + (System.currentTimeMillis() - timeStart) + "ms");
                    }
                }
                // An empty list or all probes failing leave filePath empty, so the current storage
                // addresses are kept.
                if (!isEmpty(filePath)) {
                    // Both fields are set together so the relative-path fallback in writeMp3file
                    // uses the chosen host.
                    URLBuilder.STORAGE_CONF1 = filePath.concat("/ringstorage/");
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                    LOG("Best Url: " + URLBuilder.STORAGE_FAILED);
                }

                List<String> lstServer = getServers(country, commonInfo.getCheckServer());
                // The storage host chosen above is no API server.
                filePath = "";
                if (lstServer.size() == 1) {
                    filePath = lstServer.get(0);
                } else if (lstServer.size() > 1) {
                    String errorUrl = "";
                    long timeStart = System.currentTimeMillis();
                    long timeLoad = 100000;
                    filePath = "";

                    for (String path : lstServer) {
                        // API candidates are probed under ringtonegz, and the winner becomes
                        // SERVER_FAILED with the REST path appended.
                        minValue = HttpGetService.timeToGetFile(path.concat("/ringtonegz/check.txt"));
                        if (minValue == -1) {
                            errorUrl += "," + path;
                            continue;
                        }
                        if (minValue < timeLoad) {
                            timeLoad = minValue;
                            filePath = path;
                        }
                    }
                    LOG("errorSV: " + errorUrl);
                    LOG("All time SV: " + (System.currentTimeMillis() - timeStart) + "ms");
                }
                if (!Commons.isEmpty(filePath)) {
                    URLBuilder.SERVER_FAILED = filePath + "/ringtonegz/rest/";
                    LOG("Best SV: " + URLBuilder.SERVER_FAILED);
                }
            }
        }).start();

    }


    /**
     * Example: "configs" with package com.evlario.funny.free gives
     * "configs_com_evlario_funny_free".
     */
    public static String getFirebaseRemoteKey(Context context, String typeKey) {
        return typeKey + "_" + context.getPackageName().replace(".", "_");
    }

    /**
     * Blank or null input is rejected before the regex runs.
     */
    public static boolean isEmailValid(String email) {
        return !isEmpty(email) && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Nulls the three ringtone caches so the next dataDefault, dataDefaultOffline or
     * dataDownloaded call reloads them; commonInfo is kept.
     */
    public static void destroyData() {
        Commons.defaultRingtones = null;
        Commons.defaultOfflineRingtones = null;
        Commons.listDownloads = null;
    }

    /**
     * Orders rings by getIndex, ascending when built with true and descending with false;
     * dataDownloaded sorts both ways, dataDefault ascending only.
     */
    public static class ComparatorRingtone implements Comparator<Ringtone> {

        private boolean isASC = true;

        public ComparatorRingtone(boolean isASC) {
            this.isASC = isASC;
        }

        @Override
        public int compare(Ringtone ring1, Ringtone ring2) throws ClassCastException {
            if (isASC) {
                return ring1.getIndex().compareTo(ring2.getIndex());
            }
            return ring2.getIndex().compareTo(ring1.getIndex());
        }

    }


    /**
     * Status labels compared as plain strings; "Resume" and "Online" are capitalized while the
     * others are not, so comparisons must match that case exactly.
     */
    public static class Status {
        public static final String playing = "playing";
        public static final String stop = "stop";
        public static final String resume = "Resume";
        public static final String online = "Online";
        public static final String error = "error";
        public static final String pause = "pause";
    }


}
