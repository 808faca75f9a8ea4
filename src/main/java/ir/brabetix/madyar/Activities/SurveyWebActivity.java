/*
 * Opens the poll list as a web page under the poll title, using the path from getUrl with the
 * current user ID and CurrentMode=1.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class SurveyWebActivity extends WebViewBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.poll);
    }


    @Override
    public String getUrl() {
        return "OnlineExamsWebView/List?UserID=" + StartActivity.USER.getUserID()+"&CurrentMode=1";
    }

}
