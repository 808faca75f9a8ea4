/*
 * Checks what StartActivity does when its start-up request fails and when the server no longer
 * knows the saved token. The first test stops the test server so the request fails, then works
 * through the error dialog: copying the message to the clipboard, unchecking the box that turns
 * the dialog off app-wide, and retrying with no new dialog. The second test logs the parent in and
 * then drops that token on the server through LoginAPI/Exit. Starting the app must then clear the
 * saved login and start StartActivity again.
 */
package ir.brabetix.madyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.WebServices.Base.APIHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import schoolserver.SchoolServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J55: the error dialog of a failing call; and the rule that a 405 (unknown token) logs out. */
public class ErrorDialogTest extends AppTest {

    @Test
    public void j55_errorDialogCopiesTheMessageAndCanBeTurnedOff() {
        // Stopping the server before the activity is built makes its first request fail; the
        // dialog's message names the loopback host the request was sent to.
        server.stop();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = dialog.errorTv.getText().toString();
        assertTrue(message, message.contains("127.0.0.1"));
        assertEquals(View.VISIBLE, start.retryBtn.getVisibility());

        dialog.copyBt.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.app_copied), ShadowToast.getTextOfLatestToast());

        assertTrue(dialog.enableCh.isChecked());
        // The box starts checked, and one click switches the app-wide flag off, which the retry
        // below relies on.
        dialog.enableCh.performClick();
        assertFalse(MainApplication.isErrorDialogEnabled());
        dialog.closeBt.performClick();
        assertFalse(dialog.isShowing());

        // Counting the shown dialogs before the retry lets the equality prove that the second
        // failure added no dialog, while the retry button stays visible.
        int shown = ShadowDialog.getShownDialogs().size();
        start.retryBtn.performClick();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, start.retryBtn.getVisibility());
    }

    @Test
    public void anUnknownTokenLogsOut() throws Exception {
        saveAccount(SchoolServer.PARENT_PHONE, SchoolServer.PARENT_PASSWORD, SchoolServer.PARENT_ID, true);
        // the password was changed and the saved token dropped on another device
        account(SchoolServer.PARENT_ID).addProperty("Password", SchoolServer.md5("changed"));
        // Calling Exit with the current token makes the server forget it, so the app's next call
        // with that token is answered as an unknown token.
        URL exit = new URL(server.baseUrl() + "LoginAPI/Exit?CurrentUserID=201&Token=" + APIHelper.getToken());
        assertEquals(200, ((HttpURLConnection) exit.openConnection()).getResponseCode());

        ExitGuard.install();
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class);
        // The logout is expected to surface as a SecurityException during setup or the idle after
        // it, so both sit in one assertThrows; the controller is created outside it so the
        // activity can still be inspected afterwards.
        assertThrows(SecurityException.class, () -> {
            c.setup();
            idle();
        });
        StartActivity start = c.get();
        assertEquals("Token is expired.", ShadowToast.getTextOfLatestToast());
        // The empty user_info preferences, the restarted StartActivity and the null USER together
        // show that the saved login was dropped, not just hidden.
        assertTrue(prefs("user_info").getAll().isEmpty());
        assertEquals(StartActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(StartActivity.USER);
    }
}
