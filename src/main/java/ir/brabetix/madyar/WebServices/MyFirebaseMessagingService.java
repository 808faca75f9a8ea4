/*
 * Receives Firebase Cloud Messaging pushes and turns them into in-app broadcasts or system
 * notifications, and it keeps the device's messaging token registered. onMessageReceived passes a
 * notification payload to handleNotification, which acts only while the app is in the foreground.
 * A data payload goes to handleDataMessage: on Android O and later it always posts a notification
 * on its own channel, and on older versions it either broadcasts pushNotification with a sound or
 * hands off to NotificationUtils for the tray. onNewToken saves the token, sends it to the server
 * for a logged-in StartActivity.USER and broadcasts registrationComplete. The static FireBaseKind
 * carries the last Kind seen across messages.
 */
package ir.brabetix.madyar.WebServices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    public NotificationUtils notificationUtils;
    public static String FireBaseKind;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            // The two payload checks are independent, so a message that carries both a
            // notification and data runs both handlers.
            handleNotification(remoteMessage.getNotification().getBody(),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getData());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // The JSON is built from the data map's string form. Any error in parsing or
                // handling is caught below and only logged, so that message produces no
                // notification.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    public final void handleNotification(String message, String title, Map<String,String> DataBody) {
        // When isAppIsInBackground reports the background, this method does nothing.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("Message", message);
            pushNotification.putExtra("Title", title);
            // Kind comes from the data map. If the key is absent, get returns null and the extra
            // is null.
            pushNotification.putExtra("Kind", DataBody.get("Kind"));

            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
            notificationUtils.playNotificationSound();
        }

    }

    public final void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            // data and payload are required: getJSONObject throws if either is missing, which
            // skips all notification work and lands in the JSONException catch. The other fields
            // are optional and default to an empty string, or to false for is_background.
            JSONObject data = json.getJSONObject("data");

            String title = (!data.isNull("title")) ? data.getString("title") : "";
            String message = (!data.isNull("Message")) ? data.getString("Message") : "";
            boolean isBackground = !data.isNull("is_background") && data.getBoolean("is_background");
            String imageUrl = (!data.isNull("image")) ? data.getString("image") : "";
            String timestamp = (!data.isNull("timestamp")) ? data.getString("timestamp") : "";
            // This is assigned only when Kind is present. For example, a message with Kind A
            // followed by one without Kind still reports A for the second message.
            if (!data.isNull("Kind")) FireBaseKind = data.getString("Kind");
            JSONObject payload = data.getJSONObject("payload");

            Log.e(TAG, "title: " + title);
            Log.e(TAG, "Message: " + message);
            Log.e(TAG, "isBackground: " + isBackground);
            Log.e(TAG, "payload: " + payload.toString());
            Log.e(TAG, "imageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timestamp);
            Log.e(TAG, "Kind: " + FireBaseKind);


            // From O onward no foreground check is made here, so every data message posts a system
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "Madyar_Channel_ID";
                String NOTIFICATION_CHANNEL_NAME = "Madyar_Channel_Name";
                String NOTIFICATION_CHANNEL_DESCRIPTION = "Madyar_Channel_Description";

                // Creating a channel whose ID already exists reuses it rather than adding a
                // duplicate, so repeating this on each message is allowed.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                notificationChannel.setShowBadge(true);

                Intent intent = new Intent(this, StartActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent for
                // StartActivity that each message refreshes. Newer Android releases require a
                // mutability flag such as FLAG_IMMUTABLE.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.logo);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
                // Because the notification ID is fixed, each new message replaces the previous
                // notification instead of stacking beside it.
                notificationManager.notify(5533, builder.build());
            } else {
                if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
                    // app is in foreground, broadcast the push message
                    Intent pushNotification = new Intent("pushNotification");
                    pushNotification.putExtra("Message", message);
                    pushNotification.putExtra("Title", title);
                    pushNotification.putExtra("Kind", FireBaseKind);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                    // play notification sound
                    NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
                    notificationUtils.playNotificationSound();
                } else {
                    // app is in background, show the notification in notification tray
                    Intent resultIntent = new Intent(this, StartActivity.class);
                    // check for image attachment
                    if (TextUtils.isEmpty(imageUrl)) {
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
                    } else {
                        // image is present, show notification with image
                        showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, resultIntent, imageUrl);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Showing notification with text only
     */
    public final void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        // NEW_TASK together with CLEAR_TASK makes a launch from this intent open StartActivity in
        // a fresh task, clearing any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    public final void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored before the server call, so it stays in preferences even when no user
        // is logged in and sending is skipped.
        storeRegIdInPref(token);

        sendRegistrationToServer(token);

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Sends the token only when a user object exists and reports logged in. Otherwise the token is
     * kept only in preferences.
     */
    public final void sendRegistrationToServer(String token) {
        // sending the token to server
        if (StartActivity.USER != null && StartActivity.USER.isLoginStatus()) {
            sendingTokenID(token);
            Log.e(TAG, "sendRegistrationToServer");}
    }

    public final void storeRegIdInPref(String token) {
        // The token is kept in the private ah_firebase preferences under regId. commit writes
        // synchronously.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        editor.commit();
    }

    public void sendingTokenID(String token) {
        // Requires StartActivity.USER to be non-null, which sendRegistrationToServer checks first.
        // The int user ID becomes a string by concatenation with an empty string, and enqueue
        // sends the request asynchronously.
        APIHelper.getMadyarApi().insertCode("" + StartActivity.USER.getUserID(), StartActivity.USER.getMobile(), token).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }
}
