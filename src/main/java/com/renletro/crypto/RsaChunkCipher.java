/*
 * Encrypts and decrypts byte arrays with RSA and PKCS#1 padding by cutting them into chunks that
 * each fit one RSA operation. StringCodec decodes a key string into a modulus and an exponent,
 * each stored as a 4-byte big-endian length followed by that many bytes. encrypt joins the cipher
 * blocks of all plaintext chunks, and decrypt joins the plaintext recovered from each key-length
 * block, so both sides must pass the same keySize.
 */
package com.renletro.crypto;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import com.renletro.http.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.math.BigInteger;

public class RsaChunkCipher {
	public static int blockSize = 128;

	/**
	 * keySize is in bits and should match the modulus: with a 1024-bit key, 250 input bytes go out
	 * as chunks of 117, 117 and 16 bytes and come back as 3 × 128 = 384 bytes.
	 */
	public static byte[] encrypt( byte[] input, String key, int keySize ) throws Exception {
		RSAKeyParameters pubKey = loadKey(key);
		return encryptWithKey(input, pubKey, keySize);
	}
	
	private static byte[] encryptWithKey( byte[] input, RSAKeyParameters pubKey, int keySize ) throws Exception {
		if (pubKey == null) {
			return input;
		}

		AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
		rsa.init(true, pubKey);
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		for (byte[] block : splitEncryptBlocks(input, keySize)) {
			outBuffer.write(rsa.processBlock(block, 0, block.length));
		}

		return outBuffer.toByteArray();
	}

	public static byte[] decrypt( byte[] input, String key, int keySize ) throws Exception {
		RSAKeyParameters loaded = loadKey(key);
		// loadKey marks every key public; marked private, PKCS#1 takes the type 2 padding that
		// encrypt writes
		RSAKeyParameters priKey = new RSAKeyParameters(true, loaded.getModulus(), loaded.getExponent());
		return decryptWithKey(input, priKey, keySize);
	}
	
	public static byte[] decryptWithKey( byte[] input, RSAKeyParameters priKey, int keySize ) throws Exception {
		// Called with a null key, the input comes back as it was, with no decryption.
		if (priKey == null) {
			return input;
		}

		AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
		rsa.init(false, priKey);
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		for (byte[] block : splitDecryptBlocks(input, keySize)) {
			outBuffer.write(rsa.processBlock(block, 0, block.length));
		}

		return outBuffer.toByteArray();
	}

	public static RSAKeyParameters loadKey(String key) throws Exception {
		return readKey(new ByteArrayInputStream(StringCodec.decode(key)));
	}

	private static RSAKeyParameters readKey(InputStream is) throws Exception {
		DataInputStream dataIn = new DataInputStream(is);
		BigInteger modulus = readBigInteger(dataIn);
		BigInteger publicExponent = readBigInteger(dataIn);

		return new RSAKeyParameters(false, modulus, publicExponent);
	}

	private static BigInteger readBigInteger(DataInputStream dis) throws Exception {
		// readInt takes the length as 4 big-endian bytes, and a stream that ends early makes
		// readInt or readFully throw EOFException.
		byte[] bytes = new byte[dis.readInt()];
		dis.readFully(bytes);
		// The bytes are read as two's complement, so a value whose top bit is set needs a leading
		// zero byte to stay positive.
		return new BigInteger(bytes);
	}

	private static byte[][] splitDecryptBlocks(byte[] srcBytes, int keySize) {
		// A key size that is not a multiple of 8 adds one byte: keySize 1024 gives 128-byte
		// blocks, and 1025 gives 129.
		int blockBit = ((keySize % 8) == 0) ? 0 : 1;
		int blockSize = keySize / 8 + blockBit; // one cipher block per key length in bytes

		// Split Min Block Counts
		int blockCount = srcBytes.length / blockSize;
		// A remainder adds one block, so 300 bytes at 128 per block make 3 blocks; empty input
		// makes none and yields an empty result.
		if (srcBytes.length % blockSize != 0) {
			blockCount++;
		}

		// MinBlock Deal Copy
		byte[][] blocks = new byte[blockCount][];
		int tail = srcBytes.length % blockSize;
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = (i == (blocks.length - 1) && tail != 0) 
					? new byte[tail] : new byte[blockSize];
			System.arraycopy(srcBytes, i * blockSize, blocks[i], 0, blocks[i].length);
		}

		return blocks;
	}

	private static byte[][] splitEncryptBlocks(byte[] srcBytes, int keySize) {
		int blockBit = ((keySize % 8) == 0) ? 0 : 1;
		// A key size off a multiple of 8 leaves 10 bytes instead of 11: 1024 gives 117-byte
		// chunks, and 1025 gives 118.
		int blockSize = keySize / 8 - (11 - blockBit); // key length in bytes minus 11 bytes of PKCS#1 padding

		// Split Min Block Counts
		int blockCount = srcBytes.length / blockSize;
		if (srcBytes.length % blockSize != 0) {
			blockCount++;
		}

		// MinBlock Deal Copy
		byte[][] blocks = new byte[blockCount][];
		int tail = srcBytes.length % blockSize;
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = (i == (blocks.length - 1) && tail != 0) 
					? new byte[tail] : new byte[blockSize];
			System.arraycopy(srcBytes, i * blockSize, blocks[i], 0, blocks[i].length);
		}

		return blocks;
	}
}
