/*
 * Singleton that fetches a VPN token, a password-free cloud-document login URL and a password-free
 * approval URL through the dispatcher's HTTP helper. The VPN token goes to a caller's callback,
 * or, in the no-argument form, is posted on io.rong.eventbus. The two URL lookups always publish
 * RouterEvents on the greenrobot EventBus instead, each tagged with the caller's uuid. Subscribers
 * must register on the bus that matches the call.
 */
package io.rong.imkit.rcelib;

import android.app.Application;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.ApprovalUrlInfo;
import io.rong.imkit.model.CloudDocUrlInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.VpnInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VpnTask extends ITask{
    /**
     * Relative paths handed to the HTTP helper, which resolves them against its server.
     */
    private static final String GET_VPN_TOKEN = "/rce-app/vpn/token";
    private static final String GET_CLOUD_DOC_URL = "/dgt/shimo/loginAuth/login";//云文档免密登录
    private static final String GET_APPROVAL_URL = "/api/approval/approval/task/toUrl";//审批免密登录


    @Override
    protected void onInit(Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);
    }

    /**
     * The only instance is held by the INSTANCE holder class and is created on the first
     * getInstance call.
     */
    private VpnTask(){};

    public static VpnTask getInstance(){
        return INSTANCE.instance;
    }

    /**
     * Fetches the VPN token for screens that wait for it on the kit's event bus: the result is
     * posted there as a RouterEvent.GetVpnTokenEvent.
     */
    public void getVpnToken() {
        // The success and failure events are posted from the ...OnUiThread hooks of
        // SimpleResultCallback. A failure carries the error code with null VpnInfo, and a success
        // carries the VpnInfo with a null code.
        getVpnToken(new SimpleResultCallback<VpnInfo>() {
            @Override
            public void onSuccessOnUiThread(VpnInfo vpnInfo) {
                // This uses io.rong.eventbus, not the greenrobot EventBus used by getCloudDocUrl
                // and getApprovalUrl.
                io.rong.eventbus.EventBus.getDefault().post(new RouterEvent.GetVpnTokenEvent(true, null, vpnInfo));
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                io.rong.eventbus.EventBus.getDefault().post(new RouterEvent.GetVpnTokenEvent(false, errorCode, null));
            }
        });
    }

    public void getVpnToken(final SimpleResultCallback<VpnInfo> callback) {
        if (null == taskDispatcher) {
            if (null != callback) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // A GET with no query parameters, parsed into VpnInfo.
        taskDispatcher.getHttpClientHelper().get(GET_VPN_TOKEN, null, new Callback<VpnInfo>() {
            @Override
            public void onSuccess(VpnInfo data) {
                // The log line is written only for non-null data, but the callback receives data
                // even when it is null.
                if (null != data) {
                    SLog.d("Teams-Log", TAG, "intercept getVpnTokenonSuccess", true);
                }
                if (null != callback) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                SLog.d("Teams-Log", TAG, "intercept getVpnToken onFail: errorcode:" + errorInfo.getValue(), true);
                if (null != callback) {
                    callback.onFail(errorInfo);
                }
            }
        });
    }

    /**
     * The result is delivered as a GetCloudDocUrlEvent on the default EventBus, not through a
     * callback. The uuid is carried so subscribers can match it to their request. The
     * early-failure event carries the uuid too.
     */
    public void getCloudDocUrl(String uuid){
        // The helper itself is also checked here. Either being null publishes a failure event with
        // TASK_DISPATCHER_NULL and the same uuid.
        if(taskDispatcher == null||taskDispatcher.getHttpClientHelper()==null){
            EventBus.getDefault().post(new RouterEvent.GetCloudDocUrlEvent(false,RceErrorCode.TASK_DISPATCHER_NULL,null,uuid));
            return;
        }
        taskDispatcher.getHttpClientHelper().post(GET_CLOUD_DOC_URL, new Callback<CloudDocUrlInfo>() {
            @Override
            public void onSuccess(CloudDocUrlInfo data) {
                // A successful response with no body is published as a failure with
                // RceErrorCode.UNKNOWN.
                if (data == null) {
                    EventBus.getDefault().post(new RouterEvent.GetCloudDocUrlEvent(false,RceErrorCode.UNKNOWN,null,uuid));
                    return;
                }
                SLog.d("Teams-Log", TAG, "shouldOverrideUrlLoading获取云文档入口页url:"+data.redirectUrl);
                EventBus.getDefault().post(new RouterEvent.GetCloudDocUrlEvent(true,null,data,uuid));

            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                EventBus.getDefault().post(new RouterEvent.GetCloudDocUrlEvent(false,errorInfo,null,uuid));
            }
        });

    }

    public void getApprovalUrl(String uuid){
        // Only the dispatcher is checked before the request, and a null dispatcher publishes
        // TASK_DISPATCHER_NULL with the caller's uuid.
        if(taskDispatcher ==null){
            EventBus.getDefault().post(new RouterEvent.GetApprovalUrlEvent(false,RceErrorCode.TASK_DISPATCHER_NULL,null,uuid));
            return;
        }
        // The response is parsed as a list, and that list is published on success unchanged, even
        // if it is null or empty.
        taskDispatcher.getHttpClientHelper().get(GET_APPROVAL_URL, new Callback<List<ApprovalUrlInfo>>() {
            @Override
            public void onSuccess(List<ApprovalUrlInfo> data) {
                EventBus.getDefault().post(new RouterEvent.GetApprovalUrlEvent(true,null,data,uuid));
            }

            @Override
            public void onFail(RceErrorCode errorInfo) {
                EventBus.getDefault().post(new RouterEvent.GetApprovalUrlEvent(false,errorInfo,null,uuid));
            }
        });

    }

    /**
     * Holder class for the lazy singleton returned by getInstance.
     */
    private static class INSTANCE{
        private static VpnTask instance = new VpnTask();
    }
}
