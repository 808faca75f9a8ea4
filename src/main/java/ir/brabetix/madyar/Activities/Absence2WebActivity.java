/*
 * Shows the absence pages in the shared web view and, on open, stores the user's current absence
 * counter under "Absence2Counter" in the "notification" preferences. Zoom and wide-viewport
 * settings are added on top of the base settings. The handler sends credit-increase links to an
 * outside app and keeps every other link in the view, and going back to the list page closes the
 * screen.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class Absence2WebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored value equals the user's counter at the latest visit to this screen.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Absence2Counter", StartActivity.USER.getAbsence2Counter());
        editor.apply();
        setWebViewTitle(R.string.absence);
    }

    @Override
    public void performWebViewSetting() {
        super.performWebViewSetting();
        final WebSettings webSettings = webView.getSettings();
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
    public String getUrl() {
        return "absencewebview/index?studentid=" + StartActivity.USER.getUserID();
    }


    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        // Runs after the base back step, so getUrl gives the page now shown; a match on either
        // form of the index address, in any letter case, ends the activity.
        if (webView.getUrl().toLowerCase().contains("absencewebview/index?") || webView.getUrl().toLowerCase().contains("absencewebview?")) {
            finish();
        }
    }

    public class MyBrowser extends WebViewBaseActivity.WebViewClient {

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // Lower-cased so that, together with lower-casing the url, the contains test ignores
            // case.
            String increaseCreditUrl = "BuffetResponseWebView/IncreaseCredit?UserID=".toLowerCase();
            if (url != null && url.toLowerCase().contains(increaseCreditUrl)) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            return true;
        }
    }

}
