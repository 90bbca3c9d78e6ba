/*
 * Encrypts strings with the RSA public key from FeatureConfigManager and returns the ciphertext as
 * Base64 text.
 */
package cn.rongcloud.rce.lib.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.log.RceLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    private static final String TAG = RSAUtils.class.getSimpleName();

    private static String sTransform = "RSA/None/PKCS1Padding";
    private static int sBase64Mode = Base64.DEFAULT;

    /**
     * 指定公钥对data进行加密
     *
     * @param data 原文
     * @return 密文
     */
    public static String encrypt(String data) {
        // With no key configured the input comes back unchanged, and any failure is logged and
        // yields an empty string. PKCS#1 v1.5 padding limits input to the key size in bytes minus
        // 11, e.g. 245 bytes for a 2048-bit key; longer data throws in doFinal and ends as an
        // empty string.
        String publicKey = FeatureConfigManager.getInstance().getPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance(sTransform);
            cipher.init(Cipher.ENCRYPT_MODE, string2PublicKey(publicKey));
            // getBytes uses the platform default charset.
            byte[] encryptedData = cipher.doFinal(data.getBytes());
            // Base64.DEFAULT output contains line breaks.
            return Base64.encodeToString(encryptedData, sBase64Mode);
        } catch (Exception e) {
            RceLog.e(TAG, e.toString());
        }
        return "";
    }

    /**
     * 将base64编码后的公钥字符串转成PublicKey实例
     *
     * @param publicKey 公钥字符串
     * @return PublicKey实例
     */
    private static PublicKey string2PublicKey(String publicKey) throws Exception {
        // The key text is Base64 of an X.509 SubjectPublicKeyInfo encoding, decoded with the same
        // Base64 mode used for the output.
        byte[] keyBytes = Base64.decode(publicKey, sBase64Mode);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

}
