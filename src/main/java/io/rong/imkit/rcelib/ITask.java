/*
 * Base class for login-lifecycle tasks. onInit injects the application context and a
 * TaskDispatcher, and subclasses override only the protected hooks they need. The hooks cover
 * login, relogin, logout, inactive, database opened, connection, data sync and feature config
 * refresh. Every hook here does nothing, and onSyncDataCount returns 0.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;

import cn.rongcloud.common.net.client.ErrorCodeResult;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.config.ConfigInfo;
import io.rong.imlib.RongIMClient;

public abstract class ITask {
    /**
     * Uses the runtime subclass's simple name, so an IMTask instance logs under the tag IMTask.
     */
    protected final String TAG = getClass().getSimpleName();
    protected TaskDispatcher taskDispatcher;
    protected Context context;

    /**
     * Reasons a user must log in again, passed to relogin hooks and observers.
     */
    public enum ReLoginType {
        TYPE_PASSWORD_CHANGED,
        TYPE_LOGIN_EXPIRED,  //portalToken过期
        TYPE_GETWAY_LOGIN_EXPIRED, //gatewayToken过期
        TYPE_NOT_LOGIN,         //未登陆
        TYPE_ACCOUNT_DISABLE,    //账号被禁用
        TYPE_KICK_OFF,           // 被踢
        TYPE_KICKED_BY_OTHER_CLIENT,    //被其他用户登陆
        TYPE_TOKEN_AUTHENTICATION_FAILURE,    //未登陆,token认证失败
        TYPE_IM_RCE_CHECKOUT_NO_PASS, //IM RCE 鉴权未通过
        TYPE_ACCOUNT_NO_EXIST, // 账号不存在
        TYPE_ACCOUNT_STOP_USING; // 账号停用

        ReLoginType() {
        }
    }

    /**
     * Callback through which a task reports the outcome of onPrepareSyncData, either success or
     * failure with an RceErrorCode.
     */
    abstract static class SyncDataResultCallback {
        abstract void onSyncDataSuccess(ITask task);

        abstract void onSyncDataFail(ITask task, RceErrorCode errorCode);
    }

    /**
     * 注入Context和TaskDispatcher
     *
     * @param application
     */
    protected void onInit(Application application, TaskDispatcher taskDispatcher) {
        this.context = application.getApplicationContext();
        this.taskDispatcher = taskDispatcher;
    }

    /**
     * Sets only the context and leaves taskDispatcher as it is, unlike onInit.
     */
    protected void initContext(Application application) {
        this.context = application.getApplicationContext();
    }

    protected void onLogout() {
        //do nothing
    }

    /**
     * 登录成功后执行登录相关的工作
     *
     * @param myInfo
     */
    protected void onLoginSuccess(String token, StaffInfo myInfo) {
        //do nothing
    }

    protected void onReLogin(ReLoginType type) {
        //do nothing
    }

    /**
     * 设备失去使用权限时回调，业务需要提示失效原因。
     */
    protected void onInactive() {
        //do nothing
    }


    protected void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {

    }

    protected void onLoginFail(ErrorCodeResult errorCodeResult, LoginInfo loginInfo) {

    }

    protected void onConnectFail(RongIMClient.ConnectionErrorCode connectionErrorCode) {

    }

    protected void onConnectSuccess(String id) {

    }

    protected void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
    }

    /**
     * Default of zero for tasks that sync no data.
     */
    protected int onSyncDataCount(UserType userType) {
        return 0;
    }

    protected void onRefreshFeatureConfig(ConfigInfo configInfo){

    }
}
