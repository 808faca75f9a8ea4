/*
 * Shows a caller-chosen video page in the shared web view, passes -1 as the title, and lets the
 * WebView handle every link itself.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;

/**
 * Video page whose path, relative to the base URL, comes from the "URL" intent extra.
 */
public class AparatVideoWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(-1);
    }

    @Override
    public String getUrl() {
        return getIntent().getStringExtra("URL");
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }


    public class MyBrowser extends WebViewBaseActivity.WebViewClient {
        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {

            // Returning false for every URL lets the WebView load each link itself, including
            // links that leave the video page.
            return false;
        }
    }

}
