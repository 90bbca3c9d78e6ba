/*
 * Checks for and runs strong-biometric (fingerprint) authentication, and keeps per-user flags for
 * it in two stores at once, through one process-wide instance. startFinger checks hardware with
 * hasHardware, then enrollment with canAuthenticate, then shows a BiometricPrompt. It turns the
 * prompt's result and its count of failed matches into AuthErrorCode callbacks. The live prompt
 * sits in a field so cancelFinger and clear can reach it. Each flag is written to both
 * TeamsShareDataManager and the sp_cipher SharedPreferences file; reads try the former first, fall
 * back to the latter and copy what they find forward. createKEY and getCipher prepare an AES/GCM
 * key and an encrypting cipher in the Android Keystore.
 */
package com.brivario.biometric;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * @Description: 指纹解锁管理
 */
public class BiometricUtil {

    private static final String TAG = "BiometricUtil";

    /**
     * The prompt from the latest startFinger call. Every call replaces it and clear() nulls it, so
     * cancelFinger only ever acts on the most recent one.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * The cipher key and first-open key get "_" plus a user id appended, so each user has their
     * own entry, e.g. user 42 reads and writes sp_cipher_key_42. All users share the one
     * SharedPreferences file name.
     */
    private static String SHARED_PREFERENCE_CIPHER = "sp_cipher";
    private static String SHARED_PREFERENCE_CIPHER_KEY = "sp_cipher_key";
    private static String SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY = "sp_finger_first_open";

    /**
     * createKEY uses this alias both to look the key up and to generate it, so every call shares
     * one Keystore key.
     */
    private static final String KEY_ALIAS = "alias";


    /**
     * The nested holder class is initialized the first time this reads it, which creates the
     * single instance lazily. JVM class initialization makes that creation happen once, even
     * across threads.
     */
    public static BiometricUtil getInstance() {
        return INSTANCE.ins;
    }

    static class INSTANCE {
        static BiometricUtil ins = new BiometricUtil();
    }


    private BiometricUtil() {

    }


    /**
     * Treats the device as capable unless the manager reports the hardware as unavailable or
     * absent. Other outcomes, such as no enrolled biometric, still return true, which lets
     * startFinger tell missing hardware apart from missing enrollment. A null context gives false.
     */
    public boolean hasHardware(Context context) {
        if (context == null) {
            return false;
        }
        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (canAuth == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE || canAuth == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
            SLog.d("Teams-Log", TAG, "云枢生物认证——硬件不支持:" + canAuth, true);
            return false;
        } else {
            return true;
        }
    }


    /**
     * True only for BIOMETRIC_SUCCESS at the strong level, meaning a sensor is present and a
     * strong biometric is enrolled. Every other status code gives false. Expects a non-null
     * context.
     */
    public boolean canAuthenticate(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);

        int canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        switch (canAuth) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                SLog.d("Teams-Log", TAG, "BIOMETRIC_SUCCESS");
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Creates a symmetric key in the Android Key Store which can be used to encrypt/decrypt.
     */
    public SecretKey createKEY() {
        // Returns null when the generator cannot be set up, since those exceptions are only
        // printed. An existing key under the alias is reused; otherwise a new one is generated.
        SecretKey SKey = null;
        KeyGenerator generator = null;
        try {
            // The Android Keystore must be loaded before getKey can be used. Any exception in this
            // lookup falls through to generating a new key.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key existing = keyStore.getKey(KEY_ALIAS, null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 256-bit AES for encrypt and decrypt, GCM only, no padding, which matches the
            // transformation getCipher requests.
            generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        if (null != generator) {
            SKey = generator.generateKey();
        }
        return SKey;
    }


    /**
     * 获取加密模式的 Cipher
     */
    public Cipher getCipher(Context context) {
        Cipher cipher = null;
        try {
            // Requests "AES/GCM/NoPadding" built from the KeyProperties constants. If getInstance
            // throws, null is returned; if only init throws, the instance is returned without
            // having been initialized.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_GCM + "/" + KeyProperties.ENCRYPTION_PADDING_NONE);
            cipher.init(Cipher.ENCRYPT_MODE, createKEY());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return cipher;
    }


    /**
     * 唤起指纹验证
     */
    public void startFinger(FragmentActivity activity, AuthResultCallBack callBack) {
        // hasHardware runs twice, once for this log line and once for the check. Hardware is
        // checked before enrollment, so a device without a sensor reports ERROR_HW_UNAVAILABLE
        // rather than ERROR_NO_BIOMETRICS. In both cases no prompt is shown.
        SLog.e("Teams-Log", TAG, "云枢本机是否支持指纹认证：" + hasHardware(activity), true);
        if (!hasHardware(activity)) {
            SLog.e("Teams-Log", TAG, "云枢本机不支持指纹认证");
            if (callBack != null) {
                callBack.onAuthenticationError(AuthErrorCode.ERROR_HW_UNAVAILABLE);
            }
            return;
        }

        if (!canAuthenticate(activity)) {
            SLog.e("Teams-Log", TAG, "本机未设置指纹");
            if (callBack != null) {
                callBack.onAuthenticationError(AuthErrorCode.ERROR_NO_BIOMETRICS);
            }
            return;
        }

        // Runs each callback directly on whatever thread hands it over, with no thread switch, so
        // callBack and cancelFinger also run on that thread.
        Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        // A one-element array so the anonymous callback can increment it. It starts at zero on
        // each startFinger call and counts failed matches within that prompt.
        final int[] errCount = {0};
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {

                // The prompt is cancelled before the caller hears of the error. The platform code
                // is then mapped to an AuthErrorCode, used by both the callback and the log.
                cancelFinger();
                AuthErrorCode authErrorCode = AuthErrorCode.valueOf(errorCode);
                if (callBack != null) {
                    callBack.onAuthenticationError(authErrorCode);
                }
                SLog.e("Teams-Log", TAG, "云枢onAuthenticationError：" + "errorCode=" + errorCode + ";errorMsg=" + authErrorCode.errorMsg);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // The authentication type only affects logging. A toast is shown and the prompt is
                // cancelled before the caller is told of success.
                super.onAuthenticationSucceeded(result);
                int type = result.getAuthenticationType();
                if (type == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL) {
                    SLog.d("Teams-Log", TAG, "onAuthenticationSucceeded：" + "AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL");
                } else if (type == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) {
                    SLog.d("Teams-Log", TAG, "onAuthenticationSucceeded：" + "AUTHENTICATION_RESULT_TYPE_BIOMETRIC");
                }

                ToastUtil.showToast(R.string.qf_txt_recognition_successful);
                cancelFinger();
                if (callBack != null) {
                    callBack.onAuthenticationSucceeded();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                SLog.e("Teams-Log", TAG, "onAuthenticationFailed");
                // Trace: failures 1 and 2 report BIOMETRIC_ERROR_UNKNOW. Failure 3 cancels the
                // prompt and reports BIOMETRIC_ERROR_TIMES_TOO_MANY. Failure 5 reports nothing,
                // and failure 4 or 6 onward reports BIOMETRIC_ERROR_UNKNOW. A failed match
                // therefore reaches the caller as an error.
                errCount[0]++;
                if (errCount[0] == 3) {
                    cancelFinger();
                    if (callBack != null) {
                        callBack.onAuthenticationError(AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY);
                    }
                } else if (errCount[0] == 5) {
                    //第五次失败时不回调
                } else {
                    if (callBack != null) {
                        callBack.onAuthenticationError(AuthErrorCode.BIOMETRIC_ERROR_UNKNOW);
                    }
                }
            }
        });
        // 指定提示弹窗
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.qf_txt_fingerprint_verification))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                //负面按钮的文字
                .setNegativeButtonText(activity.getString(R.string.qf_txt_cancel))
                .build();

        // The prompt info allows only BIOMETRIC_STRONG, with no device credential, and that
        // setting is what requires the Cancel negative button text set above.
        biometricPrompt.authenticate(promptInfo);
    }


    /**
     * Does nothing before the first startFinger call or after clear() has dropped the prompt.
     */
    private void cancelFinger() {
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }


    /**
     * Gson turns the wrapper into JSON, with the byte array as a JSON array of numbers. The same
     * string goes under sp_cipher_key_<userId> into both the TeamsShareDataManager store and the
     * sp_cipher file. apply() writes the file asynchronously.
     */
    public void saveCipherTextToSharedPreference(Context context, String userId, CipherTextWrapper textWrapper) {
        TeamsShareDataManager.getInstance().put(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, new Gson().toJson(textWrapper), 3);
        context.getSharedPreferences(SHARED_PREFERENCE_CIPHER, Context.MODE_PRIVATE)
                .edit()
                .putString(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, new Gson().toJson(textWrapper))
                .apply();
    }

    /**
     * Writes an empty string instead of removing the key. The store is only touched if it already
     * holds the key, but SharedPreferences is always overwritten. The getter treats empty as
     * absent, so afterwards it returns null.
     */
    public void clearCipherTextToSharedPreference(Context context, String userId) {
        if (SPUtil.isContainKeyForMMKV(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, 3)) {
            TeamsShareDataManager.getInstance().put(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, "", 3);
        }
        context.getSharedPreferences(SHARED_PREFERENCE_CIPHER, Context.MODE_PRIVATE)
                .edit()
                .putString(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, "")
                .apply();
    }

    /**
     * Tries the store first. A missing key or empty value falls back to SharedPreferences, and a
     * non-empty value found there is copied into the store, so the next read stops at the first
     * step. Example: after a clear, both stores hold "", both checks fail and null is returned. A
     * null userId is concatenated as is, giving the key sp_cipher_key_null.
     */
    public CipherTextWrapper getCipherTextFromSharedPreference(Context context, String userId) {
        if (SPUtil.isContainKeyForMMKV(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, 3)) {
            String cipherText = TeamsShareDataManager.getInstance().getString(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, "", 3);
            if (!TextUtils.isEmpty(cipherText)) {
                return new Gson().fromJson(cipherText, CipherTextWrapper.class);
            }
        }
        // 回退读取 SharedPreferences 并同步到 MMKV
        String cipherText = context.getSharedPreferences(SHARED_PREFERENCE_CIPHER, Context.MODE_PRIVATE)
                .getString(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, null);
        if (!TextUtils.isEmpty(cipherText)) {
            TeamsShareDataManager.getInstance().put(SHARED_PREFERENCE_CIPHER_KEY + "_" + userId, cipherText, 3);
            return new Gson().fromJson(cipherText, CipherTextWrapper.class);
        } else {
            return null;
        }
    }

    /**
     * Records that the first open has passed for the current CacheManager user by writing false to
     * both stores under sp_finger_first_open_<userId>.
     */
    public void saveFingerNoFirstOpenToSharedPreference() {
        TeamsShareDataManager.getInstance().put(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), false, 3);
        BaseApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_CIPHER, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), false)
                .apply();
    }

    /**
     * Stays true until saveFingerNoFirstOpenToSharedPreference runs. When the store lacks the key,
     * the SharedPreferences value (default true) is always copied into the store, so later calls
     * take the store path. The user id is read on every call, so switching users switches the
     * flag.
     */
    public boolean isFingerFirstOpen() {
        if (SPUtil.isContainKeyForMMKV(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), 3)) {
            return TeamsShareDataManager.getInstance().getBoolean(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), true, 3);
        }
        // 回退读取 SharedPreferences 并同步到 MMKV
        boolean isFirst = BaseApplication.getContext().getSharedPreferences(SHARED_PREFERENCE_CIPHER, Context.MODE_PRIVATE)
                .getBoolean(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), true);
        TeamsShareDataManager.getInstance().put(SHARED_PREFERENCE_FINGER_FIRST_OPEN_KEY + "_" + CacheManager.getInstance().getUserId(), isFirst, 3);
        return isFirst;
    }

    /**
     * Drops the singleton's reference to the last prompt without cancelling it. cancelFinger then
     * does nothing.
     */
    public void clear() {
        biometricPrompt = null;
    }
}
