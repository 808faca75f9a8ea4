/*
 * Opens the student's messages page, starting at page 1, in the shared web view base. On creation
 * it records the user's current message counter under "Messages" in the "notification"
 * preferences.
 */
package ir.brabetix.madyar.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.R;

public class MessagesWebActivity extends WebViewBaseActivity {
    @Override
    public String getUrl() {
        return "Students/SMessages/MyMessages?page=1";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
        editor.putInt("Messages", StartActivity.USER.getMessageCounter());
        editor.apply();

        setTitle(R.string.messages);
    }
}
