package com.evlario.funny.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): runs the app in its host, Robolectric, against the stand-in
 * server. MainApplication and the launcher activity come from the manifest, as on a device; the
 * home screen's texts are printed and its screenshot saved. Not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitForConfiguration();
        // The more apps load two seconds after the home screen opens.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GridView moreApps = activity.findViewById(R.id.listMoreApp);
        waitFor("the more apps", () -> moreApps.getAdapter() != null);
        System.out.println("== " + activity.getClass().getSimpleName() + " of " + application.getClass().getSimpleName()
                + ", server " + HOST);
        printTexts(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + screenshot(activity, "home").getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
