/*
 * Builds and posts a notification from a title, a message, a timestamp and the Intent to open on
 * tap, optionally with a picture downloaded from a URL. An instance holds only the Context it
 * posts with. The foreground check and the clearing of notifications are static.
 */
package ir.brabetix.madyar.WebServices;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import ir.brabetix.madyar.R;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Posts push notifications below Android 8 (MyFirebaseMessagingService posts on its own channel
 * from Android 8 on), plays the notification sound and tells whether the app is in the foreground.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "Madyar_Channel_ID";
    /**
     * One id is used for every notification, so a new message replaces the one still shown instead
     * of stacking. clearNotifications removes it together with any others of the app.
     */
    private static final int NOTIFICATION_ID = 100;

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    /**
     * imageUrl, when given and readable, is shown as the big picture of the notification.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // Request code 0 is reused on every call. FLAG_UPDATE_CURRENT makes the existing
        // PendingIntent take the new intent's extras, so the shown notification opens with the
        // latest data.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setWhen gets the parsed timestamp, or the current time when the timestamp is missing or
        // in another form.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(getTimeMilliSec(timeStamp))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The picture is fetched on the calling thread before posting. An empty or unreadable URL
        // falls back to the big-text style with the full message.
        Bitmap bitmap = imageUrl == null || imageUrl.isEmpty() ? null : getBitmapFromURL(imageUrl);
        if (bitmap != null)
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
        else
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void playNotificationSound() {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True unless one of the app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No process list at all counts as being in the background.
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null && Arrays.asList(process.pkgList).contains(context.getPackageName()))
                return false;
        }
        return true;
    }

    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private static Bitmap getBitmapFromURL(String url) {
        // Any failure gives null and so the text style: a malformed URL, a failed connection, or
        // data that decodeStream cannot decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as epoch ms; anything else gives the current time.
     */
    private static long getTimeMilliSec(String timeStamp) {
        try {
            // A null timestamp also makes parse throw, so it falls back to the current time as
            // well. Locale.US keeps the digits parsing the same whatever the device locale is.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
