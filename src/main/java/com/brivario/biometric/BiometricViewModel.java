/*
 * Connects a screen to BiometricUtil. startVerify runs the prompt and turns its outcome into an
 * AuthErrorCode on operatorLiveData, while the other methods read or write the per-user
 * fingerprint-unlock flags through the singleton. Missing enrollment is handled here by a dialog
 * leading to system settings and never reaches the LiveData. fingerVerifySuccess is reset on each
 * start and set only on success, so it reflects the latest attempt unless the screen overwrites
 * it.
 */
package com.brivario.biometric;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.PromptDialog;

import java.nio.charset.StandardCharsets;

public class BiometricViewModel extends ViewModel {

    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<AuthErrorCode> operatorLiveData = new MutableLiveData<>();


    private boolean fingerVerifySuccess = false;

    public MutableLiveData<AuthErrorCode> getOperatorLiveData() {
        return operatorLiveData;
    }

    public MutableLiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    /**
     * Each failed match in the prompt also arrives here as an error, so observers can see one
     * value per attempt and not only the final outcome.
     */
    public void startVerify(FragmentActivity activity) {
        fingerVerifySuccess = false;
        BiometricUtil.getInstance().startFinger(activity, new AuthResultCallBack() {
            @Override
            public void onAuthenticationSucceeded() {
                // Set before posting, so an observer reacting to BIOMETRIC_SUCCESS already reads
                // true from isFingerVerifySuccess.
                fingerVerifySuccess = true;
                excuteFingerOperate(AuthErrorCode.BIOMETRIC_SUCCESS);
            }

            @Override
            public void onAuthenticationError(AuthErrorCode errorCode) {
                // ERROR_NO_BIOMETRICS returns after showing the dialog without touching
                // operatorLiveData. Every other code, including too many failures, is forwarded
                // unchanged.
                if (errorCode == AuthErrorCode.ERROR_NO_BIOMETRICS) {
                    //用户没设置指纹
                    DialogUtils.confirm(activity,
                            "", activity.getString(R.string.qf_txt_biometric_finger_dialog_no_system_niometrics),
                            activity.getString(R.string.qf_txt_biometric_finger_dialog_no_system_confirm),
                            activity.getString(R.string.qf_txt_biometric_finger_dialog_cancel),
                            new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    gotoSystemSetting(activity);
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            }).show();
                    return;
                } else if (errorCode == AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY) {
                    //多次识别失败
                    excuteFingerOperate(errorCode);
                } else {
                    excuteFingerOperate(errorCode);
                }
            }

        });
    }

    public boolean isFingerVerifySuccess() {
        return fingerVerifySuccess;
    }

    public void setFingerVerifySuccess(boolean fingerVerifySuccess) {
        this.fingerVerifySuccess = fingerVerifySuccess;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases the prompt held by the process-wide singleton when this ViewModel goes away.
        BiometricUtil.getInstance().clear();
    }

    public void openFingerAuthSuccess() {
        // Stores the UTF-8 bytes of userId + "_" + oaid, e.g. user 42 with oaid abc gives
        // "42_abc". isOpenFingerAuth only checks that the bytes exist, so their content does not
        // decide whether unlock counts as on.
        String info = CacheManager.getInstance().getUserId() + "_" + CacheManager.getInstance().getOaid();
        BiometricUtil.getInstance().saveCipherTextToSharedPreference(BaseApplication.getContext(), CacheManager.getInstance().getUserId(),
                new CipherTextWrapper(info.getBytes(StandardCharsets.UTF_8)));
    }

    public void closeFingerAuth() {
        // Empties the stored entry, after which isOpenFingerAuth returns false for this user.
        BiometricUtil.getInstance().clearCipherTextToSharedPreference(BaseApplication.getContext(), CacheManager.getInstance().getUserId());
    }

    public boolean isOpenFingerAuth() {
        CipherTextWrapper cipherTextWrapper = BiometricUtil.getInstance().getCipherTextFromSharedPreference(BaseApplication.getContext(), CacheManager.getInstance().getUserId());
        return cipherTextWrapper != null && cipherTextWrapper.getCipherText() != null;
    }


    public boolean isSupportFinger() {
        return BiometricUtil.getInstance().hasHardware(BaseApplication.getContext());
    }

    /**
     * True only with a sensor and an enrolled strong biometric; isSupportFinger checks the sensor
     * alone.
     */
    public boolean isSystemFingerOpened() {
        return BiometricUtil.getInstance().hasHardware(BaseApplication.getContext())
                && BiometricUtil.getInstance().canAuthenticate(BaseApplication.getContext());
    }


    /**
     * Same thread split as excuteFingerOperate.
     */
    private void excuteLoading(boolean isShow) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            loadingLiveData.setValue(isShow);
        } else {
            loadingLiveData.postValue(isShow);
        }
    }

    /**
     * setValue delivers synchronously but is only allowed on the main thread. Other threads use
     * postValue, and several posts made before the main thread runs keep only the last value.
     */
    private void excuteFingerOperate(AuthErrorCode msg) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            operatorLiveData.setValue(msg);
        } else {
            operatorLiveData.postValue(msg);
        }
    }


    /**
     * 跳转系统设置页面
     */
    public void gotoSystemSetting(Activity activity) {
        // Tries settings screens from most to least specific and stops at the first one that
        // starts: biometric enrollment on Android 11 and up, then security settings, then the main
        // settings screen, then this app's details page. If none starts, only an error is logged.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //Android 11 及以上优先跳转生物识别录入页
            Intent biometricIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            if (startBiometricSettings(activity, biometricIntent)) {
                return;
            }
        }

        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        if (startBiometricSettings(activity, intent)) {
            return;
        }
        intent = new Intent(Settings.ACTION_SETTINGS);
        if (startBiometricSettings(activity, intent)) {
            return;
        }
        // 利用apk包名跳转设置页
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        if (startBiometricSettings(activity, intent)) {
            return;
        }
        // 如果所有 Intent 都失败
        SLog.e("Teams-Log", "Biometric", "All biometric setting intents failed");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Any exception while starting, such as no activity for the intent, yields false so the caller
     * moves on to the next intent. Every intent is started with request code 203.
     */
    private boolean startBiometricSettings(Activity activity, Intent intent) {
        try {
            activity.startActivityForResult(intent, 203);
            return true;
        } catch (Exception e) {
            SLog.e("Teams-Log", "Biometric", "Failed to start biometric settings", e);
            return false;
        }
    }


    public void saveFingerNoFirstOpen() {
        BiometricUtil.getInstance().saveFingerNoFirstOpenToSharedPreference();
    }


    /**
     * The singleton keys this flag by the current CacheManager user.
     */
    public boolean isFingerFirstOpen() {
        return BiometricUtil.getInstance().isFingerFirstOpen();
    }


}
