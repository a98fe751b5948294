/*
 * Persists a language code and produces a context whose resources resolve strings in it. setLocale
 * saves and then applies; applyLocale only reads the saved code; both end in updateResources,
 * which branches on API level. The saved value is read again on every applyLocale call, so a code
 * saved by setLocale takes effect the next time a context is wrapped.
 */
package com.zenneria.datamanagerandinternetspeed.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the chosen language in the default shared preferences and hands back a context whose
 * resources use it.
 */
public class LocaleHelper {

    /**
     * Key in the default shared preferences under which the language code is kept.
     */
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * Saves the language, then returns the context in that language.
     */
    public static Context setLocale(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SELECTED_LANGUAGE, language);
        // apply writes in the background, but the value is visible to reads in this process at
        // once.
        editor.apply();
        return updateResources(context, language);
    }

    /**
     * Returns the context in the saved language, English ("en") when none was saved.
     */
    public static Context applyLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, "en");
        return updateResources(context, language);
    }

    /**
     * From API 17 a new context is made from a copy of the configuration; before that the
     * context's own resources are updated in place and the same context is returned.
     */
    private static Context updateResources(Context context, String language) {
        // The code is not checked; one with no matching resources leaves the app on its default
        // strings.
        Locale locale = new Locale(language);
        Resources resources = context.getResources();
        // A copy, so the context's own configuration is not changed on the API 17+ path.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            // Only the returned context carries the locale; the context passed in keeps its own.
            return context.createConfigurationContext(configuration);
        }
        configuration.locale = locale;
        // Changes the passed context's resources in place, so everything sharing those resources
        // sees the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
