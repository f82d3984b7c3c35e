/*
 * Tests LAN play over the loopback interface. In one test the app hosts a room that the test joins
 * with LanRoom.call, readies, moves and asks to undo. The others have the app join a LanRoom by
 * discovery, by typed invitation and with assistance playing its move. Requests are maps with
 * kind, action, token and a fresh id, and each state-changing request carries the version read
 * from a prior poll, so a stale version would be refused.
 */
package zalvadex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import phone.Phone;
import zalvadex.games.core.GameSession;
import zalvadex.games.core.LanRoom;

/** Jobs 10 and 11: a room hosted by the app, and the app joining a room, over 127.0.0.1. */
public class LanTest extends AppTestCase {
    /**
     * Extra arguments are name/value pairs and overwrite the base fields of the same name.
     */
    private static Map<String, Object> call(int port, String token, String action, Object... more) throws Exception {
        // Copied into a HashMap because Map.of gives an immutable map.
        Map<String, Object> request = new HashMap<>(Map.of("kind", "xiangqi", "action", action,
                "token", token, "id", UUID.randomUUID().toString()));
        for (int i = 0; i < more.length; i += 2) request.put((String) more[i], more[i + 1]);
        return LanRoom.call("127.0.0.1", port, request);
    }

    private static Map<String, Object> state(Map<String, Object> response) {
        return GameApp.map(response.get("state"));
    }

    @Test public void friendJoinsTheAppsRoomAndPlays() throws Exception {
        start();
        MainActivity host = launch();
        click(host, "局域网对战");
        click(host, "创建对局");
        click(host, "创建");
        // The port is above zero once the app's server is bound.
        waitFor(() -> app.port() > 0 && screen(host).contains("等待双方确认规则"));
        String invitation = app.connection();
        assertTrue(screen(host), screen(host).contains(invitation));
        Map<String, Object> joined = LanRoom.call("127.0.0.1", app.port(), Map.of("kind", "xiangqi",
                "action", "join", "name", "好友", "code", invitation.split("/")[1], "id", UUID.randomUUID().toString()));
        String token = joined.get("token").toString();
        waitFor(() -> "好友".equals(((java.util.List<?>) app.state().get("names")).get(1)));
        click(host, "准备开局");
        // ready must carry the current version, read here by polling.
        long version = GameApp.number(state(call(app.port(), token, "poll")), "version");
        call(app.port(), token, "ready", "version", version);
        waitFor(() -> screen(host).contains("轮到你了"));
        tap(host, 64);
        tap(host, 67);
        waitFor(() -> GameApp.moveList(app.state()).size() == 1);
        Map<String, Object> guest = state(call(app.port(), token, "poll"));
        assertEquals(1L, GameApp.number(guest, "mySide"));
        assertEquals(1, GameApp.moveList(guest).size());
        call(app.port(), token, "move", "version", GameApp.number(guest, "version"), "from", 19, "to", 22, "level", 0);
        waitFor(() -> GameApp.moveList(app.state()).size() == 2 && screen(host).contains("轮到你了"));
        // The guest asks to undo; nothing changes until the host agrees.
        call(app.port(), token, "undo", "version", GameApp.number(app.state(), "version"));
        waitFor(() -> screen(host).contains("对手申请悔棋"));
        click(host, "同意");
        // Agreeing takes the move list from two moves back to one.
        waitFor(() -> GameApp.moveList(app.state()).size() == 1);
        assertEquals(1, GameApp.moveList(state(call(app.port(), token, "poll"))).size());
    }

    @Test public void appJoinsByInvitationOrDiscovery() throws Exception {
        start();
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", false, 0, 1, 0), "lan", "房主");
        try (LanRoom room = new LanRoom(game, () -> {})) {
            MainActivity home = launch();
            click(home, "局域网对战");
            click(home, "加入好友");
            // The field is found before discovery, because picking a room fills it in.
            EditText field = Phone.find(Phone.dialog().getWindow().getDecorView(), EditText.class, null);
            click(home, "查找附近房间");
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("象棋-" + room.port());
            found.setServiceType("_pureappgame._tcp.");
            NsdManager nsd = home.getSystemService(NsdManager.class);
            // Service found, then resolved, as NsdManager reports them. Only the resolved service
            // carries host, port and the kind attribute.
            shadowOf(nsd).getDiscoveryListeners("_pureappgame._tcp.").get(0).onServiceFound(found);
            found.setHost(InetAddress.getByName("127.0.0.1"));
            found.setPort(room.port());
            found.setAttribute("kind", "xiangqi");
            shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(found);
            idle(null);
            click(home, "象棋-" + room.port());
            // Picking a room fills in host:port/ and leaves the room code to be typed.
            assertEquals("127.0.0.1:" + room.port() + "/", field.getText().toString());
            // Sixteen zeros, a code the room rejects.
            field.append("0000000000000000");
            click(home, "加入");
            waitFor(() -> screen(home).contains("加入失败：房间码不正确"));
            // A dash in place of the colon fails the format check before any connection.
            app.join("127.0.0.1-" + room.port(), "好友");
            waitFor(() -> screen(home).contains("加入失败：格式：192.168.1.2:端口/房间码"));
            app.join("127.0.0.1:" + room.port() + "/" + room.invitation(), "好友");
            waitFor(() -> app.state() != null && screen(home).contains("等待双方确认规则"));
            assertEquals(1L, GameApp.number(app.state(), "mySide"));
            assertEquals("好友", ((String[]) game.view(0).get("names"))[1]);
        }
    }

    /** Assistance set to 困难 in practice plays at the joined room's top level. */
    @Test public void assistInAJoinedRoomPlaysAtItsTopLevel() throws Exception {
        start();
        app.assistLevel(3);
        GameSession game = new GameSession(new GameSession.Settings("xiangqi", true, 3, 1, 0), "lan", "房主");
        try (LanRoom room = new LanRoom(game, () -> {})) {
            MainActivity home = launch();
            app.join("127.0.0.1:" + room.port() + "/" + room.invitation(), "好友");
            waitFor(() -> app.state() != null);
            game.act(0, game.version(), "ready-host", "ready", -1, -1, 0);
            waitFor(() -> GameApp.number(app.state(), "version") == game.version());
            app.action("ready");
            waitFor(() -> "active".equals(app.state().get("status")));
            game.act(0, game.version(), "move-host", "move", 64, 67, 0);
            waitFor(() -> screen(home).contains("轮到你了"));
            // The computer plays the app's move, which reaches the host's session as the second
            // move.
            click(home, "电脑走一手");
            waitFor(() -> game.moves().size() == 2);
        }
    }
}
