/*
 * Stand-in for the Play licensing client library: hides the stored licence answers with AES, keyed
 * by the app's salt, package name and device id, so that a copied preferences file does not carry
 * over to another device.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hash = digest.digest((applicationId + deviceId).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(hash, 0, 16, "AES");
            iv = new IvParameterSpec(hash, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String obfuscate(String original, String key) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((key + original).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored value, or null when it was not stored under this key on this device. */
    String unobfuscate(String obfuscated, String key) {
        try {
            String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            return plain.startsWith(key) ? plain.substring(key.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
