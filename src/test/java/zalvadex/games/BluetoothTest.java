/*
 * Robolectric tests of Bluetooth play: the app hosting a room that a BluetoothRoom joins, the app
 * joining a room hosted by a BluetoothRoom over a LanRoom, the permission and enable-radio flow
 * from the home screen, and a join cancelled while connecting. Shadow sockets replace the radio.
 * link pairs a client socket with a server socket and copies bytes between them, and waitForField
 * polls private fields through Phone.field until asynchronous setup has created them. Each step
 * waits for the app's state rather than sleeping a fixed time.
 */
package zalvadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import phone.Phone;
import zalvadex.games.core.GameSession;
import zalvadex.games.core.LanRoom;

/** Job 12: Bluetooth rooms each way, the permission handshake and a cancelled join. */
public class BluetoothTest extends AppTestCase {
    /**
     * Remote device the friend side connects to, and the bonded device the join list offers.
     */
    private static final String FRIEND = "00:11:22:33:44:55";

    private BluetoothAdapter adapter() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Both permissions are granted before any test drives the adapter.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        return adapter;
    }

    private static Object waitForField(Object owner, String name) throws ReflectiveOperationException {
        // A one-element array lets the lambda hand the found value out.
        Object[] value = new Object[1];
        waitFor(() -> {
            try {
                return (value[0] = Phone.field(owner, name)) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return value[0];
    }

    /** The radio: the host accepts the client's connection, and their streams are joined. */
    private static void link(BluetoothServerSocket server, BluetoothSocket client, BluetoothDevice from) throws Exception {
        // deviceConnected makes the server accept from the given device and returns the host's end
        // of the link.
        BluetoothSocket host = shadowOf(server).deviceConnected(from);
        // The host-to-client direction is wired directly: what the host writes is fed into the
        // client's input.
        shadowOf(host).setOutputStream(shadowOf(client).getInputStreamFeeder());
        InputStream sent = shadowOf(client).getOutputStreamSink();
        OutputStream received = shadowOf(host).getInputStreamFeeder();
        // The client-to-host direction is copied byte by byte on a thread, with a flush after each
        // byte so the host reads it at once. The thread ends at end of stream or on any exception.
        Thread pump = new Thread(() -> {
            try {
                for (int value; (value = sent.read()) != -1; received.flush()) received.write(value);
            } catch (Exception closed) {
                // the link is gone
            }
        });
        // A daemon thread, so a pump blocked in read does not keep the test JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    @Test public void friendJoinsTheAppsBluetoothRoomAndMoves() throws Exception {
        start();
        BluetoothAdapter adapter = adapter();
        app.createBluetooth(new GameSession.Settings("xiangqi", false, 0, 1, 0));
        // The app's Bluetooth object and its server socket appear asynchronously, so both are
        // waited for.
        BluetoothServerSocket server = (BluetoothServerSocket) waitForField(waitForField(app, "bluetooth"), "server");
        BluetoothRoom friend = new BluetoothRoom(adapter, "xiangqi");
        friend.connect(FRIEND);
        link(server, (BluetoothSocket) Phone.field(friend, "socket"), adapter.getRemoteDevice(FRIEND));
        // The join answer carries the token that later calls must send.
        String token = friend.call(Map.of("kind", "xiangqi", "action", "join", "name", "好友",
                "id", UUID.randomUUID().toString())).get("token").toString();
        waitFor(() -> "好友".equals(((java.util.List<?>) app.state().get("names")).get(1)));
        app.action("ready");
        waitFor(() -> Boolean.TRUE.equals(((java.util.List<?>) app.state().get("ready")).get(0)));
        friend.call(Map.of("kind", "xiangqi", "action", "ready", "token", token,
                "version", GameApp.number(app.state(), "version"), "id", UUID.randomUUID().toString()));
        waitFor(() -> "active".equals(app.state().get("status")));
        app.move(64, 67);
        waitFor(() -> GameApp.moveList(app.state()).size() == 1);
        Map<String, Object> seen = GameApp.map(friend.call(Map.of("kind", "xiangqi", "action", "poll", "token", token)).get("state"));
        // Version 0 is stale once the host has moved, so the move is refused with an IOException.
        // The next call below proves the link survives the refusal.
        IOException stale = assertThrows(IOException.class, () -> friend.call(Map.of("kind", "xiangqi", "action", "move",
                "token", token, "from", 19, "to", 22, "level", 0, "version", 0, "id", UUID.randomUUID().toString())));
        assertEquals("棋局已变化，请刷新后重试", stale.getMessage());   // refused, and the link stays up
        // Retried with the version taken from the poll.
        friend.call(Map.of("kind", "xiangqi", "action", "move", "token", token, "from", 19, "to", 22, "level", 0,
                "version", GameApp.number(seen, "version"), "id", UUID.randomUUID().toString()));
        waitFor(() -> GameApp.moveList(app.state()).size() == 2);
        friend.close();
    }

    @Test public void appJoinsAFriendsBluetoothRoomAndMoves() throws Exception {
        start();
        BluetoothAdapter adapter = adapter();
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", false, 0, 1, 0), "lan", "好友");
        LanRoom room = new LanRoom(game, () -> {}, false);
        BluetoothRoom friend = new BluetoothRoom(adapter, "xiangqi");
        friend.host(room);
        app.joinBluetooth(FRIEND);
        Object joining = waitForField(app, "bluetooth");
        link((BluetoothServerSocket) Phone.field(friend, "server"), (BluetoothSocket) waitForField(joining, "socket"),
                adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        waitFor(() -> app.state() != null && !app.joining());
        // The app joined the friend's room, so it sits on side 1.
        assertEquals(1L, GameApp.number(app.state(), "mySide"));
        // The host readies directly on the session, passing the session's current version.
        game.act(0, game.version(), "ready-host", "ready", -1, -1, 0);
        waitFor(() -> GameApp.number(app.state(), "version") == game.version());
        app.action("ready");
        waitFor(() -> "active".equals(app.state().get("status")));
        game.act(0, game.version(), "move-host", "move", 64, 67, 0);
        waitFor(() -> GameApp.moveList(app.state()).size() == 1);
        app.move(19, 22);
        // The app's move reaches the friend's session as its second move.
        waitFor(() -> game.moves().size() == 2);
        friend.close();
    }

    @Test public void permissionsThenTheRadioAreAskedFor() throws Exception {
        start();
        MainActivity home = launch();
        click(home, "蓝牙对战");
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        Phone.answer(app, home, asked, false);
        assertEquals("未获得蓝牙权限，可使用局域网对战", ShadowToast.getTextOfLatestToast());
        click(home, "蓝牙对战");
        Phone.answer(app, home, shadowOf(home).getLastRequestedPermission(), true);
        ShadowActivity.IntentForResult enable = shadowOf(home).getNextStartedActivityForResult();
        // Other activities started for a result are skipped until the enable-Bluetooth request
        // turns up.
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.intent.getAction()))
            enable = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The radio is switched on first, so the OK answer matches what the app finds when it
        // checks the adapter.
        shadowOf(home).callOnActivityResult(enable.requestCode, MainActivity.RESULT_OK, null);
        idle(null);
        assertEquals("蓝牙对战\n· 创建对局\n· 加入好友", screen(home));
    }

    @Test public void cancelledJoinEndsSilently() throws Exception {
        start();
        BluetoothAdapter adapter = adapter();
        // Radio on, advertise permission granted, and FRIEND bonded, so the join list can show it
        // without asking.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_ADVERTISE");
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(FRIEND)));
        MainActivity home = launch();
        click(home, "蓝牙对战");
        click(home, "加入好友");
        click(home, FRIEND);
        waitFor(() -> screen(home).startsWith("正在连接"));
        BluetoothSocket socket = (BluetoothSocket) waitForField(waitForField(app, "bluetooth"), "socket");
        click(home, "取消");
        // Closing the feeder ends the socket's pending read, which lets the join thread finish.
        shadowOf(socket).getInputStreamFeeder().close();   // the radio drops the closed link
        waitFor(() -> !app.joining());
        // Delayed posts, such as a failure dialog or a toast, get 300 ms to appear before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, Phone.dialog());
        assertEquals("", app.message());
        assertTrue(screen(home), screen(home).contains("[人机对战]") && !screen(home).contains("加入失败"));
    }
}
