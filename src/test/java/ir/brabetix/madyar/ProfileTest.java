/*
 * Covers the profile screen and the settings reached from it: shown user data, the error-dialog
 * switch, rating the app, activation status, student info, the three password screens, language
 * and the contact form, plus what a guest may do. The helpers chain navigation: profile() starts
 * the parent's home screen and taps its profile icon, passwords() goes one step further, and tap
 * clicks a button and returns the activity that click started. Server-side results are read from
 * the test server's accounts and tables, where passwords are kept as md5 hashes, so they are
 * checked against SchoolServer.md5 of the plain text.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import ir.brabetix.madyar.Activities.ChangePassword;
import ir.brabetix.madyar.Activities.ChangeStudentPassword;
import ir.brabetix.madyar.Activities.ChoosePasswordOption;
import ir.brabetix.madyar.Activities.ContactUs;
import ir.brabetix.madyar.Activities.LanguageSettingActivity;
import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.PasswordSettingActivity;
import ir.brabetix.madyar.Activities.ProfileActivity;
import ir.brabetix.madyar.Activities.ShowActivatedActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Activities.StudentInfoActivity;

import java.util.List;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J13-J20: the profile screen and the settings reached from it. */
public class ProfileTest extends AppTest {

    @Test
    public void j13_profileShowsTheUserSwitchesErrorDialogsAndRatesTheApp() {
        ProfileActivity profile = profile();
        List<String> shown = texts(profile);
        assertTrue(shown.contains("علی احمدی"));
        assertTrue(shown.contains(String.valueOf(SchoolServer.PARENT_ID)));
        CheckBox errors = profile.findViewById(R.id.showErrorDialogCb);
        // Error dialogs are on by default. One click stores false under key-show-errors in the
        // DEFAULT-SHARED preferences.
        assertTrue(errors.isChecked());
        errors.performClick();
        assertFalse(prefs("DEFAULT-SHARED").getBoolean("key-show-errors", true));
        // The rate button sends an edit intent with a store URI to one fixed store package.
        profile.findViewById(R.id.rateApp_btn_id).performClick();
        Intent rate = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, rate.getAction());
        assertEquals("bazaar://details?id=ir.brabetix.madyar", rate.getDataString());
        assertEquals("com.farsitel.bazaar", rate.getPackage());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // the screen answers that with the not-installed toast.
        shadowOf(profile.getApplication()).checkActivities(true); // no store app on this device
        profile.findViewById(R.id.rateApp_btn_id).performClick();
        assertEquals(app.getString(R.string.bazarNotInstalled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j14_activationStatusIsAskedFromTheServer() {
        tap(profile(), R.id.activation_btn_id);
        // the seed's accounts are not activated: the mark stays hidden
        assertEquals(View.INVISIBLE, ShowActivatedActivity.activation_tv.getVisibility());
        // After the flag changes on the server, opening the screen again asks anew and shows the
        // mark, so the status is not cached.
        account(SchoolServer.PARENT_ID).addProperty("Activation", true);
        open(ShowActivatedActivity.class);
        assertEquals(View.VISIBLE, ShowActivatedActivity.activation_tv.getVisibility());
    }

    @Test
    public void j15_studentInfoShowsTheStudentsRecord() {
        List<String> shown = texts(tap(profile(), R.id.stuInfo_btn_id));
        // Each expected value is also the assertion message, so a failure names the missing one.
        for (String s : new String[]{"۹۰۲", "پایه نهم", "15", "ali.ahmadi", SchoolServer.PARENT_PHONE,
                "تهران، خیابان بهار، کوچه نسترن، پلاک ۱۲", "۱۴۰۳-۱۴۰۴", "دبیرستان نمونه مهر"})
            assertTrue(s, shown.contains(s));
    }

    @Test
    public void j16_changeOwnPassword() {
        ChangePassword screen = (ChangePassword) tap(passwords(), R.id.change_main_pass);
        fill(screen, R.id.oldPass_et_id, SchoolServer.PARENT_PASSWORD);
        fill(screen, R.id.setPass_et_id, "newpass99");
        // A mismatched repeat is caught on the device, shown as an error on the field, before any
        // request is sent.
        fill(screen, R.id.rePass_et_id, "newpass98");
        screen.findViewById(R.id.savePass_btn_id).performClick();
        assertEquals(app.getString(R.string.passNotMatch), screen.rePass_et.getError().toString());
        fill(screen, R.id.rePass_et_id, "newpass99");
        screen.findViewById(R.id.savePass_btn_id).performClick();
        idle();
        assertEquals(app.getString(R.string.passwordChanged), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The server stores the md5 of the new password.
        assertEquals(SchoolServer.md5("newpass99"), account(SchoolServer.PARENT_ID).get("Password").getAsString());
        // The account is still logged in on the next start after its password changed.
        start(); // the next start keeps the account logged in
        assertTrue(StartActivity.USER.isLoginStatus());
    }

    @Test
    public void j17_changeTheStudentsPassword() {
        ChangeStudentPassword screen = (ChangeStudentPassword) tap(passwords(), R.id.change_student_pass);
        // Three characters is below the allowed length, so the error goes on the static setPass_et
        // field.
        fill(screen, R.id.setPass_et_id, "abc");
        fill(screen, R.id.rePass_et_id, "abc");
        screen.findViewById(R.id.savePass_btn_id).performClick();
        assertEquals(app.getString(R.string.passLengthLimitted), ChangeStudentPassword.setPass_et.getError().toString());
        fill(screen, R.id.setPass_et_id, "student5678");
        fill(screen, R.id.rePass_et_id, "student5678");
        screen.findViewById(R.id.savePass_btn_id).performClick();
        idle();
        assertEquals(app.getString(R.string.passwordChanged), ShadowToast.getTextOfLatestToast());
        assertEquals(SchoolServer.md5("student5678"), account(SchoolServer.STUDENT_ID).get("Password").getAsString());
    }

    @Test
    public void j18_appLockPasswordIsSetChangedAndRemoved() {
        ChoosePasswordOption choose = passwords();
        PasswordSettingActivity lock = (PasswordSettingActivity) tap(choose, R.id.change_secondary_pass);
        // The old-password field stays hidden while no app-lock password is set.
        assertEquals(View.INVISIBLE, lock.oldPass_et.getVisibility()); // none set yet
        fill(lock, R.id.setPass_et_id, "1234");
        fill(lock, R.id.rePass_et_id, "1243");
        lock.findViewById(R.id.savePass_btn_id).performClick();
        assertEquals(app.getString(R.string.passNotMatch), lock.rePass_et.getError().toString());
        fill(lock, R.id.rePass_et_id, "1234");
        lock.findViewById(R.id.savePass_btn_id).performClick();
        // The lock password is kept in plain text, both in user_info and on USER.
        assertEquals("1234", prefs("user_info").getString("Password", null));
        assertEquals("1234", StartActivity.USER.getPassword());

        // Each tap on the chooser opens a new screen, which now shows the old-password field.
        lock = (PasswordSettingActivity) tap(choose, R.id.change_secondary_pass);
        fill(lock, R.id.oldPass_et_id, "0000");
        fill(lock, R.id.setPass_et_id, "5678");
        fill(lock, R.id.rePass_et_id, "5678");
        // The change button checks the old password first, so the wrong one leaves the stored
        // value unchanged.
        lock.findViewById(R.id.changePass_btn_id).performClick();
        assertEquals(app.getString(R.string.passWrong), lock.oldPass_et.getError().toString());
        fill(lock, R.id.oldPass_et_id, "1234");
        lock.findViewById(R.id.changePass_btn_id).performClick();
        assertEquals("5678", prefs("user_info").getString("Password", null));

        lock = (PasswordSettingActivity) tap(choose, R.id.change_secondary_pass);
        fill(lock, R.id.oldPass_et_id, "5678");
        lock.findViewById(R.id.delPass_btn_id).performClick();
        assertEquals(app.getString(R.string.passRemoved), ShadowToast.getTextOfLatestToast());
        // Removing the password writes the "~nothing" marker instead of deleting the key.
        assertEquals("~nothing", prefs("user_info").getString("Password", null));
    }

    @Test
    public void j19_languageChangesTheScreensStrings() {
        ProfileActivity profile = profile();
        LanguageSettingActivity lang = (LanguageSettingActivity) tap(profile, R.id.language_btn_id);
        assertTrue(lang.radioFarsi.isChecked());
        // The choice takes effect only after save. The reopened profile is then in English.
        lang.radioEnglish.performClick();
        lang.findViewById(R.id.saveLan_btn_id).performClick();
        assertTrue(texts(open(ProfileActivity.class)).contains("Language"));
        // Reopening the language screen shows the saved choice checked.
        lang = open(LanguageSettingActivity.class);
        assertTrue(lang.radioEnglish.isChecked());
        lang.radioArabic.performClick();
        lang.findViewById(R.id.saveLan_btn_id).performClick();
        ProfileActivity arabic = open(ProfileActivity.class);
        // The new screen runs in the Arabic locale and shows its Arabic strings.
        assertEquals("ar", arabic.getCurrentLanguage().getLanguage());
        assertTrue(texts(arabic).contains("اللغة"));
    }

    @Test
    public void j20_contactUsSendsTheMessageToTheServer() {
        ContactUs contact = (ContactUs) tap(profile(), R.id.contactus_btn_id);
        // The direct-message button brings up the form before it can be filled.
        contact.findViewById(R.id.directMsg_btn).performClick();
        // Text made only of spaces counts as empty and is refused on the device.
        fill(contact, R.id.problemMessage, "   ");
        contact.findViewById(R.id.sendMsg_btn_id).performClick();
        assertEquals(app.getString(R.string.reqiredField), contact.problemMessage.getError().toString());
        fill(contact, R.id.problemMessage, "صفحه نمرات دیر باز می شود");
        contact.findViewById(R.id.sendMsg_btn_id).performClick();
        idle();
        assertEquals("پیام شما ارسال شد.", ShadowToast.getTextOfLatestToast());
        // After sending, the app returns to the home screen.
        assertEquals(MainActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        List<JsonObject> sent = server.table("contacts");
        assertEquals(1, sent.size());
        assertEquals("صفحه نمرات دیر باز می شود", sent.get(0).get("Content").getAsString());
        // The message is stored with the parent's user id.
        assertEquals(SchoolServer.PARENT_ID, sent.get(0).get("UserID").getAsInt());
    }

    // ---- rules the jobs rest on

    @Test
    public void passwordsAreRefusedWhenShortWrongOrSameAsTheOtherAccount() {
        ChoosePasswordOption choose = passwords();
        ChangePassword own = (ChangePassword) tap(choose, R.id.change_main_pass);
        // Submitting with nothing typed puts a required error on the new-password field, with no
        // request sent.
        own.findViewById(R.id.savePass_btn_id).performClick();
        assertEquals("رمز عبور را وارد کنید", own.setPass_et.getError().toString());
        // A wrong old password passes the local checks and is refused by the server, shown as a
        // toast.
        fill(own, R.id.oldPass_et_id, "wrongold1");
        fill(own, R.id.setPass_et_id, "newpass99");
        fill(own, R.id.rePass_et_id, "newpass99");
        own.findViewById(R.id.savePass_btn_id).performClick();
        idle();
        assertEquals(app.getString(R.string.passNotMatch), ShadowToast.getTextOfLatestToast());
        fill(own, R.id.oldPass_et_id, SchoolServer.PARENT_PASSWORD);
        fill(own, R.id.setPass_et_id, SchoolServer.STUDENT_PASSWORD); // server: "-2"
        fill(own, R.id.rePass_et_id, SchoolServer.STUDENT_PASSWORD);
        own.findViewById(R.id.savePass_btn_id).performClick();
        idle();
        assertEquals(app.getString(R.string.passNotMatchWithStuPass), ShadowToast.getTextOfLatestToast());
        // On the server's refusal the screen stays open and the stored hash is unchanged.
        assertFalse(own.isFinishing());
        assertEquals(SchoolServer.md5(SchoolServer.PARENT_PASSWORD), account(SchoolServer.PARENT_ID).get("Password").getAsString());

        ChangeStudentPassword student = (ChangeStudentPassword) tap(choose, R.id.change_student_pass);
        // The reverse case is refused as well: a student password equal to the parent's.
        fill(student, R.id.setPass_et_id, SchoolServer.PARENT_PASSWORD);
        fill(student, R.id.rePass_et_id, SchoolServer.PARENT_PASSWORD);
        student.findViewById(R.id.savePass_btn_id).performClick();
        idle();
        assertEquals(app.getString(R.string.passNotMatchWithStuPass), ShadowToast.getTextOfLatestToast());
        assertEquals(SchoolServer.md5(SchoolServer.STUDENT_PASSWORD), account(SchoolServer.STUDENT_ID).get("Password").getAsString());
    }

    @Test
    public void aGuestProfileOffersLoginAndRefusesAccountPages() {
        // start without login opens the home screen as a guest.
        MainActivity main = start();
        main.profile_btn.performClick();
        ProfileActivity profile = (ProfileActivity) next(main);
        assertEquals(View.VISIBLE, profile.login_btn.getVisibility());
        // For a guest the profile shows login and hides contact and exit.
        assertEquals(View.GONE, profile.contactUs_btn.getVisibility());
        assertEquals(View.GONE, profile.exit_btn.getVisibility());
        profile.findViewById(R.id.activation_btn_id).performClick();
        // Account pages start nothing for a guest and ask for login with a toast.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(app.getString(R.string.enterURacc), ShadowToast.getTextOfLatestToast());
        profile.login_btn.performClick();
        assertTrue(shadowOf(profile).getNextStartedActivity().getBooleanExtra("extra-should-goto-profile", false));
    }

    /** The parent's home screen, then its profile icon. */
    private ProfileActivity profile() {
        MainActivity main = startAsParent();
        main.profile_btn.performClick();
        return (ProfileActivity) next(main);
    }

    private ChoosePasswordOption passwords() {
        return (ChoosePasswordOption) tap(profile(), R.id.pass_btn_id);
    }

    /**
     * The click must start an activity; next builds it so the caller can go on from there.
     */
    private Activity tap(Activity on, int button) {
        on.findViewById(button).performClick();
        return next(on);
    }

    private static void fill(Activity on, int field, String text) {
        ((EditText) on.findViewById(field)).setText(text);
    }
}
