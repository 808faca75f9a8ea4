/*
 * Web view screen for the student's online-class list, built on WebViewBaseActivity hooks.
 * performWebViewSetting tunes the view, getUrl gives the start path with the user ID, and
 * getWebViewClient installs MyBrowser. MyBrowser turns on zoom and keeps the screen awake while
 * online-class pages load, and onWebViewGoBack turns both off again. Links marked target=download
 * go to Download.Start once storage permission is granted.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import pub.devrel.easypermissions.EasyPermissions;

public class ClassOnlineWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.executiveSchedule);
    }

    @Override
    public void performWebViewSetting() {
        super.performWebViewSetting();
        WebSettings webSettings = webView.getSettings();
        // JavaScript may open windows without a user action and media may play without a tap; file
        // access is on, but file URLs may not read other files or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    @Override
    public String getUrl() {
        // Relative path; onWebViewGoBack builds the full form of the same path with
        // APIHelper.getBaseUrl().
        return "OnlineClassWebView/list?studentid=" + StartActivity.USER.getUserID();
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void onWebViewGoBack() {
        String url = APIHelper.getBaseUrl() + "OnlineClassWebView/list?studentid=" + StartActivity.USER.getUserID();
        String currentUrl = webView.getUrl();

        // Checked in order: from the index page or any URL containing "list" (both
        // case-insensitive) the activity finishes; the online-class branch runs only otherwise and
        // undoes the zoom and keep-screen-on that MyBrowser set.
        if (currentUrl.toLowerCase().contains("qgwebview/indexstudent")) finish();

        else if (currentUrl.toLowerCase().contains("list")) finish();

        else if (currentUrl.contains(APIHelper.getOnlineClassBaseUrl())) {
            webView.getSettings().setBuiltInZoomControls(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // finish() does not end this method, so in every branch loading stops and the list URL,
        // with the token appended by APIHelper.appendTokenAsParam, is loaded.
        webView.stopLoading();

        url = APIHelper.appendTokenAsParam(url);
        webView.loadUrl(url);
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {

            // An online-class URL enables zoom and keeps the screen on, then still reaches the
            // normal loading below unless it is a download link.
            if (url.contains(APIHelper.getOnlineClassBaseUrl())) {
                webView.getSettings().setBuiltInZoomControls(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (url.toLowerCase().contains("target=download")){
                // Without the permission, the request is made with code 300, the link is not
                // loaded, and true is returned.
                if (EasyPermissions.hasPermissions(ClassOnlineWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    return Download.Start(url, (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE), getApplicationContext());
                }else {
                    EasyPermissions.requestPermissions(ClassOnlineWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }else {
                // Every other URL is loaded in this same view.
                view.loadUrl(url);
            }
            return true;
        }
    }

}
