/*
 * Checks an RSA round trip across several blocks. The test generates a 1024-bit key pair and
 * writes each half in the length-prefixed Base64 layout. It encrypts 300 bytes with the public
 * half, decrypts them with the private half, and checks the ciphertext size, the round trip and
 * that empty input gives empty output.
 */
package com.renletro.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

public class RsaChunkCipherTest {
    /** The layout readKey reads, as Base64: modulus, then exponent, each length-prefixed. */
    static String key(BigInteger modulus, BigInteger exponent) throws IOException {
        // Each part is written as a 4-byte big-endian length followed by BigInteger.toByteArray,
        // which is two's complement and may start with a zero byte. The result is then encoded
        // with MIME Base64.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (BigInteger part : new BigInteger[] { modulus, exponent }) {
            out.writeInt(part.toByteArray().length);
            out.write(part.toByteArray());
        }
        return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    public void encryptThenDecryptDataLongerThanOneBlock() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey pri = (RSAPrivateKey) pair.getPrivate();
        byte[] data = new byte[300];
        // i * 7 wraps when cast to byte, for example 40 × 7 = 280 becomes 24, so the data is
        // varied and longer than one block.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);

        byte[] encrypted = RsaChunkCipher.encrypt(data, key(pub.getModulus(), pub.getPublicExponent()), 1024);
        // A 1024-bit key works on 128-byte blocks, and 300 bytes encrypt to three of them, 3 × 128
        // = 384.
        assertEquals(3 * 128, encrypted.length);
        assertArrayEquals(data,
                RsaChunkCipher.decrypt(encrypted, key(pri.getModulus(), pri.getPrivateExponent()), 1024));
        // Empty input gives no blocks at all, rather than one padded block.
        assertEquals(0, RsaChunkCipher.encrypt(new byte[0], key(pub.getModulus(), pub.getPublicExponent()), 1024).length);
    }
}
