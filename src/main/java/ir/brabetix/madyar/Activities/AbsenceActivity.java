/*
 * Lists the logged-in user's absences, fetched from the API, in a RecyclerView. onCreate first
 * checks through StartAgain whether the shared user is present. Without a user it opens the start
 * screen and closes this one. Otherwise it sets up the list, stores the absence counter in the
 * "notification" preferences and, when online, lets getData fill the list. The list view and
 * adapter sit in static fields, so every instance of the screen shares them.
 */
package ir.brabetix.madyar.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Adapters.AbsenceRecyclerAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Absence;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

import java.util.ArrayList;
import java.util.List;

public class AbsenceActivity extends BaseActivity {

    public static RecyclerView absenceList_rv;
    public static AbsenceRecyclerAdapter absenceListAdapter;
    public static List<Absence> absences = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {
            setContentView(R.layout.activity_absence);

            absenceList_rv = findViewById(R.id.recyclerExam_rv_id);
            absenceList_rv.setLayoutManager(new LinearLayoutManager(this));

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Absence", StartActivity.USER.getAbsenceCounter());
            editor.apply();
            // Offline, no request is made and the list stays empty with no message.
            if (InternetConnectionCheck.isOnline(this)) {
                getData();
            }

        }


    }


    public void getData() {

        APIHelper.getMadyarApi()
                .getAbsenceList(StartActivity.USER.getUserID())
                .enqueue(new APICallback<List<Absence>, AbsenceActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(List<Absence> data) {
                        // An empty list, or a first entry with a negative ID, counts as no data
                        // and only shows the empty toast; for example, a single entry with ID -1
                        // gives the toast.
                        if (!data.isEmpty() && data.get(0).getID() >= 0) {
                            absenceListAdapter = new AbsenceRecyclerAdapter(data, AbsenceActivity.this);
                            absenceList_rv.setAdapter(absenceListAdapter);
                            absenceListAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(AbsenceActivity.this.getApplicationContext(), R.string.isEmpty, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

    }

    /**
     * Returns true when reading the shared user's ID throws; a null user throws on that read, so
     * the catch branch returns true and the final null test gives false in practice.
     */
    public final boolean StartAgain() {
        User user;
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            user = StartActivity.USER;
        } catch (Exception e) {
            Log.e("CustomError", "UserID : 0");

            return true;
        }
        return user == null;

    }

}
