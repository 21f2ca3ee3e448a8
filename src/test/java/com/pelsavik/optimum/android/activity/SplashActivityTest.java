/*
 * Checks under Robolectric that the app's launcher intent targets SplashActivity, and that the
 * activity, once created and started from that intent, holds a view with the splash_image id.
 */
package com.pelsavik.optimum.android.activity;

import android.app.Application;
import android.content.Intent;

import com.pelsavik.optimum.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherIntentOpensSplashWithItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and then the next line
        // throws instead of failing the assertion.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).create().start().get();

        assertNotNull(splash.findViewById(R.id.splash_image));
    }
}
