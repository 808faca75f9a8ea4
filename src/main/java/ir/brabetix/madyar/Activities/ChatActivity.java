/*
 * Runs a chat screen with one contact. getMessage loads the conversation into the static messages
 * list, which MessageRecyclerAdapter renders. Text is sent through sendMessage; camera, gallery
 * and file picks and hold-to-record voice clips are sent through uploadFile. pollRunnable calls
 * getCounter every 15 seconds, and getCounter reloads the conversation when the user's message
 * counter rises or the delivered count is below the expected count. A message's index in messages
 * is the row that send, upload and progress callbacks update, and it also names the voice
 * recording file. contact must be set in onCreate before any cache path or request is built.
 */
package ir.brabetix.madyar.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.dewarder.holdinglibrary.HoldingButtonLayout;
import com.dewarder.holdinglibrary.HoldingButtonLayoutListener;

import ir.brabetix.madyar.Adapters.MessageRecyclerAdapter;
import ir.brabetix.madyar.Base.BaseActivity;
import ir.brabetix.madyar.Entities.Message;
import ir.brabetix.madyar.Entities.Personnel;
import ir.brabetix.madyar.Entities.User;
import ir.brabetix.madyar.R;
import ir.brabetix.madyar.WebServices.Base.APICallback;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.FileUtils;
import ir.brabetix.madyar.WebServices.InternetConnectionCheck;
import ir.brabetix.madyar.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;

/**
 * Also acts as the permission callback target for EasyPermissions and as the listener for the
 * holding record button, whose expand, collapse and offset events drive the voice recorder.
 */
public class ChatActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, HoldingButtonLayoutListener {

    /**
     * Formats elapsed recording time. onCreate sets the zone to UTC so that a Date built from a
     * millisecond difference shows only that difference, e.g. 65,300 ms gives "01:05.300". The
     * single "S" prints the full millisecond count, not tenths. Minutes wrap after 59.
     */
    public static final DateFormat mFormatter = new SimpleDateFormat("mm:ss.S");

    /**
     * Read from MessageActivity in onCreate. getChatCacheDir and every request that needs the
     * contact ID go through it.
     */
    public static Personnel contact;
    /**
     * Static, so it outlives any one activity instance. getMessage clears and refills it, while
     * sends and uploads append to it. The adapter keeps this same list, so rows appear after a
     * notify call.
     */
    public static List<Message> messages = new ArrayList<>();
    public RecyclerView mMessageRecycler;
    public Call<List<Message>> conversationCall;
    public MessageRecyclerAdapter mMessageAdapter = null;
    public EditText chatBox_ed;
    public ImageButton upload_btn, sendMsg_btn;
    public TextView contactName_tv;
    /**
     * Carries pollRunnable. Each removeCallbacksAndMessages(null) in this class also drops the
     * pending poll until something posts it again.
     */
    public static Handler handler = new Handler();
    /**
     * The MediaStore row created by openCamera; onActivityResult reads the captured picture back
     * from it for request code 100.
     */
    public static Uri imageUri;
    /**
     * Set by uploadFile and cleared by its response or error callback. onBackPressed asks for
     * confirmation while it is true. It is a single flag, so with two uploads running the first
     * one to finish clears it.
     */
    public static boolean isInProgress = false;
    /**
     * deliveredCount holds the last server answer from getDelivered. expectedDeliveredCount starts
     * at -1 until that answer arrives and goes up by one for each text the server accepts.
     * getCounter reloads the conversation while delivered is below expected.
     */
    public static int deliveredCount = 0, expectedDeliveredCount = 0;
    /**
     * Last local path resolved in onActivityResult for a picked or captured file.
     */
    public String selectedFilePath;

    // Voice message recorder section..
    public static HoldingButtonLayout chatBox_hbl;
    /**
     * Wall-clock milliseconds when recording started. It is the base for the timer text and for
     * the one-second minimum in onCollapse.
     */
    public long voiceStartTime;
    public Runnable voiceTimerRunnable;
    public TextView voiceTimerTv;
    public View inputContainer, slideToCancel;
    public ImageView slideToCancelArrow, voiceIv;

    /**
     * Kept so cancelAllAnimations can stop a running expand or collapse animation before the
     * opposite one starts.
     */
    public ViewPropertyAnimator holdBtnInputAnimator, holdBtnSlideToCancelAnimator, holdBtnTimerAnimator;
    /**
     * The platform's short animation time, used by every expand and collapse animation.
     */
    public int holdBtnAnimationDuration;
    /**
     * Non-null only between a successful startRecorder and the next stopRecorder.
     */
    public MediaRecorder audioRecorder;
    /**
     * Guards stopRecorder, so calling it when nothing is recording does nothing.
     */
    public boolean isRecording = false;

    /**
     * Binds the views, configures the record button, loads the conversation and delivered count,
     * starts polling, and wires the text, send, attach and voice listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. If reading the logged-in user throws, a blank User is set
        // and StartActivity is launched, but this method still continues.
        checkUserLogin();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Must come before getMessage, getDelivered and removeRecordedFileAt, which all read
        // contact.
        contact = MessageActivity.getContact();
        contactName_tv = findViewById(R.id.contactName_tv_id);
        contactName_tv.setText(contact.getFullName());

        upload_btn = findViewById(R.id.attachPic_btn_id);
        chatBox_ed = findViewById(R.id.chatBox_ed_id);
        chatBox_hbl = findViewById(R.id.layout_chatbox);
        mMessageRecycler = findViewById(R.id.reyclerview_message_list);
        sendMsg_btn = findViewById(R.id.send_btn_id);
        voiceTimerTv = findViewById(R.id.timer_tv);
        inputContainer = findViewById(R.id.messageText_sc);
        slideToCancel = findViewById(R.id.slide_to_cancel);
        slideToCancelArrow = findViewById(R.id.slide_to_cancel_arrow_iv);
        voiceIv = findViewById(R.id.voice_iv);

        // Init voice message recoder section..
        mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        holdBtnAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        chatBox_hbl.addListener(this);
        chatBox_hbl.setCancelOffset(.65f);
        voiceTimerTv.setShadowLayer(15, 0, 0, Color.BLACK);
        slideToCancelArrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        voiceIv.setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_ATOP);
        // Required before uploadFile calls AndroidNetworking.upload.
        AndroidNetworking.initialize(getApplicationContext());


        // Show upload btn, hide send btn at first...
        upload_btn.setVisibility(View.VISIBLE);
        sendMsg_btn.setVisibility(View.GONE);

        mMessageRecycler.setLayoutManager(new LinearLayoutManager(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Asynchronous; the list stays empty until the conversation request answers.
        getMessage();

        getDelivered();
        // Taken from this contact's delivered count when getDelivered answers.
        expectedDeliveredCount = -1;

        // The first poll runs at once and issues its own getCounter, which calls getDelivered
        // again. Later polls follow every 15 seconds.
        handler.postDelayed(pollRunnable, 0);

        // Replaces the layout manager set earlier. stackFromEnd makes the list start at its
        // newest, bottom row.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setStackFromEnd(true);
        mMessageRecycler.setLayoutManager(llm);

        // Users without send permission get no input bar, so they can neither type nor record.
        if (!StartActivity.USER.isSendMessage()) chatBox_hbl.setVisibility(View.GONE);


        // Deletes recordings left over from earlier sessions with this contact, so an old file
        // cannot be uploaded under a reused index.
        removeRecordedFileAt(-1);


        // Wait for entering text.. (Show and hide upload or send btn..)
        chatBox_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tests the raw text, so a box holding only spaces shows the send button; the send
                // click trims the text and then ignores it.
                if (!chatBox_ed.getText().toString().equals("")) {
                    upload_btn.setVisibility(View.GONE);
                    sendMsg_btn.setVisibility(View.VISIBLE);
                } else {
                    upload_btn.setVisibility(View.VISIBLE);
                    sendMsg_btn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Send TextMessage..
        sendMsg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends only non-blank text while online. Otherwise the click does nothing and the
                // text stays in the box.
                final String text = chatBox_ed.getText().toString().trim();
                if (!text.equals("") && InternetConnectionCheck.isOnline(ChatActivity.this)) {
                    chatBox_ed.setText("");
                    Message newMessage = new Message(text, 1, "", 1,false);
                    // Stops polling so a reload cannot clear messages while this row waits for its
                    // reply. sendMessage posts the poll again when the server returns a sending
                    // date.
                    handler.removeCallbacksAndMessages(null);

                    messages.add(newMessage);
                    // When the list was empty the adapter may not exist yet, so it is built and
                    // attached here. Longer lists reuse the adapter made by getMessage or
                    // uploadFile.
                    if (messages.size() == 1) {
                        mMessageAdapter = new MessageRecyclerAdapter(messages, ChatActivity.this);
                        mMessageRecycler.setItemAnimator(new DefaultItemAnimator());
                        mMessageRecycler.setAdapter(mMessageAdapter);
                    }
                    // Index of the row just appended. sendMessage uses it to update that row's
                    // sent status and date when the reply arrives.
                    int position = messages.size() - 1;
                    mMessageAdapter.getItemViewType(position);
                    mMessageAdapter.notifyDataSetChanged();
                    mMessageRecycler.smoothScrollToPosition(position);

                    sendMessage(text, position);
                }
            }
        });

        // Send file message..
        upload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage permission is needed before the attach menu opens. Request code 300 has
                // no case in onPermissionsGranted, so after a grant the menu opens on the next
                // tap.
                if (EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Popup menu anchored to the attach button, filled from option_photo_menu.
                    IconizedMenu popup = new IconizedMenu(ChatActivity.this, upload_btn);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.option_photo_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            switch (menuItem.getItemId()) {
                                case R.id.camera_option_id:
                                    // Without camera permission the platform request uses code
                                    // 500. onRequestPermissionsResult forwards the result, and
                                    // onPermissionsGranted then opens the camera.
                                    if (EasyPermissions.hasPermissions(ChatActivity.this, Manifest.permission.CAMERA))
                                        openCamera();
                                    else
                                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.CAMERA}, 500);
                                    break;

                                case R.id.gallery_option_id:
                                    // Request code 200. onActivityResult sends videos to
                                    // onChooseFile and recompresses images before upload.
                                    Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                                    pickPhoto.setType("image/*");
                                    pickPhoto.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                                    startActivityForResult(pickPhoto, 200);
                                    break;

                                case R.id.file_option_id:
                                    // Request code 400. onActivityResult resolves the path and
                                    // size-checks the file before upload.
                                    Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    chooseFileIntent.setType("*/*");
                                    chooseFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "application/pdf", "application/vnd.ms-powerpoint", "application/msword", "application/vnd.ms-excel", "application/x-wav", "application/rtf", "audio/*", "text/plain", "application/rar", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/zip"});
                                    startActivityForResult(chooseFileIntent, 400);
                                    break;

                                default:
                                    // Returning false leaves any other menu item unhandled.
                                    return false;
                            }
                            return true;
                        }
                    });

                    popup.show();
                } else {
                    EasyPermissions.requestPermissions(ChatActivity.this, getString(R.string.needingPersmission), 300, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        // Send voice message...(Holding buttonLayout)
        final boolean hasRecordPermission = EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO);
        // The permission is read once here, so hasRecordPermission keeps this value for the
        // activity's life. Granting through code 800 re-enables the button in
        // onPermissionsGranted.
        chatBox_hbl.setButtonEnabled(hasRecordPermission);
        // With the button disabled, tapping the voice icon asks for the microphone and cancels any
        // hold gesture.
        voiceIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasRecordPermission) {
                    EasyPermissions.requestPermissions(ChatActivity.this, getString(R.string.permission_grantAudioRecordPermissions), 800, Manifest.permission.RECORD_AUDIO);
                    chatBox_hbl.cancel();
                }
            }
        });
    }


    // Methods...
    /**
     * Return app chat cache dir with each contact id...
     *
     * @return The cache dir of application with contact ID.
     */
    public String getChatCacheDir() {
        // For example contact ID 42 gives <cacheDir>/ChatCache/42. Voice files and recordings live
        // in subfolders of this directory.
        return getCacheDir() + "/ChatCache/" + contact.getID();
    }


    /**
     * Inserts an empty MediaStore image row and asks the camera app to write the full-size photo
     * into it. onActivityResult with code 100 then reads it through imageUri.
     */
    public final void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 100);
    }

    /**
     * Rebuilds the list from the server. A text starting with "~" marks a file message. Own
     * messages get view type 1 for text, or 11, 12 or 16 for image, video and audio files by
     * extension. Messages from the contact get 0 for text, 10 for files and 17 for audio files.
     */
    public final void getMessage() {
        // The list is emptied at once, before the request answers; the adapter is rebuilt when it
        // does. A reload still pending is cancelled, so only the last one fills the list.
        messages.clear();
        if (conversationCall != null) conversationCall.cancel();
        conversationCall = APIHelper.getMadyarApi().getConversation(StartActivity.USER.getUserID(), contact.getID());
        conversationCall.enqueue(new APICallback<List<Message>, ChatActivity>(ChatActivity.this) {
            @Override
            public void onSuccessfulResponse(List<Message> messagesData) {
                // Built over the shared list before the loop and attached only after the loop, so
                // the screen shows the list once it is complete.
                mMessageAdapter = new MessageRecyclerAdapter(messages, ChatActivity.this);
                Message newMessage;

                for (int i = 0; i < messagesData.size(); i++) {
                    // Splits messages into ones the logged-in user sent and ones the contact sent.
                    if (messagesData.get(i).getFromCurrentUserID() == StartActivity.USER.getUserID()) {
                        if (messagesData.get(i).getMessage().startsWith("~")) {
                            String format = "";
                            // Type for unknown extensions, so "~report.pdf" keeps 11, the same
                            // type as images.
                            int msgType = 11;

                            // Extension after the last dot, e.g. "~photo.jpg" has its dot at 6, so
                            // extensionStart is 7 and format is "JPG". With no dot extensionStart
                            // is 0 and the whole text is uppercased, which matches nothing and
                            // leaves the default type.
                            int extensionStart = messagesData.get(i).Message.lastIndexOf(".") + 1;
                            if (extensionStart != -1)
                                format = messagesData.get(i).Message.substring(extensionStart).toUpperCase();

                            if (format.equals("JPG") || format.equals("JPEG") || format.equals("PNG"))
                                msgType = 11;
                            else if (format.equals("AVI") || format.equals("AAC") ||
                                    format.equals("MOV") || format.equals("MP4") ||
                                    format.equals("WMV") || format.equals("RMVB") ||
                                    format.equals("FLAC") || format.equals("3GP") ||
                                    format.equals("M4V") || format.equals("MKV") ||
                                    format.equals("FLV"))
                                msgType = 12;
                            else if (format.equals("MP3") || format.equals("M4A") || format.equals("AMR"))
                                msgType = 16;

                            Message loadFileMsg = new Message(messagesData.get(i).getMessage(), msgType, messagesData.get(i).getSendingDate(), 2, messagesData.get(i).getDelivered());
                            // Audio files are expected in the VoiceFiles cache under their file
                            // name. A cached copy marks the row DOWNLOADED; otherwise the row is
                            // SHOULD_DOWNLOAD.
                            if (msgType == 16) {
                                loadFileMsg.setPath(getChatCacheDir() + "/VoiceFiles/" + StringUtils.getFileName(loadFileMsg.getMessage()));
                                File file = new File(loadFileMsg.getPath());
                                if (file.exists())
                                    loadFileMsg.setStatus(Message.Status.DOWNLOADED);
                                else
                                    loadFileMsg.setStatus(Message.Status.SHOULD_DOWNLOAD);
                            }

                            messages.add(loadFileMsg);
                            mMessageAdapter.getItemViewType(messages.size() - 1);
                        } else {
                            messages.add(new Message(messagesData.get(i).getMessage(), 1, messagesData.get(i).getSendingDate(), 2, messagesData.get(i).getDelivered()));
                            mMessageAdapter.getItemViewType(messages.size() - 1);
                        }

                    } else if (messagesData.get(i).getMessage().startsWith("~")) {
                        // Incoming files all start as type 10; only audio extensions below switch
                        // the type to 17.
                        newMessage = new Message(messagesData.get(i).getMessage(), 10, messagesData.get(i).getSendingDate(), 2, messagesData.get(i).getDelivered());

                        String format = "";
                        // Same extension rule as for own files, e.g. "~voice.m4a" gives "M4A".
                        int extensionStart = newMessage.getMessage().lastIndexOf(".") + 1;
                        if (extensionStart != -1)
                            format = newMessage.getMessage().substring(extensionStart).toUpperCase();

                        if (format.equals("MP3") ||
                                format.equals("M4A") ||
                                format.equals("AMR")) {
                            // Incoming audio gets the same VoiceFiles cache path and download
                            // status as own audio above.
                            newMessage.setSender(17);
                            newMessage.setPath(getChatCacheDir() + "/VoiceFiles/" + StringUtils.getFileName(newMessage.getMessage()));
                            File file = new File(newMessage.getPath());
                            if (file.exists())
                                newMessage.setStatus(Message.Status.DOWNLOADED);
                            else
                                newMessage.setStatus(Message.Status.SHOULD_DOWNLOAD);
                        }

                        messages.add(newMessage);
                        mMessageAdapter.getItemViewType(messages.size() - 1);

                    } else {
                        // Plain text from the contact.
                        messages.add(new Message(messagesData.get(i).getMessage(), 0, messagesData.get(i).getSendingDate(), 2, messagesData.get(i).getDelivered()));
                        mMessageAdapter.getItemViewType(messages.size() - 1);
                    }
                }
                // Also replaces any adapter built earlier by a send or upload, so rows the sender
                // added are shown only if they are still in the list.
                mMessageRecycler.setAdapter(mMessageAdapter);
                mMessageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posts the text and updates the row at position: status 2 with the server date on success,
     * and 3 when the reply has no date or the call fails. position must still index the same row
     * when the reply arrives.
     */
    public final void sendMessage(String message, final int position) {
        APIHelper.getMadyarApi().sendMessage(StartActivity.USER.getUserID(), contact.getID(), message).enqueue(new APICallback<Message, ChatActivity>(this) {
            @Override
            public void onSuccessfulResponse(Message sendMessageResponse) {
                if (sendMessageResponse.getSendingDate() != null) {
                    handler.postDelayed(pollRunnable, 0);
                    messages.get(position).setMessageSentStatus(2);
                    messages.get(position).setSendingDate(sendMessageResponse.getSendingDate());
                    // For example with 5 delivered and 5 expected, a send makes expected 6, and
                    // each poll reloads until the server reports 6. If this runs before
                    // getDelivered first answers, -1 becomes 0 and getDelivered then keeps that
                    // value.
                    ++expectedDeliveredCount;
                } else {
                    // A reply without a sending date counts as a failed send.
                    messages.get(position).setMessageSentStatus(3);
                }
                mMessageAdapter.notifyItemChanged(position);
            }


            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                super.onFailure(call, t);
                // Network failure marks the row with the same failed status as a reply without a
                // date.
                messages.get(position).setMessageSentStatus(3);
                mMessageAdapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Forwards results to EasyPermissions so that onPermissionsGranted runs for codes 500, 700 and
     * 800.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Handles successful picks only; a cancelled pick leaves everything unchanged. Camera and
     * gallery images are recompressed to a temp file and uploaded as OTHER. Gallery videos and
     * file picks go through onChooseFile's size check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Polling is paused during the upload. The upload response posts it again, and
            // onPostResume, which runs after this result, posts it as well.
            handler.removeCallbacksAndMessages(null);
            if (requestCode == 100 || requestCode == 200) {
                FileOutputStream fos = null;

                ByteArrayOutputStream bao = null;
                Bitmap bitmap;

                // Picture from camera...
                if (requestCode == 100) {
                    // The camera result intent carries no data, so the picture is found through
                    // imageUri.
                    selectedFilePath = FileUtils.getPath(ChatActivity.this, imageUri);
                    bitmap = BitmapFactory.decodeFile(selectedFilePath);
                    bao = new ByteArrayOutputStream();
                    // JPEG at quality 70, so the uploaded file is a recompressed copy, not the
                    // original.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bao);
                }

                // Image/VIDEO from gallery...
                else if (requestCode == 200) {
                    Uri uri = data.getData();
                    // Videos skip recompression and take the size-limited file path.
                    if (ir.brabetix.madyar.utils.FileUtils.isVideoUri(this, uri)) {
                        String path = FileUtils.getPath(this, uri);
                        onChooseFile(path, Message.Type.VIDEO);
                        return;
                    } else {
                        // Tries the external-storage document lookup first and falls back to
                        // FileUtils when it returns null.
                        selectedFilePath = getPath(this, uri);
                        if (selectedFilePath == null)
                            selectedFilePath = FileUtils.getPath(this, uri);
                        bitmap = BitmapFactory.decodeFile(selectedFilePath);
                        bao = new ByteArrayOutputStream();
                        // Compressed only when the URI is an image; otherwise the buffer stays
                        // empty.
                        if (ir.brabetix.madyar.utils.FileUtils.isImageUri(this, uri))
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bao);
                    }

                }

                // The camera result carries no data, its picture is at imageUri
                String path = FileUtils.getPath(ChatActivity.this, requestCode == 100 ? imageUri : data.getData());
                // Extension after the last dot, e.g. ".../IMG_1.png" gives "png", so the temp file
                // is named temp.png.
                String format = path.substring(path.lastIndexOf(".") + 1);
                // The same cache file name is reused and overwritten for each pick with the same
                // extension.
                File file = new File(getCacheDir(), "temp." + format);

                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The compressed bytes are copied from memory into the temp file, which is then
                // uploaded.
                byte[] pictureBytes = bao.toByteArray();
                try {
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    fos.write(pictureBytes);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // messages.size() is the index of the placeholder row uploadFile is about to
                // append.
                uploadFile(file, messages.size(), Message.Type.OTHER);
            } else if (requestCode == 400) {
                Uri uri = data.getData();
                // First try the normal way of getting the file path...
                selectedFilePath = getPath(this, uri);
                // If that gives no path, fall back to the FileUtils lookup...
                if (selectedFilePath == null)
                    selectedFilePath = FileUtils.getPath(this, uri);

                // A null path from both lookups makes the File constructor in onChooseFile throw
                // NullPointerException.
                onChooseFile(selectedFilePath, Message.Type.OTHER);
            }
        }
    }

    /**
     * Checks the size limit and then uploads the file as a new row at the end of the list.
     */
    public final void onChooseFile(String path, Message.Type type) {
        File file = new File(path);
        // The limit is 50,000,000 bytes, e.g. a 60 MB file only shows a toast. A missing file has
        // length 0 and passes the check.
        if (file.length() < 50_000_000) {
            uploadFile(file, messages.size(), type);
        } else {
            Toast.makeText(getApplicationContext(), R.string.FileSizePb, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * messageNumber is either an existing row, marked UPLOADING for a retry, or messages.size(),
     * which appends a "~" placeholder with a view type from messageType. The multipart POST
     * carries the file, user ID and contact ID, with the token as a query parameter. Progress,
     * response and error callbacks all update that same row.
     */
    public void uploadFile(final File file, final int messageNumber, final Message.Type messageType) {
        // Cleared only in onResponse and onError below.
        isInProgress = true;

        // Uploads can start before the conversation has loaded, when no adapter exists yet.
        if (mMessageAdapter == null) {
            mMessageAdapter = new MessageRecyclerAdapter(messages, ChatActivity.this);
            mMessageRecycler.setItemAnimator(new DefaultItemAnimator());
            mMessageRecycler.setAdapter(mMessageAdapter);
        }

        // An index inside the list means an existing row is being uploaded again.
        if (messageNumber >= 0 && messageNumber < messages.size()) {
            messages.get(messageNumber).setStatus(Message.Status.UPLOADING);
            mMessageAdapter.getItemViewType(messageNumber);
            mMessageAdapter.notifyItemChanged(messageNumber);
        } else {
            int msgViewType;
            // Maps the upload kind to the outgoing view types that getMessage assigns: 12 video,
            // 16 voice, and 11 for everything else.
            if (messageType == Message.Type.VIDEO) msgViewType = 12;
            else if (messageType == Message.Type.OTHER) msgViewType = 11;
            else if (messageType == Message.Type.VOICE) msgViewType = 16;
            else msgViewType = 11;

            Message fileMsg = new Message("~", msgViewType, "", 1, false);
            fileMsg.setStatus(Message.Status.UPLOADING);
            // Points at the recording file for this index, which is where a voice row can play its
            // local copy.
            fileMsg.setPath(getPathForRecordedAtIndex(messageNumber));
            messages.add(fileMsg);
            mMessageAdapter.getItemViewType(messageNumber);
            mMessageAdapter.notifyDataSetChanged();

            mMessageRecycler.smoothScrollToPosition(messageNumber);
        }

        AndroidNetworking.upload(APIHelper.getBaseUrl() + "MessageAPI/PostFileMessage")
                .addMultipartFile("file", file)
                .addQueryParameter("Token", APIHelper.getToken())
                .addMultipartParameter("id", "" + StartActivity.USER.getUserID())
                .addMultipartParameter("contactid", "" + contact.getID())
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Percentage, e.g. 250,000 of 1,000,000 bytes gives 25. A total of 0
                        // yields NaN, which the int cast turns into 0.
                        int progress = (int) ((bytesUploaded / (float) totalBytes) * 100);
                        messages.get(messageNumber).setProgress(progress);
                        mMessageAdapter.notifyItemChanged(messageNumber);
                        Log.e("ChatActivity : ", "On upload progress: " + progress);
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any finished request clears the flag, even when other uploads are still
                        // running.
                        isInProgress = false;
                        if (response != null) {
                            // Restarts the polling that onActivityResult paused.
                            handler.postDelayed(pollRunnable, 0);

                            try {
                                // The server's Message holds the stored "~" file name, which
                                // replaces the placeholder text.
                                Message message = messages.get(messageNumber);
                                message.setMessage(response.get("Message").toString());
                                message.setSendingDate(response.get("SendingDate").toString());
                                message.setStatus(Message.Status.DOWNLOADED);

                                // A voice clip is copied under the server's file name into
                                // VoiceFiles, the same place getMessage looks, so after a reload
                                // the row is already DOWNLOADED.
                                if (messageType == Message.Type.VOICE) {
                                    // Copy the recorded voice file into the voice files cache..
                                    File newFile = new File(getChatCacheDir() + "/VoiceFiles/" + StringUtils.getFileName(message.getMessage()));
                                    // The cache folder may not exist before the first voice upload
                                    // for this contact.
                                    if (!newFile.getParentFile().exists())
                                        newFile.getParentFile().mkdirs();

                                    // Any older file with this name is deleted first, so the copy
                                    // gives a fresh file.
                                    if (newFile.exists())
                                        newFile.delete();
                                    try {
                                        // A failed copy is only logged, and the row keeps its
                                        // recording path.
                                        ir.brabetix.madyar.utils.FileUtils.copy(file, newFile);
                                        message.setPath(newFile.getPath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                mMessageAdapter.notifyItemChanged(messageNumber);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Runs even when a key was missing and the JSONException skipped the
                            // rest of the try block.
                            messages.get(messageNumber).setMessageSentStatus(2);
                        } else {
                            // A null body counts as failed, and SHOULD_UPLOAD leaves the row ready
                            // for a retry.
                            messages.get(messageNumber).setMessageSentStatus(3);
                            messages.get(messageNumber).setStatus(Message.Status.SHOULD_UPLOAD);
                        }
                        mMessageAdapter.notifyItemChanged(messageNumber);
                        mMessageRecycler.smoothScrollToPosition(messageNumber);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Same failed state as a null response, without restarting polling.
                        isInProgress = false;
                        messages.get(messageNumber).setMessageSentStatus(3);
                        messages.get(messageNumber).setStatus(Message.Status.SHOULD_UPLOAD);
                        mMessageAdapter.notifyItemChanged(messageNumber);
                    }
                });
    }

    /**
     * Handles only granted requests. Denials, and code 300, do nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // After the camera grant, opens the camera and reopens the attach menu.
            case 500:
                openCamera();
                upload_btn.performClick();
                break;
            // Tells the adapter about the storage grant and reopens the attach menu.
            case 700:
                mMessageAdapter.onGrantStoragePermission();
                upload_btn.performClick();
                break;
            // Enables the hold-to-record button once the microphone is granted.
            case 800:
                chatBox_hbl.setButtonEnabled(true);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Handler for checking new message or delivering, when posted and then every 15 seconds. A
     * run drops the other pending runs (onCreate and onPostResume both post it), so one poll runs.
     */
    public Runnable pollRunnable = new Runnable() {
        // Rescheduling happens before the work, so a failing getCounter cannot stop later polls.
        public void run() {
            // Dropping pending copies first keeps exactly one future run queued, even when
            // onCreate and onPostResume both posted it.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 15000);
            // Any exception from building the request is swallowed so polling continues.
            try {
                getCounter();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Asks the server for the user's counters and reloads when needed. If both checks fire, the
     * second getMessage cancels the first one's request.
     */
    public final void getCounter() {
        APIHelper.getMadyarApi().getNotification(StartActivity.USER.getUserID()).enqueue(new APICallback<User, ChatActivity>(ChatActivity.this) {
            @Override
            public void onSuccessfulResponse(User user) {
                try {
                    // A higher server counter means new messages, e.g. stored 3 and server 4
                    // triggers a reload.
                    if (StartActivity.USER.getMessageCounter() < user.getMessageCounter()) {
                        getMessage();
                    }
                    // Asynchronous, so the check below compares against the delivered count from
                    // an earlier answer, not from this call.
                    getDelivered();

                    // Reloads while sent texts are still undelivered, so their status updates from
                    // the server.
                    if (deliveredCount < expectedDeliveredCount)
                        getMessage();

                    // Stored after the comparison, so the same increase does not cause another
                    // reload on the next poll.
                    StartActivity.USER.setMessageCounter(user.getMessageCounter());
                } catch (NullPointerException e) {
                }
            }

        });
    }

    /**
     * Get how many messages is delivered...
     */
    public final void getDelivered() {
        // Requests the delivered count between the user and this contact. The first answer also
        // sets the expected count, e.g. 4 with expected -1 sets both to 4.
        APIHelper.getMadyarApi().DeliveryCounter(StartActivity.USER.getUserID(), contact.getID()).enqueue(new APICallback<Integer, ChatActivity>(ChatActivity.this) {
            @Override
            public void onSuccessfulResponse(Integer delivered) {
                deliveredCount = delivered;
                if (expectedDeliveredCount == -1) expectedDeliveredCount = delivered;
            }
        });
    }

    /* Voice message recorder section...
     * -------------------------------------------------------------------------------------------*/

    @Override
    public void onExpand() {
    }

    /**
     * Runs when the user starts holding the record button. It checks the microphone permission,
     * starts recording, starts the timer, then fades the input out and the slide hint and timer
     * in.
     */
    @Override
    public void onBeforeExpand() {
        Log.e("ChatActivity : ", "On drag record button.");
        // Releases any recorder still open from an earlier gesture before a new one starts.
        stopRecorder();
        // Without the microphone it asks with code 800 and cancels the gesture, so nothing is
        // recorded.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_grantAudioRecordPermissions), 800, Manifest.permission.RECORD_AUDIO);
            chatBox_hbl.cancel();
            return;
        }

        Log.e("ChatActivity : ", "Application has record permission, going to start..");

        // On failure startRecorder cancels the gesture itself and shows the error as a toast.
        startRecorder();

        // Set after the recorder starts, so the timer and the one-second check measure the time
        // since recording began.
        voiceStartTime = System.currentTimeMillis();

        // Starts the timer loop that refreshes the text every 50 ms until stopTimer.
        invalidateTimer();
        // Stops a collapse animation still running so it cannot keep changing these views after
        // they are reset below.
        cancelAllAnimations();

        // Resets the hint to its start position, invisible, before fading it in.
        slideToCancel.setTranslationX(0f);
        slideToCancel.setAlpha(0f);
        slideToCancel.setVisibility(View.VISIBLE);
        holdBtnSlideToCancelAnimator = slideToCancel.animate()
                .alpha(1)
                .setDuration(holdBtnAnimationDuration);
        holdBtnSlideToCancelAnimator.start();

        // Fades the text input out, then hides it at the end.
        holdBtnInputAnimator = inputContainer.animate()
                .alpha(0f)
                .setDuration(holdBtnAnimationDuration);
        // View.animate returns the same animator object each time for a view, so this listener
        // would stay on it for later animations.
        holdBtnInputAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inputContainer.setVisibility(View.INVISIBLE);
                // Removing the listener stops the next animation on this view, the fade-in in
                // onBeforeCollapse, from hiding the input when it ends.
                holdBtnInputAnimator.setListener(null);
            }
        });
        holdBtnInputAnimator.start();

        // The timer starts one own height below its place and slides up while fading in.
        voiceTimerTv.setTranslationY(voiceTimerTv.getHeight());
        voiceTimerTv.setAlpha(0f);
        voiceTimerTv.setVisibility(View.VISIBLE);
        holdBtnTimerAnimator = voiceTimerTv.animate()
                .translationY(0)
                .alpha(1)
                .setDuration(holdBtnAnimationDuration);
        holdBtnTimerAnimator.start();
    }


    /**
     * @param index Message array index.
     * @return Saved path from record...
     */
    public String getPathForRecordedAtIndex(int index) {
        // The file name is the message index at record time, e.g. contact 42 and index 7 give
        // <cacheDir>/ChatCache/42/RecordedFilesCache/7.m4a.
        return getChatCacheDir() + "/RecordedFilesCache/" + index + ".m4a";
    }

    /**
     * @param index Recorded message index, pass -1 for delete all.
     */
    public final void removeRecordedFileAt(int index) {
        // With -1 every file in the recordings folder is deleted; the later delete then looks for
        // a -1.m4a file.
        if (index == -1) {
            final File parent = new File(getPathForRecordedAtIndex(0)).getParentFile();
            // listFiles returns null when the folder does not exist yet, e.g. before any
            // recording.
            final File[] listFiles = parent.listFiles();
            if (listFiles != null)
                for (final File file : listFiles)
                    file.delete();
        }

        // Deleting a file that does not exist is skipped.
        final File old = new File(getPathForRecordedAtIndex(index));
        if (old.exists())
            old.delete();
    }

    /**
     * Records from the microphone to an MPEG-4 file with HE-AAC audio, at the path for index
     * messages.size(). onCollapse later looks for that same path.
     */
    public final void startRecorder() {
        Log.e("ChatActivity : ", "StartRecorder Called.");
        // A recorder still open is released first.
        stopRecorder();
        // Any file left at this index is deleted first.
        removeRecordedFileAt(messages.size());

        final String path = getPathForRecordedAtIndex(messages.size());
        // The setter order, source then format then encoder then output file, is the order
        // MediaRecorder requires before prepare.
        audioRecorder = new MediaRecorder();
        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        audioRecorder.setOutputFile(path);
        try {
            final File savePath = new File(path);
            // The output file is opened in prepare, so the folder must exist first.
            savePath.getParentFile().mkdirs();
            savePath.createNewFile();

            Log.e("ChatActivity : ", "Preparing recorder");
            audioRecorder.prepare();
            Log.e("ChatActivity : ", "Recorder prepared.");
            audioRecorder.start();
            Log.e("ChatActivity : ", "Recorder started.");
            isRecording = true;
        } catch (final Exception e) {
            // Every failure ends here: the recorder is released, the gesture is cancelled and the
            // error is shown.
            isRecording = false;
            audioRecorder.release();
            audioRecorder = null;
            Log.e("ChatActivity : ", "Failed to start recorder : " + e.getMessage());
            // Collapses the holding button, so the user sees the recording end.
            chatBox_hbl.cancel();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops and releases the recorder and clears isRecording, even when stop throws.
     */
    public final void stopRecorder() {
        Log.e("ChatActivity : ", "Stop recorder called, isRecording : " + isRecording);
        // isRecording is true only after a successful start.
        if (!isRecording)
            return;

        if (audioRecorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no valid audio was recorded yet;
                // that is caught here, and the recorder is released either way.
                audioRecorder.stop();
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                // Releasing in finally frees the microphone even when stop fails.
                audioRecorder.release();
                audioRecorder = null;
                isRecording = false;
            }
        }
    }

    /**
     * Runs when the hold ends and reverses the expand animations: the hint fades out and is
     * hidden, the input fades back in, and the timer slides down and is hidden.
     */
    @Override
    public void onBeforeCollapse() {
        // A still-running expand animation would otherwise fight these reverse animations.
        cancelAllAnimations();

        holdBtnSlideToCancelAnimator = slideToCancel.animate()
                .alpha(0f)
                .setDuration(holdBtnAnimationDuration);
        holdBtnSlideToCancelAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideToCancel.setVisibility(View.INVISIBLE);
                holdBtnSlideToCancelAnimator.setListener(null);
            }
        });
        holdBtnSlideToCancelAnimator.start();

        // The input starts invisible at alpha 0, so the fade-in starts from fully transparent.
        inputContainer.setAlpha(0f);
        inputContainer.setVisibility(View.VISIBLE);
        holdBtnInputAnimator = inputContainer.animate()
                .alpha(1)
                .setDuration(holdBtnAnimationDuration);
        holdBtnInputAnimator.start();

        // Slides the timer down by its own height, back to where onBeforeExpand started it.
        holdBtnTimerAnimator = voiceTimerTv.animate()
                .translationY(voiceTimerTv.getHeight())
                .alpha(0f)
                .setDuration(holdBtnAnimationDuration);
        // The listener hides the timer at the end and then removes itself, so later timer
        // animations are not affected.
        holdBtnTimerAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                voiceTimerTv.setVisibility(View.INVISIBLE);
                // Without this the next expand animation of the timer would hide it when finished.
                holdBtnTimerAnimator.setListener(null);
            }
        });
        holdBtnTimerAnimator.start();
    }

    /**
     * Decides what happens to the clip when the button is released. A cancelled clip or a hold
     * shorter than one second is deleted, e.g. 800 ms; a hold of 2,300 ms is uploaded as VOICE.
     * Nothing may change messages.size() between start and release, or the file would not be
     * found.
     */
    @Override
    public void onCollapse(boolean isCancel) {
        Log.e("ChatActivity : ", "Record button dropped, isCancel: " + isCancel);
        // Measured from voiceStartTime, which covers only the time spent recording.
        final long currentTime = System.currentTimeMillis();
        final long dragTime = currentTime - voiceStartTime;
        // The timer stops before the recorder so the label is not updated after recording ends.
        stopTimer();
        stopRecorder();

        // Only send records of at least a second, drop the rest...
        if (isCancel || (dragTime < 1_000)) {
            // Same index as startRecorder used, so this deletes the file just recorded.
            removeRecordedFileAt(messages.size());
            return;
        }

        // The file may be missing when the recorder failed to start.
        final File savedFile = new File(getPathForRecordedAtIndex(messages.size()));
        if (savedFile.exists()) {
            // uploadFile appends the voice row at this same index, and that row's path points at
            // this recording.
            uploadFile(savedFile, messages.size(), Message.Type.VOICE);
        }
    }

    /**
     * Moves the slide hint with the drag and fades it as it moves.
     */
    @Override
    public void onOffsetChanged(float offset, boolean isCancel) {
        // For example a width of 1000 px and an offset of 0.4 move the hint 400 px.
        slideToCancel.setTranslationX(chatBox_hbl.getWidth() * offset);
        // Alpha is 1 - 1.5 × offset, e.g. 0.4 at offset 0.4 and 0 at offset 2/3.
        slideToCancel.setAlpha(1 - offset * 1.5f);
    }

    /**
     * Each run updates the label and then schedules a new runnable. The field always holds the
     * latest runnable, so stopTimer removes the one that is pending.
     */
    public final void invalidateTimer() {
        // The field is replaced before posting so that stopTimer always sees the runnable waiting
        // in the queue.
        voiceTimerRunnable = new Runnable() {
            @Override
            public void run() {
                voiceTimerTv.setText(getFormattedTime());
                invalidateTimer();
            }
        };
        // A delay of 50 ms gives about twenty label updates per second.
        voiceTimerTv.postDelayed(voiceTimerRunnable, 50L);
    }

    /**
     * Removes the pending timer update, so the chain started by invalidateTimer ends.
     */
    public final void stopTimer() {
        if (voiceTimerRunnable != null) {
            // Removes the runnable through the view's handler, the same queue postDelayed used.
            voiceTimerTv.getHandler().removeCallbacks(voiceTimerRunnable);
        }
    }

    /**
     * Null checks cover the first gesture, before any animator has been created.
     */
    public final void cancelAllAnimations() {
        if (holdBtnInputAnimator != null) {
            holdBtnInputAnimator.cancel();
        }

        if (holdBtnSlideToCancelAnimator != null) {
            holdBtnSlideToCancelAnimator.cancel();
        }

        if (holdBtnTimerAnimator != null) {
            holdBtnTimerAnimator.cancel();
        }
    }

    /**
     * Uses voiceStartTime and the UTC formatter, e.g. 65,300 ms after the start gives "01:05.300".
     */
    public final String getFormattedTime() {
        return mFormatter.format(new Date(System.currentTimeMillis() - voiceStartTime));
    }


    /* Finding path method with getting from URI
    * ---------------------------------------------------------------------------------------- */
    public static String getPath(final Context context, final Uri uri) {
        // Resolves only external-storage provider document URIs. Every other URI returns null, so
        // callers fall back to FileUtils.getPath.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            System.out.println("getPath() uri: " + uri.toString());
            System.out.println("getPath() uri authority: " + uri.getAuthority());
            System.out.println("getPath() uri path: " + uri.getPath());

            // This authority encodes a volume name and a relative path in its document ID,
            // separated by a colon.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                System.out.println("getPath() docId: " + docId + ", split: " + split.length + ", type: " + type);

                if ("primary".equalsIgnoreCase(type)) {
                    // e.g. document id "primary:DCIM/a.jpg" gives the external storage directory
                    // plus "/DCIM/a.jpg"; any other volume, e.g. "ABCD-1234:Music/x.mp3", gives
                    // "/storage/ABCD-1234/Music/x.mp3".
                    return split.length > 1 ? Environment.getExternalStorageDirectory() + "/" + split[1] : Environment.getExternalStorageDirectory() + "/";
                }
                else {
                    // Document IDs of other volumes have their colon turned into a path separator
                    // under /storage.
                    return "/storage/" + docId.replace(":", "/");
                }
            }
        }
        // Returns null both for non-document URIs and for document URIs of other providers.
        return null;
    }

    /**
     * Leaving the screen stops polling, pauses the adapter, ends any hold gesture and recording,
     * and deletes all recordings.
     */
    @Override
    public void onPause() {
        // Drops all pending polls; onPostResume posts them again.
        handler.removeCallbacksAndMessages(null);
        if (mMessageAdapter != null)
            mMessageAdapter.onPause();
        chatBox_hbl.cancel();
        // The recorder is stopped before the recordings folder is emptied.
        stopRecorder();
        // Unsent recordings are deleted, so a clip in progress is dropped when the screen is left.
        removeRecordedFileAt(-1);
        super.onPause();
    }

    @Override
    public void onPostResume() {
        // Restarts polling at once; the run removes any duplicate pending copy.
        handler.postDelayed(pollRunnable, 0);
        super.onPostResume();
    }

    /**
     * While an upload runs, back asks whether to stop it. Yes cancels every AndroidNetworking
     * request, opens MessageActivity and stops polling; No does nothing.
     */
    @Override
    public void onBackPressed() {
        if (isInProgress){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.stopDownUpmsg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels every request made through AndroidNetworking, not only this
                    // activity's uploads.
                    AndroidNetworking.cancelAll();

                    // Opens MessageActivity as a new screen; this activity is not finished here.
                    Intent back = new Intent(ChatActivity.this, MessageActivity.class);
                    ChatActivity.this.startActivity(back);

                    handler.removeCallbacksAndMessages(null);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.create().show();
        }
        else {
            // With no upload running, back behaves normally and polling stops.
            super.onBackPressed();
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Touches the logged-in user. An exception, such as when USER is null, counts as logged out.
     */
    public final void checkUserLogin() {
        try {
            Log.i("USERID2checkUserLogin", StartActivity.USER.getUserID() + "");

        } catch (final Exception e) {
            Log.i("USERID2Exception", "0");
            // A blank user is set so that later reads of USER in onCreate do not throw.
            StartActivity.USER = new User();
            // StartActivity is launched, but this activity keeps running its onCreate.
            startActivity(new Intent(this, StartActivity.class));
        }
    }
}
