package com.valsaro.tmojis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.ui.activities.HomeActivity;
import com.valsaro.tmojis.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * With no Parse Server reachable (this run points the app at a closed port), the splash screen
 * runs the start-up work and moves on to the home screen 10 s after the config fetch failed.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void splashMovesOnToHomeWhenTheConfigCannotBeFetched() throws Exception {
        TMobileApplication app = (TMobileApplication) RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Parse retries the fetch in real time before it reports the error
        File packs = new File(app.getFilesDir(), "imagePacks");
        long deadline = System.currentTimeMillis() + 60000;
        while (!packs.isDirectory() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("StartupTask ran", packs.isDirectory());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
