/*
 * Tracks which activity is in the foreground and passes each resume and pause on to every
 * registered AutomaticUpdates observer. onCreate registers lifecycle callbacks on the application.
 * The static foreground reference and observer set are package-visible, so other classes in the
 * package can read and change them. The data methods of the content provider answer only null or
 * zero.
 */
package zalvadex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Declared in the manifest so that it starts with the app. It serves no data: it follows the
 * activities' lifecycle, keeps the resumed one and tells the update prompts of each change.
 */
public final class SdkLifecycleProvider extends ContentProvider {
    /**
     * Holds the resumed activity, or null. It is atomic so that a pause can clear it only while
     * the paused activity is still the one stored.
     */
    static final AtomicReference<Activity> foreground = new AtomicReference<>();
    /**
     * Copy-on-write, so observers can be added or removed while a callback walks the set. Each
     * loop iterates over a snapshot.
     */
    static final Set<AutomaticUpdates> observers = new CopyOnWriteArraySet<>();

    @Override public boolean onCreate() {
        Application application = (Application) getContext().getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                // Stored before the observers are told, so an observer that reads foreground sees
                // the activity it is being resumed with.
                foreground.set(activity);
                for (AutomaticUpdates observer : observers) observer.resume(activity);
            }

            @Override public void onActivityPaused(Activity activity) {
                // If activity B resumed before A's pause arrived, compareAndSet finds B, not A,
                // and leaves B in place instead of clearing it.
                foreground.compareAndSet(activity, null);
                for (AutomaticUpdates observer : observers) observer.pause(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        // True reports that the provider loaded, so the callbacks stay registered for the life of
        // the process.
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                                  String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
