/*
 * Shows whether the current user's account is activated. When the device is online, onCreate
 * fetches the student's info for the user's ID. If the returned user is activated, checkInfo fades
 * in the check image and reveals the activation text. When offline, or when the user is not
 * activated, this code leaves both views as the layout set them.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

public class ShowActivatedActivity extends BaseActivity {

    public static ImageView activation_iv;
    public static TextView activation_tv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_activated);
        activation_iv = findViewById(R.id.checkedActivation_iv_id);
        activation_tv = findViewById(R.id.activatioan_tv_id);

        if (InternetConnectionCheck.isOnline(this)) {
            getData();
        }
    }

    /**
     * This relies on the static views that onCreate binds.
     */
    public final void checkInfo(User user) {
        if (user.isActivation()) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            activation_iv.startAnimation(anim);
            activation_tv.setVisibility(View.VISIBLE);
        }
    }

    public void getData()
    {
        // The call runs asynchronously, and checkInfo is reached only on a successful response,
        // never on a failure.
        APIHelper.getMadyarApi().getStudentInfo(StartActivity.USER.getUserID())
                .enqueue(new APICallback<User, ShowActivatedActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(User response) {
                        checkInfo(response);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
