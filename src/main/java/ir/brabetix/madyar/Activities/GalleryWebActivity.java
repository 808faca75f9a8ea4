package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import pub.devrel.easypermissions.EasyPermissions;

public class GalleryWebActivity extends WebViewBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.gallery);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Saves the counter as it stands when the gallery is opened under the key "Gallery", so
        // later reads of that key see this value.
        editor.putInt("Gallery", StartActivity.USER.getGalleryCounter());
        editor.apply();

    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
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
    public String getUrl() {
        // This is a relative path; onWebViewGoBack builds the full index address by putting the
        // API base URL in front of the same path.
        return "gallerieswebview/index?studentid=" + StartActivity.USER.getUserID();
    }

    @Override
    public void onWebViewGoBack() {
        String indexPage = APIHelper.getBaseUrl()  + "gallerieswebview/index?studentid=" + StartActivity.USER.getUserID();
        // Any current URL containing "items", compared in lower case, counts as an item page.
        if (webView.getUrl().toLowerCase().contains("items")) {
            String newUrlWithToken = APIHelper.appendTokenAsParam(indexPage);
            webView.loadUrl(newUrlWithToken);
        } else {
            finish();
        }
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // Without the permission, request code 300 is raised and control falls through to the
            // final return true, so this click loads nothing. With the permission, the result of
            // Download.Start is returned.
            if (url.toLowerCase().contains("target=download")) {
                if (!EasyPermissions.hasPermissions(GalleryWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    EasyPermissions.requestPermissions(GalleryWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                else {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    return  Download.Start(url, downloadManager, getApplicationContext());




                }
            }
             else if(url.equals("madyar://"))
                {
                    startActivity(new Intent(GalleryWebActivity.this,StartActivity.class));
                    finish();
                    return  true;

            } else {
                // The link is loaded by hand in the same view and true is returned because it has
                // already been handled.
                view.loadUrl(url);
                return true;

            }
            return true;
        }
    }
}
