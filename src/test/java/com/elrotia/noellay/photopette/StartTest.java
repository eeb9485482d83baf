/*
 * Checks the start path: on a first launch the splash leads to the tutorial, three Next taps lead
 * to Main with four titled tabs in the Helvetica font, and a later start from the splash goes
 * straight to Main.
 */
package com.elrotia.noellay.photopette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.splash.SplashActivity;
import com.elrotia.noellay.photopette.controller.activity.splash.TutorialActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Screens;
import io.github.inflationx.calligraphy3.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsTutorialThenMainWithItsTabs() {
        Activity tutorial = Steps.next(Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)));
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // The tutorial has three pages, and the third Next leaves it.
        for (int page = 0; page < 3; page++) tutorial.findViewById(R.id.btnNext).performClick();

        Activity main = Steps.next(tutorial);
        assertEquals(MainActivity.class, main.getClass());
        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] titles = {"Measurement", "Datasets", "Method Maker", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            TextView tab = tabs.getTabAt(i).getCustomView().findViewById(R.id.tvTab);
            assertEquals(titles[i], tab.getText().toString());
            // Calligraphy's TypefaceUtils caches each loaded font by path, so the same instance
            // shows that the tab uses that font.
            assertSame(TypefaceUtils.load(main.getAssets(), "fonts/helvetica_normal.ttf"), tab.getTypeface());
        }

        // The tutorial has already been seen in this test, so the second start skips it.
        assertEquals(MainActivity.class, Steps.next(Screens.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class))).getClass());
    }
}
