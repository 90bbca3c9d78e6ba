/*
 * Shared registry and no-op callback base for login events. Observers join one static list, which
 * IMTask walks to deliver login, relogin, inactive, database and connection events. Subclasses
 * override only the callbacks they care about.
 */
package io.rong.imkit.rcelib;

import cn.rongcloud.common.net.client.ErrorCodeResult;

import io.rong.imkit.model.LoginInfo;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public abstract class LoginStateObserver implements ITaskObserver {

    /**
     * Plain ArrayList held statically. The getter returns this live list itself, not a copy.
     */
    private static List<LoginStateObserver> loginStateObservers = new ArrayList<>();

    public static List<LoginStateObserver> getLoginStateObservers() {
        return loginStateObservers;
    }

    /**
     * Duplicates are allowed, and an observer added twice is notified twice.
     */
    public static void addLoginStateObserver(LoginStateObserver loginStateObserver) {
        loginStateObservers.add(loginStateObserver);
    }
    /**
     * Removes only the first matching entry.
     */
    public static void removeLoginStateObserver(LoginStateObserver loginStateObserver) {
        loginStateObservers.remove(loginStateObserver);
    }

    /**
     * Removes every registered observer, and later events reach no one until observers are added
     * again.
     */
    public static void clearAllObservers() {
       if (null != loginStateObservers) {
           loginStateObservers.clear();
       }
    }

    public void onReLogin(ITask.ReLoginType type) {

    }

    public void onInactive() {

    }

    public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {

    }

    public void onLoginFailure(ErrorCodeResult errorCodeResult, LoginInfo loginInfo) {

    }

    public void onLoginSuccess() {

    }

    public void onConnectFail(RongIMClient.ConnectionErrorCode connectionErrorCode) {

    }

    public void onConnectSuccess(String id) {

    }
}
