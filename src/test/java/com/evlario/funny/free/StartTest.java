package com.evlario.funny.free;

import android.widget.GridView;

import com.evlario.funny.free.reference.RingtonePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startLoadsConfigurationAndShowsMoreApps() throws Exception {
        waitForConfiguration();
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        assertEquals(HOST + "/minringtone/rest/", preferences.getString("setting_server"));
        assertTrue(preferences.isActiveServer());

        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        GridView grid = activity.findViewById(R.id.listMoreApp);
        waitFor("the more apps", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        screenshot(activity, "home");
    }
}
