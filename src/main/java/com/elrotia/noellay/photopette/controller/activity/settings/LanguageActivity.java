/*
 * Shows a radio list of languages with the stored one checked, and asks for confirmation when the
 * user picks a different one. A confirmed choice sets the static newLocale that this and other
 * activities apply in attachBaseContext, sends a finish broadcast, and, when the resulting code
 * differs from the stored one, resets the measurement selections, saves the code and starts
 * MainActivity. currentCheckedId tracks the accepted button, so a declined dialog can restore it
 * and re-checking the same button does not prompt. language holds the code read at start and is
 * what the new code is compared against.
 */
package com.elrotia.noellay.photopette.controller.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.controller.activity.MainActivity;
import com.elrotia.noellay.photopette.singletons.MeasurementSetting;
import com.elrotia.noellay.photopette.util.PreferenceManager;
import com.elrotia.noellay.photopette.wrapper.ContextWrapper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {

    private RadioGroup radioLangaugeGroup;
    /**
     * language is the stored code read in initializeData; currentCheckedId is the id of the radio
     * button taken as the current choice.
     */
    private int language, currentCheckedId;
    /**
     * Static and read by other activities when they attach; it is assigned only in
     * CheckLanguageSelected.
     */
    public static Locale newLocale;
    private PreferenceManager pref;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextWrapper.wrap(newBase, newLocale)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(getString(R.string.languageListScreenTitle));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        initializeData();
        catchEvent();
    }

    private void initializeData() {
        pref = new PreferenceManager(this);
        radioLangaugeGroup = findViewById(R.id.languages);
        RadioButton radioEnglish = findViewById(R.id.English);
        RadioButton radioGerman = findViewById(R.id.German);
        RadioButton radioFrance = findViewById(R.id.France);
        RadioButton radioItalian = findViewById(R.id.Italian);
        RadioButton radioSpanish = findViewById(R.id.Spanish);
        RadioButton radioChineseSimplified = findViewById(R.id.ChineseSimplified);
        RadioButton radioChineseTraditional = findViewById(R.id.ChineseTraditional);
        RadioButton radioJapanese = findViewById(R.id.Japanese);
        RadioButton radioKorean = findViewById(R.id.Korean);

        language = pref.getCurrentLanguage();
        // Codes 1 to 9 each check one button; any other code leaves no button checked and
        // currentCheckedId at 0. The checks happen before catchEvent adds the listener, so this
        // initial state raises no dialog.
        switch (language) {
            case 1:
                radioEnglish.setChecked(true);
                currentCheckedId = radioEnglish.getId();
                break;
            case 2:
                radioGerman.setChecked(true);
                currentCheckedId = radioGerman.getId();
                break;
            case 3:
                radioFrance.setChecked(true);
                currentCheckedId = radioFrance.getId();
                break;
            case 4:
                radioItalian.setChecked(true);
                currentCheckedId = radioItalian.getId();
                break;
            case 5:
                radioSpanish.setChecked(true);
                currentCheckedId = radioSpanish.getId();
                break;
            case 6:
                radioChineseSimplified.setChecked(true);
                currentCheckedId = radioChineseSimplified.getId();
                break;
            case 7:
                radioChineseTraditional.setChecked(true);
                currentCheckedId = radioChineseTraditional.getId();
                break;
            case 8:
                radioJapanese.setChecked(true);
                currentCheckedId = radioJapanese.getId();
                break;
            case 9:
                radioKorean.setChecked(true);
                currentCheckedId = radioKorean.getId();
                break;
        }
    }

    private void catchEvent() {
        radioLangaugeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = findViewById(checkedId);
                // A prompt appears only for a newly checked button that differs from the current
                // one.
                if (radioButton.isChecked() && checkedId != currentCheckedId)
                    showConfirmDialog(radioButton);
            }
        });
    }

    private void CheckLanguageSelected(RadioButton radioButton) {
        //set the language
        currentCheckedId = radioButton.getId();
        int languageSelected;

        // Matches the button's label against string resources: English gives code 1, German 2,
        // Simplified Chinese 6, Traditional Chinese 7, and any other label falls back to the
        // English locale with code 0. Tapping German yields Locale.GERMAN and 2.
        if (radioButton.getText().toString().equals(getString(R.string.english))){
            newLocale = Locale.ENGLISH;
            languageSelected = 1;
        }
        else if (radioButton.getText().toString().equals(getString(R.string.german))) {
            newLocale = Locale.GERMAN;
            languageSelected = 2;
        }
        else if (radioButton.getText().toString().equals(getString(R.string.chineseSimplified))) {
            newLocale = Locale.SIMPLIFIED_CHINESE;
            languageSelected = 6;
        }
        else if (radioButton.getText().toString().equals(getString(R.string.chineseTraditional))) {
            newLocale = Locale.TRADITIONAL_CHINESE;
            languageSelected = 7;
        } else {
            newLocale = Locale.ENGLISH;
            languageSelected = 0;
        }

        // Sent on every confirmed choice, before the code is compared with the stored one.
        sendBroadcast(new Intent("com.elrotia.noellay.photopette.ACTION_FINISH"));

        // With stored code 1 and German picked, 2 differs from 1, so the selections are cleared, 2
        // is saved and MainActivity is started; picking the stored language again skips all of
        // this.
        if (language != languageSelected) {
            //refresh menu:
            MeasurementSetting.getInstance().selectedMeasurementType = "...";
            MeasurementSetting.getInstance().selectedDataset = "...";
            MeasurementSetting.getInstance().selectedDatasetID = -1L;
            MeasurementSetting.getInstance().selectedMeasurementID = 0;
            //Store the language code & refresh the language:
            pref.setCurrentLanguage(languageSelected);
            finish();
            startActivity(new Intent(getBaseContext(), MainActivity.class));
        }
    }

    private void showConfirmDialog(final RadioButton rdb) {
        // One listener serves both buttons and branches on which one was pressed.
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CheckLanguageSelected(rdb);
                        // Finishes again after CheckLanguageSelected, so the screen closes even
                        // when the code did not change.
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Rechecking the previous button fires onCheckedChanged with
                        // currentCheckedId, which the listener's id check filters out, so no
                        // second dialog appears.
                        rdb.setChecked(false);
                        ((RadioButton) findViewById(currentCheckedId)).setChecked(true);
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must answer yes or no and the radio state is always either
        // applied or restored.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.languageChangeConfirmationAlertMessage))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up arrow only closes the screen; nothing is saved.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
