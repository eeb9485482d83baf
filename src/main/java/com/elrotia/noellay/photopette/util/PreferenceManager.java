/*
 * Wraps the app's default SharedPreferences to store launch, language, update-alert and tutorial
 * settings. Each public setter and getter goes through the private helpers, which fetch the
 * default preferences from the stored Context on every call. Writes use apply, so they are queued
 * and saved to disk asynchronously while later reads in the same process already see the new
 * value.
 */
package com.elrotia.noellay.photopette.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    Context context;
    private String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private String CURRENT_LANGUAGE = "Language";
    private String APP_OPEN_TIMES = "AppOpenTimes";
    private String SKIP_UPDATE_ALERT = "SkipUpdateAlert";
    private String CANCEL_MMAKER_TUTORIAL_SHOW = "CancelMethodMakerTutorialShow";

    public PreferenceManager(Context context) {
        this.context = context;
    }

    private void updateSharedPreference(String key, int value) {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void updateSharedPreference(String key, Boolean value) {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as 0, so an unset language or open count returns 0.
     */
    private int getIntSharedPreference(String key) {
        final SharedPreferences defaultPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getInt(key, 0);
    }

    private Boolean getBooleanSharedPreference(String key, Boolean defaultValue) {
        final SharedPreferences defaultPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPreferences.getBoolean(key, defaultValue);
    }

    public void setFirstTimeLaunch(Boolean isFirstTime) {
        updateSharedPreference(IS_FIRST_TIME_LAUNCH, isFirstTime);
    }

    /**
     * Defaults to true when never written, so a fresh install reports a first launch until
     * setFirstTimeLaunch(false) is stored.
     */
    public Boolean isFirstTimeLaunch() {
        return getBooleanSharedPreference(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setCurrentLanguage(int langaugeId) {
        updateSharedPreference(CURRENT_LANGUAGE, langaugeId);
    }

    public int getCurrentLanguage() {
        return getIntSharedPreference(CURRENT_LANGUAGE);
    }

    /**
     * This setter and its getter both use the literal key "string", so they stay paired; changing
     * the key in one without the other loses the stored count.
     */
    public void setAppOpenTimes(int count) {
        updateSharedPreference("string", count);
    }

    public int getAppOpenTimes() {
        return getIntSharedPreference("string");
    }

    public void setSkipUpdateAlert(Boolean skip) {
        updateSharedPreference(SKIP_UPDATE_ALERT, skip);
    }

    public boolean isSkipUpdateAlert() {
        return getBooleanSharedPreference(SKIP_UPDATE_ALERT, false);
    }

    public void setShowMethodMakerTutorial(Boolean show) {
        updateSharedPreference(CANCEL_MMAKER_TUTORIAL_SHOW, show);
    }

    /**
     * Defaults to true when unset, whereas isSkipUpdateAlert defaults to false.
     */
    public boolean isShowMethodMakerTutorial() {
        return getBooleanSharedPreference(CANCEL_MMAKER_TUTORIAL_SHOW, true);
    }
}
