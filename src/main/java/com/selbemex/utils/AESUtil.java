/*
 * Encrypts and decrypts strings with AES in CBC mode, carrying the ciphertext as Base64 text. The
 * cipher runs without its own padding, so encrypt first zero-fills the UTF-8 bytes up to the block
 * size and decrypt strips trailing zero bytes afterwards. Both methods print any exception and
 * return null instead of throwing.
 */
package com.selbemex.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String CYPHER_MODE  = "AES/CBC/NoPadding";

    public static String encrypt(String key, String content) {
        try {
            // The same key bytes serve as both key and IV. AES/CBC needs a 16-byte IV, so a key
            // whose default-charset bytes are not 16 long makes init throw, and the method returns
            // null.
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance(CYPHER_MODE );
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            int blockSize = cipher.getBlockSize();  //获取加密块大小
            byte[] dataBytes = content.getBytes("utf-8");
            // Example with a 16-byte block: 20 bytes of text give addlen 12 and 32 bytes, the last
            // 12 of them zero. Empty content stays empty.
            byte[] plaintext = padding(dataBytes, blockSize);  //填充明文

            byte[] encrypted = cipher.doFinal(plaintext);  //加密

            return Base64.encode(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String key, String content) {
        try {
            byte[] byteContent = Base64.decode(content);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

            Cipher cipher = Cipher.getInstance(CYPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // With NoPadding, a ciphertext whose length is not a multiple of 16 makes doFinal
            // throw, so decrypt returns null.
            byte[] original = cipher.doFinal(byteContent);
            byte[] unPadding_text = unpadding(original);
            return new String(unPadding_text, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] padding(byte[] text, int blockSize)
    {
        if (text.length % blockSize == 0) {
            return text;
        }
        int addlen = blockSize - text.length % blockSize;

        byte[] r = new byte[text.length + addlen];
        System.arraycopy(text, 0, r, 0, text.length);
        return r;
    }

    private static byte[] unpadding(byte[] text) {
        // Walks back past every trailing zero byte and keeps what lies before it. An all-zero
        // array ends at index -1, then 0, and yields an empty array.
        int index = text.length - 1;
        while ((index >= 0) && (text[index] == 0)) {
            index--;
        }
        index++;
        return Arrays.copyOf(text, index);
    }

    /**
     * Round-trips a sample string through encrypt and decrypt and prints both results.
     */
    public static void main(String[] args) {
        try {
            String key = "YOUR_AES_KEY_16B";
            String src = "YOUR_PASSWORD";
            String encrypt = AESUtil.encrypt(key, src );
            System.out.println(encrypt);
            String dec_pwd = AESUtil.decrypt(key, encrypt);
            System.out.println(dec_pwd);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
