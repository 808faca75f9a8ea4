/*
 * Sets the student password for the signed-in user. Only the new password, passed through
 * LoginActivity.md5, goes to changeSiteStudentPassword together with the user ID. The same
 * StartAgain guard as the other account screens runs first and redirects to StartActivity when no
 * user is held. The save handler checks, in order, that the new password is non-empty, at least
 * six characters long and equal to its confirmation, and then maps the server's string reply to a
 * toast.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

public class ChangeStudentPassword extends BaseActivity {

    /**
     * These views live in static fields shared by every instance, and each onCreate overwrites
     * them with its own layout's views.
     */
    public static EditText setPass_et;
    public static EditText rePass_et;
    public static Button savePass_btn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()) {
            Log.e("CustomError", ""+StartAgain());
            startActivity(new Intent(ChangeStudentPassword.this,StartActivity.class));
            finish();
        }else {
            setContentView(R.layout.activity_change_student_password);

            setPass_et = findViewById(R.id.setPass_et_id);
            rePass_et = findViewById(R.id.rePass_et_id);
            savePass_btn = findViewById(R.id.savePass_btn_id);
            savePass_btn.setOnClickListener(view -> {
                // An empty field gets a literal message, while the length and match errors come
                // from string resources.
                if (setPass_et.getText().length() > 0) {
                    // At least six characters are needed: "abcdef" passes, "abcde" marks both
                    // fields with the length error.
                    if (setPass_et.getText().length() > 5) {
                        if (setPass_et.getText().toString().equals(rePass_et.getText().toString())) {
                            APIHelper.getMadyarApi().changeSiteStudentPassword(StartActivity.USER.getUserID() + "", LoginActivity.md5(setPass_et.getText().toString())).enqueue(new APICallback<String, ChangeStudentPassword>(ChangeStudentPassword.this) {

                                @Override
                                public void onSuccessfulResponse(String body) {
                                    // "200" shows the success toast and closes the screen; "-2"
                                    // and every other reply only show a toast.
                                    if (body.equals("200")) {
                                        Toast.makeText(getApplicationContext(), R.string.passwordChanged, Toast.LENGTH_LONG).show();
                                        finish();
                                    } else if (body.equals("-2")) {
                                        Toast.makeText(getApplicationContext(), R.string.passNotMatchWithStuPass, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.passNotMatch, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            rePass_et.setError(getString(R.string.passNotMatch));
                        }
                    } else {
                        rePass_et.setError(getString(R.string.passLengthLimitted));
                        setPass_et.setError(getString(R.string.passLengthLimitted));
                    }
                } else {
                    setPass_et.setError("رمز عبور را وارد کنید");
                }
            });
        }
    }

    /**
     * A null USER makes the log call throw, and the catch returns true, sending the user back to
     * StartActivity.
     */
    public final boolean StartAgain(){
        try {
            Log.e("CustomError", "UserID"+StartActivity.USER.getUserID());
            if(StartActivity.USER == null){
                return true;
            }else
                return false;
        }catch (Exception e){
            Log.e("CustomError", "UserID : 0");
            return true;
        }
    }
}
