/*
 * Shows the rules page in the shared web view screen and turns one special link into a jump to the
 * profile screen.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class RuleWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWebViewTitle(R.string.rules);
    }

    @Override
    public String getUrl() {
        // The page name comes from the rules value in the startup info, and from=app is added to
        // the query.
        return "page/"+StartActivity.PRIMARY_INFO.getRules() + "?from=app";
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // An exact, case-sensitive match: only this URL opens ProfileActivity and closes the
            // rules screen, and every other URL loads in the same view.
            String profileUrl = "http://profile.app";
            if (profileUrl.equals(url))
            {
                startActivity(new Intent(RuleWebActivity.this, ProfileActivity.class));
                finish();
                return true;
            }
            else
            {
                view.loadUrl(url);
                return true;
            }
        }
    }
}
