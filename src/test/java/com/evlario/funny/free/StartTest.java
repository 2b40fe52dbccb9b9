/*
 * Robolectric tests that run the app against the server at HOST. Each test starts with
 * waitForConfiguration. The first checks the saved server and country, then opens the start
 * screen, waits for the more-apps grid and follows its download button. The other two run the
 * country lookups and the best-storage choice directly. They read and overwrite shared static
 * state (RingtonePreferences, Commons.commonInfo and URLBuilder fields), so a change made in one
 * test stays visible to code that runs after it in the same process.
 */
package com.evlario.funny.free;

import android.content.Intent;
import android.widget.GridView;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.model.CommonInfo;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.URLBuilder;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startLoadsConfigurationAndShowsMoreApps() throws Exception {
        waitForConfiguration();
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        // The saved server must be HOST's REST path, which shows the configuration pointed the app
        // at this server.
        assertEquals(HOST + "/minringtone/rest/", preferences.getString("setting_server"));
        assertTrue(preferences.isActiveServer());
        // No country is known for the language "en", so the server's country lookup decided.
        assertEquals("US", preferences.getString("setting_country"));

        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the looper is idled.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        // Advances the paused main looper by two seconds, so posted and delayed tasks due in that
        // window run before the grid is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView grid = activity.findViewById(R.id.listMoreApp);
        // The adapter can arrive after setup, so the condition is polled until the grid is filled
        // with exactly three apps.
        waitFor("the more apps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        screenshot(activity, "home");

        // A grid button opens its list.
        activity.findViewById(R.id.button_download).performClick();
        // The shadow application records started activities instead of launching them, so the
        // click's intent can be read back here.
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of matching some fragment
        // index.
        assertEquals(Commons.DownloadFrag, list.getIntExtra(Commons.FRAGMENT_INDEX_KEY, -1));
    }

    @Test
    public void countryLookupWithoutATwoLetterAnswerLeavesItToTheSecondLookup() {
        waitForConfiguration();
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        // Clears the saved country, so the value asserted below can only come from the lookups run
        // next.
        preferences.putValue("setting_country", null);
        preferences.setCountry("OT");
        // The first lookup's address answers 404: an empty body.
        URLBuilder.urlCountry = HOST + "/gone";
        // Runs the post-configuration steps directly, with the configuration already loaded into
        // Commons.commonInfo.
        MainApplication.processAfterSaveConfig(MainApplication.getInstance(), Commons.commonInfo);
        assertEquals("US", preferences.getString("setting_country"));
        assertEquals("random", preferences.getString("STYLE_ADS"));
    }

    @Test
    public void bestStorageComesFromTheCountrysOwnEntryOrItsRegion() {
        waitForConfiguration();
        // Replaces the shared configuration with one that holds only a checkStorage value with an
        // ASI entry and an OT entry.
        Commons.commonInfo = new Gson().fromJson("{\"checkStorage\": \"ASI:" + HOST + "/asia;OT:" + HOST + "/other\"}",
                CommonInfo.class);
        // "AS" has no entry and no region: "ASI" is another key, so OT's host is taken.
        RingtonePreferences.getInstance().setCountry("AS");
        Commons.processBestStorage();
        // The chosen host is awaited rather than read at once, and the expected value is that host
        // followed by /ringstorage/.
        waitFor("the OT storage", () -> URLBuilder.STORAGE_CONF1.equals(HOST + "/other/ringstorage/"));
        // Thailand has no entry but lies in the Asian region.
        RingtonePreferences.getInstance().setCountry("TH");
        Commons.processBestStorage();
        waitFor("the Asian storage", () -> URLBuilder.STORAGE_CONF1.equals(HOST + "/asia/ringstorage/"));
    }
}
