// Stand-in for LocalizationActivity (com.akexorcist.localizationactivity.ui): an Application whose
// resources follow the stored language, or getDefaultLanguage() when none is stored.
package com.akexorcist.localizationactivity.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public abstract class LocalizationApplication extends Application {

    public abstract Locale getDefaultLanguage();

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageStore.wrap(base, LanguageStore.get(base, getDefaultLanguage())));
    }

    // The host may push its own configuration to the application's resources after attaching
    // them; the language is put back each time.
    @Override
    public void onCreate() {
        super.onCreate();
        LanguageStore.update(getResources(), LanguageStore.get(this, getDefaultLanguage()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageStore.update(getResources(), LanguageStore.get(this, getDefaultLanguage()));
    }
}
