package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class GuidanceWebActivity extends WebViewBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.UserGuide);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void onWebViewGoBack() {
        finish();
    }

    @Override
    public String getUrl() {
        return "help?from=app";
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            switch (url) {
                case "http://profile.app":
                    startActivity(new Intent(GuidanceWebActivity.this, ProfileActivity.class));
                    finish();
                    return true;
                default:
                    // The link is loaded by hand in the same view, so it returns true as already
                    // handled.
                    view.loadUrl(url);
                    return true;
            }
        }
    }
}
