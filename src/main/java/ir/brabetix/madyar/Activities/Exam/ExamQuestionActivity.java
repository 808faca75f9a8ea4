/*
 * Runs one timed online exam on a single screen: it loads the questions and a server timestamp,
 * restores any answers saved earlier on the device, downloads the exam's images into a per-exam
 * cache folder, and then shows one question at a time. The exam's `getImageorText()` value picks
 * the mode: 1 shows shared page images with four numbered radio buttons, 0 shows text
 * multiple-choice questions with optional images, and 2 shows free-text answers plus images
 * attached from the gallery. Each answer change is written into the shared `questions` list and
 * then into a local `ExamAnswers` row. A `Timer` counts down to an end time stored per user and
 * exam. When time runs out or the user confirms, attachments are optionally compressed, everything
 * is uploaded as one multipart request, the exam is closed on the server, and the local state is
 * removed.
 */
package ir.brabetix.madyar.Activities.Exam;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.github.chrisbanes.photoview.PhotoView;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import id.zelory.compressor.Compressor;

import ir.brabetix.madyar.Activities.Exam.Downloader.PhotoVideoDownloader;
import ir.brabetix.madyar.Activities.GalleryDetailActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Adapters.ExamListAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.Entities.exam.ExamAnswers;
import ir.brabetix.madyar.Entities.exam.ExamAnswers_Table;
import ir.brabetix.madyar.Entities.exam.ExamStartTime;
import ir.brabetix.madyar.Entities.exam.ExamStartTime_Table;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.utils.DateUtils;
import ir.brabetix.madyar.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;
import okhttp3.ResponseBody;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

/**
 * Also receives EasyPermissions callbacks, which take part in the storage-permission step before
 * attachments are compressed and sent.
 */
public class ExamQuestionActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    public TextView timer_tv, title_tv, question_tv, questionNumber_tv, questionNumberId;
    public RadioButton option1_rb, option2_rb, option3_rb, option4_rb;
    public LinearLayout timer_ll;
    @BindView(R.id.examQuestions_descriptiveAnswer_et)
    public EditText descriptiveAnswerET;
    public RadioGroup questions_rg;
    public ScrollView scrollViewTitleQuestion, scrollViewFooterOptions;
    public LinearLayout question_lay;
    public Button next_btn, back_btn, done_btn;
    /**
     * Absolute deadline in milliseconds on the server-adjusted clock used by `getCurrentTime()`.
     * It is -1 until `initTimerIfNeeded` sets it, and because it is static it keeps its value
     * across instances of this screen.
     */
    public static long endTime = -1;

    /**
     * Questions in the order they are shown, shuffled when the exam is random. Each entry carries
     * its own answer string: "0" to "4" in the choice modes, or free text in mode 2.
     * `questionNumber` indexes into this list.
     */
    public static List<Exam> questions;

    /**
     * Decoded page images for mode 1, stepped through by `imagePosition` with the previous and
     * next arrows.
     */
    public static List<Bitmap> photoVideos = new ArrayList<>();
    /**
     * Bitmaps for modes 0 and 2, keyed by `getKeyForQuestion` ("Q<id>") or `getKeyForAnswer`
     * ("Q<id>_A<n>"). The same keys are used as file names in the image cache folder.
     */
    public static Map<String, Bitmap> examImages = new HashMap<>();

    public static ImageView QImage_iv, A1Image_iv, A2Image_iv, A3Image_iv, A4Image_iv;
    /**
     * Copied from `ExamActivity` in `onCreate`. A value of 1 means no countdown runs and the back
     * button leaves without asking; any other value runs the timer.
     */
    public static int activityNumber;
    /**
     * Index of the question on screen. `saveAnswers` writes into `questions.get(questionNumber)`,
     * so this index must change only after the current answer has been saved.
     */
    public static int questionNumber;

    public ImageButton prevImageExam, nextImageExam;
    public RelativeLayout relativeLayoutImageExam;
    public Exam exam;
    /**
     * Milliseconds left until `endTime`, recomputed on every timer tick. `updatedTime` holds a
     * static copy of the same value.
     */
    public long timeInMilliseconds = 0;
    public static long updatedTime;
    public Timer timer;
    /**
     * Index into `photoVideos` of the page shown in mode 1. The arrow listeners keep it between 0
     * and size - 1.
     */
    public int imagePosition = 0;
    public PhotoView mPhotoImageView;
    /**
     * Copy of the question list in server order, taken before the shuffle. It holds the same
     * `Exam` objects as `questions`, so `indexOf` finds each question's original position.
     */
    public ArrayList<Exam> originalQuestions;

    public ProgressDialog progressDialog, compressDialog, downloadImagesDialog;

    @BindView(R.id.exam_attach_fl)
    public FrameLayout attachIB;
    @BindView(R.id.examQuestions_attachesBadge_tv)
    public TextView attachBadgeTV;
    @BindView(R.id.examQuestions_attachesBadge_fl)
    public FrameLayout attachBadgeContainerFL;

    /**
     * Gallery images attached to a descriptive answer. They are saved together with the answers
     * and reloaded from the database in `getData`.
     */
    public ArrayList<Image> attachedImages = new ArrayList<>();
    @BindView(R.id.examQuestions_answerTitle_ll)
    public LinearLayout answerTitleLL;

    /**
     * Guard that lets only one submission run at a time. Every outcome of `requestExamFinish` sets
     * it back to false, so a failed send can be retried.
     */
    public Boolean isFinishingExam = false;

    /**
     * `serverTime` is the offset server timestamp taken at load, and `serverDiff` is that value
     * minus `elapsedRealtime`. Their sum with the monotonic clock follows the server clock, and it
     * does not move when the user changes the device time. Both stay null until the second request
     * in `getData` succeeds.
     */
    public Long serverTime, serverDiff;

    /**
     * With no logged-in user, control goes to `StartActivity` and no layout is inflated. Otherwise
     * the views are bound and `getData` is started, and the screen fills in from its callbacks.
     * The compression cache is cleared in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            Intent exitPage = new Intent(this, StartActivity.class);
            startActivity(exitPage);
            finish();
        } else {
            setContentView(R.layout.activity_exam_question);
            ButterKnife.bind(this);

            timer_tv = findViewById(R.id.timer_takingExam_tv_id);
            timer_ll = findViewById(R.id.timer_lay_id);
            title_tv = findViewById(R.id.takingExam_title_tv_id);
            questions_rg = findViewById(R.id.questions_rg_id);
            question_tv = findViewById(R.id.questionTakingExam_tv_id);
            questionNumber_tv = findViewById(R.id.questionNumber_tv_id);
            questionNumberId = findViewById(R.id.questionNumber_id);
            questionNumber_tv.setText("1");
            questionNumberId.setText(" >>" + "سوال" + "   " + questionNumber);
            option1_rb = findViewById(R.id.option1_rb_id);
            option2_rb = findViewById(R.id.option2_rb_id);
            option3_rb = findViewById(R.id.option3_rb_id);
            option4_rb = findViewById(R.id.option4_rb_id);
            QImage_iv = findViewById(R.id.questionImage_iv_id);
            A1Image_iv = findViewById(R.id.A1Image_iv_id);
            A2Image_iv = findViewById(R.id.A2Image_iv_id);
            A3Image_iv = findViewById(R.id.A3Image_iv_id);
            A4Image_iv = findViewById(R.id.A4Image_iv_id);
            back_btn = findViewById(R.id.backTakingExam_btn_id);
            next_btn = findViewById(R.id.nextTakingExam_btn_id);
            done_btn = findViewById(R.id.finishTakingExam_btn_id);
            question_lay = findViewById(R.id.question_lay_id);
            scrollViewFooterOptions = findViewById(R.id.scrolViewFooterOptions);
            // Read before any countdown decision: `initTimerIfNeeded` and `onBackPressed` both
            // branch on this value.
            activityNumber = ExamActivity.getActivityNumber();
            questionNumber = 0;
            prevImageExam = findViewById(R.id.prev_image_exam);
            nextImageExam = findViewById(R.id.next_image_exam);
            relativeLayoutImageExam = findViewById(R.id.relative_layout_image_exam);
            scrollViewTitleQuestion = findViewById(R.id.scroll_view_title_question);

            compressDialog = new ProgressDialog(this);
            compressDialog.setCancelable(false);
            compressDialog.setMessage(getString(R.string.loading));
            // The stop button clears `shouldCompress`. The compression loop checks that flag
            // before each image and, once it is false, sends the original files instead.
            compressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.stop_compression), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    shouldCompress = false;
                    hideCompressDialog();
                }
            });
            compressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // `getData` calls `show()` again. The dialog is dismissed when the server time arrives
            // or when either request fails.
            progressDialog.show();

            getData();

            // The network callbacks that read `exam` arrive asynchronously, after this assignment,
            // because `enqueue` does not block.
            exam = ExamListAdapter.getSelectedExam();
            // Mode 2 hides the radio group and shows the text field. Every other mode does the
            // reverse.
            questions_rg.setVisibility(exam.getImageorText() == 2 ? View.GONE : View.VISIBLE);
            descriptiveAnswerET.setVisibility(questions_rg.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

            // In mode 2 the typed text is saved before the index moves. The choice modes are
            // already saved by the radio listener. On the last question the index is clamped and
            // the same question is drawn again. `updateButtonsVisibility` runs after `set_info`,
            // because `set_info` calls `showBtns`, which only ever shows buttons.
            next_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // save current question answer
                    if (exam.getImageorText() == 2) saveAnswers();

                    if (questionNumber < questions.size() - 1) questionNumber++;

                    set_info(questions.get(questionNumber));

                    updateButtonsVisibility();

                }
            });

            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (exam.getImageorText() == 2) saveAnswers();

                    // Clamped at 0, so pressing back on the first question just redraws it.
                    if (questionNumber > 0) questionNumber--;

                    set_info(questions.get(questionNumber));

                    updateButtonsVisibility();
                }
            });

            // Saves any typed text first, so the confirmation and the later submission read the
            // latest answer from the database.
            done_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exam.getImageorText() == 2) saveAnswers();
                    finishExam();
                }
            });

            // `setImages` resets the arrows to the first-page state, so this listener sets them
            // again afterwards. Hiding "next" on the last index keeps `imagePosition` within
            // `photoVideos`.
            nextImageExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imagePosition++;
                    setImages();
                    if (imagePosition == photoVideos.size() - 1) {
                        nextImageExam.setVisibility(View.INVISIBLE);
                    }
                    prevImageExam.setVisibility(View.VISIBLE);
                }
            });

            // Mirrors the next listener: "prev" is hidden once `imagePosition` reaches 0, and
            // "next" is always shown again.
            prevImageExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imagePosition--;
                    setImages();
                    prevImageExam.setVisibility(View.VISIBLE);
                    if (imagePosition == 0) {
                        prevImageExam.setVisibility(View.INVISIBLE);
                    }
                    nextImageExam.setVisibility(View.VISIBLE);
                }
            });

            // Any change of selection, including the `setChecked` and `clearCheck` calls made in
            // `set_info`, saves the current answer and rewrites the whole answer set in the
            // database. When `set_info` restores a stored answer, the same value is written back.
            questions_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    saveAnswers();
                }
            });
        }

        // Runs on both branches. It also sets `clearingThread`, which `compressImages` joins
        // before it writes into the cache.
        clearCompressedCacheDirectory();
    }

    /**
     * Called from `onResume` and after the images are ready. It does nothing until `serverTime`
     * exists or while a timer is running. The deadline is stored in `ExamStartTime` under the user
     * ID followed by the exam ID (user 12 and exam 3 give "123"), so leaving and coming back
     * continues the same countdown. Example: serverTime 1,000,000 ms and a 30-minute exam give
     * endTime = 1,000,000 + 30 × 60,000 = 2,800,000.
     */
    public final void initTimerIfNeeded() {

        if (serverTime == null) return;

        if (timer == null) {
            if (activityNumber != 1) {
                String examStartId = StartActivity.USER.getUserID() + "" + ExamListAdapter.getSelectedExam().getID();
                ExamStartTime startTime = SQLite.select().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq(examStartId)).querySingle();
                if (startTime == null) {
                    // The first visit computes the end time from the exam length. The `startTime`
                    // field of the saved row stores this end time, not a start time.
                    endTime = serverTime + ExamListAdapter.getSelectedExam().getTime() * 1000 * 60;
                    startTime = new ExamStartTime();
                    startTime.id = examStartId;
                    startTime.startTime = endTime;
                    startTime.save();
                } else {
                    endTime = startTime.startTime;
                }

                // The exam deadline string is parsed with the pattern yyyy/MM/dd-HH:mm. If it
                // falls before the computed end time, the countdown stops at the deadline instead.
                long deadlineTime = DateUtils.getPersianDateFromString(exam.getDeadline(), "yyyy/MM/dd-HH:mm").toDate().getTime();
                if (deadlineTime < endTime) {
                    endTime = deadlineTime;
                }

                startTimer();

            } else {
                // Exams with activity number 1 have no visible countdown and never start a timer.
                timer_ll.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The folder is `<cache>/ExamImagesCache/<examID>/`. Files in it are named by the image name
     * from the URL list in mode 1, or by the question and answer keys in modes 0 and 2.
     */
    public final String getImagesDirectory() {
        return getCacheDir() + "/" + "ExamImagesCache/" + exam.getID() + "/";
    }

    /**
     * Deletes the files but leaves the folder itself. It is called only after a successful
     * submission.
     */
    public final void removeExamImages() {
        File examImagesDir = new File(getImagesDirectory());
        if (examImagesDir.exists()) {
            File[] files = examImagesDir.listFiles();
            if (files != null) {
                for (File file : files) file.delete();
            }
        }
    }

    /**
     * Precondition: `serverDiff` must be set, or unboxing the null throws. Example: serverTime
     * 5,000,000 at elapsed 200,000 gives serverDiff 4,800,000. Sixty seconds later elapsed is
     * 260,000, which returns 5,060,000.
     */
    public final Long getCurrentTime() {
        return SystemClock.elapsedRealtime() + serverDiff;
    }

    /**
     * Pairs with `onPause`, which cancels the timer. Because `endTime` is fixed, time spent away
     * still counts against the exam.
     */
    @Override
    public void onResume() {
        super.onResume();
        initTimerIfNeeded();
    }

    /**
     * Replaces any running timer with a new one that ticks every second, starting at once.
     */
    public final void startTimer() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new ExamTimerTask(), 0, 1000);
    }

    /**
     * Runs on the `Timer` thread and moves each tick to the UI thread, because it touches views.
     */
    public class ExamTimerTask extends TimerTask {
        public boolean colorFlag = false;

        private ExamTimerTask() {
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Remaining time is the fixed end time minus the projected server time. It
                    // does not depend on how many ticks have run.
                    timeInMilliseconds = endTime - getCurrentTime();
                    ExamQuestionActivity.updatedTime = timeInMilliseconds;

                    // Example: 125,400 ms gives secs 125, so mins 2 and secs 5, shown as "02:05".
                    int secs = (int) (ExamQuestionActivity.updatedTime / 1000);
                    int mins = secs / 60;
                    secs = secs % 60;
                    timer_tv.setText(("" + String.format("%02d", mins) + ":"
                            + String.format("%02d", secs)).trim());

                    // Covers the last minute and any time past the end. The text alternates
                    // between red and white on each tick, and a 150 ms beep plays.
                    if (mins <= 0) {

                        timer_tv.setTextColor(colorFlag ? Color.WHITE : ContextCompat.getColor(ExamQuestionActivity.this.getApplicationContext(), R.color.red_2));
                        colorFlag = !colorFlag;

                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // The 200 ms delay outlasts the 150 ms tone, so the tone plays fully
                        // before its generator is released. A new generator is made on every tick.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                toneG.release();
                            }
                        }, 200); // release the ToneGenerator and its native resources

                        // Reached when less than one second is left. The timer is cancelled and
                        // nulled, the shown answer is saved, and submission starts.
                        // `isFinishingExam` stops a second submission from starting alongside one
                        // already in progress.
                        if (secs <= 0) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            saveAnswers();
                            SendFinishMessage();

                        }
                    }
                }
            });
        }
    }

    /**
     * Draws one question according to the exam mode, restores its stored answer, and wires up the
     * image taps. Callers set `questionNumber` before calling this, because the radio listener
     * saves into that index.
     */
    public final void set_info(Exam question) {

        mPhotoImageView = findViewById(R.id.iv_photo);


        // Image mode uses one shared set of page images for the whole exam and hides the question
        // text. The pages and the option styling are set only when the first question is drawn.
        if (ExamListAdapter.getSelectedExam().getImageorText() == 1) {

            int imageAddressCount = ExamListAdapter.getSelectedExam().getImageAddress().split("\\^", -1).length;

            if (questionNumber == 0) {
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                setImages();
                option1_rb.setBackgroundColor(Color.WHITE);
                option2_rb.setBackgroundColor(Color.WHITE);
                option3_rb.setBackgroundColor(Color.WHITE);
                option4_rb.setBackgroundColor(Color.WHITE);
                option1_rb.setPadding(20, 0, 20, 0);
                option2_rb.setPadding(20, 0, 20, 0);
                option3_rb.setPadding(20, 0, 20, 0);
                option4_rb.setPadding(20, 0, 20, 0);
                A1Image_iv.setVisibility(View.GONE);
                A2Image_iv.setVisibility(View.GONE);
                A3Image_iv.setVisibility(View.GONE);
                A4Image_iv.setVisibility(View.GONE);
                QImage_iv.setVisibility(View.GONE);
            }

            relativeLayoutImageExam.setVisibility(View.VISIBLE);
            scrollViewTitleQuestion.setVisibility(View.GONE);
            question_tv.setVisibility(View.GONE);
            option1_rb.setVisibility(View.VISIBLE);
            option1_rb.setText("1" + " ");
            option2_rb.setVisibility(View.VISIBLE);
            option2_rb.setText("2" + " ");
            option3_rb.setVisibility(View.VISIBLE);
            option3_rb.setText("3" + " ");
            option4_rb.setVisibility(View.VISIBLE);
            option4_rb.setText("4" + " ");
            questions_rg.setOrientation(LinearLayout.HORIZONTAL);
            questions_rg.setGravity(Gravity.CENTER);

            // Shows the question's position in server order. For example, a question third in the
            // original list shows 3 even after shuffling.
            if (originalQuestions != null && !originalQuestions.isEmpty()) {
                questionNumberId.setVisibility(View.VISIBLE);
                questionNumberId.setText("پاسخ سوال " + (originalQuestions.indexOf(question) + 1));
            }

        } else if (exam.getImageorText() == 0) {

            // A height of 0 with weight 2 lets the options area take its share of the parent's
            // height by weight.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);

            lp.weight = 2;
            scrollViewFooterOptions.setLayoutParams(lp);

            relativeLayoutImageExam.setVisibility(View.GONE);
            scrollViewTitleQuestion.setVisibility(View.VISIBLE);
            question_tv.setText(question.getTitle());

            // The question image is shown only if a decoded bitmap exists under "Q<id>".
            String img_key = getKeyForQuestion(question); // "Q" + question.getID();
            if (examImages.containsKey(img_key)) {
                QImage_iv.setVisibility(View.VISIBLE);
                Bitmap bitmap = examImages.get(img_key);

                Glide.with(this).load(bitmap).into(QImage_iv);
            } else {
                QImage_iv.setVisibility(View.GONE);
            }

            // Each option row is hidden when its text is null. Its image is shown only when a
            // bitmap exists under its key, for example "Q17_A2" for option 2 of question 17.
            A1Image_iv.setVisibility(View.GONE);

            if (question.getOption1() == null) {
                option1_rb.setVisibility(View.GONE);

            } else {
                option1_rb.setVisibility(View.VISIBLE);
                option1_rb.setText(question.getOption1());

                String a1_img_key = getKeyForAnswer(question, 1);
                if (examImages.containsKey(a1_img_key)) {
                    A1Image_iv.setVisibility(View.VISIBLE);
                    Bitmap bitmap = examImages.get(a1_img_key);

                    Glide.with(this).load(bitmap).into(A1Image_iv);
                } else {
                    A1Image_iv.setVisibility(View.GONE);
                }

            }


            A2Image_iv.setVisibility(View.GONE);
            if (question.getOption2() == null) {
                option2_rb.setVisibility(View.GONE);
            } else {
                option2_rb.setVisibility(View.VISIBLE);
                option2_rb.setText(question.getOption2());

                String a2_img_key = getKeyForAnswer(question, 2);
                if (examImages.containsKey(a2_img_key)) {
                    A2Image_iv.setVisibility(View.VISIBLE);
                    Bitmap bitmap = examImages.get(a2_img_key);

                    Glide.with(this).load(bitmap).into(A2Image_iv);
                } else {
                    A2Image_iv.setVisibility(View.GONE);
                }

            }

            A3Image_iv.setVisibility(View.GONE);
            if (question.getOption3() == null) {
                option3_rb.setVisibility(View.GONE);
            } else {
                option3_rb.setVisibility(View.VISIBLE);
                option3_rb.setText(question.getOption3());

                String a3_img_key = getKeyForAnswer(question, 3);
                if (examImages.containsKey(a3_img_key)) {
                    A3Image_iv.setVisibility(View.VISIBLE);
                    Bitmap bitmap = examImages.get(a3_img_key);

                    Glide.with(this).load(bitmap).into(A3Image_iv);

                } else {
                    A3Image_iv.setVisibility(View.GONE);
                }
            }

            A4Image_iv.setVisibility(View.GONE);
            if (question.getOption4() == null) {
                option4_rb.setVisibility(View.GONE);
            } else {
                option4_rb.setVisibility(View.VISIBLE);
                option4_rb.setText(question.getOption4());

                String a4_img_key = getKeyForAnswer(question, 4);
                if (examImages.containsKey(a4_img_key)) {
                    A4Image_iv.setVisibility(View.VISIBLE);
                    Bitmap bitmap = examImages.get(a4_img_key);

                    Glide.with(this).load(bitmap).into(A4Image_iv);

                } else {
                    A4Image_iv.setVisibility(View.GONE);
                }

            }

            answerTitleLL.setVisibility(View.GONE);
        } else if (exam.getImageorText() == 2) {

            // Descriptive mode uses the same layout as mode 0 but has no options. The radio group
            // was already hidden in `onCreate`.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);

            lp.weight = 2;
            scrollViewFooterOptions.setLayoutParams(lp);

            relativeLayoutImageExam.setVisibility(View.GONE);
            scrollViewTitleQuestion.setVisibility(View.VISIBLE);
            question_tv.setText(question.getTitle());

            String img_key = getKeyForQuestion(question); // "Q" + question.getID();
            if (examImages.containsKey(img_key)) {
                QImage_iv.setVisibility(View.VISIBLE);
                Bitmap bitmap = examImages.get(img_key);

                Glide.with(this).load(bitmap).into(QImage_iv);
            } else {
                QImage_iv.setVisibility(View.GONE);
            }

            answerTitleLL.setVisibility(View.GONE);
        }


        title_tv.setText(ExamListAdapter.getSelectedExam().getTitle());
        // `questionNumber + 1` is added as an int before the string joins, so index 0 of 10 shows
        // "1", then the separator, then "10".
        questionNumber_tv.setText(questionNumber + 1 + " " + "از" + " " + questions.size());

        // The bitmap is handed to `GalleryDetailActivity` through its static field, and the extra
        // "EXAM2" is set. Each call installs a new listener bound to the current question.
        QImage_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qImageBox = new Intent(ExamQuestionActivity.this, GalleryDetailActivity.class);
                qImageBox.putExtra("activity", "EXAM2");

                GalleryDetailActivity.bitmap = examImages.get(getKeyForQuestion(question));
                startActivity(qImageBox);

            }
        });

        // A null answer or "0" clears the selection. Checking a button fires the radio listener,
        // which stores the same value again.
        if (exam.getImageorText() == 2) {

            descriptiveAnswerET.setText(question.getAnswer());

        } else {

            String answer = question.getAnswer();
            if (answer == null || answer.equals("0")) {
                questions_rg.clearCheck();

            } else if (answer.equals("1")) {
                option1_rb.setChecked(true);

            } else if (answer.equals("2")) {
                option2_rb.setChecked(true);

            } else if (answer.equals("3")) {
                option3_rb.setChecked(true);

            } else if (answer.equals("4")) {
                option4_rb.setChecked(true);
            }

            // Same hand-off as the question image, for the option images of the current question.
            A1Image_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qImageBox = new Intent(ExamQuestionActivity.this, GalleryDetailActivity.class);
                    GalleryDetailActivity.bitmap = examImages.get(getKeyForAnswer(question, 1));
                    qImageBox.putExtra("activity", "EXAM2");
                    startActivity(qImageBox);
                }
            });
            A2Image_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qImageBox = new Intent(ExamQuestionActivity.this, GalleryDetailActivity.class);
                    GalleryDetailActivity.bitmap = examImages.get(getKeyForAnswer(question, 2));
                    qImageBox.putExtra("activity", "EXAM2");
                    startActivity(qImageBox);
                }
            });
            A3Image_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qImageBox = new Intent(ExamQuestionActivity.this, GalleryDetailActivity.class);
                    GalleryDetailActivity.bitmap = examImages.get(getKeyForAnswer(question, 3));
                    qImageBox.putExtra("activity", "EXAM2");
                    startActivity(qImageBox);
                }
            });
            A4Image_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qImageBox = new Intent(ExamQuestionActivity.this, GalleryDetailActivity.class);
                    GalleryDetailActivity.bitmap = examImages.get(getKeyForAnswer(question, 4));
                    qImageBox.putExtra("activity", "EXAM2");
                    startActivity(qImageBox);
                }
            });
        }

        // Shows `done` and, where the position allows, `back` and `next`. The navigation handlers
        // then apply `updateButtonsVisibility` on top of this.
        showBtns();

    }

    /**
     * Stores the answer from the screen into the current question and then saves the whole set.
     * Choice modes map the checked button to 1 to 4, and no selection (-1) gives 0. It returns
     * early when the question list has not loaded yet.
     */
    public final void saveAnswers() {
        if (questions == null || questions.isEmpty()) return;

        Exam question = questions.get(questionNumber);

        if (exam.getImageorText() == 2) {

            question.setAnswer(descriptiveAnswerET.getText().toString());

        } else {

            int selected_option = 0;
            switch (questions_rg.getCheckedRadioButtonId()) {
                case R.id.option1_rb_id:
                    selected_option = 1;
                    break;
                case R.id.option2_rb_id:
                    selected_option = 2;
                    break;
                case R.id.option3_rb_id:
                    selected_option = 3;
                    break;
                case R.id.option4_rb_id:
                    selected_option = 4;
                    break;
            }

            question.setAnswer(String.valueOf(selected_option));
        }

        // save the answers to database after every change
        saveAnswersToDB();
    }


    /**
     * Builds a new `ExamAnswers` for this user and exam from the full question list and the
     * attached images that still exist on disk, then saves it. Every answer change ends here.
     */
    public final void saveAnswersToDB() {


        ExamAnswers selectedExamAnswer = new ExamAnswers();
        selectedExamAnswer.userId = StartActivity.USER.getUserID();
        selectedExamAnswer.examId = ExamListAdapter.getSelectedExam().getID();
        selectedExamAnswer.setAnswers(questions);
        cleanAttachedImages();
        selectedExamAnswer.setImagesData(removeImageIfNotExist(this, attachedImages));
        selectedExamAnswer.save();

    }

    public final void cleanAttachedImages() {
        attachedImages = removeImageIfNotExist(this, attachedImages);
    }

    /**
     * The badge is hidden when nothing is attached and shows the count otherwise.
     */
    public final void updateAttachesBadge() {

        int count = attachedImages.size();

        attachBadgeContainerFL.setVisibility(count < 1 ? View.GONE : View.VISIBLE);
        attachBadgeTV.setText(String.valueOf(count));
    }

    /**
     * Confirmation dialog before sending. "Yes" starts `SendFinishMessage` and "no" only closes
     * the dialog. The countdown keeps running while the dialog is open.
     */
    public final void finishExam() {

        final Dialog myDlg = new Dialog(ExamQuestionActivity.this);
        myDlg.setContentView(R.layout.box_exit);
        myDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleTV = myDlg.findViewById(R.id.textView11);
        Button yes = myDlg.findViewById(R.id.exitBox_yes_btn_id);
        Button no = myDlg.findViewById(R.id.exitBOx_no_btn_id);
        TextView messageTV = myDlg.findViewById(R.id.textView21);

        titleTV.setText("پایان آزمون");
        messageTV.setText(R.string.answersSendedAsk);
        yes.setText(R.string.yes);
        no.setText(R.string.no);

        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SendFinishMessage();

                myDlg.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                myDlg.dismiss();

            }
        });

        myDlg.show();
    }

    /**
     * Counters shared by the compression thread and the progress dialog, plus the list of files
     * that `requestExamFinish` uploads.
     */
    public int totalImageCount = 0, completedImageCount = 0;
    public List<File> compressedImages = new ArrayList<>();

    /**
     * Entry point for both the confirmation dialog and timer expiry. It reads the stored
     * attachments from the database, not from `attachedImages`. With no saved row, no stored
     * images, or an API level below Lollipop, it sends the original files. Otherwise it asks for
     * read permission if needed and compresses before sending.
     */
    public final void SendFinishMessage() {
        if (isFinishingExam) return;

        isFinishingExam = true;
        totalImageCount = attachedImages.size();
        completedImageCount = 0;
        compressedImages.clear();

        ExamAnswers selectedExamAnswer = SQLite.select().from(ExamAnswers.class)
                .where(ExamAnswers_Table.examId.eq(ExamListAdapter.getSelectedExam().getID()))
                .and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID()))
                .querySingle();


        if (selectedExamAnswer == null || selectedExamAnswer.getImages() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fillCompressedImages();
            requestExamFinish();
            return;
        }

        // The result arrives in `onRequestPermissionsResult`. `isFinishingExam` stays true until
        // that path sends the request.
        if (!EasyPermissions.hasPermissions(ExamQuestionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                    ExamQuestionActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_READ_STORAGE);
        } else {
            // The callback runs on the UI thread after compression finishes or is stopped.
            compressImages(selectedExamAnswer.getImages(), this::requestExamFinish);
        }

    }

    /**
     * Resolves each attached image that still exists to a file through MediaStore. Images whose
     * path cannot be resolved are dropped. Without write permission `getFileFromUri` returns null,
     * so no files are added.
     */
    public final void fillCompressedImages() {

        ArrayList<Image> images = removeImageIfNotExist(this, attachedImages);
        compressedImages.clear();

        for (Image image : images) {
            File file = getFileFromUri(this, image.getUri());
            if (file != null) {
                compressedImages.add(file);
            }
        }

    }

    /**
     * Two-step finish: a multipart upload of the answers and images, then the `finishExam` call.
     * Local answers, the stored deadline and the cached images are removed only after both
     * succeed. Any failure resets the guard and keeps the local data, so the user can send again.
     */
    public final void requestExamFinish() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.exam_sending_answers));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        ExamAnswers selectedExamAnswer = SQLite.select().from(ExamAnswers.class)
                .where(ExamAnswers_Table.examId.eq(ExamListAdapter.getSelectedExam().getID()))
                .and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID()))
                .querySingle();


        // With no saved row, it falls back to the current user and exam and sends an empty Json
        // field.
        int userId = selectedExamAnswer == null ? StartActivity.USER.getUserID() : selectedExamAnswer.userId;
        int examId = selectedExamAnswer == null ? ExamListAdapter.getSelectedExam().getID() : selectedExamAnswer.examId;
        String answersJson = selectedExamAnswer == null ? "" : selectedExamAnswer.answersJson;

        int i = 0;
        ANRequest.MultiPartBuilder multiPartBuilder = AndroidNetworking.upload(APIHelper.getBaseUrl() + "OnlineExamAPi/InsertAnswersJson");

        // Parts are named Image0, Image1 and so on, in the order of `compressedImages`.
        for (File file : compressedImages) {
            multiPartBuilder.addMultipartFile("Image" + i, file);
            i++;
        }
        ANRequest anRequest = multiPartBuilder.addMultipartParameter("UserID", String.valueOf(userId))
                .addMultipartParameter("Token", APIHelper.getToken())
                .addMultipartParameter("ExamID", String.valueOf(examId))
                .addMultipartParameter("Json", answersJson)
                .setPriority(Priority.HIGH)
                .build();

        anRequest.setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                // Example: 512,000 of 2,048,000 bytes gives 0.25 × 100, shown as "25%". With
                // totalBytes 0 the float division gives NaN, which casts to 0.
                progressDialog.setMessage(String.format(getString(R.string.exam_upload_progress), ((int) (((float) bytesUploaded / totalBytes) * 100)) + "%"));
            }
        }).getAsOkHttpResponse(new OkHttpResponseListener() {
            @Override
            public void onResponse(Response response) {
                // Only the status is read; closing releases the body and its connection.
                response.close();
                // Only the status code is read here, and it is still available after `close()`.
                if (response.isSuccessful()) {
                    progressDialog.setMessage(getString(R.string.exam_sending_answers));
                    APIHelper.getMadyarApi().finishExam(StartActivity.USER.getUserID(), ExamListAdapter.getSelectedExam().getID())
                            .enqueue(new APICallback<ResponseBody, ExamQuestionActivity>(ExamQuestionActivity.this) {
                                @Override
                                public void onSuccessfulResponse(ResponseBody data) {
                                    progressDialog.dismiss();
                                    isFinishingExam = false;

                                    // Cleanup order: cached exam images, then the saved answers,
                                    // then the stored deadline. After that it returns to
                                    // `ExamActivity`.
                                    removeExamImages();

                                    //remove selectedExam saved answers
                                    SQLite.delete().from(ExamAnswers.class)
                                            .where(ExamAnswers_Table.examId.eq(ExamListAdapter.getSelectedExam().getID()))
                                            .and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID())).execute();
                                    String examStartId = StartActivity.USER.getUserID() + "" + ExamListAdapter.getSelectedExam().getID();
                                    SQLite.delete().from(ExamStartTime.class)
                                            .where(ExamStartTime_Table.id.eq(examStartId)).execute();

                                    Intent intent = new Intent(ExamQuestionActivity.this, ExamActivity.class);
                                    intent.putExtra(ExamActivity.ACTIVITY_NAME, ExamActivity.getActivityName());
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onFailure(Call call, Throwable throwable) {
                                    super.onFailure(call, throwable);
                                    // The dialog is closed and the guard reset, so the user can
                                    // confirm again and resend.
                                    progressDialog.dismiss();
                                    isFinishingExam = false;
                                }
                            });
                } else {
                    isFinishingExam = false;
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(ANError anError) {
                // Network errors in the upload leave the saved answers in place for a later try.
                isFinishingExam = false;
                progressDialog.dismiss();
            }
        });

    }

    /**
     * get questions from server
     */
    public final void getData() {
        // Chain: questions, then server time, then restoring saved answers, then filling defaults,
        // then a background thread that collects cached images and queues downloads, then the
        // download, then drawing the first question and starting the timer. Nothing is drawn
        // unless both requests succeed.
        progressDialog.show();
        APIHelper.getMadyarApi().getQuestions(StartActivity.USER.getUserID(), ExamListAdapter.getSelectedExam().getID())
                .enqueue(new APICallback<List<Exam>, ExamQuestionActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(List<Exam> result) {

                        APIHelper.getMadyarApi().getServerTimeStamp().enqueue(new APICallback<Long, ExamQuestionActivity>(ExamQuestionActivity.this) {
                            @Override
                            public void onSuccessfulResponse(Long serverTimestamp) {
                                progressDialog.dismiss();

                                // A fixed 3 h 30 min (3 × 3,600,000 + 1,800,000 = 12,600,000 ms)
                                // is subtracted from the server timestamp before it is used as the
                                // clock base.
                                serverTime = serverTimestamp - 3600000 * 3 - 1800000;
                                serverDiff = serverTime - SystemClock.elapsedRealtime();

                                questions = new ArrayList<>();

                                // An empty list, or a first entry with a negative ID, is treated
                                // as having no questions. A message is shown and the screen
                                // returns to `ExamActivity`.
                                if (result.isEmpty() || result.get(0).getID() < 0) {
                                    Toast.makeText(getApplicationContext(), R.string.isEmpty, Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(ExamQuestionActivity.this, ExamActivity.class);
                                    intent.putExtra(ExamActivity.ACTIVITY_NAME, ExamActivity.getActivityName());
                                    startActivity(intent);
                                    finish();
                                } else {
                                    questions.addAll(result);

                                    // The copy is taken before shuffling, so `set_info` can show
                                    // the original numbering.
                                    originalQuestions = new ArrayList<>(questions);
                                    if (exam.isRandom()) {
                                        Collections.shuffle(questions);
                                    }

                                    attachIB.setVisibility(exam.getImageorText() == 2 ? View.VISIBLE : View.GONE);

                                    // get saved answers and attached images
                                    ExamAnswers selectedExamAnswer = SQLite.select().from(ExamAnswers.class)
                                            .where(ExamAnswers_Table.examId.eq(ExamListAdapter.getSelectedExam().getID()))
                                            .and(ExamAnswers_Table.userId.eq(StartActivity.USER.getUserID()))
                                            .querySingle();

                                    // Saved answers are applied onto the shuffled list. Saved
                                    // attachments are reloaded and filtered down to files that
                                    // still exist, and the badge is updated.
                                    if (selectedExamAnswer != null) {
                                        selectedExamAnswer.getAnswers(questions);
                                        if (selectedExamAnswer.getImages() != null) {
                                            attachedImages.clear();
                                            attachedImages.addAll(selectedExamAnswer.getImages());
                                            cleanAttachedImages();
                                            updateAttachesBadge();
                                        }
                                    }

                                    if (questions.size() == 1) {
                                        next_btn.setVisibility(View.INVISIBLE);
                                    }

                                    // Unanswered questions get "" in mode 2 and "0" otherwise.
                                    // `set_info`, `saveAnswers` and the uploaded JSON then always
                                    // see a value.
                                    for (Exam question : questions) {
                                        if (question.getAnswer() == null || question.getAnswer().isEmpty()) {
                                            question.setAnswer(exam.getImageorText() == 2 ? "" : "0");
                                        }
                                    }


                                    if (questions.isEmpty()) return;

                                    // The dialog is shown only if something has to be downloaded.
                                    // Its progress runs from 0 to 100.
                                    downloadImagesDialog = new ProgressDialog(ExamQuestionActivity.this);
                                    downloadImagesDialog.setCancelable(false);
                                    downloadImagesDialog.setMax(100);
                                    downloadImagesDialog.setMessage(getString(R.string.exam_downloadingExamImages));
                                    downloadImagesDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                    // Filled on the background thread below, then handed to the
                                    // downloader. The completion handler walks it again to decode
                                    // the results.
                                    ArrayList<PhotoVideoDownloader.Download> downloads = new ArrayList<>();

                                    // File checks and bitmap decoding run off the main thread.
                                    // Views are touched only through `runOnUiThread`.
                                    new Thread(() -> {

                                        switch (exam.getImageorText()) {

                                            // image exam question

                                            case 1:

                                                // The URLs are split on "^" and empty entries are
                                                // skipped, so "a.jpg^^b.jpg" yields two images.
                                                // Cached pages are decoded at once. Missing ones are
                                                // fetched from "uploads/questions/<name>" into the
                                                // cache folder. `photoVideos` ends up holding the
                                                // cached pages first, followed by the downloaded
                                                // ones.
                                                String[] img_urls = exam.getImageAddress().split("\\^");

                                                photoVideos.clear();
                                                for (int i = 0; i < img_urls.length; i++) {
                                                    if (img_urls[i].isEmpty()) continue;


                                                    String downloadPath = getImagesDirectory() + img_urls[i];

                                                    if (new File(downloadPath).exists()) {
                                                        photoVideos.add(BitmapFactory.decodeFile(downloadPath));
                                                        continue;
                                                    }


                                                    downloads.add(new PhotoVideoDownloader.Download(new PhotoVideo("uploads/questions/" + img_urls[i], 1), downloadPath));
                                                }

                                                break;

                                            // test exam question
                                            case 0:

                                            // long answer exam question
                                            case 2:
                                                // clear old bitmap cache
                                                examImages.clear();
                                                // Up to five attachments per question: attachment 0
                                                // is the question image and attachments 1 to 4 are
                                                // the option images. A value counts only if it is
                                                // longer than two characters. The key is both the
                                                // cache file name and the `examImages` key, and it
                                                // is carried in the title so the completion handler
                                                // can file the bitmap.
                                                for (Exam q : questions) {


                                                    if (q.getAttachment0() != null && q.getAttachment0().length() > 2) {

                                                        String q_img_url = q.getAttachment0();
                                                        String q_img_key = getKeyForQuestion(q);
                                                        String downloadPath = getImagesDirectory() + q_img_key;

                                                        if (new File(downloadPath).exists()) {
                                                            examImages.put(q_img_key, BitmapFactory.decodeFile(downloadPath));
                                                        } else {
                                                            PhotoVideo photoVideo = new PhotoVideo("uploads/questions/" + q_img_url, 1);
                                                            photoVideo.setTitle(q_img_key);
                                                            downloads.add(new PhotoVideoDownloader.Download(photoVideo, downloadPath));
                                                        }
                                                    }

                                                    if (q.getAttachment1() != null && q.getAttachment1().length() > 2) {
                                                        String q_img_url = q.getAttachment1();
                                                        String q_img_key = getKeyForAnswer(q, 1);
                                                        String downloadPath = getImagesDirectory() + q_img_key;

                                                        if (new File(downloadPath).exists()) {
                                                            examImages.put(q_img_key, BitmapFactory.decodeFile(downloadPath));
                                                        } else {
                                                            PhotoVideo photoVideo = new PhotoVideo("uploads/questions/" + q_img_url, 1);
                                                            photoVideo.setTitle(q_img_key);
                                                            downloads.add(new PhotoVideoDownloader.Download(photoVideo, downloadPath));
                                                        }
                                                    }

                                                    if (q.getAttachment2() != null && q.getAttachment2().length() > 2) {
                                                        String q_img_url = q.getAttachment2();
                                                        String q_img_key = getKeyForAnswer(q, 2);
                                                        String downloadPath = getImagesDirectory() + q_img_key;

                                                        if (new File(downloadPath).exists()) {
                                                            examImages.put(q_img_key, BitmapFactory.decodeFile(downloadPath));
                                                        } else {
                                                            PhotoVideo photoVideo = new PhotoVideo("uploads/questions/" + q_img_url, 1);
                                                            photoVideo.setTitle(q_img_key);
                                                            downloads.add(new PhotoVideoDownloader.Download(photoVideo, downloadPath));
                                                        }
                                                    }

                                                    if (q.getAttachment3() != null && q.getAttachment3().length() > 2) {
                                                        String q_img_url = q.getAttachment3();
                                                        String q_img_key = getKeyForAnswer(q, 3);
                                                        String downloadPath = getImagesDirectory() + q_img_key;

                                                        if (new File(downloadPath).exists()) {
                                                            examImages.put(q_img_key, BitmapFactory.decodeFile(downloadPath));
                                                        } else {
                                                            PhotoVideo photoVideo = new PhotoVideo("uploads/questions/" + q_img_url, 1);
                                                            photoVideo.setTitle(q_img_key);
                                                            downloads.add(new PhotoVideoDownloader.Download(photoVideo, downloadPath));
                                                        }
                                                    }

                                                    if (q.getAttachment4() != null && q.getAttachment4().length() > 2) {
                                                        String q_img_url = q.getAttachment4();
                                                        String q_img_key = getKeyForAnswer(q, 4);
                                                        String downloadPath = getImagesDirectory() + q_img_key;

                                                        if (new File(downloadPath).exists()) {
                                                            examImages.put(q_img_key, BitmapFactory.decodeFile(downloadPath));
                                                        } else {
                                                            PhotoVideo photoVideo = new PhotoVideo("uploads/questions/" + q_img_url, 1);
                                                            photoVideo.setTitle(q_img_key);
                                                            downloads.add(new PhotoVideoDownloader.Download(photoVideo, downloadPath));
                                                        }
                                                    }
                                                }
                                                break;

                                        }

                                        if (!downloads.isEmpty()) {
                                            PhotoVideoDownloader downloader = new PhotoVideoDownloader(downloads);
                                            downloader.setListener(new PhotoVideoDownloader.Listener() {
                                                @Override
                                                public void onDownloadProgress(float progress) {
                                                    Log.e("Images Progress", String.valueOf(progress));
                                                    // The reported progress is scaled by 100 for the
                                                    // dialog, so 0.42 shows as 42.
                                                    runOnUiThread(() -> downloadImagesDialog.setProgress((int) (progress * 100)));
                                                }

                                                @Override
                                                public void onDownloadComplete() {
                                                    runOnUiThread(() -> {
                                                        for (PhotoVideoDownloader.Download download : downloads) {
                                                            if (new File(download.downloadPath).exists()) {
                                                                Bitmap bitmap = BitmapFactory.decodeFile(download.downloadPath);
                                                                if (bitmap == null) continue;

                                                                if (exam.getImageorText() == 1) {
                                                                    photoVideos.add(bitmap);
                                                                } else {
                                                                    examImages.put(download.photoVideo.getTitle(), bitmap);
                                                                }
                                                            }
                                                        }

                                                        downloadImagesDialog.dismiss();

                                                        initTimerIfNeeded();
                                                        set_info(questions.get(0));
                                                    });
                                                }

                                                @Override
                                                public void onDownloadFailed() {
                                                    runOnUiThread(() -> {
                                                        downloadImagesDialog.dismiss();
                                                        Toast.makeText(getApplicationContext(), R.string.exam_error_failedToGetExamImages, Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(ExamQuestionActivity.this, ExamActivity.class);
                                                        intent.putExtra(ExamActivity.ACTIVITY_NAME, ExamActivity.getActivityName());
                                                        startActivity(intent);
                                                        finish();
                                                    });
                                                }
                                            });

                                            // The dialog is shown on the UI thread before the
                                            // downloader starts, so progress updates land on a
                                            // visible dialog.
                                            runOnUiThread(() -> downloadImagesDialog.show());

                                            downloader.start();
                                        } else {
                                            // Everything was cached, so the first question is
                                            // drawn right away.
                                            runOnUiThread(() -> {
                                                set_info(questions.get(0));
                                                initTimerIfNeeded();
                                            });
                                        }

                                    }).start();
                                }
                            }

                            @Override
                            public void onFailure(Call call, Throwable throwable) {
                                super.onFailure(call, throwable);
                                // A failed time request leaves the screen without questions. The
                                // timer cannot start, because `serverTime` stays null.
                                progressDialog.dismiss();
                            }

                        });
                    }

                    @Override
                    public void onFailure(Call call, Throwable throwable) {
                        super.onFailure(call, throwable);
                        progressDialog.dismiss();
                    }

                });
    }

    /**
     * Question 17 gives "Q17". This string is the map key and the cache file name at once.
     */
    public final String getKeyForQuestion(Exam question) {
        return "Q" + question.getID();
    }

    /**
     * Option 3 of question 17 gives "Q17_A3".
     */
    public final String getKeyForAnswer(Exam question, int index) {
        return "Q" + question.getID() + "_A" + index;
    }


    /**
     * Stops the ticks while the screen is hidden. `onResume` recreates the timer from the same
     * `endTime`.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Exams with activity number 1 leave at once. Otherwise the countdown is paused while a dialog
     * warns that time keeps running. "Yes" saves any typed text, sets the exam's start time to "1"
     * and returns. "No" restarts the timer.
     */
    @Override
    public void onBackPressed() {

        if (activityNumber == 1) {
            Intent intent = new Intent(ExamQuestionActivity.this, ExamActivity.class);

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            intent.putExtra(ExamActivity.ACTIVITY_NAME, ExamActivity.getActivityName());
            startActivity(intent);
            finish();
        } else {

            AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
            exitAlert.setMessage(R.string.ifUexitTimepasing);
            exitAlert.setCancelable(false);
            exitAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (exam.getImageorText() == 2) saveAnswers();

                    Intent intent = new Intent(ExamQuestionActivity.this, ExamActivity.class);
                    ExamListAdapter.getSelectedExam().setStartTime("1");

                    intent.putExtra(ExamActivity.ACTIVITY_NAME, ExamActivity.getActivityName());
                    startActivity(intent);
                    finish();
                }

            });

            exitAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startTimer();
                }
            });
            exitAlert.show();

            // The timer is cancelled but the field is not nulled, so `initTimerIfNeeded` will not
            // start another. Only the "no" button restarts it.
            if (timer != null) {
                timer.cancel();
            }
        }

    }

    /**
     * "Back" is hidden on the first question or when `exam.isBackAvoid()` is true. "Next" is
     * hidden on the last question.
     */
    public final void updateButtonsVisibility() {
        back_btn.setVisibility((questionNumber == 0 || exam.isBackAvoid()) ? View.INVISIBLE : View.VISIBLE);
        next_btn.setVisibility(questionNumber == questions.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Only ever shows buttons. The navigation handlers call `updateButtonsVisibility` after
     * `set_info` to hide what does not apply.
     */
    public final void showBtns() {
        done_btn.setVisibility(View.VISIBLE);
        if (questionNumber > 0)
            back_btn.setVisibility(View.VISIBLE);
        if (questionNumber != questions.size() - 1)
            next_btn.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.exam_attach_fl)
    public void onAttachClick() {
        openGallery();
    }

    /**
     * Opens a multi-select picker for up to 1000 images, with no camera and no video. The current
     * attachments come preselected.
     */
    public final void openGallery() {
        ImagePicker.create(this)
                .returnMode(ReturnMode.NONE) // set whether pick or / and camera action should return immediate result or not.
                .toolbarArrowColor(Color.WHITE) // set toolbar arrow up color
                .toolbarDoneButtonText(getString(R.string.save))
                .includeVideo(false) // don't include videos
                .multi() // multi mode
                .limit(1000) // max images can be selected
                .showCamera(false) // hide the camera option
                .origin(attachedImages) // original selected images, used in multi mode
                .start(); // start image picker activity with request code
    }

    /**
     * A picker result replaces the attachment list as a whole. Request code 553 cancelled with no
     * data clears all attachments. In both cases `saveAnswers` stores the new list together with
     * the current answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Get a list of picked images
            List<Image> images = ImagePicker.getImages(data);

            attachedImages.clear();
            attachedImages.addAll(images);
            updateAttachesBadge();

            saveAnswers();
        } else if (requestCode == 553 && resultCode == RESULT_CANCELED && data == null) {

            attachedImages.clear();
            updateAttachesBadge();

            saveAnswers();
        }

    }

    /**
     * Resets the arrows for the current number of pages, then loads the page at `imagePosition`
     * into the photo view. It returns without loading when the position is past the end, for
     * example when no pages exist.
     */
    public final void setImages() {

        if (photoVideos.size() < 2) {
            prevImageExam.setVisibility(View.INVISIBLE);
            nextImageExam.setVisibility(View.INVISIBLE);
        } else {
            prevImageExam.setVisibility(View.INVISIBLE);
            nextImageExam.setVisibility(View.VISIBLE);
        }
        if (imagePosition == 0) {
            prevImageExam.setVisibility(View.INVISIBLE);
        }

        if (imagePosition >= photoVideos.size()) return;

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.image_outline)
                .priority(com.bumptech.glide.Priority.HIGH);

        Glide.with(this)
                .load(photoVideos.get(imagePosition))
                .apply(options)
                .into(mPhotoImageView);

    }

    /**
     * Returns true when no user is logged in. If `USER` is null, the log line throws first, the
     * exception is caught, and `isOk` keeps its initial true.
     */
    public final boolean StartAgain() {
        boolean isOk = true;
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            isOk = StartActivity.USER == null;
        } catch (Exception ignored) {

        }
        return isOk;
    }

    /**
     * Returns null without write permission. Otherwise it reads the MediaStore DATA path and
     * returns the file only if it exists. The cursor is closed on every path that opens one.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return null;

        Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String imageFilePath = cursor.getString(0);
                File file = new File(imageFilePath);
                if (file.exists()) {
                    cursor.close();
                    return file;
                }
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Without write permission the list comes back unfiltered, as a new copy. With permission,
     * only images whose DATA path points to an existing file are kept, and images whose query
     * returns no cursor are dropped.
     */
    public static ArrayList<Image> removeImageIfNotExist(Context context, List<Image> attachedImages) {

        ArrayList<Image> confirmedImages = new ArrayList<>();

        if (!EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return new ArrayList<>(attachedImages);


        for (Image image : attachedImages) {

            ContentResolver cr = context.getContentResolver();
            String[] projection = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = cr.query(image.getUri(), projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String imageFilePath = cursor.getString(0);
                    File file = new File(imageFilePath);
                    if (file.exists()) {
                        confirmedImages.add(image);
                    }
                }

                cursor.close();
            }
        }

        return confirmedImages;
    }

    /**
     * Request code that ties the storage permission request in `SendFinishMessage` to its result.
     */
    private static final int PERMISSION_READ_STORAGE = 300;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //here we will handle the result of our intent
        if (requestCode == PERMISSION_READ_STORAGE) {
            // A denial sends the original files. While `shouldCompress` is still false, which is
            // the case before `compressImages` has run, a grant also sends the uncompressed files
            // straight away.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED || !shouldCompress) {
                fillCompressedImages();
                requestExamFinish();
            }
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Sends the original files only when the denial arrives while compression is flagged.
        if (requestCode == PERMISSION_READ_STORAGE && shouldCompress) {
            fillCompressedImages();
            requestExamFinish();
        }
    }


    /**
     * True only while `compressImages` runs. The stop button, the end of the loop and `onDestroy`
     * clear it, and the loop checks it before each image.
     */
    public boolean shouldCompress = false;

    /**
     * Example: 3 of 4 images gives 75%. An exact 99 (for example 99 of 100) is shown as 100. With
     * no images the message is empty. Nothing is shown once compression has stopped or the screen
     * is destroyed.
     */
    public final void updateCompressDialog() {
        runOnUiThread(() -> {
            if (!shouldCompress || hasDestroyed()) return;

            String msg = "";

            if (totalImageCount > 0) {
                float progress = ((float) completedImageCount / totalImageCount) * 100;
                progress = progress == 99 ? 100 : progress;

                msg = getString(R.string.compressing_images) + "  " + ((int) progress) + "%";
            }

            Log.e("EXAMC", msg);
            compressDialog.setMessage(msg.trim());
            compressDialog.show();
        });

    }

    /**
     * Posted to the UI thread and skipped after destruction, so the background thread can call it.
     */
    public final void hideCompressDialog() {
        runOnUiThread(() -> {
            if (hasDestroyed()) return;
            compressDialog.dismiss();
        });
    }

    /**
     * The flag keeps only one clearing thread running at a time. The thread is stored so
     * compression can wait for it to finish.
     */
    public boolean isRemovingCompressionCacheDirectory;
    public Thread clearingThread;

    /**
     * Returns at once if compression is already running. It clears the cache folder, then on a
     * background thread compresses each image into `<cache>/ExamCompressionCache/`. An image that
     * fails to compress falls back to its original file. The callback is always posted to the UI
     * thread, whether the loop finishes or is stopped.
     */
    public final void compressImages(final List<Image> images, final Runnable callback) {
        if (shouldCompress) return;

        shouldCompress = true;
        totalImageCount = images.size();
        completedImageCount = 0;
        clearCompressedCacheDirectory();

        new Thread(() -> {
            // The cache is emptied before any image is written into it.
            try {
                // If a clear was already running, `clearCompressedCacheDirectory` returned early,
                // and this joins the thread that is doing the work.
                clearingThread.join();
            } catch (InterruptedException ignored) {
            }

            for (Image image : images) {
                if (!shouldCompress) {
                    // compression stopped by the user: send the original images
                    hideCompressDialog();
                    fillCompressedImages();
                    runOnUiThread(callback);
                    return;
                }

                // Counted before the image is processed, so with 4 images the dialog reads 25%
                // while the first one is still compressing.
                completedImageCount++;
                updateCompressDialog();

                String imageFileName = FileUtils.getFileNameFromUri(ExamQuestionActivity.this, image.getUri());
                File outputDirectory = new File(getCacheDir() + "/ExamCompressionCache/");

                if (!outputDirectory.exists()) {
                    // If the folder cannot be created, the image is skipped and nothing is added
                    // for it.
                    if (!outputDirectory.mkdirs()) continue;
                }

                File outputFile = new File(outputDirectory, imageFileName);

                // Removes a leftover file with the same name before the compressor writes.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                String realPath = ir.brabetix.madyar.WebServices.FileUtils.getPath(ExamQuestionActivity.this, image.getUri());
                String output = outputFile.getAbsolutePath();

                try {
                    File compressedFile = new Compressor(ExamQuestionActivity.this)
                            .setDestinationDirectoryPath(output)
                            .compressToFile(new File(realPath));

                    compressedImages.add(compressedFile);
                } catch (Exception ex) {
                    File file = getFileFromUri(getApplicationContext(), image.getUri());
                    if (file != null) {
                        compressedImages.add(file);
                    }
                }

            }

            shouldCompress = false;

            hideCompressDialog();
            runOnUiThread(callback);

        }).start();

    }

    /**
     * Deletes each entry under the cache folder, and the files inside any subfolder first, then
     * the folder itself. For a plain file `listFiles()` returns null, so `dir.delete()` removes
     * the file directly.
     */
    public final void clearCompressedCacheDirectory() {
        if (isRemovingCompressionCacheDirectory) return;

        isRemovingCompressionCacheDirectory = true;
        clearingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File compressionCacheDir = new File(getCacheDir() + "/ExamCompressionCache/");
                if (compressionCacheDir.exists()) {
                    try {
                        File[] examRelatedDirs = compressionCacheDir.listFiles();
                        if (examRelatedDirs != null) {
                            for (File dir : examRelatedDirs) {
                                File[] files = dir.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        f.delete();
                                    }
                                }
                                dir.delete();
                            }
                        }
                        compressionCacheDir.delete();
                    } catch (Exception ex) {

                    }
                }
                isRemovingCompressionCacheDirectory = false;
            }
        });
        clearingThread.start();

    }

    /**
     * Clearing `shouldCompress` makes a running compression loop stop at its next image check, and
     * the cache is cleared as the screen goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        shouldCompress = false;
        clearCompressedCacheDirectory();
    }

}
