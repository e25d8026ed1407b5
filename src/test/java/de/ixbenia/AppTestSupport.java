package de.ixbenia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.ixbenia.utils.LocationManager.LocationUpdatesService;
import server.BackendServer;

/** What the tests need of the host: the backend stand-in, the bound location service, waiting. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the backend stand-in on a free port and points the app at it. */
    public static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        IxbeNia.SERVER_URL = server.url();
        return server;
    }

    /** Android hands a bound service its binder; Robolectric needs to be told which one. */
    public static void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
