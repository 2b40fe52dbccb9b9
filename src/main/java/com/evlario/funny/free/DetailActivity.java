/*
 * Shows one ringtone passed in as JSON, plays it through the shared RingtonePlayer with a seek bar
 * and timer, and lets the user set it as call, notification or alarm sound, download it, or delete
 * a downloaded copy. A set action flows from the setRingtone click listener through
 * postRequestPermission to setRingtone. Offline ringtones are written to the media store and
 * applied at once. Online ones go through SetRingtoneTask, which records the download and then
 * calls processSetRingtone on the UI thread. The static pendingSetType carries the chosen action
 * across permission prompts until onResume or onRequestPermissionsResult picks it up.
 */
package com.evlario.funny.free;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlario.funny.free.adapter.ListRingtoneAdapter;
import com.evlario.funny.free.ads.InterstitialManager;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.listener.Event;
import com.evlario.funny.free.listener.EventListener;
import com.evlario.funny.free.listener.RingActionListener;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.URLBuilder;
import com.evlario.funny.free.ringenum.SET_TYPE;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DetailActivity extends BaseAdsActivity {
    private static final String TAG = "DetailActivity";
    /**
     * Extra key under which the caller passes the ringtone as Gson JSON; afterOnCreate reads it
     * back into the ringtone field.
     */
    public static final String keyRingtone = "KeyRingtone";
    private final String DELETE_RINGTONE_EVENT = "DeleteRingtone";
    private RingtonePlayer mPlayer;
    private Ringtone ringtone;
    /**
     * Static, so the chosen action survives while the user is away in a settings screen; null
     * means no set action is waiting for a permission result.
     */
    private static SET_TYPE pendingSetType;
    /**
     * Set just before an interstitial is shown; the close broadcast from MainApplication finishes
     * the activity only when this is true.
     */
    boolean isFinish = false;
    /**
     * Track duration in milliseconds, cached by UpdateSeekBarThread; 0 means not yet read, and
     * onPlay resets it to 0 so a new track re-reads its duration.
     */
    private int maxPosition = 0;
    private CloseActionReceiver closeReceiver;
    private ImageView imgPlay;
    private TextView currentTime;
    private TextView maxTime;
    private SeekBar seekBar;
    private Handler threadHandler;
    private UpdateSeekBarThread seekBarThread;
    private TextView waitText;
    private SetRingtoneTask setRingtoneTask;
    /**
     * True from a set click until postRequestPermission runs; onResume retries a pending set only
     * while this is true.
     */
    private boolean isRequestSetRingtone = false;
    /**
     * Maps each action button id to the set type that registerAction stores in that view's tag.
     */
    private static final SparseArray<SET_TYPE> allAction = new SparseArray<SET_TYPE>() {{
        put(R.id.icon_set_call, SET_TYPE.RINGTONE);
        put(R.id.icon_set_notification, SET_TYPE.NOTIFICATION);
        put(R.id.icon_set_alarm, SET_TYPE.ALARM);
        put(R.id.icon_set_download, SET_TYPE.DOWNLOAD);
    }};
    /**
     * Toggles playback. Tapping while the player holds another id starts this ringtone and shows
     * the timers; tapping the same id again re-attaches the views and pauses or resumes. A
     * non-numeric id makes Integer.valueOf throw, which is logged with ringId still 0.
     */
    private View.OnClickListener playRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ringtone != null) {
                int ringId = 0;
                try {
                    ringId = Integer.valueOf(ringtone.getId());
                    // The player is a singleton, so getPos may hold an id from another screen;
                    // comparing ids decides between a fresh start and pause/resume.
                    if (mPlayer.getPos() != ringId) {
                        showWaitingBar();
                        mPlayer.setCurrentPos(ringId);
                        mPlayer.play(ringtone, DetailActivity.this, seekBar, imgPlay);
                        currentTime.setVisibility(View.VISIBLE);
                        maxTime.setVisibility(View.VISIBLE);
                    } else {
                        mPlayer.setChangeView(seekBar, imgPlay);
                        hideWaitingBar();
                        mPlayer.pauseResume();
                    }
                } catch (Exception ex) {
                    Commons.LOG(ex, "Ringtones", "error item click at ringtone:" + ringId);
                }
            }
        }
    };
    /**
     * Returns 0 for anything Integer.valueOf rejects, such as "abc" or null, so callers can test
     * for an id above 0 instead of catching.
     */
    private static Integer getIntegerRingId(String ringId) {
        try {
            return Integer.valueOf(ringId);
        } catch (Exception exception) {
            return 0;
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_detail);
        keepScreenOn();
        Bundle bundle = getIntent().getExtras();
        String currentRingJson = bundle.getString(keyRingtone);
        // Gson turns a missing extra into a null ringtone; the click listeners check for null
        // before using it.
        ringtone = new Gson().fromJson(currentRingJson, Ringtone.class);
        mPlayer = RingtonePlayer.getInstance();
        try {
            imgPlay = findViewById(R.id.icon_playing_status);
            imgPlay.setOnClickListener(playRingtone);
            findViewById(R.id.back_detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            waitingProgress = findViewById(R.id.progress_bar_waiting);
            waitingProgress.setVisibility(View.GONE);
            waitText = findViewById(R.id.text_set_online);
            waitText.setVisibility(View.GONE);
            TextView textView = findViewById(R.id.text_name);
            textView.setTypeface(getFontMuaThu());
            textView.setText(ringtone.getName());
            maxTime = findViewById(R.id.maxTime);
            currentTime = findViewById(R.id.currentTime);
            seekBar = findViewById(R.id.seekBar);
            seekBar.setClickable(false);

            // Offline ringtones already have a local file, so the download action is hidden and
            // delete is offered in its place.
            if (!ringtone.isOnline()) {
                findViewById(R.id.icon_set_download).setVisibility(View.GONE);
                findViewById(R.id.text_set_download).setVisibility(View.GONE);
                findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);
                findViewById(R.id.text_delete).setVisibility(View.VISIBLE);
                findViewById(R.id.icon_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRingtone();
                    }
                });
            }
            RelativeLayout actionLayout = findViewById(R.id.layout_detail_ringtone);
            registerAction(actionLayout);
            // The listener is keyed by the class simple name; finish removes it under the same
            // key.
            mPlayer.setOnPlayRingStateListener(getClass().getSimpleName(), playRingtoneListener);
        } catch (Exception ex) {
            Commons.LOG(ex, "Error: ");
        }
        closeReceiver = new CloseActionReceiver();
        // Receives both the close broadcast from MainApplication and the permission dialog's
        // answer; CloseActionReceiver tells them apart by the SendFrom extra.
        registerReceiver(closeReceiver, new IntentFilter(Commons.CLOSE_DETAIL_INTENT));
        // When opened with isPlay, playback starts automatically 1500 ms later; the 500 ms ticks
        // do nothing, and the countdown only serves its onFinish.
        if (getIntent().getBooleanExtra("isPlay", false)) {
            seekBar.setProgress(0);
            new CountDownTimer(1500, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    playRingtone.onClick(imgPlay);
                }
            }.start();
        }
        // Created before the 1500 ms auto-play timer fires, so onPlay finds threadHandler set and
        // can start the seek bar loop.
        seekBarThread = new UpdateSeekBarThread();
        this.threadHandler = new PlayingHandler(this);
        InterstitialManager.getInstance().initInterstitialAd();
    }

    @Override
    public void onDestroy() {
        Commons.resetPlayCounter();
        if (this.setRingtoneTask != null) {
            this.setRingtoneTask.cancel(true);
            this.setRingtoneTask = null;
        }
        if (this.closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            this.closeReceiver = null;
        }
        if (this.threadHandler != null && this.seekBarThread != null) {
            this.threadHandler.removeCallbacks(seekBarThread);
            this.threadHandler = null;
            this.seekBarThread = null;
        }
        super.onDestroy();
    }

    /**
     * Same teardown as onDestroy, plus detaching this screen's play listener and resetting the
     * shared player so playback stops on leaving. The fields are nulled, so a later onDestroy
     * skips the steps already done.
     */
    @Override
    public void finish() {
        Commons.resetPlayCounter();
        if (this.setRingtoneTask != null) {
            this.setRingtoneTask.cancel(true);
            this.setRingtoneTask = null;
        }
        if (this.closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            this.closeReceiver = null;
        }
        if (this.threadHandler != null && this.seekBarThread != null) {
            this.threadHandler.removeCallbacks(seekBarThread);
            this.threadHandler = null;
            this.seekBarThread = null;
        }
        mPlayer.removePlayListener(getClass().getSimpleName());
        RingtonePlayer.getInstance().reset();
        super.finish();
    }

    /**
     * Runs a chosen set action once permissions are settled. Online ringtones first get a wait
     * message, because their work runs on SetRingtoneTask. Clearing isRequestSetRingtone and
     * pendingSetType keeps onResume from repeating the action.
     */
    private void postRequestPermission(SET_TYPE setType) {
        isRequestSetRingtone = false;
        if (ringtone.isOnline()) {
            String msg = getString(R.string.downloading);
            try {
                if (setType != SET_TYPE.DOWNLOAD) {
                    msg = getString(R.string.set_online, setType.getValueType());
                }
            } catch (Exception ex) {
                // If formatting the set_online string throws, the downloading text is formatted
                // with the type value instead.
                msg = String.format(msg, setType.getValueType());
            }
            waitText.setText(msg);
            waitText.setVisibility(View.VISIBLE);
            showWaitingBar();
        }
        // Offline ringtones skip the wait message, since setRingtone applies them on this thread.
        setRingtone(ringtone, setType);
        pendingSetType = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the system write-settings screen, the pending set is retried only on API
        // 23+ and only once write access and the other permissions are granted; otherwise it stays
        // pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRequestSetRingtone && pendingSetType != null
                && Settings.System.canWrite(this) && hasPermissions(getApplicationContext())) {
            postRequestPermission(pendingSetType);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The code deleteRingtone passes to checkPermission. An empty grantResults falls
        // through to the canWrite check; with no set pending, a grant shows nothing.
        if (requestCode == REQUEST_PERMISSION_READ_WRITE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            } else if (pendingSetType != null && Settings.System.canWrite(this)) {
                postRequestPermission(pendingSetType);
            } else if (pendingSetType != null) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Packs the ringtone and its set type into the single parameter that SetRingtoneTask takes.
     */
    private class ObjectInput {
        private Ringtone ringtone;
        private SET_TYPE setType;

        private ObjectInput(Ringtone ringtone, SET_TYPE setType) {
            this.ringtone = ringtone;
            this.setType = setType;
        }
    }

    /**
     * Offline ringtones run the media-store insert on the calling thread and return. If that
     * throws, the exception is logged and control falls through to the background task. Online
     * ones go to SetRingtoneTask, kept in a field so finish or onDestroy can cancel it.
     */
    private void setRingtone(Ringtone ringtone, SET_TYPE setType) {
        try {
            if (!ringtone.isOnline()) {
                processSetRingtone(getRingtoneUri(ringtone, setType), setType, ringtone);
                return;
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "setRingtone");
        }
        setRingtoneTask = new SetRingtoneTask(this);
        // The thread pool executor runs this beside other AsyncTasks instead of queueing it on the
        // serial default executor.
        setRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ObjectInput(ringtone, setType));
    }

    /**
     * Holds the activity weakly so a closed screen can be collected while the task runs; both
     * phases return early when the reference is empty.
     */
    private static class SetRingtoneTask extends AsyncTask<ObjectInput, Integer, Ringtone> {
        private SET_TYPE setType;
        /**
         * Shared between this task's background thread and its onPostExecute; each task has its
         * own, so two sets running at once do not mix their results.
         */
        private Uri ringUri = null;
        /**
         * True when the media-store insert produced a uri; onPostExecute records a download only
         * when this is true.
         */
        private boolean status = true;
        private WeakReference<DetailActivity> weakReference;

        private SetRingtoneTask(DetailActivity detailActivity) {
            this.weakReference = new WeakReference<>(detailActivity);
        }

        @Override
        public Ringtone doInBackground(ObjectInput... inputs) {
            DetailActivity detailActivity = this.weakReference.get();
            // With the activity gone there is no context for the media store, so nothing is copied
            // or reported.
            if (detailActivity == null || detailActivity.getApplicationContext() == null) {
                return null;
            }
            ObjectInput input = inputs[0];
            Ringtone ringtone = input.ringtone;
            this.setType = input.setType;
            // Besides inserting, getRingtoneUri copies the file and, for DOWNLOAD, stores the new
            // file path on the ringtone.
            this.ringUri = detailActivity.getRingtoneUri(ringtone, input.setType);
            this.status = this.ringUri != null;
            Integer ringId = DetailActivity.getIntegerRingId(ringtone.getId());
            // The static list is shared by all screens, and addIfAbsent is true only the first
            // time an id is seen. The download callback request is therefore sent at most once per
            // id per process, and ids of 0 or below are never reported.
            if (ringId > 0 && DetailActivity.downloadedIds.addIfAbsent(ringId)) {
                HttpGetService.getSourceWithLogging(URLBuilder.getInstance().download().callbackWith(ringtone.getId()), false);
            }
            return ringtone;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Ringtone ringtone) {
            DetailActivity detailActivity = this.weakReference.get();
            if (detailActivity == null) {
                return;
            }
            detailActivity.waitText.setVisibility(View.GONE);
            detailActivity.hideWaitingBar();
            try {
                // Saves an offline copy into the cached download set, indexed one past the set's
                // current size (three stored entries give index 4). It then clears the cached list
                // and notifies every adapter listener.
                if (this.setType == SET_TYPE.DOWNLOAD && this.status) {
                    RingtonePreferences preferences = RingtonePreferences.getInstance();
                    Set<String> downloadSet = preferences.getStringSet(ReferenceKey.RINGTONE_CACHE_DATA);
                    downloadSet.add(ringtone.clone().online(false).setIndex(downloadSet.size() + 1).toString());
                    preferences.putStringSet(ReferenceKey.RINGTONE_CACHE_DATA, downloadSet);
                    Commons.listDownloads = null;
                    ringtone.online(false);
                    for (EventListener listener : ListRingtoneAdapter.getUpdateEventListeners()) {
                        listener.onEvent(new Event(Commons.UpdateDownloadList, ringtone));
                    }
                }
                // Applies the result when a uri exists, or for a DOWNLOAD whose ringtone was just
                // marked offline above.
                if (this.ringUri != null || (this.setType == SET_TYPE.DOWNLOAD && !ringtone.isOnline())) {
                    detailActivity.processSetRingtone(this.ringUri, this.setType, ringtone);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Finishes on a MainApplication sender only if isFinish is set. On a Dialog sender it goes on
     * to checkPermission when approved, or shows a rejection toast. Senders are compared ignoring
     * case, and other or missing senders are ignored.
     */
    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("MainApplication")) {
                if (isFinish) {
                    finish();
                }
            } else if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    checkPermission();
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With a network and interstitials enabled, the press shows an ad and sets isFinish.
        // Closing is left to the CloseActionReceiver path that checks that flag.
        if (InternetChecker.isNetworkConnected(this) && RingtonePreferences.getInstance().isSupportInter()) {
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sound when the screen leaves the foreground.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /// Slider processing
    private class UpdateSeekBarThread implements Runnable {
        @Override
        public void run() {
            // Reposts itself every 10 ms while the player's position is positive, with the
            // displayed time shifted by 1000 ms. On a 5000 ms track, position 4000 shows "0:5" and
            // reaches the duration, so the player is reset, the time cleared and the seek bar
            // rewound. A position of 0 ends the loop until onPlay posts it again.
            if (maxPosition == 0) {
                maxPosition = mPlayer.getDuration();
                maxTime.setText(millisecondsToString(maxPosition));
            }
            int adjustedCurrentDuration = mPlayer.getOriginCurrentPosition();
            if (adjustedCurrentDuration > 0) {
                adjustedCurrentDuration = adjustedCurrentDuration + 1000;
                currentTime.setText(millisecondsToString(adjustedCurrentDuration));
                if (adjustedCurrentDuration >= mPlayer.getDuration()) {
                    mPlayer.reset();
                    currentTime.setText(R.string.empty_time);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress(0);
                }
                threadHandler.postDelayed(this, 10);
            }
        }
    }

    private RingtonePlayer.OnPlayRingStateListener playRingtoneListener = new RingtonePlayer.OnPlayRingStateListener() {
        @Override
        public void onBeforePlay(Ringtone ringtone) {
            // Only online ringtones need buffering, so only they show the wait bar.
            if (ringtone != null && ringtone.isOnline()) {
                keepScreenOn();
                showWaitingBar();
            }
        }

        @Override
        public void onPlay(Ringtone ringTone) {
            hideWaitingBar();
            mPlayer.setChangeView(seekBar, imgPlay);
            // Zeroing the cached duration makes the next seek bar pass read the new track's
            // length.
            maxPosition = 0;
            if (threadHandler != null) {
                try {
                    threadHandler.postDelayed(seekBarThread, 300);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onResume(Ringtone ringTone) {
            mPlayer.setChangeView(seekBar, imgPlay);
        }

        @Override
        public void onPause(Ringtone ringTone) {
        }

        @Override
        public void onStop(Ringtone ringTone) {
            clearScreenOn();
            hideWaitingBar();
        }

        @Override
        public void onError(Ringtone ringTone) {
            hideWaitingBar();
        }
    };

    /**
     * Wires every entry of allAction to the setRingtone listener with the Roboto font.
     */
    private void registerAction(RelativeLayout layout) {
        Typeface typeface = getFontRoboto();
        for (int i = 0; i < allAction.size(); i++) {
            registerAction (layout, allAction.keyAt(i), allAction.valueAt(i), typeface);
        }
    }

    /**
     * The set type stored in the view's tag is what the setRingtone listener reads back on click.
     */
    private void registerAction(RelativeLayout layout, int id, SET_TYPE setType, Typeface typeface) {
        View view = layout.findViewById(id);
        view.setTag(setType);
        view.setOnClickListener(setRingtone);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    /**
     * Copies the ringtone to a file, then registers that file in MediaStore. Returns the inserted
     * content uri, or null if the copy fails (after a toast), the content uri is null, or the
     * insert throws.
     */
    private Uri getRingtoneUri(Ringtone ringTone, SET_TYPE setType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        for (SET_TYPE t : SET_TYPE.values()) {
            // Puts one boolean per SET_TYPE under its getType key; only the one matching setType
            // is true.
            values.put(t.getType(), t.getType().equals(setType.getType()));
        }
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File newSoundFile = Commons.copyRing(this, ringTone, setType);
        if (newSoundFile == null) {
            showToast(R.string.permission_denied);
            return null;
        }
        if (setType == SET_TYPE.DOWNLOAD) {
            ringTone.buildCode();
            ringTone.file(newSoundFile.getPath());
        }
        try {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, "ringtones");
            values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, newSoundFile.getName());
            values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
            // Any row already holding this file path is removed before the insert, so repeated
            // sets do not stack duplicate entries.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newSoundFile.getAbsolutePath()});
            if (uri != null) {
                return getContentResolver().insert(uri, values);
            }
        } catch (Exception ex) {
            Commons.LOG(ex, TAG, "Exception");
        }
        return null;
    }
    /**
     * A missing tag defaults to RINGTONE. Online ringtones need a network. DOWNLOAD skips the
     * permission confirmation. When showPermissionConfirm returns true, pendingSetType stays set
     * for the permission callbacks.
     */
    private View.OnClickListener setRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SET_TYPE setType = (SET_TYPE) view.getTag();
            if (setType == null) {
                setType = SET_TYPE.RINGTONE;
            }
            MainApplication application = getMainApplication();
            if (ringtone == null) {
                application.recordEvent("SetRingtoneError", "error_ring_null", "1");
                return;
            }
            application.recordEvent(setType.shortName(), setType.shortName(), "1");
            if (ringtone.isOnline() && !InternetChecker.isNetworkConnected(getApplicationContext())) {
                showToast(R.string.internet_disconnected);
                return;
            }
            if (RingtonePlayer.getInstance().isMediaPlaying()) {
                RingtonePlayer.getInstance().pause();
            }
            // Both flags are set before the permission check so onResume can retry once the user
            // comes back from settings.
            isRequestSetRingtone = true;
            pendingSetType = setType;
            if (pendingSetType == SET_TYPE.DOWNLOAD) {
                pendingSetType = null;
                postRequestPermission(setType);
            } else if (!showPermissionConfirm()) {
                pendingSetType = null;
                postRequestPermission(setType);
            }
        }
    };
    /**
     * A null uri is treated as failure except for an offline DOWNLOAD, which has nothing to
     * register. On success the id is saved under the type's key, and the interstitial is shown
     * with isFinish set so the screen closes after the ad.
     */
    private void processSetRingtone(Uri ringtoneUri, SET_TYPE setType, Ringtone ringtone) {
        if (ringtoneUri == null && (setType != SET_TYPE.DOWNLOAD || ringtone.isOnline())) {
            showToast(setType.getNok());
        } else {
            if (setType != SET_TYPE.DOWNLOAD) {
                try {
                    // Makes the uri the system default for its media type; a SecurityException
                    // here shows permission denied and returns before anything is saved.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), setType.getMediaType(), ringtoneUri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (ex instanceof SecurityException) {
                        showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    }
                    return;
                }
            }
            RingtonePreferences.getInstance().putValue(setType.getKeySave(), ringtone.getId());
            showToast(setType.getOk());
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        }
    }

    /**
     * Returns early when checkPermission reports the permission missing; the answer then arrives
     * in onRequestPermissionsResult. Once the user confirms, the ringtone is marked online with an
     * empty file path, the update listeners are sent it, and the screen finishes.
     */
    private void deleteRingtone() {
        if (!checkPermission(REQUEST_PERMISSION_READ_WRITE)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            public void onClick(DialogInterface dialog, int id) {
                // The player is reset first, so the file being deleted is no longer playing.
                RingtonePlayer.getInstance().reset();
                Commons.deleteRing(DetailActivity.this.getApplicationContext(), ringtone.getFile(), deleteListener);
                Commons.listDownloads = null;
                ringtone.online(true).file("");
                for (EventListener listener : ListRingtoneAdapter.getUpdateEventListeners()) {
                    listener.onEvent(new Event(Commons.UpdateDownloadList, ringtone));
                }
                finish();
                getMainApplication().recordEvent(DELETE_RINGTONE_EVENT, DELETE_RINGTONE_EVENT, "1");
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        builder.show();
    }

    /**
     * Called when Commons.deleteRing reports completion; showToast posts to the UI thread, so the
     * calling thread does not matter.
     */
    private RingActionListener deleteListener = new RingActionListener(){
        public void onCompleted() throws IOException {
            showToast(R.string.delete_msg);
        }
    };


    private void showToast(int messageId) {
        showToast(messageId, Toast.LENGTH_SHORT);
    }

    /**
     * Going through runOnUiThread lets background callers, such as getRingtoneUri running inside
     * SetRingtoneTask, show a toast.
     */
    private void showToast(final int messageId, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), messageId, duration).show();
                } catch (Exception ex) {
                    Commons.LOG(ex, getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }

    /**
     * Minutes and seconds without zero padding, so 65000 ms gives "1:5".
     */
    private String millisecondsToString(long milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        return minutes + ":" + (TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
    }

    /**
     * Holds the activity weakly and drops messages once it is gone; runnables posted with
     * postDelayed bypass handleMessage and run anyway.
     */
    private static class PlayingHandler extends Handler {
        WeakReference<DetailActivity> weakActivity;

        public PlayingHandler(DetailActivity activity) {
            this.weakActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            DetailActivity activity = weakActivity.get();
            if (activity == null || activity.getApplicationContext() == null) {
                return;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Ids already reported to the download callback in this process; copy-on-write so concurrent
     * tasks can add to it.
     */
    private static CopyOnWriteArrayList<Integer> downloadedIds = new CopyOnWriteArrayList<>();
}
