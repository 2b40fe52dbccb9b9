/*
 * A started service that polls for notifications on its own HandlerThread, posting its fetch task
 * again after each run.
 */
package com.evlario.funny.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.evlario.funny.free.common.Commons;

/**
 * Below API 23: posts the server's new notifications, then again after the stored interval.
 */
public class NotifyService extends Service {
    private Handler handler;

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            try {
                AlarmNotification.showNewNotifications(getApplicationContext(), "service");
            } catch (Exception e) {
                Commons.LOG(e, "NotifyService");
            }
            // getAwaitSend is in seconds, so it is turned into milliseconds: the default of 60
            // gives 60000. The task is posted again even after a failed fetch.
            handler.postDelayed(this, AlarmNotification.getAwaitSend() * 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Further start commands reuse the running handler, so only one fetch loop exists.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("NotifyService");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(fetch);
        }
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Removing the pending fetch before quitting ends the loop.
            handler.removeCallbacks(fetch);
            handler.getLooper().quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
