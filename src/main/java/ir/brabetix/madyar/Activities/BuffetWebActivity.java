package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class BuffetWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BuffetCounter", StartActivity.USER.getBuffetCounter());
        editor.apply();

        setWebViewTitle(R.string.buffet);
    }

    @Override
    public String getUrl() {
        return "BuffetWebView/Index?StudentID=" + StartActivity.USER.getUserID();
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
    public void onWebViewGoBack() {
        super.onWebViewGoBack();
        // After the base back step, either form of the index address means the first page is
        // showing, so the screen closes.
        if (webView.getUrl().toLowerCase().contains("buffetwebview?") || webView.getUrl().toLowerCase().contains("buffetwebview/index")) {
            finish();
        }
    }

    public class MyBrowser extends WebViewBaseActivity.WebViewClient {

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            String increaseCreditUrl = "BuffetResponseWebView/IncreaseCredit?UserID=".toLowerCase();
            // Checked before the switch, in any letter case; for example
            // ".../buffetresponsewebview/increasecredit?userid=5" matches and opens outside the
            // app.
            if (url != null && url.toLowerCase().contains(increaseCreditUrl)) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            switch (url) {
                // A new instance of this screen starts and the current one finishes, so the buffet
                // opens again from its index page.
                case "madyar://":
                    startActivity(new Intent(BuffetWebActivity.this, BuffetWebActivity.class));
                    finish();
                    return true;
            }
            view.loadUrl(url);
            return true;
        }
    }


}
