/*
 * Opens the student's discipline records page in the shared web view and also fetches the same
 * page over HTTP on background threads. download saves the page under a fixed local name, saves
 * each image URL that getImageURLs returns, then rewrites the page through convertImageURLs. The
 * first thread stores the returned name through PrefManager.setToken. On open, the absence counter
 * is also written to the "notification" preferences.
 */
package ir.brabetix.madyar.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.PrefManager;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class AbsenceWebActivity extends WebViewBaseActivity {
    public PrefManager prefManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the API base URL because new URL in save needs a full address, while getUrl
        // returns only the relative path.
        String absenceUrl = APIHelper.getBaseUrl() + "discipline_recordswebview/indexstudent?studentid=" + StartActivity.USER.getUserID();
        prefManager = new PrefManager(AbsenceWebActivity.this);
        // On a thread of its own, as Android allows no network call on the main thread. The
        // returned local file name is stored through setToken; any exception is only logged.
        new Thread(() -> {
        try {
            String result = download(absenceUrl);
            prefManager.setToken(result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        }).start();
        try {
            // A second thread downloads the same page again and keeps no result; any exception is
            // only printed.
            Thread absenceUrlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(absenceUrl);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            absenceUrlThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }


        setWebViewTitle(R.string.absenceOrPresence);


        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("Absence", StartActivity.USER.getAbsenceCounter());
        editor.apply();
    }

    /**
     * Always returns "local.html"; a failure in saving the page or any image is thrown to the
     * calling thread's run method, which prints it.
     */
    public String download(String url) throws Exception {
        String saveName = "local.html";

        save(url, saveName);
        List<String> urls;

        urls = getImageURLs(saveName);
        for (String imgUrl : urls) {
            save(imgUrl, getImageName(imgUrl));
        }

        convertImageURLs(saveName);

        return saveName;
    }

    /**
     * Opens the connection and passes its stream to the stream overload of save under the given
     * name, then closes the stream and disconnects; an HTTP error status makes getInputStream
     * throw before the overload is called.
     */
    public void save(String downloadUrl, String saveName) throws Exception {
        URL url = new URL(downloadUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.connect();

        InputStream input = conn.getInputStream();
        save(input, saveName);
        input.close();
        conn.disconnect();
    }

    public List<String> getImageURLs(String localFile) {
        return Collections.emptyList();
    }

    public void convertImageURLs(String localFile) {
    }

    public String getImageName(String imageUrl) {
        return null;
    }

    public void save(InputStream input, String saveName) {
    }

    @Override
    public String getUrl() {
        return "discipline_recordswebview/indexstudent?studentid=" + StartActivity.USER.getUserID();
    }

}
