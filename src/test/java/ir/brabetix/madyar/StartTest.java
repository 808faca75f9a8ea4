/*
 * Drives the launcher through AppTest's helpers and checks what StartActivity leaves in its static
 * fields in three cases: no account, a saved parent account, and a local lock password. A saved
 * account must come back logged in, with a new token, the user's details and the school name. A
 * lock password must hold the launcher until the right one is typed.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the launcher, for a guest, for a saved account, and behind the local lock password. */
public class StartTest extends AppTest {

    @Test
    public void j1_guestGetsTheHomeScreen() {
        MainActivity main = start();
        assertNotNull(main);
        assertFalse(StartActivity.USER.isLoginStatus());
        // Rules are loaded even when nobody is logged in.
        assertNotNull(StartActivity.PRIMARY_INFO.getRules());
    }

    @Test
    public void j1_savedAccountRefreshesTokenAndLoadsUserAndSchool() {
        saveAccount(SchoolServer.PARENT_PHONE, SchoolServer.PARENT_PASSWORD, SchoolServer.PARENT_ID, true);
        // Read before start so the test can check that login replaced it.
        String oldToken = APIHelper.getToken();
        MainActivity main = start();
        assertNotNull(main);
        assertTrue(StartActivity.USER.isLoginStatus());
        assertEquals(SchoolServer.PARENT_ID, StartActivity.USER.getUserID());
        assertNotNull(StartActivity.USER.getSchoolName());
        assertNotNull(StartActivity.USER_INFO.getFullName());
        assertFalse(oldToken.equals(APIHelper.getToken()));
    }

    @Test
    public void j1_lockPasswordIsAskedAndAWrongOneRefused() {
        // A Password under user_info turns the lock on here, and no account is saved.
        prefs("user_info").edit().putString("Password", "1234").commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        // Nothing is started while the lock waits for input.
        assertNull(shadowOf(start).getNextStartedActivity());
        EditText pass = start.findViewById(R.id.start_password_et);
        Button ok = start.findViewById(R.id.start_ok_btn);
        pass.setText("9999");
        ok.performClick();
        // A wrong password sets an error on the field and still opens nothing.
        assertNotNull(pass.getError());
        assertNull(shadowOf(start).getNextStartedActivity());
        pass.setText("1234");
        ok.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The accepted password is copied into the static user.
        assertEquals("1234", StartActivity.USER.getPassword());
    }
}
