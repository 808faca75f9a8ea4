/*
 * Web view screen for online competitions: it sets the activity title and supplies the exam-list
 * path with the user ID and a fixed CurrentMode value, leaving loading and navigation to
 * WebViewBaseActivity.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class CompetitionWebActivity extends WebViewBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.onlineCompettion);
    }

    @Override
    public String getUrl() {
        return "OnlineExamsWebView/List?UserID=" + StartActivity.USER.getUserID() + "&CurrentMode=3";
    }
}
