/*
 * Keeps a user's stored app notification records in step with the app entry permissions the server
 * grants, and reacts to status changes and link clicks. getAppEntryPermission reconciles the
 * database against the server list and then publishes the result to LiveData.
 * notifyAppNotificationStatusUpdate loads one record, applies a status (creating the record if
 * absent) and posts it on EventBus for the conversation list. onLinkClick logs a click, opens the
 * link and reports an unread record as read. All database and server work goes through the
 * AppNotificationTask singleton.
 */
package io.rong.imkit.notification;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.radar.RadarUtils;

import io.rong.imkit.model.AppEntryPermission;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppNotificationTaskViewModel extends AndroidViewModel {
    /**
     * Receives the server's permission result after the local records have been reconciled.
     * Observers see a value only when the server returns a non-null result.
     */
    private MutableLiveData<AppEntryPermission> mAppEntryPermissionLiveData = new MutableLiveData<>();

    public AppNotificationTaskViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<AppEntryPermission> getAppEntryPermissionLiveData() {
        return mAppEntryPermissionLiveData;
    }

    /**
     * Fetches the permissions for uid, then updates stored records the server still lists, inserts
     * the ones it newly lists and deletes the ones it no longer lists.
     */
    public void getAppEntryPermission(String uid) {
        AppNotificationTask.getInstance().getAppEntryPermissionFromServer(uid, new SimpleResultCallback<AppEntryPermission>() {
            @Override
            public void onSuccessOnUiThread(AppEntryPermission appEntryPermission) {
                // A null result leaves both the database and the LiveData untouched.
                if(appEntryPermission == null) return;
                List<AppEntryPermission.AppEntry> apps = appEntryPermission.getApps();
                Map<String, String> serverAppEntryPermissionMap = new HashMap<>();
                for(AppEntryPermission.AppEntry appEntry : apps) {
                    if(appEntry != null) {
                        serverAppEntryPermissionMap.put(appEntry.getAppSign(), appEntry.getAppName());
                    }
                }

                // Maps appSign to appName for the stored records. With duplicate appSign keys the
                // last name wins, and the final key set decides what gets deleted.
                List<AppNotificationInfo> appNotificationInfosFromDB = AppNotificationTask.getInstance().getAppNotificationInfosFromDB(uid);
                Map<String, String> localAppEntryPermissionMap = new HashMap<>();
                for(AppNotificationInfo info : appNotificationInfosFromDB) {
                    if(info != null) {
                        localAppEntryPermissionMap.put(info.getAppSign(), info.getAppName());
                    }
                }

                // Example: the server lists A (updateSign true) and B (false), and the database
                // holds A and C. A is updated to UNREAD and its key removed, B is inserted as
                // READED, and C is left in the map and deleted below.
                for(AppEntryPermission.AppEntry appEntry : apps) {
                    if(appEntry == null) continue;
                    String appId = appEntry.getAppSign();
                    String appName = appEntry.getAppName();
                    AppNotificationStatus status;
                    if(appEntry.isUpdateSign()) {
                        status = AppNotificationStatus.UNREAD;
                    } else {
                        status = AppNotificationStatus.READED;
                    }
                    if(localAppEntryPermissionMap.containsKey(appId)) {
                        AppNotificationTask.getInstance().updateAppNotificationInfoToDB(uid, appId, status);
                        // Removing the matched key leaves only the records the server did not
                        // list. A second server entry with the same appSign then finds no key and
                        // is inserted as a new record.
                        localAppEntryPermissionMap.remove(appId);
                    } else {
                        AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                        appNotificationInfo.setAppSign(appId);
                        appNotificationInfo.setAppName(appName);
                        appNotificationInfo.setAppNotificationStatus(status);
                        appNotificationInfo.setUid(uid);
                        appNotificationInfo.setSentTime(System.currentTimeMillis());
                        appNotificationInfo.setVersion("1.0");
                        AppNotificationTask.getInstance().saveAppNotificationInfoToDB(appNotificationInfo);
                    }
                }
                // Local entries the server no longer grants are removed
                for(String appId : localAppEntryPermissionMap.keySet()) {
                    AppNotificationTask.getInstance().deleteAppNotificationInfoFromDBById(uid, appId);
                }
                // Set only after every update, insert and delete call above has been made.
                mAppEntryPermissionLiveData.setValue(appEntryPermission);
            }
        });
    }

    public void notifyAppNotificationStatusUpdate(String uid, String appId, String appName, AppNotificationStatus status) {
        AppNotificationTask.getInstance().getAppNotificationInfo(uid, appId, new SimpleResultCallback<AppNotificationInfo>() {
            @Override
            public void onSuccessOnUiThread(AppNotificationInfo appNotificationInfo) {
                // An existing record gets the new status on the loaded object and is then posted;
                // this branch makes no save call.
                if(appNotificationInfo != null) {
                    appNotificationInfo.setAppNotificationStatus(status);
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeConversationListEvent(appNotificationInfo));
                } else {
                    AppNotificationInfo newAppNotificationInfo = new AppNotificationInfo();
                    newAppNotificationInfo.setAppSign(appId);
                    newAppNotificationInfo.setAppName(appName);
                    newAppNotificationInfo.setAppNotificationStatus(status);
                    newAppNotificationInfo.setUid(uid);
                    newAppNotificationInfo.setSentTime(System.currentTimeMillis());
                    newAppNotificationInfo.setVersion("1.0");
                    AppNotificationTask.getInstance().saveAppNotificationInfoToDB(newAppNotificationInfo);
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeConversationListEvent(newAppNotificationInfo));
                }
            }
        });
    }

    /**
     * Runs once the stored record has loaded. It logs a radar click event, opens openUrl and, only
     * if the record exists and is UNREAD, tells the server the entry was read.
     */
    public void onLinkClick(String userId, String userName, String appId, String openUrl) {
        AppNotificationTask.getInstance().getAppNotificationInfo(userId, appId, new SimpleResultCallback<AppNotificationInfo>() {
            @Override
            public void onSuccessOnUiThread(AppNotificationInfo appNotificationInfo) {
                // Logging and routing happen even when no record is stored.
                RadarUtils.getInstance().onAppEntryEvent("click_chat_read_app", userName, appId);
                RouteUtils.routeToActionView(getApplication(), openUrl, "");

                if(appNotificationInfo != null && appNotificationInfo.getAppNotificationStatus() == AppNotificationStatus.UNREAD) {
                    // Passes a null callback, so the outcome of the read report is not observed
                    // here.
                    AppNotificationTask.getInstance().requestAppEntryReadedToServer(userId, appId, null);
                }
            }
        });
    }
}
