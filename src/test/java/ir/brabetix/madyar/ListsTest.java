/*
 * Covers the list screens: news with search and its details page, grades, absences with their
 * replies, and invoice details leading to payment, plus how screens react when the server answers
 * with an empty-list marker. Each test starts the parent's home screen and then opens the screen
 * under test. Visible texts are compared with rows of the test server's tables, and server-side
 * effects are read back from those tables. Where a screen hands off to a web page, the test
 * fetches that URL over HTTP to check what the server serves.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ir.brabetix.madyar.Activities.AbsenceActivity;
import ir.brabetix.madyar.Activities.GradeChartActivity;
import ir.brabetix.madyar.Activities.GradesActivity;
import ir.brabetix.madyar.Activities.InvoiceDetailsActivity;
import ir.brabetix.madyar.Activities.NewsActivity;
import ir.brabetix.madyar.Activities.NewsDetailsActivity;
import ir.brabetix.madyar.Activities.OnlinePayment;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.Base.ServiceGenerator;
import ir.brabetix.madyar.WebServices.MadyarAPI;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J47 news, J51 grades, J52 absences, J53 invoice details, and the lists' empty-list markers. */
public class ListsTest extends AppTest {

    /**
     * The home screen is started first so that it is in place before the target screen opens.
     */
    private <T extends Activity> T openLoggedIn(Class<T> cls) {
        startAsParent();
        return open(cls);
    }

    /**
     * Reads texts only inside the given RecyclerView, so labels elsewhere on the screen cannot
     * match.
     */
    private static List<String> rows(Activity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        return texts(list);
    }

    /**
     * Fails unless the status is 200, then reads the whole body as UTF-8 for a contains check.
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void j47_newsListSearchAndDetails() throws Exception {
        NewsActivity news = openLoggedIn(NewsActivity.class);
        List<String> shown = rows(news, R.id.recyclerNews_rv_id);
        // Every title in the server's news table must appear among the shown rows.
        for (JsonObject n : server.table("news")) assertTrue(shown.contains(n.get("Title").getAsString()));

        news.searchET.setText("ریاضی");
        // Typing starts a search request; idle lets its answer and the list update run.
        idle();
        RecyclerView list = news.findViewById(R.id.recyclerNews_rv_id);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("برندگان مسابقه ریاضی"));

        // a search that matches nothing: the server's empty marker clears the list
        news.searchET.setText("هیچ");
        idle();
        assertEquals(0, list.getAdapter().getItemCount());

        // An empty search returns the full list of three.
        news.searchET.setText("");
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // The second row holds news 2, and its id travels in the intent extra.
        list.getChildAt(1).findViewById(R.id.news_layout_id).performClick();
        Intent started = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("extra-news-id", 0));

        NewsDetailsActivity details = open(started);
        String url = shadowOf(details.webView).getLastLoadedUrl();
        // startsWith leaves room for further query parameters after the token.
        assertTrue(url, url.startsWith(server.baseUrl() + "home/news/2?Token=" + APIHelper.getToken()));
        assertTrue(fetch(url).contains("جلسه اولیا و مربیان"));
    }

    @Test
    public void anOlderSearchAnsweredLastDoesNotReplaceTheList() {
        NewsActivity news = openLoggedIn(NewsActivity.class);
        // the answer to "ریاضی" comes back after the answer to the search typed after it
        CompletableFuture<Void> latest = new CompletableFuture<>();
        // The interceptor holds the older search's request until the newer one has its response,
        // or for at most 5 seconds. That way the older answer arrives last.
        OkHttpClient client = ServiceGenerator.getClient().newBuilder().addInterceptor(chain -> {
            boolean older = "ریاضی".equals(chain.request().url().queryParameter("SearchString"));
            if (older) latest.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            okhttp3.Response response = chain.proceed(chain.request());
            if (!older) latest.complete(null);
            return response;
        }).build();
        // Replaces the API with one using this client, and posts callbacks to the main looper so
        // idle delivers both answers in arrival order.
        APIHelper.madyarApi = ServiceGenerator.retrofit.newBuilder().client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(MadyarAPI.class);
        news.searchET.setText("ریاضی");
        news.searchET.setText("هیچ");
        idle();
        // The list must still show the second search's empty result, so the late answer to the
        // first search was dropped.
        assertEquals(0, ((RecyclerView) news.findViewById(R.id.recyclerNews_rv_id)).getAdapter().getItemCount());
    }

    @Test
    public void aNewsRowWithoutImageDropsThePreviousPicture() {
        NewsActivity news = openLoggedIn(NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.recyclerNews_rv_id);
        ImageView image = list.getChildAt(0).findViewById(R.id.newsImage_iv_id);
        // -1 means the drawable did not come from a resource, which here is news 1's downloaded
        // picture.
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId()); // news 1's picture
        // Row index 2 in the server table is news 3, the one the search below returns.
        server.rows("news").get(2).addProperty("Image", "");
        news.searchET.setText("ریاضی"); // news 3 alone, in the same row
        idle();
        // The recycler reuses the same row view and ImageView for the new item.
        assertEquals(image, list.getChildAt(0).findViewById(R.id.newsImage_iv_id));
        // With no image, the row falls back to the news icon instead of keeping the last picture.
        assertEquals(R.drawable.news_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void j51_gradesShowScoreOverMaximumAndDescriptiveLabels() {
        GradesActivity grades = openLoggedIn(GradesActivity.class);
        RecyclerView list = grades.findViewById(R.id.showGrade_list_id);
        // One row for each of the five scores, shown as score over maximum.
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> shown = texts(list);
        assertTrue(shown.contains("18/20"));
        assertTrue(shown.contains("9/10"));
        assertTrue(shown.contains("میان ترم"));
        // The descriptive labels belong to rows further down, which are bound only after scrolling
        // to the last one.
        list.scrollToPosition(4);
        idle();
        shown = texts(list);
        assertTrue(shown.contains(app.getString(R.string.excellent)));
        assertTrue(shown.contains(app.getString(R.string.good)));

        grades.findViewById(R.id.gradeChart_btn_id).performClick();
        assertEquals(GradeChartActivity.class.getName(), shadowOf(grades).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j52_absencesListedAndAReplyStoredOnTheServer() {
        AbsenceActivity absences = openLoggedIn(AbsenceActivity.class);
        RecyclerView list = absences.findViewById(R.id.recyclerExam_rv_id);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> shown = texts(list);
        assertTrue(shown.contains(app.getString(R.string.absence)));
        assertTrue(shown.contains(app.getString(R.string.delay)));
        assertTrue(shown.contains("رضا موسوی"));
        assertTrue(shown.contains("غیبت در کلاس اول"));

        // the second record's dialog opens with its stored reply
        list.getChildAt(1).findViewById(R.id.reply_lay_id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("ترافیک بود"));
        // The negative button closes the dialog without sending anything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        list.getChildAt(0).findViewById(R.id.reply_lay_id).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findFirst(dialog.getWindow().getDecorView());
        assertEquals("", input.getText().toString());
        // The stored reply comes back trimmed, so the spaces around it are dropped before or on
        // saving.
        input.setText("  بیمار بودم ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("بیمار بودم", server.table("absences").get(0).get("Response").getAsString());
        // The other record's reply is left as it was.
        assertEquals("ترافیک بود", server.table("absences").get(1).get("Response").getAsString());
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText findFirst(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findFirst(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void j53_invoiceDetailsPayOpensThePaymentPageInTheBrowser() throws Exception {
        // InvoiceListAdapter.getCurrentInvoice() holds no invoice, so the details stay blank
        InvoiceDetailsActivity details = openLoggedIn(InvoiceDetailsActivity.class);
        // With no invoice, the title shows the notDefine text.
        assertEquals(app.getString(R.string.notDefine), details.invoiceTitle_tv.getText().toString());

        details.payment_btn.performClick();
        Intent payment = shadowOf(details).getNextStartedActivity();
        assertEquals(OnlinePayment.class.getName(), payment.getComponent().getClassName());
        // The details screen finishes as it hands off to the payment screen.
        assertTrue(details.isFinishing());

        OnlinePayment pay = open(payment);
        Intent browser = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // With no current invoice, the invoice id is written as null in the query.
        assertEquals(server.baseUrl() + "invoiceAPI/payInvoice?UserID=201&InvoiceID=null&Token=" + APIHelper.getToken(), url);
        // The server answers the null invoice id with its not-found page.
        assertTrue(fetch(url).contains("فاکتور پیدا نشد."));
    }

    @Test
    public void emptyListMarkersShowTheEmptyToast() {
        // Emptying both tables makes the server answer with its empty marker.
        server.rows("scores").clear();
        server.rows("absences").clear();
        GradesActivity grades = openLoggedIn(GradesActivity.class);
        assertEquals(app.getString(R.string.isEmpty), ShadowToast.getTextOfLatestToast());
        // The screen shows the empty toast and never attaches an adapter.
        assertEquals(null, ((RecyclerView) grades.findViewById(R.id.showGrade_list_id)).getAdapter());

        ShadowToast.reset();
        AbsenceActivity absences = open(AbsenceActivity.class);
        assertEquals(app.getString(R.string.isEmpty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((RecyclerView) absences.findViewById(R.id.recyclerExam_rv_id)).getAdapter());
    }
}
