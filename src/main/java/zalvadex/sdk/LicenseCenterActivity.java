/*
 * Builds a license and update screen entirely in code, backed by a ZalvaDexClient, where the user
 * can see entitlement status, buy, enter an activation code, copy the device id and open an update
 * link. open() puts the caller's client in a static weak reference and copies its config into
 * intent extras. onCreate builds the views, then reuses that client or, if it is gone or closed,
 * builds a new one on a background thread from the extras and takes ownership. refresh() redraws
 * the views from the client's current access after each activation, sync and initial setup.
 * Callbacks that touch views first check isDestroyed(), and onDestroy closes a client only if this
 * activity created it.
 */
package zalvadex.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import zalvadex.license.Entitlements;

public final class LicenseCenterActivity extends Activity {
    private static final int BG = 0xffF5F6F1;
    private static final int INK = 0xff263A33;
    private static final int GREEN = 0xff366C56;

    /**
     * Passes the live client to the activity without putting it in the intent and without keeping
     * it alive; if it has been collected or closed by onCreate, the extras are used to rebuild
     * one.
     */
    private static WeakReference<ZalvaDexClient> opened = new WeakReference<>(null);

    /**
     * The extras repeat every config field so a client can be rebuilt without the caller's
     * instance; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen.
     */
    static void open(Context context, ZalvaDexClient client, ZalvaDexClient.Config config) {
        opened = new WeakReference<>(client);
        context.startActivity(new Intent(context, LicenseCenterActivity.class)
            .putExtra("base", config.baseUrl)
            .putExtra("app", config.appKey)
            .putExtra("key", config.publicKey)
            .putExtra("days", config.trialDays)
            .putExtra("http", config.allowDebugHttp)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private ZalvaDexClient client;
    /**
     * True only for a client this activity built itself; onDestroy closes the client only then, so
     * a caller's instance stays open.
     */
    private boolean owned;
    private EditText code;
    private Button activateButton;
    private TextView state;
    private TextView expiry;
    private TextView message;
    private TextView device;
    private TextView update;
    private Button updateAction;
    private Button buy;
    private LinearLayout activation;
    private LinearLayout authorization;
    private LinearLayout content;
    /**
     * Blocks a second activation while one is pending, as updating does for checkUpdate;
     * versionName starts empty so the update label still builds if the package lookup fails.
     */
    private boolean busy;
    private boolean updating;
    private String versionName = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SystemBars.apply(this, BG);
        // BG scores about 245 on SystemBars' brightness rule (over 160), so this asks for dark bar
        // icons again through the older flag API after apply().
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        content = column();
        content.setPadding(dp(22), dp(14), dp(22), dp(32));
        scroll.addView(content);
        setContentView(scroll);
        // Pads the scroll view by the bar insets, and from API 30 also the keyboard insets, so
        // content stays clear of them; returning the insets unconsumed passes them on to child
        // views.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        Button back = button("‹ 返回", false, this::finish);
        content.addView(back, new LinearLayout.LayoutParams(dp(88), dp(44)));
        content.addView(text("关于", 28, INK));
        // The app's own label serves as the product name under the title.
        String product = getApplicationInfo().loadLabel(getPackageManager()).toString();
        content.addView(text(product, 14, 0xff748076));

        LinearLayout stateCard = card();
        stateCard.setBackground(shape(0xffE6EEE3, 26));
        stateCard.addView(text("当前状态", 13, 0xff5C735E));
        state = text("正在准备…", 36, GREEN);
        state.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        stateCard.addView(state);
        expiry = text("", 14, 0xff526557);
        stateCard.addView(expiry);
        content.addView(stateCard);

        authorization = column();
        authorization.setVisibility(View.GONE);
        content.addView(authorization);
        // Goes through ready() because the client may still be under construction; a missing
        // browser is reported on the message line instead of throwing.
        buy = button("购买授权", true, () -> {
            if (!ready()) return;
            try { client.openPurchasePage(); }
            catch (ActivityNotFoundException e) {
                note("未找到浏览器，请安装浏览器后重试");
            }
        });
        authorization.addView(buy);
        authorization.addView(button("输入激活码", false, () -> {
            activation.setVisibility(
                activation.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }));

        // The activation card sits inside authorization, so hiding authorization for free access
        // hides it too.
        activation = card();
        activation.setVisibility(View.GONE);
        activation.addView(text("激活码", 18, INK));
        code = new EditText(this);
        code.setHint("粘贴激活码");
        code.setTextSize(14);
        code.setMinLines(2);
        code.setMaxLines(5);
        code.setGravity(Gravity.TOP);
        // Multi-line input lets a long pasted code wrap, and the keyboard offers no suggestions
        // for it.
        code.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        activation.addView(code);
        activateButton = button("激活", true, this::activate);
        activation.addView(activateButton);
        authorization.addView(activation);

        message = text("", 13, 0xff6A756D);
        message.setVisibility(View.GONE);
        content.addView(message);

        LinearLayout deviceCard = card();
        deviceCard.addView(text("设备号", 13, 0xff748076));
        device = text("准备中…", 20, INK);
        device.setTypeface(Typeface.MONOSPACE);
        device.setTextIsSelectable(true);
        deviceCard.addView(device);
        device.setContentDescription("设备号，点按复制");
        // Copies getDeviceId(), while the label shows getDisplayDeviceId(), so the copied text can
        // differ from what is displayed.
        device.setOnClickListener(v -> {
            if (!ready()) return;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(
                "ZalvaDex 设备号", client.getDeviceId()));
            note("已复制设备号");
        });
        deviceCard.addView(text("点按设备号即可复制", 12, 0xff748076));
        authorization.addView(deviceCard);

        LinearLayout versionCard = card();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        versionCard.addView(text("应用更新", 18, INK));
        update = text("当前版本 " + versionName, 14, 0xff748076);
        versionCard.addView(update);
        updateAction = button("下载更新", false, () -> {
            if (!ready()) return;
            // Uses the update cached by the last check; the button becomes visible only after a
            // successful check that reported an available update.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(client.cachedUpdate().url))); }
            catch (ActivityNotFoundException e) { note("未找到浏览器"); }
        });
        updateAction.setVisibility(View.GONE);
        versionCard.addView(updateAction);
        content.addView(versionCard);

        client = opened.get();
        if (client == null || client.isClosed()) {
            client = null;
            // Rebuild a client from the launch extras when the caller's instance is gone.
            new Thread(() -> {
                try {
                    Intent extra = getIntent();
                    // Construction runs off the main thread; missing extras fall back to 7 trial
                    // days and no debug HTTP.
                    ZalvaDexClient created = new ZalvaDexClient(this, new ZalvaDexClient.Config(
                        extra.getStringExtra("base"), extra.getStringExtra("app"),
                        extra.getStringExtra("key"), extra.getIntExtra("days", 7),
                        extra.getBooleanExtra("http", false)));
                    // If the activity died meanwhile, the new client is closed and dropped;
                    // otherwise it is owned and published in opened, then the status is drawn
                    // before sync and update results arrive.
                    runOnUiThread(() -> {
                        if (isDestroyed()) {
                            created.close();
                            return;
                        }
                        client = created;
                        owned = true;
                        opened = new WeakReference<>(created);
                        refresh();
                        created.startAutomaticSync(callback());
                        checkUpdate();
                    });
                } catch (Exception e) {
                    // The client stays null, so every button answers through ready() with a
                    // please-wait note.
                    runOnUiThread(() -> note("授权配置未能恢复，请返回应用重新打开"));
                }
            }, "license-center-init").start();
        } else {
            refresh();
        }
    }

    /**
     * Also runs right after onCreate: a reused client syncs at once, while a client still being
     * built is null here, which is why the init path starts sync and the update check itself.
     */
    @Override protected void onResume() {
        super.onResume();
        if (client != null) {
            synchronizeQuietly();
            checkUpdate();
        }
    }

    private void synchronizeQuietly() {
        client.synchronize(callback());
    }

    /**
     * The busy flag and disabled button stop double submission; both outcomes clear busy,
     * re-enable the button and redraw.
     */
    private void activate() {
        if (!ready() || busy) return;
        busy = true;
        activateButton.setEnabled(false);
        note("正在激活…");
        client.activate(code.getText().toString(), new ZalvaDexClient.Callback<Entitlements.Access>() {
            @Override public void onSuccess(Entitlements.Access value) {
                if (isDestroyed()) return;
                busy = false;
                activateButton.setEnabled(true);
                code.setText("");
                activation.setVisibility(View.GONE);
                refresh();
                note("激活成功");
            }
            @Override public void onError(Exception failure) {
                if (isDestroyed()) return;
                busy = false;
                activateButton.setEnabled(true);
                refresh();
                // The failure message is matched by substring and the first match wins, so a
                // message holding both REVOKED and EXPIRED shows the revoked text; DEVICE_MISMATCH
                // is tested before the generic device word, and IllegalArgumentException or
                // SecurityException count as an invalid code.
                String raw = Objects.toString(failure.getMessage(), "");
                note(raw.contains("DEVICE_MISMATCH") ? "此激活码仅限指定设备，请联系管理员"
                    : raw.contains("REVOKED") ? "激活码已撤销，请联系管理员"
                    : (raw.contains("EXPIRED") || raw.contains("到期")) ? "激活码已到期，请续期后重试"
                    : raw.contains("设备") ? "激活码不适用于这台设备"
                    : (failure instanceof IllegalArgumentException
                        || failure instanceof SecurityException
                        || raw.startsWith("激活未成功")) ? "激活码无效，请检查是否完整、是否适用于此应用"
                    : "暂时无法激活，请稍后重试");
            }
        });
    }

    private boolean ready() {
        if (client != null) return true;
        note("正在准备，请稍候");
        return false;
    }

    /**
     * Used for sync: both outcomes just redraw from whatever access the client now reports, so an
     * error leaves the last known state on screen.
     */
    private ZalvaDexClient.Callback<Entitlements.Access> callback() {
        return new ZalvaDexClient.Callback<Entitlements.Access>() {
            @Override public void onSuccess(Entitlements.Access value) { if (!isDestroyed()) refresh(); }
            @Override public void onError(Exception failure) { if (!isDestroyed()) refresh(); }
        };
    }

    private void refresh() {
        ZalvaDexClient current = client;
        if (current == null) return;
        Entitlements.Access access = current.getAccess();
        // A not-yet-activated client starts a trial here, so the first display shows the trial's
        // status rather than not-activated.
        if (access.status == Entitlements.Status.NOT_ACTIVATED) {
            access = client.startTrial();
        }
        // ACTIVE and OFFLINE_ACTIVATED both read as activated; any status not listed falls through
        // to not activated.
        state.setText(access.status == Entitlements.Status.ACTIVE
                || access.status == Entitlements.Status.OFFLINE_ACTIVATED ? "已激活"
            : access.status == Entitlements.Status.TRIAL ? "可使用"
            : access.status == Entitlements.Status.EXPIRED ? "已到期"
            : access.status == Entitlements.Status.REVOKED ? "授权已撤销"
            : access.status == Entitlements.Status.DEVICE_MISMATCH ? "需重新激活"
            : access.status == Entitlements.Status.FREE ? "免费" : "尚未激活");
        // expiresAt is taken as epoch milliseconds, formatted as yyyy.MM.dd in the default locale;
        // zero or below hides the line.
        expiry.setText(access.expiresAt > 0
            ? "有效期至  " + new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                .format(new Date(access.expiresAt)) : "");
        expiry.setVisibility(access.expiresAt > 0 ? View.VISIBLE : View.GONE);
        // Free access hides the whole purchase and activation section and clears the code and
        // message, since note("") hides the message line.
        boolean commercial = access.status != Entitlements.Status.FREE;
        authorization.setVisibility(commercial ? View.VISIBLE : View.GONE);
        if (commercial) {
            device.setText(client.getDisplayDeviceId());
        } else {
            activation.setVisibility(View.GONE);
            code.setText("");
            note("");
        }
        // An allowed non-trial state such as an active license shows the buy-and-renew label;
        // trial and all other states show buy license.
        buy.setText(access.allowed && access.status != Entitlements.Status.TRIAL
            ? "购买与续期" : "购买授权");
    }

    /**
     * Skips when no client exists or a check is already in flight; getLongVersionCode needs API
     * 28, and older devices end up in the catch and skip the check silently.
     */
    private void checkUpdate() {
        ZalvaDexClient current = client;
        if (current == null || updating) return;
        final long versionCode;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.getLongVersionCode();
        } catch (Exception | NoSuchMethodError e) {
            return;
        }
        updating = true;
        current.checkUpdate(versionCode, new ZalvaDexClient.Callback<ZalvaDexClient.Update>() {
            @Override public void onSuccess(ZalvaDexClient.Update value) {
                if (isDestroyed()) return;
                updating = false;
                update.setText(value.available
                    ? "新版本 " + value.versionName + "\n" + value.notes
                    : "当前版本 " + versionName + " · 已是最新版本");
                updateAction.setVisibility(value.available ? View.VISIBLE : View.GONE);
            }
            // Only the in-flight flag is reset, so the label keeps its previous text.
            @Override public void onError(Exception failure) { updating = false; }
        });
    }

    /**
     * Ignores calls before the message view exists; null becomes a generic not-completed text, and
     * an empty string hides the line.
     */
    private void note(String value) {
        if (message == null) return;
        if (value == null) value = "操作未完成";
        message.setText(value);
        message.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rounds to whole pixels: at density 2.75, dp(22) is round(60.5) = 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * White rounded card with 12 dp above and 8 dp below, so neighbouring cards sit 20 dp apart.
     */
    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setPadding(dp(20), dp(18), dp(20), dp(18));
        layout.setBackground(shape(0xffffffff, 24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, dp(8));
        layout.setLayoutParams(params);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(6));
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    private Button button(String title, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? 0xffffffff : GREEN);
        // With no mask layer, the ripple is masked by the rounded shape; primary buttons get a
        // green fill with white text, secondary ones a pale fill with green text.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22447755),
            shape(primary ? GREEN : 0xffE8ECE4, 17), null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        params.setMargins(0, dp(5), 0, dp(5));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The reference is cleared only if it still points to this client, so a newer client stored by
     * a later open() is not dropped.
     */
    @Override protected void onDestroy() {
        if (owned && client != null) {
            if (opened.get() == client) opened.clear();
            client.close();
        }
        super.onDestroy();
    }
}
