/*
 * Keeps one process-wide cipher: init loads or makes the AES key once, and getInstance then hands
 * out the instance that encrypt and decrypt use. Failures never throw to the caller; they give an
 * empty string or a null instance.
 */
package jp.co.peldarel.dknetlib.info.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the values kept in the shared preferences (device uuid, login history).
 * AES/CBC with a random key made on first use and kept in the private "crypto" preferences; each
 * value is Base64(iv + cipher text). getInstance is null until init has run.
 */
public final class Crypto {
    private static Crypto instance = null;
    private final SecretKey key;

    private Crypto(SecretKey key) {
        this.key = key;
    }

    public static synchronized void init(Context context) {
        // A later call returns at once, so the key is read or made only once; after a failed init,
        // instance is still null and the next call tries again.
        if (instance != null) {
            return;
        }
        SharedPreferences store = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
        String stored = store.getString("key", "");
        try {
            SecretKey key;
            // No key has been saved yet: a new 128-bit key is made and stored, so values written
            // now still decrypt on later runs.
            if (stored.isEmpty()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                key = generator.generateKey();
                store.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            } else {
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
            instance = new Crypto(key);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            instance = null;
        }
    }

    public static synchronized Crypto getInstance() {
        return instance;
    }

    public String encrypt(String plain) {
        try {
            // A new random iv per call makes the same text encrypt differently each time; it is
            // written first so decrypt can read it back.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * "" or a value that does not decrypt with this key gives "".
     */
    public String decrypt(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
            // The 16-byte iv must be followed by at least one cipher block, so input of 16 bytes
            // or fewer holds no text.
            if (in.length <= 16) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
