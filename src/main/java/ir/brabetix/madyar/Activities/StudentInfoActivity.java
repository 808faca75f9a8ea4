/*
 * Shows read-only profile details of the user held in StartActivity.USER_INFO. onCreate inflates
 * the layout, looks up each TextView and then calls setInfo to fill them.
 */
package ir.brabetix.madyar.Activities;

import android.os.Bundle;
import android.widget.TextView;

import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;

public class StudentInfoActivity extends BaseActivity {

    public TextView class_tv, stage_tv, age_tv, phone_tv, mobile_tv, address_tv, term_tv, school_tv, username_tv ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_info);

        class_tv = findViewById(R.id.class_tv_id);
        stage_tv = findViewById(R.id.stage_tv_id);
        age_tv = findViewById(R.id.age_tv_id);
        phone_tv = findViewById(R.id.phone_tv_id);
        mobile_tv = findViewById(R.id.mobile_tv_id);
        address_tv = findViewById(R.id.address_tv_id);
        term_tv = findViewById(R.id.term_tv_id);
        school_tv = findViewById(R.id.school_tv_id);
        username_tv = findViewById(R.id.username_info_tv_id);

        setInfo();
    }


    /**
     * Must run after onCreate has found the views. It reads USER_INFO as it is at that moment, so
     * later changes to the user appear only when the screen is recreated.
     */
    public final void setInfo(){
        User user = StartActivity.USER_INFO;

        class_tv.setText(user.getClassNum());
        stage_tv.setText(user.getStage());
        username_tv.setText(user.getUsername());
        // An age of 0 is shown as an empty field; any other age is converted to text, for example
        // 15 becomes "15".
        if (user.getAge() == 0)
            age_tv.setText("");
        else
        age_tv.setText(user.getAge() + "");
        phone_tv.setText(user.getPhone());
        mobile_tv.setText(user.getMobile());
        address_tv.setText(user.getAddress());
        term_tv.setText(user.getTerm());
        school_tv.setText(user.getSchool());

    }

    /**
     * Back only closes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
