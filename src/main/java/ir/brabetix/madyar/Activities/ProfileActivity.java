/*
 * Profile and settings hub. onCreate binds the views, syncs the error-dialog checkbox with
 * MainApplication, and shows either the signed-in user's name, ID and picture or a login button,
 * depending on the login status of StartActivity.USER. onClick dispatches each button to another
 * screen, and many of them need a login. The exit button clears stored user data and static state,
 * then restarts StartActivity. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy, so EnableErrorDialogsEvent posts keep the checkbox in step while the activity exists.
 */
package ir.brabetix.madyar.Activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.MainApplication;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.eventbus.EnableErrorDialogsEvent;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends BaseActivity {
    public Button
            activation_btn,
            users_btn,
            passSetting,
            pass2Setting,
            exit_btn,
            stuInfo_btn,
            login_btn,
            guidance_btn,
            rules_btn,
            aboutApp_btn,
            aboutSch_btn,
            languageSetting_btn,
            rateApp_btn,
            contactUs_btn;
    public CheckBox errorDialogsCh;
    public TextView username_tv, userID_tv;
    public ImageView user_image;
    public LinearLayout userProfileLay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        activation_btn = findViewById(R.id.activation_btn_id);
        users_btn = findViewById(R.id.users_btn_id);
        login_btn = findViewById(R.id.login_btn_id);
        passSetting = findViewById(R.id.pass_btn_id);
        stuInfo_btn = findViewById(R.id.stuInfo_btn_id);
        guidance_btn = findViewById(R.id.guidance_btn_id);
        rules_btn = findViewById(R.id.rules_btn_id);
        aboutApp_btn = findViewById(R.id.aboutApp_btn_id);
        aboutSch_btn = findViewById(R.id.aboutSch_btn_id);
        languageSetting_btn = findViewById(R.id.language_btn_id);
        rateApp_btn = findViewById(R.id.rateApp_btn_id);
        contactUs_btn = findViewById(R.id.contactus_btn_id);
        userProfileLay = findViewById(R.id.user_profile_lay_id);
        user_image = findViewById(R.id.userImage_iv_id);
        username_tv = findViewById(R.id.username_tv_id);
        userID_tv = findViewById(R.id.userID_tv_id);
        exit_btn = findViewById(R.id.exit_btn_id);
        errorDialogsCh = findViewById(R.id.showErrorDialogCb);
        // enableDialogListener is an instance field, and it is initialised before onCreate runs,
        // so it is already set here.
        errorDialogsCh.setOnCheckedChangeListener(enableDialogListener);

        // The initial state goes through setErrorDialogEnabled, so checking the box here is not
        // written back to MainApplication.
        setErrorDialogEnabled(MainApplication.isErrorDialogEnabled());


        // Signed in: the profile header and contact button are shown and login is hidden. Signed
        // out: the header, contact and exit buttons are removed with GONE and only login remains.
        if (StartActivity.USER.isLoginStatus()) {

            login_btn.setVisibility(View.GONE);

            contactUs_btn.setVisibility(View.VISIBLE);

            userProfileLay.setVisibility(View.VISIBLE);
            username_tv.setText(StartActivity.USER_INFO.getFullName());
            userID_tv.setText(StartActivity.USER.getUserID() + "");
            // The picture loads only when getImage() is non-null, but its URL is getFullImage()
            // appended to the API base URL; the student drawable is shown while Glide loads.
            if (StartActivity.USER_INFO.getImage() != null) {
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.student)
                        .priority(Priority.NORMAL);
                Glide.with(this)
                        .load(APIHelper.getBaseUrl() + StartActivity.USER_INFO.getFullImage())
                        .apply(options)
                        .into(user_image);

            }

        } else {
            userProfileLay.setVisibility(View.GONE);
            login_btn.setVisibility(View.VISIBLE);
            contactUs_btn.setVisibility(View.GONE);
            exit_btn.setVisibility(View.GONE);
        }

        EventBus.getDefault().register(this);
    }

    /**
     * Picks the action by comparing the clicked view with the bound button fields. Buttons guarded
     * by isLoginStatus() show the enterURacc toast instead of opening their screen when signed
     * out. Guidance, rules, about-app, language and rating open without a login, and contact is
     * only reachable when signed in because it is hidden otherwise.
     */
    public void onClick(View view) {

        if (view == activation_btn) {

            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, ShowActivatedActivity.class));
            } else {
                showToast(getString(R.string.enterURacc));
            }

        } else if (view == stuInfo_btn) {
            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, StudentInfoActivity.class));
            } else {
                showToast(getString(R.string.enterURacc));
            }


        } else if (view == users_btn) {

            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, MultiUsersSelect.class));
            } else {
                showToast(getString(R.string.enterURacc));
            }


        } else if (view == passSetting) {
            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, ChoosePasswordOption.class));
            } else {
                showToast(getString(R.string.enterURacc));
            }
        } else if (view == pass2Setting) {
            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, ChangePassword.class));
            } else {
                showToast(getString(R.string.enterURacc));
            }
        } else if (view == login_btn || view == users_btn) {

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("extra-should-goto-profile", true);
            startActivity(intent);

        } else if (view == guidance_btn) {

            startActivity(new Intent(ProfileActivity.this, GuidanceWebActivity.class));
        } else if (view == rules_btn) {
            startActivity(new Intent(ProfileActivity.this, RuleWebActivity.class));
        } else if (view == aboutApp_btn) {
            startActivity(new Intent(ProfileActivity.this, AboutAppWebActivity.class));
        } else if (view == languageSetting_btn) {
            startActivity(new Intent(ProfileActivity.this, LanguageSettingActivity.class));
        } else if (view == contactUs_btn) {
            startActivity(new Intent(ProfileActivity.this, ContactUs.class));
        } else if (view == rateApp_btn) {
            // The store intent is pinned to a single package; if that app is missing,
            // startActivity throws ActivityNotFoundException and a toast reports it.
            try {

                Intent i = new Intent(Intent.ACTION_EDIT);
                i.setData(Uri.parse("bazaar://details?id=ir.brabetix.madyar"));
                i.setPackage("com.farsitel.bazaar");
                startActivity(i);

            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.bazarNotInstalled));
            }

        } else if (view == aboutSch_btn) {

            if (StartActivity.USER.isLoginStatus()) {
                startActivity(new Intent(ProfileActivity.this, AboutSchWebActivity.class));

            } else {
                showToast(getString(R.string.enterURacc));
            }

        } else if (view == exit_btn) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.doUwanExit);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    // The server logout is sent asynchronously with an empty success handler, so
                    // the local sign-out below goes ahead without waiting for its result.
                    APIHelper.getMadyarApi().exit("" + StartActivity.USER.getUserID()).enqueue(new APICallback<String, ProfileActivity>(ProfileActivity.this) {
                        @Override
                        public void onSuccessfulResponse(String response) {

                        }

                    });

                    // Clearing user_info also drops the app password that PasswordSettingActivity
                    // stores there. commit() writes synchronously, so the data is gone before
                    // StartActivity starts.
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.commit();

                    // With the static user set to null, the StartAgain checks in other screens
                    // send the user back to StartActivity.
                    StartActivity.USER = null;

                    // رفع نوتیفیکشن آیکون
                    ShortcutBadger.applyCount(ProfileActivity.this, 0);

                    StartActivity.PRIMARY_INFO = null;

                    Intent intent = new Intent(ProfileActivity.this, StartActivity.class);
                    // CLEAR_TOP removes the activities above an existing StartActivity in the
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

            // The negative button does nothing beyond closing the dialog.
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {


                }
            });

            builder.show();


        }
    }

    /**
     * The listener is detached around setChecked so that a programmatic change, from onCreate or
     * from an event, is not reported to MainApplication.setErrorDialogEnabled.
     */
    public final void setErrorDialogEnabled(boolean enabled) {

        errorDialogsCh.setOnCheckedChangeListener(null);
        errorDialogsCh.setChecked(enabled);
        errorDialogsCh.setOnCheckedChangeListener(enableDialogListener);

    }

    /**
     * Only toggles made while the listener is attached reach MainApplication.
     */
    public CompoundButton.OnCheckedChangeListener enableDialogListener = (compoundButton, isChecked) -> MainApplication.setErrorDialogEnabled(isChecked);

    /**
     * Runs on the main thread because it touches the checkbox; it updates only the box and does
     * not echo the value back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EnableErrorDialogsEvent event) {
        setErrorDialogEnabled(event.isEnabled);
    }

    public final void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate; without it, EventBus would keep a
        // reference to this activity after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back returns to MainActivity with CLEAR_TOP and closes this screen;
     * overridePendingTransition is called after finish() so the custom animations apply to the
     * closing transition.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.out2, R.anim.in2);
    }
}
