/*
 * Checks the six-digit code the user types against the number LoginActivity generated and runs a
 * one-minute countdown before offering a way back to login. On a match it registers the code with
 * the server and stores the user ID and push token. onCreate first checks that StartActivity.USER
 * exists, then binds the views, starts the timer Runnable on customHandler and watches the input
 * field. A correct code triggers sendingActivation, whose success calls saveUserInfo and returns
 * to StartActivity. The timer, onPause, onResume and onBackPressed all share customHandler, so
 * leaving the screen stops the countdown and resuming restarts the same Runnable.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

public class InsertActivationNumActivity extends BaseActivity {

    public Button resendActivation;
    public AppCompatEditText activationNum_ed;
    public TextInputLayout activationLay;
    /**
     * Static, so the last entered code outlives this instance; it is only assigned once the field
     * holds exactly six characters.
     */
    public static String activationNum;
    public TextView phoneNum_tv, timer_tv, retryText_tv, retry_tv;
    public LinearLayout linearlay;

    public Handler customHandler = new Handler();
    /**
     * startTime is the uptime at which the countdown ends, not when it began; the other two hold
     * the milliseconds left at the latest tick.
     */
    public long startTime = 0;
    public long timeInMilliseconds = 0;
    public long updatedTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user there is nothing to verify against, so the activity hands over to
        // StartActivity and finishes without inflating its layout; no view field is assigned on
        // that path.
        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(this, StartActivity.class);
            startActivity(intent);
            finish();
        }else{
            setContentView(R.layout.activity_insert_activation);
            resendActivation = findViewById(R.id.resend_activation_btn_id);
            retryText_tv = findViewById(R.id.retryText_tv_id);
            activationLay = findViewById(R.id.activation_txtInputLayout);
            activationNum_ed = findViewById(R.id.activation_et_id);
            phoneNum_tv = findViewById(R.id.yourPhone_tv_id);
            timer_tv = findViewById(R.id.timer_tv_id);
            linearlay = findViewById(R.id.insert_layout);
            retry_tv = findViewById(R.id.retry_tv_id);

            phoneNum_tv.setText(LoginActivity.getPhoneNumber());

            // The deadline is set 59999 ms ahead, so the first tick shows 59 (59999 / 1000 = 59)
            // rather than 60.
            startTime = SystemClock.uptimeMillis() + 59999;
            customHandler.postDelayed(updateTimerThread, 0);

            // The retry controls stay hidden until the countdown reaches zero.
            resendActivation.setVisibility(View.INVISIBLE);
            retry_tv.setVisibility(View.INVISIBLE);

            resendActivation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes back to login with the extra flag set and ends this screen, so a new
                    // code can be requested.
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("extra-should-goto-profile", true);
                    startActivity(intent);
                    finish();
                }
            });

            // checking the activation num
            activationNum_ed.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Nothing happens until exactly six characters are present; the counter set
                    // below shows progress toward that length.
                    if (activationNum_ed.getText().toString().length() == 6) {
                        activationNum = activationNum_ed.getText().toString();

                        // checking activation number is true from sms or not
                        if (activationNum.equals(LoginActivity.getRandomNum() + "")) {


                            // When offline a correct code is ignored; editing the field back to
                            // six characters runs the check again.
                            if (InternetConnectionCheck.isOnline(InsertActivationNumActivity.this)) {
                                sendingActivation(LoginActivity.getPhoneNumber() + "");
                            }
                        } else {
                            activationLay.setErrorEnabled(true);
                            activationLay.setError(getString(R.string.insertedWrong));
                        }
                    }
                }
            });

            activationLay.setCounterEnabled(true);
            activationLay.setCounterMaxLength(6);

            //disabling click on other elements
            linearlay.setOnClickListener(null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes pending code execution
        customHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single copy of the Runnable queued, since onCreate has
        // already posted it before the first onResume.
        customHandler.removeCallbacks(updateTimerThread);
        customHandler.post(updateTimerThread);
    }

    //region Timer
    public Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Because startTime is fixed, a tick after a pause shows the time actually left, not
            // the value where it stopped.
            timeInMilliseconds = startTime - SystemClock.uptimeMillis();
            updatedTime = timeInMilliseconds;
            // Whole seconds left, e.g. 30500 ms gives 30; within a 60 second window the modulo
            // leaves that number unchanged.
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;

            timer_tv.setText(String.format("%02d", secs));

            // The Runnable reschedules itself every second, even past the deadline, until onPause
            // or onBackPressed removes it.
            customHandler.postDelayed(this, 1000);
            // Once under 1000 ms remain, whole seconds reach zero and the countdown and its label
            // give way to the retry text and resend button.
            if (secs <= 0) {
                resendActivation.setVisibility(View.INVISIBLE);
                timer_tv.setVisibility(View.INVISIBLE);
                retryText_tv.setVisibility(View.INVISIBLE);
                retry_tv.setVisibility(View.VISIBLE);
                resendActivation.setVisibility(View.VISIBLE);
            }
        }

    };
    //endregion

    public final void saveUserInfo(String phoneNumber, int userId) {
        // The push token arrives asynchronously; if the lookup fails an empty string is stored, so
        // the preference write still happens.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                String token;
                if (task.isSuccessful()) {
                    token = task.getResult();
                } else {
                    token = "";
                }

                // Stores the user ID and token in the private user_info preferences, then writes
                // the ID back into StartActivity.USER.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("ID", userId);
                editor.putString("tokenID", token);
                editor.apply();

                StartActivity.USER.setUserID(userId);
            }
        });
    }

    //region Webservice
    public void sendingActivation(final String phoneNumber) {
        // The token is fetched first because the server call carries it; a failed lookup sends an
        // empty token instead of aborting.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                String token;
                if (task.isSuccessful()) {
                    token = task.getResult();
                } else {
                    token = "";
                }

                // Sends the user ID and the generated code rather than the typed text; the two are
                // equal by the time this runs.
                APIHelper.getMadyarApi().insertCode("" + StartActivity.USER.getUserID(), "" + LoginActivity.getRandomNum(), token)
                        .enqueue(new APICallback<String, InsertActivationNumActivity>(InsertActivationNumActivity.this) {
                    @Override
                    public void onSuccessfulResponse(String response) {
                        // Saving runs asynchronously while StartActivity is opened with CLEAR_TOP,
                        // which removes the screens above it.
                        saveUserInfo(phoneNumber, StartActivity.USER.getUserID());
                        Intent intent = new Intent(InsertActivationNumActivity.this, StartActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Back leads to login with the same extra as the resend button; the queued ticks are
        // dropped so the timer cannot touch views after finish.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("extra-should-goto-profile", true);
        startActivity(intent);
        // Removes pending code execution
        customHandler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * Returns true when there is no current user: getUserID on a null USER throws, and the catch
     * returns true before the null check is reached.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
        if (StartActivity.USER == null) {
            return true;
        } else {
            return false;
        }
    }

}
