/*
 * Connects the layout's title, web view and failure views to fields of a WebViewBaseActivity and
 * routes taps on the retry button to its onRetry method; unbind reverses both.
 */
package ir.brabetix.madyar.Activities.WebView;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import im.delight.android.webview.AdvancedWebView;

import ir.brabetix.madyar.R;

public class WebViewBaseActivity_ViewBinding implements Unbinder {
    public WebViewBaseActivity target;

    /**
     * Holds the retry button so that unbind can detach the click listener set on it.
     */
    public View view7f090081;

    public WebViewBaseActivity_ViewBinding(final WebViewBaseActivity target, View source) {
        this.target = target;

        View view;
        target.titleTV = Utils.findRequiredViewAsType(source, R.id.baseWebView_title_tv, "field 'titleTV'", TextView.class);
        target.webView = Utils.findRequiredViewAsType(source, R.id.baseWebView_webView_adw, "field 'webView'", AdvancedWebView.class);
        target.failedContainerLL = Utils.findRequiredViewAsType(source, R.id.baseWebView_failed_container_ll, "field 'failedContainerLL'", LinearLayout.class);
        target.failedDescriptionTV = Utils.findRequiredViewAsType(source, R.id.baseWebView_failed_description_tv, "field 'failedDescriptionTV'", TextView.class);
        view = Utils.findRequiredView(source, R.id.baseWebView_failed_retry_btn, "method 'onRetry'");
        view7f090081 = view;
        // The debouncing listener filters out repeated taps before it calls onRetry on the bound
        // activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onRetry();
            }
        });
    }

    @Override
    public void unbind() {
        WebViewBaseActivity target = this.target;
        // A second unbind finds target already null and returns, so the views and the listener are
        // cleared only once.
        if (target == null) {
            return;
        }
        this.target = null;

        target.titleTV = null;
        target.webView = null;
        target.failedContainerLL = null;
        target.failedDescriptionTV = null;

        view7f090081.setOnClickListener(null);
        view7f090081 = null;
    }
}
