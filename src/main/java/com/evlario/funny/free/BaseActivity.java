/*
 * Base for the app's screens: it locks portrait orientation, hands layout setup to subclasses
 * through afterOnCreate, records the screen name with the application and installs a crash handler
 * once per process. Storage permissions and the system write-settings permission are requested
 * through checkPermission; the answers come back through onRequestPermissionsResult, which shows a
 * toast on denial, and onActivityResult, which recomputes permissionGranted. Resume and pause
 * hooks set the application's active-activity flag and forward the lifecycle to IronSource, the
 * shared ringtone player and the storage manager, so every subclass must call through to these
 * overrides.
 */
package com.evlario.funny.free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.service.GetOriginStorageManager;
import com.ironsource.mediationsdk.IronSource;

abstract public class BaseActivity extends FragmentActivity {

    /**
     * REQUEST_PERMISSION_ALL only selects both checks in checkPermission and is never sent to the
     * system; the other two codes come back in the result callbacks.
     */
    protected static final int REQUEST_PERMISSION_ALL = 0;
    protected static final int REQUEST_PERMISSION_READ_WRITE = 111;
    protected static final int REQUEST_PERMISSION_WRITE_SETTING = 222;
    /**
     * hasPermissions tolerates a denied MODIFY_AUDIO_SETTINGS, so only the other three entries
     * decide the outcome.
     */
    protected static final String PERMISSIONS[] = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    protected ProgressBar waitingProgress;
    /**
     * Set by checkPermission and by onActivityResult after the write-settings screen closes; it
     * keeps its last value when the settings screen is launched.
     */
    protected boolean permissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Subclass setup runs after the orientation lock and before the screen is recorded.
        afterOnCreate(savedInstanceState);

        // Set up Analytics
        getMainApplication().recordScreen(this.getClass().getSimpleName());

        // The instanceof test stops each new activity from wrapping the handler again, so the
        // chain stays one wrapper deep.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(oldHandler instanceof RingUncaughtExceptionHandler)) {
            // Setup handler for uncaught exception - crash app
            Thread.setDefaultUncaughtExceptionHandler(
                    new RingUncaughtExceptionHandler(oldHandler));
        }

        Commons.loadFirebaseRemoteConfig(this);
    }

    abstract protected void afterOnCreate(Bundle savedInstanceState);

    public Typeface getFontMuaThu() {
        // Each call loads a new Typeface from the asset file.
        return Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/UTMHelveBold_1.ttf");
    }

    public Typeface getFontRoboto() {
        return Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/UTMHelve_1.ttf");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void requestWriteSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started for a result so that onActivityResult can re-check canWrite when the user
            // returns.
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTING);
        } catch (Exception ex) {
            Commons.LOG(ex);
        }
    }

    /**
     * Check Permission before doing
     *
     * @return true if nothing had to be requested
     */
    protected boolean checkPermission() {
        return checkPermission(REQUEST_PERMISSION_ALL);
    }

    protected boolean checkPermission(int permissionType) {
        // Example on API 23+ with ALL, storage missing and canWrite true: permissions are
        // requested, checkDone is true, the else branch sets permissionGranted to false and false
        // is returned. With everything granted it sets true and returns true. On API 22 and below
        // it returns true and leaves permissionGranted alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean checkDone = false;
            if ((permissionType == REQUEST_PERMISSION_ALL
                    || permissionType == REQUEST_PERMISSION_READ_WRITE)
                    && !hasPermissions(this)) {
                ActivityCompat.requestPermissions(this,
                        PERMISSIONS,
                        REQUEST_PERMISSION_READ_WRITE);
                checkDone = true;
            }

            if ((permissionType == REQUEST_PERMISSION_ALL || permissionType == REQUEST_PERMISSION_WRITE_SETTING)
                    && !Settings.System.canWrite(this)) {
                requestWriteSetting();
                checkDone = true;
            } else {
                // This branch also runs for READ_WRITE requests, so permissionGranted then
                // reflects only the storage check.
                permissionGranted = !checkDone;
            }

            return !checkDone;
        } else
            return true;
    }

    /**
     * Shows the confirmation dialog activity instead of requesting directly, and returns true only
     * when it was shown.
     */
    protected boolean showPermissionConfirm() {
        boolean mShowPermission = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasPermissions(this) || !Settings.System.canWrite(this)) {
                mShowPermission = true;
            }
            if (mShowPermission)
                startActivity(new Intent(this, DialogPermissionConfirm.class));
        }
        return mShowPermission;
    }

    protected boolean hasPermissions(Context context) {
        // Below API 23, or with a null context, this reports true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    if (!permission.equals(android.Manifest.permission.MODIFY_AUDIO_SETTINGS)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public MainApplication getMainApplication() {
        MainApplication application = (MainApplication) getApplication();
        if (application == null) {
            // Falls back to the singleton when the activity has no application object.
            return MainApplication.getInstance();
        } else
            return application;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String
            permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //For Setting Write
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTING) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Both checks are repeated so the flag needs write settings and storage together.
                permissionGranted = Settings.System.canWrite(this) && hasPermissions(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMainApplication().setActiveActivity(true);

        // Pause or resume a ringtone preview that is playing
        if (RingtonePlayer.getInstance().isPlaying())
            RingtonePlayer.getInstance().pauseResume();

        IronSource.onResume(this);

        GetOriginStorageManager.getInstance().resumeProcess();
    }

    @Override
    protected void onPause() {
        IronSource.onPause(this);

        getMainApplication().setActiveActivity(false);

        // Paused before super.onPause so background work stops while this activity is still
        // current.
        GetOriginStorageManager.getInstance().pauseProcess();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared here too so a destroyed activity never leaves the flag set.
        getMainApplication().setActiveActivity(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //Stop ringtone player
        RingtonePlayer.getInstance().reset();

        super.onBackPressed();
    }

    /**
     * Keep screen on
     */
    public void keepScreenOn() {
        // keepScreenOn acts only while the preference is on; clearScreenOn always clears the flag.
        if (RingtonePreferences.getInstance().isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancel keep screen on
     */
    public void clearScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //Show waiting progress
    protected void showWaitingBar() {
        // waitingProgress stays null unless a subclass assigns it, so both methods are no-ops by
        // default.
        if (waitingProgress != null)
            waitingProgress.setVisibility(View.VISIBLE);
    }

    protected void hideWaitingBar() {
        if (waitingProgress != null)
            waitingProgress.setVisibility(View.GONE);
    }

}
