/*
 * Backs the device-management screen: each action posts a loading flag, calls a multi-client or
 * login endpoint asynchronously, and reports the outcome through LiveData the screen observes.
 * Failures post the ErrorCodeResult to the toast LiveData, and loading is cleared on both success
 * and failure. PC lock state lives here, while mobile notification state goes to the
 * DevicesManagerTask singleton's LiveData, shared with anything else observing it. Push receive
 * status goes through the IM client instead of HTTP and leaves the loading flag alone.
 */
package com.brivario.teamslib.login.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultRceCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;

import com.brivario.teamslib.login.model.ILoginService;
import com.brivario.teamslib.login.model.IMoreDevicesService;

import io.rong.imkit.message.RCEMultiClientMessage;
import io.rong.imkit.model.DevicesManagerStatusInfo;
import io.rong.imkit.rcelib.DevicesManagerTask;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public class MoreDevicesViewModel extends AndroidViewModel {
    /**
     * All four are posted from network callbacks with postValue, which may be called from any
     * thread but delivers only the last value if several posts arrive before the main thread
     * dispatches.
     */
    private MutableLiveData<Boolean> loadingLiveData;
    private MutableLiveData<ErrorCodeResult> toastLiveData;
    private MutableLiveData<Boolean> lockLiveData;
    private MutableLiveData<Boolean> kickOffLiveData;

    private final IMoreDevicesService iMoreDevicesService;
    private final ILoginService iLoginService;

    public MoreDevicesViewModel(@NonNull Application application) {
        super(application);

        this.loadingLiveData = new MutableLiveData<>();
        this.toastLiveData = new MutableLiveData<>();
        this.lockLiveData = new MutableLiveData<>();
        this.kickOffLiveData = new MutableLiveData<>();

        // Each service comes from its own RetrofitClient.newInstance() call; both are created once
        // here and reused for every request.
        this.iMoreDevicesService = RetrofitClient.newInstance().createService(IMoreDevicesService.class);
        this.iLoginService = RetrofitClient.newInstance().createService(ILoginService.class);
    }

    public void getDevicesManagerStatus() {
        loadingLiveData.postValue(true);
        iMoreDevicesService.getDevicesManagerStatus(IMoreDevicesService.MULTI_CLIENT)
                .enqueue(new ResultRceCallBack<DevicesManagerStatusInfo>() {
                    @Override
                    public void onResponse(DevicesManagerStatusInfo result) {
                        loadingLiveData.postValue(false);
                        // Only a response with scope multiclient and at least one entry is
                        // applied; anything else just clears loading.
                        if (result.getScope().equals("multiclient") && result.getData().size() > 0) {
                            for (DevicesManagerStatusInfo.DataBean bean : result.getData()) {
                                if (bean.getName().equals("pc_lock_screen")) {
                                    // Boolean.parseBoolean gives true only for the text true in
                                    // any case, so "TRUE" gives true while "1" or null gives
                                    // false.
                                    lockLiveData.postValue(Boolean.parseBoolean(bean.getValue()));
                                } else if (bean.getName().equals("mobile_notify")) {
                                    // Entries with other names are ignored.
                                    DevicesManagerTask.getInstance().getNotificationLiveData().postValue(Boolean.parseBoolean(bean.getValue()));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        loadingLiveData.postValue(false);
                        toastLiveData.postValue(errorCodeResult);
                    }
                });
    }

    public void setNotificationStatus(boolean isNotify) {
        loadingLiveData.postValue(true);
        Map<String, Object> paramsMap = new HashMap<>();
        // Sends the flag under the key value; the shared notification LiveData changes only after
        // the server accepts it, so a failure keeps the old state.
        paramsMap.put("value", isNotify);
        iMoreDevicesService.setNotificationStatus(IMoreDevicesService.PUT_MOBILE_NOTIFY, paramsMap)
                .enqueue(new ResultRceCallBack() {
                    @Override
                    public void onResponse(Object result) {
                        loadingLiveData.postValue(false);
                        DevicesManagerTask.getInstance().getNotificationLiveData().postValue(isNotify);
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        loadingLiveData.postValue(false);
                        toastLiveData.postValue(errorCodeResult);
                    }
                });
    }

    public void setComputerLock() {
        loadingLiveData.postValue(true);
        Map<String, Object> paramsMap = new HashMap<>();
        // Targets the PC platform value from RCEMultiClientMessage; unlock sends the same body to
        // its own address.
        paramsMap.put("platform", RCEMultiClientMessage.PlatformType.PC.getValue());
        iMoreDevicesService.setComputerLock(IMoreDevicesService.LOCK, paramsMap)
                .enqueue(new ResultRceCallBack() {
                    @Override
                    public void onResponse(Object result) {
                        loadingLiveData.postValue(false);
                        lockLiveData.postValue(true);
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        loadingLiveData.postValue(false);
                        toastLiveData.postValue(errorCodeResult);
                        // A failed lock also posts false, so observers see the PC as unlocked; a
                        // failed unlock leaves lockLiveData unchanged.
                        lockLiveData.postValue(false);
                    }
                });
    }

    public void setComputerUnLock() {
        loadingLiveData.postValue(true);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("platform", RCEMultiClientMessage.PlatformType.PC.getValue());
        iMoreDevicesService.setComputerUnLock(IMoreDevicesService.UNLOCK, paramsMap)
                .enqueue(new ResultRceCallBack() {
                    @Override
                    public void onResponse(Object result) {
                        loadingLiveData.postValue(false);
                        lockLiveData.postValue(false);
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        loadingLiveData.postValue(false);
                        toastLiveData.postValue(errorCodeResult);
                    }
                });
    }

    public void requestKickOffPC(int type) {
        loadingLiveData.postValue(true);
        Map<String, Object> paramsMap = new HashMap<>();
        // The type is passed to the server as given, with no range check here.
        paramsMap.put("type", type);
        iLoginService.requestKickOffPC(ILoginService.KICK_OFF, paramsMap)
                .enqueue(new ResultRceCallBack() {
                    @Override
                    public void onResponse(Object result) {
                        loadingLiveData.postValue(false);
                        // Only success is posted, as true; this class never posts false to
                        // kickOffLiveData.
                        kickOffLiveData.postValue(true);
                    }

                    @Override
                    public void onError(ErrorCodeResult errorCodeResult) {
                        loadingLiveData.postValue(false);
                        toastLiveData.postValue(errorCodeResult);
                    }
                });
    }

    public void getPushReceiveStatus() {
        // Reads the push setting through the IM client, so no loading flag is shown.
        RongIMClient.getInstance().getPushReceiveStatus(new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                DevicesManagerTask.getInstance().getNotificationLiveData().postValue(aBoolean);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (errorCode == RongIMClient.ErrorCode.RC_PUSHSETTING_CONFIG_NOT_OPEN) {
                    // 个配置未开启不需要处理
                } else {
                    // For any other error push receiving is switched on with a null callback, so
                    // its result is not observed and the notification LiveData is not updated.
                    RongIMClient.getInstance().setPushReceiveStatus(true, null);
                }
            }
        });
    }

    /**
     * The caller's callback gets the result; this method posts nothing.
     */
    public void setPushReceiveStatus(boolean isReceive, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().setPushReceiveStatus(isReceive, callback);
    }

    /**
     * The getters hand out the MutableLiveData itself, so observers can also post to it.
     */
    public MutableLiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public MutableLiveData<ErrorCodeResult> getToastLiveData() {
        return toastLiveData;
    }

    public MutableLiveData<Boolean> getLockLiveData() {
        return lockLiveData;
    }

    public MutableLiveData<Boolean> getKickOffLiveData() {
        return kickOffLiveData;
    }
}
