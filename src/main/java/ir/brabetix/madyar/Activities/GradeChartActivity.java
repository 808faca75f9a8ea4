/*
 * Shows the current student's grade chart page in the shared web view screen under the gradeChart
 * title. Its client hands every link back by returning false.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class GradeChartActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWebViewTitle(R.string.gradeChart);
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    @Override
    public String getUrl() {
        return "scorechartwebview/indexstudent?studentid=" + StartActivity.USER.getUserID();
    }

    public class MyBrowser extends WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // False for every URL: no link gets special handling here.
            return false;
        }
    }


}
