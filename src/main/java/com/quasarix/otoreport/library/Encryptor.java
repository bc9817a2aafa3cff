/*
 * Seals text with AES-GCM under a key hashed from a key string, and opens it again. encrypt
 * returns raw bytes with a fresh random IV in front, and encode turns them into Base64. decrypt
 * takes that Base64 text, splits off the IV and checks the tag, so encrypt's output must pass
 * through encode before decrypt can read it.
 */
package com.quasarix.otoreport.library;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key derived from a key string: the empty string is the app's common key, a
 * member's "kunci" gives their own. encrypt gives the IV followed by the cipher text; encode turns
 * it into Base64, which decrypt reads back. A wrong key makes decrypt throw.
 */
public class Encryptor {
    /**
     * Both encrypt and decrypt depend on exactly this many leading IV bytes; encrypt writes them
     * and decrypt reads them.
     */
    private static final int IV_LENGTH = 12;

    private static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 always gives 32 bytes, so a key string of any length becomes an AES-256 key, and
        // the same string always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public byte[] encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per call makes two encryptions of the same text differ, so sealed values cannot
        // be compared to test equality.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
        // The result holds the text's UTF-8 bytes plus a 16-byte tag. For "RJ0001" that is 6 + 16
        // = 22 bytes, or 34 with the IV, which encode turns into 48 Base64 characters.
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    public byte[] decrypt(String encoded, String key) throws Exception {
        // Non-Base64 text throws IllegalArgumentException and null throws NullPointerException.
        // Decoded data shorter than 12 bytes fails when the IV is taken on the next line.
        byte[] data = Base64.getDecoder().decode(encoded);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal checks the tag before returning anything, so a wrong key or altered data throws
        // AEADBadTagException instead of yielding garbage.
        return cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
