package zalvadex.games;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import licensing.LicensingServer;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import phone.Phone;

/** Brings the app up as the phone does, against the licensing stand-in, and reads its screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {
    private static LicensingServer noRelease;
    protected GameApp app;

    protected GameApp start() throws Exception {
        if (noRelease == null) noRelease = new LicensingServer(0, 0, "", false, "", "");
        return start(noRelease);
    }

    protected GameApp start(LicensingServer server) throws Exception {
        System.setProperty("zalvadex.licensing", "http://127.0.0.1:" + server.port());
        app = (GameApp) Phone.boot("0123456789abcdef");
        waitFor(() -> app.sdk() != null);
        return app;
    }

    /** The SDK's update prompts outlive a test unless its client is closed. */
    @After public void closeLicensing() {
        if (app != null && app.sdk() != null) app.sdk().close();
        idle(null);
    }

    protected static MainActivity launch() {
        return idle(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Starts the screen that the activity asked for, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null
                && intent.getComponent().getClassName().equals(type.getName()));
        return idle(Robolectric.buildActivity(type, intent).setup().get());
    }

    protected static <T> T idle(T value) {
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /** Lets the app's threads and the main looper run until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The visible texts of the top dialog, else of the activity, a line each. */
    protected static String screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        Phone.describe(root(activity), lines);
        return String.join("\n", lines);
    }

    protected static void click(Activity activity, String text) {
        assertTrue(text + " in\n" + screen(activity), Phone.click(root(activity), text));
        idle(null);
    }

    protected static void tap(Activity activity, int point) throws ReflectiveOperationException {
        Phone.tap(root(activity), point);
        idle(null);
    }

    private static View root(Activity activity) {
        Dialog dialog = Phone.dialog();
        return (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }
}
