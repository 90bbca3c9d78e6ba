/*
 * Keeps the local staff directory and its related tables in step with the server, and answers
 * staff lookups and searches for the rest of the client. UserTask is a lazily created singleton.
 * onInit registers a router for server push commands and installs the user info provider; after
 * login, onPrepareSyncData runs the version-based staff and star-contact syncs. Most reads and
 * writes go through taskDispatcher's database helper, usually on its work handler, and the server
 * is reached through its HTTP helper. Results come back through callbacks or EventBus events, and
 * shared state is the star-contact version, the executive id cache, one pending delayed sync
 * runnable and two observer lists.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.bean.AppActiveTimeInfo;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.PendantsListBean;
import cn.rongcloud.common.bean.QRCodeScanResultInfo;
import cn.rongcloud.common.bean.SpecialAttentionListInfo;
import cn.rongcloud.common.bean.SpecialAttentionPersonInfo;
import cn.rongcloud.common.bean.WearPendantStaffBean;
import cn.rongcloud.common.bean.WearPendantStaffChildBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.utils.GsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import io.rong.common.FileUtils;
import io.rong.imkit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.ApprovalMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.AnnualReportAuthInfo;
import io.rong.imkit.model.AppRobotInfo;
import io.rong.imkit.model.ContactCard;
import io.rong.imkit.model.FavContactInfo;
import io.rong.imkit.model.HomePageInfo;
import io.rong.imkit.model.OgUrlParserInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.SearchPositionInfo;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffAliasInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.TaskDotNum;
import io.rong.imkit.model.TaskTodoNum;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalFavContactListInfo;
import io.rong.imkit.model.internal.InternalStaffList;
import io.rong.imkit.model.internal.InternalUpdateResultInfo;
import io.rong.imkit.model.request.SearchKeywordBody;
import io.rong.imkit.model.response.JobTagAllNameRepo;
import io.rong.imkit.model.response.JobTagListRepo;
import io.rong.imkit.model.response.JobTagSearchRepo;
import io.rong.imkit.model.response.SearchDeleteStaffKeywordResult;
import io.rong.imkit.model.response.SearchPositionRepo;
import io.rong.imkit.model.response.SearchStaffByPositionRepo;
import io.rong.imkit.model.response.SearchStaffKeywordRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import org.greenrobot.eventbus.EventBus;

/**
 * taskDispatcher and TAG come from ITask. taskDispatcher is only usable after onInit, so most
 * entry points return early, or fail their callback, when the dispatcher or one of its helpers is
 * missing. A few request methods use it without such a check and so require an initialised
 * dispatcher.
 */
public class UserTask extends ITask {
  /**
   * 1 × 60 × 60 × 1000 = 3,600,000 milliseconds. getAppExistingDurationBeforeToday uses the same
   * amount, written as a literal, as its per-hour cap.
   */
  private static final int ONE_HOUR = 1 * 60 * 60 * 1000;
  /**
   * Request paths relative to the HTTP helper's base. Paths containing %s or %d are templates for
   * String.format, so STAFF_INFO with id u1 gives /staffs/u1.
   */
  private static final String STAFF_SEARCH = "/rce-app/search/staffs";
  private static final String STAFF_INFO = "/staffs/%s";
  private static final String STAFF_PENDANT_LIST = "/rce-app/avatarAccessory/app/list";
  private static final String GET_STAFF_PENDANTS = "/rce-app/avatarAccessory/app/info/%s";
  /**
   * %d takes the pendant version as a long. requestWearPendantsAllStaffList formats this path and
   * sends a version of -1 as 0.
   */
  private static final String GET_ALL_STAFF_PENDANTS = "/rce-app/avatarAccessory/app/diff/%d";
  private static final String STAFF_BATCH = "/staffs/batch";
  private static final String SEARCH_USER_JOB_TAG_LIST = "/rce-app/post-label/app/searchPostLabelList";
  private static final String USER_COMPLAIN = "/rce-app/complaint/add ";
  //搜索员工
  private static final String STAFF_SEARCH_BY_POSITION = "/staffs";
  private static final String ADD_STAR_CONTACT = "/userrelation/starcontacts";
  private static final String QUERY_USERID_BY_USERNAME = "/rce-app/app/sysUser/getMdmCodeByUserName";
  private static final String DELETE_STAR_CONTACT = "/userrelation/starcontacts/%s";
  private static final String GET_STAR_CONTACT_LIST = "/userrelation/starcontacts";
  private static final String GET_USER_JOB_TAG_LIST = "/rce-app/post-label/app/getUserPostLabelData/%s";
  private static final String DELETE_USER_JOB_TAG = "/rce-app/post-label/app/delPersonalPostLabel/%s";
  private static final String GET_ALL_JOB_TAG_DEFAULT_LIST = "/rce-app/post-label/app/pageQueryPostLabelData";
  private static final String SUBMIT_USER_JOB_TAG_APPLY = "/rce-app/post-label/app/submitPersonalPostLabelApply";
  private static final String ADD_SPECIAL_ATTENTION = "/rce-app/attention/add";
  private static final String ANALYSIZE_OG_URL = "/rce-app/urlMsg/analysis";
  private static final String ANNUAL_REPORT_AUTH = "/rce-app/staffService/getAnnualReportAuth";
  private static final String CANCEL_SPECIAL_ATTENTION = "/rce-app/attention/cancel";
  private static final String GETWAY_ONLINE_MEETING_EVALUTION_SAVE = "/rce-app/eva/save";
  private static final String GET_ALIAS_LIST = "/userrelation/alias";
  private static final String GET_UPDATE_FILE_DOWNLOAD_URL = "/rce-app/rce-app/clientInstallPack/downUrl";
  /**
   * This search takes a JSON body holding a keywords list rather than form parameters; see
   * searchPositionFromServer.
   */
  private static final String POSITION_SEARCH = "/misc/duty/search";
  private static final String QUERY_PERSONAL_CARD = "/rce-app/staffService/getPersonalCard";
  private static final String QUERY_TASK_NUM_URL = "/rce-app/task-manage/app/getRedDotTaskNum";
  private static final String QUERY_TASK_TODO_NUM_URL = "/rce-app/staffService/queryTaskTodoNum";
  private static final String SPECIAL_ATTENTION_LIST = "/rce-app/attention/list";
  private static final String STAFF_DELETE_SEARCH = "/rce-app/search/cloud/staffs";
  /**
   * Diff endpoint keyed by the last saved staff version. diffStaff formats it with a Long, and the
   * response's timestamp becomes the next saved version.
   */
  private static final String STAFF_DIFF = "/staffs/diff/%s";
  private static final String STAFF_EMAIL_SEARCH = "/staffs/search/email";
  private static final String STAFF_HOME_PAGE_VISIBLE = "/rce-app/staffService/checkBrowseHomePageAuth";
  private static final String STAFF_MOBILE_SEARCH = "/staffs/search/mobile";
  private static final String STAFF_UPDATE_ALIAS = "/userrelation/alias/%s";
  private static final String STAFF_UPDATE_PORTRAIT = "/staffs/%s/portrait";
  private static final String TEAMS_MANUAL_CUSTOMER = "/rce-app/userRemindPush/teamsManualCustomer";
  /**
   * Basic user record endpoint used by getUserBaseInfo, mainly for robots whose info is not in
   * t_staff.
   */
  private static final String USER_INFO = "/user/%s";
  private static final String VISITOR_MODIFY_NAME = "/visitors/%s/name";

  /**
   * Last star-contact version seen. onPrepareSyncData seeds it from VersionHelper and each
   * successful getStarContactListFromServer overwrites it. It is sent back as the version
   * parameter when a Fav_Contact_Updated push arrives.
   */
  private long starContactVersion;

  /**
   * Plain lists iterated in place by the notify loops, which skip null entries. Adding the same
   * observer twice makes it fire twice, because add does no duplicate check.
   */
  private List<StarContactChangedObserver> starContactChangedObservers = new ArrayList<>();
  private List<StaffChangedObserver> staffChangedObservers = new ArrayList<>();

  /**
   * Receives the logged-in user's own StaffInfo after a Staff_Updated push about that user has
   * been fetched from the server.
   */
  public interface StaffChangedObserver extends ITaskObserver {

    void onChanged(StaffInfo staffInfo);
  }

  /**
   * Fires after the star-contact table has been refreshed from a Fav_Contact_Updated push, or
   * whenever onStarContactChanged is called directly.
   */
  public interface StarContactChangedObserver extends ITaskObserver {

    void onStarContactChanged();
  }

  /**
   * Fixed id whose rows deleteStaff removes from the local tables after every successful staff
   * diff in onPrepareSyncData.
   */
  public final String SUPER_ADMIN_ID = "fGpg5fuCsF2PWCD4uZ8Dzh";
  /**
   * The single pending delayed sync. Each qualifying push cancels the previous runnable before
   * posting a new one, so a burst of pushes collapses into one run. Staff and pendant pushes share
   * this field, so a newer push of either kind replaces a pending run of the other.
   */
  private Runnable userRunnable;
  /**
   * Lazy cache of executive uids, excluding friends. Null means not built yet; it goes back to
   * null on relogin, inactive and logout so the next session rebuilds it.
   */
  private TreeSet<String> executiveIdSet;

  /**
   * Private so that the instance in SingleTonHolder is the only one.
   */
  private UserTask() {
  }

  /**
   * The holder class is initialised on first access, so the instance is built lazily and exactly
   * once. The JVM's class initialisation does the locking.
   */
  public static UserTask getInstance() {
    return SingleTonHolder.sIns;
  }

  /**
   * Holding the instance in a nested class delays its creation until getInstance first touches
   * SingleTonHolder.
   */
  private static class SingleTonHolder {
    private static UserTask sIns = new UserTask();
  }

  /**
   * Registers two hooks once the dispatcher is available: a router that consumes staff-related
   * push messages, and a user info provider that resolves ids for the IM layer. Both read
   * taskDispatcher when they run, not when they are registered.
   */
  @Override
  public void onInit(final Application application, TaskDispatcher dispatcher) {
    super.onInit(application, dispatcher);
    // The router is called for each received message; its boolean result tells IMTask whether this
    // task handled the message.
    IMTask.getInstance().addReceiveMessageWrapperRouter(
        new IMTask.ReceiveMessageWrapperRouter() {
          @Override
          public boolean onReceived(
              final Message message, int left, boolean hasPackage, boolean offline) {
            // Returns true for any UpdateStatusMessage with a known command type and for any
            // ApprovalMessage. Everything else returns false.
            if (message.getContent() instanceof UpdateStatusMessage) {
              UpdateStatusMessage userMessage = (UpdateStatusMessage) message.getContent();
              UpdateStatusMessage.CommandType commandType = userMessage.getCommandType();
              // A message whose command type can't be resolved is left unhandled, so it returns
              // false.
              if (commandType == null) return false;
              switch (commandType) {
                // Refetches stars starting from the last known version and notifies observers when
                // the refresh reports true, which getStarContactListFromServer does on every
                // success. The staff version check below also runs for this command.
                case Fav_Contact_Updated:
                  getStarContactListFromServer(starContactVersion, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                      for (StarContactChangedObserver observer : starContactChangedObservers) {
                        if (observer != null) {
                          observer.onStarContactChanged();
                        }
                      }
                    }
                  });
                  // Version gate shared by the staff commands. If the saved STAFF version is older
                  // than the push's sent time, a diffStaff from that version is scheduled. For
                  // example, dbVersion 1000 with sentTime 2000 schedules a diff, while dbVersion
                  // 2000 does nothing.
                  if (taskDispatcher != null) {
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                        VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new
                            SimpleResultCallback<Long>() {
                              @Override
                              public void onSuccessOnUiThread(final Long dbVersion) {
                                if (dbVersion < message.getSentTime()) {
                                  // Random delay of 0 to 299 whole seconds, turned into
                                  // milliseconds when posting. For example, 42 posts the runnable
                                  // 42,000 ms later.
                                  int time = new Random().nextInt(300);
                                  // Cancels the earlier pending run, so only the latest push
                                  // triggers a sync and the delay restarts.
                                  if (userRunnable != null) {
                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                  }
                                  userRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                      // diffStaff stores the result itself; here only failures are
                                      // logged.
                                      diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                        @Override
                                        public void onSuccess(
                                            List<StaffInfo> staffInfos) {
                                        }

                                        @Override
                                        public void onFail(RceErrorCode e) {
                                          SLog.e("Teams-Log", TAG,
                                              "diffStaff failed errorCode : " + e.getValue());
                                        }
                                      });
                                    }
                                  };
                                  taskDispatcher.getWorkHandler()
                                      .postDelayed(userRunnable, time * 1000);
                                }
                              }
                            });
                  }
                  break;
                // Only an update about the logged-in user triggers a direct refetch. Updates about
                // anyone else rely on the delayed diff scheduled below.
                case Staff_Updated:
                  if (taskDispatcher != null && !TextUtils.isEmpty(userMessage.getId())
                      && userMessage.getId().equals(RongIM.getInstance().getCurrentUserId())) {
                    getStaffInfoFromServer(userMessage.getId(), new SimpleResultCallback<StaffInfo>() {
                      @Override
                      public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // Order: the dispatcher's current user is replaced first, then observers
                        // are told, then group conversations are refreshed in case the portrait
                        // changed.
                        taskDispatcher.updateCurrentUserInfo(staffInfo);
                        for (StaffChangedObserver observer : staffChangedObservers) {
                          if (observer != null) {
                            observer.onChanged(staffInfo);
                          }
                        }
                        GroupTask.getInstance().refreshConversationsIfPortrait(
                            userMessage.getId());
                      }
                    });
                  }
                  // The same delayed diff as for Fav_Contact_Updated, run for every Staff_Updated
                  // push whatever its id.
                  if (taskDispatcher != null) {
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                        VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new
                            SimpleResultCallback<Long>() {
                              @Override
                              public void onSuccessOnUiThread(final Long dbVersion) {
                                if (dbVersion < message.getSentTime()) {
                                  int time = new Random().nextInt(300);
                                  if (userRunnable != null) {
                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                  }
                                  userRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                      UserTask.getInstance().diffStaff(dbVersion, new
                                          Callback<List<StaffInfo>>() {
                                            @Override
                                            public void onSuccess(
                                                List<StaffInfo> staffInfos) {
                                            }

                                            @Override
                                            public void onFail(RceErrorCode e) {
                                              SLog.e("Teams-Log", TAG,
                                                  "diffStaff failed errorCode : " + e.getValue());
                                            }
                                          });
                                    }
                                  };
                                  taskDispatcher.getWorkHandler()
                                      .postDelayed(userRunnable, time * 1000);
                                }
                              }
                            });
                  }
                  break;
                // Department membership changes only trigger the delayed staff diff.
                case Depart_Member_Updated:
                  if (taskDispatcher != null) {
                    // Without a database the push is still reported as handled, but no sync is
                    // scheduled.
                    if (taskDispatcher.getDbHelper() == null) {
                      SLog.e("Teams-Log", TAG, "Depart_Member_Updated db is not init");
                      return true;
                    }
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                        VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new
                            SimpleResultCallback<Long>() {
                              @Override
                              public void onSuccessOnUiThread(final Long dbVersion) {
                                if (dbVersion < message.getSentTime()) {
                                  int time = new Random().nextInt(300);
                                  if (userRunnable != null) {
                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                  }
                                  userRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                      UserTask.getInstance().diffStaff(dbVersion, new
                                          Callback<List<StaffInfo>>() {
                                            @Override
                                            public void onSuccess(
                                                List<StaffInfo> staffInfos) {
                                            }

                                            @Override
                                            public void onFail(RceErrorCode e) {
                                              SLog.e("Teams-Log", TAG,
                                                  "diffStaff failed errorCode : " + e.getValue());
                                            }
                                          });
                                    }
                                  };
                                  taskDispatcher.getWorkHandler()
                                      .postDelayed(userRunnable, time * 1000);
                                }
                              }
                            });
                  }
                  break;
                case APP_SYNC_PERSONAL_PENDANT:
                  // 同步个人挂件
                  if (taskDispatcher != null) {
                    if (taskDispatcher.getDbHelper() == null) {
                      SLog.e("Teams-Log", TAG, "sync personal pendant db is not init");
                      return true;
                    }
                    Log.d(TAG, "挂件更新onReceived: ");
                    // Uses the PENDANT version instead of STAFF, and a much shorter random delay.
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                            VersionHelper.ServiceType.PENDANT, taskDispatcher.getWorkHandler(), new
                                    SimpleResultCallback<Long>() {
                                      @Override
                                      public void onSuccessOnUiThread(final Long dbVersion) {
                                        if (dbVersion < message.getSentTime()) {
                                          // nextInt(5) gives 0 to 4 seconds, so pendant changes
                                          // show up within a few seconds of the push.
                                          int time = new Random().nextInt(5);
                                          Log.d(TAG, "挂件更新onReceived:count： " + time);

                                          if (userRunnable != null) {
                                            taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                          }
                                          userRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                              // requestWearPendantsAllStaffList saves the pendants
                                              // and refreshes the cache itself. The callback here
                                              // adds nothing beyond the default failure handling.
                                              requestWearPendantsAllStaffList(dbVersion,
                                                      new SimpleResultCallback<List<WearPendantStaffBean>>() {
                                                        @Override
                                                        public void onFailOnUiThread(RceErrorCode e) {
                                                          super.onFailOnUiThread(e);
                                                        }

                                                        @Override
                                                        public void onSuccessOnUiThread(List<WearPendantStaffBean> staffInfos) {

                                                        }
                                                      });
                                            }
                                          };
                                          taskDispatcher.getWorkHandler()
                                                  .postDelayed(userRunnable, time * 1000);
                                        }
                                      }
                                    });
                  }
                  break;
                // Both QR code commands are only forwarded on EventBus; nothing is stored.
                case APP_SYNC_PERSONAL_QR_CODE_REFRESH:
                  // 刷新个人二维码
                  EventBus.getDefault().post(new RouterEvent.PersonalQrCodeRefreshEvent());
                  break;
                case APP_SYNC_PERSONAL_QR_CODE_SCAN_RESULT:
                  // 个人二维码扫描结果
                  String content = userMessage.getContent();
                  if (!TextUtils.isEmpty(content)) {
                    // The message content is JSON. If parsing yields null, nothing is posted.
                    QRCodeScanResultInfo resultInfo = GsonUtil.getInstance().fromJson(content, QRCodeScanResultInfo.class);
                    if (resultInfo != null) {
                      EventBus.getDefault().post(new RouterEvent.PersonalQrCodeScanResultEvent(resultInfo));
                    }
                  }
                  break;
                default:
                  break;
              }
              // Any UpdateStatusMessage reaching here, whatever its command, counts as handled.
              return true;
            } else if (message.getContent() instanceof ApprovalMessage) {
              // 处理审批消息
              // 审批跟文件传输助手的逻辑一样，信息来自后台的机器人，通过userId拉取用户信息
              UserBasicInfo userBasicInfo = getRobotUserInfoFromDb(
                  message.getSenderUserId());
              // Fetches the approval sender's info only when t_robot has no row for that id. The
              // server result is saved to t_robot, and no callback is passed.
              if (userBasicInfo == null) {
                getRobotUserInfoFromServer(message.getSenderUserId(), null);
              }
              return true;
            }
            return false;
          }
        });
    // Installed as the IM user info provider. Each lookup goes to the server rather than reading
    // t_staff first.
    RongIM.setUserInfoProvider(new UserDataProvider.UserInfoProvider() {
      @Override
      public void getStaffInfo(String userId, Callback<StaffInfo> callback) {
        // An empty id throws a RuntimeException on the caller's thread instead of failing the
        // callback.
        if (TextUtils.isEmpty(userId)) {
          throw new RuntimeException("userId can't be null");
        }
        // 由于文件传输助手的信息来自后台的机器人，要通过userId拉取用户信息
        if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
          // The file-transfer robot is fetched through the /user endpoint and copied into a
          // StaffInfo with only name, id, type and portrait set. This callback overrides only
          // success, so a failure is not forwarded.
          UserTask.getInstance().getRobotUserInfoFromServer(
              FeatureConfigManager.getInstance().getFileTransferRobotId(),
              new SimpleResultCallback<UserBasicInfo>() {
                @Override
                public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                  StaffInfo staffInfo = new StaffInfo();
                  staffInfo.setName(userBasicInfo.getName());
                  staffInfo.setId(userBasicInfo.getId());
                  staffInfo.setUserType(userBasicInfo.getUserType());
                  staffInfo.setPortraitUrl(userBasicInfo.getPortraitUrl());
                  if (callback != null) {
                    callback.onSuccess(staffInfo);
                  }
                }
              });
        } else {
          // Other ids take the full getStaffInfoFromServer path, including its deleted-user and
          // restricted fallbacks.
          UserTask.getInstance().getStaffInfoFromServer(userId, callback);
        }
      }
    }, true);
  }

  /**
   * Turns on setMessageAttachedUserInfo on the IM client after each login.
   */
  @Override
  public void onLoginSuccess(String token, StaffInfo staffInfo) {
    RongIM.getInstance().setMessageAttachedUserInfo(true);
  }

  /**
   * Runs two independent syncs from the saved versions: the staff diff, only for STAFF users, and
   * the star-contact list. Each reports to handleSyncResult separately, so a STAFF user produces
   * two reports and any other type one. A missing dispatcher or database returns without reporting
   * at all.
   */
  @Override
  public void onPrepareSyncData(final UserType curUserType, final SyncDataResultCallback callback) {
    if (taskDispatcher == null) {
      SLog.e("Teams-Log", TAG, "onPrepareSyncData taskDispatcher is not init", true);
      return;
    }
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "onPrepareSyncData db is not init", true);
      return;
    }
    VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF,
        taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
          @Override
          public void onSuccessOnUiThread(final Long staffVersion) {
            // Non-STAFF users skip the staff diff entirely; only the star-contact sync reports for
            // them.
            if (UserType.STAFF.equals(curUserType)) {
              diffStaff(staffVersion, new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                  // Success is reported with 1L rather than the staff version. diffStaff has
                  // already saved the real staff version.
                  taskDispatcher.handleSyncResult(callback, UserTask.this,
                      1L, RceErrorCode.SUCCESS);
                  // Removes SUPER_ADMIN_ID from every table deleteStaffById clears. It runs on the
                  // work handler after each successful diff, so a diff that brings the id back has
                  // it removed again.
                  deleteStaff(SUPER_ADMIN_ID);
                  EventBus.getDefault().post(
                      new RouterEvent.SyncCompleteEvent(
                          RouterEvent.SyncCompleteEvent.DataType.DATA_STAFF, true));
                  SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_STAFF" + "-onSuccess");
                }

                @Override
                public void onFail(RceErrorCode e) {
                  EventBus.getDefault().post(
                      new RouterEvent.SyncCompleteEvent(
                          RouterEvent.SyncCompleteEvent.DataType.DATA_STAFF, false));
                  // Failure reports the version the diff started from, together with the error.
                  taskDispatcher.handleSyncResult(callback, UserTask.this, staffVersion, e);
                  SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_STAFF" + "-onFail", true);
                }
              });
            }
          }
        });
    // Runs at the same time as the staff branch. Neither waits for the other, and their reports
    // may arrive in either order.
    VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF,
        taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
          @Override
          public void onSuccessOnUiThread(final Long starContactVersion) {
            // Stored on the instance before the request, so a Fav_Contact_Updated push arriving
            // meanwhile diffs from the saved version.
            UserTask.this.starContactVersion = starContactVersion;
            getStarContactListFromServer(UserTask.this.starContactVersion,
                new Callback<Boolean>() {
                  @Override
                  public void onSuccess(Boolean aBoolean) {
                    taskDispatcher.handleSyncResult(callback, UserTask.this,
                        UserTask.this.starContactVersion, RceErrorCode.SUCCESS);
                  }

                  @Override
                  public void onFail(RceErrorCode e) {
                    taskDispatcher.handleSyncResult(callback, UserTask.this,
                        UserTask.this.starContactVersion, e);
                  }
                });
          }
        });
  }

  /**
   * The executive cache belongs to one session, so it is dropped before the base class handles
   * relogin. The next getAllExecutiveIds rebuilds it from the database.
   */
  @Override
  protected void onReLogin(ReLoginType reLoginType) {
    clearExecutiveIds();
    super.onReLogin(reLoginType);
  }

  /**
   * Same reset when the task becomes inactive.
   */
  @Override
  protected void onInactive() {
    clearExecutiveIds();
    super.onInactive();
  }

  /**
   * Same reset on logout, so a new account never sees the previous account's executive set.
   */
  @Override
  protected void onLogout() {
    clearExecutiveIds();
    super.onLogout();
  }

  /**
   * Deletes each listed staff one at a time, each in its own transaction. Null or an empty list
   * does nothing.
   */
  private void deleteStaffs(List<StaffInfo> list) {
    if (list == null || list.size() == 0) return;
    for (StaffInfo staffInfo : list) {
      deleteStaffById(staffInfo.getUserId());
    }
  }

  /**
   * Removes one user id from five tables: the staff row, the star mark, group memberships, the
   * conversation whose cid is that id, and organisation membership. staffIds holds a single id,
   * which is bound to every statement.
   */
  private void deleteStaffById(String staffIds) {
    if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "deleteStaffById taskDispatcher or db is not init", true);
      return;
    }
    if (TextUtils.isEmpty(staffIds)) {
      return;
    }
    String DELETE_STAFF = "DELETE FROM t_staff WHERE uid = ?";
    String DELETE_FAV = "DELETE FROM t_fav_contact WHERE contact_id = ?";
    String DELETE_MEMBER = "DELETE FROM t_group_member WHERE staff_id = ?";
    String DELETE_CONVERSATION = "DELETE FROM t_conversation WHERE cid = ?";
    String DELETE_ORGANIZATION = "DELETE FROM t_organization_member WHERE member_id = ?";

    // Each statement binds the same id at position 1. Adding a table means adding a DELETE with
    // exactly one placeholder.
    String[] SQLs = {
        DELETE_STAFF, DELETE_FAV, DELETE_MEMBER, DELETE_CONVERSATION, DELETE_ORGANIZATION};
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database != null) {
      // One transaction for all five deletes, so a reader never sees the user half removed once it
      // commits.
      database.beginTransaction();
      for (int i = 0; i < SQLs.length; i++) {
        SQLiteStatement getStarContactStatement = database.compileStatement(SQLs[i]);
        getStarContactStatement.bindString(1, staffIds);
        getStarContactStatement.executeUpdateDelete();
        getStarContactStatement.close();
      }
      // Marked successful only after all five have run; endTransaction then commits them together.
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * Async wrapper: skips empty ids and runs deleteStaffById on the work handler.
   */
  private void deleteStaff(final String staffId) {
    if (TextUtils.isEmpty(staffId)) return;
    taskDispatcher.getWorkHandler().post(new Runnable() {
      @Override
      public void run() {
        deleteStaffById(staffId);
      }
    });
  }


    /**
     * Predicate for getStarContactList: return true to keep a contact.
     */
    public interface Filter {
        boolean filter( StaffInfo staffInfo);
    }

    /**
     * Fetches star contacts for a version. On success it saves the version, replaces the local
     * star table with the returned list, and reports true. The callback sees true even when the
     * body is null; in that case nothing is stored.
     */
    public void getStarContactListFromServer(final long version,
                                             final Callback<Boolean> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "getStarContactListFromServer taskDispatcher or db is not init", true);
            return;
        }

        Map<String, String> params = new HashMap<>();
        // Sent as text. The server decides what to return for that version.
        params.put("version", version + "");
        taskDispatcher.getHttpClientHelper().get("/userrelation/starcontacts", params,
                new Callback<InternalFavContactListInfo>() {
                    @Override
                    public void onSuccess(InternalFavContactListInfo resultInfo) {
                        if (resultInfo != null) {
                            // The version from the response goes into both the field and
                            // VersionHelper, so the next sync and the next push both start from
                            // it.
                            starContactVersion = resultInfo.getVersion();
                            // A null list leaves t_fav_contact untouched, while an empty list
                            // clears it (see saveStarContactListToDB).
                            if (resultInfo.getData() != null) {
                                saveStarContactListToDB(resultInfo.getData());
                            }
                            VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                                    VersionHelper.ServiceType.STAR_STAFF, starContactVersion);
                        }

                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (callback != null) {

                            callback.onFail(errorCode);
                        }
                    }
                });
    }

    /**
     * Reads all stars from the database on the work handler and hands the list to the callback
     * there. Without a dispatcher or handler the callback never runs.
     */
    public void getStarContactList(
            final SimpleResultCallback<List<StaffInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactList taskDispatcher is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(null);
                if (callback != null) {

                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Same as the unfiltered form, but passes filter to getStarContactListFromDB, which drops
     * contacts for which it returns false.
     */
    public void getStarContactList(
            final SimpleResultCallback<List<StaffInfo>> callback,
            final Filter filter) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactList taskDispatcher is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(filter);
                if (callback != null) {

                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Answers from t_fav_contact alone: any row for uid means true. A query error is logged and
     * reported as false, and the answer is delivered on the work handler.
     */
    public void isStarContact(final String uid, final BooleanResultCallback callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "isStarContact db is not init");
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                boolean isStar = false;
                Cursor c = null;
                try {
                    // Only the row count matters, so a starred id with no t_staff row still counts
                    // as starred here, unlike in getStarContactFromDB.
                    String sql = "SELECT * FROM t_fav_contact WHERE contact_id = ?;";
                    c = db.rawQuery(sql, new String[]{uid});
                    if (c != null && c.getCount() > 0) {
                        isStar = true;
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in isStarContact", e);
                } finally {
                    if (c != null && !c.isClosed()) {
                        try {
                            c.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in isStarContact", e);
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccess(isStar);
                }
            }
        });
    }

    /**
     * With no dispatcher it returns silently before the argument check. An empty contact throws
     * IllegalArgumentException on the caller's thread.
     */
    public void getStarContact(final String contact,
                               final SimpleResultCallback<StaffInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        if (TextUtils.isEmpty(contact)) {
            throw new IllegalArgumentException("contact : " + contact);
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo result = getStarContactFromDB(contact);
                if (callback != null) {

                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Joins the star mark with t_staff and t_depart. The WHERE is on t_fav_contact, so a starred
     * id with no t_staff row returns null, as does any error or a missing database.
     */
    private StaffInfo getStarContactFromDB(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactFromDB taskDispatcher or db is not init", true);
            return null;
        }

        StaffInfo result = null;
        Cursor cursor = null;
        try {
            cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                    "SELECT t_staff.uid,\n"
                            + "       t_staff.email,\n"
                            + "       t_staff.name,\n"
                            + "       t_staff.mobile,\n"
                            + "       t_staff.tel,\n"
                            + "       t_staff.portrait_url,\n"
                            + "       t_staff.depart_id,\n"
                            + "       t_staff.duty,\n"
                            + "       t_depart.name,\n"
                            + "       t_staff.alias\n"
                            + "FROM t_staff\n"
                            + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                            + "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n"
                            + "WHERE t_fav_contact.contact_id = ? ",

                    new String[]{uid});

            // Column indexes follow the SELECT order, and t_depart.name at index 8 becomes the
            // department name. Reordering the SELECT means renumbering these reads.
            if (cursor != null && cursor.moveToFirst()) {
                result = new StaffInfo();
                result.setId(cursor.getString(0));
                result.setEmail(cursor.getString(1));
                result.setName(cursor.getString(2));
                result.setMobile(cursor.getString(3));
                result.setTel(cursor.getString(4));
                result.setPortraitUrl(cursor.getString(5));
                result.setDepartmentId(cursor.getString(6));
                result.setDuty(cursor.getString(7));
                result.setDepartmentName(cursor.getString(8));
                result.setAlias(cursor.getString(9));
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getStarContactFromDB", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStarContactFromDB", e);
                }
            }
        }
        return result;
    }


    /**
     * Lists starred staff, most recently updated star first. Errors are logged, and whatever rows
     * were read before the error are returned.
     */
    private List<StaffInfo> getStarContactListFromDB(Filter filter) {
        List<StaffInfo> result = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getStarContactListFromDB taskDispatcher or db is not init", true);
            return result;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            // Only staff whose uid appears in t_fav_contact are listed. The ORDER BY on update_dt
            // DESC puts the star changed most recently by the server at the top.
            cursor = db.rawQuery("SELECT t_staff.uid,\n"
                    + "       t_staff.email,\n"
                    + "       t_staff.name,\n"
                    + "       t_staff.mobile,\n"
                    + "       t_staff.tel,\n"
                    + "       t_staff.portrait_url,\n"
                    + "       t_staff.depart_id,\n"
                    + "       t_staff.duty,\n"
                    + "       t_depart.name,\n"
                    + "       t_depart.depart_path, \n"
                    + "       t_staff.alias,\n"
                    + "       t_staff.executive_level,\n"
                    + "       t_staff.user_type\n"
                    + "FROM t_staff\n"
                    + "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n"
                    + "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n"
                    + "WHERE t_staff.uid IN\n"
                    + "    ( SELECT t_fav_contact.contact_id FROM t_fav_contact )\n"
                    + "ORDER BY t_fav_contact.update_dt DESC", new String[]{});

            if (cursor != null) {
                StaffInfo staffInfo = null;
                while (cursor.moveToNext()) {
                    staffInfo = new StaffInfo();
                    staffInfo.setId(cursor.getString(0));
                    staffInfo.setEmail(cursor.getString(1));
                    staffInfo.setName(cursor.getString(2));
                    staffInfo.setMobile(cursor.getString(3));
                    staffInfo.setTel(cursor.getString(4));
                    staffInfo.setPortraitUrl(cursor.getString(5));
                    staffInfo.setDepartmentId(cursor.getString(6));
                    staffInfo.setDuty(cursor.getString(7));
                    staffInfo.setDepartmentName(cursor.getString(8));
                    staffInfo.setDepartPath(cursor.getString(9));
                    staffInfo.setAlias(cursor.getString(10));
                    // executive_level 1 means executive; any other value reads as false.
                    staffInfo.setExecutive(cursor.getInt(11) == 1);
                    // user_type is stored as the enum's int value and mapped back with
                    // UserType.valueOf.
                    staffInfo.setUserType(UserType.valueOf(cursor.getInt(12)));

                    // The filter sees the fully built StaffInfo. A null filter keeps every row.
                    if (filter == null || (filter != null && filter.filter(staffInfo))) {
                        result.add(staffInfo);
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getStarContactListFromDB", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStarContactListFromDB", e);
                }
            }
        }
        return result;
    }

    /**
     * Makes t_fav_contact match the given list, using two transactions: first upsert every entry
     * with its timestamps, then delete ids not in the list. For example, table {a, c} with list
     * [a, b] ends as {a, b}. Only SQLException is caught; it is reported through SentryReportUtil.
     */
    private void saveStarContactListToDB(List<FavContactInfo> list) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveStarContactListToDB taskDispatcher or db is not init",
                    true);
            return;
        }
        try {
            List<String> contacts = new ArrayList<>();
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            // A conflicting contact_id replaces the old row, so create_dt and update_dt follow the
            // server's values.
            SQLiteStatement statement = db.compileStatement(
                    "INSERT OR REPLACE INTO t_fav_contact (contact_id, create_dt, update_dt) VALUES (?, ?, ?)");
            for (FavContactInfo info : list) {
                contacts.add(info.getId());
                statement.clearBindings();
                statement.bindString(1, info.getId());
                statement.bindLong(2, info.getCreate_dt());
                statement.bindLong(3, info.getUpdate_dt());
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();

            // The NOT IN list is built as SQL text, not bound. An empty list turns into a plain
            // delete of every row.
            String sql = "";
            if (contacts.size() > 0) {
                sql = "DELETE FROM t_fav_contact WHERE contact_id NOT IN (";
                for (int i = 0; i < contacts.size(); i++) {
                    // quotes are doubled so the id stays a single SQL string literal
                    String id = String.valueOf(contacts.get(i)).replace("'", "''");
                    // The last id closes the parenthesis; earlier ids are followed by a comma. So
                    // [a, b] gives NOT IN ('a', 'b').
                    if (i == contacts.size() - 1) {
                        sql += "'" + id + "')";
                    } else {
                        sql += "'" + id + "', ";
                    }
                }
            } else {
                sql = "DELETE FROM t_fav_contact";
            }

            // The delete runs in its own transaction after the upserts have committed, so a reader
            // in between may briefly see both old and new stars.
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            // Reported through SentryReportUtil; the exception does not reach the caller.
            SentryReportUtil.getInstance().reportException(e);
        }
    }

    /**
     * Builds the cache on the work handler the first time, then answers from memory. When the
     * cache already exists, or no dispatcher or handler is available, the callback runs at once on
     * the caller's thread with the current value. That value is null if no dispatcher was ever
     * available to build it.
     */
    public void getAllExecutiveIds(final SimpleResultCallback<TreeSet<String>> callback) {
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null && executiveIdSet == null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    getAllExecutiveIdsFromDb();
                    callback.onSuccess(executiveIdSet);
                }
            });
        } else {
            callback.onSuccess(executiveIdSet);
        }
    }

    /**
     * Builds executiveIdSet once per session from t_staff rows with executive_level 1, leaving out
     * anyone in FriendTask's friend list. The set is assigned before the database checks, so a
     * failed build is cached as empty until clearExecutiveIds runs. The work runs on the caller's
     * thread.
     */
    public TreeSet<String> getAllExecutiveIdsFromDb() {
        if (executiveIdSet == null) {
            executiveIdSet = new TreeSet<>();
            if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
                SLog.e("Teams-Log", TAG, "getAllExecutiveIdsFromDb taskDispatcher or db is not init", true);
                return executiveIdSet;
            }
            Cursor cursor = null;
            try {
                cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                        "SELECT uid FROM t_staff WHERE executive_level = 1", null);
                // The friend list is read once per build. contains on it is linear, so the cost
                // grows with friends times executives.
                List<String> allFriendIdList = FriendTask.getInstance().getFriendIdList();
                while (cursor.moveToNext()) {
                    String staffId = cursor.getString(0);
                    if (allFriendIdList != null && allFriendIdList.contains(staffId)) {
                        continue;
                    }
                    executiveIdSet.add(staffId);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "getAllExecutiveIdsFromDb : " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getAllExecutiveIdsFromDb", e);
                    }
                }
            }
        }
        return executiveIdSet;
    }

    /**
     * Drops one id from the cache and returns true only if it was present. Returns false when the
     * cache hasn't been built.
     */
    public boolean refreshExecutiveIds(String removeId) {
        if (executiveIdSet != null) {
            return executiveIdSet.remove(removeId);
        }
        return false;
    }

    /**
     * Empties and nulls the cache, so the next read rebuilds it from the database.
     */
    private void clearExecutiveIds() {
        if (executiveIdSet != null) {
            executiveIdSet.clear();
            executiveIdSet = null;
        }
    }


    /**
     * 数据库相关操作
     */
    public void saveStaffInfoToDb(final StaffInfo staffInfo) {
        // Writes one full t_staff row on the work handler with INSERT OR REPLACE, computing search
        // pinyin where the server didn't send it. If the row belongs to the logged-in user, the
        // dispatcher's current user is updated after the insert. The log line itself runs on the
        // caller's thread.
        SLog.e(
                "Teams-Log",
                TAG,
                "保存用户信息：" + staffInfo.getUserId() + "==" + staffInfo.getExtra());
        // Without a dispatcher or work handler, only an error is logged and nothing is written.
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher
                    .getWorkHandler()
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (taskDispatcher.getDbHelper() != null) {
                                        SQLiteDatabase db =
                                                taskDispatcher.getDbHelper().getWritableDatabase();
                                        if (db == null) return;
                                        // One transaction per row. setTransactionSuccessful is
                                        // reached only if every bind and the insert succeed, so
                                        // any exception rolls the row back when finally ends the
                                        // transaction.
                                        db.beginTransaction();
                                        // 30 columns, bound by position 1 to 30 in the order
                                        // listed. Columns left out of this list take their
                                        // defaults, because REPLACE deletes the old row before
                                        // inserting.
                                        SQLiteStatement statement =
                                                db.compileStatement(
                                                        "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name, state, executive_level,duty_pinyin_initial,duty_pinyin_full, int_p1, int_p2, vchar_p3, extra,staff_no,job_tag,job_tag_pinyin_initial,job_tag_pinyin_full) "
                                                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?)");
                                        try {
                                            statement.bindString(1, staffInfo.getUserId());
                                            statement.bindString(2, staffInfo.getEmail());
                                            statement.bindString(3, staffInfo.getName());
                                            statement.bindString(4, staffInfo.getMobile());
                                            statement.bindString(5, staffInfo.getTel());
                                            // Local file URIs are never stored. A local or empty
                                            // portrait is written as an empty string, so only
                                            // remote URLs persist.
                                            if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())
                                                    && !FileUtils.isValidateLocalUri(
                                                            Uri.parse(staffInfo.getPortraitUrl())))
                                                statement.bindString(
                                                        6, staffInfo.getPortraitUrl());
                                            else statement.bindString(6, "");
                                            // A null or local big portrait is stored as an empty
                                            // string; an empty one passes through as empty anyway.
                                            if (staffInfo.getPortraitBigUrl() != null
                                                    && !FileUtils.isValidateLocalUri(
                                                            Uri.parse(
                                                                    staffInfo.getPortraitBigUrl())))
                                                statement.bindString(
                                                        7, staffInfo.getPortraitBigUrl());
                                            else statement.bindString(7, "");
                                            // A missing department is stored as 0.
                                            statement.bindString(
                                                    8,
                                                    TextUtils.isEmpty(staffInfo.getDepartmentId())
                                                            ? "0"
                                                            : staffInfo.getDepartmentId());
                                            // company_id and duty are bound only when non-null;
                                            // otherwise those positions stay NULL.
                                            if (staffInfo.getCompanyId() != null)
                                                statement.bindString(9, staffInfo.getCompanyId());
                                            if (staffInfo.getDuty() != null)
                                                statement.bindString(10, staffInfo.getDuty());

                                            statement.bindLong(11, staffInfo.getVersion());

                                            // Server-supplied pinyin keywords win; otherwise they
                                            // are computed from the name with SearchUtils.
                                            statement.bindString(
                                                    12,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getName_keyword_initial())
                                                            ? SearchUtils.initialSearchableString(
                                                                    staffInfo.getName())
                                                            : staffInfo
                                                                    .getName_keyword_initial());
                                            statement.bindString(
                                                    13,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getName_keyword_full())
                                                            ? SearchUtils.fullSearchableString(
                                                                    staffInfo.getName())
                                                            : staffInfo.getName_keyword_full());
                                            // Alias pinyin is always recomputed from getAlias();
                                            // the alias itself is not among the inserted columns.
                                            statement.bindString(
                                                    14,
                                                    SearchUtils.initialSearchableString(
                                                            staffInfo.getAlias()));
                                            statement.bindString(
                                                    15,
                                                    SearchUtils.fullSearchableString(
                                                            staffInfo.getAlias()));
                                            statement.bindString(
                                                    16,
                                                    TextUtils.isEmpty(staffInfo.getSupervisorId())
                                                            ? ""
                                                            : staffInfo.getSupervisorId());
                                            // The enum's int value is stored, and readers map it
                                            // back with UserType.valueOf.
                                            statement.bindLong(
                                                    17, staffInfo.getUserType().getValue());
                                            statement.bindString(
                                                    18,
                                                    !TextUtils.isEmpty(
                                                                    staffInfo.getSupervisorName())
                                                            ? staffInfo.getSupervisorName()
                                                            : "");
                                            statement.bindLong(19, staffInfo.getState().getValue());
                                            statement.bindLong(
                                                    20, staffInfo.isExecutive() ? 1 : 0);
                                            statement.bindString(
                                                    21,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getDuty_keyword_initial())
                                                            ? SearchUtils.initialSearchableString(
                                                                    staffInfo.getDuty())
                                                            : staffInfo
                                                                    .getDuty_keyword_initial());
                                            statement.bindString(
                                                    22,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getDuty_keyword_full())
                                                            ? SearchUtils.fullSearchableString(
                                                                    staffInfo.getDuty())
                                                            : staffInfo.getDuty_keyword_full());

                                            statement.bindLong(23, staffInfo.getExtra1());

                                            statement.bindLong(24, staffInfo.getExtra2());

                                            statement.bindString(25, staffInfo.getExtra3());

                                            statement.bindString(26, staffInfo.getExtra());

                                            // staff_no is bound only when non-empty, so an empty
                                            // number is stored as NULL.
                                            if (!TextUtils.isEmpty(staffInfo.getStaffNo())) {
                                                statement.bindString(27, staffInfo.getStaffNo());
                                            }

                                            // 职务数据
                                            statement.bindString(28, staffInfo.getJob_tag());
                                            // 获取职务拼音
                                            List<String> jobTags = staffInfo.getJob_tags();
                                            // Collects search strings per tag name. The name is
                                            // the part after the first ';' of a status;name entry,
                                            // so entries 1;Dev and 2;QA add the pinyin of Dev,
                                            // then of QA, with no separator between them.
                                            StringBuffer initials = new StringBuffer();
                                            StringBuffer fulls = new StringBuffer();
                                            for (String jobTag : jobTags) {
                                                initials.append(
                                                        SearchUtils.initialSearchableString(
                                                                jobTag.split(";")[1]));
                                                fulls.append(
                                                        SearchUtils.fullSearchableString(
                                                                jobTag.split(";")[1]));
                                            }
                                            // Same preference as for the name: server keywords
                                            // first, then the computed initials of the tag names.
                                            statement.bindString(
                                                    29,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getJob_tag_keyword_initial())
                                                            ? initials.toString()
                                                            : staffInfo
                                                                    .getJob_tag_keyword_initial());

                                            statement.bindString(
                                                    30,
                                                    TextUtils.isEmpty(
                                                                    staffInfo
                                                                            .getJob_tag_keyword_full())
                                                            ? fulls.toString()
                                                            : staffInfo.getJob_tag_keyword_full());

                                            statement.executeInsert();
                                            db.setTransactionSuccessful();
                                            // Runs only after the insert has succeeded: the
                                            // logged-in user's cached info then follows the new
                                            // row.
                                            if (TextUtils.equals(
                                                    CacheTask.getInstance().getUserId(),
                                                    staffInfo.getUserId())) {
                                                // 更新了当前登录用户
                                                taskDispatcher.updateCurrentUserInfo(staffInfo);
                                            }
                                        } catch (Exception e) {
                                            SLog.e("Teams-Log", TAG, e.toString());
                                        } finally {
                                            statement.close();
                                            db.endTransaction();
                                        }
                                    }
                                }
                            });
        } else SLog.e("Teams-Log", TAG, "saveStaffInfoToDb taskDispatcher or db is not init", true);
    }

    /**
     * Updates only the two portrait columns and the version of one row, synchronously on the
     * caller's thread. Local or empty URLs are stored as empty strings.
     */
    private void updateStaffPortraitToLocal(
            String uid, String portrait_url, String portrait_big_url, Long version) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET portrait_url = ?, portrait_big_url = ?, version = ? "
                                    + " where uid = ? ");
            if (!TextUtils.isEmpty(portrait_url)
                    && !FileUtils.isValidateLocalUri(Uri.parse(portrait_url))) {
                statement.bindString(1, portrait_url);
            } else {
                statement.bindString(1, "");
            }
            if (!TextUtils.isEmpty(portrait_big_url)
                    && !FileUtils.isValidateLocalUri(Uri.parse(portrait_big_url))) {
                statement.bindString(2, portrait_big_url);
            } else {
                statement.bindString(2, "");
            }
            // A version of 0 falls back to db.getVersion(); any other value is written as given.
            if (version != 0) statement.bindLong(3, version);
            else statement.bindLong(3, db.getVersion());
            statement.bindString(4, uid);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffPortrait taskDispatcher or db is not init",
                    true);
    }

    /**
     * Rewrites a user's job tag and its two pinyin columns on the caller's thread. An empty
     * job_tag returns without writing, so existing tags are kept.
     */
    private void updateJobTagToDB(String user_id, String job_tag) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (TextUtils.isEmpty(job_tag)) return;
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET job_tag = ? , job_tag_pinyin_initial = ? , job_tag_pinyin_full = ?"
                                    + " where uid = ? ");

            statement.bindString(1, job_tag);
            // 获取职务拼音
            List<String> jobTags = getJob_tags(job_tag);
            // getJob_tags keeps at most the count written before ;;; and each kept entry
            // contributes the pinyin of its part after the first ';'. For example, 2;;;1;Dev;;2;QA
            // yields the names Dev and QA.
            StringBuffer initials = new StringBuffer();
            StringBuffer fulls = new StringBuffer();
            for (String jobTag : jobTags) {
                initials.append(SearchUtils.initialSearchableString(jobTag.split(";")[1]));
                fulls.append(SearchUtils.fullSearchableString(jobTag.split(";")[1]));
            }

            statement.bindString(2, initials.toString());
            statement.bindString(3, fulls.toString());
            statement.bindString(4, user_id);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateJobTagToDB taskDispatcher or db is not init",
                    true);
    }

    /** 批量更新数据库 */
    private void updateJobTagBatchToDB(Map<String, String> jobTagMap) {
        // Same update as updateJobTagToDB for many users in one transaction, except that empty
        // strings are written too, clearing those users' tags. Each user's StaffInfo in the memory
        // cache, if present, gets the new job_tag without a change notification.
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (jobTagMap == null) return;
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET job_tag = ? , job_tag_pinyin_initial = ? , job_tag_pinyin_full = ?"
                                    + " where uid = ? ");

            Set<String> keys = jobTagMap.keySet();
            for (String uid : keys) {
                String jobTag = jobTagMap.get(uid);
                // clearBindings resets the reused statement before each user's values are bound.
                statement.clearBindings();
                statement.bindString(1, jobTag);
                // 获取职务拼音
                List<String> jobTags = getJob_tags(jobTag);
                StringBuffer initials = new StringBuffer();
                StringBuffer fulls = new StringBuffer();
                for (String jobTag2 : jobTags) {
                    initials.append(SearchUtils.initialSearchableString(jobTag2.split(";")[1]));
                    fulls.append(SearchUtils.fullSearchableString(jobTag2.split(";")[1]));
                }

                statement.bindString(2, initials.toString());
                statement.bindString(3, fulls.toString());
                statement.bindString(4, uid);
                statement.executeUpdateDelete();

                // 更新缓存
                StaffInfo staffInfo =
                        UserDataCacheManager.getInstance().getStaffInfoOnlyCache(uid, false);
                // Only users already in the memory cache are touched; others pick up the new tag
                // from the database on their next load.
                if (staffInfo != null) {
                    staffInfo.setJob_tag(jobTag);
                    UserDataCacheManager.getInstance().refreshStaffInfoCacheNotNotify(staffInfo);
                }
            }

            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateJobTagToDB taskDispatcher or db is not init",
                    true);
    }

    /**
     * Writes the server's new company_id and version for one row, synchronously. It is called
     * after the PUT has succeeded.
     */
    private void updateStaffCompanyId(String uid, String company_id, int version) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "UPDATE t_staff SET company_id = ?, version = ? " + " where uid = ? ");
            statement.bindString(1, company_id);
            statement.bindLong(2, version);
            statement.bindString(3, uid);
            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffCompanyId taskDispatcher or db is not init",
                    true);
    }

    /**
     * 将人员挂件列表保存到本地数据库
     *
     * @param items 人员挂件列表
     */
    public void saveAllStaffPendantUrl(List<WearPendantStaffBean> items) {
        // Upserts one t_staff_pendant row per bean in a single transaction. A bean with no item or
        // no image URL stores an empty pendant, which clears any previous one. Beans without an
        // mdmCode are skipped, and null or empty input only logs an error.
        if (taskDispatcher != null
                && taskDispatcher.getDbHelper() != null
                && items != null
                && !items.isEmpty()) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;
            db.beginTransaction();
            SQLiteStatement statement =
                    db.compileStatement(
                            "INSERT OR REPLACE INTO t_staff_pendant(uid, pendant_url)"
                                    + "VALUES (?, ?)");
            for (WearPendantStaffBean bean : items) {
                if (bean != null) {
                    String staffId = bean.getMdmCode();
                    WearPendantStaffChildBean pendant = bean.getItem();
                    if (!TextUtils.isEmpty(staffId)) {
                        if (pendant == null || TextUtils.isEmpty(pendant.getImgUrl())) {
                            statement.clearBindings();
                            statement.bindString(1, staffId);
                            statement.bindString(2, "");
                            statement.executeInsert();
                        } else {
                            statement.clearBindings();
                            statement.bindString(1, staffId);
                            statement.bindString(2, pendant.getImgUrl());
                            statement.executeInsert();
                        }
                    }
                }
            }
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "saveAllStaffPendantUrl taskDispatcher or db is not init",
                    true);
    }

    /**
     * Reads one user's pendant URL. Returns an empty string when the dispatcher, database or uid
     * is missing, when no row exists, or on a query error.
     */
    public String getStaffPendantUrl(String uid) {
        if (taskDispatcher == null
                || taskDispatcher.getDbHelper() == null
                || TextUtils.isEmpty(uid)) {
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "getStaffPendantUrl taskDispatcher or db is not init",
                    true);
            return "";
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return "";
        }

        Cursor cursor = null;
        String pendantUrl = "";

        try {
            // 执行查询
            cursor =
                    db.rawQuery(
                            "SELECT pendant_url FROM t_staff_pendant WHERE uid = ?",
                            new String[] {uid});

            if (cursor != null && cursor.moveToFirst()) {
                // 获取列索引
                int columnIndex = cursor.getColumnIndex("pendant_url");
                // 读取值
                pendantUrl = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // 处理异常
            SLog.e("Teams-Log", TAG, "Error in getStaffPendantUrl", e);
        } finally {
            // 关闭游标
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffPendantUrl", e);
                }
            }
        }

        return pendantUrl;
    }

    /**
     * 更新员工相关信息
     *
     * @param uid 员工id
     * @param tabName 表名
     * @param pendantUrl 挂件图片地址
     * @param portraitUrl 头像地址
     */
    public void updateStaffPendantUrl(
            String uid, String tabName, String pendantUrl, String portraitUrl) {
        // Dispatches on tabName: t_staff_pendant upserts the pendant, t_staff updates portrait_url
        // only when portraitUrl is non-empty, and any other name does nothing. tabName reaches the
        // SQL text only after it has matched the literal t_staff.
        if (taskDispatcher != null
                && taskDispatcher.getDbHelper() != null
                && !TextUtils.isEmpty(uid)
                && !TextUtils.isEmpty(tabName)) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return;

            // The pendant branch writes pendantUrl as given and ignores portraitUrl.
            if ("t_staff_pendant".equals(tabName)) {
                updatePendant(uid, pendantUrl, db);
            } else if ("t_staff".equals(tabName)) {
                String sql = "";
                if (!TextUtils.isEmpty(portraitUrl)) {
                    sql = "UPDATE " + tabName + " SET portrait_url = ?  where uid = ? ";
                }
                if (!TextUtils.isEmpty(sql)) {
                    try {
                        db.beginTransaction();
                        SQLiteStatement statement = db.compileStatement(sql);
                        statement.bindString(1, portraitUrl);
                        statement.bindString(2, uid);
                        statement.executeUpdateDelete();
                        statement.close();

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        } else
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "updateStaffPendantUrl taskDispatcher or db is not init",
                    true);
    }

    /**
     * 更新数据库中，对应人员的挂件地址
     *
     * @param uid 员工id
     * @param url 挂件图片地址
     * @param db 数据库
     */
    private void updatePendant(String uid, String url, SQLiteDatabase db) {
        // A single upsert in its own transaction. An exception is printed, and the transaction
        // then ends without being marked successful.
        try {
            db.beginTransaction();

            SQLiteStatement statement =
                    db.compileStatement(
                            "INSERT OR REPLACE INTO t_staff_pendant(uid, pendant_url)"
                                    + "VALUES (?, ?)");
            statement.clearBindings();
            statement.bindString(1, uid);
            statement.bindString(2, url);
            statement.executeInsert();

            statement.close();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /** 获取通讯录UserInfo */
    public StaffInfo getStaffInfoFromDB(String userId) {
        // Synchronous lookup on the caller's thread: t_staff first, then t_deleted_user. Rows from
        // t_deleted_user carry only id, name, portraits and the DELETED state. A null id, no row
        // or no database gives null.
        if (userId == null) {
            return null;
        }
        List<String> strings = new ArrayList<>(1);
        strings.add(userId);
        List<StaffInfo> staffInfos = getStaffInfoListFromDB(strings);
        if (staffInfos == null || staffInfos.isEmpty()) {
            // Reached only when t_staff has no row for the id.
            StaffInfo item = getDeletedStaffInfoFromDb(userId);
            if (item != null) {
                staffInfos = new ArrayList<>();
                staffInfos.add(item);
            }
        }
        if (staffInfos == null || staffInfos.isEmpty()) {
            return null;
        } else {
            return staffInfos.get(0);
        }
    }

    /**
     * Resolves ids locally on the work handler and fetches only the missing ones through the batch
     * endpoint, appending them after the local rows. Found ids are removed from staffIds itself,
     * so the caller's list is changed. Null or empty input, or no dispatcher, answers at once with
     * an empty list.
     */
    public void getStaffInfoList(
            final List<String> staffIds, final Callback<List<StaffInfo>> callback) {
        if (taskDispatcher != null
                && taskDispatcher.getWorkHandler() != null
                && staffIds != null
                && !staffIds.isEmpty()) {
            taskDispatcher
                    .getWorkHandler()
                    .post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    final List<StaffInfo> staffInfos = getStaffInfoListFromDB(staffIds);
                                    // A count check, not a per-id check. For example, [a, a, b]
                                    // with rows a and b gives 2 < 3; removing a and b leaves [a],
                                    // which is fetched again and appended.
                                    if (staffInfos.size() < staffIds.size()) {
                                        // 缺人员信息
                                        for (StaffInfo item : staffInfos) {
                                            // remove drops the first matching occurrence, one per
                                            // row found.
                                            staffIds.remove(item.getUserId());
                                        }
                                        // 从服务器获取
                                        getBatchStaffInfoFromServer(
                                                staffIds,
                                                new Callback<List<StaffInfo>>() {
                                                    @Override
                                                    public void onSuccess(List<StaffInfo> result) {
                                                        // Server rows follow the local ones, so the result
                                                        // is not in the order of staffIds.
                                                        staffInfos.addAll(result);
                                                        if (callback != null)
                                                            callback.onSuccess(staffInfos);
                                                    }

                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        if (callback != null)
                                                            callback.onFail(errorCode);
                                                    }
                                                });
                                    } else {
                                        if (callback != null) callback.onSuccess(staffInfos);
                                    }
                                }
                            });
        } else if (callback != null) callback.onSuccess(new ArrayList<StaffInfo>());
    }

    /*
     * Looks up staff and robot user info by id and phone number,
     * from the local database with a fallback to the server.
     */


    public void getStaffInfo(final String id, final SimpleResultCallback<StaffInfo> callback) {
        // Reads the database on the caller's thread and answers from it when the record looks
        // complete. A robot needs a name and a portrait; anyone else also needs a non-empty extra.
        // Otherwise it asks the server, and a null server result becomes STAFF_NOT_FOUND.
        StaffInfo staffInfoFromDB = getStaffInfoFromDB(id);
        if (staffInfoFromDB != null) {
            // The small portrait is preferred, with the big one as fallback. This choice is used
            // only for the completeness check; the returned object is not changed.
            String portraitUrl;
            if (!TextUtils.isEmpty(staffInfoFromDB.getPortraitUrl())) {
                portraitUrl = staffInfoFromDB.getPortraitUrl();
            } else {
                portraitUrl = staffInfoFromDB.getPortraitBigUrl();
            }
            // 机器人只需要名称和头像
            if (staffInfoFromDB.getUserType() == UserType.ROBOT && !TextUtils.isEmpty(staffInfoFromDB.getName())
                    && !TextUtils.isEmpty(portraitUrl)) {
                // Debug trace of a database hit, carrying the id and name.
                DebugUtils.getInstance()
                        .dot("\u4ece\u6570\u636e\u5e93\u67e5\u8be2\uff1auserId===" + staffInfoFromDB.getUserId()
                        + ";userName===" + staffInfoFromDB.getName());
                if (callback != null) {
                    callback.onSuccess(staffInfoFromDB);
                }
                return;
            }
            // Non-robot records without extra always go to the server, even when name and portrait
            // are present.
            if (!TextUtils.isEmpty(staffInfoFromDB.getName()) && !TextUtils.isEmpty(staffInfoFromDB.getExtra())
                    && !TextUtils.isEmpty(portraitUrl)) {
                DebugUtils.getInstance()
                        .dot("\u4ece\u6570\u636e\u5e93\u67e5\u8be2\uff1auserId===" + staffInfoFromDB.getUserId()
                        + ";userName===" + staffInfoFromDB.getName());
                if (callback != null) {
                    callback.onSuccess(staffInfoFromDB);
                }
                return;
            }
        }
        // Server path: getStaffInfoFromServer also saves the record and refreshes the IM cache
        // before this callback runs.
        getStaffInfoFromServer(id, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (staffInfo != null && callback != null) {
                    callback.onSuccess(staffInfo);
                    return;
                }
                SLog.e("Teams-Log", UserTask.this.TAG, "'" + id + "' STAFF_NOT_FOUND");
                if (callback != null) {
                    callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // Failures are forwarded through the caller's onFailOnUiThread, after which the
                // default handling runs.
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    /**
     * Looks up t_robot on the work handler, with the server as fallback; the server result is also
     * saved to t_robot. Nothing is called back when there is no dispatcher or handler.
     */
    public void getRobotUserInfo(String id, SimpleResultCallback<UserBasicInfo> callback) {
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                UserBasicInfo userBasicInfo = getRobotUserInfoFromDb(id);
                if (userBasicInfo != null) {
                    if (callback != null) {
                        callback.onSuccess(userBasicInfo);
                    }
                    return;
                }
                getRobotUserInfoFromServer(id, new SimpleResultCallback<UserBasicInfo>() {
                    @Override
                    public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                        if (callback != null) {
                            callback.onSuccess(userBasicInfo);
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        super.onFailOnUiThread(errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });

            });
        }
    }

    /**
     * Fetches /user/{id}, saves a non-null result in t_robot, then forwards it. A null result is
     * also forwarded as success.
     */
    public void getRobotUserInfoFromServer(String id, SimpleResultCallback<UserBasicInfo> callback) {
        getUserBaseInfo(id, new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                if (userBasicInfo != null) {
                    saveRobotInfoToDB(userBasicInfo);
                }
                if (callback != null) {
                    callback.onSuccess(userBasicInfo);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }

    /**
     * Plain GET of the basic user record. Without a dispatcher or HTTP helper the callback never
     * runs.
     */
    public void getUserBaseInfo(String id, SimpleResultCallback<UserBasicInfo> callback) {
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            String url = String.format("/user/%s", id);
            taskDispatcher.getHttpClientHelper().get(url, new Callback<UserBasicInfo>() {
                @Override
                public void onSuccess(UserBasicInfo userBasicInfo) {
                    // The response object is also printed to standard output.
                    System.out.println("UserBasicInfo==========" + userBasicInfo);
                    if (callback != null) {
                        callback.onSuccess(userBasicInfo);
                    }

                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Reads one t_robot row by uid on the caller's thread. Returns null when there is no row, on
     * an error, or without a database.
     */
    public UserBasicInfo getRobotUserInfoFromDb(String robotId) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            Cursor cursor = null;
            UserBasicInfo userBasicInfo = null;
            try {
                String sql = "SELECT * FROM t_robot WHERE uid = ?";
                cursor = db.rawQuery(sql, new String[]{robotId});
                if (cursor != null && cursor.moveToFirst()) {
                    userBasicInfo = new UserBasicInfo();
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String portraitUrl = cursor.getString(cursor.getColumnIndex("portrait_url"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    UserType userType = UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type")));
                    userBasicInfo.setId(uid);
                    userBasicInfo.setPortraitUrl(portraitUrl);
                    userBasicInfo.setName(name);
                    userBasicInfo.setUserType(userType);
                    // Sex is set to -1 for every robot read here.
                    userBasicInfo.setSex(-1);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "Error in getRobotInfoFromDb", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getRobotInfoFromDb", e);
                    }
                }
            }
            return userBasicInfo;
        }
        SLog.e("Teams-Log", TAG, "getRobotUserInfoFromDb db is not init");
        return null;
    }

    /**
     * 根据手机号从本地查询用户详情
     */
    public void getStaffInfoByPhoneNumber(String phoneNumber, SimpleResultCallback<StaffInfo> callback) {
        // Finds the first local staff whose mobile or tel equals phoneNumber, on the work handler.
        // With no match the callback is not called at all; with no dispatcher it fails with
        // TASK_DISPATCHER_NULL.
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                List<String> phoneNumberList = new ArrayList<>();
                phoneNumberList.add(phoneNumber);
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (staffInfoList != null && staffInfoList.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfoList.get(0));
                    }
                }

            });
        } else {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
        }
    }

    /**
     * Batch form. When a dispatcher exists, the list, possibly empty, always reaches onSuccess.
     */
    public void getStaffInfoListByPhoneNumber(List<String> phoneNumberList, SimpleResultCallback<List<StaffInfo>> callback) {
        if (taskDispatcher != null && taskDispatcher.getWorkHandler() != null) {
            taskDispatcher.getWorkHandler().post(() -> {
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (callback != null) {
                    callback.onSuccess(staffInfoList);
                }
            });
        } else {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
        }
    }

    /**
     * Matches each number against both mobile and tel and returns rows in the order of the input
     * numbers. Numbers are inlined into the IN lists with quotes doubled; only the ORDER BY values
     * are bound.
     */
    private List<StaffInfo> getStaffInfoListByPhoneNumber(List<String> phoneNumberList) {
        List<StaffInfo> list = new ArrayList<>();
        if (phoneNumberList != null && !phoneNumberList.isEmpty() && taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            // 拼接到 SQL 中的号码需转义单引号
            String phoneNumberStr = "(";
            // Builds a list like ('n1','n2'); the same list is built again below for tel.
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    phoneNumberStr += ",";
                }
                phoneNumberStr += "'" + String.valueOf(phoneNumberList.get(i)).replace("'", "''") + "'";
            }
            phoneNumberStr += ")";
            // SQL 查询语句
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.executive_level\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                    "WHERE t_staff.mobile IN " + phoneNumberStr;
            sql += " OR t_staff.tel IN ";
            String telStr = "(";
            for (int i = 0; i < phoneNumberList.size(); i++) {
                if (i > 0) {
                    telStr += ",";
                }
                telStr += "'" + String.valueOf(phoneNumberList.get(i)).replace("'", "''") + "'";
            }
            telStr += ")";
            sql += telStr;
            // ORDER BY CASE gives each row the position of the first number it matches. Inputs [p,
            // q] give args [p, p, q, q] and WHEN … THEN 1, WHEN … THEN 2, so p's staff come first.
            sql += " ORDER BY CASE \n";
            // Two bound values per number, one for mobile and one for tel, in the order the WHEN
            // clauses use them.
            String[] orderArgs = new String[phoneNumberList.size() * 2];
            for (int i = 0; i < phoneNumberList.size(); i++) {
                orderArgs[2 * i] = orderArgs[2 * i + 1] = String.valueOf(phoneNumberList.get(i));
                sql += "WHEN t_staff.mobile = ? OR t_staff.tel = ? THEN " + (i + 1) + "\n";
            }
            sql += "END";
            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            if (db != null) {
                Cursor cursor = null;
                try {
                    // The IN lists are inlined in the SQL text; only the ORDER BY numbers are bound.
                    cursor = db.rawQuery(sql, orderArgs);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Each column is read only if the cursor has it, so dropping a column
                            // from the SELECT leaves that field unset instead of throwing.
                            StaffInfo staffInfo = new StaffInfo();
                            // 用户ID
                            if (cursor.getColumnIndex("uid") != -1) {
                                staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                            }
                            // 用户邮箱
                            if (cursor.getColumnIndex("email") != -1) {
                                staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            }
                            // 用户姓名
                            if (cursor.getColumnIndex("name") != -1) {
                                staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            }
                            // 用户手机号
                            if (cursor.getColumnIndex("mobile") != -1) {
                                staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                            }
                            // 用户座机
                            if (cursor.getColumnIndex("tel") != -1) {
                                staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                            }
                            // 用户头像
                            if (cursor.getColumnIndex("portrait_url") != -1) {
                                staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            }
                            // 用户大头像
                            if (cursor.getColumnIndex("portrait_big_url") != -1) {
                                staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            }
                            //部门ID
                            if (cursor.getColumnIndex("depart_id") != -1) {
                                staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                            }
                            //部门管理者ID
                            if (cursor.getColumnIndex("manager_id") != -1) {
                                staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                            }
                            //部门名称
                            if (cursor.getColumnIndex("depart_name") != -1) {
                                staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                            }
                            // 用户职务
                            if (cursor.getColumnIndex("duty") != -1) {
                                staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                            }
                            // 版本号
                            if (cursor.getColumnIndex("version") != -1) {
                                staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            }
                            // 用户类型
                            if (cursor.getColumnIndex("user_type") != -1) {
                                staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                            }
                            // 用户部门路径
                            if (cursor.getColumnIndex("depart_path") != -1) {
                                staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                            }
                            if (cursor.getColumnIndex("alias") != -1) {
                                staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                            }
                            if (cursor.getColumnIndex("supervisor_id") != -1) {
                                staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                            }
                            if (cursor.getColumnIndex("supervisor_name") != -1) {
                                staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                            }
                            if (cursor.getColumnIndex("executive_level") != -1) {
                                staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                            }
                            list.add(staffInfo);
                        }
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in getStaffListByPhoneNumberList", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffListByPhoneNumberList", e);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 获取已经删除的staff信息
     */
    private void getDeletedStaffInfo(String staffId, Callback<StaffInfo> callback) {
        // Resolves a user missing from t_staff. It checks t_deleted_user first and reports a hit
        // with the DELETED state. Otherwise it asks the batch endpoint for this id; the matching
        // entry gets a default avatar if it has no portrait, is pushed into the IM cache and is
        // saved to t_deleted_user. If the server returns no matching entry, the callback is never
        // called.
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * FROM t_deleted_user where uid = ? ", new String[]{staffId});
                StaffInfo staffInfo = new StaffInfo();
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String portraitUrl = cursor.getString(cursor.getColumnIndex("portrait_url"));
                    String portraitBigUrl = cursor.getString(cursor.getColumnIndex("portrait_big_url"));
                    staffInfo.setId(staffId);
                    staffInfo.setName(name);
                    staffInfo.setPortraitUrl(portraitUrl);
                    staffInfo.setPortraitBigUrl(portraitBigUrl);
                    staffInfo.setState(StaffInfo.StaffState.DELETED);
                    if (callback != null) {
                        callback.onSuccess(staffInfo);
                    }
                } else {
                    // The batch body maps ids to a one-element list.
                    HashMap<String, List<String>> params = new HashMap<>();
                    List<String> ids = new ArrayList<>();
                    ids.add(staffId);
                    params.put("ids", ids);
                    if (taskDispatcher.getHttpClientHelper() != null) {
                        taskDispatcher.getHttpClientHelper().post("/staffs/batch", params, new Callback<InternalStaffList>() {
                            @Override
                            public void onSuccess(InternalStaffList internalStaffList) {
                                if (internalStaffList != null && internalStaffList.getStaffInfoList() != null) {
                                    for (StaffInfo staffInfo : internalStaffList.getStaffInfoList()) {
                                        if (staffInfo != null && staffId.equals(staffInfo.getUserId())) {
                                            // A default avatar is generated only when both the
                                            // small and big portraits are empty, and it is written
                                            // into both.
                                            if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                                String portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                                Uri uri = Uri.parse(portraitUri);
                                                staffInfo.setPortraitUrl(uri.toString());
                                                staffInfo.setPortraitBigUrl(uri.toString());
                                            }
                                            refreshCacheUserInfo(staffInfo);
                                            // Saved after the cache refresh, so a later local
                                            // lookup finds this user without the server. The
                                            // entry's state is passed on as received.
                                            saveDeletedStaff(staffInfo);
                                            if (callback != null) {
                                                callback.onSuccess(staffInfo);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {
                                if (callback != null) {
                                    callback.onFail(errorCode);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "Error in getDeletedStaffInfo", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error closing cursor in getDeletedStaffInfo", e);
                    }
                }
            }
        } else {
            SLog.e("Teams-Log", TAG, "getDeletedStaffInfo taskDispatcher or db is not init", true);
        }
    }


    /**
     * Synchronous read of t_deleted_user. Returns null for a null id, no row, no database or an
     * error.
     */
    public StaffInfo getDeletedStaffInfoFromDb(final String staffId) {
 
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (staffId == null) {
                return null;
            } else {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                if (db == null) {
                    return null;
                } else {
                    Cursor cursor = null;
                    StaffInfo staffInfo = null;
 
                    try {
                        cursor = db.rawQuery("SELECT * FROM t_deleted_user where uid = ? ", new String[]{staffId});
                        if (cursor != null && cursor.moveToFirst()) {
                            staffInfo = new StaffInfo();
                            staffInfo.setId(staffId);
                            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            staffInfo.setState(StaffInfo.StaffState.DELETED);
                        }
                    } catch (Exception e) {
                        SLog.e("Teams-Log", TAG, "Error in getDeletedStaffInfoSync", e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                SLog.e("Teams-Log", TAG, "Error closing cursor in getDeletedStaffInfoSync", e);
                            }
                        }

                    }

                    return staffInfo;
                }
            }
        } else {
            SLog.e("Teams-Log", TAG, "getDeletedStaffInfoFromDb taskDispatcher or db is not init", true);
            return null;
        }
    }

    /**
     * Sends mdmCode as a query parameter to the pendant list endpoint. Without a dispatcher the
     * callback fails with TASK_DISPATCHER_NULL.
     */
    public void getStaffPendantList(final String mdmCode, final SimpleResultCallback<PendantsListBean> callback) {
        if (taskDispatcher != null && taskDispatcher.getHttpClientHelper() != null) {
            Map<String, String> params = new HashMap<>();
            params.put("mdmCode", mdmCode);
            taskDispatcher.getHttpClientHelper().get("/rce-app/avatarAccessory/app/list", params, new SimpleResultCallback<PendantsListBean>() {
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    super.onFailOnUiThread(errorCode);
                }

                public void onSuccessOnUiThread(PendantsListBean bean) {
                    // The result is not passed on to the caller.
                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffPendantList taskDispatcher  is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }

        }
    }

    /**
     * Fetch without a version parameter.
     */
    public void getStaffInfoFromServer(String staffId, Callback<StaffInfo> callback) {
        this.getStaffInfoFromServer(staffId, null, callback);
    }

    /**
     * Fetches /staffs/{id}, optionally with a version map as query parameters. An empty id returns
     * without calling back.
     */
    private void getStaffInfoFromServer(final String userId, Map<String, String> version, final Callback<StaffInfo> callback) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            String target = String.format("/staffs/%s", userId);
            this.taskDispatcher.getHttpClientHelper().get(target, version, new Callback<StaffInfo>() {
                public void onFail(RceErrorCode errorCode) {
                    // Errors branch by code: STAFF_NOT_FOUND goes to the deleted-user path,
                    // NOT_PERMITTED to the batch endpoint, and any other error straight to the
                    // callback.
                    if (errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
                        UserTask.this.getDeletedStaffInfo(userId, callback);
                    } else if (errorCode.equals(RceErrorCode.NOT_PERMITTED)) {
                        UserTask.this.getStaffInfoAsRestricted(userId, callback);
                    } else if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }

                public void onSuccess(final StaffInfo staffInfo) {
                    // Staff and visitors first load their job tags. Whether that request succeeds
                    // or not, the profile is then saved, given a default avatar if it has none,
                    // pushed to the IM cache and returned.
                    if (staffInfo != null && (staffInfo.getUserType() == UserType.STAFF || staffInfo.getUserType() == UserType.VISITOR)) {
                        UserTask.this.requestUserJobTagList(userId, new SimpleResultCallback<JobTagListRepo>() {
                            public void onSuccessOnUiThread(JobTagListRepo result) {
                                // Converts the tag response to the limit;;;status;name form stored
                                // in job_tag.
                                String tagData = UserTask.this.handleJobTagRepoToString(userId, result);
                                staffInfo.setJob_tag(tagData);
                                UserTask.this.saveStaffInfoToDb(staffInfo);
                                if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                    String portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                    staffInfo.setPortraitUrl(portrait);
                                    staffInfo.setPortraitBigUrl(portrait);
                                }

                                UserTask.this.refreshCacheUserInfo(staffInfo);
                                if (callback != null) {
                                    callback.onSuccess(staffInfo);
                                }

                            }

                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                UserTask.this.saveStaffInfoToDb(staffInfo);
                                if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                    String portrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                                    staffInfo.setPortraitUrl(portrait);
                                    staffInfo.setPortraitBigUrl(portrait);
                                }

                                UserTask.this.refreshCacheUserInfo(staffInfo);
                                if (callback != null) {
                                    callback.onSuccess(staffInfo);
                                }

                            }
                        });
                    } else if (staffInfo != null && (staffInfo.getUserType() == UserType.ROBOT || staffInfo.getUserType() == UserType.APPLICATION)) {
                        // Robots and applications skip the tag request. A null staff, or any other
                        // user type, reaches no callback.
                        UserTask.this.saveStaffInfoToDb(staffInfo);
                        if (TextUtils.isEmpty(staffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                            String defaultPortrait = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                            staffInfo.setPortraitUrl(defaultPortrait);
                            staffInfo.setPortraitBigUrl(defaultPortrait);
                        }

                        UserTask.this.refreshCacheUserInfo(staffInfo);
                        if (callback != null) {
                            callback.onSuccess(staffInfo);
                        }

                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfoFromServer taskDispatcher  is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }

        }
    }

    /**
     * Bulk t_staff read on the caller's thread, returning rows in the order of userIds. Ids with
     * no row are simply absent, and a duplicated id returns one row. Null, empty or no-database
     * input returns an empty list.
     */
    public List<StaffInfo> getStaffInfoListFromDB(List<String> userIds) {
        List<StaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            if (userIds != null && !userIds.isEmpty()) {
                  String query = "SELECT t_staff.uid,\n       t_staff.email,\n       t_staff.name,\n       t_staff.mobile,\n       t_staff.tel,\n       t_staff.portrait_url,\n       t_staff.portrait_big_url,\n       t_staff.depart_id,\n       t_staff.company_id,\n       t_staff.duty,\n       t_staff.version,\n       t_staff.user_type,\n       t_depart.depart_path,\n       t_depart.manager_id, \n       t_depart.name AS depart_name,\n       t_staff.alias,\n       t_staff.supervisor_id,\n       t_staff.supervisor_name,\n       t_staff.int_p1,\n       t_staff.int_p2,\n       t_staff.vchar_p3,\n       t_staff.executive_level,\n       t_staff.extra,\n       t_staff.staff_no,\n       t_staff.job_tag \nFROM t_staff\nLEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\nLEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \nWHERE t_staff.uid IN ";
                String uids = "(";

                // One ? per id, e.g. (?,?,?) for three ids.
                for(int i = 0; i < userIds.size(); ++i) {
                    if (i > 0) {
                        uids = uids + ",";
                    }

                    uids = uids + "?";
                }

                uids = uids + ")";
                String sortOrder = " ORDER BY CASE t_staff.uid \n";

                // CASE t_staff.uid WHEN ? THEN 1 … maps each uid to its input position, so [x, y]
                // sorts x before y whatever the table order.
                for(int i = 0; i < userIds.size(); ++i) {
                    sortOrder = sortOrder + "WHEN ? THEN " + (i + 1) + "\n";
                }

                sortOrder = sortOrder + "END";
                query = query + uids + sortOrder;

                // The ids are bound once for the IN list and once for the ORDER BY cases.
                int size = userIds.size();
                // Ids [x, y] give args [x, y, x, y]: the first half fills the IN list and the
                // second half the CASE.
                String[] args = new String[size * 2];
                for(int i = 0; i < size; ++i) {
                    args[i] = userIds.get(i);
                    args[i + size] = userIds.get(i);
                }

                SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
                if (db == null) {
                    return staffInfoList;
                }

                Cursor cursor = null;

                try {
                    cursor = db.rawQuery(query, args);
                    if (cursor != null) {
                        while(cursor.moveToNext()) {
                            StaffInfo staffInfo = new StaffInfo();
                            staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                            staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                            staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                            staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                            staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                            staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
                            staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                            staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                            staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                            staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                            staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                            staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                            staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                            staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                            staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                            staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                            staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                            staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                            staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                            staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                            staffInfo.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
                            staffInfo.setJob_tag(cursor.getString(cursor.getColumnIndex("job_tag")));
                            staffInfoList.add(staffInfo);
                        }
                    }
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error in getStaffListFromDB", e);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            SLog.e("Teams-Log", TAG, "Error closing cursor in getStaffListFromDB", e);
                        }
                    }

                }
            }

            return staffInfoList;
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfoList taskDispatcher or db is not init", true);
            return staffInfoList;
        }
    }


    /**
     * Stars the user on the server first. Only after success is a local row inserted, and the
     * callback is told before that insert. Requires an initialised dispatcher.
     */
    public void addStarContact(String userId, final BooleanResultCallback callback) {
        final String targetUserId = userId;
        Map<String, String> params = new HashMap<>();
        // ids carries a single id as a plain string.
        params.put("ids", userId);
        this.taskDispatcher.getHttpClientHelper().post("/userrelation/starcontacts", params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                UserTask.this.addStarContactToDB(targetUserId);
            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * PUTs the new name only. The local copy is changed separately by updateCurrentVisitorName.
     * Requires an initialised dispatcher.
     */
    public void visitorModifyName(String id, String name, final BooleanResultCallback callback) {
        String target = String.format("/visitors/%s/name", id);
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * Renames the logged-in user locally. It sets the name on the dispatcher's current StaffInfo,
     * calls generateDefaultAvatar with it, stores it as the current user, and then upserts the
     * t_staff row on the caller's thread.
     */
    public void updateCurrentVisitorName(String name) {
        StaffInfo staffInfo = this.taskDispatcher.getCurrentUserInfo();
        staffInfo.setName(name);
        DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        this.taskDispatcher.updateCurrentUserInfo(staffInfo);
        this.updateStaffInfo(staffInfo);
    }

    /**
     * INSERT OR IGNORE leaves an existing row untouched. A new row is inserted without create_dt
     * or update_dt values.
     */
    private void addStarContactToDB(String starContactID) {
        if (this.taskDispatcher != null && this.taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }

            SQLiteStatement statement = db.compileStatement("INSERT OR IGNORE INTO t_fav_contact (contact_id) VALUES (?)");
            statement.bindString(1, starContactID);
            statement.executeInsert();
            statement.close();
        } else {
            SLog.e("Teams-Log", TAG, "addStarContactToDB taskDispatcher or db is not init", true);
        }

    }

    /**
     * Deletes the local star row on the caller's thread, outside any transaction.
     */
    private void removeStarContactFromDb(String starContactID) {
        if (this.taskDispatcher != null && this.taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = this.taskDispatcher.getDbHelper().getWritableDatabase();
            SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_fav_contact where contact_id = ?");
            sqLiteStatement.bindString(1, starContactID);
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.close();
        } else {
            SLog.e("Teams-Log", TAG, "removeStarContactFromDb taskDispatcher or db is not init", true);
        }

    }

    /**
     * Sends a DELETE to the server. After success it runs the callback, then removes the local
     * row, in that order.
     */
    public void deleteStarContact(String userId, final BooleanResultCallback callback) {
        final String targetUserId = userId;
        String target = String.format("/userrelation/starcontacts/%s", userId);
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            this.taskDispatcher.getHttpClientHelper().delete(target, new Callback<GsonBaseInfo>() {
                public void onSuccess(GsonBaseInfo resultInfo) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }

                    UserTask.this.removeStarContactFromDb(targetUserId);
                }

                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "deleteStarContact taskDispatcher or httpClientHelper is not init", true);
        }
    }

    /**
     * Two-phase lookup on the work handler. localDataCallback gets what the database has; then the
     * server is asked with that record's version, and serverDataCallback gets the result. When
     * neither table has the user, the deleted-user path's server batch result takes the local
     * role.
     */
    public void getStaffInfo(final String staffId, final SimpleResultCallback<StaffInfo> localDataCallback, final SimpleResultCallback<StaffInfo> serverDataCallback) {
        if (this.taskDispatcher != null && this.taskDispatcher.getWorkHandler() != null) {
            this.taskDispatcher.getWorkHandler().post(new Runnable() {
                public void run() {
                    StaffInfo staffInfo = UserTask.this.getStaffInfoFromDB(staffId);
                    // getStaffInfoFromDB has already checked t_deleted_user, so this branch
                    // normally ends at the batch endpoint.
                    if (staffInfo == null) {
                        UserTask.this.getDeletedStaffInfo(staffId, new Callback<StaffInfo>() {
                            public void onSuccess(StaffInfo staffInfo) {
                                if (localDataCallback != null) {
                                    localDataCallback.onSuccess(staffInfo);
                                }

                                HashMap<String, String> params = new HashMap<>();
                                // The local version is sent as a query parameter.
                                params.put("version", staffInfo.getVersion() + "");
                                UserTask.this.getStaffInfoFromServer(staffId, params, serverDataCallback);
                            }

                            // If the deleted-user path also fails, the server phase is not run.
                            public void onFail(RceErrorCode errorCode) {
                                if (localDataCallback != null) {
                                    localDataCallback.onFail(errorCode);
                                }
                            }
                        });
                    } else {
                        if (localDataCallback != null) {
                            localDataCallback.onSuccess(staffInfo);
                        }

                        HashMap<String, String> params = new HashMap<>();
                        params.put("version", staffInfo.getVersion() + "");
                        UserTask.this.getStaffInfoFromServer(staffId, params, serverDataCallback);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "getStaffInfo taskDispatcher or workHandler  is not init", true);
        }
    }

    /**
     * PUTs an alias for userId and reports the result; the database and caches are not touched
     * here. Requires an initialised dispatcher.
     */
    public void updateStaffAlias(final String userId, final String alias, final BooleanResultCallback callback) {
        String target = String.format("/userrelation/alias/%s", userId);
        Map<String, String> params = new HashMap<>();
        params.put("alias", alias);
        this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<GsonBaseInfo>() {
            public void onSuccess(GsonBaseInfo resultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                List<StaffAliasInfo> staffAliasInfoList = new ArrayList<>();
                StaffAliasInfo aliasInfo = new StaffAliasInfo();
                aliasInfo.setId(userId);
                aliasInfo.setAlias(alias);
                staffAliasInfoList.add(aliasInfo);
            }

            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }

            }
        });
    }

    /**
     * After the server accepts the new portraits, the callback runs, and then the row is updated
     * locally with the version the server returned.
     */
    public void updateStaffPortrait(final String staffId, final String portraitUrl, final String portraitBigUrl, final BooleanResultCallback callback) {
        if (this.taskDispatcher != null && this.taskDispatcher.getHttpClientHelper() != null) {
            String target = String.format("/staffs/%s/portrait", staffId);
            Map<String, String> params = new HashMap<>();
            params.put("portrait_url", portraitUrl);
            params.put("portrait_big_url", portraitBigUrl);
            this.taskDispatcher.getHttpClientHelper().put(target, params, new Callback<InternalUpdateResultInfo>() {
                public void onSuccess(InternalUpdateResultInfo resultInfo) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }

                    // The returned int version is widened to long. A 0 here makes the local update
                    // use db.getVersion() instead.
                    UserTask.this.updateStaffPortraitToLocal(staffId, portraitUrl, portraitBigUrl, (long)resultInfo.getVersion());
                }

                public void onFail(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }

                }
            });
        } else {
            SLog.e("Teams-Log", TAG, "updateStaffPortrait taskDispatcher or httpClientHelper is not init", true);
        }
    }


    /**
     * 更新用户所属公司
     */
    public void updateStaffCompanyId(final String staffId,
                                     final String companyId,
                                     final BooleanResultCallback callback) {
        // PUTs company_id to /staffs/{id}. On success it updates the row with the server version,
        // sets the company on the logged-in user's cached StaffInfo whatever staffId was, and
        // posts StaffCompanyUpdateEvent. Requires a dispatcher.
        String interfaceUrl = String.format("/staffs/%s", staffId);
        Map<String, String> properties = new HashMap<>();
        properties.put("company_id", companyId);
        taskDispatcher.getHttpClientHelper().put(interfaceUrl, properties, new Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(final InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                updateStaffCompanyId(staffId, companyId, updateResultInfo.getVersion());
                // The cached own StaffInfo is changed and then handed back to the dispatcher as
                // the current user.
                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                myStaffInfo.setCompanyId(companyId);
                taskDispatcher.updateCurrentUserInfo(myStaffInfo);
                EventBus.getDefault().post(new RouterEvent.StaffCompanyUpdateEvent());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取全部用户的总数
     */
    public void searchALLStaff(final String keyword,
                               final Callback callback) {
        // Counts matches over the whole visible directory on the work handler and passes the int
        // to onSuccess. There is no paging and no scope.
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "searchALLStaff taskDispatcher or workHandler is not init", true);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int total = searchAllStaffFromDb(keyword, null, null, null, null);
                callback.onSuccess(total);
            }
        });
    }

    /**
     * Counting form of the list search. It uses the same keyword columns apart from the job tag
     * ones, with the same department, group, id and visibility filters. Returns 0 for any missing
     * input or error.
     */
    private int searchAllStaffFromDb(String keyword,
                                     final String departId,
                                     final String groupId,
                                     final List<String> ids,
                                     final SearchFilter filter) {
        int count = 0;
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or db is not init", true);
            return count;
        }
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        // Escaped for LIKE by DbHelper.sqliteEscape. An escape result that is empty stops the
        // count.
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return count;
        }
        StringBuilder sqlBuilder;
        // The length after escaping decides whether phone numbers are searched.
        int length = keyword.length();
        if (TextUtils.isEmpty(groupId)) {
            // Each ? in this text is a marker, not a bind parameter: it is replaced by the keyword
            // below. The keyword li turns '%?%' into '%li%' and '%$?%' into '%$li%'.
            sqlBuilder = new StringBuilder("SELECT count(*) FROM t_staff" +
                    " LEFT JOIN t_depart ON depart_id = t_depart.uid" +
                    " WHERE " +
                    //按关键字匹配
                    "( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.staff_no LIKE '?' ESCAPE '/'");
        } else {
            sqlBuilder = new StringBuilder("SELECT " +
                    " count(*) " +
                    "FROM t_staff" +
                    " LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid" +
                    " LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id" +
                    " WHERE " +
                    "( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_group_member.galias LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.staff_no LIKE '?' ESCAPE '/'");
        }
        // Four or more characters also search mobile and tel as substrings.
        if (length >= 4) {
            sqlBuilder.append(" OR t_staff.mobile LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.tel LIKE '%?%' ESCAPE '/'");
        }
        // email and staff_no use LIKE without wildcards, so they match only the whole value, under
        // LIKE's case rules.
        sqlBuilder.append(" OR t_staff.email LIKE '?' ESCAPE '/'")
                // 结束按关键字匹配
                .append(") ");
        // Department scope covers staff in any department whose depart_path contains departId, so
        // sub-departments are included.
        if (!TextUtils.isEmpty(departId)) {
            sqlBuilder.append("AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%")
                    .append(departId.replace("'", "''"))
                    .append("%' )");
        }
        if (!TextUtils.isEmpty(groupId)) {
            sqlBuilder.append("AND t_group_member.group_id = '").append(groupId.replace("'", "''")).append("'");
        }
        // Quoted id list with quotes doubled: [a, b] gives AND t_staff.uid IN ('a', 'b' ).
        if (ids != null && ids.size() > 0) {
            StringBuilder idsSql = new StringBuilder(" AND t_staff.uid IN (");
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                String quotedId = id == null ? null : id.replace("'", "''");
                if (i != ids.size() - 1) {
                    idsSql.append("'").append(quotedId).append("', ");
                } else {
                    idsSql.append("'").append(quotedId).append("' ");
                }
            }
            idsSql.append(" )");
            sqlBuilder.append(idsSql.toString());
        }

        // Visibility applies only when there is no scope. Internal users see user_type 0 plus
        // type-1 users who are friends; visitors see only friends. With no cached own info, no
        // filter is added.
        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (ids == null || ids.size() == 0)) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null) {
                if (!UserType.VISITOR.equals(staffInfo.getUserType())) {
                    sqlBuilder.append("AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))");
                } else {
                    sqlBuilder
                            .append("AND t_staff.uid IN (SELECT uid FROM t_friends)");
                }
            }
        }
        // 用转义后的关键字替换所有占位符 ?
        String sql = sqlBuilder.toString().replace("?", keyword);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            // count(*) returns exactly one row; the long is narrowed to int.
            if (cursor != null && cursor.moveToPosition(0)) {
                count = (int) cursor.getLong(0);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getTotalCountFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getTotalCountFromDb", e);
                }
            }
        }
        return count;
    }

    /**
     * 搜索全部联系人
     *
     * @param keyword  搜索关键字
     */
    public void searchStaff(final String keyword,
                            final int pageSize,
                            final int pageOffset,
                            final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Paged search of the whole visible directory. pageSize and pageOffset go straight into
        // LIMIT and OFFSET.
        searchStaffFromDb(keyword, null, null, null, callback, null, pageSize, pageOffset);
    }

    public void searchStaff(final String keyword,
                            final int pageSize,
                            final int pageOffset,
                            final SimpleResultCallback<List<SearchStaffInfo>> callback,
                            SearchFilter filter) {
        // Same, with filter applied to each row after it is read, so a page can hold fewer than
        // pageSize entries.
        searchStaffFromDb(keyword, null, null, null, callback, filter, pageSize, pageOffset);
    }

    /**
     * 在指定用户中搜索
     */
    public void searchStaffInList(final String keyword,
                                  List<String> ids,
                                  final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // An empty id list is an argument error. The -1 values turn paging off.
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, null, ids, callback, null, -1, -1);
    }

    /**
     * 在部门(包括子部门)中搜索用户
     */
    public void searchStaffFromDepartment(final String keyword,
                                          final String departId,
                                          final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // A department is required. The search covers that department and its sub-departments
        // through depart_path.
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, null, callback, null, -1, -1);
    }

    /**
     * 在部门(包括子部门)及指定userId列表中搜索用户
     */
    public void searchStaffFromDepartmentAndInList(final String keyword,
                                                   final String departId,
                                                   List<String> ids,
                                                   final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Both a department and a non-empty id list are required; results must satisfy both
        // conditions.
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        if (ids == null || ids.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, ids, callback, null, -1, -1);
    }

    /**
     * 搜索群组成员
     *
     * @param keyword  搜索关键字
     * @param groupId  群组Id
     * @param callback 搜索回调
     */
    public void searchStaffFromGroup(String keyword,
                                     String groupId,
                                     SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Both a group and a keyword are required. The group search also matches the group
        // nickname.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, null, groupId, null, callback, null, -1, -1);
    }

    private void searchStaffFromDb(final String keyword,
                                   final String departId,
                                   final String groupId,
                                   final List<String> ids,
                                   final SimpleResultCallback<List<SearchStaffInfo>> callback,
                                   final SearchFilter filter,
                                   final int pageSize,
                                   final int pageOffset) {
        // An empty keyword fails the callback. With no callback the method continues, but the
        // posted runnable does nothing without one.
        if (TextUtils.isEmpty(keyword)) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb keyword is empty", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
                return;
            }
        }
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or workHandler is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // The query runs on the work handler, and onSuccess is called there.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffFromDb(keyword, departId, groupId, ids, filter, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Lists duties that match the keyword, one entry per duty, paged, on the work handler.
     * Requires a dispatcher.
     */
    public void searchPosition(final String keyword,
                               final int pageSize,
                               final int pageOffset,
                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchPositionFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });

    }

    /**
     * Server-side duty search. An empty keyword fails as an argument error, and a missing
     * dispatcher fails with TASK_DISPATCHER_NULL.
     */
    public void searchPositionFromServer(final String keyword,
                                         final int pageSize,
                                         final int pageOffset,
                                         final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionFromServer taskDispatcher or httpclientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // The body is JSON holding a one-element keywords list.
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> strings = new ArrayList<>();
        strings.add(keyword);
        searchKeywordBody.setKeywords(strings);
        String json = (new Gson()).toJson(searchKeywordBody);
        taskDispatcher.getHttpClientHelper().post("/misc/duty/search", json,
                new HttpClientHelper.ResultCallback<List<SearchPositionRepo>>() {
                    @Override
                    public void onSuccess(List<SearchPositionRepo> searchPositionRepos) {
                        List<SearchStaffInfo> searchStaffInfoList;
                        if (searchPositionRepos == null || searchPositionRepos.isEmpty()) {
                            searchStaffInfoList = new ArrayList<>();
                        } else {
                            searchStaffInfoList = convertSearchPositionInfoFromSearchKeywordRepo(searchPositionRepos);
                        }
                        if (callback != null) {
                            callback.onSuccess(searchStaffInfoList);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchPositionRepo> rawResult) {
                        SLog.d("Teams-Log", TAG, "errorCode = " + errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                }
        );
    }

    /**
     * The end index is stored one past range.getEnd(), so a range 2..3 becomes start 2, end 4.
     * When no range is found, the match fields keep their defaults.
     */
    private List<SearchStaffInfo> convertSearchPositionInfoFromSearchKeywordRepo(List<SearchPositionRepo> searchPositionRepos) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        for (SearchPositionRepo searchPositionRepo : searchPositionRepos) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setName(searchPositionRepo.getName());
            searchStaffInfo.setCount(searchPositionRepo.getCount());

            SearchUtils.Range range = SearchUtils.rangeOfKeyword(
                    searchPositionRepo.getName(), searchPositionRepo.getKeyword());
            if (range != null) {
                searchStaffInfo.setNameMatchStart(range.getStart());
                searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
            }
            searchStaffInfoList.add(searchStaffInfo);
        }
        return searchStaffInfoList;
    }

    /**
     * Number of distinct matching duties, computed on the work handler and passed to onSuccess as
     * an int. Requires a dispatcher.
     */
    public void searchPositionTotalCount(final String keyword,
                                         final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int total = searchTotalPositionFromDb(keyword);
                callback.onSuccess(total);
            }
        });
    }

    /**
     * Duty search shaped as SearchPositionInfo entries, on the work handler. An empty keyword with
     * a callback is an argument error.
     */
    public void searchPositionInfosFromDb(final String keyword,
                                          final int pageSize,
                                          final int pageOffset,
                                          final SimpleResultCallback<List<SearchPositionInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchPositionInfo> list = searchPositionInfosFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Lists the staff holding a duty, from the server. The duty name is URL-encoded into the query
     * string, so spaces and reserved characters survive.
     */
    public void searchStaffByPositionFromServer(final String duty,
                                                final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffByPositionFromServer taskDispatcher or httpclientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // Uri.encode percent-encodes the duty. A null body gives an empty list.
        taskDispatcher.getHttpClientHelper().get("/staffs?duty_name=" + Uri.encode(duty), new Callback<SearchStaffByPositionRepo>() {
            @Override
            public void onSuccess(SearchStaffByPositionRepo searchStaffByPositionRepo) {
                List<SearchStaffInfo> searchStaffInfoList;
                if (searchStaffByPositionRepo == null) {
                    searchStaffInfoList = new ArrayList<>();
                } else {
                    searchStaffInfoList = convertSearchStaffByPositionRepos(searchStaffByPositionRepo);
                }
                callback.onSuccess(searchStaffInfoList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Wraps each SearchStaffInfo into its own SearchPositionInfo, using its name as the position
     * and its count as the staff count, and marks where originKeyword falls in that name.
     */
    public List<SearchPositionInfo> convertSearchPositionInfoByStaffInfoList
            (final String originKeyword, List<SearchStaffInfo> searchStaffInfoList) {
        List<SearchPositionInfo> searchPositionInfoList = new ArrayList<>();
        for (SearchStaffInfo searchStaffInfo : searchStaffInfoList) {
            SearchPositionInfo searchPositionInfo = new SearchPositionInfo();
            searchPositionInfo.setStaffCount(searchStaffInfo.getCount());
            searchPositionInfo.setPosition(searchStaffInfo.getName());
            searchPositionInfo.addSearchStaffInfos(searchStaffInfo);

            SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchStaffInfo.getName(), originKeyword);
            if (range != null) {
                searchPositionInfo.setPositionMatchStart(range.getStart());
                searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
            }
            searchPositionInfoList.add(searchPositionInfo);
        }
        return searchPositionInfoList;
    }

    /**
     * Maps each returned staff, reading executive 1 as true, and copies its organisation path. A
     * staff with no path gets an empty list, never null.
     */
    private List<SearchStaffInfo> convertSearchStaffByPositionRepos(SearchStaffByPositionRepo searchStaffByPositionRepo) {
        List<SearchStaffInfo> searchPositionInfoList = new ArrayList<>();
        List<SearchStaffByPositionRepo.DataBean> beans = searchStaffByPositionRepo.getData();
        for (SearchStaffByPositionRepo.DataBean searchStaffByPositionBean : beans) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(searchStaffByPositionBean.getId());
            searchStaffInfo.setName(searchStaffByPositionBean.getName());
            searchStaffInfo.setPortraitUrl(searchStaffByPositionBean.getPortraitUrl());
            searchStaffInfo.setExecutive(searchStaffByPositionBean.getExecutive() == 1);

            List<SearchStaffByPositionRepo.DataBean.OrgPathBean> orgPathBeans = searchStaffByPositionBean.getOrgPath();
            List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
            if (orgPathBeans != null && !orgPathBeans.isEmpty()) {
                for (SearchStaffByPositionRepo.DataBean.OrgPathBean orgPathBean : orgPathBeans) {
                    OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                    organizationPathInfo.setId(orgPathBean.getId());
                    organizationPathInfo.setName(orgPathBean.getName());
                    organizationPathInfoList.add(organizationPathInfo);
                }
            }
            searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
            searchPositionInfoList.add(searchStaffInfo);
        }
        return searchPositionInfoList;
    }

    /**
     * Exact duty lookup on the work handler, sorted by name pinyin. An empty duty with a callback
     * is an argument error.
     */
    public void searchStaffInDuty(final String duty,
                                  final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(duty) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> list = searchStaffInPositionFromDb(duty);
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Counts matching staff grouped by duty, so each duty counts once: three staff sharing one
     * duty add 1.
     */
    private int searchTotalPositionFromDb(String keyword) {
        int count = 0;
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchTotalPositionFromDb taskDispatcher or db is not init", true);
            return count;
        }
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        keyword = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyword)) {
            return count;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return count;
        }
        StringBuilder sqlBuilder;
        // The subquery's GROUP BY collapses each duty to one row, and the outer count(*) counts
        // those rows.
        sqlBuilder = new StringBuilder("SELECT count(*) From (" +
                "SELECT * " +
                " FROM t_staff" +
                " WHERE " +
                "(" +
                "t_staff.duty LIKE '%?%' ESCAPE '/'" +
                " OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/'" +
                " OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty )");
        // 用转义后的关键字替换所有占位符 ?
        String sql = sqlBuilder.toString().replace("?", keyword);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToPosition(0)) {
                count = (int) cursor.getLong(0);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getTotalPositionCountFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getTotalPositionCountFromDb", e);
                }
            }
        }
        return count;
    }



    /**
     * Row filter for staff searches: return true to keep.
     */
    public interface SearchFilter {
        boolean filter(SearchStaffInfo staff);
    }

    /**
     * Returns one row per matching duty. count(uid) is the number of staff with that duty, while
     * uid, name and the other plain columns come from a single row of the group chosen by SQLite.
     * Rows are sorted by the duty's full pinyin with '|' removed, then by uid.
     */
    private List<SearchStaffInfo> searchPositionFromDb(String searchKeyword, final int limit, final int offset) {
        List<SearchStaffInfo> searchPositionInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionFromDb taskDispatcher or db is not init", true);
            return searchPositionInfoList;
        }
        if (TextUtils.isEmpty(searchKeyword)) {
            return searchPositionInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(searchKeyword);
        if (TextUtils.isEmpty(escapeString)) {
            return searchPositionInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchPositionInfoList;
        }
        // limit and offset are spliced in as numbers; the callers pass their page values straight
        // through.
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid), " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE (t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC " +
                "Limit " + limit + " Offset " + offset;

        // Each ? marker becomes the escaped keyword, as in the staff searches.
        sql = sql.replace("?", escapeString);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SearchStaffInfo searchPositionInfo = new SearchStaffInfo();
                    searchPositionInfo.setId(cursor.getString(0));
                    searchPositionInfo.setName(cursor.getString(1));
                    searchPositionInfo.setAlias(cursor.getString(2));
                    searchPositionInfo.setPortraitUrl(cursor.getString(3));
                    String duty = cursor.getString(4);
                    searchPositionInfo.setPosition(duty);
                    int dutyCount = cursor.getInt(5);
                    searchPositionInfo.setCount(dutyCount);
                    searchPositionInfo.setExecutive(cursor.getInt(6) == 1);
                    searchPositionInfo.setPhoneNumber(cursor.getString(8));
                    // Name and alias highlights are zeroed. Only the position highlight is
                    // computed, using the unescaped keyword.
                    searchPositionInfo.setNameMatchStart(0);
                    searchPositionInfo.setNameMatchEnd(0);
                    searchPositionInfo.setAliasMatchStart(0);
                    searchPositionInfo.setAliasMatchEnd(0);
                    if (duty != null) {
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, searchKeyword);
                        if (range != null) {
                            searchPositionInfo.setPositionMatchStart(range.getStart());
                            searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
                        }
                    }
                    searchPositionInfoList.add(searchPositionInfo);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchPositionFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchPositionFromDb", e);
                }
            }
        }
        return searchPositionInfoList;
    }

    /**
     * Same query as searchPositionFromDb, shaped as SearchPositionInfo entries, where consecutive
     * rows with the same duty share one entry. Because the query groups by duty, each duty arrives
     * once, so each entry holds one staff and the group's count.
     */
    private List<SearchPositionInfo> searchPositionInfosFromDb(String searchKeyword, final int limit, final int offset) {
        List<SearchPositionInfo> searchPositionInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchPositionInfosFromDb taskDispatcher or db is not init", true);
            return searchPositionInfoList;
        }
        if (TextUtils.isEmpty(searchKeyword)) {
            return searchPositionInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(searchKeyword);
        if (TextUtils.isEmpty(escapeString)) {
            return searchPositionInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchPositionInfoList;
        }
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid), " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE (t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') " +
                "GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC " +
                "Limit " + limit + " Offset " + offset;

        sql = sql.replace("?", escapeString);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            String lastDuty = "";
            SearchPositionInfo searchPositionInfo = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String duty = cursor.getString(4);
                    // A new entry starts on the first row or when the duty changes. A null duty
                    // never equals lastDuty, so it always starts a new entry.
                    if (searchPositionInfo == null || !lastDuty.equals(duty)) {
                        lastDuty = duty;
                        searchPositionInfo = new SearchPositionInfo();
                        searchPositionInfo.setPosition(duty);
                        if (duty != null) {
                            SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, searchKeyword);
                            if (range != null) {
                                searchPositionInfo.setPositionMatchStart(range.getStart());
                                searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
                            }
                        }
                        searchPositionInfoList.add(searchPositionInfo);
                    }
                    SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                    searchStaffInfo.setId(cursor.getString(0));
                    searchStaffInfo.setName(cursor.getString(1));
                    searchStaffInfo.setAlias(cursor.getString(2));
                    searchStaffInfo.setPortraitUrl(cursor.getString(3));
                    searchStaffInfo.setPosition(duty);
                    searchStaffInfo.setExecutive(cursor.getInt(6) == 1);
                    searchStaffInfo.setPhoneNumber(cursor.getString(8));
                    searchStaffInfo.setNameMatchStart(0);
                    searchStaffInfo.setNameMatchEnd(0);
                    searchStaffInfo.setAliasMatchStart(0);
                    searchStaffInfo.setAliasMatchEnd(0);
                    searchPositionInfo.addSearchStaffInfos(searchStaffInfo);
                    // Set on every row; with one row per duty, it is that duty's count.
                    searchPositionInfo.setStaffCount(cursor.getInt(5));
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchPositionInfosFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchPositionInfosFromDb", e);
                }
            }
        }
        return searchPositionInfoList;
    }

    /**
     * Exact match on duty, with quotes doubled and spliced in place of the ? marker. The column
     * indexes differ from the position searches because this SELECT has no count: executive is at
     * 5 and mobile at 7.
     */
    private List<SearchStaffInfo> searchStaffInPositionFromDb(String duty) {
        List<SearchStaffInfo> contactInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffInPositionFromDb taskDispatcher or  db is not init", true);
            return contactInfoList;
        }
        if (TextUtils.isEmpty(duty)) {
            return contactInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return contactInfoList;
        }
        String escapeString = duty.replace("'", "''");
        if (TextUtils.isEmpty(escapeString)) {
            return contactInfoList;
        }
        // Sorting uses name_pinyin_full as stored, '|' included, unlike the position searches.
        String sql = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, " +
                " t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile FROM t_staff WHERE t_staff.duty = '?' " +
                " ORDER BY t_staff.name_pinyin_full ASC";
        sql = sql.replace("?", escapeString);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                    searchStaffInfo.setId(cursor.getString(0));
                    searchStaffInfo.setName(cursor.getString(1));
                    searchStaffInfo.setAlias(cursor.getString(2));
                    searchStaffInfo.setPortraitUrl(cursor.getString(3));
                    String duty1 = cursor.getString(4);
                    searchStaffInfo.setPosition(duty1);
                    searchStaffInfo.setExecutive(cursor.getInt(5) == 1);
                    searchStaffInfo.setPhoneNumber(cursor.getString(7));
                    searchStaffInfo.setNameMatchStart(0);
                    searchStaffInfo.setNameMatchEnd(0);
                    searchStaffInfo.setAliasMatchStart(0);
                    searchStaffInfo.setAliasMatchEnd(0);
                    if (duty1 != null) {
                        // Highlight range of the searched duty within the stored one.
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty1, duty);
                        if (range != null) {
                            searchStaffInfo.setPositionMatchStart(range.getStart());
                            searchStaffInfo.setPositionMatchEnd(range.getEnd() + 1);
                        }
                    }
                    contactInfoList.add(searchStaffInfo);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in searchStaffInPositionFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in searchStaffInPositionFromDb", e);
                }
            }
        }
        return contactInfoList;
    }

    /**
     * Synchronous, unpaged form of the directory search, run on the caller's thread.
     */
    public List<SearchStaffInfo> searchStaff(String keyword) {
        return searchStaffFromDb(keyword, null, null);
    }

    public List<SearchStaffInfo> searchStaffFromDepartment(String keyword, String departId) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departId, null);
    }

    /**
     * Takes groupId before keyword, the reverse of the async form's order.
     */
    public List<SearchStaffInfo> searchStaffFromGroup(String groupId, String keyword) {
        return searchStaffFromDb(keyword, null, groupId, null, null,-1, -1);
    }

    public List<SearchStaffInfo> searchStaffInList(String keyword, List<String> staffIdList) {
        if (staffIdList == null || staffIdList.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, null, staffIdList);
    }

    /**
     * Package-private synchronous form. An empty department or an empty id list returns an empty
     * list.
     */
    List<SearchStaffInfo> searchStaffFromDepartmentAndInList(String keyword, String departmentId, List<String> staffIdList) {
        if (TextUtils.isEmpty(departmentId)) {
            return new ArrayList<>();
        }
        if (staffIdList == null || staffIdList.size() == 0) {
            return new ArrayList<>();
        }
        return searchStaffFromDb(keyword, departmentId, staffIdList);
    }

    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departmentId, List<String> staffIdList) {
        return searchStaffFromDb(keyword, departmentId, null, staffIdList, null, -1, -1);
    }

    /**
     * Builds one SQL string that matches the keyword against name, alias, job tag and their pinyin
     * forms, staff_no and email, plus mobile and tel for keywords of four or more characters. It
     * then adds the scope and visibility clauses, the ordering and optional paging. Runs on the
     * caller's thread; an empty keyword or missing database gives an empty list.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departmentId, String groupId, List<String> staffIdList,
                                                    SearchFilter searchFilter, int limit, int offset) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromDb taskDispatcher or db is not init", true);
            return searchStaffInfoList;
        }
        if (TextUtils.isEmpty(keyword)) {
            return searchStaffInfoList;
        }
        String escapeString = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(escapeString)) {
            return searchStaffInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchStaffInfoList;
        }
        String sql;
        // 关键词长度大于等于4位时才搜索手机号/分机号，邮箱始终参与匹配
        String searchStaffPart = (escapeString.length() >= 4 ? " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'" : "")
                + " OR t_staff.email LIKE '?' ESCAPE '/'";
        // Without a group, only t_depart is joined. A group search also joins t_group_member and
        // matches its galias.
        if (TextUtils.isEmpty(groupId)) {
            // 通讯录搜索
            sql = "SELECT t_staff.uid, t_staff.name," +
                    "t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email, t_staff.extra, t_staff.job_tag " +
                    "FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.job_tag LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR " + "t_staff.staff_no LIKE '?' ESCAPE '/'" +
                    searchStaffPart + ") ";
        } else {
            // The LEFT JOIN on t_group_member can give one row per membership. The group_id
            // condition added below keeps only the requested group.
            sql = "SELECT t_staff.uid, t_staff.name," +
                    "t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email, t_staff.extra, t_staff.job_tag " +
                    "FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid " +
                    "LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id " +
                    "WHERE ( " +
                    "t_staff.name LIKE '%?%' ESCAPE '/'" +
                    " OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_staff.job_tag LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.job_tag_pinyin_full LIKE '%$?%' ESCAPE '/'" +
                    " OR t_group_member.galias LIKE '%?%' ESCAPE '/' OR " + "t_staff.staff_no LIKE '?' ESCAPE '/'" +
                    searchStaffPart + ") ";
        }

        // 单引号转义，避免拼接的 id 破坏 SQL
        if (!TextUtils.isEmpty(departmentId)) {
            // Department scope includes sub-departments through a substring match on depart_path.
            sql += "AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%" +
                    departmentId.replace("'", "''") + "%' )";
        }
        if (!TextUtils.isEmpty(groupId)) {
            // Quotes are doubled so the group id stays a single literal.
            sql += "AND t_group_member.group_id" + " = '" + groupId.replace("'", "''") + "'";
        }
        // An explicit id list limits results to those ids, with quotes doubled in each.
        if (staffIdList != null && staffIdList.size() > 0) {
            String staffArrayPart = " AND t_staff.uid IN (";
            for (int i = 0; i < staffIdList.size(); i++) {
                String uid = String.valueOf(staffIdList.get(i)).replace("'", "''");
                if (i != staffIdList.size() - 1) {
                    staffArrayPart = staffArrayPart + "'" + uid + "'" + ", ";
                } else {
                    staffArrayPart = staffArrayPart + "'" + uid + "' ";
                }
            }
            staffArrayPart = staffArrayPart + " )";
            sql += staffArrayPart;
        }
        // Same visibility rule as the count, applied only when no department, group or id scope is
        // given.
        if (TextUtils.isEmpty(departmentId) && TextUtils.isEmpty(groupId) &&
                (staffIdList == null || staffIdList.size() == 0)) {
            // 添加用户类型的过滤条件
            StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (myStaffInfo != null) {
                if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                    // 如果自己是普通用户内部用户可以看到内部用户和自己好友里的游客
                    sql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1 " +
                            " AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    // 如果自己是游客只能看到自己好友里的人
                    sql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }
        // Sorted by name pinyin with '|' removed, then by uid, which keeps equal names in a fixed
        // order across pages.
        sql += " ORDER BY full asc, t_staff.uid asc";

        // -1 means no paging; any other limit adds LIMIT and OFFSET.
        if (limit != -1) {
            sql += " " + "Limit " + limit + " Offset " + offset;
        }

        //need replace the "?"
        sql = sql.replace("?", escapeString);

        // The query runs here, and the finally below closes the cursor.
        Cursor cursor = db.rawQuery(sql, null);
        try {
        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();

            String id = cursor.getString(0);
            String name = cursor.getString(1);
            searchStaffInfo.setId(id);
            searchStaffInfo.setName(name);
            if (name != null) {
                // Highlights use the raw keyword, so a match found only through pinyin leaves the
                // range unset.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            String staffAliasName = cursor.getString(2);
            String staffNickname;
            final int decodeInputIndex = cursor.getColumnIndex("galias");
            if (decodeInputIndex != -1) {
                staffNickname = cursor.getString(decodeInputIndex);
            } else {
                staffNickname = null;
            }
            // A personal alias is shown in preference to the group nickname; only one of the two
            // is set.
            if (!TextUtils.isEmpty(staffAliasName)) {
                //优先使用备注名
                searchStaffInfo.setAlias(staffAliasName);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(staffAliasName, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            } else if (!TextUtils.isEmpty(staffNickname)) {
                // 同事分组昵称
                searchStaffInfo.setAlias(staffNickname);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(staffNickname, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }
            //parse match range
            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }
            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }

            searchStaffInfo.setDepartName(cursor.getString(3));
            searchStaffInfo.setPortraitUrl(cursor.getString(4));
            searchStaffInfo.setExecutive(cursor.getInt(5) == 1);
            searchStaffInfo.setExtra(cursor.getString(9));
            // The stored job_tag string is parsed back into its entries by getJob_tags.
            searchStaffInfo.setJobTags(getJob_tags(cursor.getString(10)));

            // The filter runs after the full row is built. Rows it rejects are dropped, but they
            // still counted toward LIMIT.
            if (searchFilter == null || (searchFilter != null && searchFilter.filter(searchStaffInfo))) {
                searchStaffInfoList.add(searchStaffInfo);
            }
        }
        } finally {
            cursor.close();
        }
        return searchStaffInfoList;
    }

    /**
     * Paged search over staff plus one robot, on the work handler. Requires a dispatcher and a
     * callback.
     */
    public void searchStaffAndFileRobotFromDb(final String keyword, final String rootFolderId,
                                              final int limit, final int offset,
                                              final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchStaffInfo> allData = searchStaffAndFileRobotFromDb(keyword, rootFolderId, limit, offset);
                callback.onSuccess(allData);
            }
        });
    }



    /**
     * Obtain staff information from the server by name.
     *
     * @param exceptRobotIdList Filter not required robot
     */
    public void searchStaffByKeywordFromServer(final String keyword,
                                               final List<String> exceptRobotIdList,
                                               final int pageSize,
                                               final int pageOffset,
                                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // Moves to the work handler before the request. pageSize and pageOffset are not passed on,
        // so the server is always asked for page 1 with up to 10,000 entries.
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffByKeywordFromServer taskDispatcher or workHandler is not init", true);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                searchStaffFromServerByName(keyword, exceptRobotIdList, callback);
            }
        });
    }


    /**
     * 搜索已删除联系人
     *
     */
    public void searchDeleteStaffFromServerByName(String keyword, int pageSize, int pageOffset, final List<String> exceptRobotIdList,
                                          final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // Searches the server, deleted users included. pageOffset is sent as pageNum, ordering is
        // descending, and ids in exceptRobotIdList are dropped from the results.
        Map<String, Object> params = new HashMap<>();
        params.put("asc", false);
        params.put("keyword", keyword);
        params.put("orderBy", "");
        params.put("pageNum", pageOffset);
        params.put("pageSize", pageSize);

        // The parameter map is built before this check. Without a dispatcher the callback is never
        // called.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchDeleteStaffFromServerByName taskDispatcher or httpClientHelper is not init", true);
            return;
        }

        taskDispatcher.getHttpClientHelper().post(
                "/rce-app/search/cloud/staffs", params, new HttpClientHelper.ResultCallback<List<SearchDeleteStaffKeywordResult>>() {
                    @Override
                    public void onSuccess(List<SearchDeleteStaffKeywordResult> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchDeleteStaffInfoFromSearchKeywordRepo(o, exceptRobotIdList, callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchDeleteStaffKeywordResult> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                        callback.onFail(errorCode);
                    }
                });
    }

    /**
     *  搜索联系人，模糊
     * @param exceptRobotIdList 需要过滤的机器人列表
     */
    private void searchStaffFromServerByName(String keyword,
                                             final List<String> exceptRobotIdList,
                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // Without a dispatcher or HTTP helper the callback is never called.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffFromServerByName taskDispatcher or httpClientHelper is not init", true);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        // The first page with a size of 10,000 asks for everything in one response; type 0 is sent
        // as given.
        params.put("pageNum", 1); //查询第一页
        params.put("pageSize", 10000); //查询条数
        params.put("type", 0);

        taskDispatcher.getHttpClientHelper().post(
                "/rce-app/search/staffs", params, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, exceptRobotIdList, callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                        callback.onFail(errorCode);
                    }
                });
    }

    /**
     * Obtain Staff information from the server by mobile phone number.
     *
     * @param keyword The mobile phone number to be searched
     * @param callback Results
     */
    private void searchStaffFromServerByMobile(String keyword,
                                               final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Sets partialMatch to true so the server can match part of a number. A failure is only
        // logged and does not reach the callback. Requires a dispatcher.
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        searchKeywordBody.setKeywords(keywords);
        // The body is serialised with a new Gson instance.
        searchKeywordBody.setPartialMatch(true);

        Gson gson = new Gson();
        String json = gson.toJson(searchKeywordBody);

        taskDispatcher.getHttpClientHelper().post(
                "/staffs/search/mobile", json, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, new ArrayList<>(), callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);
                    }
                });
    }

    /**
     * 通过邮箱从服务器获取员工信息
     *
     * @param keyword 要被搜索的邮箱
     * @param callback 结果回调
     */
    private void searchStaffFromServerByEmail(String keyword,
                                              final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Exact match, since partialMatch is false. As with mobile, a failure is logged and does
        // not reach the callback.
        SearchKeywordBody searchKeywordBody = new SearchKeywordBody();
        List<String> keywords = new ArrayList<>();
        keywords.add(keyword);
        searchKeywordBody.setKeywords(keywords);
        searchKeywordBody.setPartialMatch(false);

        Gson gson = new Gson();
        String json = gson.toJson(searchKeywordBody);

        taskDispatcher.getHttpClientHelper().post(
                "/staffs/search/email", json, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
                    @Override
                    public void onSuccess(List<SearchStaffKeywordRepo> o) {
                        if (o != null && !o.isEmpty()) {
                            convertSearchStaffInfoFromSearchKeywordRepo(o, new ArrayList<>(), callback);
                        } else {
                            List<SearchStaffInfo> searchResult = new ArrayList<>();
                            callback.onSuccess(searchResult);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> result) {
                        SLog.i("Teams-Log", TAG, "errorCode = " + errorCode);

                    }
                });
    }

    /**
     * 将响应的搜索结果转为搜索结果列表
     *
     * @param searchKeywordRepos 服务器端返回的结果
     * @param exceptRobotIdList 需要过滤的机器人列表
     * @param callback 结果回调
     */
    private void convertSearchDeleteStaffInfoFromSearchKeywordRepo(final List<SearchDeleteStaffKeywordResult> searchKeywordRepos,
                                                             final List<String> exceptRobotIdList,
                                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Builds the results in server order, dropping ids listed in exceptRobotIdList, and
        // delivers them directly with onSuccessOnUiThread.
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();

        for (SearchDeleteStaffKeywordResult searchKeywordRepo : searchKeywordRepos) {
            SearchStaffInfo searchStaffInfo = getSearchDeleteStaffInfo(searchKeywordRepo);
            if (!exceptRobotIdList.contains(searchStaffInfo.getId())) {
                searchStaffInfos.add(searchStaffInfo);
            }
        }

        if (callback!=null) {
            callback.onSuccessOnUiThread(searchStaffInfos);
        }
    }

    /**
     * 将响应的搜索结果转为搜索结果列表
     *
     * @param searchKeywordRepos 服务器端返回的结果
     * @param exceptRobotIdList 需要过滤的机器人列表
     * @param callback 结果回调
     */
    private void convertSearchStaffInfoFromSearchKeywordRepo(final List<SearchStaffKeywordRepo> searchKeywordRepos,
                                                             final List<String> exceptRobotIdList,
                                                             final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Delivers the results first, then writes every returned user's job tags to t_staff on a
        // worker thread, excluded ids included.
        List<SearchStaffInfo> searchStaffInfos = new ArrayList<>();

        Map<String, String> jobTagMap = new HashMap<>();

        for (SearchStaffKeywordRepo searchKeywordRepo : searchKeywordRepos) {
            SearchStaffInfo searchStaffInfo = getSearchStaffInfo(searchKeywordRepo);
            List<String> labels = searchStaffInfo.getJobTags();
            // Tags [Dev, QA] are stored as 1;;;2;Dev;;2;QA.
            String jobTagsJson = handleJobTagRepoToString(searchStaffInfo.getId(), labels);
            jobTagMap.put(searchStaffInfo.getId(), jobTagsJson);

            if (!exceptRobotIdList.contains(searchStaffInfo.getId())) {
                searchStaffInfos.add(searchStaffInfo);
            }
        }

        if (callback!=null) {
            callback.onSuccessOnUiThread(searchStaffInfos);
        }

        // Runs after the callback, so the database catches up only after the caller has the list.
        updateJobTagBatchToDBWithThread(jobTagMap);
    }

    /**
     * Moves the batch write off the calling thread through ThreadManager.
     */
    private void updateJobTagBatchToDBWithThread(final Map<String, String> jobTagMap) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                updateJobTagBatchToDB(jobTagMap);
            }
        });
    }


    /**
     * 将搜索响应结果转为搜索结果
     * @param searchKeywordRepo 服务器端返回的结果
     * @return 搜索结果
     */
    private SearchStaffInfo getSearchDeleteStaffInfo(final SearchDeleteStaffKeywordResult searchKeywordRepo) {
        // When the server's range has exactly two values, it is used as sent: the first as start,
        // the second as end, with no +1.
        SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
        searchStaffInfo.setExtra(searchKeywordRepo.getExtra());
        searchStaffInfo.setId(searchKeywordRepo.getId());
        searchStaffInfo.setName(searchKeywordRepo.getName());
        searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());

        List<Integer> range = searchKeywordRepo.getRange();
        if (range != null && range.size() == 2) {
            searchStaffInfo.setNameMatchStart(range.get(0));
            searchStaffInfo.setNameMatchEnd(range.get(1));
        }

        searchStaffInfo.setExecutive(false);
        return searchStaffInfo;
    }

    /**
     * 根据搜索响应获取搜索结果
     *
     * @param searchKeywordRepo 服务器端返回的结果
     * @return 搜索结果
     */
    private SearchStaffInfo getSearchStaffInfo(final SearchStaffKeywordRepo searchKeywordRepo) {
        // The highlight is recomputed locally from the server's keyword, with the end made
        // exclusive by +1. isExecutive 1 means true.
        SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
        searchStaffInfo.setExtra(searchKeywordRepo.getExtra());
        searchStaffInfo.setId(searchKeywordRepo.getId());
        searchStaffInfo.setName(searchKeywordRepo.getName());
        searchStaffInfo.setUserType(searchKeywordRepo.getUserType());
        searchStaffInfo.setUserState(searchKeywordRepo.getUserState());
        searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());

        SearchUtils.Range range = SearchUtils.rangeOfKeyword(
                searchKeywordRepo.getName(), searchKeywordRepo.getKeyword());
        if (range!=null) {
            searchStaffInfo.setNameMatchStart(range.getStart());
            searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
        }

        searchStaffInfo.setExecutive(searchKeywordRepo.getIsExecutive() == 1);

        List<SearchStaffKeywordRepo.OrgPathBean> orgPathBeanList = searchKeywordRepo.getOrgPathBeanList();
        List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
        if (orgPathBeanList != null && !orgPathBeanList.isEmpty()) {
            for (SearchStaffKeywordRepo.OrgPathBean orgPathBean : orgPathBeanList) {
                OrganizationPathInfo pathInfo = new OrganizationPathInfo();
                pathInfo.setId(orgPathBean.getId());
                pathInfo.setName(orgPathBean.getName());
                organizationPathInfoList.add(pathInfo);
            }
        }

        searchStaffInfo.setJobTags(searchKeywordRepo.getJobTags());

        searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
        return searchStaffInfo;
    }

    /**
     * 搜索所有的员工和文件机器人
     */
    public void searchALLStaffAndFileRobotFromDb(final String keyword,
                                                 final String fileRobotId,
                                                 final Callback callback) {
        // Total for the staff-plus-robot search, counted on the work handler.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchStaffAndFileCount(keyword, fileRobotId);
                callback.onSuccess(count);
            }
        });
    }

    /**
     * 通过数据库直接获取数量
     * @param keyword 关键字
     * @return 匹配的数量
     */
    private int searchStaffAndFileCount(String keyword, String fileRobotId) {
        // Runs the staff count and the robot count as two rows of one UNION ALL and adds them. For
        // example, 5 matching staff and one matching robot give rows 5 and 1, a total of 6.
        // Arguments are bound from getStaffSearchArgs.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffAndFileRobotFromDb db is not init");
            return 0;
        }

        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        // escapeLikeKeyword prepares the LIKE patterns. The raw keyword is still passed for the
        // staff_no equality.
        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            return 0;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return 0;
        }

        String sqlSearchCount = getAllStaffCountSearchSql(sanitizeKeyword, fileRobotId);
        String[] args = getStaffSearchArgs(keyword, sanitizeKeyword, fileRobotId);

        // Each row holds one count; the loop sums them.
        Cursor cursor = db.rawQuery(sqlSearchCount, args);

        int count = 0;
        while (cursor.moveToNext()) {
            long itemCount = cursor.getLong(0);
            count += (int) itemCount;
        }
        cursor.close();
        return count;
    }

    /**
     * 搜索所有的员工和文件机器人
     */
    private List<SearchStaffInfo> searchStaffAndFileRobotFromDb(final String keyword, final String fileRobotId, int pageSize, int pageOffset) {
        // Paged UNION of matching staff and the given robot, sorted by pinyin. Rows with an empty
        // id are skipped. Robot rows have no alias, executive flag or department.
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchStaffAndFileRobotFromDb taskDispatcher or db is not init", true);
            return searchStaffInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return searchStaffInfoList;
        }

        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            return searchStaffInfoList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return searchStaffInfoList;
        }

        String sqlSearchStaff = getStaffSearchSql(sanitizeKeyword, fileRobotId);
        // Paging applies to the combined, sorted list.
        sqlSearchStaff += " Limit " + pageSize + " Offset " + pageOffset;
        String[] args = getStaffSearchArgs(keyword, sanitizeKeyword, fileRobotId);

        Cursor cursor = db.rawQuery(sqlSearchStaff, args);
        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            // ordinal walks the SELECT columns in order: uid, name, portrait, alias, executive,
            // department.
            int ordinal = 0;
            searchStaffInfo.setId(cursor.getString(ordinal++));
            String name = cursor.getString(ordinal++);
            searchStaffInfo.setName(name);
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range!=null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }
            searchStaffInfo.setPortraitUrl(cursor.getString(ordinal++));
            String alias = cursor.getString(ordinal++);
            if (!TextUtils.isEmpty(alias)) {
                searchStaffInfo.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range!=null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }
            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }
            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }

            searchStaffInfo.setExecutive(cursor.getInt(ordinal++) == 1);

            String departName = cursor.getString(ordinal++);
            searchStaffInfo.setDepartName(departName);

            if (!TextUtils.isEmpty(searchStaffInfo.getId())) {
                searchStaffInfoList.add(searchStaffInfo);
            }
        }
        cursor.close();
        return searchStaffInfoList;
    }

    /**
     * Placeholders must line up one-for-one with getStaffSearchArgs: six name and alias patterns,
     * staff_no, two phone patterns only for keywords of four or more characters, email, three
     * robot name patterns and the robot uid. That makes 12 arguments, or 14 with the phone
     * patterns.
     */
    private String getAllStaffCountSearchSql(String keyword, String fileRobotId) {
        int keywordLen = keyword.length();

        /**
         * mobile和tel搜索条件，关键字不少于四位才搜索电话号码
         */
        StringBuilder builderTel = new StringBuilder();
        // This method and getStaffSearchArgs both measure the escaped keyword, so they agree. For
        // example, ab% escapes to ab/% with length 4 and brings in the phone conditions.
        if (keywordLen >= 4) {
            builderTel.append(" OR t_staff.mobile LIKE ? ESCAPE '/' OR t_staff.tel LIKE ? ESCAPE '/'");
        }
        // The closing parenthesis of the keyword group is added here, so the visibility clauses
        // attach after it.
        builderTel.append(" OR t_staff.email LIKE ? ESCAPE '/') ");

        /**
         * 搜索员工的sql语句
         */
        String baseSqlCount = "SELECT count(*) FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE (" + "" +
                "t_staff.name LIKE ? ESCAPE '/' OR " + "t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.alias LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.staff_no = ?" + builderTel.toString();

        //判断是否是游客，游客添加限制，游客只能搜索到好友
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        // Visibility as in the other staff searches: non-visitors see type 0 plus type-1 friends,
        // visitors see only friends. With no cached own info, nothing is added.
        if (myStaffInfo != null) {
            if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                baseSqlCount += "AND (t_staff.user_type = 0 " +
                        "OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                baseSqlCount += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        /**
         * 搜索机器人的sql语句
         */
        String baseSqlCountRobot = "SELECT count(*) FROM t_robot WHERE " +
                " (name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/') " +
                "AND uid = ?";

        // UNION ALL keeps both count rows even when they are equal, and the caller sums them;
        // UNION would merge two equal counts into one row.
        return baseSqlCount + " union all " + baseSqlCountRobot;
    }

    /**
     * Builds the argument list for both staff-and-robot queries, in placeholder order. contains
     * wraps the escaped keyword as %k% and pinyinFull as %$k%. staff_no gets the raw keyword
     * because it is compared with =, and email gets the escaped keyword without wildcards.
     */
    private String[] getStaffSearchArgs(String keyword, String likeKeyword, String fileRobotId) {
        String contains = "%" + likeKeyword + "%";
        String pinyinFull = "%$" + likeKeyword + "%";
        List<String> args = new ArrayList<>();
        args.add(contains);
        args.add(contains);
        args.add(pinyinFull);
        args.add(contains);
        args.add(contains);
        args.add(pinyinFull);
        // The raw keyword, because staff_no is compared with = rather than LIKE.
        args.add(keyword);
        if (likeKeyword.length() >= 4) {
            args.add(contains);
            args.add(contains);
        }
        // The email LIKE has no wildcards, so it matches the whole value.
        args.add(likeKeyword);
        args.add(contains);
        args.add(contains);
        args.add(contains);
        // The robot uid goes through String.valueOf, so a null fileRobotId becomes the text null.
        args.add(String.valueOf(fileRobotId));
        return args.toArray(new String[0]);
    }

    /**
     * Escapes the LIKE wildcards with '/', the ESCAPE character used in every query that takes
     * this result. '/' is doubled first, so the slashes added afterwards are not doubled: 50%_x/y
     * becomes 50/%/_x//y.
     */
    private static String escapeLikeKeyword(String keyword) {
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * 获取搜索员工的sql
     * @param keyword 关键字
     * @return select sql
     */
    private String getStaffSearchSql(String keyword, String fileRobotId) {


        // Builds a staff SELECT and a robot SELECT with the same seven columns, so they can be
        // combined with UNION and ordered together by full.
        int keywordLen = keyword.length();

        /**
         * mobile和tel搜索条件，关键字不少于四位才搜索电话号码
         */
        StringBuilder builderTel = new StringBuilder();
        if (keywordLen >= 4) {
            builderTel.append(" OR t_staff.mobile LIKE ? ESCAPE '/' OR t_staff.tel LIKE ? ESCAPE '/'");
        }
        builderTel.append(" OR t_staff.email LIKE ? ESCAPE '/') ");

        /**
         * 搜索员工的sql语句
         */
        String baseSqlSearch = "SELECT t_staff.uid, t_staff.name, t_staff.portrait_url, t_staff.alias, t_staff.executive_level, t_depart.name," +
                "REPLACE(t_staff.name_pinyin_full,'|','') as full FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE (" + "" +
                "t_staff.name LIKE ? ESCAPE '/' OR " + "t_staff.name_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.alias LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR " +
                "t_staff.alias_pinyin_full LIKE ? ESCAPE '/' OR " +
                "t_staff.staff_no = ?" + builderTel.toString();

        //判断是否是游客，游客添加限制，游客只能搜索到好友
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myStaffInfo != null) {
            if (!UserType.VISITOR.equals(myStaffInfo.getUserType())) {
                baseSqlSearch += "AND (t_staff.user_type = 0 " +
                        "OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                baseSqlSearch += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        /**
         * 搜索机器人的sql语句
         */
        String fileRobotIdConditionSql = "SELECT uid, name, portrait_url, null, null, null," +
                "REPLACE(name_pinyin_full,'|','') as full FROM t_robot WHERE " +
                " (name LIKE ? ESCAPE '/' OR name_pinyin_initial LIKE ? ESCAPE '/' OR name_pinyin_full LIKE ? ESCAPE '/') " +
                "AND uid = ?";
        // UNION drops identical rows. Robot rows fill alias, executive and department with null.
        baseSqlSearch += " union " + fileRobotIdConditionSql;


        // The final ORDER BY sorts the whole union.
        baseSqlSearch += " ORDER BY full asc";

        return baseSqlSearch;

    }

    /**
     * 从数据库中搜索机器人
     *
     * @param keyword 关键字
     * @param callback 结果回调
     */
    public void searchRobotFromDB(final String keyword,
                                  final SimpleResultCallback<List<UserBasicInfo>> callback) {
        // Never queries on the main thread. From the main thread it moves to ThreadManager's
        // worker; from any other thread it runs inline.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    searchRobotFromDBByKeyword(keyword, callback);
                }
            });
        } else {
            searchRobotFromDBByKeyword(keyword, callback);
        }
    }

    /**
     * Always answers onSuccess, with an empty list when the database is missing or the keyword is
     * empty.
     */
    private void searchRobotFromDBByKeyword(String keyword, Callback<List<UserBasicInfo>> callback) {
        List<UserBasicInfo> searchStaffInfoList = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchRobotFromDBByKeyword taskDispatcher or db is not init", true);
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        if (TextUtils.isEmpty(keyword)) {
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        String sanitizeKeyword = escapeLikeKeyword(keyword);
        if (TextUtils.isEmpty(sanitizeKeyword)) {
            if (callback!=null) {
                callback.onSuccess(searchStaffInfoList);
            }
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "select uid, name, portrait_url, user_type from t_robot where " +
                " name like ? ESCAPE '/' or name_pinyin_initial like ? ESCAPE '/' or name_pinyin_full like ? ESCAPE '/' ";

        String contains = "%" + sanitizeKeyword + "%";
        // The same %k% pattern is bound for name, initials and full pinyin.
        Cursor cursor = db.rawQuery(sql, new String[]{contains, contains, contains});
        while (cursor.moveToNext()) {

            int ordinal = 0;
            UserBasicInfo userInfo = new UserBasicInfo();
            userInfo.setId(cursor.getString(ordinal++));
            String name = cursor.getString(ordinal++);
            userInfo.setName(name);
            userInfo.setPortraitUrl(cursor.getString(ordinal++));
            userInfo.setUserType(UserType.valueOf(cursor.getInt(ordinal++)));

            // The highlight is found in the name using the raw keyword; a pinyin-only match leaves
            // it unset.
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
            if (range !=null) {
                userInfo.setMatchStart(range.getStart());
                userInfo.setMatchEnd(range.getEnd() + 1);
            }

            searchStaffInfoList.add(userInfo);
        }
        cursor.close();
        if (callback!=null) {
            callback.onSuccess(searchStaffInfoList);
        }
    }


    /**
     * diffStaff，人员变化差量同步
     */
    private void diffStaff(final long initial, final Callback<List<StaffInfo>> callback) {
        // Fetches staff changed since initial, stores them, and refreshes the IM cache for each
        // one unless initial is -1. It then calls back, and only after that saves the response
        // timestamp as the new STAFF version. A missing dispatcher or helper returns without
        // calling back.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,"diffStaff taskDispatcher or db is not init", true);
            return;
        }

        // Initial 1000 requests /staffs/diff/1000.
        final String uri = String.format("/staffs/diff/%s", Long.valueOf(initial));
        SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - initial:" + uri);
        taskDispatcher.getHttpClientHelper().get(uri, new Callback<InternalStaffList>() {

            @Override
            public void onSuccess(InternalStaffList internalStaffList) {
                SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - response - onSuccess.");
                // A null body gives a null result, which is still passed to the callback.
                List<StaffInfo> result = internalStaffList != null ? internalStaffList.getStaffInfoList() : null;
                if (result != null && result.size() > 0) {
                    saveDiffStaff(result);
                    SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - storage - onFinish.");
                }
                //refresh cache memory
                if (initial != -1L && result != null) {
                    // Portrait for the cache: the small one, else the big one, else a generated
                    // default. Deleted entries are refreshed as well.
                    for (StaffInfo staff : result) {
                        String url = "";
                        if (!TextUtils.isEmpty(staff.getPortraitUrl())) {
                            url = staff.getPortraitUrl();
                        } else if (!TextUtils.isEmpty(staff.getPortraitBigUrl())) {
                            url = staff.getPortraitBigUrl() ;
                        } else {
                            url = DefaultPortraitGenerate.generateDefaultAvatar(staff) ;
                        }
                        if (!TextUtils.isEmpty(url)) {
                            staff.setPortraitUrl(url);
                        }
                        IMTask.IMKitApi.refreshStaffInfoCache(staff);
                    }
                }
                // The callback runs before the version is saved, so it sees the database already
                // updated while the saved version is still the old one.
                if (callback != null) {
                    callback.onSuccess(result);
                }
                // The next diff starts from the server's timestamp, not from the device clock.
                if (internalStaffList != null) {
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, internalStaffList.getTimestamp());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.i("Teams-Log", TAG, "Load testing - STAFF_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * saveDeletedStaffInfo，保存删除人员信息成独立的表
     */
    private void saveDeletedStaff(StaffInfo staffInfo) {
        // Upserts one deleted-user row (id, name, both portraits) in its own transaction.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveDeletedStaff taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String insertSql = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement insert = db.compileStatement(insertSql);
        insert.clearBindings();
        insert.bindString(1, staffInfo.getUserId());
        insert.bindString(2, staffInfo.getName());
        insert.bindString(3, staffInfo.getPortraitUrl());
        insert.bindString(4, staffInfo.getPortraitBigUrl());

        insert.executeInsert();

        insert.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Applies a batch of staff changes in one transaction with four reused statements. Deleted
     * entries are recorded in t_deleted_user and removed from t_staff and t_fav_contact; all
     * others are upserted into t_staff. Entries without an id are skipped.
     */
    private void saveDiffStaff(List<StaffInfo> result) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveDiffStaff taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // 27 columns. Positions 14 and 15 are never bound, so they stay NULL after clearBindings.
        // Columns outside the list take their defaults, because REPLACE deletes the old row.
        String sql = "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name,state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, extra, staff_no) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        String deletedUserInsert = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement deleteInsert = db.compileStatement(deletedUserInsert);
        String deletedSql = "DELETE FROM t_staff WHERE uid = ?";
        SQLiteStatement delete = db.compileStatement(deletedSql);
        String favContactSql = "DELETE FROM t_fav_contact WHERE contact_id = ?";
        SQLiteStatement favDelete = db.compileStatement(favContactSql);
        for (StaffInfo staffInfo : result) {
            // For a deleted entry, portrait_url falls back to the big portrait when empty, and the
            // loop moves on without running the t_staff insert.
            if (staffInfo.isDeleted()) {
                deleteInsert.clearBindings();
                deleteInsert.bindString(1, staffInfo.getUserId());
                deleteInsert.bindString(2, staffInfo.getName());
                if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    deleteInsert.bindString(3, staffInfo.getPortraitBigUrl());
                } else {
                    deleteInsert.bindString(3, staffInfo.getPortraitUrl());
                }
                deleteInsert.bindString(4, staffInfo.getPortraitBigUrl());
                deleteInsert.executeInsert();
                delete.clearBindings();
                delete.bindString(1, staffInfo.getUserId());
                delete.executeUpdateDelete();
                favDelete.clearBindings();
                favDelete.bindString(1, staffInfo.getUserId());
                favDelete.executeUpdateDelete();
                continue;
            }
            // Checked after the deleted branch, so a deleted entry is handled before its id is
            // tested here.
            if(TextUtils.isEmpty(staffInfo.getUserId())){
                continue;
            }
            statement.clearBindings();
            statement.bindString(1, staffInfo.getUserId());
            if (staffInfo.getEmail() != null) statement.bindString(2, staffInfo.getEmail());
            statement.bindString(3, staffInfo.getName());
            statement.bindString(4, staffInfo.getMobile());
            if (staffInfo.getTel() != null) statement.bindString(5, staffInfo.getTel());
            // Unlike saveStaffInfoToDb, portraits are stored as received, with the big one used
            // when the small is empty; local URIs are not filtered out.
            if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                statement.bindString(6, staffInfo.getPortraitBigUrl());
            } else {
                statement.bindString(6, staffInfo.getPortraitUrl());
            }
            statement.bindString(7, staffInfo.getPortraitBigUrl());
            statement.bindString(8, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
            if (staffInfo.getCompanyId() != null) statement.bindString(9, staffInfo.getCompanyId());
            if (staffInfo.getDuty() != null) statement.bindString(10, staffInfo.getDuty());
            statement.bindLong(11, staffInfo.getVersion());
            statement.bindString(12, TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
            statement.bindString(13, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
            // The indexes jump from 13 to 16, skipping the alias pinyin positions.
            statement.bindString(16, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
            statement.bindLong(17, staffInfo.getUserType().getValue());
            statement.bindString(18,TextUtils.isEmpty(staffInfo.getSupervisorName())?"":staffInfo.getSupervisorName());
            statement.bindLong(19, staffInfo.getState().getValue());
            statement.bindLong(20, staffInfo.isExecutive() ? 1 : 0);
            statement.bindLong(21, staffInfo.getExtra1());
            statement.bindLong(22, staffInfo.getExtra2());
            statement.bindString(23, staffInfo.getExtra3());
            statement.bindString(24, TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
            statement.bindString(25, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
            statement.bindString(26, staffInfo.getExtra());
            if(null!= staffInfo.getStaffNo()){
                statement.bindString(27,staffInfo.getStaffNo());
            }
            statement.executeInsert();
        }
        delete.close();
        deleteInsert.close();
        favDelete.close();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * updateStaffInfo，保存用户信息到本地DB，已存在更新消息，不存在添加，
     */
    private synchronized void updateStaffInfo(StaffInfo staffInfo) {
        // Synchronized upsert on the caller's thread. A user that getStaffInfoFromDB can't find is
        // inserted through saveStaffInfoToDb. Otherwise the row is updated in place, which keeps
        // the columns this UPDATE doesn't list, such as alias and job_tag.
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            final StaffInfo staffInfoFromDB = getStaffInfoFromDB(staffInfo.getUserId());
            if (staffInfoFromDB == null) {
                //如果本地不存在，则添加到本地
                saveStaffInfoToDb(staffInfo);
            } else {
                SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
                if (db == null) {
                    return;
                }

                final String sql;
                // Alias pinyin is rewritten only when an alias is present. The two SQL forms
                // therefore have 25 or 27 placeholders.
                final boolean is_alias_empty = TextUtils.isEmpty(staffInfo.getAlias());
                if (is_alias_empty) {
                    sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?," +
                            " name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?," +
                            " duty_pinyin_initial = ?, duty_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? ";
                } else {
                    sql = "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?," +
                            " name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?," +
                            " duty_pinyin_initial = ?, duty_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? ";
                }

                db.beginTransaction();

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                // Null text fields aren't bound; after clearBindings they are written as NULL.
                if (staffInfo.getEmail() != null) statement.bindString(1, staffInfo.getEmail());
                if (staffInfo.getName() != null) statement.bindString(2, staffInfo.getName());
                if (staffInfo.getMobile() != null) statement.bindString(3, staffInfo.getMobile());
                if (staffInfo.getTel() != null) statement.bindString(4, staffInfo.getTel());
                if (!TextUtils.isEmpty(staffInfo.getPortraitUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(staffInfo.getPortraitUrl()))) {
                    statement.bindString(5, staffInfo.getPortraitUrl());
                } else {
                    statement.bindString(5, "");
                }
                if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(staffInfo.getPortraitBigUrl()))) {
                    statement.bindString(6, staffInfo.getPortraitBigUrl());
                } else {
                    statement.bindString(6, "");
                }
                statement.bindString(7, TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId());
                if (staffInfo.getCompanyId() != null) statement.bindString(8, staffInfo.getCompanyId());
                if (staffInfo.getDuty() != null) statement.bindString(9, staffInfo.getDuty());
                statement.bindLong(10, staffInfo.getVersion());
                statement.bindString(11, TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial());
                statement.bindString(12, TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full());
                statement.bindString(13, TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId());
                statement.bindLong(14, staffInfo.getUserType().getValue());
                statement.bindString(15, TextUtils.isEmpty(staffInfo.getSupervisorName())?"":staffInfo.getSupervisorName());
                statement.bindLong(16, staffInfo.getState().getValue());
                statement.bindLong(17, staffInfo.isExecutive() ? 1 : 0);
                statement.bindLong(18, staffInfo.getExtra1());
                statement.bindLong(19, staffInfo.getExtra2());
                if (staffInfo.getExtra3() != null) statement.bindString(20, staffInfo.getExtra3());
                statement.bindString(21, TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial());
                statement.bindString(22, TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full());
                // Positions shift with the alias: with an alias, staff_no is 25, extra 26 and uid
                // 27; without one, 23, 24 and 25.
                if (!is_alias_empty) {
                    statement.bindString(23, SearchUtils.initialSearchableString(staffInfo.getAlias()));
                    statement.bindString(24, SearchUtils.fullSearchableString(staffInfo.getAlias()));
                    if(null!=staffInfo.getStaffNo()){
                        statement.bindString(25, staffInfo.getStaffNo());
                    }
                    // Concatenating with an empty string stores a null extra as the text null.
                    statement.bindString(26, staffInfo.getExtra() + "");
                    statement.bindString(27, staffInfo.getUserId());
                } else {
                    if(null!= staffInfo.getStaffNo()){
                        statement.bindString(23,staffInfo.getStaffNo());
                    }
                    statement.bindString(24, staffInfo.getExtra() + "");
                    statement.bindString(25, staffInfo.getUserId());
                }

                try {
                    statement.executeUpdateDelete();
                } catch (Exception e) {
                    Log.e("updateStaffInfo", "exception", e);
                } finally {
                    statement.close();
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        } else {
            SLog.e("Teams-Log", TAG,"updateStaffInfo taskDispatcher or db is not init", true);
        }
    }

    //在数据库中保存机器人信息
    private void saveRobotInfoToDB(UserBasicInfo userBasicInfo) {
        // Upserts a robot's id, name, portrait, type and name pinyin in one transaction. The
        // pinyin columns are what searchRobotFromDBByKeyword matches against.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG,"saveRobotInfoToDB taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_robot(uid, name, portrait_url, user_type,name_pinyin_initial,name_pinyin_full) VALUES(?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, userBasicInfo.getId());
        statement.bindString(2, userBasicInfo.getName());
        statement.bindString(3, userBasicInfo.getPortraitUrl());
        statement.bindLong(4, userBasicInfo.getUserType().getValue());
        statement.bindString(5, SearchUtils.initialSearchableString(userBasicInfo.getName()));
        statement.bindString(6, SearchUtils.fullSearchableString(userBasicInfo.getName()));
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * POSTs the id list to /staffs/batch and applies the result with saveDiffStaff, so deleted
     * users move to t_deleted_user, then returns the list. A null body gives an empty list.
     */
    public void getBatchStaffInfoFromServer(List<String> userIds, final Callback<List<StaffInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,"getBatchStaffInfoFromServer taskDispatcher or httpClientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        HashMap<String, List<String>> param = new HashMap<>();
        param.put("ids", userIds);
        taskDispatcher.getHttpClientHelper().post("/staffs/batch", param, new Callback<InternalStaffList>() {

            @Override
            public void onSuccess(InternalStaffList staffInfoInternalList) {
                if (staffInfoInternalList != null) {
                    if (staffInfoInternalList.getStaffInfoList() != null) {
                        saveDiffStaff(staffInfoInternalList.getStaffInfoList());
                    }
                }
                if (callback != null) {
                    callback.onSuccess(staffInfoInternalList != null
                            ? staffInfoInternalList.getStaffInfoList() : new ArrayList<StaffInfo>());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Handles NOT_PERMITTED by asking the batch endpoint for the single id and returning its first
     * entry. An empty result calls nothing back.
     */
    private void getStaffInfoAsRestricted(String userId, final Callback<StaffInfo> callback) {
        List<String> ids = new ArrayList<>();
        ids.add(userId);
        getBatchStaffInfoFromServer(ids, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> result) {
                if(result!=null && result.size()>0){
                    if (callback != null) {
                        callback.onSuccess(result.get(0));
                    }
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 根据extra3查询人员
     */
    public void searchStaffInfoByExtra3(final String extra3,
                                        final SimpleResultCallback<List<StaffInfo>> callback) {
        // Exact lookup on the vchar_p3 column behind getExtra3, on the work handler. Empty input
        // is an argument error. Requires a dispatcher.
        if (TextUtils.isEmpty(extra3)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> result = getContactsByExtra3FromDB(extra3);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }



    //根据extra3(vchar_p3)查询用户信息
    private List<StaffInfo> getContactsByExtra3FromDB(String extra3) {
        List<StaffInfo> staffInfos = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log",TAG, "getContactsByExtra3FromDB taskDispatcher or db is not init" , true);
            return staffInfos;
        }
        if (TextUtils.isEmpty(extra3)) {
            return staffInfos;
        }
        // The value is spliced into the SQL with quotes doubled. The join with t_fav_contact adds
        // no columns.
        String rawSql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.company_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.int_p1,\n" +
                "       t_staff.int_p2,\n" +
                "       t_staff.vchar_p3,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.extra\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.vchar_p3 = '"+ extra3.replace("'", "''") +"'";
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery(rawSql, null);
            while (cursor.moveToNext()) {
                StaffInfo staffInfo = new StaffInfo();
                staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
                staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                staffInfos.add(staffInfo);
            }
            cursor.close();
        }
        return staffInfos;
    }

    /**
     * Public trigger for the star-change notification; it runs each observer on the caller's
     * thread.
     */
    public void onStarContactChanged() {
        for (StarContactChangedObserver observer : starContactChangedObservers) {
            if (observer != null) {
                observer.onStarContactChanged();
            }
        }
    }

    /**
     * No duplicate check: adding an observer twice makes it fire twice until it is removed twice.
     */
    public void addStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.add(observer);
    }

    public void removeStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.remove(observer);
    }

    /**
     * Same list semantics as the star observers.
     */
    public void addStaffChangedObserverObserver(StaffChangedObserver observer) {
        staffChangedObservers.add(observer);
    }

    public void removeStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.remove(observer);
    }

    /**
     * Thin pass-through for replacing the logged-in user's info; it does nothing before init.
     */
    public void updateCurrentUserInfo(StaffInfo staffInfo) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.updateCurrentUserInfo(staffInfo);
    }

    /**
     * The result is posted as a HomePageEvent: success with the response, failure with the error
     * code.
     */
    public void getStaffHomePageVisible(String mdmCode) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "getStaffHomePageVisible taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/staffService/checkBrowseHomePageAuth", params, new Callback<HomePageInfo>() {
                    @Override
                    public void onSuccess(HomePageInfo response) {
                        EventBus.getDefault().post(new RouterEvent.HomePageEvent(true, null, response));
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        EventBus.getDefault().post(new RouterEvent.HomePageEvent(false, failInfo, null));
                    }
                });
    }

    /**
     * Callback form of the same check. A missing dispatcher fails with TASK_DISPATCHER_NULL.
     */
    public void getStaffHomePageVisible(String mdmCode, SimpleResultCallback<HomePageInfo> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "getStaffHomePageVisible taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/staffService/checkBrowseHomePageAuth",
                        params,
                        new Callback<HomePageInfo>() {
                    @Override
                    public void onSuccess(HomePageInfo response) {
                        if(callback != null){
                            callback.onSuccess(
                                    response
                            );
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        if(callback != null){
                            callback.onFail(
                                    failInfo
                            );
                        }
                    }
                });
    }

    /**
     *请求年度报表是否有权限
     */
    public void getAnnualReportAuth(String mdmCode, final SimpleResultCallback<List<AnnualReportAuthInfo>> callback) {

        // Returns the auth list through the callback. A missing dispatcher fails with
        // TASK_DISPATCHER_NULL.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "getAnnualReportAuth taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper()
                .get("/rce-app/staffService/getAnnualReportAuth", params, new Callback<List<AnnualReportAuthInfo>>() {
            @Override
            public void onSuccess(List<AnnualReportAuthInfo> annualReportAuthInfoList) {
                if (callback != null) {
                    callback.onSuccess(annualReportAuthInfoList);
                }
            }

            @Override
            public void onFail(RceErrorCode failInfo) {
                if (callback != null) {
                    callback.onFail(failInfo);
                }
            }
        });
    }

    /**
     * The outcome is posted as a UserComplainEvent. Without a dispatcher nothing is posted.
     */
    public void submitUserComplain(String content) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "submitUserComplain taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/complaint/add ", params, new Callback<GsonBaseInfo>() {

                    @Override
                    public void onSuccess(GsonBaseInfo response) {
                        EventBus.getDefault().post(new RouterEvent.UserComplainEvent(true, null));
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        EventBus.getDefault().post(new RouterEvent.UserComplainEvent(false, failInfo));
                    }
                });
    }

    /**
     * POSTs an empty map; the result is only logged.
     */
    public void createTeamsManualCustomer() {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "createTeamsManualCustomer taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/userRemindPush/teamsManualCustomer", params, new Callback<GsonBaseInfo>() {

                    @Override
                    public void onSuccess(GsonBaseInfo response) {
                        SLog.d("Teams-Log",TAG,response.getMsg());
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        SLog.e("Teams-Log",TAG,failInfo.getMessage());
                    }
                });
    }

    /**
     * Asks the server to parse link preview data for url and posts an OgUrlParserEvent on both
     * outcomes, carrying messageId and inputText. Whether url is a doc-host link is decided before
     * the request and included in the event.
     */
    public void requestOgUrlAnalysize(final String url, final String inputText, final int messageId) {

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestOgUrlAnalysize taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        // Checked once up front, so both outcomes carry the same flag.
        boolean ifShiMoDoc = WebUrlUtils.getInstance().isDocHostUrl(Uri.parse(url));

        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/urlMsg/analysis", params, new Callback<OgUrlParserInfo>() {
                    @Override
                    public void onSuccess(OgUrlParserInfo ogUrlParserInfo) {
                        ogUrlParserInfo.setMessageId(messageId);
                        ogUrlParserInfo.setInputText(inputText);
                        ogUrlParserInfo.setInputParseUrl(url);
                        EventBus.getDefault().post(new RouterEvent.OgUrlParserEvent(true, ifShiMoDoc, null, ogUrlParserInfo));
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        // On failure a minimal result is built. For a doc-host link it is given
                        // the doc url type, an empty title and NEWDOC analysis data.
                        OgUrlParserInfo ogUrlParserInfo = new OgUrlParserInfo();
                        ogUrlParserInfo.setMessageId(messageId);
                        ogUrlParserInfo.setInputText(inputText);
                        if (ifShiMoDoc) {
                            ogUrlParserInfo.setUrlType("shi_mo_doc");
                            ogUrlParserInfo.setShiMoAnalysisData(
                                    new OgUrlParserInfo.ShiMoAnalysisData("", CreateDocInfo.DocType.NEWDOC.getValue()));
                            ogUrlParserInfo.setOgTitle("");
                        }
                        EventBus.getDefault().post(
                                new RouterEvent.OgUrlParserEvent(false, ifShiMoDoc, failInfo, ogUrlParserInfo));
                    }
                });
    }

    /**
     * Posts an UpdateTodoMessageEvent with the task count, or with 0 on a null body or a failure.
     */
    public void requestTaskTodoNum() {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestTaskTodoNum taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/staffService/queryTaskTodoNum", params, new Callback<TaskTodoNum>() {
                    @Override
                    public void onSuccess(TaskTodoNum response) {
                        EventBus.getDefault().post(
                                new RouterEvent.UpdateTodoMessageEvent(response != null ? response.getTaskNum() : 0));
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        EventBus.getDefault().post(
                                new RouterEvent.UpdateTodoMessageEvent(0));
                    }
                });
    }

    /**
     * Posts an UpdateTaskMessageEvent with the response, or with null on failure.
     */
    public void requestTaskNum() {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestTaskNum taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        taskDispatcher.getHttpClientHelper()
                .get("/rce-app/task-manage/app/getRedDotTaskNum", params, new Callback<TaskDotNum>() {
                    @Override
                    public void onSuccess(TaskDotNum response) {
                        EventBus.getDefault().post(
                                new RouterEvent.UpdateTaskMessageEvent(response));
                    }
                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        EventBus.getDefault().post(
                                new RouterEvent.UpdateTaskMessageEvent(null));
                    }
                });
    }

    /**
     * 获取个人名片
     * @param mdmCode 同事的mdmCode
     */
    public void requestPersonalCard(final String mdmCode, final SimpleResultCallback<ContactCard> callback) {
        // Fetches a colleague's card by mdmCode. A missing dispatcher fails with
        // TASK_DISPATCHER_NULL.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestPersonalCard taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper()
                .get("/rce-app/staffService/getPersonalCard",
                        params,
                        new Callback<ContactCard>() {
                            @Override
                            public void onSuccess(ContactCard contactCard) {
                                if(callback != null){
                                    callback.onSuccess(contactCard);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if(callback != null){
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    /**
     * userName根据账号获取人员MDM_CODE
     * @param userName 账号
     * */
    public void requestMdmcodeByUserName(final String userName, final SimpleResultCallback<String> callback) {
        // Looks up the mdmCode for an account name. The body is delivered as a String.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestMdmcodeByUserName taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userName", userName);

        taskDispatcher.getHttpClientHelper()
                .get("/rce-app/app/sysUser/getMdmCodeByUserName",
                        params,
                        new Callback<String>() {
                            @Override
                            public void onSuccess(String mdmCode) {
                                if(callback != null){
                                    callback.onSuccess(mdmCode);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if(callback != null){
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    /**
     * starRating goes into the body as a number, and the server's Boolean answer is forwarded.
     */
    public void requestMeetingEvalution(int starRating, String subjectiveEva, String meetingId, String meetingTitle,
                                        final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestMeetingEvalution taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("starRating", starRating);
        params.put("subjectiveEva", subjectiveEva);
        params.put("meetingId", meetingId);
        params.put("meetingTitle", meetingTitle);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/eva/save",
                        params,
                        new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                if (callback != null) {
                                    callback.onSuccess(aBoolean);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if (callback != null) {
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    public void requestUpdateFileDownloadUrl(String packageType, String platformType,
                                             final SimpleResultCallback<String> callback) {
        // Requires an initialised dispatcher. The download URL arrives as the String body.
        Map<String, String> params = new HashMap<>();
        params.put("packageType", packageType);
        params.put("platformType", platformType);

        taskDispatcher.getHttpClientHelper()
                .get("/rce-app/rce-app/clientInstallPack/downUrl",
                        params,
                        new Callback<String>() {
                            @Override
                            public void onSuccess(String s) {
                                if (callback != null) {
                                    callback.onSuccess(s);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if (callback != null) {
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    /**
     * 查询岗位标签
     */
    public void requestPageQueryPostLabelData(SimpleResultCallback<List<JobTagAllNameRepo>> callback) {
        // Fetches all job tag names in one page: page 1, up to 10,000 entries, ascending.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestPageQueryPostLabelData taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("asc", true);
        params.put("orderBy", "");
        params.put("pageNum", 1);
        params.put("pageSize", 10000);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/post-label/app/pageQueryPostLabelData",
                        params,
                        new Callback<List<JobTagAllNameRepo>>() {
                            @Override
                            public void onSuccess(List<JobTagAllNameRepo> response) {
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if (callback != null) {
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    /**
     *根据遍历个人JOB更新成字符串格式进行存库
     */
    public void requestUserJobTagList(
            final String userId,
            SimpleResultCallback<JobTagListRepo> callback
    ) {
        // Fetches a user's job tags, stores them in job_tag with updateJobTagToDB before calling
        // back, and passes the raw response on. An empty tag list converts to an empty string,
        // which updateJobTagToDB ignores.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestPageQueryPostLabelData taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        taskDispatcher.getHttpClientHelper()
                .get(String.format(
                        "/rce-app/post-label/app/getUserPostLabelData/%s",
                        userId),
                        params,
                        new Callback<JobTagListRepo>() {

                            @Override
                            public void onSuccess(JobTagListRepo jobTagListRepo) {
                                // Encoding happens here, so the stored job_tag always has the
                                // limit;;;status;name form.
                                String jobString = handleJobTagRepoToString(userId, jobTagListRepo);
                                updateJobTagToDB(userId, jobString);
                                if (callback != null) {
                                    callback.onSuccess(jobTagListRepo);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode failInfo) {
                                if (callback != null) {
                                    callback.onFail(failInfo);
                                }
                            }
                        });
    }

    /**
     * Encodes the limit and labels as limit;;;status;name;;status;name. For example, limit 3 with
     * labels (1, Dev) and (2, QA) builds 3;;;1;Dev;;2;QA;; and then cuts the last two characters.
     * A null repo or an empty label list gives an empty string.
     */
    private String handleJobTagRepoToString(String uid, JobTagListRepo jobTagListRepo) {
        if (jobTagListRepo!=null){
            int size = jobTagListRepo.getLabelNumberLimit();
            List<JobTagListRepo.LabelData> repoList = jobTagListRepo.getLabelData();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(size).append(";;;");
            for (JobTagListRepo.LabelData data : repoList){
                stringBuilder.append(data.getStatus()).append(";").append(data.getLabelName()).append(";;");
            }
            //对最后的两个分号进行截取
            if (stringBuilder.length() > 1){
                stringBuilder.delete(stringBuilder.length() - 2 , stringBuilder.length());
            }
            if (repoList.size()>0){
                return stringBuilder.toString();
            }
        }
        return "";
    }


    /**
     * Encodes plain tag names with count 1 and status 2, so [Dev, QA] becomes 1;;;2;Dev;;2;QA.
     * With count 1, getJob_tags reads back only the first entry. An empty list is trimmed to 1;,
     * but the size check still returns an empty string.
     */
    private String handleJobTagRepoToString(String id, List<String> data) {
        if (data != null) {
            StringBuilder postLabelIdStr = new StringBuilder();
            postLabelIdStr.append("1;;;");
            for (String taskId : data) {
                postLabelIdStr.append("2;");
                postLabelIdStr
                        .append(taskId);
                postLabelIdStr.append(";;");
            }
            if (postLabelIdStr.length() > 1) {
                postLabelIdStr.delete(postLabelIdStr.length() - 2,
                        postLabelIdStr.length());
            }
            if (data.size() > 0) {
                return postLabelIdStr.toString();
            }
        }
        return "";
    }

    /**
     * Searches job tag names by keyword. Requires an initialised dispatcher.
     */
    public void requestSearchJobTagList(String context,
            SimpleResultCallback<JobTagSearchRepo> callback) {
        Map<String, String> map = new HashMap<>();
        map.put("keyword", context);
        this.taskDispatcher.getHttpClientHelper()
                .get("/rce-app/post-label/app/searchPostLabelList", map, new Callback<JobTagSearchRepo>() {
                    @Override
                    public void onSuccess(JobTagSearchRepo data) {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode e) {
                        if (callback != null) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    /**
     * 获取挂件
     */
    public void requestWearPendantsData(String id,
            SimpleResultCallback<EntrancePendantBean> callback) {

        // Fetches one user's pendant. With no dispatcher, helper or id it logs and returns without
        // calling back.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null
                | TextUtils.isEmpty(id)) {
            SLog.e("Teams-Log", TAG,
                    "getWearPendantsData taskDispatcher or httpClientHelper or userId is not init",
                    true);
            return;
        }

        String reqUrl = String.format("/rce-app/avatarAccessory/app/info/%s", id);

        this.taskDispatcher.getHttpClientHelper()
                .get(reqUrl, new Callback<EntrancePendantBean>() {
                    @Override
                    public void onSuccess(EntrancePendantBean data) {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode e) {
                        if (callback != null) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    /**
     * Synchronous read of the saved PENDANT version; returns 0 before init.
     */
    public long getVersionHelpPendant() {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "getVersionHelpPendant taskDispatcher or httpClientHelper or userId is not init",
                    true);
            return 0;
        }
        long version = VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                VersionHelper.ServiceType.PENDANT);
        return version;
    }

    /**
     * 获取挂件列表
     *
     * @param version  获取挂件列表的版本，-1 按 0 处理
     * @param callback
     */
    public void requestWearPendantsAllStaffList(long version,
            SimpleResultCallback<List<WearPendantStaffBean>> callback) {

        // Downloads pendant changes since version and saves them on a worker thread. Unless this
        // was a full fetch, it refreshes the IM cache for each known user. It then calls back and
        // saves the request time as the new PENDANT version.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestWearPendantsStaffList taskDispatcher or httpClientHelper or userId is not init",
                    true);
            return;
        }

        // -1 is sent as 0. A version of 0 counts as a full fetch and skips the cache refresh
        // below.
        long finalVersionTime = version == -1 ? 0 : version;
        String reqUrl = String.format("/rce-app/avatarAccessory/app/diff/%d", finalVersionTime);
        // Captured before the request, so changes made while it is in flight fall after the saved
        // version and are fetched next time.
        long currentTime = System.currentTimeMillis();

        this.taskDispatcher.getHttpClientHelper().get(reqUrl, new Callback<List<WearPendantStaffBean>>() {
                    @Override
                    public void onSuccess(List<WearPendantStaffBean> data) {
                        Log.d(TAG,
                                "挂件更新onSuccess: " + GsonUtil.getInstance()
                                        .objToJson(data));
                        //将挂件数据存到数据库
                        if (data != null && !data.isEmpty()) {
                            Log.d(TAG, "挂件更新onSuccess: 更新全部finalVersionTime：" + finalVersionTime);
                            saveAllStaffPendant(data);
                            // Only incremental fetches refresh the cache per user.
                            if (finalVersionTime != 0) {
                                //刷新融云缓存为了更新头像
                                for (WearPendantStaffBean staffPendantBean : data) {
                                    if (staffPendantBean == null){
                                        continue;
                                    }
                                    //根据Id取
                                    StaffInfo staffInfo = getStaffInfoFromDB(staffPendantBean.getMdmCode());
                                    // The staff row is read on the callback's thread while the
                                    // pendant save may still be running on the worker, so the
                                    // pendant URL is taken from the response, not the database.
                                    if (staffInfo == null){
                                        continue;
                                    }
                                    String avatarUrl = null;
                                    if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                                        avatarUrl = staffInfo.getPortraitUrl();
                                    } else if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
                                        avatarUrl = staffInfo.getPortraitBigUrl();
                                    } else {
                                        //生成默认头像
                                        String randomAvatarStr = DefaultPortraitGenerate.generateDefaultAvatar(
                                                staffInfo);
                                        if (!TextUtils.isEmpty(randomAvatarStr)) {
                                            avatarUrl = randomAvatarStr;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(avatarUrl)) {
                                        staffInfo.setPortraitUrl(avatarUrl);
                                    }

                                    // No item clears the cached pendant with an empty string.
                                    WearPendantStaffChildBean child = staffPendantBean.getItem();
                                    if (child != null){
                                        staffInfo.setPendantUrl(child.getImgUrl());
                                    } else {
                                        staffInfo.setPendantUrl("");
                                    }
                                    Log.d(TAG, "挂件更新onSuccess: 更新头像");
                                    IMTask.IMKitApi.refreshStaffInfoCache(staffInfo);
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                        // Saved even when the list is empty, so an empty diff still moves the
                        // version forward.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                                VersionHelper.ServiceType.PENDANT, currentTime);
                    }

                    @Override
                    public void onFail(RceErrorCode e) {
                        if (callback != null) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    /**
     * Runs saveAllStaffPendantUrl through ThreadManager's worker, so the caller doesn't wait for
     * the write.
     */
    private void saveAllStaffPendant(List<WearPendantStaffBean> data) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                saveAllStaffPendantUrl(data);
            }
        });
    }

    /**
     * 获取会话特别关注列表
     */
    public void requestSpecialAttentionList(long tempVersion) {
        // Caches the whole list as JSON in CommonCacheUtil, or clears that cache when the body is
        // null. Failures are only logged.
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", tempVersion + "");
        this.taskDispatcher.getHttpClientHelper().get("/rce-app/attention/list", params, new Callback<SpecialAttentionListInfo>() {
            @Override
            public void onSuccess(SpecialAttentionListInfo data) {
                // The response is serialised back to JSON and stored whole; the version sent is
                // not saved here.
                if (data != null) {
                    Log.d(TAG, "特别关注onSuccess: " + GsonUtil.getInstance().objToJson(data));
                    CommonCacheUtil.getInstance().cacheSpecialAttentionList(GsonUtil.getInstance().objToJson(data));
                } else {
                    CommonCacheUtil.getInstance().clearSpecialAttentionList();
                }

            }

            @Override
            public void onFail(RceErrorCode e) {
                Log.d(TAG, "特别关注onFail: " + e.getMessage());
                SLog.e("Teams-Log", TAG,
                        "requestSpecialAttentionList onFail:" + e.getValue() + "---" + e.getMessage(), true);
            }
        });
    }

    /**
     * 给某人某个会话设置特别关注
     *
     * @param uid              需要添加的用户的uid
     * @param conversationType 会话类型
     * @param callback         回调
     */
    public void addSpecialAttentionAboutPerson(String uid, int conversationType, BooleanResultCallback callback) {
        // On success it runs the callback, shows a toast, then adds the person to the cached list.
        // Failures and missing input are only logged, and the callback is not told.
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            SLog.e("Teams-Log", TAG, "userId is empty", true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("conversationType", conversationType);
        this.taskDispatcher.getHttpClientHelper().post("/rce-app/attention/add", params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                // The cache is updated locally rather than by refetching the list.
                ToastUtil.showToast(R.string.qf_txt_special_attention_set);
                SpecialAttentionPersonInfo personInfo = new SpecialAttentionPersonInfo();
                personInfo.setUid(uid);
                personInfo.setConversationType(conversationType);
                //添加关注人 到缓存
                CommonCacheUtil.getInstance().addSpecialAttentionUser(personInfo);
            }

            @Override
            public void onFail(RceErrorCode e) {
                SLog.e("Teams-Log", TAG,
                        "addSpecialAttentionAboutPerson onFail:" + e.getValue() + "---" + e.getMessage(), true);
            }
        });
    }

    /**
     * 给某人某个会话取消特别关注
     *
     * @param uid              需要取消关注的uid
     * @param conversationType 会话类型
     * @param callback         回调
     */
    public void cancelSpecialAttentionAboutPerson(String uid, int conversationType, BooleanResultCallback callback) {
        // On success it runs the callback, shows a toast, then removes uid from the cached list.
        // Failures and missing input are only logged, and the callback is not told.
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            SLog.e("Teams-Log", TAG, "userId is empty", true);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("conversationType", conversationType);
        this.taskDispatcher.getHttpClientHelper().post("/rce-app/attention/cancel", params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                ToastUtil.showToast(R.string.qf_txt_cancelled_special_attention);
                //取消关注人
                CommonCacheUtil.getInstance().cancelSpecialAttentionUser(uid);
            }

            @Override
            public void onFail(RceErrorCode e) {
                SLog.e("Teams-Log", TAG,
                        "cancelSpecialAttentionAboutPerson onFail:" + e.getValue() + "---" + e.getMessage(), true);
            }
        });
    }

    /**
     * 申请新标签
     */
    public void requestUserJobTagApply(String id, String name, String desc,
            SimpleResultCallback<GsonBaseInfo> callback) {
        // Submits a new tag request with id, name and desc. A missing dispatcher fails with
        // TASK_DISPATCHER_NULL.
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("name", name);
        params.put("desc", desc);
        this.taskDispatcher.getHttpClientHelper()
                .post("/rce-app/post-label/app/submitPersonalPostLabelApply", params, new Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo data) {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode e) {
                        if (callback != null) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    /**
     * 删除用户自定义标签
     *
     * @param id       标签id
     * @param callback
     */
    public void requestDeleteUserJobTagById(String id,
            SimpleResultCallback<GsonBaseInfo> callback) {
        // The id is sent both in the path and as a parameter.
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestDeleteUserJobTagById taskDispatcher or httpClientHelper is not init",
                    true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        this.taskDispatcher.getHttpClientHelper().delete(
                String.format("/rce-app/post-label/app/delPersonalPostLabel/%s", id), params,
                new Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo data) {
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode e) {
                        if (callback != null) {
                            callback.onFail(e);
                        }
                    }
                });
    }


    /**
     * Copies the big portrait into portrait_url when the small one is empty, then pushes staffInfo
     * into the IM cache. Unlike diffStaff, it generates no default avatar, and it changes the
     * object passed in.
     */
    public void refreshCacheUserInfo(StaffInfo staffInfo) {
        String avatarUrl = null;
        if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
            avatarUrl = staffInfo.getPortraitUrl();
        } else if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl())) {
            avatarUrl = staffInfo.getPortraitBigUrl();
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            staffInfo.setPortraitUrl(avatarUrl);
        }
        RongIM.getInstance().refreshStaffInfoCache(staffInfo);
    }


    /**
     * 获取部分staff数据
     *
     * @param limit 最多返回的条数
     */
    public List<StaffInfo> getLimitUser(int limit) {
        // Reads up to limit t_staff rows synchronously. With no ORDER BY, which rows come back is
        // up to SQLite. Errors are reported through SentryReportUtil, and the rows read so far are
        // returned.
        List<StaffInfo> infos = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getLimitUser taskDispatcher or db is not init", true);
            return infos;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();

        if (db != null) {
            Cursor cursor = null;
            // The limit is bound as a string argument to the single placeholder.
            String sql = "SELECT t_staff.uid,\n" +
                    "       t_staff.email,\n" +
                    "       t_staff.name,\n" +
                    "       t_staff.mobile,\n" +
                    "       t_staff.tel,\n" +
                    "       t_staff.portrait_url,\n" +
                    "       t_staff.portrait_big_url,\n" +
                    "       t_staff.depart_id,\n" +
                    "       t_staff.company_id,\n" +
                    "       t_staff.duty,\n" +
                    "       t_staff.version,\n" +
                    "       t_staff.user_type,\n" +
                    "       t_depart.depart_path,\n" +
                    "       t_depart.manager_id, \n" +
                    "       t_depart.name AS depart_name,\n" +
                    "       t_staff.alias,\n" +
                    "       t_staff.supervisor_id,\n" +
                    "       t_staff.supervisor_name,\n" +
                    "       t_staff.int_p1,\n" +
                    "       t_staff.int_p2,\n" +
                    "       t_staff.vchar_p3,\n" +
                    "       t_staff.executive_level,\n" +
                    "       t_staff.extra,\n" +
                    "       t_staff.staff_no,\n" +
                    "       t_staff.job_tag\n" +
                    "FROM t_staff\n" +
                    "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                    "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n LIMIT ?";
            try {
                cursor = db.rawQuery(sql, new String[]{limit + ""});
                while (cursor.moveToNext()) {
                    StaffInfo staffInfo = new StaffInfo();
                    if (cursor.getColumnIndex("uid") != -1) {
                        staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                    }
                    if (cursor.getColumnIndex("email") != -1) {
                        staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                    }
                    if (cursor.getColumnIndex("name") != -1) {
                        staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    }
                    if (cursor.getColumnIndex("mobile") != -1) {
                        staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
                    }
                    if (cursor.getColumnIndex("tel") != -1) {
                        staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                    }
                    if (cursor.getColumnIndex("portrait_url") != -1) {
                        staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                    }
                    if (cursor.getColumnIndex("portrait_big_url") != -1) {
                        staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
                    }
                    if (cursor.getColumnIndex("depart_id") != -1) {
                        staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
                    }
                    if (cursor.getColumnIndex("company_id") != -1) {
                        staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
                    }
                    if (cursor.getColumnIndex("manager_id") != -1) {
                        staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
                    }
                    if (cursor.getColumnIndex("depart_name") != -1) {
                        staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
                    }
                    if (cursor.getColumnIndex("duty") != -1) {
                        staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
                    }
                    if (cursor.getColumnIndex("version") != -1) {
                        staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    }
                    if (cursor.getColumnIndex("user_type") != -1) {
                        staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                    }
                    if (cursor.getColumnIndex("depart_path") != -1) {
                        staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                    }
                    if (cursor.getColumnIndex("alias") != -1) {
                        staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                    }
                    if (cursor.getColumnIndex("supervisor_id") != -1) {
                        staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                    }
                    if (cursor.getColumnIndex("supervisor_name") != -1) {
                        staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                    }
                    if (cursor.getColumnIndex("int_p1") != -1) {
                        staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                    }
                    if (cursor.getColumnIndex("int_p2") != -1) {
                        staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                    }
                    if (cursor.getColumnIndex("vchar_p3") != -1) {
                        staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                    }
                    if (cursor.getColumnIndex("executive_level") != -1) {
                        staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                    }
                    if (cursor.getColumnIndex("extra") != -1) {
                        staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                    }
                    if (cursor.getColumnIndex("staff_no") != -1) {
                        staffInfo.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
                    }
                    if (cursor.getColumnIndex("job_tag") != -1) {
                        staffInfo.setJob_tag(cursor.getString(cursor.getColumnIndex("job_tag")));
                    }
                    infos.add(staffInfo);
                }
            } catch (Exception e) {
                SentryReportUtil.getInstance().reportException(e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return infos;
    }

    /**
     * 根据id从results查询头像
     */
    public String getUserPortraitUrl(String tartId, List<StaffInfo> results) {
        // Finds the first entry whose id equals tartId and returns its portrait, or a generated
        // default if that is empty; returns null when none match. Each entry must have a non-null
        // id.
        for (StaffInfo result : results) {
            if (result.getUserId().equals(tartId)) {
                String url = result.getPortraitUrl();
                if (TextUtils.isEmpty(url)) {
                    return DefaultPortraitGenerate.generateDefaultAvatar(result);
                }
                return url;
            }
        }
        return null;
    }

    /**
     * Parses extra as AppRobotInfo JSON for robots other than the file-transfer robot. Other
     * users, bad JSON or null input give null.
     */
    public AppRobotInfo getAppRobotInfo(StaffInfo staffInfo) {
        if (staffInfo != null && staffInfo.getUserType() == UserType.ROBOT && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), staffInfo.getUserId())) {
            try {
                return new Gson().fromJson(staffInfo.getExtra(), AppRobotInfo.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same, but reads the StaffInfo only from the memory cache, so a robot that isn't cached gives
     * null.
     */
    public AppRobotInfo getAppRobotInfo(String userId) {
        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false);
        if (staffInfo != null && staffInfo.getUserType() == UserType.ROBOT && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), userId)) {
            try {
                return new Gson().fromJson(staffInfo.getExtra(), AppRobotInfo.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Compares the int user type with ROBOT's value. If the search result has no extra, it is
     * taken from UserDataCacheManager.getStaffInfo. An empty extra, bad JSON or a null pointer
     * during parsing gives null.
     */
    public AppRobotInfo getAppRobotSearchInfo(SearchStaffInfo staffInfo) {
        String userId = staffInfo.getId();
        int userType = staffInfo.getUserType();
        String extra = staffInfo.getExtra();
        if (userType == UserType.ROBOT.getValue() && !TextUtils.equals(FeatureConfigManager.getInstance().getFileTransferRobotId(), userId)) {
            try {
                if (TextUtils.isEmpty(extra)) {
                    StaffInfo sInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);
                    if (sInfo != null) {
                        extra = sInfo.getExtra();
                    }
                }
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        return new Gson().fromJson(extra, AppRobotInfo.class);
                    } catch (JsonSyntaxException e) {
                        SLog.e("Teams-Log", TAG, e.getMessage());
                        return null;
                    } catch (NullPointerException e) {
                        SLog.e("Teams-Log", TAG, e.getMessage());
                        return null;
                    }
                }
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses limit;;;entry;;entry into at most limit entries. Input without ;;; gives an empty
     * list, and a single entry without ;; is returned whole whatever the limit.
     */
    public List<String> getJob_tags(String job_tag) {
        List<String> job_tags = null;
        try {
            job_tags = new ArrayList<>();
            if (!TextUtils.isEmpty(job_tag)) {
                if (job_tag.contains(";;;")) {
                    String[] strings = job_tag.split(";;;");
                    if (strings.length > 1) {
                        // A non-numeric count throws NumberFormatException before anything is
                        // added, so the catch returns an empty list.
                        int size = Integer.valueOf(strings[0]);
                        String tempJob_String = strings[1];
                        if (!TextUtils.isEmpty(tempJob_String)) {
                            if (tempJob_String.contains(";;")) {
                                String[] tempStrings = tempJob_String.split(";;");
                                // Only the first `size` pieces are taken, so "2;;;dev;;qa;;ops"
                                // yields [dev, qa]; a larger count takes every piece.
                                for (int i = 0; i < size && i < tempStrings.length; i++) {
                                    job_tags.add(tempStrings[i]);
                                }
                            } else {
                                job_tags.add(tempJob_String);
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            return job_tags;
        }
        return job_tags;
    }


    /**
     * Returns the pending (upload_status 0) active time for one uid, day and hour, taken from the
     * first matching row. Returns 0 when there is no row, on error, or when input is missing.
     */
    public long getAppExistingDuration(String uid, String timeDay, String hourOfDay) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(timeDay) && !TextUtils.isEmpty(hourOfDay)) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return 0;

            long tmp = 0;
            Cursor cursor = null;
            try {
                String SQL_QUERY_APP_USE_DURATION = "SELECT active_time_hour_of_day from t_app_use_time where uid = ? AND time_day = ? AND time_hour_of_day =? AND upload_status= 0";
                cursor = db.rawQuery(SQL_QUERY_APP_USE_DURATION, new String[]{uid, timeDay, hourOfDay});
                if (cursor != null && cursor.moveToFirst()) {
                    int activeTimeIndex = cursor.getColumnIndex("active_time_hour_of_day");
                    tmp = cursor.getLong(activeTimeIndex);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "getSpeechText: error - " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return tmp;
        }
        SLog.e("Teams-Log", TAG, "saveRobotInfoToDB taskDispatcher or db is not init", true);
        return 0;
    }

    /**
     * Inserts one t_app_use_time row per entry of durations, all marked pending, in one
     * transaction. Keys are a day and an hour separated by a space; the part after the space, such
     * as 13, becomes time_hour_of_day.
     */
    public void savePendingDurationsToDatabase(String uid,final ConcurrentHashMap<String, AppActiveTimeInfo> durations) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || durations == null || durations.isEmpty()) {
            SLog.e("Teams-Log", TAG, "savePendingDurationsToDatabase taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;

        db.beginTransaction();
        SQLiteStatement statement = null;
        List<String> pendingList = new ArrayList<>();
        try {
            String INSERT_APP_USE_RECORD = "INSERT INTO t_app_use_time(uid, time_day, time_hour_of_day, active_time_hour_of_day,start_time,end_time,upload_status) VALUES(?, ?, ?, ?, ?, ?, ?)";
            statement = db.compileStatement(INSERT_APP_USE_RECORD);

            // ConcurrentHashMap iteration is weakly consistent: entries added while the loop runs
            // may or may not be seen.
            for (Map.Entry<String, AppActiveTimeInfo> entry : durations.entrySet()) {
                AppActiveTimeInfo info = entry.getValue();
                if(info == null){
                    continue;
                }
                String key = entry.getKey();
                // The key must contain a space; the first two pieces become the day and the hour.
                String[] timeParts = key.split(" ");
                String timeOfDay = timeParts[0];
                String timeHourOfDay = timeParts[1];
                long activeTime = info.duration;
                long startTime = info.startTime;
                long endTime = info.endTime;
                SLog.d("Teams-Log",TAG, "recordForegroundDuration 每次回到后台存储的时间对象："+info.toString(), true);
                statement.clearBindings();
                statement.bindString(1, uid);
                statement.bindString(2, timeOfDay);
                statement.bindString(3, timeHourOfDay);
                statement.bindLong(4, activeTime);
                statement.bindLong(5, startTime);
                statement.bindLong(6, endTime);
                statement.bindLong(7, 0);
                statement.executeInsert();
                pendingList.add(key);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log",TAG, "recordForegroundDuration Error in savePendingDurationsToDatabase: " + e.getMessage(), true);
        } finally {
            if (statement != null) statement.close();
            // Removal happens in finally, after endTransaction, and covers every key whose insert
            // ran.
            db.endTransaction();
            if(!pendingList.isEmpty()){
                for(String key : pendingList){
                    Log.d(TAG, "recordForegroundDuration savePendingDurationsToDatabase: key:"+key+" pendingDurations的大小："+durations.size());
                    durations.remove(key);
                }
            }
        }
    }

    /**
     * Upserts a day's total for uid as pending. callback.onSuccess runs inside the transaction,
     * after it has been marked successful but before endTransaction commits.
     */
    public void saveEveryDayUseTimeToDatabase(String uid, String day, String timeValues, Callback<String> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(day) || TextUtils.isEmpty(timeValues)) {
            SLog.e("Teams-Log", TAG, "saveEveryDayUseTimeToDatabase taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;

        db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            String INSERT_APP_USE_TOTAL_TIME = "INSERT OR REPLACE INTO t_app_use_total_time(uid, time_day, use_time,upload_status) VALUES(?, ?, ?, ?)";
            statement = db.compileStatement(INSERT_APP_USE_TOTAL_TIME);
            statement.clearBindings();
            statement.bindString(1, uid);
            statement.bindString(2, day);
            statement.bindString(3, timeValues);
            statement.bindLong(4, 0);

            statement.executeInsert();
            db.setTransactionSuccessful();
            // The callback receives the day string, not the stored value.
            if(callback != null){
                callback.onSuccess(day);
            }

        } catch (Exception e) {
            SLog.e("Teams-Log",TAG, "recordForegroundDuration Error in savePendingDurationsToDatabase: " + e.getMessage(), true);
            if(callback != null){
                callback.onFail(RceErrorCode.UNKNOWN);
            }
        } finally {
            if (statement != null) statement.close();
            db.endTransaction();
        }
    }

    /**
     * Sums pending rows for days from dayOfWeek up to, but not including, dayToday into one
     * 24-slot array per day. The day bounds are compared as text, so day strings must sort in date
     * order.
     */
    public ConcurrentHashMap<String, AtomicLongArray> getAppExistingDurationBeforeToday(String uid, String dayToday,String dayOfWeek) {
        ConcurrentHashMap<String, AtomicLongArray> cacheData = new ConcurrentHashMap<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(dayToday) || TextUtils.isEmpty(dayOfWeek)) {
            SLog.e("Teams-Log", TAG, "getAppExistingDurationBeforeToday taskDispatcher or db is not init", true);
            return cacheData;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return cacheData;

        Cursor cursor = null;
        try {
            String queryPendingRecords = "SELECT * from t_app_use_time where uid = ? AND time_day >= ? AND time_day < ? AND upload_status = 0";
            cursor = db.rawQuery(queryPendingRecords, new String[]{uid, dayOfWeek, dayToday});
            SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday: 判空cursor："+(cursor!=null),true);
            if (cursor != null) {
                int rowCount = cursor.getCount();
                SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday:rowCount: " + rowCount, true);
                if(rowCount>0){
                    if (cursor.moveToFirst()) {
                        int timeOfDayIndex = cursor.getColumnIndexOrThrow("time_day");
                        int hourOfDayIndex = cursor.getColumnIndexOrThrow("time_hour_of_day");
                        int activeTimeIndex = cursor.getColumnIndexOrThrow("active_time_hour_of_day");
                        int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
                        int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
                        do {
                            String timeOfDay = cursor.getString(timeOfDayIndex);
                            String timeHourOfDay = cursor.getString(hourOfDayIndex);
                            long activeTime = cursor.getLong(activeTimeIndex);
                            long startTime = cursor.getLong(startTimeIndex);
                            long endTime = cursor.getLong(endTimeIndex);
                            // Only rows with both keys, a non-negative active time and a positive
                            // start before a positive end are counted.
                            if(!TextUtils.isEmpty(timeOfDay) && !TextUtils.isEmpty(timeHourOfDay)
                                    && activeTime>=0L && startTime>0 && endTime>0 && startTime<endTime){
                                SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday:timeOfDay:"
                                        + timeOfDay+" timeHourOfDay："+ timeHourOfDay+" activeTime:"+activeTime,true);
                                // computeIfAbsent creates a zeroed 24-slot array the first time a
                                // day appears.
                                AtomicLongArray hourlyUsage = cacheData.computeIfAbsent(timeOfDay,
                                        value -> new AtomicLongArray(24));
                                // An hour that doesn't parse, or lies outside 0 to 23, throws and
                                // stops the loop; days read so far are still returned.
                                int hour = Integer.parseInt(timeHourOfDay);
                                long currentTime = hourlyUsage.get(hour);
                                // 累积活跃时长，单个小时最多记一小时
                                currentTime = currentTime + activeTime;
                                // Each hour is capped at one hour of milliseconds: 3,000,000 plus
                                // 900,000 gives 3,900,000, which is stored as 3,600,000.
                                long newTime = Math.min(currentTime, 3600000L);
                                hourlyUsage.set(hour, newTime);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "recordForegroundDuration getSpeechText: error - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cacheData;
    }

    /**
     * Deletes every t_app_use_time row for uid on that day, uploaded or not.
     */
    public void deleteAppActiveTabForDay(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "saveRobotInfoToDB taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            String DELETE_APP_USE_TIME_RECORD = "DELETE FROM t_app_use_time where uid = ? AND time_day = ? ";
            SQLiteStatement statement = db.compileStatement(DELETE_APP_USE_TIME_RECORD);
            statement.bindString(1, uid);
            statement.bindString(2, time_day);
            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes uploaded (status 1) rows of days before time_day, compared as text.
     */
    public void deleteAppUseAllTimesForUploaded(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "deleteAppUseTimeForEveryDay taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            String DELETE_APP_USE_TIME = "DELETE FROM t_app_use_time where uid = ? AND time_day < ? AND upload_status = 1";
            SQLiteStatement statement = db.compileStatement(DELETE_APP_USE_TIME);
            statement.bindString(1, uid);
            statement.bindString(2, time_day);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks all of a day's rows as uploaded (status 1), which makes them eligible for
     * deleteAppUseAllTimesForUploaded on a later day.
     */
    public void updateAppUseAllTimesForEveryDay(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "deleteAppUseTimeForEveryDay taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            String UPDATE_APP_USE_TIME = "UPDATE t_app_use_time SET upload_status = ?  where uid = ? AND time_day = ?";
            SQLiteStatement statement = db.compileStatement(UPDATE_APP_USE_TIME);
            statement.bindLong(1, 1);
            statement.bindString(2, uid);
            statement.bindString(3, time_day);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Refreshes the IM cache with a new pendant URL for a stored user. The database is not
     * written, and unknown users are ignored.
     */
    public void updateStaffInfoPendantUrl(String userId,String pendantUrl){
        StaffInfo staffInfo = getInstance().getStaffInfoFromDB(userId);
        if(staffInfo!=null){
            String url = "";
            if(!TextUtils.isEmpty(staffInfo.getPortraitUrl())){
                url = staffInfo.getPortraitUrl();
            }else if(!TextUtils.isEmpty(staffInfo.getPortraitBigUrl())){
                url = staffInfo.getPortraitBigUrl();
            }else {
                url = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
            }
            if(!TextUtils.isEmpty(url)){
                staffInfo.setPortraitUrl(url);
            }
            staffInfo.setPendantUrl(pendantUrl);
            IMTask.IMKitApi.refreshStaffInfoCache(staffInfo);
        }
    }

    /**
     * Reports one sync unit for any user type.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 1;
    }
}
