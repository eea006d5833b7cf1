/*
 * Encrypts and decrypts strings with a per-install key pair. getEncKey reads the stored key string
 * or makes it, and keys splits that string into an AES key and an HMAC key. encrypt and
 * decryptString use those keys, with a CipherTextIvMac carrying cipher text, IV and MAC together.
 */
package com.talmetia.peacetv.aes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.talmetia.peacetv.App;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC (PKCS5) encryption with an HMAC-SHA256 over iv and cipher text, checked before
 * decrypting. The key string is generated once per install and kept in private preferences.
 */
public class AesCbcWithIntegrity {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final String PREFS = "aes", PREF_KEY = "key";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The AES key and the HMAC key.
     */
    public static class SecretKeys {
        private final SecretKey confidentialityKey, integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static class CipherTextIvMac implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * All three arrays are needed to decrypt, and the class is Serializable, so a caller can
         * store them together as one object.
         */
        private final byte[] cipherText, iv, mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }
    }

    /**
     * @return the key string "base64(aes key):base64(hmac key)", made on first use
     */
    public static synchronized String getEncKey() {
        // The synchronized read and write keep two first callers from each creating and storing a
        // different key.
        SharedPreferences prefs = App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(PREF_KEY, null);
        if (key == null) {
            // 16 bytes give an AES-128 key; the 32-byte HMAC key matches SHA-256's output size.
            byte[] aes = new byte[16], hmac = new byte[32];
            RANDOM.nextBytes(aes);
            RANDOM.nextBytes(hmac);
            key = Base64.encodeToString(aes, Base64.NO_WRAP) + ":" + Base64.encodeToString(hmac, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before it is returned and used.
            prefs.edit().putString(PREF_KEY, key).commit();
        }
        return key;
    }

    public static SecretKeys keys(String keyString) {
        // Expects the two-part form built by getEncKey: part 0 is the AES key and part 1 the HMAC
        // key.
        String[] parts = keyString.split(":");
        return new SecretKeys(new SecretKeySpec(Base64.decode(parts[0], Base64.NO_WRAP), "AES"),
                new SecretKeySpec(Base64.decode(parts[1], Base64.NO_WRAP), HMAC));
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[16];
        // A fresh random IV on each call makes equal plain texts encrypt differently. The IV
        // travels in the result because decryption needs it.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys.integrityKey));
    }

    /**
     * @throws GeneralSecurityException when the MAC does not match (wrong key or altered data)
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws GeneralSecurityException, UnsupportedEncodingException {
        // The MAC is compared with MessageDigest.isEqual before any decryption, so altered data
        // fails here and never reaches the cipher's padding check.
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys.integrityKey), civ.mac)) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(integrityKey);
        mac.update(iv);
        // update followed by doFinal MACs the iv bytes and then cipherText, the same order used by
        // both encrypt and decryptString.
        return mac.doFinal(cipherText);
    }
}
