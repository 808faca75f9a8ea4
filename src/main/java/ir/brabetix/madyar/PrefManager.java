/*
 * Wraps the private "app" preferences file and writes a string under the "token" key.
 */
package ir.brabetix.madyar;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    public Context context;
    public SharedPreferences preferences;

    public PrefManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        // apply writes in the background and returns at once.
        preferences.edit().putString("token", token).apply();
    }

}
