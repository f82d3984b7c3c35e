/*
 * Runs ZalvaDexClient.activate under Robolectric against plain HTTP on 127.0.0.1. One test targets
 * a LicensingServer that refuses activation; another targets a port where nothing listens. The
 * activate helper signs a licence for the client's own device id with EntitlementsTest's key. It
 * returns the callback's result together with the access status afterwards.
 */
package zalvadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import licensing.LicensingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import zalvadex.license.Entitlements;
import zalvadex.license.EntitlementsTest;

/** Activation through the client: the server's refusal, and a server that can't be reached. */
@RunWith(RobolectricTestRunner.class)
public class ZalvaDexClientTest {
    private static List<?> activate(String baseUrl) throws Exception {
        // Each run makes new keys and gives their public half to the client, so the signed code
        // passes its signature check.
        EntitlementsTest.makeKeys();
        // Fixing ANDROID_ID keeps the client's device id, and the code bound to it, the same on
        // every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ZalvaDexClient client = new ZalvaDexClient(RuntimeEnvironment.getApplication(),
                new ZalvaDexClient.Config(baseUrl, "zalvadex.xiangqi",
                        Base64.getEncoder().encodeToString(EntitlementsTest.keys.getPublic().getEncoded()), 7, true));
        String code = EntitlementsTest.code("zalvadex.xiangqi", client.getDeviceId(), "lic-9");
        AtomicReference<Object> result = new AtomicReference<>();
        client.activate(code, new ZalvaDexClient.Callback<>() {
            @Override public void onSuccess(Entitlements.Access value) { result.set(value.status); }
            @Override public void onError(Exception error) { result.set(error.getMessage()); }
        });
        // Waits up to 500 × 20 ms = 10 s, idling the main looper each time so a callback posted
        // there gets to run.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        client.close();
        return List.of(result.get(), client.getAccess().status);
    }

    @Test public void refusedCodeIsRejected() throws Exception {
        try (LicensingServer server = new LicensingServer(0, 0, "", false, "", "")) {
            List<?> outcome = activate("http://127.0.0.1:" + server.port());
            assertTrue(String.valueOf(outcome.get(0)), outcome.get(0).toString().startsWith("激活未成功：本服务器不签发授权"));
            // The server's refusal moves the stored access to REVOKED.
            assertEquals(Entitlements.Status.REVOKED, outcome.get(1));
        }
    }

    @Test public void unreachableServerLeavesTheCodeActivatedOffline() throws Exception {
        int port;
        // Binding port 0 finds a free port, and closing it at once leaves nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<?> outcome = activate("http://127.0.0.1:" + port);
        // With no answer from the server, the locally checked code stays offline-activated.
        assertEquals(Entitlements.Status.OFFLINE_ACTIVATED, outcome.get(0));
    }

    @Test(expected = IllegalArgumentException.class) public void plainHttpNeedsTheDebugSwitch() {
        new ZalvaDexClient.Config("http://127.0.0.1:1", "zalvadex.xiangqi", "", 7, false);
    }
}
