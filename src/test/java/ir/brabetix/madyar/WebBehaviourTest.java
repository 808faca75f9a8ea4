/*
 * Checks how the calendar screen's WebView clients handle file picking, download links, links
 * meant for the browser or the about screen, lost connectivity, an expired token and load errors.
 * Each test logs in as the parent and opens the screen. It then calls the WebViewClient or
 * WebChromeClient directly, using URLs taken from pages fetched from the test server. PickedFiles
 * is registered as a content provider, so the file chooser can be answered with content URIs that
 * resolve to files in the cache dir.
 */
package ir.brabetix.madyar;

import static ir.brabetix.madyar.WebScreensTest.fetch;
import static ir.brabetix.madyar.WebScreensTest.follow;
import static ir.brabetix.madyar.WebScreensTest.link;
import static ir.brabetix.madyar.WebScreensTest.loaded;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import ir.brabetix.madyar.Activities.AboutAppWebActivity;
import ir.brabetix.madyar.Activities.ExecutiveCalendarActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J46: the behaviour every web screen shares, through the calendar screen (J36). */
public class WebBehaviourTest extends AppTest {

    /**
     * The authority PickedFiles is registered under, and the host of every picked content URI.
     */
    private static final String PICKED = "ir.brabetix.madyar.test.picked";

    /** The gallery app the chooser returns from: serves files of the test's cache dir by name. */
    public static class PickedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            // The type depends only on the extension, so class-photo.png counts as an image and
            // notes.txt does not.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "text/plain";
        }

        /**
         * Returns one row with the name and the cache-dir path, even when no such file exists, as
         * with missing.png below.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{uri.getLastPathSegment(), new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return c;
        }

        /**
         * The tests need no writes, so these do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Logs in as the parent first, because the calendar page URL carries the user's ID and token.
     */
    private ExecutiveCalendarActivity calendar() {
        startAsParent();
        return open(ExecutiveCalendarActivity.class);
    }

    private static WebViewClient client(ExecutiveCalendarActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    /**
     * Opens the page's file chooser with a callback that records what the screen hands back;
     * one-element arrays let the lambda write results out. It then checks that a GET_CONTENT
     * chooser was started for result with the expected request code and delivers the given result
     * and intent. It idles until the callback fires, up to 100 rounds, and returns the URIs given
     * to the page, or null.
     */
    private static Uri[] choose(ExecutiveCalendarActivity a, int result, Intent picked) {
        Uri[][] got = {null};
        boolean[] called = {false};
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, v -> { got[0] = v; called[0] = true; }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(51426, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(a).receiveResult(chooser.intent, result, picked);
        // Handling the result can post further work, so one idle round is not always enough.
        for (int i = 0; i < 100 && !called[0]; i++) idle();
        assertTrue(called[0]);
        return got[0];
    }

    @Test
    public void j46_uploadCompressesPickedImagesAndPassesOtherFiles() throws Exception {
        ExecutiveCalendarActivity a = calendar();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PickedFiles.class, PICKED);
        File photo = new File(app.getCacheDir(), "class-photo.png");
        // A real 1600×1200 PNG is written so the picked image can be decoded and re-encoded.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", photo);
        Uri image = Uri.parse("content://" + PICKED + "/class-photo.png"), text = Uri.parse("content://" + PICKED + "/notes.txt");

        // cancelling the chooser hands the page nothing
        assertNull(choose(a, Activity.RESULT_CANCELED, null));

        Intent picked = new Intent();
        // A multi-file pick made through ClipData, with the image first and the text file second.
        picked.setClipData(new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(image)));
        picked.getClipData().addItem(new ClipData.Item(text));
        Uri[] sent = choose(a, Activity.RESULT_OK, picked);
        assertEquals(2, sent.length);
        // The image comes back as a file URI to a new, non-empty file under WebViewVideoCache. The
        // text file's content URI is passed through unchanged in its own position.
        assertEquals("file", sent[0].getScheme());
        File compressed = new File(sent[0].getPath());
        assertTrue(compressed.getPath().contains("WebViewVideoCache"));
        assertTrue(compressed.length() > 0);
        assertEquals(text, sent[1]);
        // The compress dialog must be closed by the time the page gets its files.
        assertFalse(a.compressDialog.isShowing());
        // a picked image whose file can't be read is handed on as it is
        Uri missing = Uri.parse("content://" + PICKED + "/missing.png");
        // A single pick arrives through setData rather than ClipData. missing.png is typed as an
        // image but has no file behind it, so it is returned as picked.
        assertEquals(missing, choose(a, Activity.RESULT_OK, new Intent().setData(missing))[0]);
    }

    @Test
    public void j46_downloadLinkAsksStoragePermissionThenQueuesTheFile() throws Exception {
        ExecutiveCalendarActivity a = calendar();
        // The download link is taken from the calendar page itself and resolved against the server
        // base.
        String file = link(fetch(loaded(a), 200), "target=download", server.baseUrl());
        // Returning true keeps the WebView from opening the link. Without write permission, the
        // screen asks for it with request code 300 and queues nothing.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, file));
        assertEquals(300, shadowOf(a).getLastRequestedPermission().requestCode);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same link, once permission is granted, queues exactly one request.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, file));
        assertEquals(1, shadowOf(dm).getRequestCount());
        try (Cursor queued = dm.query(new DownloadManager.Query())) {
            assertTrue(queued.moveToFirst());
            assertEquals(file, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
            // The queued title is the file's name, and a toast reports that the download started.
            assertEquals("homework-math.txt", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        }
        assertEquals("در حال دانلود فایل ...", ShadowToast.getTextOfLatestToast());
        // Fetching the link directly also returns the file's text.
        assertTrue(fetch(file, 200).contains("تمرین های صفحه ۳۰"));
    }

    @Test
    public void j46_browserAndAboutLinksLeaveThePageOthersStayAndOfflineShowsError() throws Exception {
        ExecutiveCalendarActivity a = calendar();
        // The payment link comes from the finance page, fetched with the current token.
        String pay = link(fetch(server.baseUrl() + "InvoiceWebView/index?UserID=201&Token=" + APIHelper.getToken(), 200),
                "target=browser", server.baseUrl());
        // A target=browser link goes out as an ACTION_VIEW intent with the same URL instead of
        // loading in the WebView.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, pay));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(pay, browser.getDataString());
        assertTrue(fetch(pay, 200).contains("پرداخت نشده است"));

        // A target=about link opens the about-app screen.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, server.baseUrl() + "page/2?target=about"));
        assertEquals(AboutAppWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        String other = server.baseUrl() + "calendarswebview/index?userid=201&Token=" + APIHelper.getToken();
        // A link without either marker is loaded in place and kept as lastUrlToLoad.
        follow(a, other);
        assertEquals(other, loaded(a));
        assertEquals(other, a.lastUrlToLoad);

        // With no active network, even the browser link opens nothing, and the error panel shows
        // the connection-problem text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, pay));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.failedContainerLL.getVisibility());
        assertEquals(app.getString(R.string.problemInConnection), a.failedDescriptionTV.getText().toString());
    }

    @Test
    public void j46_expiredTokenPageLogsOutAndRestarts() throws Exception {
        ExecutiveCalendarActivity a = calendar();
        String stale = server.baseUrl() + "calendarswebview/index?userid=201&Token=stale";
        // The server answers a stale token with 405.
        assertTrue(fetch(stale, 405).contains("405 - HTTP"));
        // A minimal main-frame GET for the stale URL, given to onReceivedHttpError together with a
        // 405 response.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(stale); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse answer = new WebResourceResponse("text/html", "utf-8", 405, "Method Not Allowed", null, null);

        // a page that does not show the expiry text keeps the user in
        a.onFindResultReceived(0, 0, true);
        assertFalse(prefs("user_info").getAll().isEmpty());

        // After ExitGuard.install, the 405 handler is expected to end in a SecurityException. By
        // then it must have cleared user_info, started StartActivity as a new task and finished
        // the screen.
        ExitGuard.install();
        assertThrows(SecurityException.class, () -> client(a).onReceivedHttpError(a.webView, request, answer));
        assertTrue(prefs("user_info").getAll().isEmpty());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(a.isFinishing());

        ExecutiveCalendarActivity b = open(ExecutiveCalendarActivity.class);
        // One match on a fresh screen leads to the same logout and restart.
        assertThrows(SecurityException.class, () -> b.onFindResultReceived(0, 1, true));
        assertEquals(StartActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j46_errorPanelRetryReloadsAndBackClosesOnError() throws Exception {
        ExecutiveCalendarActivity a = calendar();
        String url = loaded(a);
        // The panel text must include both the failing URL and the error description.
        client(a).onReceivedError(a.webView, -2, "net::ERR_CONNECTION_REFUSED", url);
        assertEquals(View.VISIBLE, a.failedContainerLL.getVisibility());
        assertTrue(a.failedDescriptionTV.getText().toString().contains(url));
        assertTrue(a.failedDescriptionTV.getText().toString().contains("net::ERR_CONNECTION_REFUSED"));

        // about:blank is loaded first, so the next check can only pass if retry reloaded the
        // failed URL.
        a.webView.loadUrl("about:blank");
        a.findViewById(R.id.baseWebView_failed_retry_btn).performClick();
        assertEquals(url, loaded(a));
        // A finished load hides both the panel and the progress dialog.
        client(a).onPageFinished(a.webView, url);
        assertEquals(View.GONE, a.failedContainerLL.getVisibility());
        assertFalse(a.progressDialog.isShowing());

        client(a).onReceivedError(a.webView, -2, "net::ERR_CONNECTION_REFUSED", url);
        // Back closes the screen while the error panel shows, even though the WebView reports
        // history.
        shadowOf(a.webView).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
