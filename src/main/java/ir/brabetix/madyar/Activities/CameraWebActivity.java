/*
 * Shows the student's curriculum calendar in the shared web view and stores the curriculum counter
 * in the "notification" preferences on open. Its handler passes download-marked links to the
 * system DownloadManager through Download.Start when write-storage permission is held, and asks
 * for that permission otherwise.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;

import pub.devrel.easypermissions.EasyPermissions;

public class CameraWebActivity extends WebViewBaseActivity {

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CurriculumCounter", StartActivity.USER.getCurriculumCounter());
        editor.apply();

        setWebViewTitle(R.string.curriculum);
    }

    @Override
    public String getUrl() {
        return "curriculumwebview/curriculumcalendar?studendid=" + StartActivity.USER.getUserID();
    }

    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        // If going back lands on the calendar's start page, the activity closes instead.
        if (webView.getUrl().toLowerCase().contains("curriculumwebview/curriculumcalendar?")) {
            finish();
        }
    }
    public class MyBrowser extends WebViewBaseActivity.WebViewClient {
        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView webView, String url) {
            // URLs without the quoted marker return false, so the WebView loads them itself.
            if (!url.toLowerCase().contains("\"target=download\"")) {
                return false;
            }
            // Download.Start always returns true, so a link is consumed whether or not permission
            // is granted.
            if (EasyPermissions.hasPermissions(CameraWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return Download.Start(url, (DownloadManager) getSystemService(DOWNLOAD_SERVICE), getApplicationContext());
            } else {
                // Request code 300 tags this permission request; nothing is downloaded on this
                // tap.
                EasyPermissions.requestPermissions(CameraWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            return true;
        }
    }

}
