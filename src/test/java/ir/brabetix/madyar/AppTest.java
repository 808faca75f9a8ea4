package ir.brabetix.madyar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.internal.DebouncingOnClickListener;

import com.androidnetworking.AndroidNetworking;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import ir.brabetix.madyar.Activities.MainActivity;
import ir.brabetix.madyar.Activities.StartActivity;
import ir.brabetix.madyar.Entities.MadyarTime;
import ir.brabetix.madyar.WebServices.Base.APIHelper;
import ir.brabetix.madyar.WebServices.Base.ServiceGenerator;
import ir.brabetix.madyar.WebServices.MadyarAPI;
import ir.brabetix.madyar.WebServices.MyFirebaseMessagingService;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;
import schoolserver.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared set-up of the job tests: the host's part (FirebaseInitProvider installed, as Robolectric runs
 * no manifest provider), the stand-in server on a free loopback port with fresh seed data, the app's
 * base-url setting pointed at it, and helpers to wait for the app's calls and to follow its intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected SchoolServer server;
    protected final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startHostAndServer() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ir.brabetix.madyar.firebaseinitprovider");
        server = SchoolServer.start(0);
        APIHelper.setBaseUrl(server.baseUrl());
        // On a phone Retrofit calls back on the main thread (its Android platform); this JVM is not
        // Dalvik, so the host gives the app's own Retrofit (client, interceptor, converters) that
        // executor. It also replaces the service cached for an earlier test's base URL.
        ServiceGenerator.createService(MadyarAPI.class, server.baseUrl());
        APIHelper.madyarApi = ServiceGenerator.retrofit.newBuilder()
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(MadyarAPI.class);
        StartActivity.USER = null;
        StartActivity.USER_INFO = null;
        StartActivity.PRIMARY_INFO = null;
        MadyarTime.BootTimeDiff = -1;
        MyFirebaseMessagingService.FireBaseKind = null;
        // each test is a new process on a phone: no receiver of an earlier test's screens stays, and
        // no ButterKnife click is still debounced (its re-enable post dies with the last test's looper)
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        ExitGuard.uninstall();
        server.stop();
    }

    /** Runs the main looper until the app's network calls have come back (bounded in time). */
    public static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            int ran = 0;
            while (!main.isIdle() && ran < 500) {
                main.runOneTask();
                ran++;
            }
            quiet = inFlight() == 0 && ran < 500 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int inFlight() {
        Dispatcher d = ServiceGenerator.getClient().dispatcher();
        Dispatcher n = AndroidNetworking.getClient().dispatcher();
        return d.runningCallsCount() + d.queuedCallsCount() + n.runningCallsCount() + n.queuedCallsCount();
    }

    public SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The server's live row of one account: tests read it and change it. */
    public JsonObject account(int id) {
        for (JsonObject a : server.rows("accounts")) if (a.get("ID").getAsInt() == id) return a;
        throw new AssertionError("no account " + id);
    }

    /** Saves a seed account as LoginActivity does (token, user_info) without the login screen. */
    public void saveAccount(String phone, String password, int id, boolean parent) {
        APIHelper.saveToken(server.issueToken(id));
        prefs("user_info").edit().putInt("ID", id).putBoolean("Parent", parent)
                .putString("uAndPOfUser", phone + "," + SchoolServer.md5(password)).commit();
    }

    /** Starts the app at its launcher as a saved parent and returns the home screen it opens. */
    public MainActivity startAsParent() {
        saveAccount(SchoolServer.PARENT_PHONE, SchoolServer.PARENT_PASSWORD, SchoolServer.PARENT_ID, true);
        return start();
    }

    /** Starts StartActivity, waits for its calls and opens the activity it started (MainActivity). */
    public MainActivity start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return (MainActivity) next(start);
    }

    /** Builds and shows the activity that the given one started last; null when it started none. */
    public Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    public <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public <T extends Activity> T open(Class<T> cls) {
        return open(new Intent(app, cls));
    }

    /** Every text shown in a view tree, for assertions on what a screen shows. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * BaseActivity.triggerRebirth ends the process by design (Runtime.exit): this test-only security
     * manager turns that exit into a SecurityException the test can catch.
     */
    public static final class ExitGuard extends SecurityManager {
        private static SecurityManager previous;

        public static synchronized void install() {
            if (System.getSecurityManager() instanceof ExitGuard) return;
            previous = System.getSecurityManager();
            System.setSecurityManager(new ExitGuard());
        }

        public static synchronized void uninstall() {
            if (System.getSecurityManager() instanceof ExitGuard) System.setSecurityManager(previous);
        }

        @Override public void checkPermission(Permission perm) {}
        @Override public void checkPermission(Permission perm, Object context) {}

        @Override public void checkExit(int status) {
            throw new SecurityException("exit(" + status + ")");
        }
    }
}
