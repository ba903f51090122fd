package com.weldaza.fma.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Decrypts values the engage server sends encrypted. Scheme: AES-128/CBC/PKCS5Padding; the key is
 * the first 16 bytes of SHA-256 of the key string (UTF-8); the value is Base64 of the 16-byte IV
 * followed by the cipher text; the plain text is UTF-8.
 */
public class SecureCryptUtil {

    /** The plain text, or null when the value cannot be decrypted with the key. */
    public static String decrypt(String value, String key) {
        try {
            // DEFAULT also accepts Base64 with line breaks.
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            // Bytes 0–15 are the IV, so at least one cipher text byte must follow; with padding,
            // real values are 32 bytes or longer.
            if (data.length <= 16) {
                throw new IllegalArgumentException("Encrypted value too short");
            }
            // SHA-256 yields 32 bytes; the first 16 form the AES-128 key.
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Timber.e(e, "Could not decrypt value");
            return null;
        }
    }
}
