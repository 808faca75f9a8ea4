/*
 * Drives the exam list and question screens against the shared test server: row statuses, the
 * start dialog, the countdown, answers kept in the local ExamAnswers and ExamStartTime tables,
 * their upload, an image attached through a fake media provider, and the question image viewer.
 * Helpers find a row by exam id, click it, wait in a bounded poll loop, and read both the local
 * database and the server's tables. Every opened activity goes through track so that stopTimers
 * can cancel its countdown after the test. Several tests edit the server's seeded rows first to
 * put an exam into the state they need.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.esafirm.imagepicker.model.Image;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import ir.brabetix.madyar.Activities.Exam.ExamActivity;
import ir.brabetix.madyar.Activities.Exam.ExamQuestionActivity;
import ir.brabetix.madyar.Activities.GalleryDetailActivity;
import ir.brabetix.madyar.Activities.ShowExamWebResult;
import ir.brabetix.madyar.Adapters.ExamListAdapter;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.Entities.exam.ExamAnswers;
import ir.brabetix.madyar.Entities.exam.ExamAnswers_Table;
import ir.brabetix.madyar.Entities.exam.ExamStartTime;
import ir.brabetix.madyar.Entities.exam.ExamStartTime_Table;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J50 exam list and exam taking (timer, answers kept locally, image attachment, submit), J54 the
 * question image viewer, and the list's status, pending-answers and empty-list rules.
 */
public class ExamTest extends AppTest {

    private static final int UID = 201; // the parent's own id keys the answers kept on the phone
    private static final int SID = 102; // the server keeps them for the student the parent acts for
    /**
     * Filled by track and read by stopTimers.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void storageGranted() {
        // Both storage permissions are granted before each test, so the attachment and image-cache
        // flows meet no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopTimers() {
        // The null checks matter because a screen that closed early, such as one whose exam has no
        // questions, may never have created its timer; cancelling stops countdowns from running on
        // into later tests.
        for (Activity a : opened) {
            if (a instanceof ExamActivity && ((ExamActivity) a).refreshTimer != null) ((ExamActivity) a).refreshTimer.cancel();
            if (a instanceof ExamQuestionActivity && ((ExamQuestionActivity) a).timer != null) ((ExamQuestionActivity) a).timer.cancel();
        }
    }

    private <T extends Activity> T track(T a) {
        opened.add(a);
        return a;
    }

    private ExamActivity list(String mode) {
        // The mode extra selects which list the screen shows; the tests use the exam, competition
        // and poll modes.
        return track(open(new Intent(app, ExamActivity.class).putExtra(ExamActivity.ACTIVITY_NAME, mode)));
    }

    private JsonObject exam(int id) {
        // Returns the server's own row object, so the tests change what the server reports by
        // editing it in place; an unknown id fails the test.
        for (JsonObject e : server.rows("exams")) if (e.get("ID").getAsInt() == id) return e;
        throw new AssertionError("no exam " + id);
    }

    /** The list's row of an exam, scrolled into view. */
    private View row(ExamActivity list, int examId) {
        // The index comes from the adapter's static exams list, and the scroll plus idle is needed
        // first because findViewByPosition returns null for positions that have not been laid out.
        RecyclerView rv = list.findViewById(R.id.recyclerExam_rv_id);
        for (int i = 0; i < ExamListAdapter.exams.size(); i++) {
            if (ExamListAdapter.exams.get(i).getID() != examId) continue;
            rv.scrollToPosition(i);
            idle();
            return rv.getLayoutManager().findViewByPosition(i);
        }
        throw new AssertionError("exam " + examId + " not listed");
    }

    private void click(ExamActivity list, int examId) {
        // The click goes to the row's examItem_lay_id view, and the idle lets the dialog, toast or
        // request it causes settle.
        row(list, examId).findViewById(R.id.examItem_lay_id).performClick();
        idle();
    }

    private static void until(BooleanSupplier done) {
        // Polls for at most 20 seconds of wall-clock time, idling at least once even when the
        // condition already holds; the final assert turns a timeout into a test failure instead of
        // an endless loop.
        long end = System.currentTimeMillis() + 20000;
        do idle(); while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue(done.getAsBoolean());
    }

    /** Opens the question screen the list started and waits for its first question and timer. */
    private ExamQuestionActivity questions(Activity from) {
        ExamQuestionActivity q = track((ExamQuestionActivity) next(from));
        // The counter reads like "1 از 2" once the questions are loaded, and a non-null timer
        // shows the countdown has started.
        until(() -> q.questionNumber_tv.getText().toString().contains("از") && q.timer != null);
        idle();
        return q;
    }

    private ExamQuestionActivity start(ExamActivity list, int examId) {
        click(list, examId);
        ShadowDialog.getLatestDialog().findViewById(R.id.start_dialogue_btn_id).performClick();
        return questions(list);
    }

    /** Back, and yes to "the time keeps running". */
    private static void leave(ExamQuestionActivity q) {
        // onBackPressed shows the confirmation, which is the latest dialog; its positive button
        // leaves with the clock still running, and the idle lets the list screen that follows be
        // started.
        q.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void confirmFinish(ExamQuestionActivity q) {
        // There is no idle here, so each caller chooses how to wait for the upload.
        q.done_btn.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitBox_yes_btn_id).performClick();
    }

    private static ExamAnswers saved(int examId) {
        // Reads the locally kept answers row for this exam and the parent's UID; it is null once a
        // submit has succeeded.
        return SQLite.select().from(ExamAnswers.class).where(ExamAnswers_Table.examId.eq(examId))
                .and(ExamAnswers_Table.userId.eq(UID)).querySingle();
    }

    private static ExamStartTime endTime(int examId) {
        // The key joins the two ids as text, for example 201 and 11 give "20111"; without the ""
        // Java would add them to 212. startTime holds the exam's end time.
        return SQLite.select().from(ExamStartTime.class).where(ExamStartTime_Table.id.eq(UID + "" + examId)).querySingle();
    }

    private JsonObject answers(int examId) {
        // Server answers are matched on SID, the student, not on the parent's UID; null when
        // nothing was stored.
        for (JsonObject a : server.table("answers"))
            if (a.get("ExamID").getAsInt() == examId && a.get("UserID").getAsInt() == SID) return a;
        return null;
    }

    private boolean finished(int examId) {
        for (JsonObject f : server.table("finished")) if (f.get("ExamID").getAsInt() == examId) return true;
        return false;
    }

    @Test
    public void j50_examStartedFromTheListKeptAcrossReopeningAndSubmitted() {
        startAsParent();
        ExamActivity list = list(ExamActivity.EXAM_ACTIVITY);
        // The seed holds three exams in this mode: 11 running, 12 with results out, 13 not yet
        // started.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recyclerExam_rv_id)).getAdapter().getItemCount());
        assertTrue(texts(row(list, 11)).contains("در حال برگزاری"));
        assertTrue(texts(row(list, 11)).contains("30 دقیقه"));
        assertTrue(texts(row(list, 12)).contains("اعلام نتایج"));
        assertTrue(texts(row(list, 13)).contains(app.getString(R.string.exam_status_start)));
        // 4320 minutes is 72 hours, so the label shows 72:00:00, or 71:58 or 71:59 plus seconds
        // once some time has passed.
        TextView timer = row(list, 13).findViewById(R.id.examList_timer_tv);
        assertTrue(timer.isShown());
        // it starts in 4320 minutes of the server's clock
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("72:00:00|71:5[89]:[0-5][0-9]"));

        // an exam that has not begun only asks to wait
        click(list, 13);
        assertEquals(app.getString(R.string.exam_waitUntilStartTime), ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the not-yet-begun exam stays on the list.
        assertNull(shadowOf(list).getNextStartedActivity());

        // a new exam shows its time and question count before it starts
        click(list, 11);
        Dialog box = ShadowDialog.getLatestDialog();
        List<String> boxTexts = texts(box.getWindow().getDecorView());
        // The dialog texts are string resources joined with the numbers, so 30 minutes and 2
        // questions must appear exactly like this.
        assertTrue(boxTexts.contains(app.getString(R.string.testTime) + 30 + app.getString(R.string.minute)));
        assertTrue(boxTexts.contains(2 + app.getString(R.string.questions)));
        // before and after bracket the start click, so the stored end can be checked against a
        // window rather than an exact instant.
        long before = System.currentTimeMillis();
        box.findViewById(R.id.start_dialogue_btn_id).performClick();
        ExamQuestionActivity q = questions(list);
        long after = System.currentTimeMillis();

        // the end is the server's time plus the exam's 30 minutes
        long end = endTime(11).startTime;
        // 1_800_000 ms is 30 × 60 000, the exam's 30 minutes, so the end must lie between before
        // and after shifted by that amount.
        assertTrue(end >= before + 1_800_000 && end <= after + 1_800_000);
        assertTrue(q.timer_tv.getText().toString(), q.timer_tv.getText().toString().matches("30:00|29:[0-5][0-9]"));
        assertEquals("حاصل ۷ × ۸ کدام است؟", q.question_tv.getText().toString());
        assertEquals("1 از 2", q.questionNumber_tv.getText().toString());
        // Option 2 is chosen on the first question and option 1 on the second; the submit below
        // expects them as "2" and "1".
        q.option2_rb.performClick();
        q.next_btn.performClick();
        assertEquals("جذر ۸۱ کدام است؟", q.question_tv.getText().toString());
        q.option1_rb.performClick();

        leave(q);
        ExamActivity back = track((ExamActivity) next(q));

        // started before: it opens without the dialog, with the answers and the end kept
        click(back, 11);
        ExamQuestionActivity again = questions(back);
        // Both choices come back from the local row, and the unchanged end shows that reopening
        // does not restart the clock.
        assertTrue(again.option2_rb.isChecked());
        assertEquals(end, endTime(11).startTime);
        again.next_btn.performClick();
        assertTrue(again.option1_rb.isChecked());

        confirmFinish(again);
        // Something is started only after the upload answers, so waiting for it comes before
        // reading the server's tables.
        until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertTrue(finished(11));
        String json = answers(11).get("Json").getAsString();
        assertTrue(json, json.contains("{\"ID\":111,\"Answer\":\"2\"}") && json.contains("{\"ID\":112,\"Answer\":\"1\"}"));
        // A successful submit removes both local rows.
        assertNull(saved(11));
        assertNull(endTime(11));
        ExamActivity done = track((ExamActivity) next(again));
        assertTrue(texts(row(done, 11)).contains("انجام شده"));
    }

    /** Answers MediaStore queries with one picked photo, as the device's media provider would. */
    public static class Photos extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query reads it on every call.
         */
        static File file;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection falls back to three columns; _id gets 7, _data gets the file path
            // and any other column gets the file name.
            String[] cols = projection != null ? projection : new String[]{"_id", "_display_name", "_data"};
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++)
                row[i] = cols[i].equals("_id") ? (Object) 7L : cols[i].equals("_data") ? file.getPath() : file.getName();
            // Every query gets the same single row, whatever the uri or selection.
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(row);
            return c;
        }

        @Override public String getType(Uri uri) {
            return "image/png";
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and in preorder, counting v itself, so it returns the first match in layout
        // order, or null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void j50_descriptiveAnswersWithAnAttachedImageAreUploaded() throws Exception {
        // the seed's descriptive competition (32) is over: open it again for this student
        exam(32).add("_end", exam(31).get("_end"));
        exam(32).add("Deadline", exam(31).get("Deadline"));
        server.rows("finished").removeIf(f -> f.get("ExamID").getAsInt() == 32);
        server.rows("answers").removeIf(a -> a.get("ExamID").getAsInt() == 32);
        Photos.file = new File(app.getCacheDir(), "answer.png");
        try (FileOutputStream out = new FileOutputStream(Photos.file)) {
            // An 8×8 PNG gives the upload a small but non-empty file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registered under "media", MediaStore's authority, so the picker's queries reach Photos.
        Robolectric.setupContentProvider(Photos.class, "media");

        startAsParent();
        ExamQuestionActivity q = start(list(ExamActivity.COMPETITION_ACTIVITY), 32);
        // A descriptive question shows a text field instead of the option group.
        assertTrue(q.descriptiveAnswerET.isShown());
        assertFalse(q.questions_rg.isShown());
        q.descriptiveAnswerET.setText("شازده کوچولو");

        q.attachIB.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(q).getNextStartedActivityForResult();
        assertEquals(553, pick.requestCode);
        // The picker is opened from the captured intent, item 0 with id 7 (Photos' _id) is
        // selected and confirmed, and its result is handed back to q by hand.
        Activity picker = open(pick.intent);
        View content = picker.getWindow().getDecorView();
        find(content, GridView.class).performItemClick(null, 0, 7);
        find(content, Button.class).performClick();
        shadowOf(q).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The badge counts the attached images.
        assertEquals("1", q.attachBadgeTV.getText().toString());

        q.next_btn.performClick();
        // After moving on, the back button is hidden for this competition.
        assertFalse(q.back_btn.isShown()); // BackAvoid
        q.descriptiveAnswerET.setText("داستان زیبایی دارد");
        confirmFinish(q);
        until(() -> finished(32));
        JsonObject stored = answers(32);
        String json = stored.get("Json").getAsString();
        assertTrue(json, json.contains("{\"ID\":321,\"Answer\":\"شازده کوچولو\"}") && json.contains("{\"ID\":322,\"Answer\":\"داستان زیبایی دارد\"}"));
        JsonArray images = stored.getAsJsonArray("Images");
        assertEquals(1, images.size());
        // The server stores the image under one file name, and the stored bytes are not empty.
        assertTrue(server.file(images.get(0).getAsString()).length > 0);
    }

    @Test
    public void j54_questionImageOpensTheFullScreenViewer() {
        startAsParent();
        ExamQuestionActivity q = start(list(ExamActivity.EXAM_ACTIVITY), 11);
        // examImages is keyed by "Q" plus the question id, so question 111 is "Q111".
        Bitmap image = ExamQuestionActivity.examImages.get("Q111");
        assertNotNull(image);
        ExamQuestionActivity.QImage_iv.performClick();
        Intent viewer = shadowOf(q).getNextStartedActivity();
        assertEquals("EXAM2", viewer.getStringExtra("activity"));

        // The viewer is built from the captured intent, and idling the main looper lets its pages
        // load.
        ActivityController<GalleryDetailActivity> c = Robolectric.buildActivity(GalleryDetailActivity.class, viewer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoView page = find(c.get().scrollGalleryView, PhotoView.class);
        // assertSame shows the viewer shows the very bitmap the question screen holds, handed over
        // through the static field.
        assertSame(image, ((BitmapDrawable) page.getDrawable()).getBitmap());
        c.pause().stop().destroy();
        // Destroying the viewer clears the static bitmap.
        assertNull(GalleryDetailActivity.bitmap);
        // the viewer also shows the list that its caller filled, from the given index
        GalleryDetailActivity.photoVideo.add(new PhotoVideo("Files/Exam/q111.png", 1));
        GalleryDetailActivity.photoVideo.add(new PhotoVideo("Files/Exam/q112.png", 1));
        // photoPosition is passed as the string "1", and the pager opens on that index of the two
        // entries.
        viewer.putExtra("activity", "EXAM").putExtra("photoPosition", "1");
        ViewPager pages = find(Robolectric.buildActivity(GalleryDetailActivity.class, viewer).setup().get().scrollGalleryView, ViewPager.class);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // the second question has no image
        q.next_btn.performClick();
        assertFalse(ExamQuestionActivity.QImage_iv.isShown());
    }

    @Test
    public void timerCountsFromTheServerTimeAndSubmitsWhenItRunsOut() {
        startAsParent();
        ExamQuestionActivity q = start(list(ExamActivity.COMPETITION_ACTIVITY), 31);
        // Competition 31 lasts 10 minutes, so the label starts at 10:00 or a few seconds below.
        assertTrue(q.timer_tv.getText().toString(), q.timer_tv.getText().toString().matches("10:00|09:[0-5][0-9]"));
        q.option3_rb.performClick();
        // The id is read from the static questions list, so the check holds whichever question is
        // shown first.
        int shown = ExamQuestionActivity.questions.get(0).getID();

        // Advancing the main looper by the full 10 minutes runs the countdown to zero, which
        // submits on its own; until then waits for the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        until(() -> finished(31));
        assertTrue(answers(31).get("Json").getAsString().contains("{\"ID\":" + shown + ",\"Answer\":\"3\"}"));
        assertNull(endTime(31));
    }

    @Test
    public void listRulesPendingAnswersAreSentAndEachStatusActs() {
        startAsParent();
        ExamQuestionActivity q = start(list(ExamActivity.EXAM_ACTIVITY), 11);
        // Only the first question is answered before leaving, so the local row keeps one choice.
        q.option4_rb.performClick();
        leave(q);

        // the deadline passes with the answers still only on the phone
        exam(11).addProperty("_end", System.currentTimeMillis() - 1000);
        ExamActivity list = list(ExamActivity.EXAM_ACTIVITY);
        assertTrue(texts(row(list, 11)).contains("برای ارسال پاسخ ها کلیک کنید."));
        // Clicking the pending row sends the kept answers; the unanswered question 112 goes as
        // "0", the local rows are removed and no finished row is written.
        click(list, 11);
        String json = answers(11).get("Json").getAsString();
        assertTrue(json, json.contains("{\"ID\":111,\"Answer\":\"4\"}") && json.contains("{\"ID\":112,\"Answer\":\"0\"}"));
        assertNull(saved(11));
        assertNull(endTime(11));
        assertFalse(finished(11));
        assertTrue(texts(row(list, 11)).contains("پایان مهلت"));
        // The row now shows its deadline status, and a second click only shows the deadline toast.
        click(list, 11);
        assertEquals(app.getString(R.string.onlinetest_deadline_expired), ShadowToast.getTextOfLatestToast());

        // results out: the result page
        click(list, 12);
        assertEquals(ShowExamWebResult.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // a poll has no time and opens without the dialog
        ExamActivity polls = list(ExamActivity.POLL_ACTIVITY);
        assertTrue(texts(row(polls, 21)).contains(app.getString(R.string.free)));
        // The latest dialog is the same object before and after the click, which proves no start
        // dialog was shown.
        Dialog last = ShadowDialog.getLatestDialog();
        click(polls, 21);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(ExamQuestionActivity.class.getName(), shadowOf(polls).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyExamListAndAnExamWithoutQuestionsShowTheEmptyToast() {
        // Removing exam 11's questions makes the dialog show 0 questions; starting then shows the
        // empty toast and goes back to the list in the same mode.
        server.rows("questions").removeIf(row -> row.get("ExamID").getAsInt() == 11);
        startAsParent();
        ExamActivity list = list(ExamActivity.EXAM_ACTIVITY);
        click(list, 11);
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(texts(box.getWindow().getDecorView()).contains(0 + app.getString(R.string.questions)));
        box.findViewById(R.id.start_dialogue_btn_id).performClick();
        ExamQuestionActivity q = track((ExamQuestionActivity) next(list));
        assertEquals(app.getString(R.string.isEmpty), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(q).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(ExamActivity.EXAM_ACTIVITY, back.getStringExtra(ExamActivity.ACTIVITY_NAME));

        // With no exams on the server, the list screen shows its empty toast.
        server.rows("exams").clear();
        list(ExamActivity.EXAM_ACTIVITY);
        assertEquals(app.getString(R.string.examList_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedAnswersGivenNewAnswersKeepTheirImages() {
        // Saving, reloading and saving again with only answersJson changed shows that rewriting
        // the answers keeps the stored image data.
        ExamAnswers mine = new ExamAnswers();
        mine.examId = 11;
        mine.userId = UID;
        mine.setImagesData(List.of(new Image(7, "a.png", "/a.png")));
        mine.save();
        ExamAnswers again = saved(11);
        again.answersJson = "[3]";
        again.save();
        assertEquals(1, saved(11).getImages().size());
    }

    @Test
    public void rejectedUploadCanBeSentAgain() {
        startAsParent();
        ExamQuestionActivity q = start(list(ExamActivity.EXAM_ACTIVITY), 11);
        q.option2_rb.performClick();
        String token = APIHelper.getToken();
        // With a token the server does not accept, the upload fails; the screen stays open and the
        // same confirm succeeds once the real token is back.
        APIHelper.saveToken("expired");
        confirmFinish(q);
        // A closed progress dialog marks the end of the failed attempt.
        until(() -> !q.progressDialog.isShowing());
        assertFalse(finished(11));

        APIHelper.saveToken(token);
        confirmFinish(q);
        until(() -> finished(11));
    }

    @Test
    public void questionImagesAreAskedWithTheTokenAndAFailedBatchLeavesNoFile() throws Exception {
        // Reflection swaps AndroidNetworking's static client for one whose interceptor records
        // each request URL; the list is a CopyOnWriteArrayList because requests run off the test
        // thread.
        Field client = AndroidNetworking.class.getDeclaredField("client");
        client.setAccessible(true);
        List<HttpUrl> asked = new CopyOnWriteArrayList<>();
        client.set(null, AndroidNetworking.getClient().newBuilder()
                .addInterceptor(c -> { asked.add(c.request().url()); return c.proceed(c.request()); }).build());
        // the second question's image is missing on the server
        for (JsonObject row : server.rows("questions"))
            if (row.get("ID").getAsInt() == 112) row.addProperty("Attachment0", "q112.gif");

        startAsParent();
        ExamActivity list = list(ExamActivity.EXAM_ACTIVITY);
        click(list, 11);
        ShadowDialog.getLatestDialog().findViewById(R.id.start_dialogue_btn_id).performClick();
        ExamQuestionActivity q = track((ExamQuestionActivity) next(list));
        // The question screen closes itself once the image batch fails.
        until(q::isFinishing);
        // Clearing the static field keeps the recording client from being used in later tests.
        client.set(null, null);
        assertEquals(APIHelper.getToken(), asked.get(0).queryParameter("Token"));
        // Q111's image downloaded, yet no cached file for it is left, because the batch as a whole
        // failed.
        assertFalse(new File(app.getCacheDir(), "ExamImagesCache/11/Q111").exists());
    }
}
