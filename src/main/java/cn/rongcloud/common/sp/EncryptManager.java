/*
 * Holds one shared instance, created on the first getInstance call through the holder-class idiom,
 * whose decrypt method callers use with a cipher text and key.
 */
package cn.rongcloud.common.sp;

/**
 * 字符串解密入口。
 * <p>
 * 解密算法不在本工程中：这里不提供解码，decrypt 总是返回 null（解密失败）。调用方因此拿不到
 * 内置密文对应的明文，JS 接口鉴权比对失败而走失败回调。
 */
public class EncryptManager {

    private static class Holder {
        private static final EncryptManager INSTANCE = new EncryptManager();
    }

    private EncryptManager() {
    }

    public static EncryptManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return 解密结果；本实现总是 null
     */
    public String decrypt(String cipherText, String key) {
        return null;
    }
}
