/*
 * Base class for the tasks a TaskDispatcher drives. onInit stores the context and the dispatcher,
 * and the other hooks are empty defaults that subclasses override only for the lifecycle events
 * they need.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.net.RceErrorCode;

import io.rong.imlib.RongIMClient;

public abstract class ITask {
    /**
     * Reasons passed to onReLogin. GetWayTask keeps the latest one until it is cleared.
     */
    public enum ReLoginType {
        /**
         * 密码已修改
         */
        TYPE_PASSWORD_CHANGED,
        /**
         * 登陆失效
         */
        TYPE_LOGIN_EXPIRED,
        /**
         * GetWay登陆失效
         */
        TYPE_GETWAY_LOGIN_EXPIRED,
        /**
         * 用户未登录
         */
        TYPE_NOT_LOGIN,
        /**
         * 账号已禁用
         */
        TYPE_ACCOUNT_DISABLE,
    }

    /**
     * Built from the runtime class, so each subclass logs under its own name, such as
     * "GetWayTask".
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    protected TaskDispatcher taskDispatcher;

    /**
     * Subclasses that override this must call super, or taskDispatcher stays null.
     */
    protected void onInit(Context context, TaskDispatcher taskDispatcher) {
        this.context = context;
        this.taskDispatcher = taskDispatcher;
    }

    protected void onLoginSuccess(String token, StaffInfo staffInfo) {
    }

    protected void onLogout() {
    }

    protected void onConnectSuccess(String id) {
    }

    protected void onConnectFail(RongIMClient.ConnectionErrorCode errCode) {
    }

    protected void onInactive() {
    }

    protected void onReLogin(ReLoginType type) {
    }

    /**
     * The default of 0 means this task adds nothing to the sync count.
     */
    protected int onSyncDataCount(UserType clientType) {
        return 0;
    }

    protected void onPrepareSyncData(UserType clientType, SyncDataResultCallback syncDataCallback){

    }

    protected void onRefreshFeatureConfig(ConfigInfo info) {

    }
    /**
     * 登录失败接口
     * @param errCode 错误码
     * @param loginInfo 如果有登录账户返回
     */
    protected void onLoginFail(RceErrorCode errCode, LoginInfo loginInfo) {

    }

    /**
     * Reports the outcome of onPrepareSyncData. Its methods are package-private, so only code in
     * this package can implement them.
     */
    abstract static class SyncDataResultCallback {
        abstract void onSyncDataSuccess(ITask task);

        abstract void onSyncDataFail(ITask task, RceErrorCode errCode);
    }
}
