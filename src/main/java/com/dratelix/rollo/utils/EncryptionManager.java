/*
 * Wraps AES encryption with two separate key paths, carrying every ciphertext as Base64 text. An
 * instance holds a working key string: the one-argument constructor gets it by decrypting its
 * Base64 argument with the fixed class key, and the two-argument constructor takes it as given.
 * encrypt then uses the first 16 UTF-8 bytes of that string as both AES key and CBC IV. The static
 * encryptInfo/decryptInfo pair uses the fixed class key with the provider's default AES
 * transformation. genarateMD5 returns a lowercase hex MD5 digest.
 */
package com.dratelix.rollo.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

    private String cryptokey;
    /**
     * Working key material for encrypt. It stays null if the one-argument constructor's decrypt
     * failed, and encrypt then throws NullPointerException.
     */
    private String saltString;
    /**
     * Exactly 16 UTF-8 bytes, so it serves as an AES-128 key, and in decrypt also as the IV.
     */
    private static final String saltKey = "YOUR_AES_KEY_16B";
    private static final String ALGO = "AES";

    public EncryptionManager(String _cryptokey) {
        cryptokey = _cryptokey;

        // decrypt uses the class key, not an instance key, so this can run before saltString is
        // set. Failures are only printed, so construction succeeds even with a bad argument.
        try {
            saltString = this.decrypt(this.cryptokey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EncryptionManager(String pureKey, boolean isAlreadyDecrypted) {
        try {
            saltString = pureKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String plainText) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        byte[] key1 = saltString.getBytes("UTF-8");
        // Only bytes 0 to 15 are used. A working key shorter than 16 UTF-8 bytes makes
        // SecretKeySpec throw IllegalArgumentException.
        SecretKeySpec secret = new SecretKeySpec(key1, 0, 16, ALGO);

        byte[] textBA = plainText.getBytes("UTF-8");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The IV reuses the same 16 key bytes, so decrypting this output needs those bytes as both
        // key and IV.
        cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(key1, 0, 16));

        byte[] encrypted = cipher.doFinal(textBA);

        // Base64.DEFAULT output may contain line breaks, which Base64.decode with DEFAULT accepts.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Reverses a Base64 AES/CBC/PKCS7 ciphertext using the fixed class key as both key and IV,
     * never the instance's working key.
     */
    public String decrypt(String cryptoKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] key1 = saltKey.getBytes("UTF-8");
        SecretKeySpec secret = new SecretKeySpec(key1, 0, 16, ALGO);
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates to the
        // caller.
        byte[] cryptokeyBA = Base64.decode(cryptoKey, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(key1, 0, 16));
        byte[] decryptedTextBytes = null;
        // Block-size and padding errors, as from a wrong key or truncated input, are printed and
        // then rethrown unchanged.
        try {
            decryptedTextBytes = cipher.doFinal(cryptokeyBA);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            throw e;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            throw e;
        }

        // Bytes are decoded with the platform default charset.
        return new String(decryptedTextBytes);
    }

    /**
     * A null Data makes equals throw, and the catch turns that into an empty result. Empty input
     * also returns empty without touching the cipher.
     */
    public static String encryptInfo(String Data) {
        String encryptedValue = "";
        try {
            if (Data.equals("")) return "";
        } catch (Exception e) {
            return encryptedValue;
        }

        Key key = generateKey();
        Cipher c;
        try {
            // Plain "AES" leaves mode and padding to the provider default, unlike encrypt, so only
            // decryptInfo should read this output.
            c = Cipher.getInstance(ALGO);
            c.init(Cipher.ENCRYPT_MODE, key);
            // Uses the default-charset bytes of Data. Any cipher failure is printed, and the empty
            // initial value is returned.
            encryptedValue = Base64.encodeToString(c.doFinal(Data.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedValue;
    }

    /**
     * Mirror of encryptInfo: null or empty input returns empty. Malformed Base64, a wrong key or
     * bad padding are printed and also yield empty, so callers cannot tell a failure from empty
     * plaintext.
     */
    public static String decryptInfo(String encryptedData) {
        String decryptedValue = "";
        try {
            if (encryptedData.equals("")) return "";
        } catch (Exception e) {
            return decryptedValue;
        }
        Key key = generateKey();
        Cipher c;
        try {
            c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decordedValue = Base64.decode(encryptedData, Base64.DEFAULT);
            byte[] decValue = c.doFinal(decordedValue);
            decryptedValue = new String(decValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedValue;
    }

    /**
     * Uses every byte of the fixed class key, whose 16 bytes make an AES-128 key.
     */
    private static Key generateKey() {
        return new SecretKeySpec(saltKey.getBytes(), ALGO);
    }

    /**
     * Hashes the default-charset bytes of s. A null s throws NullPointerException, which is not
     * caught here.
     */
    public static String genarateMD5(String s) throws IllegalArgumentException {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0 to 255, so byte -1 becomes 255 and
                // then "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits, so 0x0A gives "a" and then "0a". The 16-byte digest
                // therefore always yields 32 hex characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
