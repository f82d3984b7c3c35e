/*
 * Tests Entitlements with licences signed here by a fresh 2048-bit RSA key pair, passing times as
 * milliseconds from NOW so every boundary is exact. It covers the trial, a clock set back, codes
 * bound to another device or app, and an offline code later accepted and then rejected. keys and
 * code are public so ZalvaDexClientTest can sign licences the same way.
 */
package zalvadex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence rules that the gate and the licence centre rest on, with a key made here. */
public class EntitlementsTest {
    /**
     * NOW is fixed when the class loads, so every timestamp in a test is built from one value.
     */
    static final long DAY = 86_400_000L, NOW = System.currentTimeMillis();
    static final String APP = "zalvadex.xiangqi", DEVICE = SignedToken.hash("this phone");
    public static KeyPair keys;

    @BeforeClass public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** A licence signed by the test's own key. */
    public static String code(String app, String device, String id) {
        // Issued a day ago and valid for thirty more days, so NOW falls well inside the window.
        Map<String, String> fields = new java.util.HashMap<>(Map.of("type", "license", "app", app, "id", id,
                "issued", String.valueOf(NOW - DAY), "expires", String.valueOf(NOW + 30 * DAY)));
        // A null device leaves the licence unbound to any phone.
        if (device != null) fields.put("device", device);
        return SignedToken.sign(fields, keys.getPrivate());
    }

    private static Entitlements entitlements(Entitlements.State state) {
        // The 7 matches the seven-day trial that trialOpensOnceAndExpires checks.
        return new Entitlements(APP, DEVICE, keys.getPublic(), 7, state);
    }

    @Test public void trialOpensOnceAndExpires() {
        Entitlements e = entitlements(new Entitlements.State());
        assertEquals(Entitlements.Status.NOT_ACTIVATED, e.access(NOW).status);
        Entitlements.Access trial = e.startTrial(NOW);
        assertEquals(Entitlements.Status.TRIAL, trial.status);
        assertEquals(NOW + 7 * DAY, trial.expiresAt);
        // A second start a day later keeps the first expiry, NOW + 7 days, rather than moving it
        // to NOW + 8 days.
        assertEquals(NOW + 7 * DAY, e.startTrial(NOW + DAY).expiresAt);
        // At exactly the expiry time, access is already refused.
        Entitlements.Access over = e.access(NOW + 7 * DAY);
        assertEquals(Entitlements.Status.EXPIRED, over.status);
        assertFalse(over.allowed);
    }

    @Test public void clockSetBackKeepsTheLatestTime() {
        Entitlements e = entitlements(new Entitlements.State());
        e.startTrial(NOW);
        // Having seen NOW + 8 days once is enough: a later call at NOW + 1 day is still judged
        // expired.
        e.access(NOW + 8 * DAY);
        assertEquals(Entitlements.Status.EXPIRED, e.access(NOW + DAY).status);
    }

    @Test public void codeBoundToAnotherDeviceIsRefused() {
        Entitlements e = entitlements(new Entitlements.State());
        String other = code(APP, SignedToken.hash("another phone"), "lic-1");
        assertEquals("激活码属于另一台设备",
                assertThrows(IllegalArgumentException.class, () -> e.activateOffline(other, NOW)).getMessage());
        Entitlements.State moved = new Entitlements.State();
        // An unbound code is stored with a device hash other than the one these entitlements were
        // built with.
        moved.code = code(APP, null, "lic-2");
        moved.device = SignedToken.hash("another phone");
        assertEquals(Entitlements.Status.DEVICE_MISMATCH, entitlements(moved).access(NOW).status);
    }

    @Test public void codeForAnotherAppIsRefusedAndItsRejectionIgnored() {
        Entitlements e = entitlements(new Entitlements.State());
        String foreign = code("zalvadex.reversi", DEVICE, "lic-3");
        assertEquals("激活码不适用于此应用",
                assertThrows(IllegalArgumentException.class, () -> e.activateOffline(foreign, NOW)).getMessage());
        String mine = code(APP, DEVICE, "lic-4");
        e.activateOffline(mine, NOW);
        // Rejecting a code that is not the active one leaves the active licence allowed.
        e.rejectCode(foreign);
        assertTrue(e.access(NOW).allowed);
    }

    @Test public void offlineCodeIsConfirmedOrRevoked() {
        Entitlements e = entitlements(new Entitlements.State());
        // Binds the code to the short form of the device hash, which activation accepts as this
        // device.
        String mine = code(APP, DeviceIds.shortId(DEVICE), "lic-5");
        assertEquals(Entitlements.Status.OFFLINE_ACTIVATED, e.activateOffline(mine, NOW).status);
        e.acceptActive(mine, NOW);
        assertEquals(Entitlements.Status.ACTIVE, e.access(NOW).status);
        e.rejectCurrent();
        assertEquals(Entitlements.Status.REVOKED, e.access(NOW).status);
        // A revoked code can't be activated offline again.
        assertThrows(IllegalArgumentException.class, () -> e.activateOffline(mine, NOW));
    }
}
