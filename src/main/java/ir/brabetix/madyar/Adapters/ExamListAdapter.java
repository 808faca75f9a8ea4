/*
 * Binds each Exam in the shared list to a row and routes a tap on a row by the exam's status and
 * by whether answers for it are saved on the device. onBindViewHolder first reads the saved
 * ExamAnswers row for this exam and the current user. It switches a status-4 exam whose start time
 * has passed to status 0, then fills the icon, dates, status text, duration and, for status 4, a
 * countdown. A tap stores the exam in selectedExam, reads the saved answers again, and then
 * uploads them through SendExamAnswers, opens the question or result screen, shows the start
 * dialog from alertShowing, or shows a toast. After a successful upload, the saved answers, the
 * exam's cached image files and its start-time row are deleted and every row is bound again.
 */
package ir.brabetix.madyar.Adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import ir.brabetix.madyar.Activities.Exam.ExamActivity;
import ir.brabetix.madyar.Activities.Exam.ExamQuestionActivity;
import ir.brabetix.madyar.Activities.ShowExamWebResult;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Base.APIView;
import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.MadyarTime;
import ir.brabetix.madyar.Entities.exam.ExamAnswers;
import ir.brabetix.madyar.Entities.exam.ExamAnswers_Table;
import ir.brabetix.madyar.Entities.exam.ExamStartTime;
import ir.brabetix.madyar.Entities.exam.ExamStartTime_Table;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;

import java.io.File;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Adapter for the exam list. exams and selectedExam are static, so every new instance replaces
 * the values used by all instances and by getSelectedExam().
 */
public class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.ViewHolderExam> {
    public static List<Exam> exams;
    /**
     * Used for dialogs, toasts and the cache directory, and cast to APIView in SendExamAnswers, so
     * it must be a context that implements APIView.
     */
    public Context ctx;
    public static Exam selectedExam;
    /**
     * A new dialog is created on each call to SendExamAnswers, and the request callback dismisses
     * whichever one this field holds at that moment.
     */
    public ProgressDialog progressDialog;

    public ExamListAdapter(List<Exam> exams, Context ctx) {
        this.exams = exams;
        this.ctx = ctx;
    }

    @NonNull
    @Override
    public ViewHolderExam onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row gets layout params from the RecyclerView, with attach
        // set to false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exam_list, parent, false);
        return new ExamListAdapter.ViewHolderExam(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderExam holder, int position) {
        final Exam exam = exams.get(position);

        // displaying text view data
        holder.title.setText(exam.getTitle());
        // Logs the title and start date under the tag "EXAMKIND". Concatenating with "" turns a
        // null value into the text "null" instead of failing.
        Log.i("EXAMKIND", exam.getTitle() + "");
        Log.i("EXAMKIND", exam.getStartDate() + "");


        // take saved ExamAnswers from database
        final ExamAnswers answers = SQLite.select().
                from(ExamAnswers.class).
                where(ExamAnswers_Table.examId.eq(exam.getID())).
                and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID())).
                querySingle();

        // A start of -1 means the exam has no start time. Example: start 10,000 and now 12,000
        // give -2,000, so a status-4 exam with that start is switched to status 0 below.
        long millisUntilStart = exam.getStartDateMillis() - MadyarTime.getCurrentTime();
        // This changes the Exam object held in the shared list, so the status branches below,
        // later binds and the click handler all see status 0.
        if (exam.getStartDateMillis() != -1 && exam.getStatus() == 4 && millisUntilStart <= 0)
            exam.setStatus(0);

        // Hidden first because views are reused between rows, and only the status-4 branch shows
        // the timer again.
        holder.timerTv.setVisibility(View.GONE);

        // Splits millisUntilStart into h:m:s, e.g. 3,723,000 ms gives hours 1, minutes (3,723,000 -
        // 3,600,000) / 60,000 = 2, seconds 3723 % 60 = 3, shown as "01:02:03". These values are
        // only displayed when, after the status rewrite above, millisUntilStart is positive.
        int hours = (int) (millisUntilStart / (60 * 60 * 1000));
        int minutes = (int) (millisUntilStart - hours * 3600 * 1000L) / (60 * 1000);
        int seconds = (int) (millisUntilStart / 1000) % 60;

        // The tint is cleared in the else branch so a reused view doesn't keep it from another
        // row.
        if (answers != null && exam.getStatus() != 0) {
            holder.examStatus_iv.setColorFilter(Color.parseColor("#FF7F55"), PorterDuff.Mode.SRC_ATOP);
        } else
            holder.examStatus_iv.setColorFilter(null);

        // This check runs before the status checks, so saved answers override every non-zero
        // status. With status 0, saved answers make no difference here.
        if (answers != null && exam.getStatus() != 0) {

            holder.mainExamItemBack.setBackgroundColor(Color.parseColor("#FAFAFA"));
            holder.examStatus_iv.setImageResource(R.drawable.task_1);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            // An empty deadline or start date is shown as the "free" string with right-to-left
            // text direction.
            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            // Fixed prompt text. A tap on this row uploads the saved answers.
            holder.status_tv.setText("برای ارسال پاسخ ها کلیک کنید.");
            // The duration is the exam's original time followed by a fixed unit suffix. It is
            // replaced below when the group id is 1.
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");


        } else if (exam.getStatus() == 1) {

            // Status 1 uses icon task_1, the same as the saved-answers case, but with a different
            // status text.
            holder.mainExamItemBack.setBackgroundColor(Color.parseColor("#FAFAFA"));
            holder.examStatus_iv.setImageResource(R.drawable.task_1);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            holder.status_tv.setText("انجام شده");
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");


        } else if (exam.getStatus() == 2) {

            // Status 2 uses icon task_2. A tap on this row opens the web result screen.
            holder.mainExamItemBack.setBackgroundColor(Color.parseColor("#FAFAFA"));
            holder.examStatus_iv.setImageResource(R.drawable.task_2);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            holder.status_tv.setText("اعلام نتایج");
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");


        } else if (exam.getStatus() == 3) {

            // Status 3 uses icon task_3. Unlike statuses 1 and 2, this branch does not set the row
            // background.
            holder.examStatus_iv.setImageResource(R.drawable.task_3);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            holder.status_tv.setText("پایان مهلت");
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");

        } else if (exam.getStatus() == 4) {
            // Status 4 uses icon task_4 and is the only branch that can show the countdown.
            holder.examStatus_iv.setImageResource(R.drawable.task_4);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }


            // Here millisUntilStart is positive, because a past start time was already switched to
            // status 0.
            if (exam.getStartDateMillis() != -1) {
                // %02d pads to at least two digits, so 100 hours still prints in full as
                // "100:00:00".
                holder.timerTv.setVisibility(View.VISIBLE);
                holder.timerTv.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            } else
                holder.timerTv.setVisibility(View.GONE);

            holder.status_tv.setText(R.string.exam_status_start);
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");


        } else if (exam.getStatus() == 0) {
            // Status 0 uses icon task_0. This includes status-4 exams whose start time has passed.
            holder.examStatus_iv.setImageResource(R.drawable.task_0);
            holder.deadline_tv.setText(exam.getDeadline());
            holder.startDate_tv.setText(exam.getStartDate());

            if (exam.getDeadline().equals("")) {
                holder.deadline_tv.setText(R.string.free);
                holder.deadline_tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            if (exam.getStartDate().equals("")) {
                holder.startDate_tv.setText(R.string.free);
                holder.startDate_tv.setTextDirection(View.TEXT_DIRECTION_RTL);

            }
            holder.status_tv.setText("در حال برگزاری");
            holder.duration_tv.setText(exam.getOriginalTime() + " دقیقه");

        }

        // Runs after every status branch, so group 1 always shows the "free" text in place of the
        // duration.
        if (exam.getGroupID() == 1) {
            holder.duration_tv.setText(R.string.free);
        }


        // The listener captures this row's exam, so it acts on the exam that was bound, not on
        // whatever the position holds later.
        holder.exam_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The clicked exam is kept static. ExamQuestionActivity reads it through
                // getSelectedExam().
                selectedExam = exam;

                // take saved ExamAnswers from database
                ExamAnswers answers = SQLite.select().
                        from(ExamAnswers.class).
                        where(ExamAnswers_Table.examId.eq(exam.getID())).
                        and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID())).
                        querySingle();

                // Answers are read again on tap because a send may have deleted them since this
                // row was bound. The upload runs before the online check and returns before the
                // status handling.
                if (answers != null && exam.getStatus() != 0) {
                    SendExamAnswers(answers);
                    return;
                }
                // When offline, nothing else happens in this handler.
                if (!InternetConnectionCheck.isOnline(v.getContext()))
                    return;
                if (exam.getStatus() == 0) {

                    // When ExamActivity reports activity number 1, the question screen opens
                    // without checking time, finish state or start time.
                    if (ExamActivity.getActivityNumber() == 1) {
                        Intent intent = new Intent(v.getContext(), ExamQuestionActivity.class);
                        v.getContext().startActivity(intent);
                    } else if (exam.isFinished() || exam.getTime() <= 0 || exam.getStartTime().equals("")) {
                        if (exam.getTime() > 0)
                            alertShowing(exam);
                    } else {
                        // Reached only when the exam is not finished, has time left and has a
                        // non-empty start time. The screen opens without the dialog.
                        Intent intent = new Intent(v.getContext(), ExamQuestionActivity.class);
                        v.getContext().startActivity(intent);
                    }
                } else if (exam.getStatus() == 1 && exam.getGroupID() != 1)
                    Toast.makeText(ctx.getApplicationContext(), R.string.onlinetest_result_isnot_ready, Toast.LENGTH_SHORT).show();
                else if (exam.getStatus() == 2 && exam.getGroupID() != 1) {
                    // The intent carries no extras.
                    Intent intent = new Intent(v.getContext(), ShowExamWebResult.class);
                    v.getContext().startActivity(intent);
                } else if (exam.getStatus() == 3)
                    Toast.makeText(ctx, R.string.onlinetest_deadline_expired, Toast.LENGTH_SHORT).show();

                else if (exam.getStatus() == 4)
                    Toast.makeText(ctx.getApplicationContext(), R.string.exam_waitUntilStartTime, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Uploads one saved answer set with a spinner shown. On success it removes every local trace
     * of that attempt, and on failure it leaves the saved answers in place, so a later tap on the
     * row tries the upload again.
     */
    public final void SendExamAnswers(final ExamAnswers answers) {
        progressDialog = new ProgressDialog(ctx);
        // Touches outside the dialog don't close it. It closes only in the success or failure
        // callback.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(ctx.getString(R.string.exam_sending_answers));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // The user id, exam id and answers JSON come from the saved row, not from the current user
        // or the selected exam.
        APIHelper.getMadyarApi().
                sendExamAnswers(answers.userId, answers.examId, answers.answersJson).
                enqueue(new APICallback<ResponseBody, APIView>((APIView) ctx) {
                    @Override
                    public void onSuccessfulResponse(ResponseBody responseBody) {

                        //delete the answers
                        progressDialog.dismiss();

                        // Example: for exam 34 the folder is <cacheDir>/ExamImagesCache/34.
                        File dir = new File(ctx.getCacheDir() + "/ExamImagesCache" + "/" + answers.examId);
                        if (dir.exists()) {
                            // listFiles returns null if the path is not a directory or cannot be
                            // read. Only the files directly inside are deleted, and the folder
                            // itself is kept.
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File file : files)
                                    file.delete();
                            }
                        }
                        // Removing this row makes later binds and taps fall through to the
                        // status-based branches.
                        SQLite.delete().
                                from(ExamAnswers.class).
                                where(ExamAnswers_Table.examId.eq(answers.examId)).
                                and(ExamAnswers_Table.userId.eq(answers.userId)).execute();


                        // The start-time row id is the user id followed by the exam id as text,
                        // e.g. user "12" and exam 34 give "1234". It uses the exam of the answers
                        // sent, as another exam may have been selected since.
                        String id = StartActivity.USER.getUserID() + String.valueOf(answers.examId);
                        SQLite.delete().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq(id)).execute();

                        // Every row is bound again so this exam no longer shows the send prompt.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // The base callback handles the failure first, and the dialog is then
                        // dismissed. The saved answers are not touched.
                        super.onFailure(call, t);
                        progressDialog.dismiss();
                    }
                });

    }


    /**
     * Shows a dialog with the exam time and question count whose button opens
     * ExamQuestionActivity. That activity gets the exam from selectedExam, not from the intent.
     */
    public final void alertShowing(final Exam exam) {
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.box_exam_alert);
        TextView boxExamTime_tv = dialog.findViewById(R.id.boxExamTime_tv_id);
        TextView boxQuestionCount_tv = dialog.findViewById(R.id.boxQuestionCount_tv_id);
        Button boxQuestionStart_btn = dialog.findViewById(R.id.start_dialogue_btn_id);

        // The text is the testTime string, then the minutes, then the minute string, e.g. label +
        // 30 + unit.
        boxExamTime_tv.setText(ctx.getString(R.string.testTime) + exam.getTime() + ctx.getString(R.string.minute));

        boxQuestionCount_tv.setText(exam.getQuestionCounter() + ctx.getString(R.string.questions));
        boxQuestionStart_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ExamQuestionActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {

        // Returns 0 while the list is null.
        try {
            return exams.size();
        } catch (NullPointerException e) {
            return 0;
        }

    }

    /**
     * Looks up every row view once, when the row is inflated. onBindViewHolder fills only some of
     * them.
     */
    public class ViewHolderExam extends RecyclerView.ViewHolder {

        public TextView title, deadline_tv, deadlineLabel_tv, durationLabel_tv, duration_tv, statusLabel_tv, status_tv, startDate_tv, startLabel_tv;
        public LinearLayout exam_lay;
        public LinearLayout mainExamItemBack;
        public ImageView examStatus_iv;
        public TextView timerTv;

        public ViewHolderExam(@NonNull View item) {
            super(item);

            mainExamItemBack = item.findViewById(R.id.mainExamItemBack_id);
            title = item.findViewById(R.id.examTitle_tv_id);
            deadline_tv = item.findViewById(R.id.examDeadline_tv_id);
            exam_lay = item.findViewById(R.id.examItem_lay_id);
            examStatus_iv = item.findViewById(R.id.examStatus_iv_id);
            deadlineLabel_tv = item.findViewById(R.id.deadlineOrDate_tv_id);
            startLabel_tv = item.findViewById(R.id.StartDate_tv_id);
            startDate_tv = item.findViewById(R.id.examStartDate_tv_id);
            durationLabel_tv = item.findViewById(R.id.exam_time_tv);
            duration_tv = item.findViewById(R.id.exam_time_tv_change);
            statusLabel_tv = item.findViewById(R.id.exam_newstatus);
            status_tv = item.findViewById(R.id.exam_newstatus_change);
            timerTv = item.findViewById(R.id.examList_timer_tv);
        }
    }

    /**
     * Returns null until a row has been tapped, and afterwards the last tapped exam from any
     * instance.
     */
    public static Exam getSelectedExam() {
        return selectedExam;
    }
}
