package com.elrotia.noellay.photopette.wrapper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class ContextWrapper {
    /**
     * A null locale (no language picked in this process) returns base itself, so the system
     * language stays.
     */
    public static Context wrap(Context base, Locale locale) {
        if (locale == null)
            return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
