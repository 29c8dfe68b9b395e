/*
 * Produces a stable 32-byte data key for the app. On the first call it generates random bytes,
 * encrypts them with an AES-GCM key kept in the Android Keystore under a fixed alias, and stores
 * the IV plus ciphertext in private preferences. Later calls decrypt that blob. The keystore key
 * is created lazily by wrappingKey, and dataKey is synchronized so that two concurrent first calls
 * in one process cannot each create and store a different key.
 */
package app.nian.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Keeps a random 256-bit data key, stored wrapped with an AES-GCM key held in
 * the Android Keystore.
 */
final class Vault {
    private static final String PREFS = "nian_vault";
    private static final String ALIAS = "nian_vault_v1";
    private Vault() {}

    private static javax.crypto.SecretKey wrappingKey() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            // The existing key is reused because a new key could not decrypt the blob already
            // stored.
            return ((java.security.KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        javax.crypto.KeyGenerator kg = javax.crypto.KeyGenerator
                .getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new android.security.keystore.KeyGenParameterSpec.Builder(ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    static synchronized String dataKey(Context ctx) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = p.getString("k", null);
        javax.crypto.SecretKey wk = wrappingKey();
        if (stored != null) {
            // Stored blob: 12-byte IV followed by the GCM ciphertext.
            byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, a 32-byte key encrypts to 48 bytes, so the blob is 60 bytes and
            // doFinal reads 48 bytes from offset 12. A changed blob or a replaced keystore key
            // makes doFinal throw.
            c.init(javax.crypto.Cipher.DECRYPT_MODE, wk, new javax.crypto.spec.GCMParameterSpec(128, blob, 0, 12));
            byte[] raw = c.doFinal(blob, 12, blob.length - 12);
            return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // Randomized encryption lets the keystore choose the IV, so the IV is read back with getIV
        // instead of being supplied.
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, wk);
        byte[] iv = c.getIV(), ct = c.doFinal(raw);
        byte[] blob = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ct, 0, blob, iv.length, ct.length);
        // commit writes synchronously, so the wrapped key is on disk before the raw key is handed
        // out.
        p.edit().putString("k", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
