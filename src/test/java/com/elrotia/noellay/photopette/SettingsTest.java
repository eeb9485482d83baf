/*
 * Robolectric tests that drive the Settings tab as a user would: a language change confirmed or
 * refused in a dialog, the About screen with its version text and sub-pages, and the quick-start
 * tutorial pager. Each test reaches Settings through settings(), which launches the app through
 * Steps and selects tab index 3. open() clicks a row and returns the activity that the click
 * started. Clearing the static LanguageActivity.newLocale stands for the app's process ending.
 */
package com.elrotia.noellay.photopette;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.about.LegalDisclaimerActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.about.OpenSourceLibrariesActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.about.PrivacyPolicyActivity;
import com.elrotia.noellay.photopette.util.GifView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The static locale outlives a single test, so it is cleared to keep one test's language from
     * reaching the next.
     */
    @After
    public void resetLanguage() {
        LanguageActivity.newLocale = null;
    }

    /** The app's start (a first launch skips the tutorial), then the Settings tab. */
    private static Activity settings() {
        MainActivity main = Steps.launch();
        Steps.tab(main, 3);
        return main;
    }

    private static Activity open(Activity from, int row) {
        from.findViewById(row).performClick();
        // Steps.next idles the looper first, so the activity the click started is created and
        // shown before it is returned.
        return Steps.next(from);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String tab(Activity main, int index) {
        // Tab labels live in each tab's custom view, so they are read from its tvTab rather than
        // from the tab's own text.
        return text(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).getCustomView(), R.id.tvTab);
    }

    private static void choose(Activity language, int button, int answer) {
        language.findViewById(button).performClick();
        // The radio click opens a confirmation dialog, and idling after its button lets the posted
        // restart or dismissal run before the caller checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void chosenLanguageRestartsMainInItAndIsKeptOnTheNextStart() {
        Activity language = open(settings(), R.id.llChangeLanguage);
        choose(language, R.id.German, DialogInterface.BUTTON_POSITIVE);
        // Yes makes the language screen start Main again, now with German tab titles.
        Activity main = Steps.next(language);
        assertEquals("Messung", tab(main, 0));
        assertEquals("Einstellungen", tab(main, 3));

        LanguageActivity.newLocale = null;   // the app's process ends
        language = open(settings(), R.id.llChangeLanguage);
        // After the simulated restart the language screen's title is already German, so the choice
        // outlived the cleared static.
        assertEquals("Sprache", language.getTitle().toString());
        choose(language, R.id.ChineseTraditional, DialogInterface.BUTTON_POSITIVE);
        assertEquals("設定", tab(Steps.next(language), 3));

        LanguageActivity.newLocale = null;
        assertEquals("設定", tab(settings(), 3));
    }

    @Test
    public void noKeepsTheOldLanguage() {
        Activity language = open(settings(), R.id.llChangeLanguage);
        choose(language, R.id.German, DialogInterface.BUTTON_NEGATIVE);
        // English is the language in use at the start, so after No its button stays checked, the
        // screen stays open and nothing is started.
        assertTrue(((RadioButton) language.findViewById(R.id.English)).isChecked());
        assertFalse(language.isFinishing());
        assertNull(shadowOf(language).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        Activity about = open(settings(), R.id.llAbout);
        assertEquals("App version: 4.5.0", text(about.getWindow().getDecorView(), R.id.tvAppVersion));
        assertEquals("Release date: 22 Mar 2022", text(about.getWindow().getDecorView(), R.id.tvReleaseDate));

        // Each row holds the link's view id, the activity it should open and that page's title.
        Object[][] pages = {{R.id.tvLegalDisclaimer, LegalDisclaimerActivity.class, "Legal disclaimer"},
                {R.id.tvPrivacyPolicy, PrivacyPolicyActivity.class, "Privacy policy"},
                {R.id.tvOpenSourceLib, OpenSourceLibrariesActivity.class, "Open-source libraries"}};
        for (Object[] row : pages) {
            Activity page = open(about, (Integer) row[0]);
            assertEquals(row[1], page.getClass());
            assertEquals(row[2], page.getTitle().toString());
            assertFalse(text(page.getWindow().getDecorView(), R.id.tvText).isEmpty());
            // Up arrives as the android.R.id.home menu item and finishes the page, so the next row
            // is opened from About again.
            shadowOf(page).clickMenuItem(android.R.id.home);
            assertTrue(page.isFinishing());
        }

        about.findViewById(R.id.tvCompanyName).performClick();
        // The company name hands off to another app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    /**
     * Native graphics mode backs drawables such as the tutorial's GIFs with real graphics code, so
     * their running state can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quickStartTutorialPlaysTheShownPageOnlyAndReturns() {
        Activity main = settings();
        // The Tutorial row starts no activity; its Quick start entry then appears on the main
        // screen and is clicked there.
        main.findViewById(R.id.llTutorial).performClick();
        Activity tutorial = open(main, R.id.tvQuickStartTutorial);
        String[] steps = {"Step 1: Switch on", "Step 2: Choose", "Step 3: Zero"};
        Animatable shown = null;
        for (int page = 0; page < 3; page++) {
            // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
            // id>:<position>, which finds pages 0, 1 and 2 in turn.
            View view = ((FragmentActivity) tutorial).getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vpTutorial + ":" + page).getView();
            assertTrue(text(view, R.id.tvDescription).startsWith(steps[page]));
            // The previous page's GIF has stopped, so only the shown page plays.
            if (shown != null) assertFalse(shown.isRunning());
            shown = (Animatable) ((GifView) view.findViewById(R.id.pGif)).getDrawable();
            assertTrue(shown.isRunning());
            tutorial.findViewById(R.id.btnNext).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Next on the last page closes the tutorial without starting another screen.
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }
}
