/*
 * Shows the about-app web page in the shared web-view screen and fills a text view with the
 * installed version name. The base activity takes its layout, URL and link handler from
 * getLayoutId, getUrl and getWebViewClient. The handler turns two fixed pseudo-URLs into jumps to
 * the message or profile screen and closes this one; any other link loads in the same view.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class AboutAppWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        TextView versionNameTV = findViewById(R.id.versionCode_tv_id);

        // If the package lookup fails, the version text keeps whatever the layout gave it and only
        // a stack trace is printed.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionNameTV.setText(versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setWebViewTitle(R.string.aboutMadyar);

    }

    @Override
    public WebViewBaseActivity.WebViewClient getWebViewClient() {
        return new AboutAppBrowser();
    }

    public class AboutAppBrowser extends WebViewBaseActivity.WebViewClient {
        private AboutAppBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            switch (url) {
                case "http://message.app":
                    startActivity(new Intent(AboutAppWebActivity.this, MessageActivity.class));
                    finish();
                    return true;

                case "http://profile.app":
                    startActivity(new Intent(AboutAppWebActivity.this, ProfileActivity.class));
                    finish();
                    return true;

            }
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public String getUrl() {
        // The page path comes from the primary info loaded by StartActivity, with from=app added
        // to the query.
        return "page/" + StartActivity.PRIMARY_INFO.getAboutApp() + "?from=app";
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_app;
    }

}
