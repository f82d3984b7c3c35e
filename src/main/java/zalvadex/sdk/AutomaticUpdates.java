/*
 * Keeps a non-cancelable mandatory-update dialog in front of the foreground activity and limits
 * update checks to one per five-minute window. start, posted to the main looper, joins the
 * lifecycle observer set and either shows the dialog for the visible activity or checks right
 * away. It also schedules a repeating check and re-arms checking whenever a default network
 * becomes available. resume, pause and accept decide which activity owns the dialog, and close,
 * also posted to the main looper, undoes what start set up.
 */
package zalvadex.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

final class AutomaticUpdates {
    /**
     * Five minutes in milliseconds; used both as the minimum gap between checks and as the period
     * of the repeating task.
     */
    private static final long INTERVAL = 5 * 60_000L;

    private final ZalvaDexClient client;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback network;
    private AlertDialog dialog;
    private Activity owner;
    private ZalvaDexClient.Update latest;
    private boolean closed, checking;
    /**
     * Starting at minus one interval lets the first check pass the throttle: for now = 1000, 1000
     * - (-300000) = 301000, which is not below 300000.
     */
    private long checkedAt = -INTERVAL;

    /**
     * Reschedules itself every interval until closed, but checks only while some activity is in
     * the foreground.
     */
    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (SdkLifecycleProvider.foreground.get() != null) check();
            main.postDelayed(this, INTERVAL);
        }
    };

    AutomaticUpdates(ZalvaDexClient client, Context context) {
        this.client = client;
        this.context = context;
        // Seeding from the client's cached update lets show present a mandatory dialog before any
        // network check completes.
        latest = client.cachedUpdate();
    }

    void start() {
        main.post(() -> {
            if (closed) return;
            SdkLifecycleProvider.observers.add(this);
            Activity visible = SdkLifecycleProvider.foreground.get();
            if (visible != null) resume(visible); else check();
            main.postDelayed(periodic, INTERVAL);
            network = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network value) {
                    main.post(() -> {
                        if (!closed) {
                            // Resetting the timestamp bypasses the throttle, so a reconnect
                            // triggers an immediate check.
                            checkedAt = -INTERVAL;
                            check();
                        }
                    });
                }
            };
            ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(network);
        });
    }

    void resume(Activity activity) {
        if (closed) return;
        show(activity);
        check();
    }

    /**
     * Only the activity that owns the dialog dismisses it; pausing any other activity leaves the
     * dialog open.
     */
    void pause(Activity activity) {
        if (owner == activity) dismiss();
    }

    private void check() {
        // The checking flag blocks overlapping requests; it is cleared in both callbacks and when
        // checkUpdate throws.
        if (closed || checking) return;
        long now = SystemClock.elapsedRealtime();
        if (now - checkedAt < INTERVAL) return;
        checking = true;
        checkedAt = now;
        try {
            client.checkUpdate(client.appVersion(),
                    new ZalvaDexClient.Callback<ZalvaDexClient.Update>() {
                @Override public void onSuccess(ZalvaDexClient.Update value) {
                    checking = false;
                }

                @Override public void onError(Exception error) {
                    checking = false;
                    // Allow a retry one minute after a failed check.
                    checkedAt = SystemClock.elapsedRealtime() - INTERVAL + 60_000L;
                }
            });
        } catch (Exception ignored) {
            // A synchronous throw leaves checkedAt at now, so the next attempt waits a full
            // interval rather than one minute.
            checking = false;
        }
    }

    void accept(ZalvaDexClient.Update update) {
        if (closed) return;
        latest = update;
        // An update that is not both available and mandatory removes any open dialog instead of
        // showing one.
        if (!required()) {
            dismiss();
            return;
        }
        Activity activity = SdkLifecycleProvider.foreground.get();
        if (activity != null) show(activity);
    }

    private boolean required() {
        return latest != null && latest.available && latest.mandatory;
    }

    private void show(Activity activity) {
        if (!required() || activity.isFinishing() || activity.isDestroyed()) return;
        // If the dialog is already showing for this activity, there is nothing to do; otherwise
        // any dialog on a previous activity is dismissed before ownership switches.
        if (owner == activity && dialog != null && dialog.isShowing()) return;
        dismiss();
        owner = activity;
        // Cancelable is off, and touches outside are ignored below, so the only ways out are the
        // two buttons.
        dialog = new AlertDialog.Builder(activity).setTitle("请更新后继续使用")
                .setMessage("新版本 " + latest.versionName + (latest.notes.isBlank() ? "" : "\n\n" + latest.notes))
                .setPositiveButton("立即更新", null)
                .setNegativeButton("退出应用", (d, w) -> exit(activity)).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Replace the default listener so the dialog stays open after opening the download page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "未找到浏览器，请安装浏览器后重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void exit(Activity activity) {
        dismiss();
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Finishes every task of the app, then the activity itself if it is not already finishing.
        for (ActivityManager.AppTask task : manager.getAppTasks()) task.finishAndRemoveTask();
        if (!activity.isFinishing()) activity.finishAndRemoveTask();
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        owner = null;
    }

    void close() {
        main.post(() -> {
            // Once closed is set, work that is already posted, the periodic task and network
            // callbacks all return early.
            closed = true;
            SdkLifecycleProvider.observers.remove(this);
            main.removeCallbacks(periodic);
            dismiss();
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is ignored so teardown can finish.
            if (network != null) {
                try {
                    ((ConnectivityManager) context.getSystemService(
                            Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(network);
                } catch (IllegalArgumentException ignored) {
                }
                network = null;
            }
        });
    }
}
