/*
 * Fetches a VPN token, a cloud document login URL and approval URLs from the app server. Each
 * result is reported as an EventBus event rather than through a callback: success carries the data
 * and failure carries the error code. The class also records the last re-login type and fans it
 * out to registered LoginStateObserver instances on the main thread. The recorded type stays until
 * clearReloginType resets it.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.model.ApprovalUrlInfo;
import cn.rongcloud.rce.lib.model.CloudDocUrlInfo;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.VpnInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;

import io.rong.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VpnTask extends ITask {

    private static final String GET_VPN_TOKEN = "/rce-app/vpn/token";
    private static final String GET_APPROVAL_URL = "/api/approval/approval/task/toUrl";
    private static final String GET_CLOUD_DOC_URL = "/dgt/shimo/loginAuth/login";

    /**
     * A plain list: duplicates are kept and notified twice, and remove drops only the first match.
     */
    private List<LoginStateObserver> loginStateObservers = new ArrayList<>();
    /**
     * The last type passed to onReLogin; it is null before any re-login and after
     * clearReloginType.
     */
    private ReLoginType reLoginType;

    private VpnTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
    }

    public static VpnTask getInstance() {
        return INSTANCE.instance;
    }

    public void getVpnToken() {
        // Sent with null parameters. Both outcomes post a GetVpnTokenEvent, and subscribers tell
        // them apart by its first constructor argument.
        taskDispatcher.getHttpClientHelper().get(GET_VPN_TOKEN, null, new HttpClientHelper.Callback<VpnInfo>() {
            @Override
            public void onSuccess(VpnInfo vpnInfo) {
                EventBus.getDefault().post(new Event.GetVpnTokenEvent(true, null, vpnInfo));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new Event.GetVpnTokenEvent(false, errorCode, null));
            }
        });
    }

    public void getCloudDocUrl() {
        // Issued as a POST with no parameters, unlike the two GET requests in this class.
        taskDispatcher.getHttpClientHelper().post(GET_CLOUD_DOC_URL, new HttpClientHelper.Callback<CloudDocUrlInfo>() {
                   @Override
                   public void onSuccess(CloudDocUrlInfo cloudDocUrlInfo) {
                       EventBus.getDefault().post(new Event.GetCloudDocUrlEvent(true, null, cloudDocUrlInfo));
                   }

                   @Override
                   public void onFail(RceErrorCode errorCode) {
                       EventBus.getDefault().post(new Event.GetCloudDocUrlEvent(false, errorCode, null));
                   }
               }
        );
    }

    public void getApprovalUrl() {
        taskDispatcher.getHttpClientHelper().get(GET_APPROVAL_URL,
            new HttpClientHelper.Callback<List<ApprovalUrlInfo>>() {
                @Override
                public void onSuccess(List<ApprovalUrlInfo> approvalUrlInfo) {
                    EventBus.getDefault().post(new Event.GetApprovalUrlEvent(true, null, approvalUrlInfo));
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    EventBus.getDefault().post(new Event.GetApprovalUrlEvent(false, errorCode, null));
                }
            });
    }

    @Override
    public void onReLogin(final ReLoginType type) {
        // Observers run later on the main thread, but reLoginType is assigned right after the
        // post, so getReLoginType already returns the new type when they are notified. The list is
        // read when the runnable runs, so observers added in between are included.
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onReLogin(type);
                }
            }
        });
        reLoginType = type;
    }

    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    public void clearReloginType() {
        reLoginType = null;
    }

    /**
     * Removes every observer, so a pending onReLogin post then notifies none.
     */
    public void clearLoginStateObserver() {
        this.loginStateObservers.clear();
    }

    public void addLoginStateObserver(LoginStateObserver observer) {
        this.loginStateObservers.add(observer);
    }

    public void removeLoginStateObserver(LoginStateObserver observer) {
        this.loginStateObservers.remove(observer);
    }

    private static class INSTANCE {
        private static VpnTask instance = new VpnTask();
    }

    public interface LoginStateObserver extends ITaskObserver {
        void onReLogin(ReLoginType type);
    }
}
