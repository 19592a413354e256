/*
 * Encrypts strings to a text form and decrypts them back with AesCbcWithIntegrity, using a key
 * that getKey derives from the static password and salt on every call. Both methods print any
 * failure and return null instead of throwing.
 */
package com.garrania.weighttracker.util;

import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Encrypts and decrypts strings with a key derived from a password and a salt.
 */
public class StringCipher {
    /**
     * Public and mutable: changing this or the salt changes the derived key, so text encrypted
     * earlier fails to decrypt and decrypt returns null.
     */
    public static String password = "YOUR_ENCRYPTION_PASSWORD";

    public static String salt = "+WeightTracker+";

    private static AesCbcWithIntegrity.SecretKeys getKey() throws GeneralSecurityException {
        return AesCbcWithIntegrity.generateKeyFromPassword(password, salt);
    }

    public static String encrypt(String secret) {
        AesCbcWithIntegrity.CipherTextIvMac encryptedMsg;
        try {
            encryptedMsg = AesCbcWithIntegrity.encrypt(secret, getKey());
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
        // decrypt parses this string form back through the CipherTextIvMac constructor.
        return encryptedMsg.toString();      // represent as a String
    }

    public static String decrypt(String secret) {
        if (secret == null) {
            return null;
        }
        AesCbcWithIntegrity.CipherTextIvMac encryptedMsg = new AesCbcWithIntegrity.CipherTextIvMac(secret);

        try {
            return AesCbcWithIntegrity.decryptString(encryptedMsg, getKey());
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
