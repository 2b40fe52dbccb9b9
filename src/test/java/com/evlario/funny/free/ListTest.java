/*
 * Drives the home screen's ringtone lists in Robolectric. Each test opens MainActivity on a tab
 * chosen by the "fragmentId" extra, waits for its ListView to fill, then reads the rows back as
 * Ringtone items or taps their views. The static helpers all work from the activity's views, so
 * they see what a user would, and started() reads the next activity the app launched. The tests
 * share app-wide singletons (RingtonePlayer, RingtonePreferences and URLBuilder), and each calls
 * waitForConfiguration before its checks.
 */
package com.evlario.funny.free;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.URLBuilder;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListTest extends AppTest {
    /**
     * The Robolectric application is the context for the intents and for Commons.dataDefault, the
     * default ringtone list the Popular checks compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens MainActivity on a tab and returns once that tab has rows. Tab 3, My downloads, starts
     * empty in these tests, so waiting for rows there would never end and the check is skipped for
     * it.
     */
    private MainActivity open(int tab) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("fragmentId", tab);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = list(activity);
        // The ListView is looked up once, but its adapter is read on every check, because the
        // adapter may still be null or empty when setup returns.
        waitFor("list " + tab, () -> tab == 3 || (list.getAdapter() != null && list.getAdapter().getCount() > 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // lays the rows out
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listview_ringtone);
    }

    /**
     * Collects the ringtone ids in adapter order. An adapter that is still null gives an empty
     * list instead of a failure, which the empty My downloads check relies on.
     */
    private static List<String> ids(MainActivity activity) {
        ListView list = list(activity);
        List<String> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((Ringtone) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /**
     * row is a child index of the ListView, which counts only the rows laid out on screen; while
     * the list is unscrolled it equals the adapter position.
     */
    private static void tap(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.layout_item_ringtone).performClick();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_TopBar)).getText().toString();
    }

    /**
     * Identifies a row's status icon by the drawable resource it was created from, e.g.
     * R.drawable.icon_playing while that row plays.
     */
    private static int icon(View row) {
        ImageView status = row.findViewById(R.id.icon_list_ringtone_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the next activity started from this activity off the shadow's queue, so a second call
     * no longer sees it; null when nothing was started.
     */
    private static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTabShowsItsListAndTitle() throws Exception {
        waitForConfiguration();
        // Expected Popular order: the ids of Commons.dataDefault in its own order.
        List<String> defaults = new ArrayList<>();
        for (Ringtone r : Commons.dataDefault(app)) defaults.add(r.getId());

        MainActivity popular = open(0);
        assertEquals("Popular", title(popular));
        assertEquals(defaults, ids(popular));
        screenshot(popular, "list");

        MainActivity newest = open(1);
        assertEquals("Top new", title(newest));
        // The server's Top new list holds 14 ringtones, newest first.
        assertEquals(14, ids(newest).size());
        assertEquals("114", ids(newest).get(0));   // added last
        assertEquals("101", ids(newest).get(13));  // added first

        MainActivity top = open(2);
        assertEquals("Top downloads", title(top));
        assertEquals(14, ids(top).size());
        assertEquals("104", ids(top).get(0));      // most downloaded by far

        MainActivity mine = open(3);
        assertEquals("My downloads", title(mine));
        assertTrue(ids(mine).isEmpty());
        // A list view made again (as on a return from the back stack) gets the list too.
        Fragment tab = mine.getSupportFragmentManager().findFragmentById(R.id.containerList);
        // Detaching destroys the fragment's view and attaching makes a new one. commitNow runs
        // each step at once, and list(mine) looks the view up again, so the check below sees the
        // new ListView rather than the dropped one.
        mine.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        mine.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertNotNull(list(mine).getAdapter());

        // The top bar's search button must start SearchActivity.
        mine.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), started(mine).getComponent().getClassName());
    }

    @Test
    public void rowPlaysAndPausesUntilMaxListenThenOpensDetail() {
        waitForConfiguration();
        // max_listen of 5 is the number of plays allowed from the list before a tap opens the
        // detail screen; the count of taps below depends on it.
        assertEquals(5, RingtonePreferences.getInstance().getInteger("max_listen", 0));
        MainActivity activity = open(0);
        ListView list = list(activity);
        View first = list.getChildAt(0);

        // Tapping the first row's name is play 1; tapping the status icon of the playing row then
        // pauses it.
        first.findViewById(R.id.text_ringtone_name).performClick();
        waitFor("playing", () -> icon(first) == R.drawable.icon_playing);
        assertTrue(RingtonePlayer.getInstance().isMediaPlaying());
        first.findViewById(R.id.icon_list_ringtone_status).performClick();
        waitFor("paused", () -> icon(first) == R.drawable.icon_pause);
        assertFalse(RingtonePlayer.getInstance().isMediaPlaying());

        // Five plays (the pause above is no play) are allowed; the sixth goes to the detail screen.
        for (int i = 1; i < 5; i++) {
            // Plays 2 to 5, on rows 1 to 4; each tap moves the player to that row's ringtone.
            tap(list, i);
        }
        // getPos holds the id of the ringtone last played, as an int: after the loop that is row
        // 4's id.
        assertEquals(Integer.parseInt(ids(activity).get(4)), RingtonePlayer.getInstance().getPos());
        assertNull(started(activity));
        // The sixth play, on row 0, starts DetailActivity instead, with isPlay true and the row's
        // ringtone as JSON under KeyRingtone.
        tap(list, 0);
        Intent detail = started(activity);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isPlay", false));
        assertEquals("101", new Gson().fromJson(detail.getStringExtra("KeyRingtone"), Ringtone.class).getId());

        // The detail button opens the same screen directly: isPlay false, and the ringtone is
        // still marked online.
        list.getChildAt(2).findViewById(R.id.btn_click_detail).performClick();
        detail = started(activity);
        assertFalse(detail.getBooleanExtra("isPlay", true));
        Ringtone sent = new Gson().fromJson(detail.getStringExtra("KeyRingtone"), Ringtone.class);
        assertEquals(ids(activity).get(2), sent.getId());
        assertTrue(sent.isOnline());
    }

    @Test
    public void withoutInterstitialsPlaysNeverLeaveTheList() {
        waitForConfiguration();
        // With supportInter off, the sixth play, which opened the detail screen in the test above,
        // stays in the list.
        RingtonePreferences.getInstance().putValue("supportInter", false).clearKeepValues();
        MainActivity activity = open(1);
        ListView list = list(activity);
        for (int i = 0; i < 5; i++) {
            tap(list, i);
        }
        tap(list, 0);
        assertNull(started(activity));
        // Row 0's ringtone is playing again, so the sixth tap was an ordinary play.
        assertEquals(Integer.parseInt(ids(activity).get(0)), RingtonePlayer.getInstance().getPos());
    }

    @Test
    public void aFailingOnlineRingIsRetriedOnceThenStops() {
        waitForConfiguration();
        // players collects each player's shadow as it is created, so the test can raise errors on
        // it. sources records each data source the app loads, which is one entry per attempt to
        // play.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<DataSource> sources = new ArrayList<>();
        // The sound never loads: preparing never ends by itself, the player reports the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, -1);
        });
        MainActivity activity = open(1);
        tap(list(activity), 0);
        // Tapping row 0 of Top new makes the first attempt; the error raised on it must bring
        // exactly one retry.
        waitFor("the first try", () -> sources.size() == 1);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor("the retry", () -> sources.size() == 2);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After the second error the player stops. There are two loads in all, and the row's icon
        // is back to normal.
        waitFor("the stop", () -> !RingtonePlayer.getInstance().isPlaying());
        assertEquals(2, sources.size());
        assertEquals(R.drawable.icon_normal, icon(list(activity).getChildAt(0)));
    }

    @Test
    public void downloadsLeadPopularOnceAndAreMarkedInOtherLists() throws Exception {
        waitForConfiguration();
        // As on a device, a player called in the wrong state throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Ringtone whistle = null;
        // Picks the default ringtone with id 112 and gives it, with a file name, to storeDownload,
        // which returns the file checked below.
        for (Ringtone r : Commons.dataDefault(app)) if (r.getId().equals("112")) whistle = r;
        File file = storeDownload(whistle, "down_funny-slide-whistle.mp3");

        MainActivity popular = open(0);
        // The download moves to the top of Popular instead of being added: it appears once, and
        // the row count stays that of the default list.
        assertEquals("112", ids(popular).get(0));
        assertEquals(1, Collections.frequency(ids(popular), "112"));
        assertEquals(Commons.dataDefault(app).size(), ids(popular).size());
        assertEquals(R.drawable.icon_download_status, icon(list(popular).getChildAt(0)));

        // After a paused preview the download plays from its own file.
        ListView rows = list(popular);
        // Row 1 is now an online ringtone. It is played and then paused, so the download's play
        // starts from a paused player, where EMULATE makes any call made in the wrong state throw.
        tap(rows, 1);
        waitFor("playing", () -> icon(rows.getChildAt(1)) == R.drawable.icon_playing);
        rows.getChildAt(1).findViewById(R.id.icon_list_ringtone_status).performClick();
        waitFor("paused", () -> icon(rows.getChildAt(1)) == R.drawable.icon_pause);
        tap(rows, 0);
        waitFor("the download playing", () -> icon(rows.getChildAt(0)) == R.drawable.icon_playing);
        // The file still exists and row 0's item is offline, so the play used the stored file.
        assertTrue(file.exists());
        assertFalse(((Ringtone) rows.getAdapter().getItem(0)).isOnline());

        MainActivity newest = open(1);
        // In Top new the same ringtone, wherever it falls, is marked offline, points at the stored
        // file and shows the download icon.
        int at = ids(newest).indexOf("112");
        Ringtone marked = (Ringtone) list(newest).getAdapter().getItem(at);
        assertFalse(marked.isOnline());
        assertEquals(file.getPath(), marked.getFile());
        assertEquals(R.drawable.icon_download_status, icon(list(newest).getChildAt(at)));
    }

    @Test
    public void downloadsUseTheOriginStorageOnceStartAsksForIt() {
        // As on a cold start, the home screen opens while the configuration still loads.
        Robolectric.buildActivity(StartActivity.class).setup();
        waitForConfiguration();
        // With the origin storage, the download URL for this path is HOST plus
        // /origin/ringstorage/ plus the path.
        String path = "funny/funny-cat.mp3";
        waitFor("the origin storage", () -> {
            // Each check first idles the main looper, so work StartActivity posted there can run
            // while the configuration loads.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return URLBuilder.getInstance().download().with(path).url()
                    .equals(HOST + "/origin/ringstorage/funny/funny-cat.mp3");
        });
    }
}
