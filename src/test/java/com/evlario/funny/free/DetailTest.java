/*
 * Robolectric tests of the ringtone detail screen. They cover playback with the seek bar and
 * times, and setting a call ringtone, notification or alarm sound through the permission dialog.
 * They also cover downloading into My downloads and deleting from there, a download that fails,
 * and the close broadcast. Each test starts after AppTest's reset and device(), which registers an
 * in-memory "media" provider and waits for the configuration load. A screen gets its ringtone as
 * the ringtone's toString text in the "KeyRingtone" extra. Results are read from toasts,
 * RingtonePreferences keys, RingtoneManager defaults and the rows the media provider received.
 */
package com.evlario.funny.free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpGetService;
import com.evlario.funny.free.request.HttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {

    /**
     * MediaStore as the app's target (API 28) had it: rows by file path, deleting none is no error.
     * (Robolectric's own fake media provider throws on a delete that matches nothing.)
     */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Inserted values in insert order; tests read row 0 and row 1 to see which sound was
         * written first.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "audio/mp3"; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count after the add, so the first insert gets id 1 and the second
            // gets id 2.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Matches on the file path in the first selection argument and returns how many rows
            // went; zero matches returns 0 instead of throwing.
            rows.removeIf(v -> args[0].equals(v.getAsString("_data")));
            return before - rows.size();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStandIn media;

    @Before
    public void device() {
        // Registered under the authority "media", which is MediaStore's, so the app's MediaStore
        // inserts and deletes land here.
        media = Robolectric.buildContentProvider(MediaStandIn.class).create("media").get();
        // Install-time permissions; storage is granted per test.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The default list has to be loaded before popular() looks up a ringtone by id.
        waitForConfiguration();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * clickable at once.
     */
    private ActivityController<DetailActivity> open(Ringtone ringtone) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("KeyRingtone", ringtone.toString());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    /**
     * Linear search by id over the default list; an unknown id fails the test with an
     * AssertionError.
     */
    private Ringtone popular(String id) {
        for (Ringtone r : Commons.dataDefault(app)) {
            if (r.getId().equals(id)) return r;
        }
        throw new AssertionError("no ringtone " + id);
    }

    /**
     * The cache is cleared first so the ranking is fetched again, not reused. The result is a
     * 0-based index, so a smaller number means a higher place.
     */
    private static int topDownloadsRank(String id) {
        HttpRequest.cleanCache();
        List<Ringtone> top = HttpGetService.topdownRingtone();
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).getId().equals(id)) return i;
        }
        throw new AssertionError("not in top downloads: " + id);
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Icons are compared by the resource id their drawable was made from, which matches the
     * R.drawable constants.
     */
    private static int icon(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Null when no toast has shown since the test began or since ShadowToast.reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailPlaysPausesWithSeekBarAndTimesAndGoesBack() throws Exception {
        DetailActivity detail = open(popular("101")).get();
        assertEquals("Funny Cat", ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        View play = detail.findViewById(R.id.icon_playing_status);
        SeekBar seekBar = detail.findViewById(R.id.seekBar);
        TextView current = detail.findViewById(R.id.currentTime);
        TextView max = detail.findViewById(R.id.maxTime);

        play.performClick();
        // Playing time passes in small steps, so the player thread keeps up with the clock.
        waitFor("the seek bar to move", () -> {
            // Each poll moves the main clock only 50 ms, so the player's progress updates keep
            // pace instead of the clock jumping past the whole sound.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return seekBar.getProgress() > 0;
        });
        assertEquals(101, RingtonePlayer.getInstance().getPos());
        assertEquals(R.drawable.icon_playing_big, icon(play));
        // The media info provider gives every source 3000 ms, shown as minutes:seconds without
        // padding, so "0:3".
        assertEquals("0:3", max.getText().toString());
        // After the wait the current time can be 1 or 2 seconds, depending on how many 50 ms steps
        // ran.
        assertTrue(current.getText().toString(), current.getText().toString().matches("0:[12]"));
        screenshot(detail, "detail");

        play.performClick();
        waitFor("paused", () -> icon(play) == R.drawable.icon_pause_big);
        assertFalse(RingtonePlayer.getInstance().isMediaPlaying());

        detail.findViewById(R.id.back_detail).performClick();
        waitFor("the detail screen to close", detail::isFinishing);
    }

    @Test
    public void setAsRingtoneAsksPermissionsThenSetsSavesAndCloses() {
        ActivityController<DetailActivity> controller = open(popular("102"));
        DetailActivity detail = controller.get();
        // No ringtone is set before the click, so a later value can only come from the app.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        detail.findViewById(R.id.icon_set_call).performClick();
        // Without storage permission the first click opens the confirm dialog and sets nothing.
        Intent dialog = shadowOf(detail).getNextStartedActivity();
        assertEquals(DialogPermissionConfirm.class.getName(), dialog.getComponent().getClassName());
        Robolectric.buildActivity(DialogPermissionConfirm.class, dialog).setup().get()
                .findViewById(R.id.btn_confirm_yes).performClick();
        // Yes in the dialog makes the detail screen request the runtime permission; the looper
        // must run for that request to arrive.
        ShadowLooper.idleMainLooper();
        assertTrue(Arrays.asList(shadowOf(detail).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull(toast());

        grantStorage();
        // Pausing and resuming after the grant stands for returning from the system permission
        // prompt; the app goes on with the set from there.
        controller.pause().resume();
        waitFor("the success toast", () -> "Ringtone set.".equals(toast()));
        // The copy of the stand-in storage's file went into MediaStore as row 1, which is now set.
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
        assertTrue(new File(media.rows.get(0).getAsString("_data")).length() > 0);
        assertEquals("102", RingtonePreferences.getInstance().getString("keysavephone"));
        waitFor("the detail screen to close", detail::isFinishing);
    }

    @Test
    public void withPermissionsInPlaceEachTypeSetsItsOwnSoundAndKey() {
        // With storage granted up front, no dialog opens and each click sets its sound at once.
        grantStorage();
        open(popular("105")).get().findViewById(R.id.icon_set_notification).performClick();
        waitFor("notification set", () -> "Notification sound set.".equals(toast()));
        open(popular("109")).get().findViewById(R.id.icon_set_alarm).performClick();
        waitFor("alarm set", () -> "Alarm sound set.".equals(toast()));

        assertEquals("105", RingtonePreferences.getInstance().getString("key_save_notifi"));
        assertEquals("109", RingtonePreferences.getInstance().getString("key_save_alarm"));
        // Read with a "" default: the call ringtone key must stay unset, because only notification
        // and alarm were set.
        assertTrue(RingtonePreferences.getInstance().getString("keysavephone", "").isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The two defaults must point at different media rows; each type inserts its own copy.
        assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Notification (105) was set first, so it is row 0; alarm (109) is row 1.
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean("is_notification"));
        assertEquals(Boolean.TRUE, media.rows.get(1).getAsBoolean("is_alarm"));
    }

    @Test
    public void refusedPermissionSetsNothing() {
        ActivityController<DetailActivity> controller = open(popular("101"));
        controller.get().findViewById(R.id.icon_set_call).performClick();
        Robolectric.buildActivity(DialogPermissionConfirm.class, shadowOf(controller.get()).getNextStartedActivity())
                .setup().get().findViewById(R.id.btn_confirm_no).performClick();
        waitFor("the refusal toast", () -> toast() != null);
        assertEquals(app.getString(R.string.permission_reject), toast());
        // A refusal asks the system for nothing and inserts nothing, and the screen stays open.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        assertTrue(media.rows.isEmpty());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void downloadStoresListsCountsAndDeleteRemoves() {
        grantStorage();
        int rankBefore = topDownloadsRank("113");

        // From the new list (tab 1) into the detail screen of Funny Kitten Purr.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragmentId", 1)).setup();
        ListView list = main.get().findViewById(R.id.listview_ringtone);
        waitFor("the new list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Advancing 100 ms lets the list lay out its child rows; child 1 is position 1 only
        // because AppTest resets the scroll index to 0.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View row = list.getChildAt(1);
        assertEquals("113", ((Ringtone) list.getAdapter().getItem(1)).getId());
        row.findViewById(R.id.btn_click_detail).performClick();
        // Paused while the detail screen is in front, so main.resume() later refreshes the row's
        // status icon.
        main.pause();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();

        detail.findViewById(R.id.icon_set_download).performClick();
        waitFor("the download", () -> "Download complete.".equals(toast()));
        waitFor("the detail screen to close", detail::isFinishing);
        main.resume();
        assertEquals(R.drawable.icon_download_status, icon(row.findViewById(R.id.icon_list_ringtone_status)));

        assertEquals(1, Commons.dataDownloaded().size());
        Ringtone downloaded = Commons.dataDownloaded().get(0);
        assertEquals("113", downloaded.getId());
        assertFalse(downloaded.isOnline());
        assertTrue(new File(downloaded.getFile()).length() > 0);
        // A smaller index means the ranking now counts this download.
        assertTrue(topDownloadsRank("113") < rankBefore);

        // My downloads (tab 3) lists it; its detail screen deletes it.
        MainActivity mine = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragmentId", 3)).setup().get();
        ListView myList = mine.findViewById(R.id.listview_ringtone);
        // Lets the My downloads tab (fragmentId 3) load and lay out its single row.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, myList.getAdapter().getCount());
        myList.getChildAt(0).findViewById(R.id.btn_click_detail).performClick();
        DetailActivity own = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        // A ringtone that is already downloaded shows no download button, only delete.
        assertEquals(View.GONE, own.findViewById(R.id.icon_set_download).getVisibility());
        own.findViewById(R.id.icon_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper carries out the delete that the positive button queued.
        ShadowLooper.idleMainLooper();
        assertEquals("Ringtone deleted.", toast());
        assertFalse(new File(downloaded.getFile()).exists());
        assertTrue(Commons.dataDownloaded().isEmpty());
        assertTrue(own.isFinishing());
    }

    @Test
    public void aDownloadTheStorageCannotServeFailsEachTime() {
        grantStorage();
        // Ringtone 999 is not in the configuration, and the server cannot supply its file.
        DetailActivity detail = open(Ringtone.newRingtone("999", "Lost Laugh", "funny/lost-laugh.mp3")).get();
        // No file could be made: the app says so with its permission message.
        String failure = app.getString(R.string.permission_denied);
        detail.findViewById(R.id.icon_set_download).performClick();
        waitFor("the failure", () -> failure.equals(toast()));
        // Cleared so that the second wait sees only the answer to the second click.
        ShadowToast.reset();
        detail.findViewById(R.id.icon_set_download).performClick();
        waitFor("the second answer", () -> toast() != null);
        // The second try fails the same way; nothing from the first failure changes the outcome.
        assertEquals(failure, toast());
        assertTrue(Commons.dataDownloaded().isEmpty());
    }

    @Test
    public void closeBroadcastEndsOnlyADetailScreenThatAskedForIt() {
        DetailActivity waiting = open(popular("101")).get();
        DetailActivity left = open(popular("102")).get();
        // Back on the first screen only. Its close must wait for the broadcast, which arrives when
        // the main looper runs.
        waiting.onBackPressed();
        // The interstitial path: no ad is ever ready, so the close comes as a broadcast.
        assertFalse(waiting.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.isFinishing());
        // The screen that did not press back ignores the broadcast.
        assertFalse(left.isFinishing());
    }
}
