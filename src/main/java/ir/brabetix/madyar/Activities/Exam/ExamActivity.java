/*
 * Shows one of three server-side lists (online exams, polls or competitions) in a RecyclerView,
 * chosen by the activityName extra. When StartAgain finds no usable user, onCreate sends the user
 * to StartActivity instead. Otherwise it sets the title, stores activityNumber and records the
 * matching counter in the "notification" preferences. On each resume with a connection, getData
 * downloads every exam for the user and keeps those whose group ID equals activityNumber. It then
 * starts a one-second timer that redraws the list until the next load or onDestroy cancels it.
 */
package ir.brabetix.madyar.Activities.Exam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Adapters.ExamListAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;

public class ExamActivity extends BaseActivity {

    /**
     * Held statically; getData replaces the adapter on every successful load.
     */
    public static RecyclerView recyclerExam_rv;
    public static ExamListAdapter examListAdapter;
    /**
     * Repeating redraw timer; getData cancels the old one before creating a new one, so only one
     * is kept alive.
     */
    public Timer refreshTimer;

    public static int getActivityNumber() {
        return activityNumber;
    }

    /**
     * Group filter set in onCreate: 1 poll, 2 exam, 3 competition. getData keeps only exams whose
     * getGroupID equals it. Being static, it keeps the value from the last ExamActivity that set
     * it.
     */
    public static int activityNumber;

    public static String getActivityName() {
        return activityName;
    }

    /**
     * Values expected in the ACTIVITY_NAME extra. Any other value leaves the title unset and
     * activityNumber at its previous value, which is 0 if never set; with 0, getData keeps no
     * exams.
     */
    public static String EXAM_ACTIVITY = "examActivity";
    public static String POLL_ACTIVITY = "pollActivity";
    public static String ACTIVITY_NAME = "activityName";
    public static String COMPETITION_ACTIVITY="competitionActivity";

    public static String activityName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a usable user the screen is not built at all; the user is routed to
        // StartActivity instead.
        if (StartAgain()){
            Log.e("CustomError",""+StartAgain());
            startActivity(new Intent(this,StartActivity.class));
            finish();
        }
        else {
            setContentView(R.layout.activity_exam);

            recyclerExam_rv = findViewById(R.id.recyclerExam_rv_id);
            recyclerExam_rv.setLayoutManager(new LinearLayoutManager(this));

            TextView titleTV = findViewById(R.id.examActivityTitle_tv_id);
            Intent intent = getIntent();
            activityName = intent.getStringExtra(ACTIVITY_NAME);
            if (activityName.equals(EXAM_ACTIVITY)) {
                activityNumber = 2;
                titleTV.setText(R.string.OnlineTest);

                // Records the user's current exam counter under the key "Exam" in the
                // "notification" preferences; the poll and competition branches do the same with
                // their own keys.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
                editor.putInt("Exam", StartActivity.USER.getExamCounter());
                editor.apply();
            }
            else if (activityName.equals(POLL_ACTIVITY)){
                activityNumber = 1;
                titleTV.setText(R.string.poll);

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
                editor.putInt("Poll", StartActivity.USER.getPollCounter());
                editor.apply();
            } else if (activityName.equals(COMPETITION_ACTIVITY)){
                activityNumber = 3;
                titleTV.setText(R.string.onlineCompettion);

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE).edit();
                editor.putInt("Competition", StartActivity.USER.getCompetitionCounter());
                editor.apply();
            }

        }



    }

    /**
     * Runs after every resume, not only the first, so the list reloads each time the screen
     * returns while online; offline it keeps whatever was already shown.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        if (InternetConnectionCheck.isOnline(this))
            getData();
    }

    public void getData() {


        // The loading dialog stays open until either callback calls hideDialog.
        showDialog("", this.getString(R.string.loading), true);
        APIHelper.getMadyarApi()
                .getExam(StartActivity.USER.getUserID())
                .enqueue(new APICallback<List<Exam>, ExamActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(List<Exam> exams) {
                        List<Exam> groupExams = new ArrayList<>();
                        if (!exams.isEmpty()) {
                            // A first entry with a negative ID is treated like an empty reply and
                            // only shows the empty-list toast.
                            if (exams.get(0).getID() >= 0) {
                                // Example: with activityNumber 2 and a reply whose group IDs are
                                // 2, 1, 2, the first and third exams are kept. If none match, the
                                // adapter gets an empty list and no toast appears.
                                for (int i = 0; i < exams.size(); i++) {

                                    if (activityNumber == 2) {
                                        if (exams.get(i).getGroupID() == 2) {
                                            groupExams.add(exams.get(i));
                                        }
                                    }
                                   else if (activityNumber == 1) {
                                        if (exams.get(i).getGroupID() == 1){
                                            groupExams.add(exams.get(i));
                                        }
                                    }
                                   else if (activityNumber == 3) {
                                       if (exams.get(i).getGroupID() == 3){
                                           groupExams.add(exams.get(i));
                                       }
                                    }
                                }

                                examListAdapter = new ExamListAdapter(groupExams, ExamActivity.this);
                                recyclerExam_rv.setAdapter(examListAdapter);
                                examListAdapter.notifyDataSetChanged();
                                // Cancelling first stops repeated resumes from stacking several
                                // timers that all redraw the same list.
                                if (refreshTimer != null)
                                    refreshTimer.cancel();
                                refreshTimer = new Timer();
                                // Fires immediately, then every 1000 ms. TimerTask runs on the
                                // timer's own thread, so the adapter is notified through
                                // runOnUiThread.
                                refreshTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(() -> examListAdapter.notifyDataSetChanged());
                                    }
                                }, 0, 1000);
                            } else
                                Toast.makeText(ExamActivity.this, R.string.examList_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ExamActivity.this, R.string.examList_empty, Toast.LENGTH_SHORT).show();
                        }
                        hideDialog();
                    }

                    @Override
                    public void onFailure(Call<List<Exam>> call, Throwable t) {
                        // The base callback handles the failure first; hiding the dialog
                        // afterwards closes it on errors too.
                        super.onFailure(call, t);
                        hideDialog();
                    }
                });
    }


    /**
     * Back always opens MainActivity and closes this screen, instead of returning to whichever
     * screen came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the redraw timer so it no longer posts updates for a destroyed activity.
        if (refreshTimer != null)
           refreshTimer.cancel();
    }
    /**
     * Returns true when StartActivity.USER is null. The log line dereferences USER first, so a
     * null USER throws there, and the catch also returns true.
     */
    public final boolean StartAgain(){
        try {
            Log.e("CustomError","UserID"+StartActivity.USER.getUserID());
            if (StartActivity.USER==null)
                return true;
        }catch (Exception e){
            Log.e("CustomError","UserID : 0");
            return true;
        }
        return false;
    }
}
