package ir.brabetix.madyar.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Small helpers that hand work to the system: clipboard, screen size and the browser.
 */
public class ExternalUtils {

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Screen width in pixels.
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Opens url in Chrome; when Chrome is not installed and fallbackToDefault is true, any
     * browser opens it instead.
     */
    public static void openWithChrome(Activity activity, String url, boolean fallbackToDefault) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.chrome");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (fallbackToDefault) {
                intent.setPackage(null);
                activity.startActivity(intent);
            }
        }
    }
}
