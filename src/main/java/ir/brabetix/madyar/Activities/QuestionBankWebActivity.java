/*
 * Shows the student question bank in the shared web-view screen. On create it saves the user's
 * current question-bank counter under "QBank" in the "notification" preferences. It supplies the
 * start path, a microphone permission requirement and a WebView client that handles downloads and
 * a profile link. Going back reloads the bank's index page, and the screen closes when the current
 * page is already the index.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.CustomViews.PermissionView.PermissionView;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

public class QuestionBankWebActivity extends WebViewBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("QBank", StartActivity.USER.getQbankCounter());
        editor.apply();

        setWebViewTitle(R.string.questionBank);
    }

    @Override
    public String getUrl() {
        return "qgwebview/indexStudent?userid=" + StartActivity.USER.getUserID();
    }
    @Override
    public WebViewBaseActivity.WebViewClient getWebViewClient() {
        return new MyBrowser();
    }

    /**
     * Returns one entry whose value lists only the microphone permission type.
     */
    @Override
    public HashMap<String,  PermissionView.Type[]> getRequiredPermissions() {

        HashMap<String, PermissionView.Type[]> map = new HashMap<>();
        map.put("",  new PermissionView.Type[]{
                PermissionView.Type.MICROPHONE
        });

        return map;
    }

    /**
     * Matching uses the lower-cased current URL. Example: for user 42 on a page whose URL contains
     * "details", the path qgwebview/indexstudent?userid=42 gets the base URL prefixed and the
     * token parameter appended, and is loaded. Pages matching none of the checks get the same
     * index URL, because it is the initial value.
     */
    @Override
    public void onWebViewGoBack() {
        String url = APIHelper.getBaseUrl() + "qgwebview/indexstudent?userid=" + StartActivity.USER.getUserID();
        if (webView.getUrl().toLowerCase().contains("qgwebview/indexstudent")) {
            finish();
        } else if (webView.getUrl().toLowerCase().contains("details")) {
            url = APIHelper.getBaseUrl() + "qgwebview/indexstudent?userid=" + StartActivity.USER.getUserID();
        } else if (webView.getUrl().toLowerCase().contains("qgwebview/ViewStudent")) {
            url = APIHelper.getBaseUrl() + "qgwebview/indexstudent?userid=" + StartActivity.USER.getUserID();
        } else if (webView.getUrl().toLowerCase().contains("indexstudent")) {
            finish();
        }

        url = APIHelper.appendTokenAsParam(url);
        webView.loadUrl(url);
    }

    /**
     * Intercepts WebView navigation; the private constructor leaves creation to getWebViewClient.
     */
    public class MyBrowser extends WebViewBaseActivity.WebViewClient {

        private MyBrowser() {
            super();
        }

        @Override
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            // URLs containing target=download, in any letter case, go to the download manager when
            // storage write permission is held. Otherwise the permission is requested with request
            // code 300 and the link is consumed without being retried here.
            if (url.toLowerCase().contains("target=download")) {
                if (EasyPermissions.hasPermissions(QuestionBankWebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return Download.Start(url, (DownloadManager) getSystemService(DOWNLOAD_SERVICE), getApplicationContext());
                } else {
                    EasyPermissions.requestPermissions(QuestionBankWebActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return true;
                }
            } else if (url.equals("http://profile.app")) { // Start activity
                QuestionBankWebActivity.this.startActivity(new Intent(QuestionBankWebActivity.this, ProfileActivity.class));
                finish();
                return true;
            } else {
                // Every other URL loads in this same WebView, and returning true tells it the
                // navigation has been handled.
                view.loadUrl(url);
                return true;
            }
        }
    }

}
