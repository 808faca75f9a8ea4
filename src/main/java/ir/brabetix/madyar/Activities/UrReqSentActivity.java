/*
 * Confirmation screen with a demo login button. Pressing it stores a fixed user ID and the
 * Firebase messaging token in the "user_info" preferences and on StartActivity.USER. It then opens
 * StartActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
 * StartActivity, and closes itself.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;

public class UrReqSentActivity extends BaseActivity {

    public static Button demoLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ur_req_sent);

        demoLogin = findViewById(R.id.demo_login);
        demoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveUserInfo returns before the token task finishes, so StartActivity can start
                // before the ID is saved to preferences and set on USER.
                saveUserInfo(3062);
                Intent intent = new Intent(UrReqSentActivity.this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    public final void saveUserInfo(final int ID){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed token request still saves the ID, with an empty token.
                        String token = "";
                        if (task.isSuccessful())
                            token = task.getResult();

                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE).edit();
                        editor.putInt("ID", ID);
                        editor.putString("tokenID", token);
                        editor.apply();
                        StartActivity.USER.setUserID(ID);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
