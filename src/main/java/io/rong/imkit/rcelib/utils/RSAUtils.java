/*
 * Encrypts a string with the RSA public key from FeatureConfigManager and returns Base64 text,
 * passing the input through unchanged when no key is configured. The key string is Base64-decoded
 * and parsed as an X.509 public key on each call.
 */
package io.rong.imkit.rcelib.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.rcelib.FeatureConfigManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    /**
     * PKCS#1 v1.5 padding caps the input at the key size in bytes minus 11, for example 245 bytes
     * for a 2048-bit key; longer text makes doFinal throw.
     */
    private static String sTransform = "RSA/None/PKCS1Padding";
    private static int sBase64Mode = Base64.DEFAULT;

    private static final String TAG = "RSAUtils";

    public static String encrypt(String text) {
        String publicKey = FeatureConfigManager.getInstance().getPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance(sTransform);
            cipher.init(Cipher.ENCRYPT_MODE, string2PublicKey(publicKey));
            byte[] result = cipher.doFinal(text.getBytes());
            return Base64.encodeToString(result, sBase64Mode);
        } catch (Exception e) {
            // Any failure, including a malformed key or oversized input, returns an empty string
            // instead of throwing.
            SLog.e("Teams-Log",TAG, e.toString());
            return "";
        }
    }

    /**
     * 字符串转成公钥
     *
     * @param pubKeyStr 公钥的字符串表示
     * @return 转换后的公钥
     * @throws Exception 转换异常
     */
    private static PublicKey string2PublicKey(String pubKeyStr) throws Exception {
        byte[] keyBytes;
        keyBytes = Base64.decode(pubKeyStr, sBase64Mode);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }
}
