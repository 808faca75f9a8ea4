/*
 * Shows the testimonial pages in a web view for the current user. It first records the user's
 * testimonial counter under "TestimonialCounter" in the "notification" preferences.
 */
package ir.brabetix.madyar.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

public class TestimonialWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
        editor.putInt("TestimonialCounter", StartActivity.USER.getTestimonialCounter());
        editor.apply();
        setWebViewTitle(R.string.testimonial);
    }

    /**
     * MyBrowser answers false for every URL passed to baseShouldOverrideUrlLoading.
     */
    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();    }

    @Override
    public String getUrl() {
        return "TestimonialWebView/Index?StudentID=" + StartActivity.USER.getUserID() ;
    }

    @Override
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        String url = "";

        // URLs are lowercased so the matches ignore case; going back from the list or index page
        // closes the screen.
        if (webView.getUrl().toLowerCase().contains("testimonialwebview?") ||
                webView.getUrl().toLowerCase().contains("testimonialwebview/index"))
            finish();

        // From a response page, back returns to this student's index page, with the token appended
        // as a parameter by APIHelper.
        if (webView.getUrl().toLowerCase().contains("testimonialwebview/response")){
            url = APIHelper.getBaseUrl() + "testimonialwebview/index?studentid=" + StartActivity.USER.getUserID() ;
            url = APIHelper.appendTokenAsParam(url);
        }

        webView.loadUrl(url);
    }

    public class MyBrowser extends WebViewClient {
        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }

}
