package zalvadex.sdk;

import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Base64;

import zalvadex.license.DeviceIds;
import zalvadex.license.SignedToken;

/**
 * Provides the SDK's device identity, derived from the Android ID,
 * and a device proof key kept in the Android Keystore.
 *
 * <p>Android 应用 SDK 中的设备标识（基于 Android ID）及 Android Keystore 中的设备证明密钥。</p>
 */
public final class DeviceIdentity {
    /**
     * Changing the alias makes a new key and leaves the old one stored under the old alias.
     */
    private static final String ALIAS = "zalvadex.device.proof.v1";

    private DeviceIdentity() {}

    /**
     * Returns the short Pure App device ID.
     * 返回 Pure App 短设备 ID。
     */
    public static String deviceId(Context context) {
        return DeviceIds.shortId(legacyDeviceId(context));
    }

    /**
     * Returns the full-length device hash.
     * 返回完整设备哈希。
     */
    public static String legacyDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Rejects missing IDs and a known value shared by many devices.
        if (androidId == null || androidId.isBlank()
                || androidId.equals("9774d56d682e549c")) {
            // Throws instead of falling back, so callers never get a weak ID.
            throw new IllegalStateException("系统未提供可靠设备标识");
        }
        // The prefix is part of the hash input, so changing it changes every device ID.
        return SignedToken.hash("zalvadex-device-v1:" + androidId);
    }

    /** Creates or loads the RSA proof key in the Android Keystore. */
    public static KeyPair keyPair() throws GeneralSecurityException {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with null parameters, before it can be queried.
            store.load(null);
            // The key is created once and reused, so the public key stays stable until the alias
            // is removed.
            if (!store.containsAlias(ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // Signatures must use SHA-256 with PKCS#1 v1.5 padding. The key refuses other
                // digests and paddings.
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .build());
                generator.generateKeyPair();
            }
            return new KeyPair(store.getCertificate(ALIAS).getPublicKey(),
                    (PrivateKey) store.getKey(ALIAS, null));
        } catch (IOException e) {
            // Wraps the load failure so that callers handle a single exception type.
            throw new GeneralSecurityException(e);
        }
    }

    /** Returns the Base64 form of the X.509-encoded public key. */
    public static String encoded(KeyPair pair) {
        // Uses standard Base64 with padding, not the URL-safe alphabet.
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }
}
