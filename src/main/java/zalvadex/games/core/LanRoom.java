/*
 * Hosts a two-seat game over TCP and also provides the client call used to reach such a host. Each
 * accepted connection is handed to a two-thread pool, which reads one newline-terminated JSON
 * request, passes it to handle and writes one JSON reply before closing the socket. handle is
 * synchronized, so the guest token, the join id and the game itself change only under the room's
 * lock. Seat 0 belongs to whoever presents hostToken and seat 1 to the single guest who joined
 * with the invitation code. Messages in both directions are capped at 65,536 bytes.
 */
package zalvadex.games.core;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * LAN presence is implemented with a tiny authenticated line-JSON protocol over
 * private IPv4/TCP. The host never trusts guest-provided seats or states.
 */
public final class LanRoom implements AutoCloseable {
    private final GameSession game;
    private final Runnable changed;
    private final ServerSocket server;
    /**
     * Two fixed threads and a queue of eight; once both are busy and the queue is full, execute
     * throws RejectedExecutionException and the accept loop closes the new socket instead of
     * blocking.
     */
    private final ExecutorService clients = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    /**
     * Hex encoding doubles the length: the invitation is 16 characters and each token is 48.
     */
    private final String invitation = random(8);
    private final String hostToken = random(24);
    /**
     * Empty means no guest has joined yet; handle and state test isEmpty for this.
     */
    private String guestToken = "";
    /**
     * Keeps the id of the accepted join, so a retried join with the same id gets the same token
     * back instead of a full-room error.
     */
    private String guestRequest = "";
    /**
     * Set on join and on every authenticated guest request; the disconnect check and
     * guestOfflineSeconds both measure elapsed time from it.
     */
    private volatile long guestSeen = System.nanoTime();
    private volatile boolean closed;

    public LanRoom(GameSession game, Runnable changed) throws IOException {
        this(game, changed, true);
    }

    /**
     * With listen false no socket is opened and port() reports 0; the room is then driven only
     * through handle and hostView.
     */
    public LanRoom(GameSession game, Runnable changed, boolean listen) throws IOException {
        this.game = game; this.changed = changed;
        if (!listen) { server = null; return; }
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Port 0 lets the OS pick a free port on all interfaces, with a backlog of 8 pending
        // connections.
        server.bind(new InetSocketAddress(0), 8);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    // close() closes the server socket, which makes accept throw; closed is
                    // already true then, so the loop ends. An accept failure while still open
                    // closes the whole room.
                    Socket socket = server.accept();
                    try { clients.execute(() -> serve(socket)); }
                    catch (RejectedExecutionException busy) { socket.close(); }
                } catch (IOException closing) { if (!closed) close(); }
            }
        }, "zalvadex-lan-accept");
        // Daemon, so the accept thread does not keep the JVM running.
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server == null ? 0 : server.getLocalPort(); }
    public String invitation() { return invitation; }
    public String hostToken() { return hostToken; }

    public synchronized Map<String, Object> handle(Map<String, Object> request) {
        // Applied to every action, join included: the request's kind must match this game's
        // settings kind.
        if (!game.settings().kind().equals(Json.str(request, "kind", ""))) throw new IllegalArgumentException("请用同一款 App 加入");
        String action = Json.str(request, "action", "poll");
        String token = Json.str(request, "token", "");
        int seat;
        // A join needs the invitation code and an id of 16–64 letters, digits or hyphens. The
        // first valid join seats the guest and mints its token; a later join succeeds only with
        // the same id, otherwise the room is full.
        if (action.equals("join")) {
            if (!constant(invitation, Json.str(request, "code", ""))) throw new IllegalArgumentException("房间码不正确");
            String requestId = Json.str(request, "id", "");
            if (!requestId.matches("[a-zA-Z0-9-]{16,64}")) throw new IllegalArgumentException("加入请求无效");
            if (guestToken.isEmpty()) {
                game.join(Json.str(request, "name", "棋友"));
                guestToken = random(24); guestRequest = requestId;
            } else if (!constant(guestRequest, requestId)) {
                throw new IllegalStateException("房间已满");
            }
            // The join reply is always built for seat 1.
            guestSeen = System.nanoTime(); changed.run();
            return Map.of("token", guestToken, "state", state(1));
        }
        // The seat comes only from the token, never from the request body; the guest token is
        // accepted only once a guest exists.
        if (constant(token, hostToken)) seat = 0;
        else if (!guestToken.isEmpty() && constant(token, guestToken)) seat = 1;
        else throw new IllegalArgumentException("席位凭据无效，请重新加入");
        // Any authenticated guest request, polls included, counts as presence.
        if (seat == 1) guestSeen = System.nanoTime();
        if (action.equals("disconnect")) {
            // Only the host may declare the guest gone, only after a guest has joined and only
            // after two minutes without a guest request.
            if (seat != 0 || guestToken.isEmpty() || System.nanoTime() - guestSeen < TimeUnit.MINUTES.toNanos(2))
                throw new IllegalStateException("对手断线未满两分钟");
            game.disconnected(1); changed.run();
        } else if (!action.equals("poll")) {
            // Every action other than poll or disconnect is a move that needs a numeric version;
            // from and to default to -1 and level to 0 when absent.
            Object version = request.get("version");
            if (!(version instanceof Number)) throw new IllegalArgumentException("缺少局面版本");
            game.act(seat, ((Number) version).longValue(), Json.str(request, "id", ""), action,
                    Json.num(request, "from", -1), Json.num(request, "to", -1), Json.num(request, "level", 0));
            changed.run();
        }
        return Map.of("state", state(seat));
    }

    public synchronized Map<String, Object> hostView() { return state(0); }
    private Map<String, Object> state(int seat) {
        Map<String, Object> view = game.view(seat);
        // Whole seconds since the guest was last seen, rounded down, for example 125.7 s becomes
        // 125; always 0 before anyone joins.
        view.put("guestOfflineSeconds", guestToken.isEmpty() ? 0L : Math.max(0L, (System.nanoTime() - guestSeen) / 1_000_000_000L));
        return view;
    }

    public static Map<String, Object> call(String host, int port, Map<String, Object> request) throws IOException {
        // Only a dotted-digit literal of 7–15 characters and a non-privileged port are accepted,
        // so getByName parses the address rather than looking up a name.
        if (port < 1024 || port > 65535 || !host.matches("[0-9.]{7,15}"))
            throw new IOException("请输入局域网 IPv4 地址和端口");
        // Validate a literal address, then connect to that exact address so DNS
        // rebinding cannot turn a private-network check into a public target.
        InetAddress address = InetAddress.getByName(host);
        // Site-local covers 10/8, 172.16/12 and 192.168/16; link-local and loopback are also
        // allowed.
        if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress())
            throw new IOException("仅连接局域网地址");
        try (Socket socket = new Socket()) {
            // 3 s to connect, then 5 s of allowed silence while waiting for the reply line.
            socket.connect(new InetSocketAddress(address, port), 3000);
            socket.setSoTimeout(5000); write(socket.getOutputStream(), request);
            Map<String, Object> response = Json.object(read(socket.getInputStream()));
            // A failed request comes back as an object with an error field and is rethrown here as
            // an IOException carrying that text.
            if (response.containsKey("error")) throw new IOException(response.get("error").toString());
            return response;
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            // A client gets 4 s to send its line; a RuntimeException from parsing or from handle
            // is turned into an error reply, with a generic message when it has none.
            socket.setSoTimeout(4000);
            Map<String, Object> response;
            try { response = handle(Json.object(read(socket.getInputStream()))); }
            catch (RuntimeException error) { response = Map.of("error", error.getMessage() == null ? "请求无效" : error.getMessage()); }
            write(socket.getOutputStream(), response);
        } catch (IOException ignored) {}
    }

    /**
     * Reads one byte at a time up to the newline, which is not included, and decodes the bytes as
     * UTF-8. More than 65,536 bytes before a newline fails, and so does a stream that ends first.
     */
    public static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int value; (value = stream.read()) != -1; ) {
            if (value == '\n') return bytes.toString("UTF-8");
            if (bytes.size() >= 65_536) throw new IOException("消息过大");
            bytes.write(value);
        }
        throw new EOFException("连接已断开");
    }
    public static void write(OutputStream stream, Map<String, Object> message) throws IOException {
        byte[] data = Json.stringify(message).getBytes(StandardCharsets.UTF_8);
        // The cap is checked on the encoded bytes without the newline, matching the limit in read.
        if (data.length > 65_536) throw new IOException("消息过大");
        stream.write(data); stream.write('\n'); stream.flush();
    }
    private static boolean constant(String left, String right) {
        // Compares the UTF-8 bytes with MessageDigest.isEqual rather than String.equals.
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }
    private static String random(int bytes) {
        byte[] data = new byte[bytes]; new SecureRandom().nextBytes(data);
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte; masking with 0xff keeps negative bytes from
        // sign-extending.
        for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
    @Override public void close() {
        // Set before closing the socket so the accept loop treats the resulting exception as
        // shutdown; shutdownNow then interrupts any running handlers.
        closed = true;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        clients.shutdownNow();
    }
}
