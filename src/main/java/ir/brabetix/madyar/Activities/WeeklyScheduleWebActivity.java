/*
 * Shows the student's weekly plan pages in a web view and records the current week-plan counter
 * under "WeekPlan" in the "notification" preferences. It turns on JavaScript and zoomable
 * wide-viewport rendering. MyBrowser sends download links to the system DownloadManager when
 * storage permission is granted and loads every other link in the same view. Back goes from a
 * detail page to the student index and closes the screen from anywhere else.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import pub.devrel.easypermissions.EasyPermissions;

public class WeeklyScheduleWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
        editor.putInt("WeekPlan", StartActivity.USER.getWeekPlanCounter());
        editor.apply();
        setWebViewTitle(R.string.weeklySche);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void performWebViewSetting() {
        super.performWebViewSetting();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
    }

    @Override
    public String getUrl() {
        return "WeekPlansWebView/HomeStudent?StudentID=" + StartActivity.USER.getUserID();
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    /**
     * Only a detail page has a step back, which leads to IndexStudent. From any other page finish
     * is called, and the HomeStudent URL built first is still loaded with the token appended.
     */
    @Override
    public void onWebViewGoBack() {
        String url = APIHelper.getBaseUrl() + "WeekPlansWebView/HomeStudent?StudentID=" + StartActivity.USER.getUserID();
        if (webView.getUrl().toLowerCase().contains("weekplanswebview/detailstudent")) {
            url = APIHelper.getBaseUrl() + "WeekPlansWebView/IndexStudent?StudentID=" + StartActivity.USER.getUserID();
        }
        else
            finish();

        url = APIHelper.appendTokenAsParam(url);
        webView.loadUrl(url);

    }

    public class MyBrowser extends WebViewClient {
        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {

            // Matching ignores case, so a link containing "Target=Download" also counts. Without
            // permission, the permission request is made with code 300 and true is returned, so
            // the link itself is not opened.
            if (url.toLowerCase().contains("target=download")) {
                if (EasyPermissions.hasPermissions(WeeklyScheduleWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    return Download.Start(url, dm, getApplicationContext());
                } else
                    EasyPermissions.requestPermissions(WeeklyScheduleWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return  true;
            } else {
                // Every other URL is loaded here and answered with true, so navigation stays
                // inside this web view.
                view.loadUrl(url);
                return true;
            }
        }
    }

}
