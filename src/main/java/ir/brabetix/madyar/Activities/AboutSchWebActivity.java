/*
 * Shows the school's about page in the shared web view. Its link handling matches the about-app
 * screen: the two fixed app pseudo-URLs open the message or profile screen and close this one, and
 * any other URL loads in place.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class AboutSchWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Sets the activity title through setTitle, unlike the other web screens, which call
        // setWebViewTitle.
        setTitle(R.string.aboutSchool);
    }

    @Override
    public WebViewBaseActivity.WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    public class MyBrowser extends WebViewBaseActivity.WebViewClient {
        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            switch (url) {
                case "http://message.app":
                    startActivity(new Intent(AboutSchWebActivity.this, MessageActivity.class));
                    finish();
                    return true;

                case "http://profile.app":
                    startActivity(new Intent(AboutSchWebActivity.this, ProfileActivity.class));
                    finish();
                    return true;

            }
            view.loadUrl(url);
            return true;
        }
    }


    @Override
    public String getUrl() {
        // The about-school address is taken whole from the logged-in user; only the from=app query
        // is appended.
        return StartActivity.USER.getAboutSchool() + "?from=app";
    }

}
