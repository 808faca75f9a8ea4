/*
 * Opens each web screen the way a user reaches it: from a main-menu tile, a profile button, a
 * banner or a direct start. It checks the URL the screen's WebView was asked to load and that the
 * server's page at that URL contains the expected text. Later tests follow links found in those
 * pages with follow() and press back with back(). They check which page is loaded after each step
 * and when the screen finishes. fetch, link, loaded and follow are static so that WebBehaviourTest
 * can reuse them.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.brabetix.madyar.Activities.*;
import ir.brabetix.madyar.Activities.WebView.WebViewBaseActivity;
import ir.brabetix.madyar.Adapters.ExamListAdapter;
import ir.brabetix.madyar.Adapters.MainBannersAdapter;
import ir.brabetix.madyar.Adapters.MainMenuAdapter.MainItemType;
import ir.brabetix.madyar.Entities.Exam;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** J21-J45: each web screen opens its page for the user, and the screens' own link and back rules. */
public class WebScreensTest extends AppTest {

    /** GETs a URL from the stand-in server and returns the page; fails unless it answers with the given code. */
    static String fetch(String url, int code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a wrong status names the page.
        assertEquals(url, code, c.getResponseCode());
        // HttpURLConnection puts bodies for codes of 400 and up in the error stream, and
        // getInputStream throws for them.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The absolute target of the first link on the page whose address contains the text. */
    static String link(String page, String contains, String base) {
        // Matches the first double-quoted href whose value contains the text anywhere. quote()
        // keeps characters such as ? and . in that text literal.
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(contains) + "[^\"]*)\"").matcher(page);
        assertTrue(contains, m.find());
        // Undoes the HTML escaping of & so the URL can be fetched or loaded.
        String href = m.group(1).replace("&amp;", "&");
        return href.startsWith("/") ? base + href.substring(1) : href;
    }

    /**
     * The last URL the screen's WebView was asked to load, as its shadow records it. The cast
     * assumes a WebViewBaseActivity.
     */
    static String loaded(Activity a) {
        return shadowOf(((WebViewBaseActivity) a).webView).getLastLoadedUrl();
    }

    /** Asserts the screen asked its WebView for base + path + token and that the page shows the text. */
    private String assertPage(Activity a, String path, String text) throws Exception {
        // The token is joined with "&" unless the path already ends in "?". For example,
        // "help?from=app" gives "help?from=app&Token=t" and "home/news/2?" gives
        // "home/news/2?Token=t". The token is read now, so the screen must have used the current
        // one.
        String url = server.baseUrl() + path + (path.endsWith("?") ? "" : "&") + "Token=" + APIHelper.getToken();
        assertEquals(url, loaded(a));
        String page = fetch(url, 200);
        assertTrue(path + " shows " + text, page.contains(text));
        return page;
    }

    private Activity tile(MainActivity main, MainItemType type) {
        // Builds the tile view at the item's position in the adapter, clicks it and returns the
        // activity that click started.
        main.adapter.getView(main.adapter.items.indexOf(type), null, main.menuGV).performClick();
        return next(main);
    }

    /** A link followed inside the screen: its client decides, else the WebView loads it. */
    static void follow(WebViewBaseActivity a, String url) {
        ShadowWebView w = shadowOf(a.webView);
        // As on a device, a client that returns true has handled the link; otherwise the WebView
        // loads it.
        if (!w.getWebViewClient().shouldOverrideUrlLoading(a.webView, url)) a.webView.loadUrl(url);
    }

    /** Back pressed while the page has history (the WebView goes back after the call, as on a device). */
    static void back(WebViewBaseActivity a) {
        // The shadow reports no history unless told to, so this makes the screen see a page it can
        // go back to.
        shadowOf(a.webView).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * One table row: label, tile, expected screen, path, expected text, notification key or null,
     * and the User counter behind that key.
     */
    private Object[] row(String job, MainItemType type, Class<?> screen, String path, String text, String seenKey,
                         ToIntFunction<User> counter) {
        return new Object[]{job, type, screen, path, text, seenKey, counter};
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j25toJ42_menuTilesOpenTheUsersPagesWithTokenAndMarkThemSeen() throws Exception {
        // An undelivered message for user 201 is added before login, so the messages counter
        // checked below is above zero.
        server.rows("messages").add(new Gson().fromJson("{\"ID\": 6, \"FromCurrentUserID\": 301, \"To\": 201, "
                + "\"Message\": \"جلسه اولیا\", \"SendingDate\": \"1403/07/13 09:00\", \"Delivered\": false}", JsonObject.class));
        MainActivity main = startAsParent();
        // Permissions that some screens ask for are granted before any tile is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        String id = String.valueOf(StartActivity.USER.getUserID());
        // Rows with a null key are screens whose opening is not checked against a counter.
        Object[][] table = {
                row("J25 grades", MainItemType.GRADE, GradeWebActivity.class, "ScoresWebView/IndexStudent?StudentID=" + id, "ریاضی", "Grade", User::getScoreCounter),
                row("J26 discipline", MainItemType.DISCIPLINE, AbsenceWebActivity.class, "discipline_recordswebview/indexstudent?studentid=" + id, "همکاری در برگزاری مراسم صبحگاه", "Absence", User::getAbsenceCounter),
                row("J27 messages", MainItemType.MESSAGE, MessagesWebActivity.class, "Students/SMessages/MyMessages?page=1", "لطفا فرم اردو را امضا کنید", "Messages", User::getMessageCounter),
                row("J28 gallery", MainItemType.GALLERY, GalleryWebActivity.class, "gallerieswebview/index?studentid=" + id, "جشن آغاز سال", "Gallery", User::getGalleryCounter),
                row("J29 absences", MainItemType.ABSENCE, Absence2WebActivity.class, "absencewebview/index?studentid=" + id, "غیبت در کلاس اول", "Absence2Counter", User::getAbsence2Counter),
                row("J31 polls", MainItemType.SURVEY, SurveyWebActivity.class, "OnlineExamsWebView/List?UserID=" + id + "&CurrentMode=1", "نظرسنجی اردوی پاییزه", null, null),
                row("J32 finance", MainItemType.FINANCIAL, FinancialWebActivity.class, "InvoiceWebView/index?UserID=" + id, "شهریه نیمسال اول", "Financial", User::getInvoiceCounter),
                row("J33 question bank", MainItemType.QUESTION_BANK, QuestionBankWebActivity.class, "qgwebview/indexStudent?userid=" + id, "نمونه سوال ریاضی فصل یک", "QBank", User::getQbankCounter),
                row("J34 online exams", MainItemType.ONLINE_EXAM, OnlineExamWebActivity.class, "OnlineExamsWebView/List?UserID=" + id + "&CurrentMode=2", "آزمون ریاضی فصل دو", null, null),
                row("J35 online class", MainItemType.ONLINE_CLASS, ClassOnlineWebActivity.class, "OnlineClassWebView/list?studentid=" + id, "کلاس آنلاین ریاضی", null, null),
                row("J36 calendar", MainItemType.CALENDARS, ExecutiveCalendarActivity.class, "calendarswebview/index?userid=" + id, "تکلیف ریاضی", "Homework", User::getHomeworkCounter),
                row("J37 buffet", MainItemType.BUFFET, BuffetWebActivity.class, "BuffetWebView/Index?StudentID=" + id, "ساندویچ مرغ", "BuffetCounter", User::getBuffetCounter),
                row("J38 testimonials", MainItemType.TESTIMONIAL, TestimonialWebActivity.class, "TestimonialWebView/Index?StudentID=" + id, "رضایت نامه بازدید علمی", "TestimonialCounter", User::getTestimonialCounter),
                row("J39 curriculum", MainItemType.CURRICULUM, CameraWebActivity.class, "curriculumwebview/curriculumcalendar?studendid=" + id, "امتحان میان ترم", "CurriculumCounter", User::getCurriculumCounter),
                row("J40 competitions", MainItemType.COMPETITION, CompetitionWebActivity.class, "OnlineExamsWebView/List?UserID=" + id + "&CurrentMode=3", "مسابقه هوش و ریاضی", null, null),
                row("J41 weekly plan", MainItemType.SCHEDULE, WeeklyScheduleWebActivity.class, "WeekPlansWebView/HomeStudent?StudentID=" + id, "2 برنامه", "WeekPlan", User::getWeekPlanCounter),
                row("J42 reports", MainItemType.REPORT, ReportWebActivity.class, "ReportWebView/index?studentid=" + id, "گزارش پیشرفت مهر", null, null),
        };
        // Every tile is clicked from the same main screen, one after another.
        for (Object[] r : table) {
            Activity screen = tile(main, (MainItemType) r[1]);
            assertEquals((String) r[0], r[2], screen.getClass());
            assertPage(screen, (String) r[3], (String) r[4]);
            // Opening a counted screen must store the user's current count under its key in the
            // notification preferences, which marks those items seen. That count must also be
            // above zero.
            if (r[5] != null) {
                int counter = ((ToIntFunction<User>) r[6]).applyAsInt(StartActivity.USER);
                assertTrue((String) r[0], counter > 0);
                assertEquals((String) r[0], counter, prefs("notification").getInt((String) r[5], -1));
            }
        }
    }

    @Test
    public void j21toJ24_profileOpensGuideRulesAboutAppWithVersionAndAboutSchool() throws Exception {
        // Rows: label, profile button id, expected screen, path, expected page text.
        Object[][] table = {
                {"J21 guide", R.id.guidance_btn_id, GuidanceWebActivity.class, "help?from=app", "برای دیدن هر بخش"},
                {"J22 rules", R.id.rules_btn_id, RuleWebActivity.class, "page/1?from=app", "اطلاعات حساب خود را"},
                {"J23 about app", R.id.aboutApp_btn_id, AboutAppWebActivity.class, "page/2?from=app", "ارتباط مدرسه با دانش آموزان"},
                {"J24 about school", R.id.aboutSch_btn_id, AboutSchWebActivity.class, "page/3?from=app", "دبیرستان نمونه مهر از سال"},
        };
        for (boolean guest : new boolean[]{true, false}) { // guests open all but the school's page too
            MainActivity main = guest ? start() : startAsParent();
            // The profile screen is reached through the icon on the main screen.
            main.findViewById(R.id.profile_iv_id).performClick();
            Activity profile = next(main);
            assertEquals(ProfileActivity.class, profile.getClass());
            for (Object[] r : table) {
                if (guest && r[2] == AboutSchWebActivity.class) continue;
                profile.findViewById((Integer) r[1]).performClick();
                Activity screen = next(profile);
                assertEquals((String) r[0], r[2], screen.getClass());
                assertPage(screen, (String) r[3], (String) r[4]);
                // The about-app screen must also show the version name 2.2.2 among its texts.
                if (screen instanceof AboutAppWebActivity)
                    assertTrue(texts(screen).contains("2.2.2"));
            }
        }
    }

    @Test
    public void pseudoLinksOfTheInfoPagesOpenProfileOrMessagesAndCloseThePage() throws Exception {
        startAsParent();
        RuleWebActivity rules = open(RuleWebActivity.class);
        // A profile.app link on the rules page opens the profile screen and closes the page.
        follow(rules, link(fetch(loaded(rules), 200), "profile.app", server.baseUrl()));
        assertEquals(ProfileActivity.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rules.isFinishing());

        AboutSchWebActivity school = open(AboutSchWebActivity.class);
        // A message.app link on the about-school page opens the message screen and closes the
        // page.
        follow(school, link(fetch(loaded(school), 200), "message.app", server.baseUrl()));
        assertEquals(MessageActivity.class.getName(), shadowOf(school).getNextStartedActivity().getComponent().getClassName());
        assertTrue(school.isFinishing());

        // an ordinary link stays inside the page
        GuidanceWebActivity guide = open(GuidanceWebActivity.class);
        follow(guide, server.baseUrl() + "page/1?from=app");
        assertEquals(server.baseUrl() + "page/1?from=app", loaded(guide));
        assertTrue(!guide.isFinishing());
    }

    @Test
    public void j30_bannerOpensItsNewsArticle() throws Exception {
        MainActivity main = startAsParent();
        // RecyclerView creates view holders only during layout. It is therefore measured at 1080
        // wide and up to 1920 high and laid out before position 0 is looked up.
        main.bannersRV.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        main.bannersRV.layout(0, 0, 1080, main.bannersRV.getMeasuredHeight());
        ((MainBannersAdapter.PhotoViewHolder) main.bannersRV.findViewHolderForAdapterPosition(0)).backgroundIV.performClick();
        Activity news = next(main);
        assertEquals(NewsDetailsActivity.class, news.getClass());
        // The news path ends in "?", so the token follows without "&".
        assertPage(news, "home/news/2?", "جلسه اولیا و مربیان پایه نهم");
    }

    @Test
    public void j43_examResultShowsTheStudentsAnswers() throws Exception {
        startAsParent();
        // The result screen takes its exam from this static field, so the field is set before
        // opening. ID 12 is the examid expected in the URL.
        ExamListAdapter.selectedExam = new Gson().fromJson("{\"ID\":12,\"Status\":2,\"GroupID\":2}", Exam.class);
        ShowExamWebResult result = open(ShowExamWebResult.class);
        assertPage(result, "answerswebview?userid=" + StartActivity.USER.getUserID() + "&examid=12", "پاسخ شما: 3");
    }

    @Test
    public void j44_gradesChartButtonOpensTheChart() throws Exception {
        startAsParent();
        GradesActivity grades = open(GradesActivity.class);
        grades.findViewById(R.id.gradeChart_btn_id).performClick();
        Activity chart = next(grades);
        assertEquals(GradeChartActivity.class, chart.getClass());
        assertPage(chart, "scorechartwebview/indexstudent?studentid=" + StartActivity.USER.getUserID(), "علوم");
    }

    @Test
    public void j45_videoPageLoadsTheAddressItIsGivenWithoutTitle() throws Exception {
        startAsParent();
        // The relative address in the URL extra is loaded against the server base, with the token
        // appended.
        AparatVideoWebActivity video = open(new Intent(app, AparatVideoWebActivity.class).putExtra("URL", "gallerieswebview/items?id=2"));
        assertPage(video, "gallerieswebview/items?id=2", "Images/gallery/2-1.jpg");
        // This screen shows no title.
        assertEquals(View.GONE, video.titleTV.getVisibility());
    }

    @Test
    public void j25_gradeBackPagesLeadToTheListThenClose() throws Exception {
        startAsParent();
        GradeWebActivity grade = open(GradeWebActivity.class);
        String base = server.baseUrl(), id = String.valueOf(StartActivity.USER.getUserID());
        // Back returns to this lower-case index path, not the mixed-case one the tile opens.
        String index = base + "scoreswebview/indexstudent?studentid=" + id + "&Token=" + APIHelper.getToken();
        // A student's scores page opened from the index; back must return to the index.
        follow(grade, link(fetch(loaded(grade), 200), "ScoresStudent", base));
        back(grade);
        assertEquals(index, loaded(grade));
        // The finals list, then one final-scores page. Back returns to the list, back again
        // returns to the index, and a third back closes the screen.
        String finals = link(fetch(loaded(grade), 200), "FinalScoresList", base);
        follow(grade, link(fetch(finals, 200), "FinalScores?", base));
        back(grade);
        assertEquals(base + "scoreswebview/FinalScoresList?StudentID=" + id + "&Token=" + APIHelper.getToken(), loaded(grade));
        assertTrue(fetch(loaded(grade), 200).contains("ریاضی"));
        back(grade);
        assertEquals(index, loaded(grade));
        assertTrue(!grade.isFinishing());
        back(grade);
        assertTrue(grade.isFinishing());
    }

    @Test
    public void j28_galleryAlbumBackToIndexDownloadAndHomeLink() throws Exception {
        startAsParent();
        // Write permission is granted first, so the album's download link queues at once instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryWebActivity gallery = open(GalleryWebActivity.class);
        String index = loaded(gallery);
        // The first items link on the index opens an album page.
        follow(gallery, link(fetch(index, 200), "items", server.baseUrl()));
        String album = fetch(loaded(gallery), 200);
        follow(gallery, link(album, "target=download", server.baseUrl()));
        assertEquals(1, shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
        back(gallery);
        assertEquals(server.baseUrl() + "gallerieswebview/index?studentid=" + StartActivity.USER.getUserID() + "&Token=" + APIHelper.getToken(), loaded(gallery));
        follow(gallery, link(fetch(loaded(gallery), 200), "madyar://", server.baseUrl()));
        assertEquals(StartActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void j38_testimonialResponseBackToIndexThenClose() throws Exception {
        startAsParent();
        TestimonialWebActivity t = open(TestimonialWebActivity.class);
        // The response page; one back returns to the index and a second back closes the screen.
        follow(t, link(fetch(loaded(t), 200), "response", server.baseUrl()));
        assertTrue(fetch(loaded(t), 200).contains("در اردوی پاییزه موافقم"));
        back(t);
        assertEquals(server.baseUrl() + "testimonialwebview/index?studentid=" + StartActivity.USER.getUserID() + "&Token=" + APIHelper.getToken(), loaded(t));
        assertTrue(!t.isFinishing());
        back(t);
        assertTrue(t.isFinishing());
    }

    @Test
    public void j41_weeklyPlanDetailBackToListElseClose() throws Exception {
        startAsParent();
        WeeklyScheduleWebActivity w = open(WeeklyScheduleWebActivity.class);
        // The list, then one detail page. Back from the detail lands on the list, and back from
        // the list closes the screen.
        follow(w, link(fetch(loaded(w), 200), "IndexStudent", server.baseUrl()));
        follow(w, link(fetch(loaded(w), 200), "DetailStudent", server.baseUrl()));
        assertTrue(fetch(loaded(w), 200).contains("شنبه ریاضی"));
        back(w);
        String list = server.baseUrl() + "WeekPlansWebView/IndexStudent?StudentID=" + StartActivity.USER.getUserID() + "&Token=" + APIHelper.getToken();
        assertEquals(list, loaded(w));
        assertTrue(!w.isFinishing());
        back(w);
        assertTrue(w.isFinishing());
    }

    @Test
    public void j33_questionBankDetailsBackToIndexProfileLinkAndClose() throws Exception {
        startAsParent();
        QuestionBankWebActivity q = open(QuestionBankWebActivity.class);
        // The details page. Back returns to the index, and a further back closes the screen.
        follow(q, link(fetch(loaded(q), 200), "details", server.baseUrl()));
        String details = fetch(loaded(q), 200);
        assertTrue(details.contains("ده سوال تستی با پاسخ"));
        back(q);
        assertEquals(server.baseUrl() + "qgwebview/indexstudent?userid=" + StartActivity.USER.getUserID() + "&Token=" + APIHelper.getToken(), loaded(q));
        back(q);
        assertTrue(q.isFinishing());

        // The details page's profile.app link is tried on a fresh screen, because the first one
        // has finished.
        QuestionBankWebActivity again = open(QuestionBankWebActivity.class);
        follow(again, link(details, "profile.app", server.baseUrl()));
        assertEquals(ProfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void j37_buffetTopUpOpensBrowserAndRefreshReopensBuffet() throws Exception {
        startAsParent();
        BuffetWebActivity b = open(BuffetWebActivity.class);
        String page = fetch(loaded(b), 200);
        // The IncreaseCredit link leaves for the browser with the same URL.
        String topUp = link(page, "IncreaseCredit", server.baseUrl());
        follow(b, topUp);
        Intent browser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(topUp, browser.getDataString());
        assertTrue(fetch(topUp, 200).contains("پرداخت انجام نشده"));
        follow(b, link(page, "madyar://", server.baseUrl()));
        assertEquals(BuffetWebActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }
}
