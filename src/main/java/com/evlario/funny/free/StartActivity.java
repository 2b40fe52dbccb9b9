/*
 * Home screen of the app. It wires a navigation drawer and grid buttons that open MainActivity or
 * SearchActivity. On launch it records first and last open times, the device's default ringtone,
 * notification and alarm URIs, and any deep-link or notification extras. A two-second timer fires
 * the updateMoreApp receiver, which starts a background MoreAppTask whose result fills the
 * more-app grid through showMoreApp. Resetting sounds runs as a chain: the menu opens a confirm
 * dialog, a broadcast reaches ResetRingtoneReceiver, and resetRingtoneToDefault either writes the
 * saved URIs or first sends the user to grant write-settings access, with onResume or
 * onRequestPermissionsResult retrying through the shared isResetRingtone flag.
 */
package com.evlario.funny.free;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.Toast;

import com.evlario.funny.free.adapter.MoreAppAdapter;
import com.evlario.funny.free.ads.InterstitialManager;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.model.App;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.HttpRequest;
import com.evlario.funny.free.request.URLBuilder;
import com.evlario.funny.free.service.AlarmNotification;
import com.evlario.funny.free.service.GetOriginStorageManager;
import com.evlario.funny.free.service.NotifyService;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.ringtone.apprater.AppRater;
import org.ringtone.apprater.model.RaterModel;

public class StartActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private ResetRingtoneReceiver resetReceiver;
    private CloseActionReceiver closeActionReceiver;
    /**
     * Static, so it is shared by every instance of this activity. onBackPressed clears it so a
     * repeated back press is ignored until a CLOSE_WAIT broadcast, setIsShowRater, onDestroy or
     * finish sets it again.
     */
    private static boolean isShowRater = true;
    /**
     * Starts empty so onCreate can tell whether beforeLoadActivity took a key from the launch URI
     * before it falls back to the "onSearchKey" extra.
     */
    private String keySearch = "";
    private GridView moreAppGrid;
    private MoreAppAdapter mAdapter;
    private CountDownTimer updateMoreAppTimer;
    /**
     * Stops a second MoreAppTask from starting. MoreAppTask sets it back to false when the list
     * comes back null or empty, so a later UpdateMoreAppMSG broadcast can try again.
     */
    private boolean moreAppLoaded = false;
    /**
     * isResetRingtone stays true while a reset waits on the permission screens, so onResume or
     * onRequestPermissionsResult can resume it. isConfirm is set by the reset menu item and
     * consumed by CloseActionReceiver.
     */
    private boolean isResetRingtone = false, isConfirm = false;

    private MoreAppTask loadMoreAppTask = null;
    /**
     * Called both by UpdateMoreAppMSG broadcasts and directly by the start-up timer with a null
     * intent, so it never reads the intent. Without a network, or when a load has already started,
     * it only hides the progress spinner.
     */
    private BroadcastReceiver updateMoreApp = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!moreAppLoaded && InternetChecker.isNetworkConnected(context)) {
                moreAppLoaded = true;
                loadMoreAppTask = new MoreAppTask(StartActivity.this);
                loadMoreAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
            }
        }
    };

    //region private Class
    private static class MoreAppTask extends AsyncTask<String, Integer, List<App>> {
        /**
         * The task holds the activity only through a weak reference, so a slow request does not
         * keep a destroyed activity alive. Once the reference is cleared, onPostExecute does
         * nothing.
         */
        private WeakReference<StartActivity> weakReference;

        private MoreAppTask(StartActivity context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        protected List<App> doInBackground(String... strings) {
            // Runs on the thread pool. The returned list goes straight to onPostExecute, where
            // null and empty are handled the same way.
            return HttpGetService.getMoreApps();
        }

        @Override
        protected void onPostExecute(List<App> listApp) {
            super.onPostExecute(listApp);
            StartActivity context = weakReference.get();
            if (context != null && context.getApplicationContext() != null) {
                // The spinner is hidden whatever the result, so a failed load never leaves it
                // showing.
                context.findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
                if (listApp != null && listApp.size() > 0) {
                    context.showMoreApp(listApp);
                } else {
                    // Clearing the flag lets the next broadcast or timer call start a fresh load.
                    context.moreAppLoaded = false;
                }
            }
        }
    }

    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose "SendFrom" extra equals "Dialog", in any letter case, count,
            // and only while a reset confirmation is pending. Clearing isConfirm first means one
            // pending confirmation is consumed by at most one broadcast.
            String sendFrom = intent.getStringExtra("SendFrom");
            if (!isConfirm || sendFrom == null || !sendFrom.equalsIgnoreCase("Dialog")) {
                return;
            }
            isConfirm = false;
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only an approved close acts. On API 23 and later, checkPermission requests
                    // the runtime permissions and opens the write-settings screen as needed.
                    checkPermission();
                } else {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }

    private class ResetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "isApproved" extra counts as declined. The reset keys are passed in the
            // order ringtone, notification, alarm.
            boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved) {
                resetRingtoneToDefault(ReferenceKey.DEFAULT_RINGTONE_URI, ReferenceKey.DEFAULT_NOTIFICATION_URI, ReferenceKey.DEFAULT_ALARM_URI);
            }
        }
    }
    //endregion

    //region private view
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start);
        getMainApplication().setActiveActivity(true);
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }
        // Fills keySearch from a deep-link URI, so it must run before the keySearch checks further
        // down.
        beforeLoadActivity();
        InterstitialManager.newInstance(getApplicationContext());
        try {
            // Ad SDK setup sits in a try block whose exceptions are dropped, so a failing init
            // does not stop the rest of onCreate.
            IronSource.init(this, getString(R.string.ironsrc_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
            IntegrationHelper.validateIntegration(this);
        } catch (Exception e) {
        }
        // Must run before persistOpenDate. Both act only while FIRST_OPEN_TIME is unset, and
        // persistOpenDate sets it, so swapping the calls would mean the default sounds are never
        // captured.
        persistDefaultRingtoneURI();
        persistOpenDate();
        // Below API 23 the notify service is started directly, and only if it is not already
        // running. From API 23 on, a job is scheduled through Commons.scheduleJob with the value
        // 120L instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!Commons.isMyServiceRunning(this, NotifyService.class))
                startService(new Intent(this, NotifyService.class));
        } else {
            Commons.scheduleJob(getApplicationContext(), 120L);
        }

        // A non-empty "idLastSent" extra marks the id as sent and clears the launcher badge count.
        String idLastSent = getIntent().getStringExtra("idLastSent");
        if (idLastSent != null && !idLastSent.isEmpty()) {
            AlarmNotification.addSentId(idLastSent);
            ShortcutBadger.removeCount(getApplicationContext());
        }
        String openAppId = getIntent().getStringExtra("openApp");
        if (openAppId != null && openAppId.length() > 0) {
            AppRater.openById(this, openAppId);
        }
        // A deep-link key takes priority. The "onSearchKey" extra is read only when no key was
        // found, and it may itself be null, which TextUtils.isEmpty treats as empty.
        if (TextUtils.isEmpty(keySearch)) {
            keySearch = getIntent().getStringExtra("onSearchKey");
        }
        if (!TextUtils.isEmpty(keySearch)) {
            openSearchFrag(keySearch);
            getMainApplication().recordEvent(getClass().getSimpleName(), "OpenFromNotify", keySearch, idLastSent);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tag is a fragment index set in the loop below. A tag of 4 opens
                // SearchActivity with a fixed key instead of MainActivity.
                Integer fragmentId = (Integer) view.getTag();
                if (4 == fragmentId) {
                    openSearchFrag("Down In The World");
                } else {
                    start(fragmentId);
                }
            }
        };
        // Two views map to each fragment index, so both buttons of a pair act the same. The map is
        // an anonymous HashMap subclass filled in its initializer, and its iteration order does
        // not matter here.
        Map<Integer, Integer> gridBtnIds = new HashMap<Integer, Integer>() {{
            put(R.id.btn_popular, Commons.PopularFrag);
            put(R.id.button_popular, Commons.PopularFrag);
            put(R.id.btn_new, Commons.NewRingtoneFrag);
            put(R.id.button_new, Commons.NewRingtoneFrag);
            put(R.id.btn_download, Commons.DownloadFrag);
            put(R.id.button_download, Commons.DownloadFrag);
        }};
        for (Integer key : gridBtnIds.keySet()) {
            View view = findViewById(key);
            view.setTag(gridBtnIds.get(key));
            view.setOnClickListener(clickListener);
        }

        // Every receiver registered here is unregistered in onDestroy.
        resetReceiver = new ResetRingtoneReceiver();
        registerAppReceiver(resetReceiver, new IntentFilter(Commons.RESET_CONFIRM));
        closeActionReceiver = new CloseActionReceiver();
        registerAppReceiver(closeActionReceiver, new IntentFilter(Commons.CLOSE_DETAIL_INTENT));
        moreAppGrid = findViewById(R.id.listMoreApp);
        registerAppReceiver(updateMoreApp, new IntentFilter(Commons.UpdateMoreAppMSG));
        GetOriginStorageManager.getInstance().startProcess();
        RingtonePlayer.getInstance();
        // Counts down 2000 ms with a tick every 1000 ms and only logs on ticks. onFinish fires the
        // more-app receiver by hand, so the list loads even if no UpdateMoreAppMSG broadcast
        // arrives. The null check covers the field being cleared in onDestroy.
        updateMoreAppTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Commons.LOG("start load more apps");
            }

            @Override
            public void onFinish() {
                if (updateMoreApp != null) {
                    updateMoreApp.onReceive(getApplicationContext(), null);
                }
            }
        }.start();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps are not delivered to it. Earlier versions register without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void openSearchFrag(String s) {
        Intent intent = new Intent(StartActivity.this, SearchActivity.class);
        intent.putExtra("onSearchKey", s);
        // The custom enter and exit animations are passed to startActivity as an options bundle.
        Bundle animation = ActivityOptions.makeCustomAnimation(StartActivity.this, R.anim.show_search, R.anim.hide_search).toBundle();
        startActivity(intent, animation);
    }

    private void persistOpenDate() {
        try {
            RingtonePreferences pref = RingtonePreferences.getInstance();
            // FIRST_OPEN_TIME is written only while it reads as zero or less, whereas
            // LAST_OPEN_TIME is overwritten on every onCreate. Errors are logged and otherwise
            // ignored.
            long firstOpenTime = pref.getLong(ReferenceKey.FIRST_OPEN_TIME, 0L);
            if (firstOpenTime <= 0) {
                pref.putValue(ReferenceKey.FIRST_OPEN_TIME, System.currentTimeMillis());
            }
            // record last open time
            pref.putValue(ReferenceKey.LAST_OPEN_TIME, System.currentTimeMillis());
        } catch (Exception e) {
            Commons.LOG(e, "persistOpenDate error");
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back either closes an open drawer or starts the
        // exit flow. Leaving the app is handled by the exit dialogs.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (isShowRater) {
            // Cleared before the dialog starts, so a second back press during the exit flow does
            // nothing.
            isShowRater = false;
            processExitDialog();
        }
    }

    /**
     * Picks the exit UI from two preferences. On first open (FIRST_OPEN still true), or once
     * KEY_SAVE_DONT_SHOW_AGAIN is true, it shows the AppRater exit popup with the spinner visible;
     * otherwise it starts DialogExitActivity. Example: if FIRST_OPEN became false in an earlier
     * onDestroy and vote_app was never tapped, DialogExitActivity opens.
     */
    private void processExitDialog() {
        RingtonePreferences pref = RingtonePreferences.getInstance();
        RaterModel raterModel = RaterModel.newRaterModel()
                .context(this)
                .moreAppUrl(URLBuilder.getInstance().moreApps().url())
                .requestAppUrl(URLBuilder.getInstance().clickadvertis("%s").url())
                .sharedPreferences(pref.getSharedPreferences())
                .storeData(URLBuilder.getInstance().getStorage());

        boolean isFirstOpen = pref.getBoolean(ReferenceKey.FIRST_OPEN, true);
        if (isFirstOpen) {
            findViewById(R.id.progress_loading_home).setVisibility(View.VISIBLE);
            AppRater.newAppRate(raterModel).showPopupExit();
        } else {
            boolean isNeverShow = pref.getBoolean(ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, false);
            if (isNeverShow) {
                findViewById(R.id.progress_loading_home).setVisibility(View.VISIBLE);
                AppRater.newAppRate(raterModel).showPopupExit();
            } else {
                startActivity(new Intent(this, DialogExitActivity.class));
            }
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        if (!AppRater.CLOSE_WAIT.equals(intent.getAction()))
            return;
        findViewById(R.id.progress_loading_home).setVisibility(View.GONE);
        isShowRater = intent.getBooleanExtra("showRater", false);
    }

    @Override
    public void onDestroy() {
        // Resets the static flag so the next instance starts with the exit flow enabled.
        isShowRater = true;
        if (updateMoreApp != null) {
            unregisterReceiver(updateMoreApp);
            // Nulling the field after unregistering stops the timer's onFinish from calling the
            // receiver and prevents a second unregister.
            updateMoreApp = null;
        }
        if (resetReceiver != null) {
            unregisterReceiver(resetReceiver);
            resetReceiver = null;
        }
        if (closeActionReceiver != null) {
            unregisterReceiver(closeActionReceiver);
            closeActionReceiver = null;
        }
        if (loadMoreAppTask != null) {
            // cancel(true) may interrupt the request thread, and a cancelled AsyncTask skips
            // onPostExecute.
            this.loadMoreAppTask.cancel(true);
            this.loadMoreAppTask = null;
        }
        if (updateMoreAppTimer != null) {
            updateMoreAppTimer.cancel();
            updateMoreAppTimer = null;
        }
        // Once any instance is destroyed, later launches take the non-first-open path in
        // processExitDialog.
        RingtonePreferences.getInstance().putBoolean(ReferenceKey.FIRST_OPEN, false);
        GetOriginStorageManager.getInstance().cancelProcess();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // All cleanup sits in one try block, so a failure still reaches super.finish. However, the
        // steps after the first exception are skipped.
        try {
            isShowRater = true;
            RingtonePreferences.getInstance().putBoolean(ReferenceKey.FIRST_OPEN, false);
            HttpRequest.cleanCache();
            Commons.destroyData();
            RingtonePlayer.getInstance().destroy();
            InterstitialManager.getInstance().removeInterstitialAd();
            // A stored SUPPORT_OPENWEB value is opened through AppRater only when, after trimming,
            // it starts with "http" or "com.". Any other value, or null, is ignored.
            final String webOpenId = RingtonePreferences.getInstance().getString(ReferenceKey.SUPPORT_OPENWEB);
            if (webOpenId != null && (webOpenId.trim().startsWith("http") || webOpenId.trim().startsWith("com."))) {
                AppRater.openById(this, webOpenId);
            }
            GetOriginStorageManager.getInstance().cancelProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    //endregion

    //region private method
    private void start(Integer fragmentId) {
        // Started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK. The extra tells MainActivity which fragment index to show.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Commons.FRAGMENT_INDEX_KEY, fragmentId);
        getApplicationContext().startActivity(intent);
    }

    private void beforeLoadActivity() {
        Intent intent = getIntent();

        if (intent != null && intent.getData() != null) {
            String url = String.valueOf(intent.getData());
            List<String> contentPatterns = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
            for (String s : contentPatterns) {
                int pos = url.indexOf(s);
                // Because the check is pos > 0, a fragment at index 0 of the string is not
                // matched. In a full URI, the scheme and host always come first.
                if (pos > 0) {
                    // The top fragments are matched with indexOf, so anything after them in the
                    // URI is ignored.
                    if (s.equals("/top-news")) {
                        keySearch = Commons.TOPNEWKEY;
                    } else if (s.equals("/top-downloads")) {
                        keySearch = Commons.TOPDOWNKEY;
                    } else {
                        keySearch = url.substring(pos + s.length());
                        keySearch = keySearch.replace(".html", "").replace("_", " ").replace("-", " ").replace("%20", " ").replace("+", " ").replace(".", " ");
                        // Loops because one replace pass turns three spaces into two. It ends when
                        // no double space remains.
                        while (keySearch.contains("  ")) {
                            keySearch = keySearch.replace("  ", " ");
                        }
                    }
                    // Only the first matching fragment, in list order, sets the key.
                    break;
                }
            }
        }

        getMainApplication().recordScreen(getClass().getSimpleName());
        Commons.loadFirebaseRemoteConfig(this);
    }

    public MainApplication getMainApplication() {
        // Falls back to MainApplication.getInstance when getApplication returns null. The cast
        // requires the application object to be a MainApplication.
        MainApplication application = (MainApplication) getApplication();
        if (application == null) {
            return MainApplication.getInstance();
        } else {
            return application;
        }
    }

    //endregion

    //region Navigation menu
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every item closes the drawer afterwards. Returning false means NavigationView does not
        // mark the item as selected.
        switch (item.getItemId()) {
            case R.id.reset_ringtone: {
                // Marks a reset confirmation as pending so CloseActionReceiver will accept the
                // dialog's close broadcast.
                isConfirm = true;
                startActivity(new Intent(this, DialogConfirmResetRingtone.class));
                break;
            }
            case R.id.vote_app: {
                // Setting this preference makes processExitDialog show the AppRater popup instead
                // of DialogExitActivity from then on.
                RingtonePreferences.getInstance().putBoolean(ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, true);
                getMainApplication().recordEvent("Give5Stars", "LeftMenu", "1");
                AppRater.openById(this, getPackageName());
                break;
            }
            case R.id.request_ringtone: {
                getMainApplication().recordEvent("RequestNewRingtone", "LeftMenu", "1");
                openRequestRingtoneActivity();
                break;
            }
            case R.id.my_download: {
                getMainApplication().recordEvent("MyDownload", "LeftMenu", "1");
                openMyDownloads();
                break;
            }
            case R.id.privacy_policy: {
                AppRater.openById(this, "https://policy.example/app");
                break;
            }
            case R.id.contact_email: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The recipient is the menu item's title with "Email:" removed and trimmed, so a
                // title "Email: name" sends to "name".
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{item.getTitle().toString().replace("Email:", "").trim()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
                intent.putExtra(Intent.EXTRA_TEXT, "Hello, ");
                try {
                    // If no app can handle the chooser, the exception is caught and a toast
                    // explains that no email client is installed.
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (Exception exception) {
                    Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    private void openMyDownloads() {
        // Follows the same pattern as start(): the application context with
        // FLAG_ACTIVITY_NEW_TASK, opening MainActivity on the MyDownloadFrag index.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Commons.FRAGMENT_INDEX_KEY, Commons.MyDownloadFrag);
        getApplicationContext().startActivity(intent);
    }

    private void openRequestRingtoneActivity() {
        startActivity(new Intent(getApplicationContext(), RequestRingtoneActivity.class));
    }

    //endregion

    private void persistDefaultRingtoneURI() {
        // Captures the current default ringtone, notification and alarm URIs only while
        // FIRST_OPEN_TIME is still unset, so resetRingtoneToDefault can later restore the sounds
        // in place at first launch. A null URI for any type is not stored.
        try {
            RingtonePreferences pref = RingtonePreferences.getInstance();
            long firstOpenTime = pref.getLong(ReferenceKey.FIRST_OPEN_TIME, 0L);
            if (firstOpenTime <= 0) {
                Uri defRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (defRingtoneURI != null) {
                    pref.putValue(ReferenceKey.DEFAULT_RINGTONE_URI, defRingtoneURI.toString());
                }
                defRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (defRingtoneURI != null) {
                    pref.putValue(ReferenceKey.DEFAULT_NOTIFICATION_URI, defRingtoneURI.toString());
                }
                defRingtoneURI = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
                if (defRingtoneURI != null) {
                    pref.putValue(ReferenceKey.DEFAULT_ALARM_URI, defRingtoneURI.toString());
                }
            }
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    private void resetRingtoneToDefault(String... keys) {
        // The flag is set before the permission check. If showPermissionConfirm opens the confirm
        // screen and returns true, onResume sees a pending reset and calls this method again once
        // write access is granted.
        isResetRingtone = true;
        if (showPermissionConfirm()) {
            return;
        }
        isResetRingtone = false;

        // Keys other than the notification and alarm keys are treated as the ringtone type. If no
        // URI was saved for a key, the system's default URI for that type is written instead.
        for (String key : keys) {
            try {
                int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                Uri defRingtoneURI = Settings.System.DEFAULT_RINGTONE_URI;
                if (key.equals(ReferenceKey.DEFAULT_NOTIFICATION_URI)) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    defRingtoneURI = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (key.equals(ReferenceKey.DEFAULT_ALARM_URI)) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    defRingtoneURI = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }

                String savedUri = RingtonePreferences.getInstance().getString(key, "");

                if (!TextUtils.isEmpty(savedUri)) {
                    defRingtoneURI = Uri.parse(savedUri);
                }
                // A SecurityException stops the whole reset with a permission toast and no success
                // toast. Other exceptions are logged, the loop moves on, and the success toast
                // still shows at the end.
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), ringtoneType, defRingtoneURI);
                getMainApplication().recordEvent("ResetRingtone", "LeftMenu", "1");

            } catch (Exception e) {
                Commons.LOG(e);
                if (e instanceof SecurityException) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    return;
                }
            }
        }
        showToast(R.string.reset_ringtone_success, Toast.LENGTH_LONG);
    }

    protected boolean showPermissionConfirm() {
        // Returns true only when it opened DialogPermissionConfirm because, on API 23 or later,
        // the app may not write system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        boolean retval = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.System.canWrite(this)) {
            startActivity(new Intent(this, DialogPermissionConfirm.class));
            retval = true;
        }
        return retval;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending reset is retried once, on the next resume, if write-settings access and the
        // runtime permissions are both in place. The flag is cleared either way, so the reset is
        // not retried on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isResetRingtone) {
                if (Settings.System.canWrite(this) && hasPermissions(getApplicationContext())) {
                    resetRingtoneToDefault(ReferenceKey.DEFAULT_RINGTONE_URI, ReferenceKey.DEFAULT_NOTIFICATION_URI, ReferenceKey.DEFAULT_ALARM_URI);
                }
                isResetRingtone = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first entry of grantResults is checked. An empty array falls into the else
        // branch, where the reset resumes only if it was pending and write-settings access is
        // already granted.
        if (requestCode == BaseActivity.REQUEST_PERMISSION_READ_WRITE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                } else {
                    if (isResetRingtone && Settings.System.canWrite(this)) {
                        resetRingtoneToDefault(ReferenceKey.DEFAULT_RINGTONE_URI, ReferenceKey.DEFAULT_NOTIFICATION_URI, ReferenceKey.DEFAULT_ALARM_URI);
                    } else {
                        showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    }
                    isResetRingtone = false;
                }
            }
        }
    }

    /**
     * Returns true only when nothing had to be requested. Below API 23 it always returns true.
     */
    protected boolean checkPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean isRequested = false;
            if (!hasPermissions(this)) {
                // The request code is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, BaseActivity.PERMISSIONS, BaseActivity.REQUEST_PERMISSION_READ_WRITE);
                isRequested = true;
            }
            // Both requests can be issued in the same call, in which case the runtime permission
            // dialog and the write-settings screen are launched one after the other.
            if (!Settings.System.canWrite(this)) {
                requestWriteSetting();
                isRequested = true;
            }
            return !isRequested;
        } else {
            return true;
        }
    }

    protected boolean hasPermissions(Context context) {
        // Below API 23, or with a null context, everything counts as granted. A denied
        // MODIFY_AUDIO_SETTINGS is skipped, so if only that permission is missing the method still
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : BaseActivity.PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void requestWriteSetting() {
        try {
            // Opens the system screen for this package's write-settings access with the new-task
            // flag. A failure to start it is only logged.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, BaseActivity.REQUEST_PERMISSION_WRITE_SETTING);
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    private void showToast(final int toast, final int type) {
        // Runs the toast on the UI thread, at once if already on it. Errors while showing it are
        // logged.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), toast, type).show();
                } catch (Exception e) {
                    Commons.LOG(e, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    private void showMoreApp(List<App> listApp) {
        // The first result creates the adapter and attaches it to the grid. Later results replace
        // the adapter's list and refresh it, keeping the same adapter.
        if (mAdapter == null) {
            mAdapter = new MoreAppAdapter(this, listApp);
            moreAppGrid.setAdapter(mAdapter);
        } else {
            mAdapter.setList(listApp);
            mAdapter.notifyDataSetChanged();
        }
    }

    public static void setIsShowRater(boolean isShowRater) {
        // Lets other classes re-enable or block the exit flow started by onBackPressed. The flag
        // is static, so it affects whichever instance handles back next.
        StartActivity.isShowRater = isShowRater;
    }
}
