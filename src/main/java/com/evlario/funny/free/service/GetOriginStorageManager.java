/*
 * Runs a repeating request on its own HandlerThread. startProcess builds the thread once and posts
 * the task at once. pauseProcess drops the pending run, resumeProcess reschedules it one interval
 * later, and cancelProcess quits the looper so that the next start builds a new thread. started
 * and paused are changed under the instance lock, and schedule checks both, so a run that ends
 * after a pause or cancel does not queue itself again.
 */
package com.evlario.funny.free.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.OriginStorage;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.URLBuilder;

/**
 * Asks the origin storage service in the background, again at the stored interval while the
 * screens run, and points URLBuilder's downloads at the storage it names.
 */
public class GetOriginStorageManager {
    /**
     * Milliseconds between two requests when no interval is stored.
     */
    private static final long DEFAULT_INTERVAL = 10 * 60 * 1000L;
    /**
     * Retry delay, in milliseconds, while the configuration is not loaded yet.
     */
    private static final long CONFIGURATION_WAIT = 1000L;
    private static GetOriginStorageManager instance;
    private Handler handler;
    private boolean started = false;
    private boolean paused = false;

    private final Runnable process = new Runnable() {
        @Override
        public void run() {
            // The address to ask comes with the configuration, whose load also renews URLBuilder:
            // ask once it is loaded.
            if (Commons.commonInfo == null) {
                schedule(CONFIGURATION_WAIT);
                return;
            }
            OriginStorage originStorage = HttpGetService.getOriginStorage();
            // A null answer or an empty origin leaves URLBuilder's current values as they are.
            if (originStorage != null && !TextUtils.isEmpty(originStorage.getStorageOrigin())) {
                URLBuilder.getInstance()
                        .setStorageOrigin(originStorage.getStorageOrigin())
                        .setStorageNCVN(originStorage.getStorageNCVN())
                        .setFolderSupport(originStorage.getFolderSupport());
            }
            // Rescheduled whether or not an origin came back, so a null answer is retried after
            // one interval.
            schedule(interval());
        }
    };

    public static synchronized GetOriginStorageManager getInstance() {
        if (instance == null) {
            instance = new GetOriginStorageManager();
        }
        return instance;
    }

    public synchronized void startProcess() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("GetOriginStorage");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        started = true;
        paused = false;
        // Removing first keeps a second startProcess from leaving two runs queued.
        handler.removeCallbacks(process);
        handler.post(process);
    }

    public synchronized void pauseProcess() {
        paused = true;
        if (handler != null) {
            handler.removeCallbacks(process);
        }
    }

    public synchronized void resumeProcess() {
        if (started && paused) {
            paused = false;
            // Resuming waits a full interval instead of running at once.
            schedule(interval());
        }
    }

    public synchronized void cancelProcess() {
        started = false;
        if (handler != null) {
            handler.removeCallbacks(process);
            // Quitting the looper ends the thread; handler is set to null so that startProcess
            // builds a new one.
            handler.getLooper().quit();
            handler = null;
        }
    }

    private static long interval() {
        return RingtonePreferences.getInstance()
                .getLong(RingtonePreferences.ReferenceKey.ORIGIN_STORAGE_INTERVAL, DEFAULT_INTERVAL);
    }

    private synchronized void schedule(long delay) {
        if (started && !paused && handler != null) {
            handler.removeCallbacks(process);
            handler.postDelayed(process, delay);
        }
    }
}
