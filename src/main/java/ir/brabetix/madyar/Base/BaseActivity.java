/*
 * Base for the app's activities: it keeps at most one progress dialog on screen, hides the soft
 * keyboard, and records when the activity is destroyed so code holding a reference can ask
 * hasDestroyed. Logout wipes the user_info preferences, clears the launcher badge and restarts the
 * app at StartActivity in a fresh process.
 */
package ir.brabetix.madyar.Base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

import ir.brabetix.madyar.Activities.StartActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BaseActivity extends LocalizationActivity implements APIView {

    public ProgressDialog progressDialog;
    public boolean isDestroyed;

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Short form: no title, indeterminate, and not cancelable by the user.
     */
    public void showDialog(String message) {
        showDialog(null, message, true, false);
    }

    public void showDialog(String title, String message, boolean isIndeterminate) {
        showDialog(title, message, isIndeterminate, false);
    }

    public void showDialog(String title, String message, boolean isIndeterminate, boolean isCancelable) {
        // Any dialog still showing is dismissed before the field is replaced, so none is left on
        // screen without a reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(isIndeterminate);
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }


    @Override
    public void logout() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
                "user_info", Context.MODE_PRIVATE).edit();
        editor.clear();
        // commit writes synchronously, which matters because triggerRebirth ends the process right
        // after, before an asynchronous write could finish.
        editor.commit();
        ShortcutBadger.applyCount(this, 0);
        triggerRebirth(this, new Intent(this, StartActivity.class));
    }

    public void triggerRebirth(Context context, Intent nextIntent) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity)
            ((Activity) context).finish();
        // Ending the process drops every static field, so the restarted StartActivity begins with
        // fresh in-memory state.
        Runtime.getRuntime().exit(0);
    }


    public void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean hasDestroyed() {
        return isDestroyed;
    }

    @Override
    public void onDestroy() {
        // Set first so hasDestroyed is already true while teardown runs; the dialog is dismissed
        // here so it does not outlive its window.
        isDestroyed = true;
        hideDialog();
        super.onDestroy();
    }
}
