/*
 * Application setup: initialises DBFlow and the SharedData store on start, installs MultiDex,
 * makes Persian the default locale, and keeps the app-wide show-errors switch.
 */
package ir.brabetix.madyar;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.akexorcist.localizationactivity.ui.LocalizationApplication;
import com.raizlabs.android.dbflow.config.FlowManager;

import ir.brabetix.madyar.eventbus.EnableErrorDialogsEvent;
import ir.brabetix.madyar.utils.SharedData;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends LocalizationApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        FlowManager.init(this);
        SharedData.init(getSharedPreferences("DEFAULT-SHARED", Context.MODE_PRIVATE));
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public Locale getDefaultLanguage() {
        return new Locale("fa");
    }

    /**
     * Saves the flag, then posts EnableErrorDialogsEvent so that any registered dialog updates its
     * check box at once.
     */
    public static void setErrorDialogEnabled(boolean enable) {
        SharedData.getInstance().put("key-show-errors", enable);
        EventBus.getDefault().post(new EnableErrorDialogsEvent(enable));
    }

    public static boolean isErrorDialogEnabled() {
        // Defaults to true, so error dialogs stay on until the user turns them off.
        return SharedData.getInstance().getBoolean("key-show-errors", true);
    }

}
