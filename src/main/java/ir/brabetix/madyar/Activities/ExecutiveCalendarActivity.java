/*
 * Web view screen for the executive calendar. On creation it saves the user's current homework
 * counter in the private notification preferences under the key Homework, then sets the title.
 * Navigation goes through MyBrowser, which hands target=download links to Download.Start when
 * storage permission is granted and loads every other link in place. Going back runs the base
 * handling and then closes the activity.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;

import pub.devrel.easypermissions.EasyPermissions;

public class ExecutiveCalendarActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
        editor.putInt("Homework", StartActivity.USER.getHomeworkCounter());
        // apply writes to disk in the background, but the new value can be read from these
        // preferences right away.
        editor.apply();
        setWebViewTitle(R.string.executiveSchedule);
    }

    @Override
    public String getUrl() {
        return "calendarswebview/index?userid=" + StartActivity.USER.getUserID();
    }

    @Override
    public ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity.WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        finish();
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {

            // Case-insensitive match. Without the permission, the request uses code 300 and the
            // link is not loaded; true is returned in every case except when Download.Start's own
            // result is returned.
            if (url.toLowerCase().contains("target=download")){
                if (EasyPermissions.hasPermissions(ExecutiveCalendarActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    return Download.Start(url, (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE), getApplicationContext());
                }else {
                    EasyPermissions.requestPermissions(ExecutiveCalendarActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }else {
                view.loadUrl(url);
            }
            return true;
        }
    }

}
