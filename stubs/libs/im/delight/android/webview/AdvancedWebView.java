// Stand-in for Android-AdvancedWebView (im.delight.android.webview): a WebView with JavaScript and
// DOM storage on that reports page events to a Listener, keeps the clients the app sets behind its
// own (passing on the callbacks the app's clients override), and opens the system file chooser
// (request code 51426) for <input type="file">.
package im.delight.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The three internal clients installed in init are the ones WebView calls; the overridden setters
 * only store the app's clients, so the internal ones stay in place and pass chosen callbacks on to
 * the app's client, or to a plain default one when none is set. A file chooser request keeps the
 * page's callback in fileUploadCallback until onActivityResult answers it.
 */
public class AdvancedWebView extends WebView {

    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    private static final WebViewClient DEFAULT_WEB_VIEW_CLIENT = new WebViewClient();
    private static final WebChromeClient DEFAULT_CHROME_CLIENT = new WebChromeClient();

    protected Activity activity;
    protected Listener listener;
    protected WebViewClient customWebViewClient;
    protected WebChromeClient customWebChromeClient;
    protected DownloadListener customDownloadListener;
    protected ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        if (isInEditMode()) {
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        super.setWebViewClient(new InternalWebViewClient());
        super.setWebChromeClient(new InternalChromeClient());
        super.setDownloadListener(new InternalDownloadListener());
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        customDownloadListener = downloadListener;
    }

    /**
     * Hands the files picked for request 51426 to the page; null when nothing was picked. A call
     * from another thread is passed on to the main thread, where the page's callback runs.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onActivityResult(requestCode, resultCode, intent));
            return;
        }
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (intent.getDataString() != null) {
                result = new Uri[]{Uri.parse(intent.getDataString())};
            } else if (intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            }
        }
        ValueCallback<Uri[]> callback = fileUploadCallback;
        fileUploadCallback = null;
        callback.onReceiveValue(result);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimers();
    }

    @Override
    public void onPause() {
        pauseTimers();
        super.onPause();
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    private WebViewClient webViewClient() {
        return customWebViewClient != null ? customWebViewClient : DEFAULT_WEB_VIEW_CLIENT;
    }

    private WebChromeClient chromeClient() {
        return customWebChromeClient != null ? customWebChromeClient : DEFAULT_CHROME_CLIENT;
    }

    private class InternalWebViewClient extends WebViewClient {

        /**
         * This forwards only to the app's client, unlike the library, which first checks the URL
         * against its permitted hostnames and reports a blocked one through onExternalPageRequest;
         * nothing in this stub ever calls onExternalPageRequest.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return webViewClient().shouldOverrideUrlLoading(view, url);
        }

        /**
         * Only the Listener hears a page start here; the app's own client's onPageStarted is never
         * called, unlike the library, which passes it on to the client set through
         * setWebViewClient.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) {
                listener.onPageStarted(url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webViewClient().onPageFinished(view, url);
            if (listener != null) {
                listener.onPageFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webViewClient().onReceivedError(view, errorCode, description, failingUrl);
            if (listener != null) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            webViewClient().onReceivedError(view, request, error);
            if (listener != null && request.isForMainFrame()) {
                listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            webViewClient().onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            webViewClient().onReceivedSslError(view, handler, error);
        }
    }

    private class InternalChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
            }
            fileUploadCallback = filePathCallback;
            if (activity == null) {
                fileUploadCallback = null;
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_FILE_PICKER);
            } catch (ActivityNotFoundException e) {
                fileUploadCallback = null;
                return false;
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            chromeClient().onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            chromeClient().onHideCustomView();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            chromeClient().onPermissionRequest(request);
        }
    }

    private class InternalDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            if (customDownloadListener != null) {
                customDownloadListener.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
            }
            if (listener != null) {
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent);
            }
        }
    }
}
