// Stand-in for LocalizationActivity (com.akexorcist.localizationactivity.ui): an AppCompatActivity
// whose resources follow the stored language; setLanguage stores a new one and recreates, and an
// activity created under another language recreates when it resumes.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizationActivity extends AppCompatActivity {

    private Locale createdLanguage;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageStore.wrap(newBase, LanguageStore.get(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        createdLanguage = getCurrentLanguage();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!getCurrentLanguage().equals(createdLanguage)) {
            recreate();
        }
    }

    public Locale getCurrentLanguage() {
        return LanguageStore.get(this);
    }

    public void setLanguage(String language) {
        if (new Locale(language).equals(getCurrentLanguage())) {
            return;
        }
        LanguageStore.put(this, language);
        LanguageStore.update(getApplicationContext().getResources(), new Locale(language));
        recreate();
    }
}
