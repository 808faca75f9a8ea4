/*
 * Shows one exam's answer results in the shared web view screen. The URL pairs the current user's
 * ID with the exam that ExamListAdapter has recorded as selected, so that selection must be made
 * before this screen opens. Two fixed app URLs leave the page for the messages or profile screen,
 * and all others load in place.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Adapters.ExamListAdapter;
import ir.brabetix.madyar.R;

public class ShowExamWebResult extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.examResult);
    }

    @Override
    public String getUrl() {
        return "answerswebview?userid="+
                StartActivity.USER.getUserID() +"&examid="+ExamListAdapter.getSelectedExam().getID();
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
            // The whole URL is compared exactly and case-sensitively, and each matching app URL
            // closes this screen after opening its target.
            switch (url){
                case "http://message.app":
                    startActivity(new Intent(ShowExamWebResult.this, MessageActivity.class));
                    finish();
                    break;
                case "http://profile.app":
                    startActivity(new Intent(ShowExamWebResult.this, ProfileActivity.class));
                    finish();
                    break;
                default:
                    view.loadUrl(url);
                    break;
            }
            return true;
        }
    }
}
