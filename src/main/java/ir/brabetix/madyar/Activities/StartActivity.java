/*
 * Runs the start-up chain on launch: app data, then the saved user, then the server's clock, then
 * either the lock layout or MainActivity. Each step starts the next one from its success callback,
 * so USER, USER_INFO and PRIMARY_INFO are filled before MainActivity opens. A failed request
 * anywhere shows retryBtn, which restarts the chain from loadPrimaryInfo. A guest, with no saved
 * ID, skips the account requests and the clock.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.LoginData;
import ir.brabetix.madyar.Entities.MadyarTime;
import ir.brabetix.madyar.Entities.PrimaryInfo;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import retrofit2.Call;

/**
 * Launcher. Loads the app data, then the saved account from "user_info" (ID, and "uAndPOfUser" =
 * "username,md5(password)" to refresh the token and the parent flag) and the server's clock, or a
 * guest User when there is none. When a lock password is set ("Password", "~nothing" = none) it
 * must be typed before MainActivity opens.
 */
public class StartActivity extends BaseActivity {

    /**
     * Set to an empty User for a guest, or replaced together with USER_INFO at the end of
     * loadUserData. Other screens read it statically after this one finishes.
     */
    public static User USER;
    public static User USER_INFO;
    public static PrimaryInfo PRIMARY_INFO;

    public LinearLayout lockLL;
    public EditText passwordET;
    public Button okBtn, retryBtn;
    public SharedPreferences userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        lockLL = findViewById(R.id.start_lock_ll);
        passwordET = findViewById(R.id.start_password_et);
        okBtn = findViewById(R.id.start_ok_btn);
        retryBtn = findViewById(R.id.start_retry_btn);
        userInfo = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);

        okBtn.setOnClickListener(v -> checkLockPassword());
        retryBtn.setOnClickListener(v -> {
            retryBtn.setVisibility(View.GONE);
            loadPrimaryInfo();
        });
        loadPrimaryInfo();
    }

    public final void loadPrimaryInfo() {
        APIHelper.getMadyarApi().getPrimaryInfo().enqueue(new StartCallback<PrimaryInfo>() {
            @Override
            public void onSuccessfulResponse(PrimaryInfo response) {
                PRIMARY_INFO = response;
                loadUser();
            }
        });
    }

    public final void loadUser() {
        final int id = userInfo.getInt("ID", 0);
        String userAndPass = userInfo.getString("uAndPOfUser", null);
        if (id <= 0) {
            USER = new User();
            onUserLoaded();
        } else if (userAndPass == null) {
            loadUserData(id);
        } else {
            // The limit of 2 keeps everything after the first comma as the password: "a,b,c" gives
            // "a" and "b,c". A value with no comma sends an empty password.
            String[] parts = userAndPass.split(",", 2);
            APIHelper.getMadyarApi().checkPassword(parts[0], parts.length > 1 ? parts[1] : "", LoginActivity.getVersionName(this)).enqueue(new StartCallback<LoginData>() {
                @Override
                public void onSuccessfulResponse(LoginData data) {
                    // A rejected re-login (ID ≤ 0) keeps the old token and Parent flag, and the
                    // user data is still requested with what is stored.
                    if (data.ID > 0) {
                        APIHelper.saveToken(data.Token);
                        // Written before loadUserData reads it, because getUserData asks as parent
                        // or student according to this flag. After switching from a parent's
                        // account to a student's, the flag must be refreshed here.
                        userInfo.edit().putBoolean("Parent", data.Parent).commit();
                    }
                    loadUserData(id);
                }
            });
        }
    }

    /**
     * Reads the server's clock (exam times) once the user has loaded with a fresh token.
     */
    public final void startClock() {
        MadyarTime.initialize(new MadyarTime.InitializeListener() {
            @Override
            public void onSuccess() {
                // Each async callback checks hasDestroyed, since the activity may be gone when the
                // answer arrives and must not open screens or touch views.
                if (!hasDestroyed()) onUserLoaded();
            }

            @Override
            public void onFailure(Throwable t) {
                if (!hasDestroyed()) retryBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void loadUserData(final int id) {
        APIHelper.getMadyarApi().getUserData(id, userInfo.getBoolean("Parent", false)).enqueue(new StartCallback<User>() {
            @Override
            public void onSuccessfulResponse(User user) {
                user.setUserID(id);
                user.setLoginStatus(true);
                APIHelper.setOnlineClassBaseUrl(user.getBaseUrlOnlineClass());
                APIHelper.getMadyarApi().getStudentInfo(id).enqueue(new StartCallback<User>() {
                    @Override
                    public void onSuccessfulResponse(User info) {
                        // Both statics are assigned only after both requests succeed, so a failed
                        // getStudentInfo leaves the previous USER and USER_INFO in place.
                        USER_INFO = info;
                        USER = user;
                        startClock();
                    }
                });
            }
        });
    }

    public final void onUserLoaded() {
        // "~nothing" is the default meaning no lock password. Any other stored value hides the
        // loading text and shows the lock layout instead of opening the main screen.
        if (userInfo.getString("Password", "~nothing").equals("~nothing"))
            openMain();
        else {
            findViewById(R.id.start_loading_tv).setVisibility(View.GONE);
            lockLL.setVisibility(View.VISIBLE);
        }
    }

    public final void checkLockPassword() {
        String password = userInfo.getString("Password", "~nothing");
        if (passwordET.getText().toString().equals(password)) {
            // PasswordSettingActivity compares the old lock password with this one.
            USER.setPassword(password);
            hideKeyboard();
            openMain();
        } else {
            passwordET.setError(getString(R.string.passWrong));
        }
    }

    public final void openMain() {
        Intent main = new Intent(this, MainActivity.class);
        // startActivities puts ProfileActivity on top of MainActivity, so back from the profile
        // lands on the main screen.
        if (getIntent().getBooleanExtra("extra-should-goto-profile", false))
            startActivities(new Intent[]{main, new Intent(this, ProfileActivity.class)});
        else
            startActivity(main);
        // finish keeps this launcher screen out of the back stack.
        finish();
    }

    /**
     * Failures show the ErrorDialog and offer a retry from the app data on.
     */
    public abstract class StartCallback<T> extends APICallback<T, StartActivity> {
        public StartCallback() {
            super(StartActivity.this);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            super.onFailure(call, t);
            if (!hasDestroyed()) retryBtn.setVisibility(View.VISIBLE);
        }
    }
}
