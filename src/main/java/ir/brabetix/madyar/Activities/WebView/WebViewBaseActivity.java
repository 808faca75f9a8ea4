/*
 * Hosts a web page in an AdvancedWebView for the user held in StartActivity.USER, and turns the
 * page's navigation, errors and file uploads into app behavior. onCreate builds the start URL from
 * getBaseUrl, the subclass's getUrl and a Token parameter, installs the chrome and web clients,
 * and loads the page. The inner WebViewClient intercepts URLs that carry target markers. Its error
 * callbacks fill the failure panel, and a 405 status or a "405 - HTTP" text match on the page
 * leads to logout. Files picked for an upload return through onActivityResult, where media items
 * are compressed on worker threads into a cache folder, and sendResultIfPossible hands the picker
 * result to the web view only once every slot is filled. The fields items, progressMap, isCanceled
 * and the two image counters are shared by those threads, the compression dialog and the UI
 * thread.
 */
package ir.brabetix.madyar.Activities.WebView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

import id.zelory.compressor.Compressor;

import im.delight.android.webview.AdvancedWebView;

import ir.brabetix.madyar.Activities.AboutAppWebActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.CustomViews.PermissionView.PermissionView;
import ir.brabetix.madyar.Download;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;
import ir.brabetix.madyar.utils.ExternalUtils;
import ir.brabetix.madyar.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Subclasses supply getUrl and may override getLayoutId, getRequiredPermissions, getWebViewClient,
 * getWebChromeClient and the token and base URL sources. The layout must contain every view bound
 * below, because onCreate uses them right after ButterKnife binds them.
 */
public abstract class WebViewBaseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, AdvancedWebView.Listener, WebView.FindListener {

    @BindView(R.id.baseWebView_title_tv)
    public TextView titleTV;
    @BindView(R.id.baseWebView_failed_container_ll)
    public LinearLayout failedContainerLL;
    @BindView(R.id.baseWebView_failed_description_tv)
    public TextView failedDescriptionTV;
    /**
     * The URL requested most recently: either the start URL or one passed to
     * shouldOverrideUrlLoading. retryLoadingData reloads it, and most error messages show it.
     * After a state restore it stays empty until the next navigation, because onCreate only
     * assigns it on a fresh start.
     */
    public String lastUrlToLoad = "";
    public ProgressDialog progressDialog;
    /**
     * Not cancelable by back or outside touch, so its negative button is the only way to stop
     * compression from the UI.
     */
    public ProgressDialog compressDialog;
    // items[0] holds the picked items, items[1] the ones to send back to the page
    public ClipData.Item[][] items;
    /**
     * The items array last delivered to the web view. sendResultIfPossible compares by reference,
     * so a pick whose last slots fill on several threads is forwarded once.
     */
    public ClipData.Item[][] sentItems;
    /**
     * Set by failedToLoadData and cleared by retryLoadingData. While it is set, onPageFinished
     * leaves the failure panel visible and the back key finishes the activity instead of
     * navigating.
     */
    public boolean hasError = false;
    public boolean isSearchingForTokenExpiration = false;
    /**
     * Progress counters for images. totalImageCount grows as image threads start,
     * completedImageCount grows under the activity lock as they end, and both reset at each new
     * pick.
     */
    public int totalImageCount = 0;
    public int completedImageCount = 0;
    public PermissionView permissionView;

    /**
     * Latest video compression percent, keyed by the item's index in items. It is written only on
     * the UI thread, and the dialog shows the highest value.
     */
    public HashMap<Integer, Float> progressMap;
    /**
     * Set by the dialog's stop button and reset at each new pick. Image threads that have not
     * begun, and the video success and failure callbacks, read it to skip work or fall back to the
     * original file.
     */
    public boolean isCanceled;

    @BindView(R.id.baseWebView_webView_adw)
    public AdvancedWebView webView;
    /**
     * A picker result waiting for the storage permission answer. onRequestPermissionsResult
     * replays it or forwards it uncompressed.
     */
    public Intent intentPermissionBuffer;
    public WebChromeClient webChromeClient;
    /**
     * The page's custom view while in fullscreen, otherwise null. While it is non-null, back
     * leaves fullscreen before it navigates.
     */
    public View fullscreenView;
    /**
     * Guard so that only one cache-clearing thread runs at a time. The thread itself resets it
     * when done.
     */
    public boolean isRemovingCacheDirectory;
    /**
     * The most recently started clearing thread. onActivityResult joins it.
     */
    public Thread clearingThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user, the activity restarts at StartActivity and skips the rest. The return is
        // needed because no views have been bound yet.
        if (StartAgain()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }
        // Views must be bound before anything below touches the title, the failure panel or the
        // web view.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        failedDescriptionTV.setTextIsSelectable(true);
        permissionView = new PermissionView(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        compressDialog = new ProgressDialog(this);
        compressDialog.setCancelable(false);
        compressDialog.setMessage(getString(R.string.loading));
        // isCanceled is set before the compressor is cancelled, so callbacks that arrive
        // afterwards already see it and hand over the original files.
        compressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.stop_compression), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isCanceled = true;
                VideoCompressor.cancel();
                hideCompressDialog();
            }
        });
        compressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The token is appended with & unless the URL ends in ?. For example, getUrl "page?id=3"
        // gives "page?id=3&Token=T" after the base URL, and "page?" gives "page?Token=T".
        String urlToLoad = getBaseUrl() + getUrl();
        urlToLoad += (urlToLoad.endsWith("?") ? "" : "&") + "Token=" + getToken();
        // Settings and the download listener are applied before the clients are attached and the
        // page is loaded.
        performWebViewSetting();
        webChromeClient = getWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(getWebViewClient());
        webView.setFindListener(this);
        webView.setListener(this, this);
        // On a recreate, the page comes back through onRestoreInstanceState, so the start URL is
        // loaded and the spinner shown only on a fresh start.
        if (savedInstanceState == null) {
            lastUrlToLoad = urlToLoad;
            webView.loadUrl(urlToLoad);
            progressDialog.show();
        }
        // Starts a background cleanup of earlier compressed files. The empty URL matches only a
        // permission key of "", so normally the permission view is hidden.
        clearCompressedVideosDirectory();
        checkForRequestedPermissions("");
    }


    @OnClick(R.id.baseWebView_failed_retry_btn)
    public void onRetry() {
        retryLoadingData();
    }

    /**
     * -1 hides the title. Any other value is used as a string resource id.
     */
    public final void setWebViewTitle(int resId) {
        if (resId == -1) {
            titleTV.setVisibility(View.GONE);
        } else {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(resId);

        }
    }

    /**
     * Hook for subclasses. The default is the inner WebViewClient, which does the URL routing and
     * error handling.
     */
    public WebViewClient getWebViewClient() {
        return new WebViewClient();
    }

    /**
     * Shows the page's fullscreen content over the whole window by adding it to the web view's
     * root view, and answers the page's permission requests.
     */
    public WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            private ViewGroup rootView;
            private CustomViewCallback customViewCallback;

            @Override
            public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
                // Only one custom view is shown at a time. A second request is declined at once
                // through its own callback.
                if (fullscreenView != null) {
                    customViewCallback.onCustomViewHidden();
                    return;
                }

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootView = (ViewGroup) webView.getRootView();
                fullscreenView = view;
                this.customViewCallback = customViewCallback;
                rootView.addView(fullscreenView, layoutParams);
            }

            @Override
            public void onHideCustomView() {
                // Removes the view, clears fullscreenView so back navigation works again, and
                // tells the page it was hidden. Does nothing when not in fullscreen.
                if (fullscreenView != null) {
                    rootView.removeView(fullscreenView);
                    fullscreenView = null;
                    customViewCallback.onCustomViewHidden();
                }
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // PermissionRequest exists only from API 21. Every requested resource is granted
                // without asking the user.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.grant(request.getResources());
                }
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void performWebViewSetting() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setDownloadListener(getDownloadListener());
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Safari/537.36");
    }

    /**
     * Opens the download URL in whichever app handles ACTION_VIEW for it, outside this web view.
     */
    public DownloadListener getDownloadListener() {
        return (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        };
    }

    /**
     * Overridable source of the token appended to the start URL.
     */
    public String getToken() {
        return APIHelper.getToken();
    }

    /**
     * Overridable prefix for the start URL.
     */
    public String getBaseUrl() {
        return APIHelper.getBaseUrl();
    }


    /**
     * Back leaves fullscreen first. Only when no custom view is shown does the web view go back in
     * its history.
     */
    public void onWebViewGoBack() {
        if (fullscreenView != null) {
            webChromeClient.onHideCustomView();
        } else {
            webView.goBack();
        }
    }


    /**
     * Rebuilds the compression message on the UI thread from progressMap and the image counters,
     * then shows the dialog. Nothing happens once compression is cancelled or the activity is
     * destroyed. The video line shows the largest percent among the videos, and the image line
     * shows the completed share. For example, progress values {10, 99} show 100%, and 3 of 4
     * images show 75%. With neither kind present, the message is empty.
     */
    public final void updateCompressDialog() {
        runOnUiThread(() -> {
            if (isCanceled || hasDestroyed()) {
                return;
            }
            String videoPercent = "";
            String imagePercent = "";
            if (progressMap != null && !progressMap.values().isEmpty()) {
                float max = 0;
                for (Float progress : progressMap.values()) {
                    max = Math.max(max, progress);
                }
                // A video reported at exactly 99 is displayed as finished.
                if (max == 99) {
                    max = 100;
                }
                videoPercent = getString(R.string.compressing_videos) + "  " + (int) max + "%";
            }
            if (totalImageCount > 0) {
                // The float cast keeps the share fractional. Otherwise 3/4 would give 0 before
                // multiplying.
                float max = ((float) completedImageCount / totalImageCount) * 100;
                if (max == 99) {
                    max = 100;
                }
                imagePercent = getString(R.string.compressing_images) + "  " + (int) max + "%";
            }
            String message = "";
            if (!videoPercent.isEmpty()) {
                message = videoPercent;
            }
            if (!imagePercent.isEmpty()) {
                if (!message.isEmpty()) {
                    message += "\n";
                }
                message += imagePercent;
            }
            compressDialog.setMessage(message.trim());
            compressDialog.show();
        });
    }

    /**
     * Posts to the UI thread because it is also called from compression worker threads.
     */
    public final void hideCompressDialog() {
        runOnUiThread(() -> {
            if (hasDestroyed()) {
                return;
            }
            compressDialog.dismiss();
        });
    }


    /**
     * Called after any slot of items[1] is filled, from image threads, video callbacks or the UI
     * thread. It is synchronized so two finishing threads cannot both pass the checks and deliver
     * twice. It returns while any slot is still null, so only the last completion goes on.
     */
    public final synchronized void sendResultIfPossible(int requestCode, int resultCode, Intent intent, ClipData.Item[][] items) {
        // the compressions finish on their own threads: each pick is delivered once
        if (items == sentItems) {
            return;
        }
        for (ClipData.Item item : items[1]) {
            if (item == null) {
                return;
            }
        }

        // One item goes back as the intent data. Several items replace the ClipData with items[1],
        // keeping the picker's description and order. Several items only come from a ClipData
        // pick, so getClipData is non-null here.
        if (items[1].length == 1) {
            intent.setData(items[1][0].getUri());
        } else if (items[1].length > 1) {

            ClipData clipData = new ClipData(intent.getClipData().getDescription(), items[1][0]);
            intent.setClipData(clipData);
            for (int i = 1; i < items[1].length; i++) {
                intent.getClipData().addItem(items[1][i]);
            }
        }
        // Marked as sent before delivery so later calls with the same array return at the first
        // check.
        sentItems = items;
        hideCompressDialog();
        // Delivered on the UI thread, because the caller may be a worker thread.
        runOnUiThread(() -> webView.onActivityResult(requestCode, resultCode, intent));
    }

    /**
     * True when any ClipData item, or else the single data URI, is media according to
     * FileUtils.isMediaUri. Null URIs are skipped, and an intent with neither gives false.
     */
    public final boolean isIntentContainsMedia(Intent intent) {
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                if (uri != null) {
                    if (FileUtils.isMediaUri(this, uri))
                        return true;
                }
            }
        } else if (intent.getData() != null) {
            return FileUtils.isMediaUri(this, intent.getData());
        }
        return false;
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        isSearchingForTokenExpiration = false;
        if (numberOfMatches > 0) {
            logout();
        }
    }


    /**
     * Deletes the WebViewVideoCache folder under the cache directory on a background thread. It
     * deletes the files inside each entry, then the entry, then the folder, and ignores errors.
     * While an earlier pass is still running, it returns at once and clearingThread keeps pointing
     * at that pass.
     */
    public final void clearCompressedVideosDirectory() {
        if (isRemovingCacheDirectory) {
            return;
        }
        isRemovingCacheDirectory = true;
        clearingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheDir = new File(getCacheDir() + "/WebViewVideoCache/");
                if (cacheDir.exists()) {
                    try {
                        File[] entries = cacheDir.listFiles();
                        if (entries != null) {
                            for (File entry : entries) {
                                File[] children = entry.listFiles();
                                if (children != null) {
                                    for (File child : children) {
                                        child.delete();
                                    }
                                }
                                entry.delete();
                            }
                        }
                        cacheDir.delete();
                    } catch (Exception e) {
                    }
                }
                // Reset from the worker thread so the next call can start a new pass.
                isRemovingCacheDirectory = false;
            }
        });
        clearingThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for every result, including those passed straight through below.
        clearCompressedVideosDirectory();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requestCode == AdvancedWebView.REQUEST_CODE_FILE_PICKER && resultCode == Activity.RESULT_OK) {
            if (isIntentContainsMedia(intent)) {

                // Without read permission, the intent is kept and the permission requested.
                // onRequestPermissionsResult matches the same request code and calls back into
                // this method with the kept intent.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    intentPermissionBuffer = intent;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 62415);
                    return;
                }
                // The folder is emptied before new compressions write to it.
                try {
                    clearingThread.join();
                } catch (InterruptedException ignored) {
                }
                // Resets all shared compression state for this pick. The new items array also
                // makes the sentItems check treat the pick as not yet sent.
                intentPermissionBuffer = null;
                items = null;
                progressMap = new HashMap<>();
                isCanceled = false;
                totalImageCount = 0;
                completedImageCount = 0;
                // Non-media and null-URI items are copied straight to items[1] as ready, while
                // media items leave their slot null for compression to fill. For example, a photo,
                // a PDF and a video give items[1] = {null, pdf, null}.
                if (intent.getClipData() != null) {
                    items = new ClipData.Item[2][intent.getClipData().getItemCount()];
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        Uri uri = intent.getClipData().getItemAt(i).getUri();
                        if (uri != null && FileUtils.isMediaUri(this, uri)) {
                            items[0][i] = new ClipData.Item(uri);
                        } else {
                            items[0][i] = new ClipData.Item(uri);
                            items[1][i] = items[0][i];
                        }
                    }
                } else if (intent.getData() != null) {
                    // A lone data URI is known to be media here, because isIntentContainsMedia
                    // passed.
                    items = new ClipData.Item[2][1];
                    items[0][0] = new ClipData.Item(intent.getData());
                }
                if (items != null && items.length != 0) {
                    // Only null slots are compressed. When a path below finishes, it fills
                    // items[1][j] and calls sendResultIfPossible.
                    for (int j = 0; j < items[1].length; j++) {
                        ClipData.Item item = items[0][j];
                        if (items[1][j] == null) {
                            String fileName = FileUtils.getFileNameFromUri(this, item.getUri());
                            // Output goes to WebViewVideoCache under the cache directory, using
                            // the source file name. A leftover file with that name is deleted
                            // first.
                            String compressPath = getCacheDir() + "/WebViewVideoCache/";
                            File destDirectory = new File(compressPath);
                            if (!destDirectory.exists()) {
                                if (!destDirectory.mkdirs()) {
                                    // If the folder cannot be created, this item is not
                                    // compressed.
                                    continue;
                                }
                            }
                            File destFile = new File(destDirectory, fileName);
                            if (destFile.exists()) {
                                destFile.delete();
                            }
                            String path = ir.brabetix.madyar.WebServices.FileUtils.getPath(this, item.getUri());
                            String destinationPath = destFile.getAbsolutePath();
                            // Size in whole megabytes by integer division, used to choose the
                            // video quality. For example, 52,428,799 bytes is 49 MB and 52,428,800
                            // bytes is 50 MB.
                            int sizeInMb = path == null ? 0 : (int) (new File(path).length() / (1024L * 1024));
                            // A final copy of j for the callbacks and thread below.
                            final int index = j;
                            // When no file path can be resolved, the original URI is passed
                            // through unchanged.
                            if (path == null) {
                                items[1][j] = items[0][j];
                                sendResultIfPossible(requestCode, resultCode, intent, items);
                            } else {
                                if (FileUtils.isImageUri(this, item.getUri())) {
                                    updateCompressDialog();
                                    totalImageCount++;
                                    // Each image compresses on its own thread with the Compressor
                                    // library. On any exception, the original item is used so the
                                    // pick can still complete.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // If cancelled before starting, the original item is
                                                // delivered and the counters are left as they are.
                                                if (isCanceled) {
                                                    items[1][index] = item;
                                                    sendResultIfPossible(requestCode, resultCode, intent, items);
                                                    return;
                                                }
                                                File compressedImageFile = new Compressor(WebViewBaseActivity.this)
                                                        .setDestinationDirectoryPath(destinationPath)
                                                        .compressToFile(new File(path));
                                                Uri compressedUri = Uri.fromFile(compressedImageFile);
                                                items[1][index] = new ClipData.Item(compressedUri);
                                            } catch (Exception e) {
                                                items[1][index] = item;
                                            }
                                            // Incremented under the activity lock, which
                                            // sendResultIfPossible also holds, because several
                                            // image threads finish concurrently.
                                            synchronized (WebViewBaseActivity.this) {
                                                completedImageCount++;
                                            }
                                            updateCompressDialog();
                                            sendResultIfPossible(requestCode, resultCode, intent, items);
                                        }
                                    }).start();
                                } else {
                                    Log.e("ImageCompression", "File wasn't image : " + j);
                                    // Videos go through VideoCompressor: HIGH quality under 50 MB
                                    // and MEDIUM from 50 MB. The callbacks fill the slot with the
                                    // compressed file, or with the original after a failure or a
                                    // cancel.
                                    VideoCompressor.start(path,
                                            destinationPath,
                                            new CompressionListener() {
                                                @Override
                                                public void onStart() {
                                                    Log.e("CompressionTag", "start compressing");
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    // Once isCanceled is set, success and failure are
                                                    // ignored and onCancelled is what fills the slot.
                                                    if (!isCanceled) {
                                                        Uri compressedUri = Uri.fromFile(destFile);
                                                        items[1][index] = new ClipData.Item(compressedUri);
                                                        sendResultIfPossible(requestCode, resultCode, intent, items);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String failureMessage) {
                                                    if (!isCanceled) {
                                                        items[1][index] = items[0][index];
                                                        sendResultIfPossible(requestCode, resultCode, intent, items);
                                                    }
                                                }

                                                @Override
                                                public void onProgress(float percent) {
                                                    if (!isCanceled) {
                                                        // progressMap is changed only on the UI thread,
                                                        // where updateCompressDialog also reads it.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressMap.put(index, percent);
                                                                updateCompressDialog();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onCancelled() {
                                                    // Skipped once the activity is destroyed. onDestroy
                                                    // also cancels the compressor.
                                                    if (isDestroyed) {
                                                        return;
                                                    }
                                                    items[1][index] = items[0][index];
                                                    sendResultIfPossible(requestCode, resultCode, intent, items);
                                                }
                                            },
                                            sizeInMb < 50 ? VideoQuality.HIGH : VideoQuality.MEDIUM,
                                            true,
                                            false
                                    );
                                }
                            }
                        }

                    }
                    // the result is delivered by sendResultIfPossible once every item is ready
                    return;
                }
            }
        }
        // Results other than a successful media pick reach the web view unchanged, including
        // cancelled pickers and results on versions before API 21.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionView.onPermissionResult();
        if (requestCode == 62415) {
            if (grantResults[0] == 0) {
                if (intentPermissionBuffer != null) {
                    onActivityResult(AdvancedWebView.REQUEST_CODE_FILE_PICKER, Activity.RESULT_OK, intentPermissionBuffer);
                    return;
                }
            }
            webView.onActivityResult(AdvancedWebView.REQUEST_CODE_FILE_PICKER, Activity.RESULT_OK, intentPermissionBuffer);
            intentPermissionBuffer = null;
        }
    }


    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == 62415) {
            if (intentPermissionBuffer != null) {
                webView.onActivityResult(AdvancedWebView.REQUEST_CODE_FILE_PICKER, Activity.RESULT_OK, intentPermissionBuffer);
                intentPermissionBuffer = null;
            }
        }
    }

    /**
     * Shows the permission view with the types of the first getRequiredPermissions key that url
     * contains, or hides it when none matches. For example, a key "Camera" matches a URL
     * containing "/Camera/Take". When several keys match, HashMap order decides which one wins.
     * The default empty map always hides the view.
     */
    public final void checkForRequestedPermissions(String url) {
        HashMap<String, PermissionView.Type[]> requiredPermissions = getRequiredPermissions();
        for (String urlPart : requiredPermissions.keySet()) {
            if (url.contains(urlPart)) {
                permissionView.show(requiredPermissions.get(urlPart));
                return;
            }
        }
        permissionView.hide();
    }

    /**
     * Hook mapping URL fragments to the permission types the view should show for them.
     */
    public HashMap<String, PermissionView.Type[]> getRequiredPermissions() {
        return new HashMap<>();
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoCompressor.cancel();
        webView.onDestroy();
        clearCompressedVideosDirectory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * The AdvancedWebView listener callbacks below are left empty. Page loads are tracked by the
     * inner WebViewClient, and only onPageError acts here.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        logoutIfNeeded(errorCode);
        failedToLoadData(lastUrlToLoad + "\n\n" + description);
    }

    /**
     * Hook for subclasses. It is used for every back press that ends this page.
     */
    public void finishWebActivity() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (hasError) {
                finishWebActivity();
            } else if (webView.canGoBack() || fullscreenView != null) {
                checkForRequestedPermissions(webView.getOriginalUrl());
                onWebViewGoBack();
            } else {
                finishWebActivity();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Routes navigation by markers in the URL and turns load errors into the failure panel.
     * baseShouldOverrideUrlLoading is the subclass hook for URLs that no marker handles.
     */
    public class WebViewClient extends android.webkit.WebViewClient {


        /**
         * Return true to stop the WebView loading the URL. The default lets it load.
         */
        public boolean baseShouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // After destroy, or for a null URL, the WebView loads normally without any checks.
            if (hasDestroyed()) {
                return false;
            }
            if (url == null) {
                return false;
            }
            // Recorded before the other checks, so retry and error messages use this URL even when
            // it is blocked or handed off.
            lastUrlToLoad = url;
            // Starts a text search on the current page. onFindResultReceived logs out on a match.
            view.findAllAsync("405 - HTTP");
            // When offline, the failure panel shows a connection message and the load is blocked.
            if (!InternetConnectionCheck.isOnline(WebViewBaseActivity.this)) {
                failedToLoadData(getString(R.string.problemInConnection));
                return true;
            }
            // Markers are checked in this order, and the first match wins. For example, a URL with
            // both target=browser and target=download opens in the browser. Only the download
            // marker is matched regardless of case.
            if (url.contains("target=browser")) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.contains("target=chrome")) {
                ExternalUtils.openWithChrome(WebViewBaseActivity.this, url, true);
                return true;
            } else if (url.contains("target=about")) {
                startActivity(new Intent(WebViewBaseActivity.this, AboutAppWebActivity.class));
                return true;
            } else if (url.contains("target=update")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens a fixed path under the base URL in an external app instead of the URL that
                // was clicked.
                i.setData(Uri.parse(APIHelper.getBaseUrl() + "android/exampleschool"));
                startActivity(i);
                return true;
            } else if (url.contains("/Students/SHome")) {
                // The student home URL is not loaded here. onBackPressed is called instead.
                onBackPressed();
                return true;
            } else if (url.toLowerCase().contains("target=download")) {
                // With write permission, the value Download.Start returns decides whether the
                // WebView also loads the URL. Without it, the permission is requested under code
                // 300 and the URL is not loaded.
                if (EasyPermissions.hasPermissions(WebViewBaseActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return Download.Start(url, (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE), getApplicationContext());
                } else {
                    EasyPermissions.requestPermissions(WebViewBaseActivity.this, getString(R.string.needingPersmission), 300, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return true;
                }
            }
            // URLs without a marker update the permission view and then go to the subclass hook.
            checkForRequestedPermissions(url);
            return baseShouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs when a page finishes loading, including after an error.
            super.onPageFinished(view, url);
            if (hasDestroyed()) {
                return;
            }
            // an expired token shows a "405 - HTTP" page; onFindResultReceived logs out if it is found
            isSearchingForTokenExpiration = true;
            view.findAllAsync("405 - HTTP");
            // The spinner from onCreate or retry is dismissed here. A failure panel raised during
            // this load stays visible, because hasError is still set.
            progressDialog.dismiss();
            if (!hasError) {
                failedContainerLL.setVisibility(View.GONE);
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            logoutIfNeeded(errorCode);
            failedToLoadData(failingUrl + "\n\n" + description);
        }

        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                logoutIfNeeded(errorResponse.getStatusCode());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                failedToLoadData(lastUrlToLoad + "\n\n" + errorResponse.getReasonPhrase());
            } else {
                failedToLoadData(lastUrlToLoad);
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the load, and the SSL error text is shown in the
            // panel.
            super.onReceivedSslError(view, handler, error);
            failedToLoadData(lastUrlToLoad + "\n\n" + error.toString());
        }


        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                failedToLoadData(lastUrlToLoad + "\n\n" + error.getDescription());
            } else {
                failedToLoadData(lastUrlToLoad);
            }
        }

    }


    /**
     * True when there is no user. When USER is null, the log line throws, so the catch returns
     * true. Any other exception there also returns true.
     */
    public final boolean StartAgain() {
        try {
            Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
            return StartActivity.USER == null;
        } catch (Exception e) {
            Log.e("CustomError", "UserID : " + 0);
            return true;
        }
    }

    /**
     * Only 405 is treated as an expired session. Returns whether logout was called.
     */
    public final boolean logoutIfNeeded(int errorCode) {
        if (errorCode == 405) {
            logout();
            return true;
        }
        return false;
    }

    /**
     * Shows the failure panel with the given text and sets hasError. The panel is hidden again
     * only when a page finishes after retryLoadingData has cleared the flag.
     */
    public final void failedToLoadData(String text) {
        hasError = true;
        failedContainerLL.setVisibility(View.VISIBLE);
        failedDescriptionTV.setText(text);
    }

    /**
     * Reloads the last requested URL with the spinner. hasError is cleared so the next
     * onPageFinished can hide the panel.
     */
    public final void retryLoadingData() {
        progressDialog.show();
        webView.loadUrl(lastUrlToLoad);
        hasError = false;
    }

    /**
     * A subclass layout must contain every id bound above.
     */
    public int getLayoutId() {
        return R.layout.activity_advance_webview;
    }

    /**
     * Path and query appended to getBaseUrl before the Token parameter is added.
     */
    public abstract String getUrl();


}
