/*
 * Converts Base64 key strings into RSA keys and uses them with RSA/ECB/PKCS1Padding. decrypt takes
 * Base64 ciphertext and a PKCS#8 private key and returns text in the given charset.
 * encryptByPublic takes text and an X.509 public key and returns Base64 ciphertext, or null on any
 * failure.
 */
package com.quavetia.vpnclient.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

	public static PrivateKey getPrivateKey(String prikey) throws Exception {

		byte[] keyBytes;

		keyBytes = Base64Util.decode(prikey);

		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

		return privateKey;
	}

	public static String decrypt(String encStr, String pri, String encoding)
			throws Exception {

		PrivateKey privateKey = getPrivateKey(pri);

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] cipherText = Base64Util.decode(encStr);
		InputStream ins = new ByteArrayInputStream(cipherText);
		ByteArrayOutputStream writer = new ByteArrayOutputStream();

		// decrypt block by block
		int bufferSize = 128;
		// The ciphertext is cut into 128-byte blocks, each decrypted on its own with doFinal, and
		// the plaintexts are concatenated, so the private key's modulus must be 128 bytes; for
		// example, 256 bytes of ciphertext gives two blocks.
		byte[] buf = new byte[bufferSize];
		for (int rn = 0; (rn = ins.read(buf)) != -1;) {
			byte[] b = buf;

			// A short final read is copied into an exact-length array, since buf would otherwise
			// still hold trailing bytes from the previous block.
			if (bufferSize != rn) {
				b = new byte[rn];
				for (int i = 0; i < rn; i++) {
					b[i] = buf[i];
				}
			}

			byte[] temp_sort = cipher.doFinal(b);

			writer.write(temp_sort);
		}
		return new String(writer.toByteArray(), encoding);
	}

	private static PublicKey getPublicKeyFromX509(String key)
			throws NoSuchAlgorithmException, Exception {
		byte[] keyBytes;
		keyBytes = Base64Util.decode(key);

		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(keySpec);

		return publicKey;
	}

	public static String encryptByPublic(String content, String pub) {
		try {
			PublicKey pubkey = getPublicKeyFromX509(pub);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			cipher.init(Cipher.ENCRYPT_MODE, pubkey);
			// One doFinal call, so the UTF-8 content must fit in a single block (modulus size
			// minus the 11 bytes PKCS#1 padding uses); any failure, including too-long input,
			// returns null instead of throwing.
			return Base64Util.encode(cipher.doFinal(content.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

}
