/*
 * Sends both directions through run, which makes a new Cipher on every call so calls share no
 * cipher state. A 16-, 24- or 32-byte key gives AES-128, -192 or -256, and any other length fails.
 * A failure, including bad padding or ciphertext that is not a multiple of 16 bytes on decrypt, is
 * caught and becomes null.
 */
package com.renletro.reader.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding with the key bytes of ManagerInfo.key(). Data or a key that doesn't fit
 * gives null.
 */
public class CardCrypto {

    public byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes encrypt to 32 and 16 bytes
            // encrypt to 32.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
