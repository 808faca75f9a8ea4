/*
 * Lets the user set, change or remove a local app password kept in the "user_info" shared
 * preferences under "Password", where the value "~nothing" means no password is set. On create it
 * opens StartActivity when no user is loaded. Otherwise the stored value decides which fields and
 * buttons are visible. Each of the three click listeners checks the input against the fields and
 * StartActivity.USER, writes through one shared editor and closes the screen.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.R;

public class PasswordSettingActivity extends BaseActivity {

    public EditText oldPass_et,setPass_et,rePass_et;
    public Button savePass_btn,changePass_btn,delPass_btn;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()) {

            Log.e("CustomError",""+StartAgain());

            startActivity(new Intent(PasswordSettingActivity.this, StartActivity.class));

            finish();

        }else {
            setContentView(R.layout.activity_password_setting);

            oldPass_et=findViewById(R.id.oldPass_et_id);
            setPass_et=findViewById(R.id.setPass_et_id);
            rePass_et=findViewById(R.id.rePass_et_id);
            delPass_btn=findViewById(R.id.delPass_btn_id);
            savePass_btn=findViewById(R.id.savePass_btn_id);
            changePass_btn=findViewById(R.id.changePass_btn_id);

            // Defaulting to the "~nothing" marker means a missing key and a removed password are
            // handled the same way.
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
            String password=preferences.getString("Password","~nothing");


            // A single editor serves all three listeners; it is final so the anonymous classes can
            // capture it.
            final SharedPreferences.Editor edit=preferences.edit();
            // No password yet: only the new-password field, the repeat field and the save button
            // are shown. INVISIBLE keeps the hidden views' layout space, unlike GONE.
            if (password.equals("~nothing")){

                setPass_et.setVisibility(View.VISIBLE);
                rePass_et.setVisibility(View.VISIBLE);
                savePass_btn.setVisibility(View.VISIBLE);

                oldPass_et.setVisibility(View.INVISIBLE);
                delPass_btn.setVisibility(View.INVISIBLE);
                changePass_btn.setVisibility(View.INVISIBLE);

            }else {

                // A password exists, so saving is hidden and the old-password field, the change
                // button and the delete button are shown.
                savePass_btn.setVisibility(View.INVISIBLE);

                setPass_et.setVisibility(View.VISIBLE);
                oldPass_et.setVisibility(View.VISIBLE);
                delPass_btn.setVisibility(View.VISIBLE);
                rePass_et.setVisibility(View.VISIBLE);
                changePass_btn.setVisibility(View.VISIBLE);

            }

            savePass_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Only the new password has to be non-empty; an empty repeat field simply
                    // fails the equality check below.
                    if (setPass_et.getText().length()>0){

                        if (setPass_et.getText().toString().equals(rePass_et.getText().toString())){

                            // The in-memory user and the stored preference are updated together,
                            // so later checks against USER.getPassword() see the new value.
                            StartActivity.USER.setPassword(setPass_et.getText().toString());
                            edit.putString("Password",setPass_et.getText().toString());
                            // apply() writes to disk asynchronously, so finish() below does not
                            // wait for the write.
                            edit.apply();

                            Toast.makeText(getApplicationContext(),R.string.passwordChanged,Toast.LENGTH_LONG).show();


                            finish();

                        }else{
                            rePass_et.setError(getString(R.string.passNotMatch));
                        }

                    }else {

                        setPass_et.setError("رمز عبور را وارد کنید");

                    }
                }
            });

            changePass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (setPass_et.getText().length()>0){

                        // The old password is compared with the in-memory user, not with the
                        // preference value read in onCreate.
                        if (oldPass_et.getText().toString().equals(StartActivity.USER.getPassword().toString())){

                            if (setPass_et.getText().toString().equals(rePass_et.getText().toString())){

                                StartActivity.USER.setPassword(setPass_et.getText().toString());
                                edit.putString("Password",setPass_et.getText().toString());
                                edit.apply();

                                Toast.makeText(getApplicationContext(),R.string.passwordChanged,Toast.LENGTH_LONG).show();


                                finish();

                            }else {
                                rePass_et.setError(getString(R.string.passNotMatch));
                            }

                        }else {
                            oldPass_et.setError(getString(R.string.passWrong));
                        }

                    }else{
                        setPass_et.setError(getString(R.string.insertpass));
                    }
                }
            });

            delPass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (oldPass_et.getText().toString().equals(StartActivity.USER.getPassword().toString())){

                        Toast.makeText(getApplicationContext(),R.string.passRemoved,Toast.LENGTH_SHORT).show();

                        // Removal writes the marker back instead of deleting the key, which has
                        // the same effect on the check in onCreate.
                        edit.putString("Password","~nothing");
                        edit.apply();

                        finish();

                    }else {
                        oldPass_et.setError(getString(R.string.passWrong));
                    }

                }
            });


        }


    }

    public final boolean StartAgain(){
        try {
            // If USER is null, this logging call throws before the null check is reached, and the
            // catch returns true; any other exception also sends the user back to StartActivity.
            Log.e("CustomError","UserID" + StartActivity.USER.getUserID());

            if (StartActivity.USER== null){
                return true;
            }else {
                return false;
            }

        }catch (Exception e){
            Log.e("CustomError","UserID : 0");
            return true;
        }

    }

}
