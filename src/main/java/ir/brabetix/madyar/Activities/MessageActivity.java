/*
 * Shows the signed-in user's conversation list and, when the user may send messages, lets them
 * pick a recipient from a spinner that opens ChatActivity. onCreate first checks StartAgain and
 * hands over to StartActivity when there is no usable user. Otherwise it loads the personnel list
 * into the spinner and the conversations into the RecyclerView, both through asynchronous API
 * calls. Static fields personnels and contact carry the loaded list and the chosen recipient, and
 * getContact exposes the recipient. While the screen is resumed, a local broadcast receiver turns
 * push broadcasts into system notifications; it is registered in onResume and removed in onPause.
 */
package ir.brabetix.madyar.Activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.brabetix.madyar.Adapters.ConversationListAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Message;
import ir.brabetix.madyar.Entities.Personnel;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;
import ir.brabetix.madyar.WebServices.NotificationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;

public class MessageActivity extends BaseActivity {
    /**
     * Replaced wholesale by each successful personnel response. Spinner position i maps to
     * personnels.get(i), so this list and the spinner adapter must stay in the same order.
     */
    public static List<Personnel> personnels = new ArrayList<>();
    public static List<Message> conversations = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    /**
     * The recipient picked in the spinner, read back through getContact. Until a pick is made it
     * holds an empty Personnel, and being static it outlives this activity instance.
     */
    public static Personnel contact = new Personnel();
    public Spinner role_spinner;
    public RecyclerView conversations_lv;
    /**
     * Guard flag for the spinner listener: while it is false, the next selection event is
     * swallowed and the flag is set to true, so only later picks open the chat.
     */
    public static boolean selectContact;
    public Button sendMessage_btn;
    public RelativeLayout relativeLayout;
    public BroadcastReceiver mRegistrationBroadcastReceiver;
    public ConversationListAdapter conversationListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // StartAgain reports true when StartActivity.USER is missing or unreadable. In that case
        // no layout is set and the screen hands over to StartActivity.
        if (StartAgain()){
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(MessageActivity.this, StartActivity.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.activity_message);
            role_spinner = findViewById(R.id.role_spinner_id);
            conversations_lv = findViewById(R.id.conversations_lv_id);
            conversations_lv.setLayoutManager(new LinearLayoutManager(MessageActivity.this));

            selectContact = false; // skip the first selection the spinner fires when its data is set
            relativeLayout = findViewById(R.id.message_mainLayout_id);

            sendMessage_btn = findViewById(R.id.sendMessage_btn_id);
            // The button has no list of its own; it opens the spinner's drop-down, and picking an
            // entry there triggers the selection listener below.
            sendMessage_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    role_spinner.performClick();

                }
            });

            // Records the user's current message counter under "Messages" in the "notification"
            // preferences when the screen opens. onBackPressed later overwrites it with a fresh
            // value from the server.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Messages", StartActivity.USER.getMessageCounter()); // Storing integer
            editor.apply();

            // Users without send permission never load the personnel list, so the spinner stays
            // empty and its button is hidden. The conversation list below loads for everyone.
            if (StartActivity.USER.isSendMessage()) // محدودیت ارسال پیام
                getPersonnelList();
            else
                sendMessage_btn.setVisibility(View.INVISIBLE);
         getConversationList();

            role_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The first event comes from getPersonnelList selecting the blank trailing
                    // entry; it only arms the flag and opens nothing.
                    if (!selectContact) {
                        selectContact = true;
                        return;
                    }


                    // Position maps straight into personnels because the adapter lists names in
                    // the same order. Example: names A, B, C plus the blank at 3; picking B gives
                    // position 1 and contact = personnels.get(1).
                    contact = personnels.get(position);

                    Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
                    startActivity(intent);
                    // This screen is finished, so it is not left under ChatActivity on the back
                    // stack.
                    finish();

                    selectContact = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Handles the two local broadcast actions registered in onResume.
            // "registrationComplete" subscribes to the Firebase topic "global", and
            // "pushNotification" builds a notification from the Message and Title extras.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // checking for type intent filter
                    if (intent.getAction().equals("registrationComplete")) {
                        // registration done, now subscribe to `global` topic to receive app wide notifications
                        FirebaseMessaging.getInstance().subscribeToTopic("global");

                    } else if (intent.getAction().equals("pushNotification")) {
                        // new push notification is received


                        String message = intent.getStringExtra("Message");
                        String title = intent.getStringExtra("Title");

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(MessageActivity.this)
                                        .setSmallIcon(R.drawable.ic_stat_icon)
                                        .setContentText(message) // the message to display.
                                        .setContentTitle(title) // the title of the notification
                                        ;

                        Intent notificationIntent;
                        // The title is matched by exact text. That title sends the tap back to
                        // this screen; any other title goes to MainActivity. A broadcast without a
                        // Title extra leaves title null and throws here.
                        if (title.equals("پیام جدید")) {
                            notificationIntent = new Intent(MessageActivity.this, MessageActivity.class);

                        } else {
                            notificationIntent = new Intent(MessageActivity.this, MainActivity.class);

                        }


                        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching
                        // PendingIntent and replaces its extras, rather than creating a new one.
                        PendingIntent pendingIntent = PendingIntent.getActivity(MessageActivity.this, 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pendingIntent);
                        NotificationManager mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The notification id is always 0, so each new push replaces the one
                        // already shown instead of stacking.
                        mNotificationManager.notify(0, mBuilder.build());
                    }
                }
            };
        }
    }


    /**
     * Returns the static recipient set by the spinner listener; callers see an empty Personnel
     * until a pick is made.
     */
    public static Personnel getContact() {
        return contact;
    }

    /**
     * Shows a loading dialog, then asynchronously fetches the people this user can message and
     * fills the spinner. Both the success and the failure callback hide the dialog.
     */
    public final void getPersonnelList() { // get admin , boss list
        showDialog("", getString(R.string.loading), true);
        APIHelper.getMadyarApi().getPersonnel(StartActivity.USER.getUserID())
                .enqueue(new APICallback<List<Personnel>, MessageActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(List<Personnel> personnelList) {

                        personnels = personnelList;
                        List<String> spinnerArray = new ArrayList<>();
                        // A null body leaves the spinner without an adapter, but the dialog is
                        // still hidden below.
                        if (personnels != null) {

                            for (int i = 0; personnels.size() > i; i++) {
                                spinnerArray.add(personnels.get(i).getFullName());
                            }

                            // The blank entry sits after the last name, at index
                            // personnels.size(). Selecting it below leaves the spinner showing
                            // nothing until the user picks a name.
                            spinnerArray.add("");
                            adapter = new ArrayAdapter<>(MessageActivity.this, R.layout.item_spinner, spinnerArray);

                            adapter.setDropDownViewResource(R.layout.item_spinner);
                            role_spinner.setAdapter(adapter);
                            // This selection made in code fires onItemSelected once, and the
                            // selectContact guard swallows that event. With 3 people, the blank is
                            // at index 3.
                            role_spinner.setSelection(personnels.size());
                        }
                        hideDialog();

                    }

                    @Override
                    public void onFailure(Call<List<Personnel>> call, Throwable t) {
                        super.onFailure(call, t);
                        hideDialog();
                    }
                });
    }

    /**
     * Fetches this user's conversations and shows them in the RecyclerView, relabelling attachment
     * messages before display.
     */
    public final void getConversationList() {
        int cacheSize = 5 * 1024 * 1024; // 5 MiB
        Cache cache = new Cache(getCacheDir(), cacheSize);
        OkHttpClient okHttpClient;
        okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                            if (InternetConnectionCheck.justCheckIsOnline(MessageActivity.this))
                                // 5 seconds
                                request = request.newBuilder()
                                        .addHeader("Cache-Control", "public, max-age=" + 5)
                                        .build();
                            else
                                // 1 week
                                request = request.newBuilder()
                                        .addHeader("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7)
                                        .build();

                        return chain.proceed(request);
                    }
                })
                .build();

        APIHelper.getMadyarApi().getConversationsList(StartActivity.USER.getUserID())
                .enqueue(new APICallback<List<Message>, MessageActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(final List<Message> messages) {


                        // A message containing "/uploads/" in any letter case counts as an
                        // attachment: one ending in .jpg or .jpeg gets the image label, anything
                        // else the file label. Example: ".../UPLOADS/a.JPG" lower-cases to end in
                        // ".jpg" and gets the image label.
                        for (int i=0;i<messages.size();i++)
                        {
                            if (messages.get(i).Message.toLowerCase().contains("/uploads/"))
                            {
                                if (messages.get(i).Message.toLowerCase().endsWith(".jpg") || messages.get(i).Message.toLowerCase().endsWith(".jpeg"))
                                    messages.get(i).setMessage("\uD83D\uDCF7 تصویر");
                                else
                                    messages.get(i).setMessage("\uD83D\uDCCE فایل");
                            }
                        }

                        // A first item with id -1 means there are no conversations; then no
                        // adapter is attached and the list stays empty.
                        if (messages.get(0).getId() != -1) {
                            conversationListAdapter = new ConversationListAdapter(messages, MessageActivity.this);
                            conversations_lv.setAdapter(conversationListAdapter);
                            conversationListAdapter.notifyDataSetChanged();


                        }
                    }
                });
    }

    @Override
    public void onResume() {
        Log.e("CustomError", "OnResume");
        super.onResume();

        // Repeats the onCreate user check each time the screen comes back to the foreground.
        if (StartAgain()){
            Log.e("CustomError", "" + StartAgain());
            Intent intent = new Intent(MessageActivity.this, StartActivity.class);
            startActivity(intent);
            finish();
        }
        // One receiver is registered for both actions. Any exception during registration is
        // swallowed, and the screen then continues without push handling.
        try {
            // listen for push notifications and clear the ones already shown
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("pushNotification"));
            NotificationUtils.clearNotifications(getApplicationContext());

        } catch (Exception e) {

        }

    }
    /**
     * Asks the server for the user's counters and, when a user is returned, stores its message
     * counter under the same "Messages" key that onCreate wrote. A null user changes nothing.
     */
    public void getNotificationsCounter(){
        APIHelper.getMadyarApi().getNotification(StartActivity.USER.getUserID())
                .enqueue(new APICallback<User, MessageActivity>(this) {
                    @Override
                    public void onSuccessfulResponse(User user) {
                        if (user != null){


                            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("notification", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("Messages", user.getMessageCounter()); // Storing integer
                            editor.apply();


                        }


                    }
                });
    }
    /**
     * A single unregister call drops the receiver for both filters added in onResume, so pushes
     * become notifications only while this screen is in the foreground.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Starts the counter refresh without waiting for its answer, then opens MainActivity and
     * finishes, instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        getNotificationsCounter();
        Intent intent = new Intent(MessageActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when there is no usable user. The log line reads the user id first, so a null
     * StartActivity.USER throws there and the catch returns true; any exception from getUserID
     * also gives true, and only a readable user gives false.
     */
    public final boolean StartAgain() {

            try {
                Log.e("CustomError", "UserID" + StartActivity.USER.getUserID());
                if (StartActivity.USER == null)
                    return true;
                return false;
            } catch (Exception ex) {
                Log.e("CustomError", "UserID : 0");
                return true;
            }

    }


}
