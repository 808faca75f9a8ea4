// Stand-in for LocalizationActivity (com.akexorcist.localizationactivity.ui): where the chosen
// language is kept (SharedPreferences) and how it is applied to a context's resources.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

final class LanguageStore {

    private static final String PREFS = "localization-activity";
    private static final String KEY_LANGUAGE = "language";

    private LanguageStore() {
    }

    /** The stored language, or the application's default language when none is stored yet. */
    static Locale get(Context context) {
        Context app = context.getApplicationContext();
        return get(context, app instanceof LocalizationApplication
                ? ((LocalizationApplication) app).getDefaultLanguage() : Locale.getDefault());
    }

    /** The stored language, or the given one when none is stored yet. */
    static Locale get(Context context, Locale fallback) {
        String language = prefs(context).getString(KEY_LANGUAGE, null);
        return language != null ? new Locale(language) : fallback;
    }

    static void put(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    /** A context whose resources resolve in the given locale. */
    static Context wrap(Context base, Locale locale) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return base.createConfigurationContext(config);
    }

    /** Switches already created resources (the application's) to the given locale. */
    @SuppressWarnings("deprecation")
    static void update(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
