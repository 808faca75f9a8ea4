/*
 * Drives the conversations list (MessageActivity) and ChatActivity through the app's real network
 * stack against SchoolServer. callAs writes to that server directly, as the staff member's app or
 * the student's other device would, so the app only sees those changes when the test refreshes it.
 * Before each test, ChatActivity's static polling handler is swapped for one that drops every
 * post, the static delivery counters are zeroed, the permissions are granted and FileProvider's
 * root cache is emptied. After each test the original handler is put back. Assertions compare
 * shown views with the server's tables (messages, personnel) and its stored upload bytes.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import ir.brabetix.madyar.Activities.ChatActivity;
import ir.brabetix.madyar.Activities.MessageActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Adapters.ConversationListAdapter;
import ir.brabetix.madyar.Adapters.MessageRecyclerAdapter;
import ir.brabetix.madyar.WebServices.MyFirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import schoolserver.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * J48 the conversations list and a new conversation with a staff member; J49 the chat: delivery
 * ticks, text, picked image and file, voice, download of a received file; then the rules they rest
 * on. The student account is used, as the seed messages are the student's (the parent's list is
 * the "no conversations" case).
 */
public class ChatTest extends AppTest {

    /**
     * Personnel IDs of the seeded staff rows. The form strings below also write them, and the
     * student as 102, next to SchoolServer.STUDENT_ID, so these numbers, that constant and the
     * seed data have to agree.
     */
    private static final int HEAD = 301, DEPUTY = 302, TEACHER = 303;
    /**
     * FileProvider.getUriForFile resolves roots by authority, so the expected Uri in the download
     * test only equals the app's if this is the authority the app builds its view Intent with.
     */
    private static final String AUTHORITY = "ir.brabetix.madyar.provider";
    /**
     * Holds the handler that was in ChatActivity.handler before the test, so restorePolling can
     * put it back and later tests get the original.
     */
    private Handler polling;

    @Before
    public void quietPolling() throws Exception {
        // ChatActivity polls with a runnable that re-posts itself every 15 seconds on this static
        // handler; its posts are dropped here and the tests call the refresh methods themselves.
        polling = ChatActivity.handler;
        // post, postDelayed and sendMessage all end in sendMessageAtTime. Returning true here
        // reports success while nothing is queued, so idle() never runs the 15-second poll.
        ChatActivity.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(android.os.Message msg, long uptimeMillis) {
                return true;
            }
        };
        // Robolectric's spinner would also report setSelection at once, beside the real report
        // after layout; the app swallows only one (the initial one), so only the real one is kept.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Both counters are static and would otherwise start with the previous test's values.
        ChatActivity.deliveredCount = 0;
        ChatActivity.expectedDeliveredCount = 0;
        // Granted up front so sending, recording and the camera run without a request. The
        // download test denies storage again on its own.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // FileProvider keeps its roots in a static cache, but each Robolectric test has its own
        // data and storage directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before the map can be
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void restorePolling() {
        ChatActivity.handler = polling;
        // Cleared so the spinner setting does not leak into tests of other classes running in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void j48_pushOpensConversations_rowAndComposeOpenChats() throws Exception {
        // A file message from the deputy makes that conversation the newest, which gives the order
        // deputy, teacher, head. It also tests that a path is replaced by a label in the list.
        callAs(DEPUTY, "MessageAPI/PostMessage", "id=302&contactid=102&message=" + enc("~/uploads/chat/plan.pdf"));
        MessageActivity list = messagesAfterPush();

        // newest first: the deputy's file, the teacher's text, the head's picture (labels, no paths)
        assertEquals(3, list.conversations_lv.getAdapter().getItemCount());
        // The adapter's rows are laid out in a later frame, and texts() only collects views that
        // are shown, so the frame must run first.
        frame();
        List<String> shown = texts(list);
        assertTrue(shown.containsAll(List.of(name(DEPUTY), name(TEACHER), name(HEAD), text(5),
                "\uD83D\uDCCE فایل", "\uD83D\uDCF7 تصویر")));
        assertFalse(shown.contains("~/uploads/chat/plan.pdf"));

        // a row opens the chat with that contact
        row(list.conversations_lv, 1).performClick();
        ChatActivity chat = (ChatActivity) next(list);
        // ChatActivity.contact is static and set from the tapped row, so the test reads it without
        // going through the chat instance.
        assertEquals(TEACHER, ChatActivity.contact.getID());
        assertEquals(name(TEACHER), chat.contactName_tv.getText().toString());
        frame();
        assertTrue(texts(chat).containsAll(List.of(text(4), text(5))));

        // the compose button lists the staff (and a blank entry); a pick opens a chat with them
        list.sendMessage_btn.performClick();
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // 4 = one blank entry plus the three seeded staff (301, 302, 303). Index 0 is the blank
        // one, so index 1 is the deputy.
        assertEquals(4, picker.getAdapter().getCount());
        assertEquals(name(DEPUTY), picker.getAdapter().getItem(1));
        shadowOf(picker).performItemClick(1);
        // Lets whatever the pick starts finish before the started activity is read.
        idle();
        ChatActivity newChat = (ChatActivity) next(list);
        assertEquals(DEPUTY, ChatActivity.contact.getID());
        assertEquals(name(DEPUTY), newChat.contactName_tv.getText().toString());
        // Opening a chat from the compose picker also finishes the list screen.
        assertTrue(list.isFinishing());
    }

    @Test
    public void j49_chatShowsTicks_sendsText_picksUpReplyAndDelivery() throws Exception {
        ChatActivity chat = chatWith(HEAD);
        // The head's conversation is seeded with two texts (messages 1 and 2) and a picture, at
        // positions 0, 1 and 2.
        assertEquals(text(1), holder(chat, 0).text_message_body.getText().toString());
        assertEquals(text(2), holder(chat, 1).text_message_body.getText().toString());
        assertTrue(shows(holder(chat, 1).sent_status, R.drawable.check_circle_outline)); // delivered

        // nothing typed: no send button; typed: the send button replaces the attach button
        chat.chatBox_ed.setText("");
        assertEquals(View.GONE, chat.sendMsg_btn.getVisibility());
        chat.chatBox_ed.setText("فرم را فرستادم");
        assertEquals(View.GONE, chat.upload_btn.getVisibility());
        chat.sendMsg_btn.performClick();
        // The box is emptied on the click itself, before any server answer is run.
        assertEquals("", chat.chatBox_ed.getText().toString());
        idle();
        JsonObject stored = last(server.table("messages"));
        assertEquals("فرم را فرستادم", stored.get("Message").getAsString());
        assertEquals(SchoolServer.STUDENT_ID, stored.get("FromCurrentUserID").getAsInt());
        assertEquals(HEAD, stored.get("To").getAsInt());
        // The three seeded rows fill positions 0 to 2, so the new text lands at 3.
        MessageRecyclerAdapter.ViewHolderMsg sent = holder(chat, 3);
        assertTrue(shows(sent.sent_status, R.drawable.check)); // sent, not yet delivered
        // The bubble shows the server's SendingDate with its space turned into a line break, for
        // example "1402/07/01 10:30" becomes two lines.
        assertEquals(stored.get("SendingDate").getAsString().replace(' ', '\n'), sent.text_message_time.getText().toString());

        // the head reads the chat and answers; the next poll shows the answer and the delivery
        callAs(HEAD, "MessageAPI/GetMessages?id=301&contactid=102", null);
        callAs(HEAD, "MessageAPI/PostMessage", "id=301&contactid=102&message=" + enc("ممنون، رسید"));
        // Polling is dropped by quietPolling, so the test calls the refresh method that the poll
        // would run.
        chat.getCounter();
        idle();
        // The reply comes after the student's text, at position 4, and the tick at 3 turns to
        // delivered.
        assertEquals("ممنون، رسید", holder(chat, 4).text_message_body.getText().toString());
        assertTrue(shows(holder(chat, 3).sent_status, R.drawable.check_circle_outline));
    }

    @Test
    public void j49_sendsPickedImageAndFile_refusesTooBigFile() throws Exception {
        ChatActivity chat = chatWith(TEACHER);
        // New rows are appended, so the picture lands at first and the text file at first + 1.
        int first = ChatActivity.messages.size();

        // gallery: a picture the media store shares by content Uri; it is recompressed and uploaded
        Gallery.picture = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(Gallery.picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the authority media.test, so the content Uri below resolves to
        // it and to its _data column.
        Robolectric.setupContentProvider(Gallery.class, "media.test");
        // The result is handed to the activity directly, because no picker activity runs in
        // Robolectric.
        chat.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
        idle();
        String image = last(server.table("messages")).get("Message").getAsString();
        // The server stores uploads as "~/" plus a relative path, and server.file takes the
        // relative part, hence substring(2).
        assertTrue(image, image.startsWith("~/uploads/chat/") && image.endsWith(".png"));
        assertTrue(server.file(image.substring(2)).length > 0);
        assertTrue(shows(holder(chat, first).sent_status, R.drawable.check));

        // file picker: the file goes up as it is, its bubble labelled by its extension
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "صفحه ۳۰ تا ۳۲".getBytes(StandardCharsets.UTF_8));
        chat.onActivityResult(400, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        JsonObject stored = last(server.table("messages"));
        assertEquals(TEACHER, stored.get("To").getAsInt());
        // Byte equality shows the file is uploaded unchanged, unlike the picture, which is
        // recompressed.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), server.file(stored.get("Message").getAsString().substring(2)));
        assertEquals("TXT", holder(chat, first + 1).fileType_tv.getText().toString());

        // 50 MB or more is refused before any upload
        File big = new File(app.getCacheDir(), "big.zip");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a 50,000,000-byte file without writing its contents, which sits
            // exactly on the limit. This shows that the limit itself is refused.
            f.setLength(50_000_000);
        }
        int count = server.table("messages").size();
        chat.onActivityResult(400, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        idle();
        assertEquals(app.getString(R.string.FileSizePb), ShadowToast.getTextOfLatestToast());
        assertEquals(count, server.table("messages").size());
        // first + 2 counts only the picture and the text file, so the refused file added no local
        // row either.
        assertEquals(first + 2, ChatActivity.messages.size());
    }

    @Test
    public void j49_recordsSendsAndPlaysVoice() throws Exception {
        ChatActivity chat = chatWith(HEAD);
        // The voice message will take this position, and the recorder's file path is derived from
        // it.
        int index = ChatActivity.messages.size();
        String recorded = chat.getPathForRecordedAtIndex(index);
        // This assumes the server gives the new message one more than the highest ID. For example,
        // with a highest ID of 7 and an index of 3, the name is "8-3.m4a".
        String name = nextMessageId() + "-" + index + ".m4a";
        String kept = chat.getChatCacheDir() + "/VoiceFiles/" + name;
        for (String path : new String[]{recorded, kept}) { // what the device would read from the audio
            // Both the recorder's file and the kept copy report 1500 ms, so the duration and the
            // playback length are the same, whichever path the app reads.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }

        // a hold shorter than a second sends nothing and leaves no recording
        chat.onBeforeExpand();
        assertEquals(View.VISIBLE, chat.voiceTimerTv.getVisibility());
        chat.onCollapse(false);
        idle();
        // The short recording's file is deleted, and no row is added.
        assertFalse(new File(recorded).exists());
        assertEquals(index, ChatActivity.messages.size());

        // Robolectric's MediaRecorder writes nothing: the test puts the sound into the file the
        // recorder was given, and takes the hold as 1.5 s long
        chat.onBeforeExpand();
        chat.onExpand();
        byte[] sound = "not really AAC, but bytes all the same".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(recorded).toPath(), sound);
        // Pushing the start time back by 1500 ms makes the hold measure 1.5 s at collapse without
        // the test sleeping.
        chat.voiceStartTime -= 1500;
        chat.onBeforeCollapse();
        chat.onCollapse(false);
        idle();
        // The upload is stored under uploads/chat with the predicted name, which confirms the
        // prediction on the line that builds name.
        assertArrayEquals(sound, server.file("uploads/chat/" + name));
        assertEquals("~/uploads/chat/" + name, last(server.table("messages")).get("Message").getAsString());
        MessageRecyclerAdapter.VoiceViewHolder voice = (MessageRecyclerAdapter.VoiceViewHolder) holder(chat, index);
        // 1500 ms is shown in whole seconds as "00:01".
        assertEquals("00:01", voice.timeTv.getText().toString());
        assertTrue(shows(voice.imageIv, R.drawable.ic_play));

        // a tap plays the kept copy; a second tap pauses it
        voice.iconContainer.performClick();
        // The adapter creates its player on the first tap, so it is read only after the click.
        MediaPlayer player = chat.mMessageAdapter.player;
        // Playback uses the copy kept in the chat cache's VoiceFiles folder, not the recorder's
        // file.
        assertEquals(DataSource.toDataSource(kept), shadowOf(player).getDataSource());
        shadowOf(player).invokePreparedListener(); // the device reports the player ready
        assertTrue(player.isPlaying());
        assertTrue(shows(voice.imageIv, R.drawable.ic_pause));
        voice.iconContainer.performClick();
        assertFalse(player.isPlaying());
        assertTrue(shows(voice.imageIv, R.drawable.ic_play));
    }

    @Test
    public void j49_downloadsReceivedFileAfterStorageGrantAndOpensIt() throws Exception {
        // Denying storage forces the tap down the permission-request path.
        shadowOf((Application) app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Posted before the chat opens, so this file message is the last row.
        callAs(HEAD, "MessageAPI/PostMessage", "id=301&contactid=102&message=" + enc("~/uploads/files/homework-math.txt"));
        ChatActivity chat = chatWith(HEAD);
        int last = ChatActivity.messages.size() - 1;
        assertEquals("TXT", holder(chat, last).fileType_tv.getText().toString());

        // without storage access the tap asks for it, and the grant replays the tap
        holder(chat, last).itemImgLay.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog. The shadow is granted first, so the permission
        // check passes, and then the result callback is called by hand with the grant.
        chat.onRequestPermissionsResult(700, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The downloading toast appears as soon as the download starts, before idle() lets it
        // finish.
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        idle();

        // Downloads are saved in a Madyar folder on external storage under the file's own name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Madyar/homework-math.txt");
        assertArrayEquals(server.file("uploads/files/homework-math.txt"), Files.readAllBytes(saved.toPath()));
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type is derived from the .txt extension, and the Uri is shared through
        // FileProvider.
        assertEquals("text/plain", view.getType());
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, saved), view.getData());
        // The static in-progress flag is cleared once the download has finished and the file has
        // been opened.
        assertFalse(ChatActivity.isInProgress);
    }

    @Test
    public void rules_bubblesFollowSenderAndExtension() throws Exception {
        // These three posts come after the three seeded rows, in this order, which gives the six
        // rows whose view types are checked below.
        callAs(HEAD, "MessageAPI/PostMessage", "id=301&contactid=102&message=" + enc("~/uploads/chat/plan.pdf"));
        callAs(SchoolServer.STUDENT_ID, "MessageAPI/PostMessage", "id=102&contactid=301&message=" + enc("~/uploads/chat/clip.mp4"));
        callAs(SchoolServer.STUDENT_ID, "MessageAPI/PostMessage", "id=102&contactid=301&message=" + enc("~/uploads/chat/map.png"));
        ChatActivity chat = chatWith(HEAD);
        // head's text 0, own text 1, head's picture 10, head's pdf 10, own video 12, own picture 11
        List<Integer> types = new ArrayList<>();
        // View types are read from the adapter for every position, so no layout is needed.
        for (int i = 0; i < ChatActivity.messages.size(); i++) types.add(chat.mMessageAdapter.getItemViewType(i));
        assertEquals(List.of(0, 1, 10, 10, 12, 11), types);
        // File bubbles show the extension in capitals: pdf becomes PDF and mp4 becomes MP4.
        assertEquals("PDF", holder(chat, 3).fileType_tv.getText().toString());
        assertEquals("MP4", holder(chat, 4).fileType_tv.getText().toString());
    }

    @Test
    public void rules_failedSendAndUploadShowAlert() throws Exception {
        ChatActivity chat = chatWith(TEACHER);
        int first = ChatActivity.messages.size();
        // With the server stopped, both the send and the upload fail on connection.
        server.stop();
        chat.chatBox_ed.setText("سلام");
        chat.sendMsg_btn.performClick();
        idle();
        // A failed send keeps its row and marks it with the alert icon instead of removing it.
        assertTrue(shows(holder(chat, first).sent_status, R.drawable.alert));

        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        chat.onActivityResult(400, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        assertTrue(shows(holder(chat, first + 1).sent_status, R.drawable.alert));
        // The in-progress flag is also cleared when an upload fails.
        assertFalse(ChatActivity.isInProgress);
    }

    @Test
    public void rules_replyWhileSendsUndeliveredReloadsOnce() throws Exception {
        ChatActivity chat = chatWith(HEAD);
        for (String text : new String[]{"یک", "دو"}) {
            chat.chatBox_ed.setText(text);
            chat.sendMsg_btn.performClick();
            // Each send is idled on its own, so the two are stored in order and both are still
            // undelivered when the reply arrives.
            idle();
        }
        callAs(HEAD, "MessageAPI/PostMessage", "id=301&contactid=102&message=" + enc("سه"));
        chat.getCounter(); // the counter grew and the two sends are not yet delivered
        idle();
        // 6 = 3 seeded rows + 2 sends + 1 reply, so the reply is neither missing nor loaded twice.
        assertEquals(6, ChatActivity.messages.size());
    }

    @Test
    public void rules_recorderReleasedWhenStopFails() {
        ChatActivity chat = chatWith(HEAD);
        chat.onBeforeExpand();
        // The real recorder started by onBeforeExpand is released first, so it is not left open
        // when replaced.
        chat.audioRecorder.release();
        boolean[] released = {false};
        chat.audioRecorder = new MediaRecorder() { // a device's answer to a hold too short to record
            @Override public void stop() {
                throw new RuntimeException("stop failed");
            }

            @Override public void release() {
                released[0] = true;
            }
        };
        // onCollapse has to release the recorder even though stop throws, and it has to clear
        // isRecording.
        chat.onCollapse(false);
        assertTrue(released[0]);
        assertFalse(chat.isRecording);
    }

    @Test
    public void rules_galleryPickerMatches_archiveOpensAsArchive() throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter images = new IntentFilter(Intent.ACTION_PICK);
        images.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, images);
        ChatActivity chat = chatWith(HEAD);
        chat.upload_btn.performClick();
        ListView menu = (ListView) shadowOf((Application) app).getLatestPopupWindow().getContentView();
        // Item 1 is the menu entry whose started Intent is checked here.
        shadowOf(menu).performItemClick(1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertFalse(app.getPackageManager().queryIntentActivities(pick, 0).isEmpty());

        File zip = new File(Environment.getExternalStorageDirectory(), "Madyar/lessons.zip");
        // Both calls return true on each test's fresh external storage. A false from either would
        // fail the test before openFile runs.
        assertTrue(zip.getParentFile().mkdirs() && zip.createNewFile());
        chat.mMessageAdapter.openFile(zip);
        // The .zip extension maps to application/zip.
        assertEquals("application/zip", shadowOf(chat).getNextStartedActivity().getType());
    }

    @Test
    public void rules_storageDocumentsGiveAbsoluteFilePaths() {
        ResolveInfo storage = new ResolveInfo();
        storage.providerInfo = new ProviderInfo();
        storage.providerInfo.authority = "com.android.externalstorage.documents";
        // Registering this authority as a documents provider lets DocumentsContract treat the
        // built Uri as a document Uri.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), storage);
        // A "primary:" document ID maps onto the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg",
                ChatActivity.getPath(app, DocumentsContract.buildDocumentUri(storage.providerInfo.authority, "primary:DCIM/a.jpg")));
        // Any other volume ID is put under /storage/<id>/. For example, "ABCD-1234:Music/x.mp3"
        // becomes "/storage/ABCD-1234/Music/x.mp3".
        assertEquals("/storage/ABCD-1234/Music/x.mp3",
                ChatActivity.getPath(app, DocumentsContract.buildDocumentUri(storage.providerInfo.authority, "ABCD-1234:Music/x.mp3")));
    }

    @Test
    public void rules_noConversationsMarker_andNoSendPermissionHidesComposing() {
        // With this kind set, the launch path opens MessageActivity from the home screen, as in
        // messagesAfterPush.
        MyFirebaseMessagingService.FireBaseKind = "MESSAGE";
        MessageActivity list = (MessageActivity) next(startAsParent()); // the parent has no chats
        // When there are no conversations, the list is left without an adapter.
        assertNull(list.conversations_lv.getAdapter());
        assertEquals(View.VISIBLE, list.sendMessage_btn.getVisibility());

        // USER is static, so the change applies to every screen opened after it in this test.
        StartActivity.USER.SendMessage = false; // the school does not let its users write
        MessageActivity readOnly = open(MessageActivity.class);
        assertEquals(View.INVISIBLE, readOnly.sendMessage_btn.getVisibility());
        // Without send permission the role spinner is never given an adapter.
        assertNull(readOnly.role_spinner.getAdapter());
        ChatActivity chat = open(ChatActivity.class);
        assertEquals(View.GONE, ChatActivity.chatBox_hbl.getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    /** The device's media store, holding one picture, which it shares by path (_data) as a phone does. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, and the test must set the file
         * path before the query.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any Uri gets the same single row, holding only the file path in the _data column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type is fixed, since the provider only ever holds one PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: this provider only answers queries.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs in as the student and opens the app as a push of kind MESSAGE does: the list it shows. */
    private MessageActivity messagesAfterPush() {
        saveAccount(SchoolServer.STUDENT_PHONE, SchoolServer.STUDENT_PASSWORD, SchoolServer.STUDENT_ID, false);
        MyFirebaseMessagingService.FireBaseKind = "MESSAGE";
        // start() returns MainActivity, and with the push kind set, the next activity it starts is
        // the conversations list.
        return (MessageActivity) next(start());
    }

    /** The chat opened from the conversations list row of the given staff member. */
    private ChatActivity chatWith(int contact) {
        MessageActivity list = messagesAfterPush();
        RecyclerView rows = list.conversations_lv;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // ConversationListAdapter.messages is static and in row order, so index i matches row
            // i, and a row is found by its sender ID.
            if (ConversationListAdapter.messages.get(i).getFromCurrentUserID() == contact) {
                row(rows, i).performClick();
                return (ChatActivity) next(list);
            }
        }
        throw new AssertionError("no conversation with " + contact);
    }

    /** Runs the next frame (Robolectric's clock stands still and the frame is due later), so the views that the answers changed are laid out. */
    private static void frame() {
        // Advancing the paused clock by 50 ms makes the pending frame callbacks due, and they run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView only creates holders for laid-out rows. findViewHolderForAdapterPosition
        // returns null for others, so each lookup first scrolls and runs a frame.
        list.scrollToPosition(position);
        frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MessageRecyclerAdapter.ViewHolderMsg holder(ChatActivity chat, int position) {
        chat.mMessageRecycler.scrollToPosition(position);
        frame();
        // Voice rows come back as the subtype VoiceViewHolder, which callers cast to.
        return (MessageRecyclerAdapter.ViewHolderMsg) chat.mMessageRecycler.findViewHolderForAdapterPosition(position);
    }

    private static boolean shows(ImageView view, int drawable) {
        // Each getDrawable call returns a new Drawable, but drawables of the same resource share a
        // ConstantState. Comparing those states tells whether the view shows that resource.
        return view.getDrawable() != null && view.getDrawable().getConstantState()
                .equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** A call to the server as the given account: a staff member's app, or the student's other device. */
    private String callAs(int account, String path, String form) throws IOException {
        // The token goes in the query string after "?" or "&". For example,
        // "MessageAPI/GetMessages?id=301&contactid=102" gets "&Token=…" appended.
        URL url = new URL(server.baseUrl() + path + (path.contains("?") ? "&" : "?") + "Token=" + server.issueToken(account));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // A form makes this a URL-encoded POST. Without one, the connection stays a GET.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        // Form values are encoded because messages carry non-ASCII text and "~/" paths.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String name(int personnel) {
        // Staff names are read from the server's table, so assertions follow the seed data rather
        // than copies of it.
        for (JsonObject p : server.table("personnel"))
            if (p.get("ID").getAsInt() == personnel) return p.get("FullName").getAsString();
        throw new AssertionError(personnel);
    }

    private String text(int message) {
        for (JsonObject m : server.table("messages"))
            if (m.get("ID").getAsInt() == message) return m.get("Message").getAsString();
        throw new AssertionError(message);
    }

    private int nextMessageId() {
        int max = 0;
        // The highest message ID in the table, plus one. The voice test relies on the server
        // numbering the next message this way.
        for (JsonObject m : server.table("messages")) max = Math.max(max, m.get("ID").getAsInt());
        return max + 1;
    }

    private static JsonObject last(List<JsonObject> rows) {
        // This relies on the server's table keeping rows in insertion order, so the last row is
        // the newest message.
        return rows.get(rows.size() - 1);
    }
}

