package com.evlario.funny.free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.fragment.ListFragment;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpRequest;
import com.evlario.funny.free.service.GetOriginStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server that StubServerListener started, and the app's
 * process-wide state cleared as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String HOST = System.getProperty("ringtone.host");

    @Before
    public void freshProcess() {
        // MediaPlayer under Robolectric needs media info for each source: every one plays 3 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        HttpRequest.cleanCache();
        Commons.destroyData();
        Commons.commonInfo = null;
        Commons.resetPlayCounter();
        RingtonePlayer.getInstance().destroy();
        GetOriginStorageManager.getInstance().cancelProcess();
        StartActivity.setIsShowRater(true);
        ListFragment.currentScrollIndex = 0;
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The start's background configuration load is done once the default online list is stored.
     */
    protected static void waitForConfiguration() {
        waitFor("the configuration", () -> !RingtonePreferences.getInstance()
                .getStringSet(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_CACHE_DATA).isEmpty());
    }

    /**
     * The app's crash handler, which BaseActivity installs, would end the test run.
     */
    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * A download as the detail screen stores it: an offline copy with a small file of that name.
     */
    protected static File storeDownload(Ringtone ringtone, String fileName) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        RingtonePreferences.getInstance().putStringSet("cached_data_down", Collections.singleton(
                ringtone.clone().online(false).file(file.getPath()).setIndex(1).toString()));
        Commons.destroyData();
        return file;
    }

    protected static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /**
     * Draws the window of this view into target/screenshots/NAME.png.
     */
    protected static File screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
