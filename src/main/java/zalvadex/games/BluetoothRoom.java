/*
 * Carries request and response messages between two devices over one Bluetooth RFCOMM link, set up
 * either by host or by connect. The host side accepts connections on a background thread, reads
 * each request, has the LanRoom answer it and writes the reply back. The client side connects
 * once, then sends requests through call and waits for each reply. One scheduled thread closes any
 * socket that misses its deadline, which unblocks the stuck read or connect. The socket field is
 * shared by the accept loop, connect, call and close.
 */
package zalvadex.games;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import zalvadex.games.core.Json;
import zalvadex.games.core.LanRoom;

/** Bluetooth RFCOMM room that exchanges LanRoom messages. */
public final class BluetoothRoom implements AutoCloseable {
  private final BluetoothAdapter adapter;
  private final UUID service;
  private final ScheduledExecutorService deadlines =
      Executors.newSingleThreadScheduledExecutor();
  private final ExecutorService acceptor =
      Executors.newSingleThreadExecutor();
  private volatile BluetoothServerSocket server;
  private volatile BluetoothSocket socket;
  private volatile boolean closed;
  private String peer = "";

  public BluetoothRoom(BluetoothAdapter adapter, String roomId) {
    this.adapter = Objects.requireNonNull(adapter);
    // The UUID is derived only from the room id, so a host and a client built with the same roomId
    // meet on the same service record.
    service = UUID.nameUUIDFromBytes(
        ("zalvadex.bluetooth.v1." + roomId).getBytes(StandardCharsets.UTF_8));
  }

  public void host(LanRoom room) throws IOException {
    server = adapter.listenUsingRfcommWithServiceRecord("ZalvaDex xiangqi", service);
    acceptor.execute(() -> {
      while (!closed) {
        try {
          BluetoothSocket client = server.accept();
          String address = client.getRemoteDevice().getAddress();
          synchronized (this) {
            // Once a peer holds a token, only that device address is served; any other device is
            // closed at once. Before that, any device may connect.
            if (closed || (!peer.isEmpty() && !peer.equals(address))) {
              client.close();
              continue;
            }
            socket = client;
          }
          try (client) {
            while (!closed) {
              ScheduledFuture<?> future =
                  deadlines.schedule(() -> closeSocket(client), 30, TimeUnit.SECONDS);
              try {
                Map<String, Object> request = Json.object(LanRoom.read(client.getInputStream()));
                if ("join".equals(Json.str(request, "action", ""))) {
                  // This overwrites any code the client sent with the room's own invitation.
                  request.put("code", room.invitation());
                }
                Map<String, Object> response;
                try {
                  response = room.handle(request);
                  // A reply carrying a token binds the room to this device's address.
                  if (response.containsKey("token")) {
                    synchronized (this) {
                      peer = address;
                    }
                  }
                } catch (RuntimeException e) {
                  // Handler failures become an error reply and the connection stays open; a null
                  // message is replaced by fixed text.
                  response = Map.of(
                      "error",
                      e.getMessage() == null ? "请求无效" : e.getMessage());
                }
                LanRoom.write(client.getOutputStream(), response);
              } finally {
                future.cancel(false);
              }
            }
          } catch (IOException | RuntimeException ignored) {
            // The active peer left or an idle watchdog closed it; keep the room listening.
          } finally {
            // Clears the shared field only if it still points at this client, leaving any newer
            // socket in place.
            if (socket == client) {
              socket = null;
            }
          }
        } catch (IOException e) {
          // Accepting failed, so the whole room is shut down.
          if (!closed) {
            close();
          }
        }
      }
    });
  }

  public void connect(String address) throws IOException {
    if (closed) throw new IOException("蓝牙连接已关闭");
    adapter.cancelDiscovery();
    BluetoothSocket client =
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(service);
    synchronized (this) {
      if (closed) {
        client.close();
        throw new IOException("连接已取消");
      }
      // The socket is published before the blocking connect, so close can close it and abort the
      // attempt.
      socket = client;
    }
    // Bounds the connect attempt to 60 seconds.
    ScheduledFuture<?> watchdog = deadlines.schedule(() -> closeSocket(client), 60, TimeUnit.SECONDS);
    try {
      client.connect();
    } catch (IOException e) {
      closeSocket(client);
      if (socket == client) socket = null;
      throw new IOException("未能连接，请让好友打开同款 App 的蓝牙房间并确认系统配对", e);
    } finally {
      watchdog.cancel(false);
    }
  }

  /**
   * Synchronized so only one request is in flight on the link, which keeps each reply paired with
   * its request.
   */
  public synchronized Map<String, Object> call(Map<String, Object> request) throws IOException {
    BluetoothSocket s = socket;
    if (closed || s == null) throw new IOException("蓝牙连接已断开");
    // A six-second deadline covers both the write and the read.
    ScheduledFuture<?> watchdog = deadlines.schedule(() -> closeSocket(s), 6, TimeUnit.SECONDS);
    Map<String, Object> response;
    try {
      LanRoom.write(s.getOutputStream(), request);
      response = Json.object(LanRoom.read(s.getInputStream()));
    } catch (IOException e) {
      closeSocket(s);
      socket = null;
      throw e;
    } finally {
      watchdog.cancel(false);
    }
    // An error reply is rethrown as IOException; the link itself is healthy and stays open.
    if (response.containsKey("error")) throw new IOException(response.get("error").toString());
    return response;
  }

  public boolean connected() {
    BluetoothSocket s = socket;
    return !closed && s != null && s.isConnected();
  }

  private static void closeSocket(BluetoothSocket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  @Override
  public void close() {
    // The flag is set first so both loops stop; closing the sockets then unblocks a pending accept
    // or read.
    closed = true;
    BluetoothSocket s = socket;
    if (s != null) closeSocket(s);
    try {
      if (server != null) server.close();
    } catch (IOException ignored) {
    }
    deadlines.shutdownNow();
    acceptor.shutdownNow();
  }
}
