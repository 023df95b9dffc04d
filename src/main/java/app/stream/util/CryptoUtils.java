/*
 * Decrypts AES-CBC data with a key and IV supplied by the caller.
 */
package app.stream.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * AES/CBC/PKCS5Padding; the key length (16, 24 or 32 bytes) picks AES-128, -192 or -256.
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must be 16 bytes. A wrong key or IV length, or bad padding, surfaces as an
        // exception from init or doFinal.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
