/*
 * Routes the user to password setup or verification and relays server answers to observers.
 * startVerify remembers the calling activity. It then opens the local verify page for request code
 * 202, or a web page for setting the password. The caller forwards onActivityResult to
 * handleActivityForResult. That method turns a successful verification into a SaftyPwdVerifyEvent,
 * reopens verification on RESULT_FIRST_USER, and for code 201 asks the server whether a password
 * is set. Server answers reach the UI only through the page and toast LiveData.
 */
package com.brivario.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.log.SLog;

import com.brivario.biometric.R;
import com.brivario.password.service.IPasswordService;

import io.rong.imkit.event.Event;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.utils.RouteUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 密码管理ViewModel
 *
 */
public class PasswordViewModel extends ViewModel {
    private static final String TAG = "PasswordViewModel";
    /**
     * Each web address is the base server with every "/api" removed plus a fixed path. Being
     * static final, they are computed once when the class loads, so later server changes are not
     * picked up.
     */
    private static final String SET_PASSWORD =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/discover/tools/securtyPassword");
    private static final String MODIFY_PASSWORD =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/discover/tools/securtyPassword?type=edit");
    private static final String FIND_PASSWORD =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/discover/tools/securtyPassword/findpsw");
    private MutableLiveData<PageEvent> pageEventLiveData = new MutableLiveData<>();
    private MutableLiveData<String> toastEventLiveData = new MutableLiveData<>();
    private final IPasswordService iPasswordService;
    /**
     * Set true by a successful verify result and otherwise changed only through
     * setPasswordVerifySuccess.
     */
    private boolean passwordVerifySuccess = false;
    /**
     * Weak, so holding the activity here does not keep a finished page alive. It is set only by
     * startVerify, so flows begun through toVerifyPassword directly have nothing to relaunch on
     * RESULT_FIRST_USER.
     */
    private WeakReference<Activity> mActivity;

    public MutableLiveData<PageEvent> getPageEventLiveData() {
        return pageEventLiveData;
    }

    public MutableLiveData<String> getToastEventLiveData() {
        return toastEventLiveData;
    }

    public PasswordViewModel() {
        iPasswordService =
                RetrofitClient.newInstance().createService(IPasswordService.class);
    }

    /**
     * setPwd 为 true 表示已经设置安全密码，跳到验证页面；false 表示未设置安全密码，跳到设置页面
     */
    public void startVerify(Activity activity, boolean setPwd, boolean isStartFinger) {
        mActivity = new WeakReference<>(activity);
        if (setPwd) {
            SLog.d("Teams-Vpn","PasswordViewModel","云枢 VPN监测onChanged: 已设置了密码,跳到验证密码页面：", true);
            toVerifyPassword(activity, isStartFinger);
        } else {
            SLog.d("Teams-Vpn","PasswordViewModel","云枢 VPN监测onChanged: 未设置密码,跳到设置密码页面：", true);
            toSetPassword(activity);
        }
    }

    public void startVerify(Activity activity, boolean setPwd) {
        startVerify(activity, setPwd, false);
    }

    public void toVerifyPassword(Activity activity) {
        toVerifyPassword(activity, false);
    }

    public void toVerifyPassword(Activity activity, boolean isStartFinger) {
        Log.d(TAG, "安全密码验证成功toVerifyPassword: ");
        Intent intent = new Intent(activity, PasswordVerifyActivity.class);
        intent.putExtra(CommonConstant.SettingConst.SETTING_START_FINGER, isStartFinger);
        // 202 is the code handleActivityForResult uses to recognise results from this page.
        activity.startActivityForResult(intent, 202);
        activity.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
    }

    public void toSetPassword(Activity activity) {
        RouteUtils.routeToWebActivity(activity, SET_PASSWORD);
    }

    public void toModifyPassword(Activity activity) {
        RouteUtils.routeToWebActivity(activity, MODIFY_PASSWORD);
    }

    /** 跳转页面：找回密码 */
    public void toFindPassword(Activity activity) {
        RouteUtils.routeToWebActivity(activity, FIND_PASSWORD);
    }

    public boolean handleActivityForResult(int requestCode, int resultCode, Intent data) {
        // Code 201 refreshes the set state whatever resultCode is. Both known codes return true to
        // mark the result as handled, even when nothing else runs.
        if (requestCode == 201) {
            requestSecPwdState();
            return true;
        } else if (requestCode == 202) {
            if (resultCode == Activity.RESULT_OK) {
                passwordVerifySuccess = true;
                // data is the intent PasswordVerifyActivity was launched with, so this flag is
                // true only for a page opened through the fingerprint path.
                boolean isStartFinger = data.getBooleanExtra(CommonConstant.SettingConst.SETTING_START_FINGER, false);
                SLog.d("Teams-Vpn", "PasswordViewModel", "云枢VPN监测handleActivityForResult:isStartFinger： " + isStartFinger);
                excutePageEvent(new Event.SaftyPwdVerifyEvent(true, isStartFinger));
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                Activity activity = mActivity != null ? mActivity.get() : null;
                // The activity must still exist and not be finishing before a new verify page is
                // started from it.
                if (activity != null && !activity.isFinishing()) {
                    SLog.d("Teams-Vpn", "PasswordViewModel", "云枢VPN监测去验证密码");
                    toVerifyPassword(activity, true);
                }

            }
            return true;
        }
        return false;
    }

    private void excutePageEvent(PageEvent pageEvent) {
        // setValue delivers at once but is only allowed on the main thread. Off it, postValue
        // hands the value over later, and several posts made before delivery can reach observers
        // as just the last one.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            pageEventLiveData.setValue(pageEvent);
        } else {
            pageEventLiveData.postValue(pageEvent);
        }
    }

    private void excuteToastEvent(String event) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            toastEventLiveData.setValue(event);
        } else {
            toastEventLiveData.postValue(event);
        }
    }

    public void requestSecPwdState() {
        iPasswordService
                .requestSecPwdState(IPasswordService.SEC_PASSWORD_SET_STATE)
                .enqueue(
                        new ResultCallBack<Boolean>() {
                            @Override
                            public void onResponse(Boolean t) {
                                SLog.d("Teams-Vpn", "PasswordViewModel", "云枢VPN监测requestSecPwdState:result： " + t, true);
                                // The Boolean answer becomes a SaftyPwdSetEvent, and failures go
                                // to the toast LiveData, so observers get either an event or a
                                // message.
                                excutePageEvent(new Event.SaftyPwdSetEvent(t));
                            }

                            @Override
                            public void onError(ErrorCodeResult result) {
                                SLog.d("Teams-Vpn", "PasswordViewModel", "云枢VPN监测requestSecPwdState:失败： " + result.errorMsg, true);
                                excuteToastEvent(result.errorMsg);
                            }
                        });
    }

    public void requestSecPwdvalid(String password, ResultCallBack<Boolean> resultCallBack) {

        Map<String, Object> param = new HashMap<>();

        // The request carries the OAID from CacheManager, a fixed OS name and the already-hashed
        // password. The caller's callback receives the response unchanged.
        param.put("deviceId", CacheManager.getInstance().getOaid());
        param.put("os", "android");
        param.put("password", password);
        iPasswordService
                .requestSecPwdvalid(IPasswordService.SEC_PASSWORD_VERIFY, param)
                .enqueue(resultCallBack);
    }

    public void setPasswordVerifySuccess(boolean passwordVerifySuccess) {
        this.passwordVerifySuccess = passwordVerifySuccess;
    }

    public boolean isPasswordVerifySuccess() {
        return passwordVerifySuccess;
    }
}
