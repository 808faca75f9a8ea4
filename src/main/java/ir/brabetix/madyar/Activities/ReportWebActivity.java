/*
 * Shows the signed-in user's reports in the shared web view screen, with wide-page and pinch-zoom
 * settings. On creation it saves the user's counter into the notification preferences; the base
 * class then loads the path from getUrl. Its MyBrowser client routes each tapped link: download
 * links go to Download once the storage permission is checked, credit-increase links open outside
 * the app, and other links load in the same view. Going back closes the screen once the reports'
 * start page is showing again.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;

import pub.devrel.easypermissions.EasyPermissions;

public class ReportWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user's counter value is written under ReportCounter in the private notification
        // preferences, and apply() saves it without blocking the UI.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
        editor.putInt("ReportCounter",StartActivity.USER.getBuffetCounter());
        editor.apply();
        setWebViewTitle(R.string.Reports);
    }

    @Override
    public String getUrl() {
        // A relative path that carries the current user's ID as the studentid query value.
        return "ReportWebView/index?studentid="+StartActivity.USER.getUserID();
    }

    @Override
    public void performWebViewSetting() {
        super.performWebViewSetting();
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        // After stepping back, the screen closes if the page now shown is the reports' start page
        // (either URL form).
        if (webView.getUrl().toLowerCase().contains("reportwebview/index?") ||
                webView.getUrl().toLowerCase().contains("reportwebview?"))
            finish();
    }

    public class MyBrowser extends WebViewClient {
        /**
         * Lowercased once, so the contains test below, run on a lowercased URL, ignores case.
         */
        final String urlIncreaseCredit = "BuffetResponseWebView/IncreaseCredit?UserID=".toLowerCase();

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().contains("target=download")) {
                // With the permission granted, the result of Download.Start decides whether the
                // WebView skips the URL; without it, a permission request with code 300 is shown
                // and the link is not followed.
                if (EasyPermissions.hasPermissions(ReportWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    return Download.Start(url, downloadManager, getApplicationContext());
                } else {
                    // Request one permission
                    EasyPermissions.requestPermissions(ReportWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return true;
                }
            }

            // Both branches return true, so the WebView never loads the URL by itself; ordinary
            // links are loaded explicitly with loadUrl instead.
            if (url.toLowerCase().contains(urlIncreaseCredit)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

    }
}
