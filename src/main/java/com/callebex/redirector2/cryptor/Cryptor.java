/*
 * Encrypts and decrypts byte arrays with AES-GCM under a raw key, and generates new random AES keys.
 * Each encryption takes a fresh random 12-byte IV and returns it ahead of the ciphertext and tag.
 * Both directions go through AESCrypt, which turns each checked crypto failure into a printed
 * stack trace and a null result, so callers must check for null.
 */
package com.callebex.redirector2.cryptor;

import android.annotation.SuppressLint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {

    private static byte[] AESCrypt(int op_mode, byte[] aes_key, byte[] data) {

        byte[] result = null;

        try {

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            Key key = new SecretKeySpec(aes_key, "AES");

            // A key whose length AES does not accept raises InvalidKeyException here, and altered
            // data fails its tag check with a BadPaddingException; both end as a null return.
            if (op_mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                cipher.init(op_mode, key, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(data);
                result = new byte[iv.length + sealed.length];
                System.arraycopy(iv, 0, result, 0, iv.length);
                System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            } else {
                cipher.init(op_mode, key, new GCMParameterSpec(128, data, 0, 12));
                result = cipher.doFinal(data, 12, data.length - 12);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static byte[] AESDecrypt(byte[] aes_key, byte[] data) {
        return AESCrypt(Cipher.DECRYPT_MODE, aes_key, data);
    }

    public static byte[] AESEncrypt(byte[] aes_key, byte[] data) {
        return AESCrypt(Cipher.ENCRYPT_MODE, aes_key, data);
    }

    @SuppressLint("TrulyRandom")
    public static byte[] generateAESKey() {

        SecretKey aes_key = null;
        try {

            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // The generator is seeded from a SHA1PRNG instance; with no explicit size it uses the
            // provider's default AES key length.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

            generator.init(random);
            aes_key = generator.generateKey();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return aes_key.getEncoded();
    }
}
