/*
 * Startup screen that sets up fonts and language, counts app opens and hands off to the next
 * screen. It installs a process-wide default font, then sets the static LanguageActivity.newLocale
 * from the stored language code or, when none is stored, from the system locale. It increments a
 * stored open counter, then opens either the tutorial or the main screen and finishes itself. Font
 * and locale setup both run before either next screen is started.
 */
package com.elrotia.noellay.photopette.controller.activity.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.controller.activity.settings.LanguageActivity;
import com.elrotia.noellay.photopette.util.Logs;
import com.elrotia.noellay.photopette.util.PreferenceManager;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    private PreferenceManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before the language setup below, because defaultLanguageSetup writes
        // the chosen code through it.
        prefManager = new PreferenceManager(this);

        defaultFontSetup();

        // setup language (0 = no language chosen yet)
        int currentLanguageInPreference = prefManager.getCurrentLanguage();
        // The default path stores a nonzero code, so after the first run later launches take the
        // else branch.
        if (currentLanguageInPreference == 0) {
            defaultLanguageSetup();
        } else {
            userDefinedLanguageSetup(currentLanguageInPreference);
        }

        // check if user opens application first time
        int times = prefManager.getAppOpenTimes();
        // Read, add one, write back: a stored 0 becomes 1 on the first run.
        times++;
        prefManager.setAppOpenTimes(times);
        Logs.showInfoLog("times", prefManager.getAppOpenTimes());

        // The screen is chosen by a separate first-launch flag, not by the counter just updated.
        if (prefManager.isFirstTimeLaunch()) {
            // first time -> launch tutorial
            goToTutorialPage();
        } else {
            // previously opened -> launch main activity: welcome screen
            launchHomeScreen();
        }
    }

    /**
     * Launching main activity: welcome screen
     */
    private void launchHomeScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();

    }

    private void goToTutorialPage() {
        Intent intent = new Intent(this, TutorialActivity.class);
        // Passes the value 1 under the key "from" to the tutorial screen.
        intent.putExtra("from", 1);
        startActivity(intent);
        // Finished for the same reason as after launching the home screen.
        finish();
    }

    /**
     * default set "helvetica_normal.ttf"
     */
    private void defaultFontSetup() {
        // ViewPump.init is global, so every later inflated view uses this default font unless its
        // fontPath attribute names another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/helvetica_normal.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }


    /**
     * Purpose: setup language according to user defined language
     * (1 = English, 2 = German, 6 = Chinese Simplified, 7 = Chinese Traditional)
     */
    private void userDefinedLanguageSetup(int currentLanguage) {
        // These codes must match those stored by defaultLanguageSetup and LanguageActivity; an
        // unknown code such as 3 is shown in English.
        switch (currentLanguage) {
            case 1:
                LanguageActivity.newLocale = Locale.ENGLISH;
                break;
            case 2:
                LanguageActivity.newLocale = Locale.GERMAN;
                break;
            case 6:
                LanguageActivity.newLocale = new Locale("zh", "CN");
                break;
            case 7:
                LanguageActivity.newLocale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                LanguageActivity.newLocale = Locale.ENGLISH;
        }
    }

    /**
     * Purpose: set default language of application according to system default language
     */
    private void defaultLanguageSetup() {
        // Only the language part of the system locale is compared, so de_AT matches "de" and gives
        // German with code 2, while fr_FR falls to the else branch and gives English with code 1.
        List<String> list = Arrays.asList("en", "de", "zh");
        if (list.contains(Locale.getDefault().getLanguage())) {
            Logs.showInfoLog("Language", "2 - " + Locale.getDefault().getLanguage());

            switch (Locale.getDefault().getLanguage()) {
                case "en": // English
                    LanguageActivity.newLocale = Locale.ENGLISH;
                    prefManager.setCurrentLanguage(1);
                    break;
                case "de": // German
                    LanguageActivity.newLocale = Locale.GERMAN;
                    prefManager.setCurrentLanguage(2);
                    break;
                case "zh": // Chinese
                    // Only China and Singapore get Simplified Chinese (code 6); other Chinese
                    // regions such as zh_TW get English with code 1, not code 7.
                    if (Locale.getDefault().getCountry().equals("CN")
                            || Locale.getDefault().getCountry().equals("SG")) {
                        // zh Chinese CN China
                        // zh Chinese SG Singapore
                        LanguageActivity.newLocale = new Locale("zh", "CN");
                        prefManager.setCurrentLanguage(6);
                    } else {
                        LanguageActivity.newLocale = Locale.ENGLISH;
                        prefManager.setCurrentLanguage(1);
                    }
                    break;
            }
        } else {
            // Unsupported system languages still store code 1, so this default is picked once and
            // kept on later launches.
            LanguageActivity.newLocale = Locale.ENGLISH;
            prefManager.setCurrentLanguage(1);
        }
    }


}
