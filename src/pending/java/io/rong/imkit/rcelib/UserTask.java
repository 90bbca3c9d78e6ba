package io.rong.imkit.rcelib;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.bean.QRCodeScanResultInfo;
import cn.rongcloud.common.bean.WearPendantStaffBean;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.ApprovalMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

public class UserTask extends ITask {
  /**
   * 1 × 60 × 60 × 1000 = 3,600,000 ms.
   */
  private static final int ONE_HOUR = 1 * 60 * 60 * 1000;
  private static final String STAFF_SEARCH = "/rce-app/search/staffs";
  /**
   * %s takes the staff id.
   */
  private static final String STAFF_INFO = "/staffs/%s";
  private static final String STAFF_PENDANT_LIST = "/rce-app/avatarAccessory/app/list";
  private static final String GET_STAFF_PENDANTS = "/rce-app/avatarAccessory/app/info/%s";
  /**
   * %d takes a numeric version.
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
  private static final String POSITION_SEARCH = "/misc/duty/search";
  private static final String QUERY_PERSONAL_CARD = "/rce-app/staffService/getPersonalCard";
  private static final String QUERY_TASK_NUM_URL = "/rce-app/task-manage/app/getRedDotTaskNum";
  private static final String QUERY_TASK_TODO_NUM_URL = "/rce-app/staffService/queryTaskTodoNum";
  private static final String SPECIAL_ATTENTION_LIST = "/rce-app/attention/list";
  private static final String STAFF_DELETE_SEARCH = "/rce-app/search/cloud/staffs";
  private static final String STAFF_DIFF = "/staffs/diff/%s";
  private static final String STAFF_EMAIL_SEARCH = "/staffs/search/email";
  private static final String STAFF_HOME_PAGE_VISIBLE = "/rce-app/staffService/checkBrowseHomePageAuth";
  private static final String STAFF_MOBILE_SEARCH = "/staffs/search/mobile";
  private static final String STAFF_UPDATE_ALIAS = "/userrelation/alias/%s";
  private static final String STAFF_UPDATE_PORTRAIT = "/staffs/%s/portrait";
  private static final String TEAMS_MANUAL_CUSTOMER = "/rce-app/userRemindPush/teamsManualCustomer";
  private static final String USER_INFO = "/user/%s";
  private static final String VISITOR_MODIFY_NAME = "/visitors/%s/name";

  /**
   * Last star-contact version read from the database. It stays 0 until onPrepareSyncData has
   * loaded it.
   */
  private long starContactVersion;

  /**
   * Notified on the UI thread after a star-contact diff reports a change. Null entries are
   * skipped.
   */
  private List<StarContactChangedObserver> starContactChangedObservers = new ArrayList<>();
  /**
   * Notified on the UI thread when the signed-in user's own staff info is refreshed.
   */
  private List<StaffChangedObserver> staffChangedObservers = new ArrayList<>();

  public interface StaffChangedObserver extends ITaskObserver {

    void onChanged(StaffInfo staffInfo);
  }

  public interface StarContactChangedObserver extends ITaskObserver {

    void onStarContactChanged();
  }

  public final String SUPER_ADMIN_ID = "fGpg5fuCsF2PWCD4uZ8Dzh";
  private Runnable userRunnable;
  private TreeSet<String> executiveIdSet;

  private UserTask() {
  }

  public static UserTask getInstance() {
    return SingleTonHolder.sIns;
  }

  /**
   * The holder class creates the single instance lazily on first use of getInstance, with the
   * class loader guarding it.
   */
  private static class SingleTonHolder {
    private static UserTask sIns = new UserTask();
  }

  @Override
  public void onInit(final Application application, TaskDispatcher dispatcher) {
    super.onInit(application, dispatcher);
    // Handles user status notices and approval messages. Returning true marks a message as handled
    // by this router.
    IMTask.getInstance().addReceiveMessageWrapperRouter(
        new IMTask.ReceiveMessageWrapperRouter() {
          @Override
          public boolean onReceived(
              final Message message, int left, boolean hasPackage, boolean offline) {
            if (message.getContent() instanceof UpdateStatusMessage) {
              UpdateStatusMessage userMessage = (UpdateStatusMessage) message.getContent();
              UpdateStatusMessage.CommandType commandType = userMessage.getCommandType();
              // A notice without a command is not claimed, so other routers can still handle it.
              if (commandType == null) return false;
              switch (commandType) {
                case Fav_Contact_Updated:
                  // Uses the version stored by onPrepareSyncData. Observers are told only when the
                  // callback reports true, and are called on the UI thread.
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
                  if (taskDispatcher != null) {
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                        VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new
                            SimpleResultCallback<Long>() {
                              @Override
                              public void onSuccessOnUiThread(final Long dbVersion) {
                                // A diff is fetched only when the stored staff version is older
                                // than the notice's sent time, so notices about data already held
                                // are ignored.
                                if (dbVersion < message.getSentTime()) {
                                  // The delay is a random whole number of seconds from 0 to 299,
                                  // so clients that get the same notice do not all request the
                                  // diff at once. For example, 42 posts the diff 42000 ms later.
                                  int time = new Random().nextInt(300);
                                  // userRunnable is shared by every command type, so a new notice
                                  // cancels whatever sync is still pending. This includes a
                                  // pending pendant sync, and only the last scheduled one runs.
                                  if (userRunnable != null) {
                                    taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                  }
                                  userRunnable = new Runnable() {
                                    @Override
                                    public void run() {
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
                case Staff_Updated:
                  // Only a notice about the signed-in user refreshes that user's profile right
                  // away. Everyone else is caught up by the delayed diff below.
                  if (taskDispatcher != null && !TextUtils.isEmpty(userMessage.getId())
                      && userMessage.getId().equals(RongIM.getInstance().getCurrentUserId())) {
                    getStaffInfoFromServer(userMessage.getId(), new SimpleResultCallback<StaffInfo>() {
                      @Override
                      public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        // The current-user record is updated before observers run, so observers
                        // read the new data.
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
                case Depart_Member_Updated:
                  if (taskDispatcher != null) {
                    if (taskDispatcher.getDbHelper() == null) {
                      SLog.e("Teams-Log", TAG, "Depart_Member_Updated db is not init");
                      // Returning true still consumes the message even though nothing is synced.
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
                    VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                            VersionHelper.ServiceType.PENDANT, taskDispatcher.getWorkHandler(), new
                                    SimpleResultCallback<Long>() {
                                      @Override
                                      public void onSuccessOnUiThread(final Long dbVersion) {
                                        if (dbVersion < message.getSentTime()) {
                                          // Pendant syncs wait only 0 to 4 seconds, unlike the 0
                                          // to 299 seconds used for staff diffs.
                                          int time = new Random().nextInt(5);
                                          Log.d(TAG, "挂件更新onReceived:count： " + time);

                                          if (userRunnable != null) {
                                            taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                          }
                                          userRunnable = new Runnable() {
                                            @Override
                                            public void run() {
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
                case APP_SYNC_PERSONAL_QR_CODE_REFRESH:
                  // 刷新个人二维码
                  EventBus.getDefault().post(new RouterEvent.PersonalQrCodeRefreshEvent());
                  break;
                case APP_SYNC_PERSONAL_QR_CODE_SCAN_RESULT:
                  // 个人二维码扫描结果
                  String content = userMessage.getContent();
                  // Empty content is ignored. A scan result is posted only when the JSON parses to
                  // a non-null object.
                  if (!TextUtils.isEmpty(content)) {
                    QRCodeScanResultInfo resultInfo = GsonUtil.getInstance().fromJson(content, QRCodeScanResultInfo.class);
                    if (resultInfo != null) {
                      EventBus.getDefault().post(new RouterEvent.PersonalQrCodeScanResultEvent(resultInfo));
                    }
                  }
                  break;
                default:
                  break;
              }
              // Every UpdateStatusMessage with a known command is consumed here, including
              // unlisted ones that fall to default. Only a null command returns false above.
              return true;
            } else if (message.getContent() instanceof ApprovalMessage) {
              // 处理审批消息
              // 审批跟文件传输助手的逻辑一样，信息来自后台的机器人，通过userId拉取用户信息
              UserBasicInfo userBasicInfo = getRobotUserInfoFromDb(
                  message.getSenderUserId());
              // The robot profile is fetched only when it is not already stored. There is no
              // callback, so the result is only stored.
              if (userBasicInfo == null) {
                getRobotUserInfoFromServer(message.getSenderUserId(), null);
              }
              return true;
            }
            // Other message types are left for the other routers.
            return false;
          }
        });
    RongIM.setUserInfoProvider(new UserDataProvider.UserInfoProvider() {
      @Override
      public void getStaffInfo(String userId, Callback<StaffInfo> callback) {
        if (TextUtils.isEmpty(userId)) {
          // An empty id is rejected with an exception rather than a failed callback.
          throw new RuntimeException("userId can't be null");
        }
        // 由于文件传输助手的信息来自后台的机器人，要通过userId拉取用户信息
        if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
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
          UserTask.getInstance().getStaffInfoFromServer(userId, callback);
        }
      }
    }, true);
  }

  @Override
  public void onLoginSuccess(String token, StaffInfo staffInfo) {
    // User info is sent along with outgoing messages from login onward.
    RongIM.getInstance().setMessageAttachedUserInfo(true);
  }

  @Override
  public void onPrepareSyncData(final UserType curUserType, final SyncDataResultCallback callback) {
    // Without a dispatcher or database nothing is synced and the callback is not invoked.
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
            // Staff diffing runs only for staff users. Star contacts below are synced for every
            // user type.
            if (UserType.STAFF.equals(curUserType)) {
              diffStaff(staffVersion, new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                  taskDispatcher.handleSyncResult(callback, UserTask.this,
                      1L, RceErrorCode.SUCCESS);
                  // The fixed super-admin id is removed from local tables after every successful
                  // staff sync. The delete runs on the work handler.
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
                  // On failure the stored version is reported, together with the error code.
                  taskDispatcher.handleSyncResult(callback, UserTask.this, staffVersion, e);
                  SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_STAFF" + "-onFail", true);
                }
              });
            }
          }
        });
    VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF,
        taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
          @Override
          public void onSuccessOnUiThread(final Long starContactVersion) {
            // Kept so that later Fav_Contact_Updated notices diff from this version.
            UserTask.this.starContactVersion = starContactVersion;
            getStarContactListFromServer(UserTask.this.starContactVersion,
                new Callback<Boolean>() {
                  @Override
                  public void onSuccess(Boolean aBoolean) {
                    // The star-contact result is reported separately from the staff result, using
                    // the version read above.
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

  @Override
  protected void onReLogin(ReLoginType reLoginType) {
    // Executive ids are cleared before the base class handles the re-login.
    clearExecutiveIds();
    super.onReLogin(reLoginType);
  }

  @Override
  protected void onInactive() {
    // Cleared before the base class handles going inactive.
    clearExecutiveIds();
    super.onInactive();
  }

  @Override
  protected void onLogout() {
    // Cleared before the base class handles logout.
    clearExecutiveIds();
    super.onLogout();
  }

  private void deleteStaffs(List<StaffInfo> list) {
    // A null or empty list does nothing. Each entry is removed by its user id, one transaction per
    // staff.
    if (list == null || list.size() == 0) return;
    for (StaffInfo staffInfo : list) {
      deleteStaffById(staffInfo.getUserId());
    }
  }

  private void deleteStaffById(String staffIds) {
    if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "deleteStaffById taskDispatcher or db is not init", true);
      return;
    }
    // An empty id returns before the database is opened.
    if (TextUtils.isEmpty(staffIds)) {
      return;
    }
    // The same id is bound to all five deletes: the staff row, favourites, group membership, the
    // conversation whose cid equals the id, and organization membership.
    String DELETE_STAFF = "DELETE FROM t_staff WHERE uid = ?";
    String DELETE_FAV = "DELETE FROM t_fav_contact WHERE contact_id = ?";
    String DELETE_MEMBER = "DELETE FROM t_group_member WHERE staff_id = ?";
    String DELETE_CONVERSATION = "DELETE FROM t_conversation WHERE cid = ?";
    String DELETE_ORGANIZATION = "DELETE FROM t_organization_member WHERE member_id = ?";

    String[] SQLs = {
        DELETE_STAFF, DELETE_FAV, DELETE_MEMBER, DELETE_CONVERSATION, DELETE_ORGANIZATION};
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database != null) {
      // All five deletes run in one transaction, so the id is removed from every table together.
      database.beginTransaction();
      for (int i = 0; i < SQLs.length; i++) {
        SQLiteStatement getStarContactStatement = database.compileStatement(SQLs[i]);
        getStarContactStatement.bindString(1, staffIds);
        getStarContactStatement.executeUpdateDelete();
        getStarContactStatement.close();
      }
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  private void deleteStaff(final String staffId) {
    if (TextUtils.isEmpty(staffId)) return;
    // Queued on the work handler so the database writes stay off the caller's thread. This needs
    // taskDispatcher to be set.
    taskDispatcher.getWorkHandler().post(new Runnable() {
      @Override
      public void run() {
        deleteStaffById(staffId);
      }
    });
  }
}
