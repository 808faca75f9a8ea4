/*
 * Drives the account screens in Robolectric against a local SchoolServer. It covers logging in
 * from the guest's home screen, the forgotten-password message, the SMS activation code, switching
 * and removing saved accounts, logging out, the school request form and the activation page. Most
 * tests seed SharedPreferences, click real views and call idle() after each click that sends a
 * request. They then check the stored preferences, the server's tables and the activities started.
 * started() empties the queue of started intents, so each call sees only the starts since the
 * previous call.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import ir.brabetix.madyar.Activities.InsertActivationNumActivity;
import ir.brabetix.madyar.Activities.LoginActivity;
import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.MultiUsersSelect;
import ir.brabetix.madyar.Activities.PayActivationActivityWeb;
import ir.brabetix.madyar.Activities.ProfileActivity;
import ir.brabetix.madyar.Activities.SendRequestActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Activities.UrReqSentActivity;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2-J8: log in, forgotten password, SMS code, saved accounts, log out, the school request, activation. */
public class AccountsTest extends AppTest {

    /**
     * The md5 forms that LoginActivity stores and sends, used to build the expected account
     * entries.
     */
    static final String PARENT_MD5 = SchoolServer.md5(SchoolServer.PARENT_PASSWORD);
    static final String STUDENT_MD5 = SchoolServer.md5(SchoolServer.STUDENT_PASSWORD);

    /** An entry of "MultiUser"/"users_manager_acc" as LoginActivity writes it. */
    static String entry(String phone, String md5, int id, String name, String role) {
        // Same layout as LoginActivity.saveAccount, with the role twice, so a whole expected list
        // can be compared as one string.
        return phone + ";;" + md5 + ";;" + id + ";;" + name + ";;" + role + ";;" + role;
    }

    /** The guest's path to the login screen: the login prompt of the home screen. */
    LoginActivity loginScreen() {
        MainActivity main = start();
        // The guest's home screen opens the login screen from TopnotLayout; next gives the
        // activity that was started.
        main.findViewById(R.id.TopnotLayout).performClick();
        return (LoginActivity) next(main);
    }

    static void typeAndLogin(LoginActivity login, String phone, String password) {
        login.phoneET.setText(phone);
        login.passwordET.setText(password);
        login.loginBtn.performClick();
        idle();
    }

    /**
     * Intents with a component give their class name relative to the app package, such as
     * ".Activities.StartActivity". Implicit intents, such as a browser view, give their action
     * instead.
     */
    static List<String> started(Activity a) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName());
        return names;
    }

    ProfileActivity profileAsParent(String... accounts) {
        // Seeds the saved-account list before the parent logs in, so the profile and
        // MultiUsersSelect show these entries.
        prefs("MultiUser").edit().putString("users_manager_acc", String.join(",", accounts)).commit();
        MainActivity main = startAsParent();
        main.findViewById(R.id.profile_iv_id).performClick();
        return (ProfileActivity) next(main);
    }

    static String fetch(String url, int expectedCode) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(expectedCode, c.getResponseCode());
        // The response code is asserted before the body is read. Codes of 400 and above are read
        // from the error stream, because getInputStream throws for them.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void j2_logInSavesTheAccountAndGoesOnToTheProfile() {
        // The parent's older entry has a stale md5 and should be replaced and moved to the end,
        // while the student's entry keeps first place.
        String older = entry(SchoolServer.STUDENT_PHONE, STUDENT_MD5, SchoolServer.STUDENT_ID, "S", "x");
        prefs("MultiUser").edit().putString("users_manager_acc",
                older + "," + entry(SchoolServer.PARENT_PHONE, "oldmd5", SchoolServer.PARENT_ID, "P", "x")).commit();
        LoginActivity login = loginScreen();
        assertEquals(View.GONE, login.descriptionTV.getVisibility());

        // Each invalid try must stop before any activity starts: an empty phone, an empty
        // password, and a wrong password that the server rejects.
        typeAndLogin(login, "", SchoolServer.PARENT_PASSWORD);
        assertNotNull(login.phoneET.getError());
        typeAndLogin(login, SchoolServer.PARENT_PHONE, "");
        assertNotNull(login.passwordET.getError());
        typeAndLogin(login, SchoolServer.PARENT_PHONE, "wrong");
        assertEquals(app.getString(R.string.login_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        typeAndLogin(login, SchoolServer.PARENT_PHONE, SchoolServer.PARENT_PASSWORD);
        assertEquals(SchoolServer.PARENT_ID, prefs("user_info").getInt("ID", 0));
        assertTrue(prefs("user_info").getBoolean("Parent", false));
        assertEquals(SchoolServer.PARENT_PHONE + "," + PARENT_MD5, prefs("user_info").getString("uAndPOfUser", null));
        // the name is the one UserAPI/GetUserData gives: a parent's is its student's
        assertEquals(older + "," + entry(SchoolServer.PARENT_PHONE, PARENT_MD5, SchoolServer.PARENT_ID, "علی احمدی",
                app.getString(R.string.login_role_parent)), prefs("MultiUser").getString("users_manager_acc", null));
        // LoginActivity finishes itself once it has started StartActivity in a fresh task.
        assertTrue(login.isFinishing());

        StartActivity start = (StartActivity) next(login);
        assertTrue(start.getIntent().getBooleanExtra("extra-should-goto-profile", false));
        assertEquals(SchoolServer.PARENT_ID, StartActivity.USER.getUserID());
        assertEquals("علی احمدی", StartActivity.USER_INFO.getFullName());
        List<String> opened = started(start);
        // Sorted, so the check does not depend on the order in which the two starts are recorded.
        Collections.sort(opened);
        assertEquals(List.of(".Activities.MainActivity", ".Activities.ProfileActivity"), opened);
    }

    @Test
    public void j3_forgotPasswordShowsTheServersMessage() {
        LoginActivity login = loginScreen();
        login.forgetBtn.performClick();
        assertNotNull(login.phoneET.getError());
        login.phoneET.setText("09129999999");
        login.forgetBtn.performClick();
        idle();
        // An unknown number still produces a toast carrying the server's own message.
        assertEquals("کاربری با این نام کاربری پیدا نشد.", ShadowToast.getTextOfLatestToast());
        login.phoneET.setText(SchoolServer.STUDENT_PHONE);
        login.forgetBtn.performClick();
        idle();
        assertEquals("رمز عبور با پیامک به شماره " + SchoolServer.STUDENT_PHONE + " فرستاده شد.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j4_smsCodeIsCheckedAndSent() {
        LoginActivity login = loginScreen();
        typeAndLogin(login, SchoolServer.STUDENT_PHONE, SchoolServer.STUDENT_PASSWORD);
        started(next(login)); // StartActivity loads the student
        InsertActivationNumActivity code = open(InsertActivationNumActivity.class);
        // The SMS screen shows the phone that was typed at login.
        assertEquals(SchoolServer.STUDENT_PHONE, code.phoneNum_tv.getText().toString());
        // the countdown goes on while the user reads the SMS elsewhere, and then offers a resend
        getInstrumentation().callActivityOnPause(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        getInstrumentation().callActivityOnResume(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, code.resendActivation.getVisibility());
        String right = "" + LoginActivity.getRandomNum();
        // This always gives a different six-digit code. A code starting with 9 is at least 900000,
        // so never 100000; any other code is at most 899999, so never 999999.
        String wrong = right.startsWith("9") ? "100000" : "999999";

        code.activationNum_ed.setText(wrong);
        idle();
        assertEquals(app.getString(R.string.insertedWrong), code.activationLay.getError().toString());
        assertNull(shadowOf(code).getNextStartedActivity());

        code.activationNum_ed.setText(right);
        idle();
        // Row 1 of the server's accounts table is the student's, and it must now hold the typed
        // code and a token.
        JsonObject student = server.table("accounts").get(1);
        assertEquals(right, student.get("ActivationCode").getAsString());
        assertTrue(student.has("TokenID"));
        assertEquals(SchoolServer.STUDENT_ID, prefs("user_info").getInt("ID", 0));
        assertTrue(prefs("user_info").contains("tokenID"));
        assertEquals(List.of(".Activities.StartActivity"), started(code));
    }

    @Test
    public void j5_switchAndAddSavedAccounts() {
        ProfileActivity profile = profileAsParent(
                entry(SchoolServer.PARENT_PHONE, PARENT_MD5, SchoolServer.PARENT_ID, "مریم احمدی", "ولی"),
                entry(SchoolServer.STUDENT_PHONE, STUDENT_MD5, SchoolServer.STUDENT_ID, "علی احمدی", "دانش آموز"));
        profile.users_btn.performClick();
        MultiUsersSelect users = (MultiUsersSelect) next(profile);
        // Each row shows the saved name followed by the role. With two accounts, the third slot
        // stays hidden.
        assertEquals("مریم احمدی ولی", users.user1.getText().toString());
        assertEquals("علی احمدی دانش آموز", users.user2.getText().toString());
        assertEquals(View.GONE, users.user3Layout.getVisibility());

        users.AddUser.performClick();
        LoginActivity login = (LoginActivity) next(users);
        assertEquals(app.getString(R.string.AddUser), login.descriptionTV.getText().toString());
        assertEquals(View.VISIBLE, login.descriptionTV.getVisibility());

        // From here the account switch is expected to end by throwing SecurityException. The
        // assertions after it check the preferences and the started StartActivity.
        ExitGuard.install();
        assertThrows(SecurityException.class, () -> users.user2.performClick());
        assertEquals(SchoolServer.STUDENT_ID, prefs("user_info").getInt("ID", 0));
        assertEquals(SchoolServer.STUDENT_PHONE + "," + STUDENT_MD5, prefs("user_info").getString("uAndPOfUser", null));
        assertEquals(List.of(".Activities.StartActivity"), started(users));
        // the restart asks the student's data as a student's, not with the parent's flag
        start();
        assertEquals(SchoolServer.STUDENT_ID, StartActivity.USER.getUserID());
        assertFalse(prefs("user_info").getBoolean("Parent", true));
        // the saved accounts' passwords stay out of the phone's backups
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void removingAccountsSwitchesOffTheCurrentOneAndLogsOutAfterTheLast() {
        String other = entry("09123333333", "md5", 303, "رضا رضایی", "ولی");
        String student = entry(SchoolServer.STUDENT_PHONE, STUDENT_MD5, SchoolServer.STUDENT_ID, "علی احمدی", "دانش آموز");
        ProfileActivity profile = profileAsParent(student,
                entry(SchoolServer.PARENT_PHONE, PARENT_MD5, SchoolServer.PARENT_ID, "مریم احمدی", "ولی"), other);
        profile.users_btn.performClick();
        MultiUsersSelect users = (MultiUsersSelect) next(profile);
        ExitGuard.install();

        // del1 removes the first entry of the list. The student's entry is not the logged-in
        // account, so the parent stays current.
        users.del1.performClick(); // not the current account: only the list changes
        assertEquals("مریم احمدی ولی", users.user1.getText().toString());
        assertEquals(View.GONE, users.user3Layout.getVisibility());
        assertEquals(SchoolServer.PARENT_ID, prefs("user_info").getInt("ID", 0));

        assertThrows(SecurityException.class, () -> users.del1.performClick()); // the current one
        // Removing the current account leaves the remaining entry alone in the list, and its id
        // becomes the current ID.
        assertEquals(other, prefs("MultiUser").getString("users_manager_acc", null));
        assertEquals(303, prefs("user_info").getInt("ID", 0));
        assertEquals(List.of(".Activities.StartActivity"), started(users));

        assertThrows(SecurityException.class, () -> users.del1.performClick()); // the last one
        // After the last removal the list is an empty string and user_info is cleared completely.
        assertEquals("", prefs("MultiUser").getString("users_manager_acc", null));
        assertTrue(prefs("user_info").getAll().isEmpty());
        assertEquals(List.of(".Activities.StartActivity"), started(users));
    }

    @Test
    public void j6_logOutAfterConfirming() throws IOException {
        ProfileActivity profile = profileAsParent();
        String token = APIHelper.getToken();
        profile.exit_btn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(SchoolServer.PARENT_ID, prefs("user_info").getInt("ID", 0));
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.exit_btn.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.doUwanExit),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming clears user_info, resets StartActivity.USER and restarts at StartActivity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs("user_info").getAll().isEmpty());
        assertNull(StartActivity.USER);
        assertEquals(List.of(".Activities.StartActivity"), started(profile));
        // LoginAPI/Exit made the server forget the token
        fetch(server.baseUrl() + "UserAPI/GetUserData?CurrentUserID=201&Token=" + token, 405);
    }

    @Test
    public void j7_requestTheAppForASchool() {
        start();
        SendRequestActivity req = open(SendRequestActivity.class);
        // Sending the empty form only marks the name field.
        SendRequestActivity.sendReq_btn.performClick();
        assertNotNull(SendRequestActivity.fullName_sendReq_tv.getError());
        SendRequestActivity.fullName_sendReq_tv.setText("حسن کریمی");
        SendRequestActivity.school_sendReq_tv.setText("دبستان امید");
        SendRequestActivity.city_sendReq_tv.setText("شیراز");
        SendRequestActivity.mobile_sendReq_tv.setText("09135555555");
        // With every text filled in but no role chosen, nothing reaches the server's requests
        // table.
        SendRequestActivity.sendReq_btn.performClick(); // no role chosen yet
        idle();
        assertTrue(server.table("requests").isEmpty());

        // Position 6 of the role spinner is the role that the stored row is checked against below.
        SendRequestActivity.role_sendReq_tv.setSelection(6);
        SendRequestActivity.sendReq_btn.performClick();
        idle();
        JsonObject row = server.table("requests").get(0);
        assertEquals("حسن کریمی", row.get("Name").getAsString());
        assertEquals("دبستان امید", row.get("SchoolName").getAsString());
        assertEquals("شیراز", row.get("City").getAsString());
        assertEquals("09135555555", row.get("Mobile").getAsString());
        assertEquals("معلم", row.get("Role").getAsString());

        UrReqSentActivity sent = (UrReqSentActivity) next(req);
        UrReqSentActivity.demoLogin.performClick();
        idle();
        assertEquals(List.of(".Activities.StartActivity"), started(sent));
        assertEquals(3062, prefs("user_info").getInt("ID", 0));
    }

    @Test
    public void j8_payToActivateOpensTheActivationPage() throws IOException {
        // A student account is set up with its plain password before the app starts.
        saveAccount(SchoolServer.STUDENT_PHONE, SchoolServer.STUDENT_PASSWORD, SchoolServer.STUDENT_ID, false);
        start();
        Intent intent = new Intent(app, PayActivationActivityWeb.class).putExtra("Extra_Cell", SchoolServer.STUDENT_PHONE)
                .putExtra("Extra_Pass", "123456").putExtra("Extra_UserID", "" + SchoolServer.STUDENT_ID);
        PayActivationActivityWeb pay = open(intent);
        Intent browser = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The activation URL is built from the user id and phone extras and the current token. The
        // "Extra_Pass" value is sent as ActivationCode.
        assertEquals(server.baseUrl() + "home/activateuser?UserID=102&CellPhone=" + SchoolServer.STUDENT_PHONE
                + "&ActivationCode=123456&Token=" + APIHelper.getToken(), url);
        assertTrue(fetch(url, 200).contains("حساب شما فعال نشده است"));
        // The page opens in the browser, and this screen is expected to stay open.
        assertFalse(pay.isFinishing());
    }
}
