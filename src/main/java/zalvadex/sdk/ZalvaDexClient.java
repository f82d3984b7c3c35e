/*
 * Loads the trial window, activation code, denied codes and receipts from private
 * SharedPreferences into one Entitlements.State, lets Entitlements judge access from it, and
 * writes it back after each change. Network work (activate, synchronize, checkUpdate) goes through
 * run, which queues it on a single-thread executor and posts the result or error to the main
 * looper. call posts a form and turns the status into IOException or SecurityException, so callers
 * can tell an unreachable server from a refusal. After close, run fails at once and the periodic
 * sync stops.
 */
package zalvadex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zalvadex.license.DeviceIds;
import zalvadex.license.Entitlements;
import zalvadex.license.SignedToken;

/**
 * The licensing SDK's client: keeps this device's trial and activation in the app's private
 * storage, confirms them with the licensing server and asks it about updates. Work that touches
 * the network runs on its own thread; callbacks arrive on the main thread.
 */
public final class ZalvaDexClient {
    /**
     * Gap between the end of one periodic sync tick and the start of the next.
     */
    private static final long SYNC_MINUTES = 30;

    public static final class Config {
        public final String baseUrl;
        public final String appKey;
        public final String publicKey;
        public final int trialDays;
        public final boolean allowDebugHttp;

        public Config(String baseUrl, String appKey, String publicKey, int trialDays,
                      boolean allowDebugHttp) {
            // Plain HTTP is only for a debug server that the caller names on purpose.
            if (baseUrl == null || !(baseUrl.startsWith("https://")
                    || allowDebugHttp && baseUrl.startsWith("http://"))) {
                throw new IllegalArgumentException("授权服务地址必须使用 HTTPS");
            }
            this.baseUrl = baseUrl;
            this.appKey = appKey;
            this.publicKey = publicKey;
            this.trialDays = trialDays;
            this.allowDebugHttp = allowDebugHttp;
        }
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(Exception error);
    }

    public static final class Update {
        public final boolean available;
        public final boolean mandatory;
        public final String versionName;
        public final String notes;
        public final String url;

        /**
         * optBoolean and optString give false or an empty string for missing keys, so an empty
         * answer reads as no update available.
         */
        Update(JSONObject answer) {
            available = answer.optBoolean("available");
            mandatory = answer.optBoolean("mandatory");
            versionName = answer.optString("versionName");
            notes = answer.optString("notes");
            url = answer.optString("url");
        }
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    private final Context context;
    private final Config config;
    private final String device;
    private final SharedPreferences store;
    /**
     * Shared with entitlements, which reads and changes it. This class loads it from store and
     * copies it back in save.
     */
    private final Entitlements.State state = new Entitlements.State();
    private final Entitlements entitlements;
    private final AutomaticUpdates updates;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so queued network jobs and sync ticks run one at a time and never overlap.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile so that a close on one thread is seen by run on another.
     */
    private volatile boolean closed;

    public ZalvaDexClient(Context context, Config config) {
        // Keeps the application context, so the client holds no activity and can start activities
        // only with FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.config = config;
        device = DeviceIdentity.legacyDeviceId(context);
        store = this.context.getSharedPreferences("zalvadex.sdk", Context.MODE_PRIVATE);
        // With nothing stored, the defaults are empty strings, zero times, not confirmed and no
        // denied codes.
        state.code = store.getString("code", "");
        state.device = store.getString("device", "");
        state.trialStart = store.getLong("trialStart", 0);
        state.trialEnd = store.getLong("trialEnd", 0);
        state.maxTime = store.getLong("maxTime", 0);
        state.confirmed = store.getBoolean("confirmed", false);
        state.denied.addAll(store.getStringSet("denied", new HashSet<>()));
        state.trialReceipt = store.getString("trialReceipt", "");
        state.policyReceipt = store.getString("policyReceipt", "");
        entitlements = new Entitlements(config.appKey, device,
                SignedToken.publicKey(config.publicKey), config.trialDays, state);
        updates = new AutomaticUpdates(this, this.context);
    }

    /**
     * Evaluates access at the current time, then saves, so anything the evaluation recorded in
     * state is persisted.
     */
    public Entitlements.Access getAccess() {
        Entitlements.Access access = entitlements.access(System.currentTimeMillis());
        save();
        return access;
    }

    public Entitlements.Access startTrial() {
        Entitlements.Access access = entitlements.startTrial(System.currentTimeMillis());
        save();
        return access;
    }

    public String getDeviceId() {
        return DeviceIdentity.deviceId(context);
    }

    public String getDisplayDeviceId() {
        return DeviceIds.display(device);
    }

    public void openLicenseCenter() {
        LicenseCenterActivity.open(context, this, config);
    }

    public void openPurchasePage() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.baseUrl
                + "/buy?app=" + Uri.encode(config.appKey) + "&device=" + Uri.encode(getDeviceId())))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A code that verifies here is confirmed with the server. A refusal marks the code as
     * rejected; an unreachable server leaves it activated offline.
     */
    public void activate(String code, Callback<Entitlements.Access> callback) {
        run(callback, () -> {
            // Verified locally first: if this throws, the exception reaches onError and nothing is
            // sent. The save right after keeps an offline activation even if the request below
            // fails.
            entitlements.activateOffline(code, System.currentTimeMillis());
            save();
            try {
                call("/v1/activate", "app", config.appKey, "device", device, "code", code.trim());
                entitlements.acceptActive(code.trim(), System.currentTimeMillis());
            } catch (SecurityException refused) {
                entitlements.rejectCode(code);
                save();
                throw new SecurityException("激活未成功：" + refused.getMessage());
            } catch (IOException unreachable) {
                // The code stays activated offline until the server can be reached.
            }
            // getAccess also saves the state that acceptActive changed.
            return getAccess();
        });
    }

    public void synchronize(Callback<Entitlements.Access> callback) {
        run(callback, () -> {
            // Sends the stored code and trial window. The answer may carry any of policy, trial,
            // active and revoked.
            JSONObject answer = call("/v1/sync", "app", config.appKey, "device", device,
                    "code", state.code, "trialStart", String.valueOf(state.trialStart),
                    "trialEnd", String.valueOf(state.trialEnd), "trialReceipt", state.trialReceipt);
            long now = System.currentTimeMillis();
            if (answer.has("policy")) entitlements.acceptPolicy(answer.getString("policy"));
            if (answer.has("trialStart")) {
                entitlements.acceptTrial(answer.getLong("trialStart"), answer.getLong("trialEnd"),
                        answer.optString("trialReceipt"), now);
            }
            if (answer.has("active")) entitlements.acceptActive(answer.getString("active"), now);
            // Checked last, so a revocation in the same answer overrides an active code accepted
            // just above.
            if (answer.optBoolean("revoked")) entitlements.rejectCurrent();
            return getAccess();
        });
    }

    public void startAutomaticSync(Callback<Entitlements.Access> callback) {
        updates.start();
        // Starts after no delay. Each tick only queues a synchronize job on this same executor, so
        // the sync runs after the tick returns, and the 30-minute delay counts from the tick, not
        // from the end of the request.
        network.scheduleWithFixedDelay(() -> synchronize(callback), 0, SYNC_MINUTES,
                TimeUnit.MINUTES);
    }

    /**
     * The answer is kept for cachedUpdate and handed to the update prompt before the callback.
     */
    public void checkUpdate(long versionCode, Callback<Update> callback) {
        run(callback, () -> {
            JSONObject answer = call("/v1/update", "app", config.appKey,
                    "version", String.valueOf(versionCode));
            // Written with commit on the network thread, so cachedUpdate sees it once the callback
            // arrives.
            store.edit().putString("update", answer.toString()).commit();
            Update update = new Update(answer);
            // Posted before run posts onSuccess; the main looper keeps order, so the prompt gets
            // the update before the callback does.
            main.post(() -> updates.accept(update));
            return update;
        });
    }

    public Update cachedUpdate() {
        try {
            String saved = store.getString("update", null);
            // Null if no check has been stored yet; a stored value that does not parse also gives
            // null.
            return saved == null ? null : new Update(new JSONObject(saved));
        } catch (JSONException e) {
            return null;
        }
    }

    public long appVersion() throws PackageManager.NameNotFoundException {
        // getLongVersionCode needs API level 28 or later.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .getLongVersionCode();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // Set before shutdown, so any run from here on posts an error instead of queuing work.
        closed = true;
        updates.close();
        // shutdownNow interrupts a running job and drops queued ones, including the scheduled
        // sync.
        network.shutdownNow();
    }

    private void save() {
        // save runs both on the caller's thread (getAccess, startTrial) and on the network thread,
        // so the state is read under the entitlements lock.
        synchronized (entitlements) {
            store.edit()
                    .putString("code", state.code)
                    .putString("device", state.device)
                    .putLong("trialStart", state.trialStart)
                    .putLong("trialEnd", state.trialEnd)
                    .putLong("maxTime", state.maxTime)
                    .putBoolean("confirmed", state.confirmed)
                    .putStringSet("denied", new HashSet<>(state.denied))
                    .putString("trialReceipt", state.trialReceipt)
                    .putString("policyReceipt", state.policyReceipt)
                    .commit();
        }
    }

    private <T> void run(Callback<T> callback, Work<T> work) {
        // A closed client still answers through the callback on the main thread rather than by
        // throwing.
        if (closed) {
            main.post(() -> callback.onError(new IllegalStateException("授权客户端已关闭")));
            return;
        }
        network.execute(() -> {
            try {
                T value = work.run();
                main.post(() -> callback.onSuccess(value));
            } catch (Exception e) {
                // Refusals, network failures and JSON errors all reach onError, on the main
                // thread.
                main.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Posts a form to the server. An answer of 4xx is a refusal (SecurityException with the
     * server's reason); no answer or 5xx is an IOException.
     */
    private JSONObject call(String path, String... fields) throws IOException, JSONException {
        // fields are name/value pairs: even indexes are names, odd indexes values. For example
        // ("app", "a b") gives app=a+b. Only values are encoded, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (i > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(config.baseUrl + path)
                .openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 1xx and 5xx count as unreachable, so activate keeps an offline activation. 2xx and
            // 3xx are read as answers and 4xx as refusals.
            if (status >= 500 || status < 200) throw new IOException("授权服务暂不可用：" + status);
            // A 4xx body comes from the error stream, which may be null, hence the check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (in) {
                    in.transferTo(bytes);
                }
            }
            // An empty body parses as {}, so a bodiless 4xx still throws a refusal, with the
            // default message.
            JSONObject answer = new JSONObject(bytes.size() == 0 ? "{}" : bytes.toString("UTF-8"));
            if (status >= 400) throw new SecurityException(answer.optString("error", "请求被拒绝"));
            return answer;
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }
}
