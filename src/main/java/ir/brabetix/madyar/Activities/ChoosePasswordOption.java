/*
 * Menu screen that routes to one of three password screens: PasswordSettingActivity,
 * ChangePassword or ChangeStudentPassword. onCreate applies the StartAgain guard and, when a user
 * is present, looks up the three buttons that onClick compares against. Each route opens only
 * while StartActivity.USER reports a logged-in status; otherwise a short toast shows the
 * enterURacc string.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;

public class ChoosePasswordOption extends BaseActivity {

    public Button student_pass;
    public Button secondary_pass;
    public Button main_pass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()){
            Log.e("CustomError", ""+StartAgain());
            startActivity(new Intent(ChoosePasswordOption.this,StartActivity.class));
            finish();
        }else {
            setContentView(R.layout.activity_choose_password_option);

            main_pass = findViewById(R.id.change_main_pass);
            student_pass = findViewById(R.id.change_student_pass);
            secondary_pass = findViewById(R.id.change_secondary_pass);
        }
    }

    /**
     * Dispatches by reference equality between the clicked view and the buttons found in onCreate;
     * a view matching none of the three does nothing.
     */
    public void onClick(View view){
        if (view == secondary_pass){
            if (StartActivity.USER.isLoginStatus()){
                startActivity(new Intent(ChoosePasswordOption.this, PasswordSettingActivity.class));
            }else {
                showToast(getString(R.string.enterURacc));
            }
        }else if (view == main_pass){
            if (StartActivity.USER.isLoginStatus()){
                startActivity(new Intent(ChoosePasswordOption.this, ChangePassword.class));
            }else {
                showToast(getString(R.string.enterURacc));
            }
        }else if (view == student_pass){
            if (StartActivity.USER.isLoginStatus()){
                startActivity(new Intent(ChoosePasswordOption.this, ChangeStudentPassword.class));
            }else {
                showToast(getString(R.string.enterURacc));
            }
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this activity staying alive.
     */
    public final void showToast(String text){
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null USER throws inside the log call and the catch returns true, which redirects to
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
