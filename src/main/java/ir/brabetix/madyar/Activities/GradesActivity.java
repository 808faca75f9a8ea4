/*
 * Lists the current student's grades after checking that a user is logged in. It stores the score
 * counter under "Grade" in the "notification" preferences. When the device is online it fetches
 * the grades once from the API into the static list and shows them through a new adapter. A button
 * opens GradeChartActivity, and back always goes to MainActivity.
 */
package ir.brabetix.madyar.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Adapters.GradeRecyclerAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Grade;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

import java.util.ArrayList;
import java.util.List;

public class GradesActivity extends BaseActivity {

    /**
     * The list is static, so it is shared with any other instance.
     */
    public RecyclerView showGrade_rv;
    public Button gradeChart_btn;
    public GradeRecyclerAdapter gradeRecyclerAdapter;
    public static List<Grade> grades = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            startActivity(new Intent(GradesActivity.this, StartActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_grade);
            showGrade_rv = findViewById(R.id.showGrade_list_id);
            gradeChart_btn = findViewById(R.id.gradeChart_btn_id);
            showGrade_rv.setLayoutManager(new LinearLayoutManager(this));
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Written only after the user check, so StartActivity.USER is set here.
            editor.putInt("Grade", StartActivity.USER.getScoreCounter());
            editor.apply();

            gradeChart_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(GradesActivity.this, GradeChartActivity.class));
                }
            });

            // Offline, nothing is fetched and the list stays blank with no message.
            if (InternetConnectionCheck.isOnline(this)) {
                getGradesFromServer();
            }


        }

    }

    public void getGradesFromServer() {

        // The call is asynchronous, and only the success path is handled here; the callback is
        // bound to this activity.
        APIHelper.getMadyarApi().getScore(StartActivity.USER.getUserID()).enqueue(new APICallback<List<Grade>, GradesActivity>(this) {
            @Override
            public void onSuccessfulResponse(List<Grade> gradeList) {
                // Clearing first means an empty result never shows grades left over from an
                // earlier response.
                grades.clear();
                // The server signals "no grades" either with an empty list or with a first entry
                // whose ID is negative, such as a single item with ID -1. Either way a toast is
                // shown and no adapter is set.
                if (gradeList.isEmpty() || gradeList.get(0).getID() < 0)
                    Toast.makeText(GradesActivity.this.getApplicationContext(), R.string.isEmpty, Toast.LENGTH_LONG).show();
                else {
                    grades.addAll(gradeList);
                    // Each successful response builds a fresh adapter over the shared static list.
                    gradeRecyclerAdapter = new GradeRecyclerAdapter(grades, GradesActivity.this);
                    showGrade_rv.setAdapter(gradeRecyclerAdapter);
                    gradeRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it opens MainActivity and closes this one.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A null USER makes the logging call throw, and the catch answers true. So a missing user
     * yields true either way, and false comes only when USER is set.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            if (StartActivity.USER == null)
                return true;
            else
                return false;
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
    }
}
