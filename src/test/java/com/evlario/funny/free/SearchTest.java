/*
 * Drives SearchActivity: the autocomplete box, the result list that puts bundled matches ahead of
 * the stub server's and loads more pages on scroll, and the trend list shown for an empty search.
 * It also covers how StartActivity turns web links and notification extras into an "onSearchKey"
 * extra. Two tests swap AsyncTask's executor to hold or watch the background requests, and each
 * restores it in a finally block, because the override applies to every test.
 */
package com.evlario.funny.free;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.request.URLBuilder;
import com.evlario.funny.free.ui.RingAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {

    private static SearchActivity open(Intent intent) {
        // Window focus is given because AutoCompleteTextView only shows its drop-down while its
        // window has focus.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    private static ListView list(SearchActivity activity) {
        return activity.findViewById(R.id.listsearch_ringtone);
    }

    /**
     * Row names in adapter order; a null adapter gives an empty list.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Ringtone) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Waits for the search's waiting bar to go and the list to hold that many rows. */
    private static void waitForRows(SearchActivity activity, int rows) {
        View bar = activity.findViewById(R.id.progress_bar_loading);
        // The bar must be gone too, so a list that briefly holds the expected count while a
        // request is still on its way does not end the wait.
        waitFor(rows + " rows", () -> bar.getVisibility() == View.GONE && names(list(activity)).size() == rows);
    }

    /** Brings the row of that name on screen and taps it. */
    private static void tapRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        list.setSelection(position);
        // setSelection scrolls only on the next layout, so the wait lasts until the row is
        // visible. Child views cover only visible rows, hence the offset from the first visible
        // position.
        waitFor("row " + name, () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.layout_item_ringtone).performClick();
    }

    @Test
    public void typingSuggestsAndSearchingPagesThroughResults() throws Exception {
        waitForConfiguration();
        SearchActivity activity = open(new Intent());
        RingAutoCompleteTextView box = activity.findViewById(R.id.edt_search);
        box.requestFocus();
        box.setText("c");
        // One letter must bring no suggestions. The always-true wait is only for the pause waitFor
        // itself makes before the popup is checked.
        waitFor("one letter", () -> true);
        assertFalse(box.isPopupShowing());
        box.setText("ca");
        // Two letters bring three suggestions, the first being Cartoon Boing.
        waitFor("the suggestions", box::isPopupShowing);
        assertEquals("Cartoon Boing", ((Ringtone) box.getAdapter().getItem(0)).getName());
        assertEquals(3, box.getAdapter().getCount());

        // "a": the 6 bundled matches lead, the server's 9 follow.
        box.setText("a");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(activity, 15);
        List<String> rows = names(list(activity));
        // Row 6, the second Funny Cat, is the first server match; names found in both sources are
        // not merged.
        assertEquals(Arrays.asList("Funny Cat", "Laughing Baby", "Duck Quack", "Cartoon Boing", "Rooster Alarm",
                "Crazy Cat Meow", "Funny Cat"), rows.subList(0, 7));
        assertEquals("Morning Alarm Clock", rows.get(14));
        screenshot(activity, "search");

        // Scrolling to the end asks page 2 (offset 20), which the 9 server matches leave empty.
        // The request is held until it is seen asked.
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor(held::add) keeps AsyncTasks from running: each one is queued in held
        // instead.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            list(activity).setSelection(14);
            // When row 14, the last row, reaches the screen, the next page is requested, and the
            // bar shows while that request is held.
            waitFor("page 2 asked", () -> !held.isEmpty());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar_loading).getVisibility());
        } finally {
            // The executor is restored first, then the held request runs; its empty page leaves
            // the 15 rows as they are.
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
        waitForRows(activity, 15);
        // Pages hold 20 rows, and page n starts at offset (n - 1) * 20, so page 3 starts at 40.
        assertTrue(URLBuilder.getInstance().search().with("a").page(3).url().contains("offset=40&limit=20"));
    }

    @Test
    public void emptySearchShowsTrendsAndTappingOneSearchesIt() {
        waitForConfiguration();
        // Opened with a keyword (as from a notification), so the server counts "quack" first.
        SearchActivity activity = open(new Intent().putExtra("onSearchKey", "quack"));
        RingAutoCompleteTextView box = activity.findViewById(R.id.edt_search);
        assertEquals("quack", box.getText().toString());
        waitForRows(activity, 2);
        assertEquals(Arrays.asList("Duck Quack", "Duck Quack"), names(list(activity)));

        // Tapping the top bar clears the box and shows the trends, under a header item named
        // search_trends that is drawn as the string resource of that name.
        activity.findViewById(R.id.layout_topbar).performClick();
        ListView list = list(activity);
        waitFor("the trends", () -> names(list).contains("quack"));
        assertEquals("", box.getText().toString());
        Ringtone header = (Ringtone) list.getAdapter().getItem(0);
        assertEquals("search_trends", header.getName());
        assertEquals(activity.getString(R.string.search_trends),
                ((TextView) list.getChildAt(0).findViewById(R.id.text_ringtone_name)).getText().toString());

        // Tapping a trend puts it in the box and searches it.
        tapRow(list, "quack");
        assertEquals("quack", box.getText().toString());
        waitForRows(activity, 2);
        assertEquals("Duck Quack", names(list).get(1));
    }

    /** The SearchActivity intent that StartActivity opened for this launch intent. */
    private static Intent searchOpenedBy(Intent launch) {
        // The launch intent goes to StartActivity, which must forward to SearchActivity; that
        // forwarded intent is returned for its extras.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void webLinkOrNotificationOpensSearchAndTopKeysShowTopLists() {
        waitForConfiguration();
        // A song link's last path part becomes the keyword: funny-cat.html gives "funny cat". The
        // top-downloads link gives the top key "topdown".
        Intent song = searchOpenedBy(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/bai-hat/funny-cat.html")));
        assertEquals("funny cat", song.getStringExtra("onSearchKey"));
        assertEquals("funny", searchOpenedBy(new Intent().putExtra("onSearchKey", "funny")).getStringExtra("onSearchKey"));
        Intent top = searchOpenedBy(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/top-downloads")));
        assertEquals("topdown", top.getStringExtra("onSearchKey"));

        // Searching topdown lists the server's 14 top downloads.
        SearchActivity activity = open(top);
        waitForRows(activity, 14);

        RingAutoCompleteTextView box = activity.findViewById(R.id.edt_search);
        box.setText("topnew");
        // With "topnew" in the box, the top button asks for the top new list. The check right
        // after the click shows that the bundled five are set before any server answer.
        activity.findViewById(R.id.button_search_top).performClick();
        // The bundled top new show at once, then the server's whole top list.
        assertEquals(Arrays.asList("Spring Boing", "Funny Kitten Purr", "Funny Slide Whistle", "Morning Alarm Clock",
                "Rubber Duck Squeak"), names(list(activity)));
        waitForRows(activity, 14);
        assertEquals("Duck Quack", names(list(activity)).get(11));
    }

    @Test
    public void serverWithoutAnswersFallsBackToBundledTrendsAndTopLists() throws Exception {
        waitForConfiguration();
        // Spring Boing, first of the bundled top new, is downloaded.
        storeDownload(Ringtone.newRingtone("114", "Spring Boing", "cartoon/spring-boing.mp3"), "down_spring-boing.mp3");
        // URLBuilder is app-wide, so the old server is kept here and put back in finally for the
        // other tests.
        String server = URLBuilder.getInstance().getServer();
        // Everything outside /rest/ answers 404.
        URLBuilder.getInstance().setServer(HOST + "/gone/");
        try {
            SearchActivity activity = open(new Intent());
            // With no answer from the server, the trends fall back to the bundled ones: the header
            // plus six keywords.
            waitForRows(activity, 7);
            assertEquals(Arrays.asList("search_trends", "funny", "cat", "alarm", "duck", "boing", "whistle"),
                    names(list(activity)));

            ((TextView) activity.findViewById(R.id.edt_search)).setText("topnew");
            activity.findViewById(R.id.button_search_top).performClick();
            View bar = activity.findViewById(R.id.progress_bar_loading);
            // The bar goes once the failed request ends, and the list keeps the five bundled top
            // new.
            waitFor("the top new request", () -> bar.getVisibility() == View.GONE);
            assertEquals(5, names(list(activity)).size());
            assertEquals("Spring Boing", names(list(activity)).get(0));
            // The bundled Spring Boing is marked offline, because it was stored as a download
            // above.
            assertFalse(((Ringtone) list(activity).getAdapter().getItem(0)).isOnline());
        } finally {
            URLBuilder.getInstance().setServer(server);
        }
    }

    @Test
    public void aNewSearchDropsTheOneStillLoadingAndWorksOnAViewMadeAgain() throws Exception {
        waitForConfiguration();
        SearchActivity activity = open(new Intent());
        RingAutoCompleteTextView box = activity.findViewById(R.id.edt_search);
        // The trends must be in first, so the searches below start from a loaded list.
        waitFor("the trends", () -> !names(list(activity)).isEmpty());
        // The "boing" page has loaded but is not shown yet when "quack" is searched.
        List<Runnable> started = new ArrayList<>();
        // Each task is recorded as well as run, so the test can wait on the boing request alone.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            started.add(task);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        try {
            box.setText("boing");
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        ((Future<?>) started.get(0)).get(15, TimeUnit.SECONDS);
        // The boing request, the first AsyncTask run, has been awaited through its Future, so its
        // result arrives while quack is the current search and must not replace it.
        box.setText("quack");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(activity, 2);
        assertEquals(Arrays.asList("Duck Quack", "Duck Quack"), names(list(activity)));

        // The fragment's view is made again (as on a return from the back stack).
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching make a new view for the search fragment. The search below must
        // fill that new list, which list() finds again by id.
        Fragment search = fragments.findFragmentById(R.id.container_search);
        fragments.beginTransaction().detach(search).commitNow();
        fragments.beginTransaction().attach(search).commitNow();
        box.setText("cat");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(activity, 4);
        // Cat gives four rows, with the two bundled matches first.
        assertEquals(Arrays.asList("Funny Cat", "Crazy Cat Meow"), names(list(activity)).subList(0, 2));
    }

    @Test
    public void offlineSearchShowsBundledMatches() {
        waitForConfiguration();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, only the bundled matches for the keyword are listed.
        shadowOf(manager).setActiveNetworkInfo(null);
        SearchActivity activity = open(new Intent().putExtra("onSearchKey", "cat"));
        waitForRows(activity, 2);
        assertEquals(Arrays.asList("Funny Cat", "Crazy Cat Meow"), names(list(activity)));
    }
}
