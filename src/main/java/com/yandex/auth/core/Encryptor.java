/*
 * Key derivation, cipher set-up and encoding all happen inside encrypt, so each call repeats the
 * work. Any exception, from a null key or message as well, becomes a null return.
 */
package com.yandex.auth.core;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message with AES under a key made from the given string (SHA-256), so that only a
 * holder of that string reads it. The result is Base64, or null when encryption fails.
 */
public class Encryptor {

    private final byte[] message;
    private final String key;

    public Encryptor(byte[] message, String key) {
        this.message = message;
        this.key = key;
    }

    public String encrypt() {
        try {
            // SHA-256 gives 32 bytes, so AES runs with a 256-bit key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
            return Base64.encodeToString(cipher.doFinal(message), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
