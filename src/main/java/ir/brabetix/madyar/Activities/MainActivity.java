/*
 * Runs the app's home screen: a grid menu of school features, an auto-cycling image slider with a
 * banner list, a featured-news ticker and a background image whose brightness decides the text
 * color. On create it sends the user to StartActivity when the shared StartActivity.USER cannot be
 * read. Otherwise it shows the cached background from disk, then requests primary info and, for
 * logged-in users, the notification counters, the plan branding and the slides. Server counters
 * are copied onto StartActivity.USER, and checkNotification subtracts the read counts kept in the
 * "notification" preferences to set the menu badges and the launcher badge. Primary info names a
 * background that DownloadTask fetches, saves in the private "Images" directory and applies, so
 * the next launch can show it before the network answers.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.smarteist.autoimageslider.IndicatorAnimations;
import com.smarteist.autoimageslider.SliderView;

import ir.brabetix.madyar.Adapters.MainBannersAdapter;
import ir.brabetix.madyar.Adapters.MainMenuAdapter;
import ir.brabetix.madyar.Adapters.MainSliderAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.CustomViews.GrideView.ScrollableGridView;
import ir.brabetix.madyar.Entities.PhotoVideo;
import ir.brabetix.madyar.Entities.PrimaryInfo;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.MyFirebaseMessagingService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

import static ir.brabetix.madyar.Adapters.MainMenuAdapter.MainItemType.*;

/**
 * Implements MainMenuAdapter.OnItemClickListener so the grid adapter reports taps back through
 * onItemClick. Public static fields hold views, the saved scroll offset and the latest PrimaryInfo
 * outside any one instance.
 */
public class MainActivity extends BaseActivity implements MainMenuAdapter.OnItemClickListener {

    /**
     * Year from the device clock, formatted with "yyyy" and parsed to an int in onCreate.
     */
    public static int currentYear;
    /**
     * Device time as "HH:mm", set once in onCreate and not refreshed anywhere in this class.
     */
    public static String currentTime;
    public static List<PhotoVideo> photoVideos = new ArrayList<>();
    /**
     * Latest result of getPrimaryInfo, and null until that request answers.
     * saveImageToInternalStorage reads its background name, so a download must not finish before
     * this is set.
     */
    public static PrimaryInfo PRIMARY_INFO;
    /**
     * Lets onPostResume skip the scroll restore on the first resume, while scrollY still holds -1.
     * Because it is static, it stays false for later instances in the same process.
     */
    public static boolean firstTime = true;
    public static LinearLayout Slidelayout;
    public static LinearLayout Topnotlayout;
    public static TextView schoolName_tv;
    public static TextView mainNotification_tv;
    public static ScrollView mainScrollview;
    /**
     * Vertical offset saved in onPause and restored in onPostResume. -1 means no offset has been
     * saved yet.
     */
    public static int scrollY = -1;
    public static boolean userPassOk;
    public static TextView Todaytext;
    public static LinearLayout MainBack;
    public ImageView profile_btn;
    public SliderView sliderView;
    public ImageView logo_iv;
    @BindView(R.id.bannersRV)
    public RecyclerView bannersRV;
    public AsyncTask backgroundTask;
    public ScrollableGridView menuGV;
    public MainMenuAdapter adapter;
    /**
     * Starts as the bundled white icon. onCreate swaps in the app's launcher icon when the package
     * lookup succeeds, and guests and low plans see this image as the logo.
     */
    public int defaultLogoImageId = R.drawable.icon_white;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ButterKnife fills bannersRV from its @BindView, so this must run before bannersRV gets
        // its layout manager.
        ButterKnife.bind(this);
        LayoutInflater.from(this).inflate(R.layout.layout_main_slider, null);
        // The banners list stacks vertically, and its adapter is only set once loadSlides gets a
        // response.
        bannersRV.setLayoutManager(new LinearLayoutManager(this));
        // The year string from "yyyy" is always digits, so parseInt cannot fail here.
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        Calendar calendar = Calendar.getInstance();
        currentYear = Integer.parseInt(yearFormat.format(calendar.getTime()));
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar1 = Calendar.getInstance();
        currentTime = hourFormat.format(calendar1.getTime());
        mainNotification_tv = findViewById(R.id.mainNotification_tv_id);
        profile_btn = findViewById(R.id.profile_iv_id);
        sliderView = findViewById(R.id.imageSlider);
        logo_iv = findViewById(R.id.logo_iv_id);
        mainScrollview = findViewById(R.id.mainScrollview_id);
        schoolName_tv = findViewById(R.id.schoolName_tv_id);
        Slidelayout = findViewById(R.id.rv_images_Layout);
        Topnotlayout = findViewById(R.id.TopnotLayout);
        Todaytext = findViewById(R.id.Todaytext);
        menuGV = findViewById(R.id.main_menu_gv);
        // The adapter calls back into this activity through onItemClick, and it later receives
        // badges, item visibility and text color from the methods below.
        adapter = new MainMenuAdapter(this);
        adapter.setOnItemClickListener(this);
        menuGV.setAdapter(adapter);
        try {
            // Reads the icon resource declared for this application. A NameNotFoundException only
            // logs, and the white default stays.
            defaultLogoImageId = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // StartAgain is true when USER is null or reading its ID throws. The screen then hands off
        // to StartActivity and finishes, so none of the setup below runs.
        if (StartAgain()) {
            Log.e("CustomError", "" + StartAgain());
            startActivity(new Intent(MainActivity.this, StartActivity.class));
            finish();
        } else {
            Log.e("BackImageAddress1", "BackImageAddress1");
            MainBack = findViewById(R.id.MainbackgroundSet);
            Log.e("BackImageAddress", "BackImageAddress");
            // File name stored by the last successful getPrimaryInfo. Loading it from disk first
            // shows the previous background without waiting for the download.
            SharedPreferences backAddress = getSharedPreferences("BackAddress", Context.MODE_PRIVATE);
            String backImageName = backAddress.getString("BackImageAddress", null);
            if (backImageName != null) {
                loadImageFromStorage(backImageName);
            }
            checkUserLogin();
            mainNotification_tv.setSelected(true);
            // The slider changes slide every 5 seconds and cycles on its own. Its adapter is only
            // attached later by loadSlides.
            sliderView.setIndicatorAnimation(IndicatorAnimations.FILL);
            sliderView.setScrollTimeInSec(5);
            sliderView.setAutoCycle(true);
            sliderView.startAutoCycle();
            // Runs for guests and logged-in users alike. The background download and the menu
            // visibility update both hang off this response.
            getPrimaryInfo();
            // Fills the header from data already on USER before any request answers. Guests get
            // the app name and a login prompt.
            checkUserLogin2();
            // Guests get a permissive thread policy, so StrictMode no longer flags disk or network
            // work on the main thread. Only logged-in users trigger the counter, plan and slide
            // requests.
            if (!StartActivity.USER.isLoginStatus())
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            else {
                getNotificationsCounter();
                checkUserPlan();
                loadSlides();
            }

        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Refreshes the counters on every resume for activated users, so the badges reflect read
        // counts and counters that may have changed while another screen was in front.
        if (StartActivity.USER.isActivationStatus())
            getNotificationsCounter();

        if (firstTime)
            firstTime = false;
        else
            mainScrollview.post(new Runnable() {
                public void run() {
                    mainScrollview.scrollTo(0, scrollY);
                }
            });

        // FireBaseKind is a static field of MyFirebaseMessagingService. It is cleared before
        // dispatch so one notification opens its screen only once. Matching uses contains in the
        // order MESSAGE, NEWS, GALLERY, SCORE, DISCIPLINE, CALENDAR, so a kind holding both NEWS
        // and SCORE opens NewsActivity. Any other kind starts another MainActivity.
        if (MyFirebaseMessagingService.FireBaseKind != null) {
            Log.i("HasFireBaseOmid", "StartFirebaseLoop" + MyFirebaseMessagingService.FireBaseKind);
            String fireBaseKind = MyFirebaseMessagingService.FireBaseKind;
            MyFirebaseMessagingService.FireBaseKind = null;
            if (fireBaseKind.contains("MESSAGE")) {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            } else if (fireBaseKind.contains("NEWS")) {
                startActivity(new Intent(MainActivity.this, NewsActivity.class));
            } else if (fireBaseKind.contains("GALLERY")) {
                startActivity(new Intent(MainActivity.this, GalleryWebActivity.class));
            } else if (fireBaseKind.contains("SCORE")) {
                startActivity(new Intent(MainActivity.this, GradeWebActivity.class));
            } else if (fireBaseKind.contains("DISCIPLINE")) {
                startActivity(new Intent(MainActivity.this, AbsenceWebActivity.class));
            } else if (fireBaseKind.contains("CALENDAR")) {
                startActivity(new Intent(MainActivity.this, ExecutiveCalendarActivity.class));
            } else {
                startActivity(new Intent(MainActivity.this, MainActivity.class));
            }
        }
    }

    @Override
    public void onPause() {
        Log.i("TIMING", "Pause");
        super.onPause();
        // Saved so onPostResume can scroll back to this point when the user returns from a child
        // screen.
        scrollY = mainScrollview.getScrollY();
    }

    /**
     * Layout-wired click handler that checks view identity. Only the profile image reacts, opening
     * the profile with custom enter and exit animations.
     */
    public void onClick(View view) {
        if (view == profile_btn) {
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            overridePendingTransition(R.anim.in, R.anim.out);
        }
    }

    /**
     * Fetches every per-feature counter for the current user ID and copies it onto the shared
     * StartActivity.USER. Absence2Counter is assigned as a field rather than through a setter. The
     * callback is tied to this activity through APICallback.
     */
    public void getNotificationsCounter() {
        Log.i("TIMING", "GetNot");
        APIHelper.getMadyarApi().getNotification(StartActivity.USER.getUserID()).enqueue(new APICallback<User, MainActivity>(MainActivity.this) {
            @Override
            public void onSuccessfulResponse(User response) {
                StartActivity.USER.setMessageCounter(response.getMessageCounter());
                StartActivity.USER.setNewsCounter(response.getNewsCounter());
                StartActivity.USER.setAbsenceCounter(response.getAbsenceCounter());
                StartActivity.USER.Absence2Counter = response.getAbsence2Counter();
                StartActivity.USER.setCompetitionCounter(response.getCompetitionCounter());
                StartActivity.USER.setExamCounter(response.getExamCounter());
                StartActivity.USER.setHomeworkCounter(response.getHomeworkCounter());
                StartActivity.USER.setFeaturedNews(response.getFeaturedNews());
                StartActivity.USER.setInvoiceCounter(response.getInvoiceCounter());
                StartActivity.USER.setGalleryCounter(response.getGalleryCounter());
                StartActivity.USER.setScoreCounter(response.getScoreCounter());
                StartActivity.USER.setPollCounter(response.getPollCounter());
                StartActivity.USER.setQbankCounter(response.getQbankCounter());
                StartActivity.USER.setWeekPlanCounter(response.getWeekPlanCounter());
                StartActivity.USER.setTestimonialCounter(response.getTestimonialCounter());
                StartActivity.USER.setCurriculumCounter(response.getCurriculumCounter());
                StartActivity.USER.setBuffetCounter(response.getBuffetCounter());
                StartActivity.USER.setReportCounter(response.getReportCounter());

                // Badges are recalculated only after all counters are copied, because
                // checkNotification reads each of them from USER.
                checkNotification();
            }
        });
    }

    /**
     * Only guests react to this click. They are sent to LoginActivity with the
     * "extra-should-goto-profile" flag set to true.
     */
    public void onLoginClick(View view) {
        if (!StartActivity.USER.isLoginStatus()) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.putExtra("extra-should-goto-profile", true);
            startActivity(i);
        }
    }

    /**
     * Plan IDs above 1 show the school's own name and, when a logo path exists, that logo loaded
     * from the API base URL plus the path. For example, plan 2 gets school branding, while plan 1
     * or lower gets the generic system name and the app icon.
     */
    public final void checkUserPlan() {
        Log.i("TIMING", "CheckPlan");
        if (StartActivity.USER.getPlanID() > 1) {
            schoolName_tv.setText(StartActivity.USER.getSchoolName() + "");
            if (StartActivity.USER.getLogo() != null) {
                // centerCrop fills the logo view, DiskCacheStrategy.ALL caches both the source and
                // the transformed image, and IMMEDIATE puts this load ahead of other Glide
                // requests.
                RequestOptions requestOptions = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.IMMEDIATE);
                Glide.with(MainActivity.this)
                        .load(APIHelper.getBaseUrl() + StartActivity.USER.getLogo())
                        .apply(requestOptions)
                        .into(logo_iv);
            }
        } else {
            schoolName_tv.setText(R.string.madyarSchoolSystem);
            logo_iv.setImageResource(defaultLogoImageId);
        }
    }

    /**
     * Each badge is the server counter minus the count stored under a per-feature key in the
     * "notification" preferences, or 0 when the user lacks that feature. For example,
     * MessageCounter 7 with "Messages" at 5 gives a badge of 2. A missing key defaults to 0, so
     * the whole counter shows.
     */
    public final void checkNotification() {
        Log.i("TIMING", "Checknote");

        // Featured news text shows the ticker bar.
        if (StartActivity.USER.getFeaturedNews() != null) {
            String text = StartActivity.USER.getFeaturedNews();
            mainNotification_tv.setText(text);
            Topnotlayout.setVisibility(View.VISIBLE);
        }
        // Text shorter than 3 characters hides the bar even though it was just set. This check
        // must stay after the one above so it wins.
        if (StartActivity.USER.getFeaturedNews() == null || StartActivity.USER.getFeaturedNews().length() < 3)
            Topnotlayout.setVisibility(View.GONE);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("notification", Context.MODE_PRIVATE);
        int messagesRead = prefs.getInt("Messages", 0);
        int messagesCount = StartActivity.USER.isMessage() ? StartActivity.USER.getMessageCounter() - messagesRead : 0;
        adapter.setBadge(MESSAGE, messagesCount);


        int newsRead = prefs.getInt("News", 0);
        int newsCount = StartActivity.USER.isNews() ? StartActivity.USER.getNewsCounter() - newsRead : 0;
        adapter.setBadge(NEWS, newsCount);

        int homeworkRead = prefs.getInt("Homework", 0);
        int homeworkCount = StartActivity.USER.isCalendars() ? StartActivity.USER.getHomeworkCounter() - homeworkRead : 0;
        adapter.setBadge(CALENDARS, homeworkCount);

        int scoreRead = prefs.getInt("Grade", 0);
        int scoreCount = StartActivity.USER.isGrade() ? StartActivity.USER.getScoreCounter() - scoreRead : 0;
        adapter.setBadge(GRADE, scoreCount);

        int curriculumRead = prefs.getInt("CurriculumCounter", 0);
        int curriculumCount = StartActivity.USER.isCurriculum() ? StartActivity.USER.getCurriculumCounter() - curriculumRead : 0;
        adapter.setBadge(CURRICULUM, curriculumCount);

        int buffetRead = prefs.getInt("BuffetCounter", 0);
        int buffetCount = StartActivity.USER.isBuffet() ? StartActivity.USER.getBuffetCounter() - buffetRead : 0;
        adapter.setBadge(BUFFET, buffetCount);

        int absence2Read = prefs.getInt("Absence2Counter", 0);
        int absence2Count = StartActivity.USER.isAbsences() ? StartActivity.USER.getAbsence2Counter() - absence2Read : 0;
        adapter.setBadge(ABSENCE, absence2Count);

        int testimonialRead = prefs.getInt("TestimonialCounter", 0);
        int testimonialCount = StartActivity.USER.isTestimonials() ? StartActivity.USER.getTestimonialCounter() - testimonialRead : 0;
        adapter.setBadge(TESTIMONIAL, testimonialCount);


        // The exam, survey and competition badges show the server counter as it stands, without
        // subtracting the stored value.
        int examRead = prefs.getInt("Exam", 0);
        int examCount = StartActivity.USER.isOnlineExam() ? StartActivity.USER.getExamCounter() : 0;
        adapter.setBadge(ONLINE_EXAM, examCount);

        int surveyRead = prefs.getInt("Poll", 0);
        int surveyCount = StartActivity.USER.isSurvey() ? StartActivity.USER.getPollCounter() : 0;
        adapter.setBadge(SURVEY, surveyCount);


        int competitionRead = prefs.getInt("Competition", 0);
        int competitionCount = StartActivity.USER.isCompetition() ? StartActivity.USER.getCompetitionCounter() : 0;
        adapter.setBadge(COMPETITION, competitionCount);

        int absenceRead = prefs.getInt("Absence", 0);
        int absenceCount = StartActivity.USER.isDisciplineRecords() ? StartActivity.USER.getAbsenceCounter() - absenceRead : 0;
        adapter.setBadge(DISCIPLINE, absenceCount);

        int invoiceRead = prefs.getInt("Financial", 0);
        int invoiceCount = StartActivity.USER.isFinancial() ? StartActivity.USER.getInvoiceCounter() - invoiceRead : 0;
        adapter.setBadge(FINANCIAL, invoiceCount);

        int galleryRead = prefs.getInt("Gallery", 0);
        int galleryCount = StartActivity.USER.isGallery() ? StartActivity.USER.getGalleryCounter() - galleryRead : 0;
        adapter.setBadge(GALLERY, galleryCount);

        int weekPlanRead = prefs.getInt("WeekPlan", 0);
        int weekPlanCount = StartActivity.USER.isSchedule() ? StartActivity.USER.getWeekPlanCounter() - weekPlanRead : 0;
        adapter.setBadge(SCHEDULE, weekPlanCount);

        int qBankRead = prefs.getInt("QBank", 0);
        int qBankCount = StartActivity.USER.isQuestionBank() ? StartActivity.USER.getQbankCounter() - qBankRead : 0;
        adapter.setBadge(QUESTION_BANK, qBankCount);

        // The launcher badge sums only seven of the badges: homework, gallery, invoice,
        // discipline, messages, news and grades. For example, 2 messages and 3 news give 5, while
        // absence, buffet and the others add nothing.
        int unreadCount = homeworkCount + galleryCount + invoiceCount + absenceCount + messagesCount + newsCount + scoreCount;
        ShortcutBadger.applyCount(this, unreadCount);

    }

    /**
     * Back opens a confirmation dialog instead of closing the screen. Yes calls exitApp and no
     * only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        Log.i("TIMING", "backpress");
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.box_exit);
        // A transparent window background lets the box_exit layout's own shape show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Button yesButton = dialog.findViewById(R.id.exitBox_yes_btn_id);
        Button noButton = dialog.findViewById(R.id.exitBOx_no_btn_id);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public final void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task that share its
     * affinity. finish is then called on this one as well.
     */
    public final void exitApp() {
        Log.i("TIMING", "exit");
        finishAffinity();
        finish();
    }

    /**
     * Splits the returned items by isBanner: banners fill the vertical list, and everything else
     * goes to the auto-cycling slider. For example, 3 slides and 1 banner fill both, while 0
     * slides hide the slider area. On failure only the slider area is hidden, and the banner list
     * keeps whatever adapter it had.
     */
    public final void loadSlides() {
        Log.i("TIMING", "Slider");
        APIHelper.getMadyarApi().getAppSlider(StartActivity.USER.getUserID()).enqueue(new APICallback<List<PhotoVideo>, MainActivity>(MainActivity.this) {
            @Override
            public void onSuccessfulResponse(List<PhotoVideo> response) {
                List<PhotoVideo> slides = new ArrayList<>();
                List<PhotoVideo> banners = new ArrayList<>();
                for (PhotoVideo item : response) {
                    if (item.isBanner())
                        banners.add(item);
                    else
                        slides.add(item);
                }
                Slidelayout.setVisibility(slides.isEmpty() ? View.GONE : View.VISIBLE);
                sliderView.setSliderAdapter(new MainSliderAdapter(MainActivity.this, slides));
                bannersRV.setAdapter(new MainBannersAdapter(MainActivity.this, banners));
            }

            @Override
            public void onFailure(Call<List<PhotoVideo>> call, Throwable t) {
                super.onFailure(call, t);
                Slidelayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(MainMenuAdapter.MainItemType type) {
        if (type == MainMenuAdapter.MainItemType.GALLERY) {
            if (StartActivity.USER.isGallery()) startActivity(new Intent(this, GalleryWebActivity.class));
            else showToast(getString(R.string.noAccess));
            return;

        }
        if (StartActivity.USER.isLoginStatus()) {
            switch (type) {
                case GRADE:
                    if (StartActivity.USER.isGrade()) startActivity(new Intent(this, GradeWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case DISCIPLINE:
                    if (StartActivity.USER.isDisciplineRecords()) startActivity(new Intent(this, AbsenceWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case MESSAGE:
                    if (StartActivity.USER.isMessage()) startActivity(new Intent(this, MessagesWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case ABSENCE:
                    if (StartActivity.USER.isAbsences()) startActivity(new Intent(this, Absence2WebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case NEWS:
                    if (StartActivity.USER.isNews()) startActivity(new Intent(this, NewsActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case SURVEY:
                    if (StartActivity.USER.isSurvey()) startActivity(new Intent(this, SurveyWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case FINANCIAL:
                    if (StartActivity.USER.isFinancial()) startActivity(new Intent(this, FinancialWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case QUESTION_BANK:
                    if (StartActivity.USER.isQuestionBank()) startActivity(new Intent(this, QuestionBankWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case ONLINE_EXAM:
                    if (StartActivity.USER.isOnlineExam()) startActivity(new Intent(this, OnlineExamWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case ONLINE_CLASS:
                    // showOnlineClass runs once these permissions are granted
                    String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                    // Request code 123 must match @AfterPermissionGranted(123) on showOnlineClass.
                    // EasyPermissions calls that method at once if both permissions are already
                    // held, otherwise after the grant arrives through onRequestPermissionsResult.
                    EasyPermissions.requestPermissions(this, getString(R.string.grantPermissions), 123, permissions);
                    break;
                case CALENDARS:
                    if (StartActivity.USER.isCalendars()) startActivity(new Intent(this, ExecutiveCalendarActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;

                case BUFFET:
                    if (StartActivity.USER.isBuffet()) startActivity(new Intent(this, BuffetWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case TESTIMONIAL:
                    if (StartActivity.USER.isTestimonials()) startActivity(new Intent(this, TestimonialWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case CURRICULUM:
                    // The curriculum item opens CameraWebActivity.
                    if (StartActivity.USER.isCurriculum()) startActivity(new Intent(this, CameraWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case COMPETITION:
                    if (StartActivity.USER.isCompetition()) startActivity(new Intent(this, CompetitionWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case SCHEDULE:
                    if (StartActivity.USER.isSchedule()) startActivity(new Intent(this, WeeklyScheduleWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                case REPORT:
                    if (StartActivity.USER.isReport()) startActivity(new Intent(this, ReportWebActivity.class));
                    else showToast(getString(R.string.noAccess));
                    break;
                // Item types without a case of their own open the profile and show a toast asking
                // the user to activate the account.
                default:
                    startActivity(new Intent(this, ProfileActivity.class));
                    showToast(getString(R.string.activeURacc));
                    break;
            }
        } else {
            // Guests tapping any item except the gallery go to login with the profile flag, plus a
            // toast asking them to sign in.
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.putExtra("extra-should-goto-profile", true);
            startActivity(i);
            showToast(getString(R.string.enterURacc));
        }
    }

    /**
     * Sets the bitmap as the main background, then colors the menu items and header from the
     * image's average color. For example, a mostly navy photo averages dark and gets white text.
     */
    public final void setBackgroundImage(Bitmap img) {
        MainBack.setBackground(new BitmapDrawable(getResources(), img));

        // light text on dark backgrounds, dark text on light ones
        int textColor = isColorDark(getDominantColor(img)) ? Color.WHITE : Color.BLACK;

        // Menu items are recolored through the adapter because the grid cells are drawn by it, not
        // by this activity.
        adapter.setItemsColor(textColor);

        updateSelfColors(textColor);
    }

    public final void updateSelfColors(int textColor) {
        schoolName_tv.setTextColor(textColor);
        Todaytext.setTextColor(textColor);
        mainNotification_tv.setTextColor(textColor);
        // MULTIPLY keeps the icon's own colors under white, since each channel times 255/255 is
        // unchanged, and turns it black under black.
        profile_btn.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shows or hides each grid item from its USER permission flag. It is called only from
     * getPrimaryInfo for logged-in users, so guests keep the adapter's default items.
     */
    public final void updateMenuItemsActiveState() {
        adapter.showItem(GRADE, StartActivity.USER.isGrade());
        adapter.showItem(DISCIPLINE, StartActivity.USER.isDisciplineRecords());
        adapter.showItem(MESSAGE, StartActivity.USER.isMessage());
        adapter.showItem(GALLERY, StartActivity.USER.isGallery());
        adapter.showItem(ABSENCE, StartActivity.USER.isAbsences());
        adapter.showItem(NEWS, StartActivity.USER.isNews());
        adapter.showItem(SURVEY, StartActivity.USER.isSurvey());
        adapter.showItem(FINANCIAL, StartActivity.USER.isFinancial());
        adapter.showItem(QUESTION_BANK, StartActivity.USER.isQuestionBank());
        adapter.showItem(ONLINE_EXAM, StartActivity.USER.isOnlineExam());
        adapter.showItem(ONLINE_CLASS, StartActivity.USER.isOnlineClass());
        adapter.showItem(CALENDARS, StartActivity.USER.isCalendars());
        adapter.showItem(BUFFET, StartActivity.USER.isBuffet());
        adapter.showItem(TESTIMONIAL, StartActivity.USER.isTestimonials());
        adapter.showItem(CURRICULUM, StartActivity.USER.isCurriculum());
        adapter.showItem(COMPETITION, StartActivity.USER.isCompetition());
        adapter.showItem(SCHEDULE, StartActivity.USER.isSchedule());
        adapter.showItem(REPORT, StartActivity.USER.isReport());
    }

    // Average opaque color of the non-transparent pixels
    public static int getDominantColor(Bitmap bitmap) {
        // A null bitmap returns 0, which is transparent black. isColorDark rates it as dark, so
        // white text is chosen.
        if (bitmap == null) return 0;
        int redBucket = 0, greenBucket = 0, blueBucket = 0, visibleCount = 0;
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[pixelCount];
        // getPixels copies row by row with a stride of one width, so pixel (x, y) lands at x + y *
        // width. In a 4-wide bitmap, (1, 2) is index 9.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for (int y = 0, h = bitmap.getHeight(); y < h; y++)
            for (int x = 0, w = bitmap.getWidth(); x < w; x++) {
                int color = pixels[x + y * w]; // x + y * width
                // Any pixel that is not fully transparent counts with full weight, even a nearly
                // transparent one. Fully transparent pixels are skipped.
                if (Color.alpha(color) > 0) {
                    redBucket += Color.red(color);
                    greenBucket += Color.green(color);
                    blueBucket += Color.blue(color);
                    visibleCount++;
                }
            }

        // Alpha is forced to 255, so the result is always opaque whatever the source transparency.
        return Color.argb(
                255,
                redBucket / visibleCount,
                greenBucket / visibleCount,
                blueBucket / visibleCount);
    }

    /**
     * Weights the channels by perceived brightness, with green counting most, and calls a color
     * dark when darkness is at least 0.5. Pure red gives 1 - 0.299 = 0.701, which is dark. Grey
     * 128 gives 1 - 128/255 ≈ 0.498, which is light.
     */
    public final boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * A malformed address logs its stack trace and returns null.
     */
    public URL stringToURL(String address) {
        try {
            return new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the app-private "Images" directory,
     * replacing any existing file. The file name is PRIMARY_INFO.getAppBack(), which is the name
     * getPrimaryInfo stores under "BackImageAddress" and the next onCreate loads. The returned Uri
     * is built from a plain file path with no scheme. PRIMARY_INFO must be non-null when this
     * runs.
     */
    public Uri saveImageToInternalStorage(Bitmap bitmap) {
        // Initialize ContextWrapper
        ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
        // The bellow line return a directory in internal storage
        File file = wrapper.getDir("Images", MODE_PRIVATE);
        // Create a file to save the image
        file = new File(file, PRIMARY_INFO.getAppBack());

        try {
            // Initialize a new OutputStream
            // If the output file exists, it is replaced
            OutputStream stream = new FileOutputStream(file);
            // Compress the bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // Flush the output stream
            stream.flush();
            // Close stream
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Parse the saved file path to uri
        return Uri.parse(file.getAbsolutePath());
    }

    /**
     * Looks up the name in the same "Images" directory that saveImageToInternalStorage writes to.
     * It returns false when the file is missing or reading fails, and true once the decoded image
     * has been applied as the background.
     */
    public final boolean loadImageFromStorage(String path) {
        try {
            ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
            File file = wrapper.getDir("Images", MODE_PRIVATE);
            file = new File(file, path);
            if (!file.exists()) return false;
            FileInputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            setBackgroundImage(bitmap);
            Log.i("TIMING", "SetBack");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the primary info and saves its background name for the next launch. It then downloads
     * the user's own background path if USER has one, otherwise "Images/" plus the app background
     * under the API base URL. For example, app background "bg.jpg" and no user image fetch base
     * URL + "Images/bg.jpg".
     */
    public final void getPrimaryInfo() {
        APIHelper.getMadyarApi().getPrimaryInfo().enqueue(new APICallback<PrimaryInfo, MainActivity>(this) {
            @Override
            public void onSuccessfulResponse(PrimaryInfo response) {
                // Assigned before the null check, so a null body also clears any earlier info.
                PRIMARY_INFO = response;
                if (response != null) {
                    SharedPreferences backAddress = getSharedPreferences("BackAddress", Context.MODE_PRIVATE);
                    SharedPreferences.Editor backAddressEditor = backAddress.edit();
                    backAddressEditor.putString("BackImageAddress", PRIMARY_INFO.getAppBack());
                    backAddressEditor.apply();

                    String backgroundPath = StartActivity.USER.getBackgroundImage();
                    if (backgroundPath == null) backgroundPath = "Images/" + PRIMARY_INFO.getAppBack();

                    // Even when the user's own background is fetched, DownloadTask saves it under
                    // the app background name. The stored preference key therefore still finds it
                    // on the next launch.
                    backgroundTask = new DownloadTask().execute(stringToURL(APIHelper.getBaseUrl() + backgroundPath));

                    Log.i("TIMING", "Server");

                    // Menu visibility is refreshed only here, after primary info arrives, and only
                    // for logged-in users.
                    if (StartActivity.USER.isLoginStatus()) updateMenuItemsActiveState();
                }
            }

            // Failure only runs APICallback's default handling. The cached background and the
            // current menu stay as they are.
            @Override
            public void onFailure(Call<PrimaryInfo> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }

    /**
     * EasyPermissions invokes this private method through the annotation once request 123 is
     * satisfied. Access is still checked against the user's online-class flag.
     */
    @AfterPermissionGranted(123)
    private void showOnlineClass() {
        if (StartActivity.USER.isOnlineClass())
            startActivity(new Intent(this, ClassOnlineWebActivity.class));
        else showToast(getString(R.string.noAccess));
    }

    /**
     * Only logs the user ID. If reading it throws, StartAgain is called for its own logging, and
     * its result is not used here.
     */
    public final void checkUserLogin() {
        Log.i("TIMING", "checklogin");
        try {
            Log.i("USERID2checkUserLogin", StartActivity.USER.getUserID() + "");
        } catch (Exception ex) {
            Log.i("USERID2Exception", "0");
            StartAgain();
        }
    }

    /**
     * Guests get the app icon as logo, a centered login prompt, the app's label as the title and a
     * hidden today text. Logged-in users with a nonzero MessageCounter get badges from the
     * counters already on USER and see the today text. With a counter of 0, this method changes
     * nothing and the badges wait for getNotificationsCounter.
     */
    public final void checkUserLogin2() {
        Log.i("TIMING", "checklogin2");
        if (!StartActivity.USER.isLoginStatus()) {
            logo_iv.setImageResource(defaultLogoImageId);
            mainNotification_tv.setText(R.string.enterURacc);
            Todaytext.setVisibility(View.GONE);
            mainNotification_tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            try {
                schoolName_tv.setText(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()).toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (StartActivity.USER.getMessageCounter() != 0) {
            checkNotification();
            Todaytext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null USER makes the log line throw, and the catch returns true. Any other exception while
     * reading the ID also returns true and sends the user back to StartActivity.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            return StartActivity.USER == null;
        } catch (Exception ex) {
            Log.e("CustomError", "UserID : 0");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Downloads the background image and applies it
    public class DownloadTask extends AsyncTask<URL, Void, Bitmap> {

        /**
         * Private, but reachable from MainActivity because nested class members share access.
         * Being an inner class, each task holds its activity for save and apply.
         */
        private DownloadTask() {
        }

        @Override
        public void onPreExecute() {
        }

        /**
         * Runs off the main thread. It opens the connection, decodes the response body into a
         * bitmap and returns null on an IOException or on data BitmapFactory cannot decode.
         */
        @Override
        public Bitmap doInBackground(URL... params) {
            URL url = params[0];
            HttpURLConnection urlConnection = null;
            try {

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
                return BitmapFactory.decodeStream(bufferedInputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(final Bitmap result) {

            if (result != null) {
                saveImageToInternalStorage(result);
                setBackgroundImage(result);
            }
        }
    }
}
