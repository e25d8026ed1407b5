package de.ixbenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.ixbenia.activities.TimelineActivity;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.utils.LocationManager.LocationUpdatesService;
import de.ixbenia.utils.Utils;
import server.BackendServer;

/** What the tests need of the host: the backend stand-in, the bound location service, waiting. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the backend stand-in on a free port and points the app at it. */
    public static BackendServer startServer() {
        // Port 0 lets the system choose a free port; url() reports the one actually used.
        BackendServer server = BackendServer.start(0);
        // SERVER_URL is static, so it has to be set before any request the test triggers.
        IxbeNia.SERVER_URL = server.url();
        return server;
    }

    /** Android hands a bound service its binder; Robolectric needs to be told which one. */
    public static void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs onCreate, so the service has its LocationManager before it is bound.
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        // onBind ignores its intent and always returns the same LocalBinder, so null is enough
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Idling runs what OkHttp's threads posted to the main looper, such as handler
            // messages with answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                // The short sleep gives the network threads time before the condition is checked
                // again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and waiting continues until the condition holds
                // or time runs out.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Registers a user on the stand-in as the register screen sends it (the password as its SHA-1). */
    public static void registerUser(String email, String password) {
        try {
            okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("User[email]", email)
                    .addFormDataPart("User[password]", Utils.SHA1(password))
                    .addFormDataPart("User[Profile][first_name]", "Anna")
                    .addFormDataPart("User[Profile][last_name]", "Reiter").build();
            try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                    .url(IxbeNia.SERVER_URL + "/users/.json").post(body).build()).execute()) {
                if (!r.isSuccessful()) {
                    fail("register: " + r.code());
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as an AssertionError, so the test fails and callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Logs in through UserManager.sendLogin as the login screen does (SHA-1 of the password). */
    public static void login(String email, String password) throws Exception {
        // An array lets the lambda write the answer; 0 means no answer yet, so a message with what
        // 0 would not end the wait.
        int[] answer = {0};
        UserManager.sendLogin(email, Utils.SHA1(password), new Handler(Looper.getMainLooper(), m -> {
            answer[0] = m.what;
            return true;
        }));
        waitFor(() -> answer[0] != 0);
        // Only 200 counts as a successful login; any other code fails the test with that code.
        if (answer[0] != 200) {
            fail("login: " + answer[0]);
        }
    }

    /** Binds the location service and starts the timeline as LoginActivity.showTimeLineActivity does. */
    public static TimelineActivity openTimeline() {
        bindLocationService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimelineActivity.class);
        // These flags start the timeline in a new, cleared task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TimelineActivity activity = Robolectric.buildActivity(TimelineActivity.class, intent).setup().get();
        // Work posted during creation is run before the activity is handed to the test.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
