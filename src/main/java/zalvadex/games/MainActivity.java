/*
 * Runs every screen of the game inside one activity: a home menu, a live game page and a read-only
 * replay page, each rebuilt from scratch by page() and the small view helpers that append to the
 * shared content layout. Game data arrives as a Map from app.state(); refresh() is registered with
 * app.observe while the activity is resumed and re-renders whichever page the inGame and replaying
 * flags select. Board positions are never stored but rebuilt by applying the recorded move list to
 * Rules.initial. Online play is set up either over Bluetooth, after a permission and enable
 * handshake that re-enters bluetoothAccess, or over the local network, using NSD discovery to
 * prefill an invite address.
 */
package zalvadex.games;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import zalvadex.games.core.GameSession;
import zalvadex.games.core.Rules;
import zalvadex.gameui.RulesActivity;
import zalvadex.license.Entitlements;
import zalvadex.sdk.SystemBars;

public final class MainActivity extends Activity {
    /**
     * Both literals are fixed, so xiangqi is always true and reversi always false; together they
     * pick side names, input handling and highlighting throughout the class.
     */
    private final boolean xiangqi = "xiangqi".equals("xiangqi");
    private final boolean reversi = "xiangqi".equals("reversi");

    /**
     * Shared application object that owns the game state, the licensing sdk, status messages and
     * the network actions this activity calls.
     */
    private GameApp app;
    private LinearLayout content;
    private BoardView board;
    /**
     * Saved record being replayed; replayStep counts how many of its moves are applied, from 0 up
     * to the move-list size.
     */
    private Map<String, Object> replay;
    private int replayStep;
    /**
     * While true, refresh() and drawBoard() return early so live updates cannot overwrite the
     * replay board.
     */
    private boolean replaying;
    /**
     * True on the game page and the replay page; it decides whether back returns home or finishes,
     * and which branch refresh() takes.
     */
    private boolean inGame;
    /**
     * User-chosen flip, XORed in drawBoard() with whether this player is side 1.
     */
    private boolean flipped;
    /**
     * Board index of the piece picked for a move, or -1; cleared whenever the state version
     * changes.
     */
    private int selected = -1;
    /**
     * State version at which a placement was last sent, so one version can only send once; reset
     * to -1 on a new version or a non-empty message.
     */
    private long pendingMove = -1;
    /**
     * Version last rendered on the game page. gamePage() sets -1 so its first refresh counts as
     * new; home() keeps it, so returning home during the same game does not bounce back to the
     * game page.
     */
    private long shownVersion = -1;
    /**
     * gameId last shown; a state with a different id pulls the home screen into the game page.
     */
    private String shownId = "";
    private TextView status;
    private TextView detail;
    private TextView quotaText;
    private TextView feedback;
    private TextView connectionInfo;
    private TextView licenseText;
    private Button ready;
    private Button assist;
    private Button automatic;
    private Button accept;
    private Button decline;
    /**
     * Non-null only while NSD discovery runs; late resolve callbacks check it and drop results
     * once discovery has stopped.
     */
    private NsdManager.DiscoveryListener discovery;
    /**
     * Action parked while a permission or Bluetooth-enable request is pending, replayed through
     * bluetoothAccess when the result arrives.
     */
    private Runnable bluetoothAction;
    /**
     * Receiver for Bluetooth scan results; non-null means a scan started by bluetoothPicker is
     * still registered.
     */
    private BroadcastReceiver bluetoothReceiver;
    private AlertDialog bluetoothDialog;

    /**
     * Back handling on API 33 and newer uses this dispatcher callback where the app opts into it;
     * otherwise the back key reaches onKeyUp, with the same behaviour.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        SystemBars.apply(this, 0xFFF5F2EA);
        this.app = (GameApp) getApplication();
        // Light system bar flags ask for dark bar icons over the light page background.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> { if (inGame) home(); else finish(); });
        }
        // Starts on the home menu; if a game state already exists, refresh() inside home() moves
        // straight to the game page.
        home();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh() only receives state changes while the activity is in the foreground.
        app.observe(this::refresh);
    }

    @Override
    public void onPause() {
        // Detaching the observer and stopping both scans on pause keeps no listener or receiver
        // alive in the background.
        app.observe(null);
        stopDiscovery();
        stopBluetoothScan();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Both stop methods check for null first, so running them again after onPause does
        // nothing.
        stopDiscovery();
        stopBluetoothScan();
        super.onDestroy();
    }

    /**
     * Every screen calls this first: it replaces the whole content view, and the text, button and
     * row helpers then append to the new content layout in call order.
     */
    private void page() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFF5F2EA);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(24));
        scroll.addView(content);
        setContentView(scroll);
        // On API 30 and newer the scroll view is padded by the system-bar insets so content is not
        // drawn under the bars; older versions get no padding.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            return insets;
        });
    }

    /**
     * Leaving to the menu switches off automatic moves through the toggle, because app.automatic()
     * only reports the current mode.
     */
    private void home() {
        if (app.automatic()) app.toggleAutomatic();
        inGame = false;
        replaying = false;
        page();
        BoardView demo = new BoardView(this);
        // Demo board shows the starting position of the game with no highlights.
        int[] initial = Rules.initial("xiangqi").board();
        if ("xiangqi".equals("gomoku")) {
            initial[7 * 15 + 7] = 1;
            initial[7 * 15 + 8] = -1;
            initial[6 * 15 + 7] = 1;
            initial[8 * 15 + 8] = -1;
            initial[6 * 15 + 6] = 1;
        }
        // Arguments are board, last-move from and to (-1 for none), selection, target set and
        // flip.
        demo.position(initial, -1, -1, -1, Collections.emptySet(), false);
        LinearLayout.LayoutParams demoLayout = new LinearLayout.LayoutParams(-1, dp(265));
        demoLayout.setMargins(0, dp(20), 0, dp(24));
        content.addView(demo, demoLayout);
        button("人机对战", () -> setup(false)).setTextSize(18);
        // Bluetooth play goes through bluetoothAccess, so the create or join menu only opens once
        // permissions are granted and the adapter is on.
        row(buttonView("蓝牙对战", () -> bluetoothAccess(() -> new AlertDialog.Builder(this).setTitle("蓝牙对战")
                                .setItems(new String[] {"创建对局", "加入好友"}, (dialog, which) -> {
                                    if (which == 0) roomSetup(true);
                                    else bluetoothPicker();
                                }).show())),
                buttonView("局域网对战", () -> new AlertDialog.Builder(this).setTitle("局域网对战")
                        .setItems(new String[] {"创建对局", "加入好友"}, (dialog, which) -> {
                            if (which == 0) roomSetup(false);
                            else joinDialog();
                        }).show()));
        // A live state gives a plain return to the game page; otherwise a saved game can be
        // resumed after the access check, and refresh() switches pages once a state with a new id
        // appears.
        if (app.state() != null) button("继续对局", this::gamePage);
        else if (app.canResume()) button("继续上次对局", () -> { if (access()) app.resume(); });
        row(secondary("棋谱", this::history),
                secondary("规则", () -> RulesActivity.open(this, "xiangqi")),
                secondary("关于", this::license));
        // Left blank here and filled by refresh() once the sdk is ready.
        licenseText = text("", 12, 0xFF7A857E);
        feedback = text(app.message(), 12, 0xFFA64E39);
        refresh();
    }

    /** 尚未激活时先开始试用；无权使用时打开授权中心。 */
    private boolean access() {
        // Returns false with a notice until the licensing sdk exists, so every gated action can be
        // retried later.
        if (app.sdk() == null) {
            toast("正在准备，请稍候");
            return false;
        }
        if (app.sdk().getAccess().status == Entitlements.Status.NOT_ACTIVATED) {
            app.sdk().startTrial();
        }
        // getAccess() is read again after startTrial(), so this check sees the status left by the
        // trial attempt.
        if (!app.sdk().getAccess().allowed) {
            license();
            return false;
        }
        return true;
    }

    /**
     * The true branch routes to local-network room creation; the false branch starts a game
     * against the computer.
     */
    private void setup(boolean collaborative) {
        if (collaborative) {
            roomSetup(false);
            return;
        }
        if (!access()) return;
        // List position maps to level: item 0 gives level 1, item 2 gives level 3.
        new AlertDialog.Builder(this).setTitle("选择电脑难度")
                .setItems(new String[] {"简单", "普通", "困难"}, (dialog, which) ->
                        app.practice(which + 1))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds the room settings dialog for either transport after the access check.
     */
    private void roomSetup(boolean bluetooth) {
        if (!access()) return;
        LinearLayout layout = dialogPanel();
        Switch allowAssist = new Switch(this);
        allowAssist.setText("允许电脑代走");
        allowAssist.setChecked(false);
        layout.addView(allowAssist);
        LinearLayout assistPanel = new LinearLayout(this);
        assistPanel.setOrientation(LinearLayout.VERTICAL);
        layout.addView(assistPanel);
        // Quota and level pickers stay hidden until the switch is on, but their default selections
        // are still read when the room is created.
        assistPanel.setVisibility(View.GONE);
        Spinner quotaSpin = spinner(assistPanel, "每人次数",
                new String[] {"1 次", "3 次", "5 次", "10 次", "无限次"}, 1);
        Spinner maxLevel = spinner(assistPanel, "最高难度",
                new String[] {"简单", "普通", "困难"}, 1);
        allowAssist.setOnCheckedChangeListener((v, checked) ->
                assistPanel.setVisibility(checked ? View.VISIBLE : View.GONE));
        Spinner minutes = spinner(layout, "每方用时",
                new String[] {"不限时", "10 分钟", "20 分钟"}, 0);
        new AlertDialog.Builder(this).setTitle(bluetooth ? "创建蓝牙对局" : "创建局域网对局")
                .setView(wrap(layout)).setNegativeButton("取消", null)
                .setPositiveButton("创建", (dialog, which) -> {
                    // Spinner positions become values through the parallel arrays: quota "3 次" at
                    // position 1 gives 3 and "无限次" gives -1, which refresh() treats as unlimited;
                    // level position 1 gives 2; minutes position 0 gives 0, which clock() shows as
                    // no time limit.
                    GameSession.Settings settings = new GameSession.Settings("xiangqi",
                            allowAssist.isChecked(), new int[] {1, 3, 5, 10, -1}[quotaSpin.getSelectedItemPosition()],
                            maxLevel.getSelectedItemPosition() + 1, new int[] {0, 10, 20}[minutes.getSelectedItemPosition()]);
                    if (bluetooth) {
                        // The host creates the Bluetooth room first, then asks the system to make
                        // the phone discoverable for 120 seconds so the friend's scan can find it.
                        app.createBluetooth(settings);
                        Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                        requestDiscoverable(discoverable);
                    } else {
                        app.create(settings, true, "我", 2);
                    }
                }).show();
    }

    /**
     * Join dialog takes a full invite typed or pasted by the user; discovered rooms only prefill
     * its host and port part.
     */
    private void joinDialog() {
        if (!access()) return;
        LinearLayout layout = dialogPanel();
        EditText code = input(layout, "房主分享的地址（IP:端口/房间码）", "");
        code.setSingleLine(true);
        label(layout, "连接同一 Wi-Fi 或热点，向房主索取完整邀请。访客网络的设备隔离可能阻止直连。", 12);
        LinearLayout hosts = new LinearLayout(this);
        hosts.setOrientation(LinearLayout.VERTICAL);
        layout.addView(hosts);
        layout.addView(buttonView("查找附近房间", () -> discover(hosts, code)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("加入好友房间")
                .setView(wrap(layout)).setNegativeButton("取消", null)
                .setPositiveButton("加入", (ignored, which) ->
                        app.join(code.getText().toString(), "好友"))
                .create();
        // Closing the dialog by any path stops discovery, which also makes late resolve callbacks
        // drop their results.
        dialog.setOnDismissListener(ignored -> stopDiscovery());
        dialog.show();
    }

    /**
     * Restarts discovery from scratch, clearing earlier host buttons so a second search shows no
     * duplicates from the first.
     */
    private void discover(LinearLayout hosts, EditText code) {
        stopDiscovery();
        hosts.removeAllViews();
        label(hosts, "正在查找…（选中后补上房间码）", 12);
        NsdManager manager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onServiceLost(NsdServiceInfo service) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStartDiscoveryFailed(String type, int error) {
                runOnUiThread(() -> toast("搜索不可用，请手动粘贴邀请"));
            }
            @Override public void onStopDiscoveryFailed(String type, int error) {}
            @Override public void onServiceFound(NsdServiceInfo service) {
                manager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo failed, int error) {
                        // Older platforms resolve one service at a time; try again once it is free.
                        if (error == NsdManager.FAILURE_ALREADY_ACTIVE) hosts.postDelayed(() -> {
                            if (discovery != null) manager.resolveService(failed, this);
                        }, 300);
                    }
                    @Override public void onServiceResolved(NsdServiceInfo resolved) {
                        byte[] kind = resolved.getAttributes().get("kind");
                        // Services without a kind attribute, or whose kind is not this game, are
                        // ignored.
                        if (kind == null || !"xiangqi".equals(new String(kind, StandardCharsets.UTF_8))) return;
                        // NSD callbacks do not arrive on the UI thread, so views are only touched
                        // inside runOnUiThread, and a null listener means the search was stopped
                        // in the meantime.
                        runOnUiThread(() -> {
                            if (discovery == null) return;
                            hosts.addView(buttonView(resolved.getServiceName(), () -> {
                                // Fills "host:port/" and puts the cursor at the end, because the
                                // room code is not part of the advertisement and the user must
                                // type it.
                                code.setText(resolved.getHost().getHostAddress() + ":"
                                        + resolved.getPort() + "/");
                                code.setSelection(code.length());
                                toast("请在末尾补上房主显示的房间码");
                            }));
                        });
                    }
                });
            }
        };
        // Any failure to start falls back to the manual invite text.
        try {
            manager.discoverServices("_pureappgame._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (Exception ex) {
            toast("请使用手动邀请加入");
        }
    }

    /**
     * Stop errors are swallowed, for example when discovery never started, and the field is
     * cleared either way.
     */
    private void stopDiscovery() {
        if (discovery != null) {
            try {
                ((NsdManager) getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(discovery);
            } catch (Exception ignored) {
            }
        }
        discovery = null;
    }

    /**
     * On API 31 and newer the discoverable request needs BLUETOOTH_ADVERTISE; without it only a
     * notice is shown and nothing is started.
     */
    private void requestDiscoverable(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= 31
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    != PackageManager.PERMISSION_GRANTED) {
                toast("蓝牙可发现权限未开启");
                return;
            }
            startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException ex) {
            toast("无法开启可发现模式，可让好友选择已配对设备");
        }
    }

    /**
     * Returns null when the device has no Bluetooth service or adapter.
     */
    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Gatekeeper that re-enters itself: a missing permission parks the action and requests code
     * 21, a disabled adapter requests enabling with code 22, and each result callback calls this
     * method again with the parked action. Only when every check passes is the action cleared and
     * run, for example permissions granted, then adapter enabled, then action run on the third
     * pass.
     */
    private void bluetoothAccess(Runnable action) {
        if (!access()) return;
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            toast("此设备不支持蓝牙，可使用局域网对战");
            return;
        }
        this.bluetoothAction = action;
        // API 31 and newer need the three runtime Bluetooth permissions; older versions need fine
        // location to receive scan results.
        String[] required = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : required) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole list is requested even if only one is missing, so the result callback
                // can require every entry to be granted.
                requestPermissions(required, 21);
                return;
            }
        }
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 22);
            return;
        }
        bluetoothAction = null;
        action.run();
    }

    /**
     * Handles only request code 21; an empty result array means the request was interrupted, so
     * the parked action is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 21) return;
        if (results.length == 0) {
            bluetoothAction = null;
            return;
        }
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                bluetoothAction = null;
                toast("未获得蓝牙权限，可使用局域网对战");
                return;
            }
        }
        // Re-entering rechecks everything, so the adapter-enable step still follows a permission
        // grant.
        if (bluetoothAction != null) bluetoothAccess(bluetoothAction);
    }

    /**
     * The parked action is taken and cleared first because bluetoothAccess parks it again if
     * another step is still needed; a cancelled enable request drops it.
     */
    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 22) return;
        Runnable action = bluetoothAction;
        bluetoothAction = null;
        if (result == RESULT_OK && action != null) bluetoothAccess(action);
    }

    /**
     * Device picker fed by bonded devices and live scan results; choosing one stops the scan,
     * closes the picker, starts the join and shows a connecting dialog until joining ends.
     */
    private void bluetoothPicker() {
        stopBluetoothScan();
        LinearLayout layout = dialogPanel();
        label(layout, "让好友创建蓝牙对局，选择他的手机后按系统提示配对。", 13);
        LinearLayout devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        layout.addView(devices);
        // The adapter is non-null here because this picker is only opened through bluetoothAccess.
        BluetoothAdapter adapter = bluetoothAdapter();
        Set<String> shown = new HashSet<>();
        // Shared by the bonded list and the receiver; the address set makes a device seen in both
        // appear once, and null devices are skipped.
        Consumer<BluetoothDevice> add = device -> {
            if (device == null || !shown.add(device.getAddress())) return;
            String name = device.getName();
            // Devices without a usable name are listed by their address.
            devices.addView(secondary(name == null || name.isBlank()
                    ? device.getAddress() : name, () -> {
                stopBluetoothScan();
                if (bluetoothDialog != null) bluetoothDialog.dismiss();
                app.joinBluetooth(device.getAddress());
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("正在连接")
                        .setMessage("请在两台手机上确认系统配对。")
                        .setNegativeButton("取消", (ignored, which) -> app.cancelJoin()).create();
                dialog.setOnCancelListener(ignored -> app.cancelJoin());
                dialog.show();
                // Polls every 250 ms on the main thread and dismisses the connecting dialog once
                // app.joining() turns false or the activity is finishing; it never stops the join
                // itself.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) {
                            dialog.dismiss();
                            return;
                        }
                        if (!app.joining()) {
                            dialog.dismiss();
                            return;
                        }
                        handler.postDelayed(this, 250);
                    }
                }, 250);
            }), new LinearLayout.LayoutParams(-1, dp(52)));
        };
        // Already paired phones are listed at once, before any scan result arrives.
        for (BluetoothDevice device : adapter.getBondedDevices()) add.accept(device);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    add.accept(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // From API 33 a runtime receiver must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(bluetoothReceiver, filter);
        // Cancelling before starting restarts a scan that may still be running.
        layout.addView(secondary("重新查找", () -> {
            adapter.cancelDiscovery();
            adapter.startDiscovery();
        }));
        bluetoothDialog = new AlertDialog.Builder(this).setTitle("选择好友的手机")
                .setView(wrap(layout)).setNegativeButton("取消", null).create();
        // However the picker closes, the scan receiver is removed and the reference cleared so a
        // later picker can be opened.
        bluetoothDialog.setOnDismissListener(ignored -> {
            stopBluetoothScan();
            bluetoothDialog = null;
        });
        bluetoothDialog.show();
        // Scanning starts after the receiver is registered, so early results are not missed.
        adapter.startDiscovery();
    }

    /**
     * Does nothing unless a picker registered a receiver; a receiver already gone and a revoked
     * scan permission are both ignored.
     */
    private void stopBluetoothScan() {
        if (bluetoothReceiver == null) return;
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        bluetoothReceiver = null;
        try {
            BluetoothAdapter adapter = bluetoothAdapter();
            if (adapter != null) adapter.cancelDiscovery();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Resetting shownVersion to -1 makes the first refresh treat the current state as new, which
     * also clears pendingMove.
     */
    private void gamePage() {
        inGame = true;
        replaying = false;
        selected = -1;
        shownVersion = -1;
        page();
        row(secondary("‹ 返回", this::home), secondary("更多", this::gameMore));
        status = text("准备对局", 23, 0xFF254D40);
        detail = text("", 13, 0xFF758279);
        board = new BoardView(this);
        LinearLayout.LayoutParams boardLayout = new LinearLayout.LayoutParams(-1, -2);
        boardLayout.setMargins(0, dp(12), 0, dp(14));
        content.addView(board, boardLayout);
        board.onPoint(this::point);
        ready = button("准备开局", () -> app.action("ready"));
        row(secondary("悔棋", () -> app.action("undo")),
                secondary("再来一局", () -> {
                    Map<String, Object> current = app.state();
                    if (current != null && "ended".equals(current.get("status"))) {
                        app.action("rematch");
                    } else if (current != null && "ai".equals(current.get("mode"))) {
                        confirm("重新开始这局？", () -> app.practice(app.opponentLevel()));
                    } else toast("本局结束后可以再来一局");
                }));
        // Visibility and enabled state of these two are set by refresh() from the assistance
        // settings and remaining quota.
        assist = secondary("电脑走一手", app::assist);
        automatic = secondary("自动代走", app::toggleAutomatic);
        row(assist, automatic);
        quotaText = text("", 12, 0xFF758279);
        feedback = text("", 13, 0xFFA64E39);
        // Shown only while the opponent has an open undo or draw request.
        accept = buttonView("同意", () -> app.action("accept"));
        decline = secondary("拒绝", () -> app.action("decline"));
        row(accept, decline);
        connectionInfo = text("", 12, 0xFF758279);
        refresh();
    }

    /**
     * Menu positions 0 to 4 are fixed; online games add an invite entry and an end-disconnected
     * entry, and the last two entries are always save-and-leave and rules.
     */
    private void gameMore() {
        Map<String, Object> current = app.state();
        if (current == null) return;
        boolean ai = "ai".equals(current.get("mode"));
        List<String> actions = new ArrayList<>(List.of("翻转棋盘", "电脑辅助难度",
                "求和", "认输", "重试电脑"));
        if (!ai) {
            actions.add(app.bluetooth() ? "让好友发现这台手机" : "复制房间邀请");
            actions.add("结束断线对局");
        }
        actions.add("保存并离开");
        actions.add("规则");
        // The size-based checks come before position 5: against the computer the list has 7 items,
        // so position 5 is size-2 and means save; online it has 9, so 5 is the invite, 6 falls
        // through to the disconnect branch, 7 saves and 8 opens the rules.
        new AlertDialog.Builder(this).setItems(actions.toArray(new String[0]), (dialog, which) -> {
            if (which == actions.size() - 1) RulesActivity.open(this, "xiangqi");
            else if (which == 0) { flipped = !flipped; drawBoard(); }
            else if (which == 1) new AlertDialog.Builder(this).setTitle("电脑辅助难度")
                    .setItems(Arrays.copyOf(new String[] {"简单", "普通", "困难"}, ai ? 3 : (int) GameApp.number(current, "maxLevel")),
                            (ignored, level) -> app.assistLevel(level + 1)).show();
            else if (which == 2) confirm("确认和棋？", () -> app.action("draw"));
            else if (which == 3) confirm("确认认输？", () -> app.action("resign"));
            else if (which == 4) app.retry();
            else if (which == actions.size() - 2) confirm("保存棋谱并离开？", app::leave);
            else if (which == 5) {
                if (app.bluetooth()) bluetoothAccess(() -> {
                    Intent discover = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discover.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                    requestDiscoverable(discover);
                });
                else {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("房间邀请", app.connection()));
                    toast("已复制");
                }
            } else confirm("对手断线两分钟后可结束。", () -> app.action("disconnect"));
        }).show();
    }

    /**
     * Home mode only watches for a game to show, then updates the license label and message; game
     * mode rebuilds every label and button state from the current map, and replay mode ignores
     * updates.
     */
    private void refresh() {
        Map<String, Object> current = app.state();
        if (!inGame) {
            // A state with a different gameId, or a game page never rendered, pulls the home
            // screen into the game page.
            if (current != null && (!shownId.equals(String.valueOf(current.get("gameId"))) || shownVersion < 0)) {
                shownId = String.valueOf(current.get("gameId"));
                gamePage();
                return;
            }
            if (licenseText != null && app.sdk() != null) {
                licenseText.setText(app.sdk().getAccess().status == Entitlements.Status.FREE
                        ? "免费" : "");
            }
            if (feedback != null) feedback.setText(app.message());
            return;
        }
        if (replaying) return;
        // The state vanishing, for example after leaving a game, returns to the menu and forgets
        // the game id.
        if (current == null) { shownId = ""; home(); return; }
        long version = GameApp.number(current, "version");
        // A new version means the opponent moved or the game changed, so any selection or pending
        // placement is stale.
        if (version != shownVersion) {
            selected = -1;
            pendingMove = -1;
            shownVersion = version;
            shownId = current.get("gameId").toString();
        }
        int mine = (int) GameApp.number(current, "mySide");
        int turn = (int) GameApp.number(current, "turn");
        String state = current.get("status").toString();
        // Checked in priority order: waiting, ended, disconnected, computer thinking, then whose
        // turn it is.
        String summary = state.equals("waiting") ? "等待双方确认规则"
                : state.equals("ended") ? result(current)
                : !app.connected() ? "连接中断，正在重连"
                : app.thinking() ? "电脑在本机思考…" : mine == turn ? "轮到你了" : "等待对手走棋";
        if (reversi && state.equals("active") && GameApp.number(current, "passed") >= 0)
            summary += " · " + (GameApp.number(current, "passed") == mine ? "你暂无落点" : "对手暂无落点");
        // The check marker is added only while the game is active.
        if (Boolean.TRUE.equals(current.get("check")) && state.equals("active")) summary += " · 将军";
        status.setText(summary);
        boolean ai = "ai".equals(current.get("mode"));
        // Side 0 is named first and side 1 second; online each clock uses the remaining list
        // indexed by side, with 1 - mine picking the friend's entry.
        detail.setText(ai
                ? "我  ·  " + (xiangqi ? "红方" : "黑方") + "     电脑  ·  "
                        + GameApp.levelName(app.opponentLevel())
                : "我  ·  " + (mine == 0 ? (xiangqi ? "红方" : "黑方") : (xiangqi ? "黑方" : "白方"))
                        + "    " + clock(GameApp.item(current, "remaining", mine), GameApp.number(current, "minutes"))
                        + "    好友  " + clock(GameApp.item(current, "remaining", 1 - mine), GameApp.number(current, "minutes")));
        if (reversi) detail.append("\n● 黑棋 " + GameApp.item(current, "counts", 0)
                + "     ○ 白棋 " + GameApp.item(current, "counts", 1));
        boolean allow = Boolean.TRUE.equals(current.get("assistance"));
        // Quota below zero means unlimited; otherwise remaining is quota minus this side's used
        // count, floored at 0, so quota 3 with 1 used shows 剩余 2 次.
        quotaText.setText(ai ? ""
                : allow ? "电脑代走 · " + (GameApp.number(current, "quota") < 0 ? "不限次数"
                        : "剩余 " + Math.max(0, GameApp.number(current, "quota") - GameApp.item(current, "used", mine)) + " 次")
                + " · 最高" + GameApp.levelName((int) GameApp.number(current, "maxLevel"))
                : "本局不使用电脑代走");
        quotaText.setVisibility(ai ? View.GONE : View.VISIBLE);
        assist.setVisibility(allow ? View.VISIBLE : View.GONE);
        automatic.setVisibility(allow ? View.VISIBLE : View.GONE);
        connectionInfo.setText(!ai && state.equals("waiting")
                ? (app.bluetooth() ? "让好友在蓝牙对战中选择这台手机，完成系统配对。"
                        : app.connection())
                : "");
        connectionInfo.setVisibility(!ai && state.equals("waiting") ? View.VISIBLE : View.GONE);
        // An empty request string adds nothing; otherwise the line says whether this side is
        // waiting or the opponent asked, and any request other than "undo" is shown as a draw
        // request.
        feedback.setText(app.message() + (String.valueOf(current.get("request")).isEmpty() ? "" :
                "\n" + (GameApp.number(current, "requester") == mine ? "等待对手回应" : "对手申请")
                        + ("undo".equals(current.get("request")) ? "悔棋" : "和棋")));
        // A message shown after a placement clears the guard so the same version can send again.
        if (!app.message().isEmpty()) pendingMove = -1;
        ready.setVisibility(state.equals("waiting") ? View.VISIBLE : View.GONE);
        // ready is a list indexed by side; the button disables once this side is marked ready.
        ready.setEnabled(!Boolean.TRUE.equals(((List<?>) current.get("ready")).get(mine)));
        // Assistance needs an active game, this side to move and a live connection.
        boolean myTurn = state.equals("active") && turn == mine && app.connected();
        // Allowed while quota is unlimited or this side has used fewer than quota.
        boolean allowed = Boolean.TRUE.equals(current.get("assistance")) && (GameApp.number(current, "quota") < 0
                || GameApp.item(current, "used", mine) < GameApp.number(current, "quota"));
        assist.setEnabled(myTurn && allowed && !app.thinking());
        // While automatic mode is on the button stays enabled so it can always be stopped.
        automatic.setEnabled(app.automatic() || state.equals("active") && allowed && app.connected());
        automatic.setText(app.automatic() ? "停止代走" : "自动代走");
        assist.setAlpha(assist.isEnabled() ? 1 : .45f);
        automatic.setAlpha(automatic.isEnabled() ? 1 : .45f);
        // Only requests made by the opponent get the accept and decline buttons.
        boolean request = !String.valueOf(current.get("request")).isEmpty()
                && GameApp.number(current, "requester") != mine;
        accept.setVisibility(request ? View.VISIBLE : View.GONE);
        decline.setVisibility(request ? View.VISIBLE : View.GONE);
        drawBoard();
    }

    /**
     * Taps are ignored unless the game is active, it is this side's turn and the connection is up.
     */
    private void point(int index) {
        Map<String, Object> current = app.state();
        if (current == null || !"active".equals(current.get("status"))
                || GameApp.number(current, "turn") != GameApp.number(current, "mySide") || !app.connected())
            return;
        Rules.Position position = position(current);
        if (xiangqi) {
            // Tapping a piece of the side to move selects it or switches the selection; another
            // tap sends a move only if Rules accepts it from the selected square.
            if (position.board()[index] != 0 && Rules.side(position.board()[index]) == position.turn()) {
                selected = index;
            } else if (selected >= 0 && Rules.legal("xiangqi", position, new Rules.Move(selected, index))) {
                app.move(selected, index);
                selected = -1;
            } else toast("这个位置不能走");
            // Redraws at once so the selection highlight and its target squares update without
            // waiting for new state.
            drawBoard();
        } else {
            long version = GameApp.number(current, "version");
            if (Rules.legal("xiangqi", position, new Rules.Move(-1, index)) && pendingMove != version) {
                pendingMove = version;
                app.move(-1, index);
                board.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
        }
    }

    /**
     * Draws only on the game page and never during replay; targets are every legal destination of
     * the selected piece.
     */
    private void drawBoard() {
        Map<String, Object> current = app.state();
        if (board == null || current == null || replaying) return;
        Rules.Position position = position(current);
        Set<Integer> targets = new HashSet<>();
        if (reversi && "active".equals(current.get("status"))
                && GameApp.number(current, "turn") == GameApp.number(current, "mySide")) {
            for (Rules.Move move : Rules.moves("xiangqi", position)) targets.add(move.to());
        }
        if (xiangqi && selected >= 0) {
            for (Rules.Move move : Rules.moves("xiangqi", position)) {
                if (move.from() == selected) targets.add(move.to());
            }
        }
        List<Rules.Move> moves = GameApp.moveList(current);
        // The last recorded move is highlighted by its from and to squares, -1 for both when no
        // move exists.
        Rules.Move last = moves.isEmpty() ? null : moves.get(moves.size() - 1);
        // Side 1 sees the board turned by default, and the user flip inverts that: mySide 1 with
        // flipped false draws turned, with flipped true draws normal.
        board.position(position.board(), last == null ? -1 : last.from(), last == null ? -1 : last.to(),
                selected, targets, flipped ^ (GameApp.number(current, "mySide") == 1));
    }

    /**
     * Rebuilds the position by applying every recorded move from the start, so it costs one
     * Rules.apply per move on each call.
     */
    private Rules.Position position(Map<String, Object> current) {
        Rules.Position position = Rules.initial("xiangqi");
        for (Rules.Move move : GameApp.moveList(current)) position = Rules.apply("xiangqi", position, move);
        return position;
    }

    /**
     * Each label combines save time, move count and the result text.
     */
    private void history() {
        List<Map<String, Object>> records = app.history();
        if (records.isEmpty()) {
            toast("还没有保存的棋谱");
            return;
        }
        String[] labels = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> record = records.get(i);
            labels[i] = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(
                    new Date(GameApp.number(record, "savedAt"))) + " · "
                    + GameApp.moveList(record).size() + " 手 · " + result(record);
        }
        new AlertDialog.Builder(this).setTitle("最近棋谱（本机 50 局）")
                .setItems(labels, (dialog, which) -> replay(records.get(which))).show();
    }

    /**
     * inGame makes back return home, and replaying keeps live refreshes from replacing this page
     * while a game state exists.
     */
    private void replay(Map<String, Object> record) {
        replay = record;
        replayStep = 0;
        inGame = true;
        replaying = true;
        page();
        button("‹ 返回", this::home);
        text("棋谱回放", 26, 0xFF243E31);
        status = text("", 16, 0xFF426A55);
        board = new BoardView(this);
        content.addView(board);
        // Step buttons clamp replayStep between 0 and the number of recorded moves.
        row(buttonView("|‹", () -> { replayStep = 0; replayDraw(); }),
                buttonView("上一步", () -> { replayStep = Math.max(0, replayStep - 1); replayDraw(); }),
                buttonView("下一步", () -> { replayStep = Math.min(GameApp.moveList(replay).size(), replayStep + 1); replayDraw(); }),
                buttonView("›|", () -> { replayStep = GameApp.moveList(replay).size(); replayDraw(); }));
        replayDraw();
    }

    /**
     * Applies the first replayStep moves; the highlighted move is the one at replayStep - 1, none
     * at step 0.
     */
    private void replayDraw() {
        List<Rules.Move> moves = GameApp.moveList(replay);
        Rules.Position position = Rules.initial("xiangqi");
        for (int i = 0; i < replayStep; i++) position = Rules.apply("xiangqi", position, moves.get(i));
        Rules.Move last = replayStep == 0 ? null : moves.get(replayStep - 1);
        board.position(position.board(), last == null ? -1 : last.from(), last == null ? -1 : last.to(),
                -1, Collections.emptySet(), false);
        status.setText(replayStep + " / " + moves.size() + " 手 · " + result(replay));
    }

    private void license() {
        if (app.sdk() == null) {
            toast("正在准备，请稍候");
            return;
        }
        app.sdk().openLicenseCenter();
    }

    /**
     * A missing or non-map result means the game has not ended; winner below 0 is a draw, 0 is the
     * first side and anything else the second, so winner 1 with reason "checkmate" gives 黑方胜 · 将死,
     * and unknown reason codes are shown as they are.
     */
    private String result(Map<String, Object> current) {
        Object found = current.get("result");
        if (!(found instanceof Map<?, ?> result)) return "未结束";
        int winner = ((Number) result.get("winner")).intValue();
        Map<String, String> reasons = Map.ofEntries(
                Map.entry("disc_count", "棋子数量"), Map.entry("five", "连成五子"), Map.entry("checkmate", "将死"),
                Map.entry("stalemate", "困毙"), Map.entry("resign", "认输"),
                Map.entry("agreement", "双方同意"), Map.entry("timeout", "超时"),
                Map.entry("disconnect", "断线超时"), Map.entry("repetition", "循环"),
                Map.entry("perpetual_check", "长将"), Map.entry("perpetual_chase", "长捉"),
                Map.entry("no_capture", "自然限着"),
                Map.entry("insufficient", "无进攻子力"), Map.entry("board_full", "棋盘已满"));
        return (winner < 0 ? "和棋" : winner == 0 ? (xiangqi ? "红方胜" : "黑方胜") : (xiangqi ? "黑方胜" : "白方胜"))
                + " · " + reasons.getOrDefault(result.get("reason"), String.valueOf(result.get("reason")));
    }

    /**
     * minutes 0 means untimed; remaining is in milliseconds, so 605000 shows 10:05.
     */
    private String clock(long remaining, long minutes) {
        return minutes == 0 ? "不限时"
                : String.format(Locale.ROOT, "%02d:%02d", remaining / 60000, (remaining / 1000) % 60);
    }

    private void confirm(String message, Runnable action) {
        new AlertDialog.Builder(this).setMessage(message).setNegativeButton("取消", null)
                .setPositiveButton("确认", (dialog, which) -> action.run()).show();
    }

    /**
     * Adds to the current page's content, so call order fixes the on-screen order.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(5));
        content.addView(view);
        return view;
    }

    /**
     * Full-width 56 dp button added to the page at once.
     */
    private Button button(String label, Runnable action) {
        Button button = buttonView(label, action);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(56));
        layout.setMargins(0, dp(4), 0, dp(4));
        content.addView(button, layout);
        return button;
    }

    /**
     * Creates and styles a button without adding it anywhere; callers place it with row() or
     * addView.
     */
    private Button buttonView(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xFFFAFFF9);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF28614D);
        background.setCornerRadius(dp(18));
        button.setBackground(background);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setMinHeight(dp(44));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Same click wiring as buttonView, with the lighter background and text colour.
     */
    private Button secondary(String label, Runnable action) {
        Button button = buttonView(label, action);
        button.setTextColor(0xFF315C4B);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE6ECE4);
        background.setCornerRadius(dp(16));
        button.setBackground(background);
        button.setElevation(0);
        return button;
    }

    /**
     * Each button gets weight 1 and zero width, so the row splits its width evenly.
     */
    private void row(Button... buttons) {
        LinearLayout line = new LinearLayout(this);
        for (Button button : buttons) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(52), 1);
            layout.setMargins(dp(3), dp(4), dp(3), dp(4));
            line.addView(button, layout);
        }
        content.addView(line);
    }

    private LinearLayout dialogPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(8), dp(20), dp(8));
        return panel;
    }

    private ScrollView wrap(LinearLayout panel) {
        ScrollView scroller = new ScrollView(this);
        scroller.addView(panel);
        return scroller;
    }

    private void label(LinearLayout panel, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0, dp(9), 0, dp(5));
        panel.addView(view);
    }

    private EditText input(LinearLayout panel, String label, String value) {
        label(panel, label, 13);
        EditText edit = new EditText(this);
        edit.setText(value);
        edit.setTextSize(14);
        panel.addView(edit);
        return edit;
    }

    private Spinner spinner(LinearLayout panel, String label, String[] values, int selected) {
        label(panel, label, 13);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(selected);
        panel.addView(spinner);
        return spinner;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Scales by screen density and rounds, so 20 at density 2.75 gives 55 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The back key is handled here with the same rule as the dispatcher callback: game or replay
     * goes home, the menu finishes. It arrives here on every release where the dispatcher
     * callback is not in use.
     */
    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_BACK) {
            if (inGame) home();
            else finish();
            return true;
        }
        return super.onKeyUp(code, event);
    }

    /**
     * Gives onNothingSelected an empty body, so a subclass only has to implement onItemSelected.
     */
    private abstract static class SimpleSelected implements AdapterView.OnItemSelectedListener {
        @Override public void onNothingSelected(AdapterView<?> parent) {}
    }
}
