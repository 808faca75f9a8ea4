/*
 * Logs a user in, or asks the server for a forgotten password. login checks both fields and sends
 * the md5 of the password with the app version to checkPassword. On success it stores the token,
 * fetches the student info for the display name, saves the account and restarts at StartActivity.
 * Every request uses LoginCallback, whose failure path closes the progress dialog; the success
 * paths close it themselves. phoneNumber and randomNum are static, so later screens can read them
 * after this one has finished.
 */
package ir.brabetix.madyar.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.ForgetPassword;
import ir.brabetix.madyar.Entities.LoginData;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import retrofit2.Call;

/**
 * Logs in with the phone number (user name) and password. The password only leaves the device as
 * md5, and that md5 is also what is saved for re-login ("user_info"/"uAndPOfUser") and in the
 * account list that MultiUsersSelect reads.
 */
public class LoginActivity extends BaseActivity {

    public static String phoneNumber;
    public static int randomNum;

    public EditText phoneET, passwordET;
    public Button loginBtn, forgetBtn;
    public TextView descriptionTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        descriptionTV = findViewById(R.id.login_description_tv);
        phoneET = findViewById(R.id.login_phone_et);
        passwordET = findViewById(R.id.login_password_et);
        loginBtn = findViewById(R.id.login_login_btn);
        forgetBtn = findViewById(R.id.login_forget_btn);

        // Screens that open login with a message set this extra, such as the add-account button of
        // the saved-accounts list; without it the text view is hidden.
        String description = getIntent().getStringExtra("extra-description");
        if (description != null)
            descriptionTV.setText(description);
        else
            descriptionTV.setVisibility(View.GONE);

        loginBtn.setOnClickListener(v -> login());
        forgetBtn.setOnClickListener(v -> forgetPassword());
    }

    public final void login() {
        final String phone = phoneET.getText().toString().trim();
        final String password = passwordET.getText().toString();
        if (phone.isEmpty()) {
            phoneET.setError(getString(R.string.reqiredField));
            return;
        }
        if (password.isEmpty()) {
            passwordET.setError(getString(R.string.reqiredField));
            return;
        }
        phoneNumber = phone;
        // nextInt(900000) gives 0 to 899999, so the code always has six digits, from 100000 to
        // 999999. The SMS code screen checks the typed code against getRandomNum.
        randomNum = 100000 + new Random().nextInt(900000);
        hideKeyboard();
        showDialog(getString(R.string.loading));

        final String md5Password = md5(password);
        APIHelper.getMadyarApi().checkPassword(phone, md5Password, getVersionName(this)).enqueue(new LoginCallback<LoginData>() {
            @Override
            public void onSuccessfulResponse(LoginData data) {
                // A wrong phone or password comes back as a successful answer with a non-positive
                // ID, not as a failure. This branch therefore closes the dialog itself and keeps
                // the user on the screen.
                if (data.ID <= 0) {
                    hideDialog();
                    Toast.makeText(getApplicationContext(), R.string.login_wrong, Toast.LENGTH_LONG).show();
                    return;
                }
                // The token is stored before getStudentInfo is queued. If that second request
                // fails, the token stays stored, while user_info and the account list are left
                // unchanged.
                APIHelper.saveToken(data.Token);
                APIHelper.getMadyarApi().getStudentInfo(data.ID).enqueue(new LoginCallback<User>() {
                    @Override
                    public void onSuccessfulResponse(User user) {
                        saveAccount(phone, md5Password, data, user.getFullName());
                        hideDialog();
                        Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops every activity below, so back
                        // from the new screens cannot return to the login screen or to the guest's
                        // home screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The flag is passed on unchanged. When it is true, StartActivity's
                        // openMain opens the profile above the main screen.
                        intent.putExtra("extra-should-goto-profile", getIntent().getBooleanExtra("extra-should-goto-profile", false));
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Makes the account the current one and adds it to "MultiUser"/"users_manager_acc" as
     * username;;pass;;userid;;family;;name;;roleName, replacing an older entry of the same
     * user name and id.
     */
    public final void saveAccount(String phone, String md5Password, LoginData data, String fullName) {
        // Replaces the current account. StartActivity splits the phone-and-md5 pair at its first
        // comma, and it uses Parent to decide how to ask for the user's data.
        getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE).edit()
                .putInt("ID", data.ID)
                .putString("uAndPOfUser", phone + "," + md5Password)
                .putBoolean("Parent", data.Parent)
                .commit();

        SharedPreferences multiUser = getApplicationContext().getSharedPreferences("MultiUser", MODE_PRIVATE);
        String accounts = "";
        // An empty preference splits into one empty string, which the isEmpty test skips, so the
        // first saved account gets no leading comma.
        for (String account : multiUser.getString("users_manager_acc", "").split(",")) {
            String[] fields = account.split(";;");
            // An entry is dropped only when both its user name and its id match; fields.length > 2
            // skips short entries. Example: a stored "P;;oldmd5;;7;;…" is removed when P logs in
            // again with id 7, and the fresh entry with the new md5 is appended last.
            if (account.isEmpty() || (fields.length > 2 && fields[0].equals(phone) && fields[2].equals("" + data.ID)))
                continue;
            accounts += account + ",";
        }
        String role = getString(data.Parent ? R.string.login_role_parent : R.string.login_role_student);
        // Without a name from the server, the phone number is stored as the name. The new entry
        // always ends the list, with no trailing comma.
        accounts += phone + ";;" + md5Password + ";;" + data.ID + ";;" + (fullName != null ? fullName : phone) + ";;" + role + ";;" + role;
        multiUser.edit().putString("users_manager_acc", accounts).commit();
    }

    /**
     * Only the phone is needed. Whatever message the server returns, including for an unknown
     * number, is shown as a toast.
     */
    public final void forgetPassword() {
        String phone = phoneET.getText().toString().trim();
        if (phone.isEmpty()) {
            phoneET.setError(getString(R.string.reqiredField));
            return;
        }
        showDialog(getString(R.string.loading));
        APIHelper.getMadyarApi().forgetPassword(phone).enqueue(new LoginCallback<ForgetPassword>() {
            @Override
            public void onSuccessfulResponse(ForgetPassword response) {
                hideDialog();
                Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Lower-case hex md5 of text, 32 characters.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the digest as a positive number, and %032x pads it with
            // zeros. Without the padding, a digest starting with a zero byte would print as fewer
            // than 32 hex digits and differ from the stored form.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static int getRandomNum() {
        return randomNum;
    }

    /**
     * Failures show the ErrorDialog and close the progress dialog, so the user can try again.
     */
    public abstract class LoginCallback<T> extends APICallback<T, LoginActivity> {
        public LoginCallback() {
            super(LoginActivity.this);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            super.onFailure(call, t);
            hideDialog();
        }
    }
}
