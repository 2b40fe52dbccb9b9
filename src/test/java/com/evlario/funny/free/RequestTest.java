/*
 * Exercises the ringtone request form and the no-network dialog. Each request the stub server
 * receives shows up as a line in target/stub-server/requests.txt, and requests() reads that file
 * to see what was sent. The file can hold lines from earlier runs, so the checks use a unique
 * title or compare the log before and after. Buttons are found by the text they show.
 */
package com.evlario.funny.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestTest extends AppTest {
    private static final File REQUESTS = new File("target/stub-server/requests.txt");

    private static String requests() {
        try {
            // A missing file means no request has been logged yet and reads as an empty string; a
            // file that can't be read fails the test.
            return REQUESTS.exists() ? new String(Files.readAllBytes(REQUESTS.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The layout's button with that text (its android:onClick names the handler). */
    private static Button button(View view, String text) {
        // Searches the view tree depth-first and returns the first Button, in child order, whose
        // text equals the given text; it returns null when none matches.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void submit(Activity activity) {
        // Searching from the decor view covers the whole window.
        button(activity.getWindow().getDecorView(), activity.getString(R.string.submit)).performClick();
    }

    private static void fill(Activity activity, String name, String singer, String mail) {
        ((EditText) activity.findViewById(R.id.edt_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_siger)).setText(singer);
        ((EditText) activity.findViewById(R.id.edt_mail)).setText(mail);
    }

    /**
     * With no active network the app treats the device as offline, as the checks after each call
     * show.
     */
    private static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void goodRequestIsSentAndBackCloses() throws Exception {
        waitForConfiguration();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.icon_add_request).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(RequestRingtoneActivity.class.getName(), intent.getComponent().getClassName());

        RequestRingtoneActivity activity = Robolectric.buildActivity(RequestRingtoneActivity.class, intent).setup().get();
        // nanoTime makes the title unique, so the line waited for can only come from this
        // submission.
        String title = "Happy Frog " + System.nanoTime();
        activity.findViewById(R.id.radioButton_newring).performClick();
        fill(activity, title, "The Frogs", "me@example.com");
        screenshot(activity, "request");
        submit(activity);
        // A request line is type|name|singer|mail, with "new" for the new-ringtone choice picked
        // above.
        waitFor("the request line", () -> requests().contains("new|" + title + "|The Frogs|me@example.com\n"));
        // After sending, the name and singer fields are cleared, but the mail is kept for the next
        // request.
        assertEquals(activity.getString(R.string.msg_after_request), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.edt_siger)).getText().toString());
        assertEquals("me@example.com", ((EditText) activity.findViewById(R.id.edt_mail)).getText().toString());

        // The Back button finishes the form.
        button(activity.getWindow().getDecorView(), activity.getString(R.string.back)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badFormShowsItsErrorsAndOfflineSendsNothing() {
        waitForConfiguration();
        RequestRingtoneActivity activity = Robolectric.buildActivity(RequestRingtoneActivity.class).setup().get();
        View nameError = activity.findViewById(R.id.name_error);
        View mailError = activity.findViewById(R.id.email_error);
        // Snapshot of the log before anything here is submitted; the offline case must leave it
        // unchanged.
        String before = requests();

        // An empty name and a mail with no @ both fail. An empty singer raises no error in any
        // case here.
        fill(activity, "", "", "not-a-mail");
        submit(activity);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.VISIBLE, mailError.getVisibility());

        // A name clears its error; "x@" still fails the mail check.
        fill(activity, "Only Mail Bad", "", "x@");
        submit(activity);
        assertEquals(View.GONE, nameError.getVisibility());
        assertEquals(View.VISIBLE, mailError.getVisibility());

        // A valid mail clears the mail error, while the empty name keeps its own.
        fill(activity, "", "", "me@example.com");
        submit(activity);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.GONE, mailError.getVisibility());

        // A good form while offline only tells so.
        goOffline();
        fill(activity, "Offline Tone", "", "me@example.com");
        submit(activity);
        // Offline, the form only shows a toast and keeps what was typed.
        assertEquals(activity.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals("Offline Tone", ((EditText) activity.findViewById(R.id.edt_name)).getText().toString());
        // The condition is true at once, so this wait is only for the pause waitFor itself makes;
        // a request, had one been sent, would have time to reach the log.
        waitFor("nothing", () -> true);
        assertEquals(before, requests());
    }

    @Test
    public void withoutNetworkMainAsksForSettings() {
        waitForConfiguration();
        // Online, MainActivity starts no other activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        goOffline();
        // Offline, it starts DialogRequireInternet. The dialog's yes button opens the system
        // settings for a result and closes the dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogRequireInternet.class.getName(), dialogIntent.getComponent().getClassName());

        DialogRequireInternet dialog = Robolectric.buildActivity(DialogRequireInternet.class, dialogIntent).setup().get();
        dialog.findViewById(R.id.btn_confirm_yes).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, settings.intent.getAction());
        assertTrue(dialog.isFinishing());
    }
}
