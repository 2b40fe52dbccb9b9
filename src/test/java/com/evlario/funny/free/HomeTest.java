/*
 * Robolectric tests of the home screen, StartActivity. They cover the exit popup with more apps on
 * a first session, the rate-or-feedback dialog after that, where each drawer menu item leads, and
 * restoring the first-open sounds once writing settings is allowed. startHome waits for the
 * configuration, moves the main clock 2 s for the delayed more-apps load, and waits until the grid
 * holds three apps. Server-side effects are read from files the test server writes under
 * target/stub-server: clicks.txt for click reports and feedback.txt for feedback. Lines are
 * counted or matched before and after an action, so earlier runs' lines cannot satisfy a check.
 */
package com.evlario.funny.free;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.evlario.funny.free.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTest {

    private static StartActivity startHome() {
        // The configuration must be stored before the activity is built, because the home screen's
        // loads depend on it.
        waitForConfiguration();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView grid = activity.findViewById(R.id.listMoreApp);
        // The count must be exactly 3, the number of apps the server lists, so a partly filled
        // grid does not count as loaded.
        waitFor("the more apps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        return activity;
    }

    @Test
    public void backOnFirstSessionShowsExitPopupWithMoreApps() throws Exception {
        StartActivity activity = startHome();
        View spinner = activity.findViewById(R.id.progress_loading_home);

        // FirstOpen has not been set to false, so back shows the popup instead of finishing; the
        // spinner shows while the popup is open.
        activity.onBackPressed();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        GridView apps = popup.findViewById(org.ringtone.apprater.R.id.apprater_apps);
        // Running the looper lets the popup fill its grid adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, apps.getAdapter().getCount());
        screenshot(popup.getWindow().getDecorView(), "exit_popup");

        // Stay: the popup closes, the spinner hides and back opens the popup again.
        popup.findViewById(org.ringtone.apprater.R.id.apprater_btn_stay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, spinner.getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Each back press builds a new dialog; the closed one is not shown again.
        assertNotSame(popup, ShadowDialog.getLatestDialog());
        popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        // An app reports its click and opens its store page, a web address as it is.
        apps = popup.findViewById(org.ringtone.apprater.R.id.apprater_apps);
        File clicks = new File("target/stub-server/clicks.txt");
        // Counts the lines already in the file, which may not exist yet, so only a new report ends
        // the wait below.
        int reported = clicks.exists() ? Files.readAllLines(clicks.toPath()).size() : 0;
        apps.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is started as it is, with no rewriting of the scheme.
        assertEquals("market://details?id=com.example.funnyalarms", store.getDataString());
        waitFor("the click report", () -> clicks.exists() && read(clicks).split("\n").length > reported);
        List<String> clicked = Files.readAllLines(clicks.toPath());
        // Child 1 is the second app, and the server logs "2" for its click.
        assertEquals("2", clicked.get(clicked.size() - 1));
        apps.getChildAt(0).performClick();
        // The first app's web address is also opened unchanged, as a VIEW intent.
        assertEquals("https://apps.example/soundboard", shadowOf(activity).getNextStartedActivity().getDataString());

        // Exit leaves the app.
        popup.findViewById(org.ringtone.apprater.R.id.apprater_btn_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static DialogExitActivity exitDialog(Intent intent) {
        return Robolectric.buildActivity(DialogExitActivity.class, intent).setup().get();
    }

    private static File feedbackFile() {
        return new File("target/stub-server/feedback.txt");
    }

    @Test
    public void backAfterFirstSessionAsksForRatingOrFeedback() throws Exception {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        // Any value but a true first open sends back to the rating dialog activity instead of the
        // popup.
        preferences.putBoolean("FirstOpen", false);
        StartActivity home = startHome();
        home.onBackPressed();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DialogExitActivity.class.getName(), intent.getComponent().getClassName());

        // Yes: the store page of the app, and from then on the popup with the more apps.
        ActivityController<DialogExitActivity> rate =
                Robolectric.buildActivity(DialogExitActivity.class, intent).setup();
        screenshot(rate.get(), "dialog_exit");
        rate.get().findViewById(R.id.btn_rate_yes).performClick();
        Intent store = shadowOf(rate.get()).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(preferences.getBoolean("dontshowagain"));
        assertTrue(rate.get().isFinishing());
        rate.destroy();
        home.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Later asks again next time.
        DialogExitActivity later = exitDialog(intent);
        later.findViewById(R.id.btn_rate_later).performClick();
        // Read with a default of true, so the check passes only if Later actually wrote false.
        assertFalse(preferences.getBoolean("dontshowagain", true));
        assertTrue(later.isFinishing());

        // No shows the feedback form; blank feedback is not sent, other feedback reaches the server.
        String text = "More cat sounds " + System.nanoTime();
        // The blank text is sent first, then the real text, in that order.
        for (String feedback : new String[]{"   ", text}) {
            DialogExitActivity no = exitDialog(intent);
            no.findViewById(R.id.btn_rate_no).performClick();
            assertEquals(View.VISIBLE, no.findViewById(R.id.feedbackForm).getVisibility());
            assertEquals(View.GONE, no.findViewById(R.id.btn_rate_yes).getVisibility());
            ((EditText) no.findViewById(R.id.feedbackForm)).setText(feedback);
            no.findViewById(R.id.btn_rate_send).performClick();
            assertTrue(no.isFinishing());
        }
        waitFor("the feedback", () -> feedbackFile().exists() && read(feedbackFile()).contains(text + "\n"));
        List<String> lines = Files.readAllLines(feedbackFile().toPath());
        int sent = lines.lastIndexOf(text);
        // Had the blank been sent, it would be the line just before the real text, so that line
        // must not be blank unless the text is the file's first line.
        assertTrue("blank feedback sent", sent == 0 || !lines.get(sent - 1).trim().isEmpty());

        DialogExitActivity cancel = exitDialog(intent);
        cancel.findViewById(R.id.btn_rate_no).performClick();
        // Cancel closes the form without sending.
        cancel.findViewById(R.id.btn_rate_cancel).performClick();
        assertTrue(cancel.isFinishing());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the menu item's action and returns the next activity started. It falls back to the
     * application's started list for items that start their screen through the application
     * context.
     */
    private static Intent select(StartActivity home, int item) {
        NavigationView menu = home.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(home).getNextStartedActivity();
        return started != null ? started : shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerMenuOpensItsScreens() throws Exception {
        StartActivity home = startHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(home, "drawer");

        Intent vote = select(home, R.id.vote_app);
        assertEquals("market://details?id=" + home.getPackageName(), vote.getDataString());
        // Rating from the menu also stores dontshowagain.
        assertTrue(RingtonePreferences.getInstance().getBoolean("dontshowagain"));

        assertEquals(RequestRingtoneActivity.class.getName(),
                select(home, R.id.request_ringtone).getComponent().getClassName());
        Intent downloads = select(home, R.id.my_download);
        assertEquals(MainActivity.class.getName(), downloads.getComponent().getClassName());
        // fragmentId 3 opens the My downloads tab in MainActivity.
        assertEquals(3, downloads.getIntExtra("fragmentId", -1));
        Intent policy = select(home, R.id.privacy_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://policy.example/app", policy.getDataString());

        Intent chooser = select(home, R.id.contact_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@ringtone.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void resetRingtoneRestoresTheFirstOpenSoundsOnceWriteSettingsIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        String[] keys = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        // These values are set before the home screen is created, so they are the sounds the reset
        // must bring back.
        for (int i = 0; i < keys.length; i++) {
            Settings.System.putString(resolver, keys[i], "content://media/internal/audio/media/" + i);
        }
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Writing system settings is denied, so the reset has to ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        waitForConfiguration();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity home = controller.get();
        for (String key : keys) {
            // Overwritten after the start, so the test can see the reset put the first-open values
            // back.
            Settings.System.putString(resolver, key, "content://media/external/audio/media/99");
        }

        Intent confirm = select(home, R.id.reset_ringtone);
        assertEquals(DialogConfirmResetRingtone.class.getName(), confirm.getComponent().getClassName());
        Robolectric.buildActivity(DialogConfirmResetRingtone.class, confirm).setup().get()
                .findViewById(R.id.btn_confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without write settings the permission dialog comes first and nothing changes yet.
        Intent permission = shadowOf(home).getNextStartedActivity();
        assertEquals(DialogPermissionConfirm.class.getName(), permission.getComponent().getClassName());
        // Nothing is written until the permission is granted.
        assertEquals("content://media/external/audio/media/99", Settings.System.getString(resolver, keys[0]));
        Robolectric.buildActivity(DialogPermissionConfirm.class, permission).setup().get()
                .findViewById(R.id.btn_confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes leads to the system's manage-write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // Granted in the system settings: back on the home screen the sounds are restored.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS);
        // Resuming stands for the return from system settings; with writing now allowed, the home
        // screen finishes the pending reset.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < keys.length; i++) {
            // Each key is back to its first-open value, index by index.
            assertEquals("content://media/internal/audio/media/" + i, Settings.System.getString(resolver, keys[i]));
        }
        assertEquals(app.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());
    }
}
