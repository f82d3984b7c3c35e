/*
 * Application-wide controller for a xiangqi game. It holds the latest state snapshot and sends
 * each player action to one of three backends: a hosted LanRoom (also used behind a Bluetooth
 * host), a local GameSession for offline play against the computer, or a remote host reached by
 * Bluetooth or LAN. A single-thread io scheduler runs these tasks in order and polls once per
 * second; engine searches run on a separate single-thread executor. Each new snapshot goes through
 * apply, which resets the engine when the position changes, archives ended games, notifies the UI
 * on the main thread and may start a computer move.
 */
package zalvadex.games;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zalvadex.games.core.GameSession;
import zalvadex.games.core.Json;
import zalvadex.games.core.LanRoom;
import zalvadex.games.core.Rules;
import zalvadex.license.Entitlements;
import zalvadex.sdk.ZalvaDexClient;

public final class GameApp extends Application {
    /**
     * Main-thread handler used to run the UI listener and to start or stop RoomService.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so create, join, actions, polls and leave run one at a time in submission order
     * and never overlap.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService calculation = Executors.newSingleThreadExecutor();
    /**
     * A null listener means no screen is showing; observe derives visible from it.
     */
    private volatile Runnable listener;
    private volatile ZalvaDexClient sdk;
    private LocalEngine engine;
    private volatile GameSession local;
    private volatile LanRoom room;
    /**
     * Replaced whole in apply and never changed in place; readers copy the reference to a local
     * before reading, because it can change between reads.
     */
    private volatile Map<String, Object> state;
    private volatile String connection = "", message = "", remoteHost = "", remoteToken = "", roomCode = "";
    private volatile int remotePort;
    private volatile boolean visible, auto, connected = true, thinking;
    private volatile int assistLevel = 1, opponentLevel = 2;
    /**
     * generation goes up on each cancelEngine and each search start, and a search compares its
     * captured token to detect cancellation. failedVersion holds the version whose search failed,
     * so that position is not retried automatically; -1 means none.
     */
    private long generation, failedVersion = -1;
    private Future<?> engineJob;
    private NsdManager.RegistrationListener advertisement;
    private volatile BluetoothRoom bluetooth;
    private volatile String bluetoothPeer = "";
    private volatile boolean joinCancelled;
    private volatile boolean joining;
    /**
     * The gameId:version key of the last history write, used by saveHistory to skip repeats.
     */
    private String storedResult = "";

    @Override public void onCreate() {
        super.onCreate();
        engine = new LocalEngine(this);
        // Client setup runs on io rather than the main thread. A failure only sets a message, so
        // sdk stays null.
        io.execute(() -> {
            try {
                // The licensing server is a setting, so that a run here can point it at this
                // machine.
                String licensing = System.getProperty("zalvadex.licensing",
                        "https://licensing.example");
                // The last Config argument is true only when the licensing URL starts with
                // "http:".
                sdk = new ZalvaDexClient(this, new ZalvaDexClient.Config(licensing,
                        getPackageName(), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3P8DrFRzpM9Z7phw2RusCCPPNkuGwMXPP6dTfwbC1gFzbOYHjcdPYzXv65hGLjci9cpmFM4gvxchJYLEPfkBxwD4tQaqQhYH0NwZya3z/jeV08yNiFZZE3FSXLS9yJzmhOw/s3tsow1oQhR6YaKy8Sy9flMfCbkjxK9k88KldJwpbVaPIN+DfjgnohNxRMKHIYLG5VykmG4SmFj0WAfy+01l4IzHM8EmeGKBtGO4hv9Y/4uJ3oYZyHU2+nl8p/EgBpIFF8e0rhVHwQ9jBEzoAYllrnzFxRpmc5Cn1iyd+myJPgQy9KuXI+FvpM7Fkj5cbjyaTZ6TRBLtqcZTkcomGwIDAQAB",
                        7, licensing.startsWith("http:")));
                // Success and error both just refresh the UI.
                sdk.startAutomaticSync(new ZalvaDexClient.Callback<>() {
                    @Override public void onSuccess(Entitlements.Access value) { notifyUi(); }
                    @Override public void onError(Exception error) { notifyUi(); }
                });
            } catch (Exception e) {
                message = "授权初始化未完成：" + e.getMessage();
            }
            notifyUi();
        });
        // Fixed delay: the next poll starts one second after the previous one finishes, so a slow
        // remote call pushes the following poll back.
        io.scheduleWithFixedDelay(this::poll, 1, 1, TimeUnit.SECONDS);
    }
    public ZalvaDexClient sdk() { return sdk; }

    /**
     * A null listener hides the app, which stops automatic play and any search. A non-null
     * listener shows it, refreshes at once and may start a computer move for the current position.
     */
    public void observe(Runnable listener) {
        this.listener = listener;
        visible = listener != null;
        if (!visible) {
            auto = false;
            cancelEngine();
            return;
        }
        notifyUi();
        maybeThink();
    }

    public Map<String, Object> state() { return state; }
    public String message() { return message; }
    public String connection() { return connection; }
    public boolean connected() { return connected; }
    public boolean thinking() { return thinking; }
    public boolean automatic() { return auto; }
    public int assistLevel() { return assistLevel; }
    public void assistLevel(int level) {
        // The running search is cancelled so the next one uses the new level.
        assistLevel = level;
        cancelEngine();
        maybeThink();
        notifyUi();
    }
    public boolean bluetooth() { return bluetooth != null; }
    public boolean joining() { return joining; }
    public int opponentLevel() { return opponentLevel; }

    public void practice(int level) {
        // Offline game against the computer at the given level, with fixed settings and the player
        // named "我".
        create(new GameSession.Settings("xiangqi", true, -1, 3, 0), false, "我", level);
    }

    public void createBluetooth(GameSession.Settings settings) {
        io.execute(() -> {
            try {
                saveHistory();
                leaveNow();
                // The host's own session, wrapped by a LanRoom that BluetoothRoom.host serves, so
                // local moves still go through room in submitAction.
                local = new GameSession(settings, "lan", "我");
                // Clamped to the settings' maximum; for example, level 3 with maxLevel 2 becomes
                // 2.
                assistLevel = Math.min(assistLevel, settings.maxLevel());
                room = new LanRoom(local, () -> {}, false);
                BluetoothManager manager =
                        (BluetoothManager)
                                getSystemService(Context.BLUETOOTH_SERVICE);
                bluetooth = new BluetoothRoom(manager.getAdapter(), "xiangqi");
                bluetooth.host(room);
                connection = "蓝牙对战";
                connected = true;
                message = "等待好友连接";
                main.post(() -> startForegroundService(
                        new Intent(this, RoomService.class)));
                apply(local.view(0));
            } catch (Exception e) {
                leaveNow();
                message = "创建失败：" + e.getMessage();
                notifyUi();
            }
        });
    }

    public void joinBluetooth(String address) {
        // The joining flag refuses a second join while one is running. It is set before queueing,
        // so the UI shows progress at once.
        if (joining) return;
        joinCancelled = false;
        joining = true;
        notifyUi();
        io.execute(() -> {
            try {
                // joinCancelled is checked between the blocking steps; cancelJoin also closes the
                // socket, so a blocked connect or call fails into catch.
                if (joinCancelled) return;
                saveHistory();
                leaveNow();
                joining = true;
                BluetoothManager manager =
                        (BluetoothManager)
                                getSystemService(Context.BLUETOOTH_SERVICE);
                bluetooth = new BluetoothRoom(manager.getAdapter(), "xiangqi");
                bluetoothPeer = address;
                if (joinCancelled) throw new IOException("连接已取消");
                bluetooth.connect(address);
                if (joinCancelled) throw new IOException("连接已取消");
                Map<String, Object> response = bluetooth.call(Map.of(
                        "kind", "xiangqi", "action", "join", "name", "好友",
                        "id", UUID.randomUUID().toString()));
                // The token is kept for later polls and actions, and maxLevel in the host's state
                // clamps the assist level.
                remoteToken = response.get("token").toString();
                connection = "蓝牙对战";
                connected = true;
                message = "";
                assistLevel = (int) Math.min(assistLevel, number(map(response.get("state")), "maxLevel"));
                apply(map(response.get("state")));
                main.post(() -> startForegroundService(
                        new Intent(this, RoomService.class)));
            } catch (Exception e) {
                leaveNow();
                // A cancelled join ends with no failure message.
                message = joinCancelled ? "" : "加入失败：" + e.getMessage();
            } finally {
                // finally also runs after the early return above, so joining is always cleared.
                joining = false;
                notifyUi();
            }
        });
    }
    /**
     * Closing the current BluetoothRoom makes a blocking connect or call throw, and the join task
     * then ends with joinCancelled true.
     */
    public void cancelJoin() {
        if (!joining) return;
        joinCancelled = true;
        BluetoothRoom current = bluetooth;
        if (current != null) current.close();
    }

    public void create(GameSession.Settings settings, boolean lan, String name, int level) {
        io.execute(() -> {
            try {
                saveHistory();
                leaveNow();
                opponentLevel = level;
                local = new GameSession(settings, lan ? "lan" : "ai", name);
                assistLevel = Math.min(assistLevel, settings.maxLevel());
                connected = true;
                message = "";
                if (lan) {
                    // The hosted room gets an invitation code, and connection becomes
                    // "address:port/code" for sharing. The port is also advertised by DNS-SD.
                    room = new LanRoom(local, () -> {});
                    roomCode = room.invitation();
                    connection = address() + ":" + room.port() + "/" + roomCode;
                    advertise(room.port());
                    main.post(() -> startForegroundService(new Intent(this, RoomService.class)));
                } else {
                    // Offline games mark side 0 as ready at the current version before the first
                    // view is applied.
                    local.act(0, local.version(), UUID.randomUUID().toString(), "ready", -1, -1, 0);
                    connection = "离线人机 · " + levelName(opponentLevel) + " · 本机计算";
                }
                apply(local.view(0));
                saveCurrent();
            } catch (Exception e) {
                message = e.getMessage();
                notifyUi();
            }
        });
    }

    public void join(String invitation, String name) {
        io.execute(() -> {
            try {
                String[] parts = invitation.trim().replace("zalvadex://", "").split("/");
                String[] address = parts[0].split(":");
                if (parts.length != 2 || address.length != 2) {
                    throw new IllegalArgumentException("格式：192.168.1.2:端口/房间码");
                }
                String host = address[0];
                int port = Integer.parseInt(address[1]);
                String request = UUID.randomUUID().toString();
                Map<String, Object> response = LanRoom.call(host, port, Map.of(
                        "kind", "xiangqi", "action", "join", "name", name,
                        "code", parts[1], "id", request));
                // The current game is left only after the host answers, so a failed join keeps the
                // game in progress.
                saveHistory();
                leaveNow();
                remoteHost = host;
                remotePort = port;
                remoteToken = response.get("token").toString();
                connection = "局域网直连 · " + host + ":" + port;
                connected = true;
                message = "";
                assistLevel = (int) Math.min(assistLevel, number(map(response.get("state")), "maxLevel"));
                apply(map(response.get("state")));
            } catch (Exception e) {
                message = "加入失败：" + e.getMessage();
                notifyUi();
            }
        });
    }

    public void toggleAutomatic() {
        auto = !auto;
        if (!auto) cancelEngine();
        else {
            // Turning automatic play on clears failedVersion, so a position that failed before is
            // tried again.
            failedVersion = -1;
            maybeThink();
        }
        notifyUi();
    }

    public void assist() {
        // Asks for one assisted move at once, whether or not automatic play is on.
        failedVersion = -1;
        startThinking(true);
    }
    public void retry() {
        failedVersion = -1;
        maybeThink();
    }

    /**
     * Cancelling first bumps generation, so a search still running cannot submit a move after the
     * player's own.
     */
    public void move(int from, int to) { cancelEngine(); action("move", from, to, 0); }
    public void action(String type) { cancelEngine(); action(type, -1, -1, 0); }

    private void action(String type, int from, int to, int level) {
        Map<String, Object> current = state;
        if (current == null) return;
        // Version and side are taken from the snapshot at call time and sent with the request.
        submitAction(type, from, to, level, number(current, "version"),
                (int) number(current, "mySide"));
    }

    private void submitAction(String type, int from, int to, int level, long version,
                              int submittedSide) {
        // The request id is made once on the caller thread.
        String id = UUID.randomUUID().toString();
        io.execute(() -> {
            try {
                Map<String, Object> request = new LinkedHashMap<>(Map.of(
                        "kind", "xiangqi", "action", type, "from", from, "to", to,
                        "level", level, "version", version, "id", id));
                // Routing order: a hosted room using the host token, then a local session acting
                // directly, then the remote host using the join token.
                if (room != null) {
                    request.put("token", room.hostToken());
                    apply(map(room.handle(request).get("state")));
                } else if (local != null) {
                    // submittedSide lets an engine move for side 1 in offline mode go in as the
                    // opponent's move; the player's own moves pass mySide.
                    local.act(submittedSide, version, id, type, from, to, level);
                    apply(local.view(0));
                } else {
                    request.put("token", remoteToken);
                    apply(map(remoteCall(request).get("state")));
                }
                message = "";
                connected = true;
                saveCurrent();
            } catch (Exception e) { message = e.getMessage(); }
            notifyUi();
        });
    }

    public void leave() {
        // The Bluetooth link is closed on the caller thread, so a call blocked on io fails and the
        // queued leave can run.
        BluetoothRoom closing = bluetooth;
        if (closing != null) closing.close();
        io.execute(() -> {
            saveHistory();
            leaveNow();
            state = null;
            message = "";
            notifyUi();
        });
    }

    /**
     * Only checks that the file exists; resume reports any parse error.
     */
    public boolean canResume() { return new File(getFilesDir(), "practice.json").isFile(); }

    public void resume() {
        io.execute(() -> {
            try {
                leaveNow();
                Map<String, Object> saved = Json.object(new String(Files.readAllBytes(
                        new File(getFilesDir(), "practice.json").toPath()), StandardCharsets.UTF_8));
                // Defaults to 2 when the save has no opponentLevel.
                opponentLevel = Json.num(saved, "opponentLevel", 2);
                local = GameSession.restore(saved);
                connection = "恢复的离线练习";
                message = "";
                apply(local.view(0));
            } catch (Exception e) {
                message = "无法恢复：" + e.getMessage();
                notifyUi();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> history() {
        // Any read or parse failure, including a missing file, gives an empty list.
        try {
            return (List<Map<String, Object>>) Json.parse(new String(Files.readAllBytes(
                    new File(getFilesDir(), "history.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) { return new ArrayList<>(); }
    }

    // First site-local IPv4 address of this device, used in the LAN invitation.
    public String address() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress value : Collections.list(nic.getInetAddresses()))
                    if (value instanceof Inet4Address && !value.isLoopbackAddress()
                            && value.isSiteLocalAddress()) return value.getHostAddress();
        } catch (Exception ignored) { }
        // Returned when no address matches or enumeration throws.
        return "0.0.0.0";
    }
    /**
     * 0 when no room is hosted.
     */
    public int port() { return room == null ? 0 : room.port(); }

    /**
     * Host and offline modes refresh from their own session and autosave. A client polls the
     * remote, first reconnecting Bluetooth if the link dropped. Any failure marks the game
     * disconnected, stops the search and keeps the state; the next tick retries.
     */
    private void poll() {
        try {
            if (room != null) {
                apply(room.hostView());
                saveCurrent();
            } else if (local != null) {
                apply(local.view(0));
                saveCurrent();
            } else if (!remoteToken.isEmpty()) {
                if (bluetooth != null && !bluetooth.connected()) {
                    bluetooth.connect(bluetoothPeer);
                }
                Map<String, Object> response = remoteCall(
                        Map.of("kind", "xiangqi", "action", "poll", "token", remoteToken));
                // The reconnect message is cleared only on recovery, so other messages survive a
                // normal poll.
                if (!connected) message = "";
                connected = true;
                apply(map(response.get("state")));
            }
        } catch (Exception e) {
            connected = false;
            cancelEngine();
            message = "连接中断，正在重连；棋局保留。";
            notifyUi();
        }
    }

    private Map<String, Object> remoteCall(Map<String, Object> request) throws IOException {
        // Bluetooth is used whenever a BluetoothRoom exists; otherwise the stored LAN host and
        // port are used.
        return bluetooth != null
                ? bluetooth.call(request)
                : LanRoom.call(remoteHost, remotePort, request);
    }

    private void apply(Map<String, Object> next) {
        // The JSON round trip builds a new map, so later changes inside the backend do not reach
        // the snapshot.
        next = Json.object(Json.stringify(next));
        Map<String, Object> previous = state;
        // The search is cancelled only when the version or gameId changed, so an unchanged poll
        // result leaves a running search alone.
        if (previous == null || number(previous, "version") != number(next, "version")
                || !Objects.equals(previous.get("gameId"), next.get("gameId"))) {
            cancelEngine();
            failedVersion = -1;
        }
        state = next;
        // An ended game turns automatic play off and is written to history.
        if ("ended".equals(next.get("status"))) {
            auto = false;
            saveHistory();
        }
        notifyUi();
        maybeThink();
    }

    private void maybeThink() {
        Map<String, Object> current = state;
        if (!visible || current == null || !connected || !"active".equals(current.get("status")))
            return;
        // In offline mode, turn 1 is the computer and plays at opponentLevel. Otherwise, with
        // automatic play on and the player to move, an assisted search runs at assistLevel.
        if (local != null && "ai".equals(current.get("mode"))
                && number(current, "turn") == 1) {
            startThinking(false);
        } else if (auto && number(current, "turn") == number(current, "mySide")) {
            startThinking(true);
        }
    }

    private void startThinking(boolean assisted) {
        // The lock makes the checks, the generation bump and engineJob updates atomic with respect
        // to cancelEngine and the job's completion.
        synchronized (this) {
            Map<String, Object> current = state;
            if (current == null || thinking || !connected || !visible
                    || !"active".equals(current.get("status"))) return;
            int side = (int) number(current, "mySide");
            int turn = (int) number(current, "turn");
            int requested = assisted ? assistLevel : opponentLevel;
            // && binds tighter than ||, so the quota counts only when quota is 0 or more: quota 3
            // with used[side] 3 refuses, and quota -1 never does.
            if (assisted && (turn != side || !Boolean.TRUE.equals(current.get("assistance"))
                    || requested > number(current, "maxLevel") || number(current, "quota") >= 0
                    && item(current, "used", side) >= number(current, "quota"))) {
                auto = false;
                message = "未轮到你、禁止代走或额度已用完";
                notifyUi();
                return;
            }
            long version = number(current, "version");
            // A position whose search already failed is not searched again until failedVersion is
            // reset.
            if (failedVersion == version) return;
            long token = ++generation;
            thinking = true;
            message = "";
            // The move history is replayed from the initial position on this thread, and the
            // search gets both the moves and the resulting position.
            List<Rules.Move> history = moveList(current);
            Rules.Position base = Rules.initial("xiangqi");
            for (Rules.Move move : history) base = Rules.apply("xiangqi", base, move);
            Rules.Position basePosition = base;
            engineJob = calculation.submit(() -> {
                try {
                    Rules.Move selected = engine.choose("xiangqi", requested, history,
                            basePosition);
                    // A newer generation means this result was cancelled meanwhile.
                    synchronized (GameApp.this) {
                        // If cancelEngine ran after this search started, the token differs and the
                        // move is dropped.
                        if (token != generation) return;
                        thinking = false;
                        engineJob = null;
                    }
                    // Submitted with the version seen at the start and with the side to move, so
                    // an offline computer move is made as side 1.
                    submitAction("move", selected.from(), selected.to(), requested,
                            version, turn);
                } catch (Exception e) {
                    synchronized (GameApp.this) {
                        if (token != generation) return;
                        thinking = false;
                        engineJob = null;
                        // Recording the version stops maybeThink from retrying this position, and
                        // automatic play turns off.
                        failedVersion = version;
                    }
                    auto = false;
                    message = "电脑未能出招：" + (e.getMessage() == null ? "请重试" : e.getMessage());
                    notifyUi();
                }
            });
            notifyUi();
        }
    }

    private synchronized void cancelEngine() {
        // Bumping generation first discards any result still in flight, even if the engine or the
        // interrupt does not stop it at once.
        generation++;
        engine.cancel();
        Future<?> job = engineJob;
        if (job != null) job.cancel(true);
        engineJob = null;
        thinking = false;
    }

    private void leaveNow() {
        BluetoothRoom closingBluetooth = bluetooth;
        // The field is cleared before closing, so later code sees no Bluetooth link.
        bluetooth = null;
        if (closingBluetooth != null) closingBluetooth.close();
        bluetoothPeer = "";
        auto = false;
        cancelEngine();
        if (room != null) room.close();
        room = null;
        local = null;
        remoteHost = remoteToken = roomCode = connection = "";
        // Reset to true so the next game does not start out marked as disconnected.
        connected = true;
        state = null;
        unadvertise();
        main.post(() -> stopService(new Intent(this, RoomService.class)));
    }

    private void saveCurrent() {
        // Only offline games against the computer are autosaved. opponentLevel is added so resume
        // can restore it.
        if (local != null && local.mode().equals("ai")) {
            Map<String, Object> saved = local.save();
            saved.put("opponentLevel", opponentLevel);
            write("practice.json", saved);
        }
    }

    @SuppressWarnings("unchecked")
    private void saveHistory() {
        Map<String, Object> current = state;
        // Games with no moves are not archived. The gameId:version key skips a repeat write of the
        // same position.
        if (current == null || moveList(current).isEmpty()) return;
        String result = current.get("gameId") + ":" + current.get("version");
        if (storedResult.equals(result)) return;
        storedResult = result;
        List<Map<String, Object>> records = new ArrayList<>(history());
        // Any earlier entry for this game is replaced. The newest goes first and the list keeps at
        // most 50.
        records.removeIf(item -> Objects.equals(item.get("gameId"), current.get("gameId")));
        Map<String, Object> summary = new LinkedHashMap<>(current);
        summary.put("savedAt", System.currentTimeMillis());
        records.add(0, summary);
        while (records.size() > 50) records.remove(records.size() - 1);
        write("history.json", records);
    }

    // Writes to a temporary file first, then replaces the target.
    private void write(String name, Object value) {
        try {
            File temp = new File(getFilesDir(), name + ".part");
            File target = new File(getFilesDir(), name);
            // A failed write or move only sets the message; the target file is left as it was.
            Files.write(temp.toPath(), Json.stringify(value).getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { this.message = "保存棋谱失败：存储不可用"; }
    }

    /**
     * The listener is read when the post runs, so one removed in between is not called.
     */
    private void notifyUi() { main.post(() -> { Runnable current = listener; if (current != null) current.run(); }); }
    private void advertise(int value) {
        try {
            NsdServiceInfo service = new NsdServiceInfo();
            // Named after the app and the port, with a kind attribute. Registration errors are
            // ignored, and the listener is kept so unadvertise can remove the service.
            service.setServiceName(getString(R.string.app_name) + "-" + value);
            service.setServiceType("_pureappgame._tcp.");
            service.setPort(value);
            service.setAttribute("kind", "xiangqi");
            advertisement = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo info) { }
                @Override public void onRegistrationFailed(NsdServiceInfo info, int error) { }
                @Override public void onServiceUnregistered(NsdServiceInfo info) { }
                @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) { }
            };
            ((NsdManager) getSystemService(NSD_SERVICE)).registerService(service,
                    NsdManager.PROTOCOL_DNS_SD, advertisement);
        } catch (Exception ignored) { }
    }
    private void unadvertise() {
        if (advertisement != null) {
            try {
                ((NsdManager) getSystemService(NSD_SERVICE)).unregisterService(advertisement);
            } catch (Exception ignored) { }
        }
        advertisement = null;
    }

    public static String levelName(int value) {
        // Clamped to 1..3, so 0 maps to the first level and 5 to the third; the empty entry is
        // never returned.
        return new String[]{"", "简单", "普通", "困难"}[Math.max(1, Math.min(3, value))];
    }
    public static long number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing or non-numeric value gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
    public static long item(Map<String, Object> map, String key, int index) {
        Object values = map.get(key);
        // A missing list or a non-number entry gives 0, but an index beyond the list's size
        // throws.
        return values instanceof List<?> && ((List<?>) values).get(index) instanceof Number
                ? ((Number) ((List<?>) values).get(index)).longValue() : 0L;
    }
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) { return (Map<String, Object>) value; }
    @SuppressWarnings("unchecked")
    public static List<Rules.Move> moveList(Map<String, Object> current) {
        List<Rules.Move> moves = new ArrayList<>();
        // Each entry must be a list whose first two items are numbers, from then to. Missing
        // "moves" gives an empty list.
        Object values = current.get("moves");
        if (values instanceof List<?>)
            for (Object item : (List<Object>) values) {
                List<?> move = (List<?>) item;
                moves.add(new Rules.Move(((Number) move.get(0)).intValue(),
                        ((Number) move.get(1)).intValue()));
            }
        return moves;
    }
}
