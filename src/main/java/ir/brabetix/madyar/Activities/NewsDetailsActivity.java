/*
 * Shows one news item in the shared web view, with the news title.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class NewsDetailsActivity extends WebViewBaseActivity {
    @Override
    public String getUrl() {
        // A missing "extra-news-id" extra gives 0. Example: id 12 yields "home/news/12?".
        return String.format("home/news/%s?", getIntent().getIntExtra("extra-news-id", 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWebViewTitle(R.string.news);
    }
}
