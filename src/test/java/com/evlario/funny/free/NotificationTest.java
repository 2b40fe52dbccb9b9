/*
 * Checks the notification job. StartActivity schedules NotificationJobService, runJob runs it the
 * way the scheduler would, and the posted notifications are read back from the shadow
 * NotificationManager. The ids of the server notifications already sent are kept in
 * RingtonePreferences under LAST_SENT_NOTIFY. A run skips ids found there, and a tap on a
 * notification records its id there, so the tests read or reset that set to control what gets
 * posted.
 */
package com.evlario.funny.free;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.service.NotificationJobService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    /**
     * Fails unless exactly one job is pending, so a second schedule would show up here; it returns
     * that job.
     */
    private static JobInfo pendingJob() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        return jobs.get(0);
    }

    /**
     * Runs the scheduled job as the system would, until it reports itself finished.
     */
    private static void runJob() {
        ServiceController<NotificationJobService> job = Robolectric.buildService(NotificationJobService.class).create();
        // The job never reads its parameters.
        assertTrue(job.get().onStartJob(null));
        // onStartJob returning true means the work goes on after it returns. The wait ends when
        // the service calls jobFinished, which the shadow records.
        waitFor("the job", () -> shadowOf(job.get()).getIsJobFinished());
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void jobPostsEachServerNotificationOnceAndSchedulesItsNextRun() {
        waitForConfiguration();
        // Starting the app schedules the first run 120 s ahead.
        Robolectric.buildActivity(StartActivity.class).setup();
        JobInfo first = pendingJob();
        assertEquals(NotificationJobService.class.getName(), first.getService().getClassName());
        assertEquals(120_000L, first.getMinLatencyMillis());

        runJob();
        // The stub server offers three notifications. Each must go to the app's channel, and that
        // channel must exist.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        Set<String> titles = new HashSet<>();
        for (Notification notification : posted) {
            assertEquals(MainApplication.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(3, posted.size());
        assertTrue(titles.contains("New funny ringtones"));
        assertTrue(notifications().getNotificationChannel(MainApplication.NOTIFICATION_CHANNEL_ID) != null);
        Set<String> sent = RingtonePreferences.getInstance().getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY);
        // All three notification ids are recorded as sent.
        assertEquals(new HashSet<>(java.util.Arrays.asList("n1", "n2", "n3")), sent);
        // The next run comes after the configured interval (awaitSend, 60 s).
        assertEquals(60_000L, pendingJob().getMinLatencyMillis());

        // With the posted notifications cleared, a second run posts none, because every id is
        // already in the sent set.
        notifications().cancelAll();
        runJob();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    /**
     * Taps the posted notification with this title: what its content intent starts.
     */
    private static Intent tap(String title) throws Exception {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // Sending the content intent starts an activity, which the application's shadow
                // records as the next one started.
                notification.contentIntent.send();
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void tappingANotificationOpensItsSearchOrApp() throws Exception {
        waitForConfiguration();
        runJob();
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        // The sent set is emptied after the run, so the checks below can see that each tap puts
        // its notification's id back.
        preferences.putStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY, new HashSet<>());

        // The tapped intent opens StartActivity, which passes the notification's search keyword on
        // to SearchActivity.
        StartActivity search = Robolectric.buildActivity(StartActivity.class, tap("New funny ringtones")).setup().get();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("funny", opened.getStringExtra("onSearchKey"));
        assertTrue(preferences.getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY).contains("n1"));

        // A notification that carries a link opens a view intent for its store page instead, and
        // n2 is recorded the same way.
        StartActivity app = Robolectric.buildActivity(StartActivity.class, tap("Try Funny Alarms")).setup().get();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.funnyalarms", opened.getDataString());
        assertTrue(preferences.getStringSet(RingtonePreferences.ReferenceKey.LAST_SENT_NOTIFY).contains("n2"));
    }
}
