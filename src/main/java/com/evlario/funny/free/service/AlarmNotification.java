/*
 * Posts one system notification per new server notice and remembers each notice's id in
 * preferences. showNewNotifications reads the stored ids, passes them to
 * HttpGetService.getNotifies, then for each notice builds a StartActivity intent carrying its id
 * and any keyword or app. It posts that notification and records the id through addSentId.
 * getAwaitSend gives the delay, in seconds, that the scheduling services wait between runs, and
 * those services call showNewNotifications from background threads.
 */
package com.evlario.funny.free.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.R;
import com.evlario.funny.free.StartActivity;
import com.evlario.funny.free.model.Notify;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpGetService;

import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Posts the server's new notifications and keeps the ids already sent or opened, so that none is
 * posted twice.
 */
public class AlarmNotification {

    /**
     * Synchronized, so the read, add and write of the id set run one call at a time and two calls
     * cannot drop each other's id.
     */
    public static synchronized void addSentId(String id) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        Set<String> sentIds = preferences.getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY);
        sentIds.add(id);
        preferences.putStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, sentIds);
    }

    /**
     * Fetches the notifications not sent yet, posts each and badges the launcher icon with their
     * count. Runs off the main thread.
     */
    public static void showNewNotifications(Context context, String type) {
        Set<String> sentIds = RingtonePreferences.getInstance().getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY);
        List<Notify> notifies = HttpGetService.getNotifies(type, sentIds);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notify notify : notifies) {
            Intent intent = new Intent(context, StartActivity.class);
            // NEW_TASK is needed to start from a non-Activity context; CLEAR_TOP removes
            // activities above an existing StartActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("idLastSent", notify.getId());
            if (!TextUtils.isEmpty(notify.getKeyword())) {
                intent.putExtra("onSearchKey", notify.getKeyword());
            }
            if (!TextUtils.isEmpty(notify.getApp())) {
                intent.putExtra("openApp", notify.getApp());
            }
            // The id's hash is the request code, so each notice gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with that code.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notify.getId().hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MainApplication.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(notify.getTitle())
                    .setContentText(notify.getMessage())
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // The same hash is used as the notification id, so a repeated id replaces the earlier
            // notification instead of adding another.
            manager.notify(notify.getId().hashCode(), builder.build());
            // The id is recorded only after posting, so if posting throws, the id stays unsent and
            // is asked for again on the next run.
            addSentId(notify.getId());
        }
        if (!notifies.isEmpty()) {
            // The badge is set to this run's count and is not added to an earlier one; three new
            // notices set it to 3.
            ShortcutBadger.applyCount(context, notifies.size());
        }
    }

    /**
     * Seconds until the next fetch, as the configuration stores it.
     */
    public static long getAwaitSend() {
        // 60 seconds when nothing is stored.
        return RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.AWAIT_SEND, 60);
    }
}
