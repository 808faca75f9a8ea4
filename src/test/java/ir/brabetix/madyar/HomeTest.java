/*
 * Exercises the home screen under Robolectric: the dashboard's header, marquee, badges, slides and
 * background image; where each menu tile leads; the exit dialog; and push messages that either
 * post a tray notification or go out as an in-app broadcast. Each test seeds preferences or the
 * test server's rows first and then starts the screen through the base class helpers, because the
 * screen reads that state while it starts. The private helpers at the end find a tile by its index
 * in the adapter's item list, so they rely on the grid's children following the same order as
 * adapter.items.
 */
package ir.brabetix.madyar;

import static ir.brabetix.madyar.Adapters.MainMenuAdapter.MainItemType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import ir.brabetix.madyar.Activities.ClassOnlineWebActivity;
import ir.brabetix.madyar.Activities.ExecutiveCalendarActivity;
import ir.brabetix.madyar.Activities.GradeWebActivity;
import ir.brabetix.madyar.Activities.LoginActivity;
import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.NewsActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Adapters.MainMenuAdapter;
import ir.brabetix.madyar.Adapters.MainMenuAdapter.MainItemType;
import ir.brabetix.madyar.CustomViews.MainItem.MainMenuItem;
import ir.brabetix.madyar.WebServices.MyFirebaseMessagingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J9-J12: the home screen (dashboard, menu tiles, exit) and the pushes that lead back to it. */
public class HomeTest extends AppTest {

    @Test
    public void j09_dashboardShowsSchoolFeaturedNewsBadgesSlidesAndBackground() {
        // Paused async tasks would otherwise wait for the looper. Running them inline means the
        // background image is already saved, recorded in its preference and set on MainBack by the
        // time the checks at the end run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the background download, in step
        // Marks one news item as seen before start. The news badge is the server's count minus
        // this number, so three on the server shows as 2.
        prefs("notification").edit().putInt("News", 1).commit();
        // Set on the server before start, because the header's name is chosen while the screen
        // starts.
        server.school.addProperty("PlanID", 2); // plans above 1 show the school's own name
        MainActivity main = startAsParent();
        List<String> shown = texts(main);
        assertEquals("دبیرستان نمونه مهر", MainActivity.schoolName_tv.getText().toString());
        assertTrue(shown.contains("جلسه اولیا و مربیان")); // featured news in the marquee
        assertEquals("2", badge(main, NEWS)); // 3 news on the server, 1 seen
        assertEquals("5", badge(main, GRADE));
        assertTrue(shown.contains("اردوی پاییزه") && shown.contains("مسابقه ریاضی")); // slide captions
        assertEquals(View.VISIBLE, MainActivity.Slidelayout.getVisibility());
        // One banner for each of the two slide captions checked above.
        assertEquals(2, main.bannersRV.getAdapter().getItemCount());
        // The downloaded image is named in the BackAddress preference and written to the app's
        // private Images directory. Both are checked before the drawable on MainBack.
        assertEquals("app-back.png", prefs("BackAddress").getString("BackImageAddress", null));
        assertTrue(new File(app.getDir("Images", Context.MODE_PRIVATE), "app-back.png").exists());
        assertTrue(MainActivity.MainBack.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void j10_menuTilesOpenTheirScreens() {
        MainActivity main = startAsParent();
        // Each opened call takes the next started intent off the shadow's queue, so the checks
        // have to stay in tap order.
        assertEquals(GradeWebActivity.class.getName(), opened(main, GRADE));
        assertEquals(ExecutiveCalendarActivity.class.getName(), opened(main, CALENDARS));
        tap(main, NEWS);
        // next builds the activity that the news tap started, so its list is filled from the
        // server's news rows.
        NewsActivity news = (NewsActivity) next(main);
        assertTrue(texts(news).contains("برندگان مسابقه ریاضی"));
        // the online class first asks for the microphone and the camera
        tap(main, ONLINE_CLASS);
        // With the microphone and camera not yet granted, the tap starts the system permission
        // request and not the class screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting both on the application shadow lets the same tile pass its check on the second
        // tap.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals(ClassOnlineWebActivity.class.getName(), opened(main, ONLINE_CLASS));
    }

    @Test
    public void j11_backAsksBeforeLeaving() {
        MainActivity main = start();
        // Back opens a confirmation dialog and does not finish at once.
        main.onBackPressed();
        Dialog box = ShadowDialog.getLatestDialog();
        // The no button closes the dialog and leaves the activity running.
        box.findViewById(R.id.exitBOx_no_btn_id).performClick();
        assertFalse(box.isShowing());
        assertFalse(main.isFinishing());
        // A second back press builds a new dialog, so the latest dialog is looked up again and not
        // reused.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitBox_yes_btn_id).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void j12_dataPushNotifiesAndItsKindOpensOnTheHomeScreen() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A data message carries all its fields as one JSON string under the data key. Its Kind is
        // kept by the service and later chooses which screen the home screen opens.
        service.onMessageReceived(data("{\"title\":\"خبر تازه\",\"Message\":\"جلسه اولیا و مربیان\",\"Kind\":\"NEWS\","
                + "\"is_background\":true,\"image\":\"\",\"timestamp\":\"1403-07-14 12:30:00\",\"payload\":{}}"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5533);
        assertEquals("خبر تازه", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("جلسه اولیا و مربیان", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification starts StartActivity and not the news screen; the routing
        // happens once the home screen starts.
        assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        MainActivity main = startAsParent(); // the tap starts the launcher, which opens the home screen
        // The stored NEWS kind makes the home screen start NewsActivity by itself.
        assertEquals(NewsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyFirebaseMessagingService.FireBaseKind); // consumed once
    }

    // ---- rules the jobs rest on

    @Test
    public void badgesAreServerCountLessSeenExceptRawExamsAndZeroWithoutAccess() {
        // Seen counts for three tiles. Traced with the server's counts: messages 3 - 3 = 0, so
        // hidden; grades 5 - 2 = 3; the exam tile shows the open exam count of 1 with the seen
        // count of 1 ignored.
        prefs("notification").edit().putInt("Messages", 3).putInt("Grade", 2).putInt("Exam", 1).commit();
        MainActivity main = startAsParent();
        assertNull(badge(main, MESSAGE)); // 3 to the student, 3 seen: hidden
        assertEquals("3", badge(main, GRADE)); // 5 - 2
        assertEquals("1", badge(main, ONLINE_EXAM)); // the open exam, the seen count not taken off
        // Access is turned off after start. Calling checkNotification again recomputes every
        // badge, so the grade badge disappears.
        StartActivity.USER.Grade = false;
        // "ok" has two characters, which is below the three-character minimum for showing the
        // marquee.
        StartActivity.USER.setFeaturedNews("ok");
        main.checkNotification();
        assertNull(badge(main, GRADE));
        assertEquals(View.GONE, MainActivity.Topnotlayout.getVisibility()); // under 3 characters
    }

    @Test
    public void tilesNeedLoginAndTheirFlag() {
        // start without the parent login leaves a guest on the home screen.
        MainActivity guest = start();
        tap(guest, NEWS);
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is asked to go on to the profile once login succeeds.
        assertTrue(login.getBooleanExtra("extra-should-goto-profile", false));
        assertEquals(app.getString(R.string.enterURacc), ShadowToast.getTextOfLatestToast());
        tap(guest, GALLERY); // the one tile without login, still behind its flag
        assertNull(shadowOf(guest).getNextStartedActivity());
        assertEquals(app.getString(R.string.noAccess), ShadowToast.getTextOfLatestToast());

        MainActivity main = startAsParent();
        // The flag is cleared after the screen started, so the tap must read it when clicked.
        StartActivity.USER.Calendars = false;
        // Clears the guest run's toasts so the check sees only this tap's toast.
        ShadowToast.reset();
        tap(main, CALENDARS);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.noAccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushesInFrontBroadcastAndNeedTheirParts() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        List<Intent> got = new ArrayList<>();
        // Captures every local broadcast on the pushNotification action, which is how a push
        // reaches the app while it is in front.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("pushNotification"));
        Bundle b = new Bundle();
        // The gcm.n keys make RemoteMessage report a notification with this title and body, and
        // Kind travels as a data field beside them.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "پیام جدید");
        b.putString("gcm.n.body", "سلام");
        b.putString("Kind", "MESSAGE");
        service.onMessageReceived(new RemoteMessage(b)); // app in front: in-app broadcast
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only after
        // idle.
        idle();
        assertEquals(1, got.size());
        assertEquals("پیام جدید", got.get(0).getStringExtra("Title"));
        assertEquals("MESSAGE", got.get(0).getStringExtra("Kind"));
        // With no running processes listed, the service's foreground check fails, so the same
        // message sends no broadcast and the count stays at 1.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        service.onMessageReceived(new RemoteMessage(b)); // in the background: the tray's business
        idle();
        assertEquals(1, got.size());
        // a data message without its payload shows nothing, though its Kind is kept
        service.onMessageReceived(data("{\"title\":\"t\",\"Message\":\"m\",\"Kind\":\"CALENDAR\"}"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("CALENDAR", MyFirebaseMessagingService.FireBaseKind);
    }

    @Test
    public void guestsSeeTheAppLabelAlsoWhenItIsAStringResource() {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Clearing the literal label makes loadLabel fall back to labelRes, which is the resource
        // case under test.
        info.nonLocalizedLabel = null;
        info.labelRes = R.string.app_name;
        start();
        // For a guest the school name view shows the app label resolved from its resource.
        assertEquals(app.getString(R.string.app_name), MainActivity.schoolName_tv.getText().toString());
    }

    @Test
    public void hiddenTilesComeBackInTheirPlaceAndDisabledTilesAreDisabled() {
        // Built straight from the application context, with no activity or grid around it.
        MainMenuAdapter menu = new MainMenuAdapter(app);
        // Three tiles are hidden and then shown again in reverse order. The list must come back
        // equal to the full enum order, so showItem puts each tile back at its enum position and
        // not at the end.
        menu.showItem(GRADE, false);
        menu.showItem(NEWS, false);
        menu.showItem(REPORT, false);
        menu.showItem(REPORT, true);
        menu.showItem(NEWS, true);
        menu.showItem(GRADE, true);
        assertEquals(Arrays.asList(MainItemType.values()), menu.items);
        // getView reads disabledItems each time, so adding after construction affects the next
        // view it builds.
        menu.disabledItems.add(NEWS);
        assertFalse(menu.getView(menu.items.indexOf(NEWS), null, null).isEnabled());
        assertTrue(menu.getView(menu.items.indexOf(GRADE), null, null).isEnabled());
    }

    /**
     * Wraps a JSON string the way a data-only push arrives, under a single data key.
     */
    private static RemoteMessage data(String json) {
        Bundle b = new Bundle();
        b.putString("data", json);
        return new RemoteMessage(b);
    }

    private static void tap(MainActivity main, MainItemType type) {
        // Uses the tile's index in adapter.items as its child index in the grid, so every tile
        // must already be laid out as a child.
        main.menuGV.getChildAt(main.adapter.items.indexOf(type)).performClick();
    }

    private static String opened(MainActivity main, MainItemType type) {
        tap(main, type);
        // If the tap started nothing, getNextStartedActivity returns null and this throws.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** The badge a tile shows, or null when it shows none. */
    private static String badge(MainActivity main, MainItemType type) {
        // Builds a fresh tile view from the adapter instead of reading the grid, so the badge
        // reflects the current counts after checkNotification.
        MainMenuItem item = (MainMenuItem) main.adapter.getView(main.adapter.items.indexOf(type), null, main.menuGV);
        return item.badgeFL.getVisibility() == View.VISIBLE ? item.badgeTV.getText().toString() : null;
    }
}
