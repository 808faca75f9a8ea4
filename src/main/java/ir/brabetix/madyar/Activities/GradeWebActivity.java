/*
 * Shows the student's score pages in the shared web view screen, with pinch zoom but no on-screen
 * zoom buttons. On open it stores the user's score counter under "Grade" in the "notification"
 * preferences, the same key GradesActivity writes. Back walks a fixed page tree instead of the web
 * history, reloading the parent page with the token appended.
 */
package ir.brabetix.madyar.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

public class GradeWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Grade", StartActivity.USER.getScoreCounter());
        editor.apply();
        setWebViewTitle(R.string.mark);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public void performWebViewSetting() {
        super.performWebViewSetting();
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    @Override
    public String getUrl() {
        // Back handling lower-cases the current URL before matching, so the mixed case of this
        // path still matches "indexstudent" there.
        return "ScoresWebView/IndexStudent?StudentID=" + StartActivity.USER.getUserID();
    }

    @Override
    public void onWebViewGoBack() {
        // Unless a case below changes it, back leads to the score index.
        String indexPage = APIHelper.getBaseUrl()  + "scoreswebview/indexstudent?studentid=" + StartActivity.USER.getUserID();

        // Example: back from a "finalscores?" page loads FinalScoresList. Back from that list, or
        // from a "scoresstudent?" page, loads the index. Back from the index page calls finish().
        if (webView.getUrl().toLowerCase().contains("scoresstudent?"))
            indexPage = APIHelper.getBaseUrl() + "scoreswebview/indexstudent?studentid=" + StartActivity.USER.getUserID();
        else if (webView.getUrl().toLowerCase().contains("finalscoreslist"))
            indexPage = APIHelper.getBaseUrl() + "scoreswebview/indexstudent?studentid=" + StartActivity.USER.getUserID();
        else if (webView.getUrl().toLowerCase().contains("finalscores?"))
            indexPage = APIHelper.getBaseUrl() + "scoreswebview/FinalScoresList?StudentID=" + StartActivity.USER.getUserID();
        else if (webView.getUrl().toLowerCase().contains("indexstudent"))
            finish();

        String newUrlWithToken = APIHelper.appendTokenAsParam(indexPage);
        webView.loadUrl(newUrlWithToken);
    }

    public class MyBrowser extends WebViewClient {

        public MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // False for every URL: no link gets special handling here.
            return false;
        }
    }
}
