/*
 * Checks EncryptionManager in three ways: the instance cipher against a direct
 * AES/CBC/PKCS5Padding computation, the static info helpers by round trip, and MD5 against fixed
 * hex digests.
 */
package com.dratelix.rollo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionManagerTest {

    @Test
    public void instanceEncryptIsAesCbcWithTheKeyAndDecryptRoundTrips() throws Exception {
        // The same 16 key bytes are used below as both the AES key and the IV, and the manager's
        // output must match that cipher.
        byte[] key = "YOUR_AES_KEY_16B".getBytes("UTF-8");
        EncryptionManager manager = new EncryptionManager("YOUR_AES_KEY_16B", true);

        // The plain text has a non-ASCII letter, which takes two bytes in UTF-8, so the byte match
        // below also checks that encrypt encodes the text as UTF-8.
        String encrypted = manager.encrypt("kart 4111 ş");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // The MIME decoder skips line breaks, so the comparison holds whether or not encrypt wraps
        // its Base64 output.
        assertArrayEquals(cipher.doFinal("kart 4111 ş".getBytes("UTF-8")), Base64.getMimeDecoder().decode(encrypted));
        assertEquals("kart 4111 ş", manager.decrypt(encrypted));
    }

    @Test
    public void infoRoundTripsAndEmptyStaysEmpty() {
        String encrypted = EncryptionManager.encryptInfo("user@example.com");

        assertNotEquals("user@example.com", encrypted);
        assertEquals("user@example.com", EncryptionManager.decryptInfo(encrypted));
        assertEquals("", EncryptionManager.encryptInfo(""));
        assertEquals("", EncryptionManager.decryptInfo(""));
    }

    @Test
    public void md5GivesTheKnownHexDigestsWithLeadingZeros() {
        // Each byte below 0x10 must print as two digits: the 0x01 byte of the "abc" digest shows
        // as 01, and the 0x00 and 0x04 bytes of the second digest show as 00 and 04.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionManager.genarateMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncryptionManager.genarateMD5(""));
    }
}
