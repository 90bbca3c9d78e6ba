/*
 * Keeps a local SQLite copy of the organization tree in step with the server, and answers tree
 * queries from that copy. Department rows live in t_depart. Membership rows in
 * t_organization_member link a member to its parent and carry an encoded path of ancestor
 * segments. Syncing runs two version-keyed diff requests, one per table, and each stores the
 * server timestamp as the next version. onPrepareSyncData starts both diffs, and
 * UpdateStatusMessage arrivals reschedule them after a random delay on the work handler. Read
 * methods usually post to that same work handler, query the tables, and decode paths into
 * OrganizationPathInfo lists before reporting through callbacks.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.DepartmentInfo;
import io.rong.imkit.model.DepartmentMemberDetailInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationMemberInfoBasic;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationStaffMemberPath;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.model.internal.InternalDepartmentList;
import io.rong.imkit.model.internal.InternalDepartmentMemberListInfo;
import io.rong.imkit.model.internal.InternalDiffOrganizationList;
import io.rong.imkit.model.internal.InternalOrganizationNodeInfo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton task registered with the TaskDispatcher, which supplies the database helper, HTTP
 * client and work handler used by every method below.
 */
public class OrganizationTask extends ITask {
  private static final String TAG = "OrganizationTask";

  /**
   * Relative server paths. In the diff templates, %s is filled with the locally stored version, so
   * the server returns only changes made after it.
   */
  private static final String ORGANIZATION_DIFF = "/organization/diff/%s";
  private static final String DEPARTMENTS_DIFF = "/departments/diff/%s";
  private static final String DEPARTMENTS_TREE = "/departments/tree";
  private static final String DEPARTMENTS_MEMBERS = "/departments/%s/branches";
  private static final String DEPARTMENTS_MEMBER_DETAIL_INFO =
      "/departments/%s/members/%s"; // 获取部门成员详细信息 (PCUID,MemberUID)
  private static final String DEPARTMENTS_INFO = "/departments/%s";
  private static final String DEPARTMENTS_ROOT_MEMBERS = "/departments/root";
  /**
   * Separators of the encoded path in t_organization_member: segments are joined by ";;;" and each
   * segment is "type;;id". For example, a company c1 followed by a department d1 encodes as
   * "2;;c1;;;1;;d1" when their type ordinals are 2 and 1.
   */
  public static final String ORGANIZATION_PATH_SPLIT = ";;;";
  public static final String ORGANIZATION_INFO_SPLIT = ";;";
  /**
   * Position of the root company in a decoded path list.
   */
  private final int ROOT_COMPANY_INDEX = 0;
  private final int INDEPENDENT_COMPANY_INDEX = 1;
  /**
   * Type code that decodePathInfo treats as a company segment; it is also the placeholder type
   * before the segment's type field is parsed.
   */
  private final int ORGANIZATION_COMPANY_TYPE = 2;
  /**
   * Pending delayed diffs from the last update message, kept so a newer message can cancel them
   * before posting replacements and diffs don't pile up.
   */
  private Runnable memberRunnable;
  private Runnable departmentRunnable;

  /**
   * Instances come only from the holder class, which the JVM initializes lazily and once on first
   * getInstance call.
   */
  private OrganizationTask() {}

  private static class SingleTonHolder {
    private static OrganizationTask sIns = new OrganizationTask();
  }

  @Override
  public void onInit(Application application, TaskDispatcher dispatcher) {
    super.onInit(application, dispatcher);

    IMTask.getInstance()
        .addReceiveMessageWrapperRouter(
            new IMTask.ReceiveMessageWrapperRouter() {
              @Override
              public boolean onReceived(
                  Message message, int left, boolean hasPackage, boolean offline) {
                // Every UpdateStatusMessage makes the router return true, whatever its command
                // type and even when the database is missing. Any other content returns false.
                if (message.getContent() instanceof UpdateStatusMessage) {
                  UpdateStatusMessage updateStatusMessage =
                      (UpdateStatusMessage) message.getContent();
                  if (updateStatusMessage.getCommandType()
                      == UpdateStatusMessage.CommandType.Depart_Member_Updated) {
                    // 为了防止直接现在就执行拉取耗时操作，这里增加一个随机延时处理，最大5分钟的时间
                    int ranSeconds = new Random().nextInt(60 * 5);
                    if (taskDispatcher.getDbHelper() == null) {
                      SLog.e(
                          "Teams-Log",
                          TAG,
                          "onReceived db is not init");
                      return true;
                    }
                    // 先同步部门
                    final long departmentVersion =
                        VersionHelper.getVersion(
                            taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
                    long departmentTime = departmentVersion;
                    // The stored version is the server timestamp saved by the last diff. A sync is
                    // scheduled only when that timestamp is older than the message's sent time.
                    if (departmentTime < message.getSentTime()) {
                      // Cancels a still-pending department diff from an earlier message, so only
                      // the newest one runs.
                      if (departmentRunnable != null) {
                        taskDispatcher.getWorkHandler().removeCallbacks(departmentRunnable);
                      }
                      departmentRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              diffDepartment(
                                  departmentVersion,
                                  new Callback<List<DepartmentInfo>>() {
                                    @Override
                                    public void onSuccess(List<DepartmentInfo> departmentInfos) {}

                                    @Override
                                    public void onFail(RceErrorCode errorCode) {
                                      SLog.e(
                                          "Teams-Log",
                                          TAG,
                                          "diffDepartment failed errorCode : " + errorCode.getValue());
                                    }
                                  });
                            }
                          };
                      taskDispatcher
                          .getWorkHandler()
                          .postDelayed(departmentRunnable, ranSeconds * 1000);
                    }
                    // 再同步部门成员
                    final long departmentMemberVersion =
                        VersionHelper.getVersion(
                            taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);
                    long departmentMemberTime = departmentMemberVersion;
                    // Same staleness test and cancel-then-repost pattern as for departments,
                    // applied to the membership table's own version.
                    if (departmentMemberTime < message.getSentTime()) {
                      if (memberRunnable != null) {
                        taskDispatcher.getWorkHandler().removeCallbacks(memberRunnable);
                      }
                      memberRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              diffOrganization(
                                  departmentMemberVersion,
                                  new Callback<List<InternalOrganizationNodeInfo>>() {
                                    @Override
                                    public void onSuccess(
                                        List<InternalOrganizationNodeInfo> organizationMemberInfos) {}

                                    @Override
                                    public void onFail(RceErrorCode errorCode) {
                                      SLog.e(
                                          "Teams-Log",
                                          TAG,
                                          "diffOrganization failed errorCode : " + errorCode.getValue());
                                    }
                                  });
                            }
                          };
                      taskDispatcher
                          .getWorkHandler()
                          .postDelayed(memberRunnable, ranSeconds * 1000);
                    }
                  }
                  return true;
                }
                return false;
              }
            });
  }

  @Override
  public int onSyncDataCount(UserType userType) {
    if (UserType.VISITOR.equals(userType)) {
      return 0;
    }
    return 2;
  }

  @Override
  public void onPrepareSyncData(UserType curUserType, final SyncDataResultCallback callback) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "onPrepareSyncData db is not init");
      return;
    }
    // 同步部门
    final long departVersion =
        VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT);
    // 同步部门成员
    final long departMemberVersion =
        VersionHelper.getVersion(
            taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DEPARTMENT_MEMBER);

    System.out.println("time--开始diffDepartment: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.d("Teams-Log", TAG, "time--开始diffDepartment: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));

    diffDepartment(
        departVersion,
        new Callback<List<DepartmentInfo>>() {
          @Override
          public void onSuccess(List<DepartmentInfo> list) {
            SLog.d("Teams-Log", TAG, "diffDepartment, size = " + list.size());
            // Passes the version read before the request, not the new server timestamp that
            // diffDepartment stored.
            taskDispatcher.handleSyncResult(
                callback, OrganizationTask.this, departVersion, RceErrorCode.SUCCESS);
            EventBus.getDefault()
                .post(
                    new RouterEvent.SyncCompleteEvent(
                        RouterEvent.SyncCompleteEvent.DataType.DATA_DEPARTMENT, true));
            SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT-onSuccess");
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            EventBus.getDefault()
                .post(
                    new RouterEvent.SyncCompleteEvent(
                        RouterEvent.SyncCompleteEvent.DataType.DATA_DEPARTMENT, false));
            taskDispatcher.handleSyncResult(
                callback, OrganizationTask.this, departVersion, errorCode);
            SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_DEPARTMENT-onFail");
          }
        });
    System.out.println("time--开始diffOrganization: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.e("Teams-Log", TAG, "time--开始diffOrganization: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    diffOrganization(
        departMemberVersion,
        new Callback<List<InternalOrganizationNodeInfo>>() {
          @Override
          public void onSuccess(List<InternalOrganizationNodeInfo> organizationMemberInfos) {
            // Reports the membership sync using the pre-request version, like the department
            // branch above.
            taskDispatcher.handleSyncResult(
                    callback, OrganizationTask.this, departMemberVersion, RceErrorCode.SUCCESS);
            EventBus.getDefault()
                    .post(
                        new RouterEvent.SyncCompleteEvent(
                            RouterEvent.SyncCompleteEvent.DataType.DATA_ORGANIZATION, true));
            SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION-onSuccess");
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            EventBus.getDefault()
                    .post(
                        new RouterEvent.SyncCompleteEvent(
                            RouterEvent.SyncCompleteEvent.DataType.DATA_ORGANIZATION, false));
            taskDispatcher.handleSyncResult(
                callback, OrganizationTask.this, departMemberVersion, errorCode);
            SLog.d("Teams-Log", TAG, "Event.SyncCompleteEvent.DataType.DATA_ORGANIZATION-onFail");
          }
        });
  }

  @Override
  public void onLogout() {
    super.onLogout();
  }

  public static OrganizationTask getInstance() {
    return SingleTonHolder.sIns;
  }

  /**
   * Returning true drops the candidate from search results; see searchOrganizationFromDb.
   */
  public interface OrganizationSearchFilter {
    boolean filter(SearchOrganizationInfo organizationInfo);
  }

  /**
   * 获取 ID 节点下的一级成员，除自身外
   *
   * @param id 结点ID
   * @param callback 结果回调
   */
  public void getBasicDirectOrgMembers(
      final String id, final SimpleResultCallback<List<BaseOrgMemberInfo>> callback) {
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                // 从数据库中获取
                List<BaseOrgMemberInfo> list =
                    getBasicDirectOrgMembersFromDb(id, 0, Integer.MAX_VALUE);
                if (callback != null) {
                  callback.onSuccess(list);
                }
              }
            });
  }

  /**
   * 获取 ID 节点下的一级成员，除自身外
   *
   * @param id 结点ID
   * @param callback 结果回调
   */
  public void getDirectOrganizationMembers(
      final String id, final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                // 从数据库中获取
                List<OrganizationMemberInfo> list =
                    getDirectOrganizationMembersFromDb(
                        id, 0, Integer.MAX_VALUE, false /* withDependentCompany */);
                if (callback != null) {
                  callback.onSuccess(list);
                }
              }
            });
  }

  /**
   * 获取 ID 节点下所有成员以及子部门
   *
   * @param id 根节点结点ID
   * @param organizationTypes 针对公司、部门的过滤
   * @param callback 结果回调
   */
  public void getAllOrganizationMembers(
      final String id,
      final List<OrganizationType> organizationTypes,
      final boolean withDependent,
      final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                // 从数据库中获取
                List<OrganizationMemberInfo> list =
                    getAllOrganizationMembersFromDb(id, organizationTypes, withDependent);
                if (callback != null) {
                  callback.onSuccess(list);
                }
              }
            });
  }

  /**
   * 从本地找到在指定 path 下员工人数
   *
   * @param organizationPath
   * @param staffIds
   * @return
   */
  public int countStaffInOrganizationByPath(String organizationPath, Collection<String> staffIds) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "countStaffInOrganizationByPath db is not init");
      return 0;
    }
    String sql =
        "SELECT count(*) as count from t_organization_member \n"
            + "WHERE type = 0 and path LIKE ? and member_id in ("
            + toSqlInList(staffIds)
            + ")";
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return 0;
    }
    // The prefix is bound as a parameter. Only the id list is built into the SQL text, and it is
    // quoted by toSqlInList.
    Cursor cursor = db.rawQuery(sql, new String[] {organizationPath + "%"});
    int result = 0;
    if (cursor.moveToNext()) {
      result = cursor.getInt(0);
    }
    cursor.close();
    return result;
  }

  /**
   * 获取 id 对应员工的部门路径
   *
   * @param staffId
   * @param callback
   */
  public void getStaffPaths(
      final String staffId, final SimpleResultCallback<List<OrganizationStaffMemberPath>> callback) {
    if (callback == null) {
      return;
    }
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                List<OrganizationStaffMemberPath> list = getStaffPaths(staffId);
                callback.onSuccess(list);
              }
            });
  }

  /**
   * 获取 id 下面的员工/部门数量
   *
   * @param orgId
   * @return
   */
  public int getDepartOrCompanyTotalCount(String orgId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getDepartOrCompanyTotalCount db is not init");
      return 0;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return 0;
    }

    // Each CASE yields NULL for rows of other types, so a left join matches only the table for the
    // row's own type. The other count column stays NULL.
    Cursor cursor =
        db.rawQuery(
            "SELECT t_organization_member.type, "
                + "t_depart.member_count as dmember_count, "
                + "t_company.member_count as cmember_count FROM \n"
                + "t_organization_member left join t_depart on CASE \n                    "
                + "WHEN t_organization_member.type = 1 "
                + "THEN t_depart.uid = t_organization_member.member_id\n          END  "
                + "left join t_company on CASE \n                    "
                + "WHEN t_organization_member.type = 2 "
                + "THEN t_company.uid = t_organization_member.member_id \n          END   "
                + "WHERE t_organization_member.member_id = ?",
            new String[] {orgId});

    int count = 0;
    if (cursor.moveToNext()) {
      int type = cursor.getInt(cursor.getColumnIndex("type"));
      if (type == OrganizationType.DEPARTMENT.getValue()) {
        count = cursor.getInt(cursor.getColumnIndex("dmember_count"));
      } else if (type == OrganizationType.NORMAL_COMPANY.getValue()) {
        count = cursor.getInt(cursor.getColumnIndex("cmember_count"));
      }
    }
    cursor.close();

    return count;
  }

  /**
   * 获取 id 下面的员工路径(未包含部门路径信息)
   *
   * @param organizationId 部门/公司 id
   * @param toLoadStaffIds 要加载的子员工
   * @param excludeStaffIds 要排除出加载的子员工
   * @param limit
   * @param callback
   */
  public void getStaffPathsInOrganization(
      final String organizationId,
      final List<String> toLoadStaffIds,
      final List<String> excludeStaffIds,
      final int limit,
      final SimpleResultCallback<List<OrganizationStaffMemberPath>> callback) {
    if (callback == null) {
      return;
    }

    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                List<OrganizationStaffMemberPath> list =
                    getStaffPathsInOrganization(organizationId, toLoadStaffIds, excludeStaffIds, limit);
                callback.onSuccess(list);
              }
            });
  }

  /**
   * 获取好友表以外的高管
   *
   * @param callback
   */
  public void getAllExecutiveIdsExceptFriends(final SimpleResultCallback<List<String>> callback) {
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                if (taskDispatcher.getDbHelper() == null) {
                  SLog.e("Teams-Log", TAG, "getAllExecutiveIdsExceptFriends db is not init");
                  return;
                }
                SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
                if (sqLiteDatabase == null) {
                  return;
                }
                Cursor cursor =
                    sqLiteDatabase.rawQuery(
                        "SELECT s.uid FROM t_staff s LEFT JOIN t_friends f ON s.uid=f.uid WHERE s.executive_level=1 AND f.uid is"
                            + " null",
                        null);
                List<String> list = new ArrayList<>();
                while (cursor.moveToNext()) {
                  String uid = cursor.getString(0);
                  list.add(uid);
                }
                cursor.close();
                callback.onSuccess(list);
              }
            });
  }

  /**
   * 获取员工部门路径
   *
   * @param staffId 员工id
   * @return 部门路径
   */
  private List<OrganizationStaffMemberPath> getStaffPaths(String staffId) {
    List<OrganizationStaffMemberPath> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getStaffPaths db is not init");
      return list;
    }

    if (TextUtils.isEmpty(staffId)) {
      SLog.e("Teams-Log", TAG, "staffId is null");
      return list;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return list;
    }
    Cursor cursor =
        db.rawQuery(
            "select member_id, path, t_staff.executive_level from t_organization_member left join"
                + " t_staff on t_staff.uid = t_organization_member.member_id where type = 0 and"
                + " member_id = ?",
            new String[] {staffId});
    while (cursor.moveToNext()) {
      OrganizationStaffMemberPath staffMemberPath = new OrganizationStaffMemberPath();
      staffMemberPath.setId(cursor.getString(0));
      staffMemberPath.setDepartPath(cursor.getString(1));
      staffMemberPath.setExecutive(cursor.getInt(2) == 1);
      list.add(staffMemberPath);
    }
    cursor.close();
    return list;
  }

  /**
   * Posts getOrganizationPath to the work handler and hands back the raw path strings.
   */
  public void getrganizationPath(
      final String organizationId, final SimpleResultCallback<List<String>> callback) {
    if (callback == null) {
      return;
    }
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                List<String> list = getOrganizationPath(organizationId);
                callback.onSuccess(list);
              }
            });
  }

  /**
   * 获取员工/部门的路径
   *
   * @param memberId
   * @return
   */
  public List<String> getOrganizationPath(String memberId) {
    List<String> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getOrganizationPath db is not init");
      return list;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return list;
    }
    Cursor cursor =
        db.rawQuery(
            "select path from t_organization_member where member_id = ?", new String[] {memberId});
    while (cursor.moveToNext()) {
      list.add(cursor.getString(0));
    }
    cursor.close();
    return list;
  }

  /**
   * 获取员工/部门的路径
   *
   * @param memberId
   * @return
   */
  public List<OrganizationMemberInfoBasic> getOrganizationMemberInfoBasic(String memberId) {

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getOrganizationPath db is not init");
      return null;
    }
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return null;
    }
    String sql = "select parent_id,path,type from t_organization_member where member_id = ?";
    Cursor cursor = db.rawQuery(sql, new String[] {memberId});
    List<OrganizationMemberInfoBasic> list = new ArrayList<>();
    while (cursor.moveToNext()) {
      OrganizationMemberInfoBasic organizationMemberInfoBasic = new OrganizationMemberInfoBasic();
      String parentId = cursor.getString(0);
      String parentPath = cursor.getString(1);
      int type = cursor.getInt(2);

      organizationMemberInfoBasic.setId(memberId);
      organizationMemberInfoBasic.setParentId(parentId);
      organizationMemberInfoBasic.setType(type);
      organizationMemberInfoBasic.setParentPath(parentPath);

      list.add(organizationMemberInfoBasic);
    }
    cursor.close();
    return list;
  }
  /**
   * 查找 organizationId 下面的员工路径
   *
   * @param organizationId 部门 id
   * @param toLoadStaffIds 要加载的子员工
   * @param excludeStaffIds 要排除出加载的子员工
   * @param maxSelectCount 最大选择人数
   * @return
   */
  private List<OrganizationStaffMemberPath> getStaffPathsInOrganization(
      String organizationId,
      List<String> toLoadStaffIds,
      List<String> excludeStaffIds,
      int maxSelectCount) {
    List<OrganizationStaffMemberPath> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getStaffPathsInOrganization db is not init");
      return list;
    }
    final boolean checkMaxCount = maxSelectCount != 0;
    final boolean checkToLoadStaffIds = toLoadStaffIds != null;
    // An empty but non-null id list means nothing was asked for, so an empty list is returned
    // without querying.
    if (checkToLoadStaffIds && toLoadStaffIds.size() == 0) {
      SLog.e("Teams-Log", TAG, "getStaffPathsInOrganization toLoadStaffIds size is 0");
      return list;
    }
    final boolean checkExcludeStaffIds = excludeStaffIds != null && excludeStaffIds.size() > 0;

    SLog.d("Teams-Log", TAG, "getStaffPathsInOrg - initial");

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return list;
    }

    String initialSql =
        checkToLoadStaffIds
            ? "select member_id, type , path from t_organization_member where member_id in ( "
            + toSqlInList(toLoadStaffIds)
            + " )"
            : "select member_id, type , path from t_organization_member where parent_id=?";

    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select all member in org:" + organizationId + " start");
    long mark = System.currentTimeMillis();
    // The id list is inlined as quoted literals, so bind arguments are supplied only for the
    // parent_id form of the query.
    Cursor cursor =
        db.rawQuery(
            initialSql,
            checkToLoadStaffIds ? null : new String[] {String.valueOf(organizationId)});
    Set<String> memberIds = new HashSet<>();
    List<String> departmentIds = new ArrayList<>();
    while (cursor.moveToNext()) {
      String id = cursor.getString(0);
      int type = cursor.getInt(1);
      String path = cursor.getString(2);
      switch (type) {
        case 0:
          boolean needAdd = true;
          if (checkToLoadStaffIds) {
            // Substring test on the encoded path, so the staff member qualifies if organizationId
            // appears anywhere among its ancestor segments.
            needAdd = path.contains(organizationId);
          }
          if (needAdd && checkExcludeStaffIds) {
            needAdd = !excludeStaffIds.contains(id);
          }
          if (needAdd) {
            memberIds.add(id);
          }
          break;
        // Department children are only collected here. Their staff are gathered by the recursive
        // calls below, and only in parent_id mode.
        case 1:
          departmentIds.add(id);
          break;
      }
    }
    cursor.close();
    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select member only in org end:"
            + (System.currentTimeMillis() - mark)
            + ",member count:"
            + memberIds.size());

    // Fails fast when the direct staff alone exceed the cap, before any recursion runs.
    if (checkMaxCount) {
      if (memberIds.size() > maxSelectCount) {
        return null;
      }
    }
    mark = System.currentTimeMillis();

    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select member in department start:"
            + ",department count:"
            + departmentIds.size());
    // Budget left for sub-departments. If the direct staff exactly fill the cap, this is 0 and the
    // child runs uncapped. The union check after each child still catches any overflow.
    int tempMaxCount = checkMaxCount ? maxSelectCount - memberIds.size() : 0;

    if (!checkToLoadStaffIds) {
      // For example, take cap 10 with 4 direct staff, so the budget is 6. Sub-department A returns
      // 5 new staff, giving 9, and the budget drops to 1. Sub-department B has 3 direct staff, so
      // its call returns null and null propagates up.
      for (String departmentId : departmentIds) {
        List<OrganizationStaffMemberPath> tempList =
            getStaffPathsInOrganization(departmentId, toLoadStaffIds, excludeStaffIds, tempMaxCount);
        if (tempList == null) {
          return null;
        }
        for (OrganizationStaffMemberPath organizationStaffMemberPath : tempList) {
          // Only ids are taken from the child's result. The HashSet merges staff who appear in
          // several sub-departments.
          memberIds.add(organizationStaffMemberPath.getId());
        }
        if (checkMaxCount) {
          if (memberIds.size() > maxSelectCount) {
            return null;
          } else {
            tempMaxCount = maxSelectCount - memberIds.size();
          }
        }
      }
    }

    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select all member in org:"
            + organizationId
            + " end:"
            + (System.currentTimeMillis() - mark)
            + ",member count:"
            + memberIds.size());

    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select member in organizationId:"
            + organizationId
            + " 's all path  start");
    mark = System.currentTimeMillis();
    // A second pass loads every membership path of the collected staff, so one staff id can
    // produce several entries in the returned list.
    Cursor memberPathCursor =
        db.rawQuery(
            "select member_id, path from t_organization_member where member_id in ( "
                + toSqlInList(memberIds)
                + " ) and type=0",
            null);
    while (memberPathCursor.moveToNext()) {
      String id = memberPathCursor.getString(0);
      String departPath = memberPathCursor.getString(1);
      OrganizationStaffMemberPath staffMemberPath = new OrganizationStaffMemberPath();
      staffMemberPath.setDepartPath(departPath);
      staffMemberPath.setId(id);
      list.add(staffMemberPath);
    }
    memberPathCursor.close();
    SLog.d(
        "Teams-Log",
        TAG,
        "getStaffPathsInOrg - select member in organizationId:"
            + organizationId
            + " 's all path  end"
            + (System.currentTimeMillis() - mark)
            + ",member count:"
            + memberIds.size() + ", path count:" + list.size());
    return list;
  }

  /**
   * 获取节点信息
   *
   * @param id 节点ID
   * @param callback 结果回调
   */
  public void getOrganizationInfo(
      final String id, final SimpleResultCallback<OrganizationMemberInfo> callback) {
    if (callback == null) {
      return;
    }

    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                // 从数据库中获取
                OrganizationMemberInfo mem = getOrganizationInfo(id);

                callback.onSuccess(mem);
              }
            });
  }

  /**
   * Builds a node from its first membership row and fills name, parent, portrait, count and
   * decoded path from t_depart or t_company. Staff nodes get only id, dates and type. A normal
   * company whose stored company type is independent is retyped as INDEPENDENT_COMPANY. For
   * viewers who are not executives, department and company nodes with members also get an
   * executive count.
   */
  public OrganizationMemberInfo getOrganizationInfo(String id) {
    SLog.d("Teams-Log", TAG, "Load testing - getOrganizationInfo - 1");
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getOrganizationInfo db is not init");
      return null;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return null;
    }
    Cursor cursor =
        db.rawQuery(
            "SELECT t_organization_member.type, member_id, path, t_depart.parent_id as"
                + " d_parent_id, t_company.parent_id as c_parent_id, t_depart.portrait_url as"
                + " dportrait_url,t_company.portrait_url as cportrait_url, t_depart.member_count as"
                + " dmember_count,"
                + " t_company.member_count as cmember_count,t_depart.name as dname, t_company.name"
                + " as cname, t_company.type as ctype, t_organization_member.create_dt,"
                + " t_organization_member.update_dt from t_organization_member left join t_depart on"
                + " CASE \n                    "
                + "WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n                    "
                + "ELSE t_depart.uid = t_organization_member.parent_id \n          "
                + "END  left join t_company on CASE \n                    "
                + "WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n          "
                + "END  where t_organization_member.member_id = ? ",
            new String[] {id});

    OrganizationMemberInfo mem = null;
    if (cursor.moveToNext()) {
      mem = new OrganizationMemberInfo();
      mem.setId(cursor.getString(cursor.getColumnIndex("member_id")));
      mem.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
      mem.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
      int type = cursor.getInt(cursor.getColumnIndex("type"));
      // The stored type must be a valid ordinal index into OrganizationType, or the array access
      // throws.
      mem.setType(OrganizationType.values()[type]);
      if (type == OrganizationType.DEPARTMENT.getValue()) {
        mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("dmember_count")));
        mem.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
        mem.setName(cursor.getString(cursor.getColumnIndex("dname")));
        mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));
        // A department's path is decoded without root, so decodePathInfo may drop the root company
        // when an independent company follows it. Company paths keep the root.
        mem.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));
      } else if (type == OrganizationType.NORMAL_COMPANY.getValue()) {
        CompanyType companyType =
            CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype")));
        mem.setCompanyType(companyType);
        if (companyType == CompanyType.INDEPENDENT) {
          mem.setType(OrganizationType.INDEPENDENT_COMPANY);
        }
        mem.setCompanyType(CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype"))));
        mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("cmember_count")));
        mem.setParentId(cursor.getString(cursor.getColumnIndex("c_parent_id")));
        mem.setName(cursor.getString(cursor.getColumnIndex("cname")));
        mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("cportrait_url")));
        mem.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), true));
      }
    }
    StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();

    // Executive counts are computed only for non-executive viewers and only for containers with
    // members. Each one costs an extra LIKE query in getExecutiveCnt.
    if (!staffInfo.isExecutive()
        && mem != null
        && (mem.getType().equals(OrganizationType.DEPARTMENT)
            || mem.getType().equals(OrganizationType.NORMAL_COMPANY)
            || mem.getType().equals(OrganizationType.INDEPENDENT_COMPANY))
        && mem.getMemberCount() > 0) {
      int cnt = getExecutiveCnt(mem.getId());
      mem.setExecutiveCount(cnt);
    }

    cursor.close();
    SLog.d("Teams-Log", TAG, "Load testing - getOrganizationInfo - 2");
    return mem;
  }

  /**
   * 从数据库获取所有成员列表
   *
   * @param types_exactly 对成员的“确定”类型的过滤
   * @return OrganizationMemberInfo列表
   */
  private List<OrganizationMemberInfo> getAllOrganizationMembersFromDb(
      String orgId,
      List<OrganizationType> types_exactly,
      final boolean withDependentCompany) {

    List<OrganizationMemberInfo> nodeList = new ArrayList<>();

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getAllOrganizationMembersFromDb db is not init");
      return nodeList;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return nodeList;
    }
    String sql_find_in_member = "SELECT path, type FROM t_organization_member WHERE member_id = ?";
    Cursor cursor_find_in_member = db.rawQuery(sql_find_in_member, new String[] {orgId});
    // Builds orgId's own full path. For example, department d1 with type 1 and stored path "2;;c1"
    // becomes "2;;c1;;;1;;d1". The LIKE "2;;c1;;;1;;d1%" then matches its direct children and all
    // deeper descendants.
    String orgPath = "";
    if (cursor_find_in_member.moveToNext()) {
      String path = cursor_find_in_member.getString(cursor_find_in_member.getColumnIndex("path"));
      int nodeType = cursor_find_in_member.getInt(cursor_find_in_member.getColumnIndex("type"));
      StringBuilder stringBuilder = new StringBuilder();
      // A top-level node has an empty stored path, so its own segment is used without a leading
      // separator.
      if (!TextUtils.isEmpty(path)) {
        stringBuilder.append(path).append(ORGANIZATION_PATH_SPLIT);
      }
      orgPath = stringBuilder.append(nodeType).append(ORGANIZATION_INFO_SPLIT).append(orgId).toString();
    }
    cursor_find_in_member.close();

    if (TextUtils.isEmpty(orgPath)) {
      SLog.e("Teams-Log", TAG, "Can't find the organization node.");
      return null;
    }

    String typeArray = "";
    String sql_find_members;
    // With no type filter, the four organization types are included; anything else in the table is
    // excluded.
    if (types_exactly == null || types_exactly.size() == 0) {
      sql_find_members =
          " WHERE type IN ("
              +
              // 未指定类型时，只处理部门、员工、公司类型的成员
              Integer.toString(OrganizationType.DEPARTMENT.getValue())
              + ","
              + Integer.toString(OrganizationType.STAFF.getValue())
              + ","
              + Integer.toString(OrganizationType.NORMAL_COMPANY.getValue())
              + ","
              + Integer.toString(OrganizationType.INDEPENDENT_COMPANY.getValue())
              + ") ";
    } else {
      // Joins the requested type values with commas and closes the parenthesis after the last one.
      // For example, two types become "IN (a,b)".
      for (int i = 0; i < types_exactly.size(); i++) {
        typeArray = typeArray + Integer.toString(types_exactly.get(i).getValue());
        if (i < types_exactly.size() - 1) {
          typeArray = typeArray + ",";
        } else if (i == types_exactly.size() - 1) {
          typeArray = typeArray + ")";
        }
      }
      sql_find_members = " WHERE type IN (" + typeArray;
    }

    // DISTINCT collapses duplicate rows. Name and portrait come from t_staff, so only staff nodes
    // get them and other types have nulls there.
    String sql_find_organization_node =
        "SELECT DISTINCT member_id, parent_id, parent_type, path, t_staff.name as name,"
            + " t_staff.executive_level as executive,  t_staff.portrait_url as portrait \n"
            + "FROM t_organization_member LEFT JOIN t_staff ON t_staff.uid ="
            + " t_organization_member.member_id\n"
            + sql_find_members
            + " and path like ?";

    Cursor cursor_organization_node =
        db.rawQuery(sql_find_organization_node, new String[] {orgPath + "%"});

    while (cursor_organization_node.moveToNext()) {
      OrganizationMemberInfo node = new OrganizationMemberInfo();
      node.setId(cursor_organization_node.getString(cursor_organization_node.getColumnIndex("member_id")));
      node.setName(cursor_organization_node.getString(cursor_organization_node.getColumnIndex("name")));
      node.setParentId(cursor_organization_node.getString(cursor_organization_node.getColumnIndex("parent_id")));
      node.setParentType(cursor_organization_node.getInt(cursor_organization_node.getColumnIndex("parent_type")));
      node.setPath(decodePathInfo(cursor_organization_node.getString(cursor_organization_node.getColumnIndex("path")), false));
      node.setExecutive((cursor_organization_node.getInt(cursor_organization_node.getColumnIndex("executive")) == 1));

      node.setPortraitUrl(cursor_organization_node.getString(cursor_organization_node.getColumnIndex("portrait")));

      nodeList.add(node);
    }
    cursor_organization_node.close();

    return nodeList;
  }

  /**
   * Lightweight child listing. It returns only type and id for rows whose parent is id and whose
   * relation_type is 0, ordered by dorder and paged with limit and offset. An empty id yields an
   * empty list without querying.
   */
  private List<BaseOrgMemberInfo> getBasicDirectOrgMembersFromDb(
      String id, int offset, int limit) {
    List<BaseOrgMemberInfo> nodeList = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getBasicDirectOrgMembersFromDb db is not init");
      return nodeList;
    }
    if (!TextUtils.isEmpty(id)) {
      SLog.d("Teams-Log", TAG, "Load testing - Simplified - getDirectOrgMembersFromDb - 1");
      SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
      if (db == null) {
        return nodeList;
      }
      String sql =
          "SELECT type, member_id from t_organization_member where parent_id = ? AND relation_type"
              + " = 0 order by dorder limit ? offset ?";
      // limit and offset are bound as strings; SQLite coerces them to integers for LIMIT and
      // OFFSET.
      Cursor cursor = db.rawQuery(sql, new String[] {id, "" + limit, "" + offset});
      if (cursor.moveToFirst()) {
        do {
          BaseOrgMemberInfo info = new BaseOrgMemberInfo(id);
          info.setType(cursor.getInt((cursor.getColumnIndex("type"))));
          info.setId(cursor.getString((cursor.getColumnIndex("member_id"))));
          nodeList.add(info);

        } while (cursor.moveToNext());
      }
      cursor.close();
      SLog.w("Teams-Log", TAG, "Load testing - Simplified - getDirectOrgMembersFromDb - 2");
    }
    return nodeList;
  }
  /**
   * 从数据库获取某节点的所有直接子成员列表（不包括递归的子成员）
   *
   * @param id 节点id
   * @param offset 分批获取的开始位置，0代表从头开始
   * @param limit 分批获取的获取条数，10代表获取10条
   * @return OrganizationMemberInfo列表
   */
  private List<OrganizationMemberInfo> getDirectOrganizationMembersFromDb(
      String id, int offset, int limit, boolean withDependentCompany) {
    List<OrganizationMemberInfo> nodeList = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getDirectOrganizationMembersFromDb db is not init");
      return nodeList;
    }
    if (!TextUtils.isEmpty(id)) {
      SLog.w("Teams-Log", TAG, "Load testing - getDirectOrganizationMembersFromDb - 1");
      SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
      if (db == null) {
        return nodeList;
      }

      String sql_find_children_by_parent_id =
          "SELECT t_organization_member.type, member_id, path, t_depart.parent_id as d_parent_id,"
              + " t_company.parent_id as c_parent_id, t_depart.portrait_url as dportrait_url,"
              + " t_staff.portrait_url as sportrait_url, t_company.portrait_url as cportrait_url,"
              + " t_depart.member_count as dmember_count, t_company.member_count as"
              + " cmember_count,t_depart.name as dname, t_staff.name as sname, t_company.name as"
              + " cname, t_company.type as ctype, t_staff.alias as salias,"
              + " t_staff.executive_level as executive_level, t_organization_member.create_dt,"
              + " t_organization_member.update_dt from t_organization_member left join"
              + " t_depart on CASE \n                    "
              + "WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n                    "
              + "ELSE t_depart.uid = t_organization_member.parent_id \n          "
              + "END  left join t_staff on"
              + " t_staff.uid = t_organization_member.member_id left join t_company on CASE \n                    "
              + "WHEN t_organization_member.type = 2 THEN t_company.uid ="
              + " t_organization_member.member_id \n          END  where"
              + " t_organization_member.parent_id = ? order by t_organization_member.dorder limit"
              + " ? offset ? ";
      Cursor cursor =
          db.rawQuery(sql_find_children_by_parent_id, new String[] {id, "" + limit, "" + offset});
      if (cursor.moveToFirst()) {
        do {
          OrganizationMemberInfo mem = new OrganizationMemberInfo();
          mem.setId(cursor.getString(cursor.getColumnIndex("member_id")));
          mem.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
          mem.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
          int type = cursor.getInt(cursor.getColumnIndex("type"));
          mem.setType(OrganizationType.values()[type]);
          if (type == OrganizationType.STAFF.getValue()) {
            mem.setDepartmentName(cursor.getString(cursor.getColumnIndex("dname")));
            mem.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
            mem.setName(cursor.getString(cursor.getColumnIndex("sname")));
            mem.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
            mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("sportrait_url")));
            mem.setExecutive((cursor.getInt(cursor.getColumnIndex("executive_level")) == 1));
          } else if (type == OrganizationType.DEPARTMENT.getValue()) {
            mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("dmember_count")));
            mem.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
            mem.setName(cursor.getString(cursor.getColumnIndex("dname")));
            mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));
            mem.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));
          } else if (type == OrganizationType.NORMAL_COMPANY.getValue()) {
            CompanyType companyType =
                CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype")));
            mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("cmember_count")));
            mem.setParentId(cursor.getString(cursor.getColumnIndex("c_parent_id")));
            mem.setName(cursor.getString(cursor.getColumnIndex("cname")));
            mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("cportrait_url")));
            mem.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), false));

            mem.setCompanyType(companyType);
            // Independent companies are kept, retyped, only when withDependentCompany is set.
            if (companyType.equals(CompanyType.INDEPENDENT)) {
              if (withDependentCompany) {
                // 独立公司只在要求时返回，并标记为独立公司类型
                mem.setType(OrganizationType.INDEPENDENT_COMPANY);
              } else {
                // Inside a do-while, continue jumps to the moveToNext() condition, so the skipped
                // row is still passed over and the loop carries on.
                continue;
              }
            }
          }
          nodeList.add(mem);

        } while (cursor.moveToNext());
      }
      cursor.close();

      // Adds executive counts for the viewer who is not an executive, with one query per
      // qualifying department or company child.
      if (!CacheTask.getInstance().getMyStaffInfo().isExecutive()) {
        for (OrganizationMemberInfo mem : nodeList) {
          if ((mem.getType().equals(OrganizationType.DEPARTMENT)
                  || mem.getType().equals(OrganizationType.NORMAL_COMPANY)
                  || mem.getType().equals(OrganizationType.INDEPENDENT_COMPANY))
              && mem.getMemberCount() > 0) {
            int cnt = getExecutiveCnt(mem.getId());
            mem.setExecutiveCount(cnt);
          }
        }
      }
      SLog.w("Teams-Log", TAG, "Load testing - getDirectOrganizationMembersFromDb - 2");
    }
    return nodeList;
  }

  /**
   * Counts distinct staff ids whose raw path contains deptId anywhere and who appear in the
   * executive id list from UserTask. A staff member with several such paths counts once. It
   * returns 0 when the database is unavailable.
   */
  protected int getExecutiveCnt(String deptId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getExecutiveCnt db is not init");
      return 0;
    }

    String sql =
        "SELECT DISTINCT member_id from t_organization_member WHERE type=0 AND path Like ?"
            + " AND member_id IN ("
            + toSqlInList(UserTask.getInstance().getAllExecutiveIdsFromDb())
            + ")";
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return 0;
    }
    // The "%id%" pattern is a substring match on the encoded path, so it also counts executives in
    // deeper sub-departments.
    Cursor cursor = db.rawQuery(sql, new String[] {"%" + deptId + "%"});

    int cnt = cursor.getCount();
    cursor.close();
    return cnt;
  }

  /**
   * ALL keeps the root-members endpoint; DIRECT switches to the branches endpoint of id. Paging
   * goes as query parameters. A null response body produces no callback at all, and callback must
   * be non-null.
   */
  private void getDepartmentMembersFromServer(
      final String id,
      final MemberConstraint type,
      int offset,
      int limit,
      final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
    String uriPath = DEPARTMENTS_ROOT_MEMBERS;
    switch (type) {
      case DIRECT:
        uriPath = String.format(DEPARTMENTS_MEMBERS, id);
        break;
      default:
        break;
    }

    Map<String, String> params = new HashMap<>();
    params.put("offset", "" + offset);
    params.put("limit", "" + limit);
    taskDispatcher.getHttpClientHelper().get(
        uriPath,
        params,
        new Callback<InternalDepartmentMemberListInfo>() {
          @Override
          public void onSuccess(
              InternalDepartmentMemberListInfo internalDepartmentMemberListInfo) {
            if (internalDepartmentMemberListInfo != null) {
              List<OrganizationMemberInfo> list = internalDepartmentMemberListInfo.getData();
              callback.onSuccess(list);
            }
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            callback.onFail(errorCode);
          }
        });
  }

  /**
   * 获取部门信息
   *
   * @param id 部门ID
   * @param callback 结果回调
   */
  public void getDepartmentInfo(final String id, final SimpleResultCallback<DepartmentInfo> callback) {
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                DepartmentInfo dptInfo = getDepartmentInfoFromDb(id);
                if (dptInfo != null) {
                  callback.onSuccess(dptInfo);
                } else {
                  getDepartmentInfoFromServer(id, callback);
                }
              }
            });
  }

  /**
   * Persists the fetched department before notifying, so callers that query the database
   * afterwards see it.
   */
  private void getDepartmentInfoFromServer(final String id, final SimpleResultCallback<DepartmentInfo> callback) {
    String uriPath = String.format(DEPARTMENTS_INFO, id);
    taskDispatcher.getHttpClientHelper().get(
        uriPath,
        new Callback<DepartmentInfo>() {
          @Override
          public void onSuccess(DepartmentInfo departmentInfo) {
            saveDepartmentInfoToDb(departmentInfo);
            callback.onSuccess(departmentInfo);
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            callback.onFail(errorCode);
          }
        });
  }

  /**
   * Upserts one department in its own transaction, with the same column mapping as the batch
   * writer in diffDepartment(List) but without the version column. An empty parent id is stored as
   * "0". extra3 is bound only when non-empty, so the unbound parameter is written as NULL.
   */
  private void saveDepartmentInfoToDb(DepartmentInfo departmentInfo) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "saveDepartmentInfoToDb db is not init");
      return;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

    if (db == null) {
      return;
    }
    db.beginTransaction();
    SQLiteStatement writeStatement =
        db.compileStatement(
            "INSERT OR REPLACE INTO t_depart (uid, name, parent_id, "
                + "manager_id, portrait_url, depart_path, full_name, company_id, member_count, create_dt, "
                + "update_dt, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

    try {
      writeStatement.bindString(1, departmentInfo.getId());
      writeStatement.bindString(2, departmentInfo.getName());
      writeStatement.bindString(
          3, TextUtils.isEmpty(departmentInfo.getParentId()) ? "0" : departmentInfo.getParentId());
      writeStatement.bindString(4, departmentInfo.getManagerId());
      writeStatement.bindString(5, departmentInfo.getPortraitUrl());
      writeStatement.bindString(6, departmentInfo.getDepartPath());
      writeStatement.bindString(7, departmentInfo.getFullName());
      writeStatement.bindString(8, departmentInfo.getCompanyId());
      writeStatement.bindLong(9, departmentInfo.getMemberCount());
      writeStatement.bindLong(10, departmentInfo.getCreateDt());
      writeStatement.bindLong(11, departmentInfo.getUpdateDt());
      writeStatement.bindLong(12, departmentInfo.getExtra1());
      writeStatement.bindLong(13, departmentInfo.getExtra2());
      if (!TextUtils.isEmpty(departmentInfo.getExtra3())) {
        writeStatement.bindString(14, departmentInfo.getExtra3());
      }
      // When the server sends no search keys, they are derived from the name with SearchUtils so
      // pinyin searches can still find the department.
      writeStatement.bindString(
          15,
          TextUtils.isEmpty(departmentInfo.getName_keyword_initial())
              ? SearchUtils.initialSearchableString(departmentInfo.getName())
              : departmentInfo.getName_keyword_initial());
      writeStatement.bindString(
          16,
          TextUtils.isEmpty(departmentInfo.getName_keyword_full())
              ? SearchUtils.fullSearchableString(departmentInfo.getName())
              : departmentInfo.getName_keyword_full());
      writeStatement.executeInsert();
      db.setTransactionSuccessful();
    } finally {
      writeStatement.close();
      db.endTransaction();
    }
  }

  /**
   * 从数据库获取某部门信息
   *
   * @param id 部门id
   * @return DepartmentInfo
   */
  private DepartmentInfo getDepartmentInfoFromDb(String id) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getDepartmentInfoFromDb db is not init");
      return null;
    }
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return null;
    }
    String sql_find = "SELECT `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, "
            + "`depart_path`, `full_name`, `company_id`, `member_count`, "
            + "int_p1, int_p2, vchar_p3 FROM t_depart WHERE `uid` = ?";
    Cursor cursor = db.rawQuery(sql_find, new String[] {id});
    DepartmentInfo departmentInfo = null;
    if (cursor.moveToFirst()) {
      departmentInfo = new DepartmentInfo();
      departmentInfo.setId(id);
      departmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
      departmentInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
      departmentInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
      departmentInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
      departmentInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
      departmentInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
      departmentInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
      departmentInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
      departmentInfo.setMemberCount(cursor.getInt(cursor.getColumnIndex("member_count")));
      departmentInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
      departmentInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
      departmentInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
    }
    cursor.close();
    return departmentInfo;
  }

  /**
   * Returns null, not an empty list, when the input is empty, the database is unavailable or no
   * ids match. One "?" per id is generated, so three ids become "IN (?,?,?)".
   */
  private List<DepartmentInfo> getDepartmentInfos(String[] ids_array) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getDepartmentInfos db is not init");
      return null;
    }

    List<DepartmentInfo> departmentInfoList = null;
    if (ids_array == null || ids_array.length == 0) return departmentInfoList;

    String sql_find =
        "SELECT `uid`, `name`, `parent_id`, `create_dt`, `update_dt`, `manager_id`, `depart_path`,"
            + " `full_name`, `company_id`, `member_count` FROM t_depart WHERE `uid` IN (";
    sql_find += TextUtils.join(",", Collections.nCopies(ids_array.length, "?"));
    sql_find += ")";
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return null;
    }
    Cursor cursor = db.rawQuery(sql_find, ids_array);
    if (cursor.moveToFirst()) {
      departmentInfoList = new ArrayList<>();
      do {
        DepartmentInfo info = cursor2DepartmentInfo(cursor);
        departmentInfoList.add(info);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return departmentInfoList;
  }

  /**
   * Maps the shared columns by name, so the cursor must contain every column read here.
   * member_count, though selected by getDepartmentInfos, is not copied.
   */
  private DepartmentInfo cursor2DepartmentInfo(Cursor cursor) {
    DepartmentInfo departmentInfo = new DepartmentInfo();
    departmentInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
    departmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
    departmentInfo.setParentId(cursor.getString(cursor.getColumnIndex("parent_id")));
    departmentInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
    departmentInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
    departmentInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
    departmentInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
    departmentInfo.setFullName(cursor.getString(cursor.getColumnIndex("full_name")));
    departmentInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
    return departmentInfo;
  }
  /**
   * 获取指定部门中成员的详细信息
   *
   * @param deptId 部门ID
   * @param memberId 成员ID
   * @param callback 结果回调
   */
  public void getDepartmentUserMemberDetailInfo(
      String deptId, String memberId, final SimpleResultCallback<DepartmentMemberDetailInfo> callback) {
    String uriPath = String.format(DEPARTMENTS_MEMBER_DETAIL_INFO, deptId, memberId);
    taskDispatcher.getHttpClientHelper().get(
        uriPath,
        new Callback<DepartmentMemberDetailInfo>() {
          @Override
          public void onSuccess(DepartmentMemberDetailInfo internalDepartmentMemberDetailInfo) {
            callback.onSuccess(internalDepartmentMemberDetailInfo);
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            callback.onFail(errorCode);
          }
        });
  }

  /**
   * 根据公司信息获取节点信息
   *
   * @param id 节点ID
   * @param companyInfo 公司信息
   * @param callback 结果回调
   */
  public void getOrganizationInfoUnderCompany(
      final String id,
      final CompanyInfo companyInfo,
      final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
    if (callback == null) return;
    if (TextUtils.isEmpty(id) || companyInfo == null) {
      callback.onFail(RceErrorCode.ARGUMENT_ERROR);
      return;
    }

    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                List<OrganizationMemberInfo> list = getAllOrganizationInfoFromDb(id, false);
                List<OrganizationMemberInfo> memberInfoList = new ArrayList<>();
                for (OrganizationMemberInfo info : list) {
                  if (info.getPath() != null
                      && info.getPath().size() > 0
                      && info.getPath().get(ROOT_COMPANY_INDEX).getId().equals(companyInfo.getId())) {
                    memberInfoList.add(info);
                  }
                }
                callback.onSuccess(memberInfoList);
              }
            });
  }

  /**
   * 根据部门echo获取公司部门信息
   *
   * @param memberId
   * @param callback
   */
  public void getOrganizationChiefPath(
      final String memberId,
      final OrganizationType type,
      final SimpleResultCallback<List<OrganizationPathInfo>> callback) {
    if (callback == null) return;
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                final List<OrganizationMemberInfo> list =
                    getAllOrganizationInfoFromDb(memberId, false);
                if (list.size() == 0) {
                  callback.onFail(RceErrorCode.EAB_DEPART_NOT_FOUND);
                  return;
                } else if (list.size() > 1 && type.equals(OrganizationType.STAFF)) {
                  UserTask.getInstance()
                      .getStaffInfo(
                          memberId,
                          new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(final StaffInfo staffInfo) {
                              if (staffInfo != null) {
                                for (OrganizationMemberInfo info : list) {
                                  List<OrganizationPathInfo> organizationPathInfos = info.getPath();
                                  if (organizationPathInfos.size() > 0
                                      && organizationPathInfos
                                          .get(ROOT_COMPANY_INDEX)
                                          .getId()
                                          .equals(staffInfo.getCompanyId())) {
                                    callback.onSuccess(info.getPath());
                                    break;
                                  }
                                }
                              }
                            }
                          });
                } else {
                  callback.onSuccess(list.get(0).getPath());
                }
              }
            });
  }
  /**
   * 根据公司信息获取节点信息
   *
   * @param id 节点ID
   * @param callback 结果回调
   */
  public void getOrganizationInfoWithCompany(
      final String id,
      final SimpleResultCallback<HashMap<CompanyInfo, List<OrganizationMemberInfo>>> callback) {
    if (callback == null) return;
    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                HashMap<CompanyInfo, List<OrganizationMemberInfo>> infos =
                    getOrganizationInfoWithCompany(id);
                callback.onSuccess(infos);
              }
            });
  }

  /**
   * Groups the member's rows by the company at the head of each decoded path. Rows end up in one
   * group only if CompanyInfo's equals and hashCode treat two instances with the same id and name
   * as equal. Rows with an empty path are omitted.
   */
  private HashMap<CompanyInfo, List<OrganizationMemberInfo>> getOrganizationInfoWithCompany(String id) {
    List<OrganizationMemberInfo> list = getInstance().getAllOrganizationInfoFromDb(id, false);
    HashMap<CompanyInfo, List<OrganizationMemberInfo>> result = new HashMap<>();
    for (OrganizationMemberInfo info : list) {
      List<OrganizationPathInfo> organizationPathInfos = info.getPath();
      if (organizationPathInfos != null && organizationPathInfos.size() > 0) {
        CompanyInfo companyInfo = new CompanyInfo();
        companyInfo.setId(organizationPathInfos.get(ROOT_COMPANY_INDEX).getId());
        companyInfo.setName(organizationPathInfos.get(ROOT_COMPANY_INDEX).getName());
        if (result.get(companyInfo) == null) {
          result.put(companyInfo, new ArrayList<OrganizationMemberInfo>());
        }
        result.get(companyInfo).add(info);
      }
    }
    return result;
  }

  /**
   * 根据公司信息获取节点信息
   *
   * @param id 节点ID
   * @param companyInfo 公司信息
   */
  public List<OrganizationMemberInfo> getOrganizationInfoUnderCompany(String id, CompanyInfo companyInfo) {
    List<OrganizationMemberInfo> list = getInstance().getAllOrganizationInfoFromDb(id, false);
    if (list != null && list.size() != 0) {
      List<OrganizationMemberInfo> memberInfoList = new ArrayList<>();
      Gson gson = new Gson();
      for (OrganizationMemberInfo info : list) {
        if (info.getPath() != null
            && info.getPath().size() > 0
            && gson.toJson(info.getPath()).contains(companyInfo.getId())) {
          memberInfoList.add(info);
        }
      }
      return memberInfoList;
    }
    return list;
  }
  /**
   * 获取 ID 节点所属公司，公司下面的部门信息等
   *
   * @param id 结点 ID
   * @param isIncludeRootPath 是否返回根路径信息，有的不用显示根公司
   * @param callback 结果回调
   */
  public void getAllOrganizationInfo(
      final String id,
      final boolean isIncludeRootPath,
      final SimpleResultCallback<List<OrganizationMemberInfo>> callback) {
    if (callback == null) {
      return;
    }

    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                List<OrganizationMemberInfo> list = getAllOrganizationInfoFromDb(id, isIncludeRootPath);
                callback.onSuccess(list);
              }
            });
  }

  /**
   * 从数据库中获取 ID 节点所属公司，公司下面的部门信息等
   *
   * @param id 结点ID
   * @param isIncludeRootPath 是否返回根路径信息，有的不用显示根公司
   * @return List<OrganizationMemberInfo>列表
   */
  public List<OrganizationMemberInfo> getAllOrganizationInfoFromDb(String id, boolean isIncludeRootPath) {
    List<OrganizationMemberInfo> nodeList = new ArrayList<>();

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getAllOrganizationInfoFromDb db is not init");
      return nodeList;
    }
    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return nodeList;
    }
    // Every join here is conditional on the row's own type, so department columns are NULL for
    // staff rows. This differs from the direct-children query, and staff entries therefore get
    // null departmentName and parentId.
    String sqlFindChildren =
          "SELECT t_organization_member.type, member_id, path, t_depart.parent_id as d_parent_id,"
              + " t_company.parent_id as c_parent_id, t_depart.portrait_url as dportrait_url,"
              + " t_staff.portrait_url as sportrait_url, t_company.portrait_url as cportrait_url,"
              + " t_depart.member_count as dmember_count, t_company.member_count as"
              + " cmember_count,t_depart.name as dname, t_staff.name as sname, t_company.name as"
              + " cname, t_company.type as ctype, t_staff.alias as salias,"
              + " t_staff.executive_level as executive_level, t_organization_member.create_dt,"
              + " t_organization_member.update_dt from t_organization_member left join"
              + " t_depart on CASE \n                    "
              + "WHEN t_organization_member.type = 1 THEN t_depart.uid = t_organization_member.member_id \n          "
              + "END  left join t_staff on CASE \n                     "
              + "WHEN t_organization_member.type = 0 THEN t_staff.uid = t_organization_member.member_id \n          "
              + "END  left join t_company on CASE \n                    "
              + "WHEN t_organization_member.type = 2 THEN t_company.uid = t_organization_member.member_id \n          "
              + "END   WHERE member_id = ? ";
    Cursor cursor = db.rawQuery(sqlFindChildren, new String[] {id});

    if (cursor.moveToFirst()) {

      nodeList = new ArrayList<>(cursor.getCount());
      do {
        OrganizationMemberInfo mem = new OrganizationMemberInfo();
        mem.setId(cursor.getString(cursor.getColumnIndex("member_id")));
        mem.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
        mem.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
        mem.setPath(decodePathInfo(cursor.getString(cursor.getColumnIndex("path")), isIncludeRootPath));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        if (type == OrganizationType.STAFF.getValue()) {
          mem.setDepartmentName(cursor.getString(cursor.getColumnIndex("dname")));
          mem.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
          mem.setName(cursor.getString(cursor.getColumnIndex("sname")));
          mem.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
          mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("sportrait_url")));
          mem.setExecutive((cursor.getInt(cursor.getColumnIndex("executive_level")) == 1));
          mem.setType(OrganizationType.STAFF);
        } else if (type == OrganizationType.DEPARTMENT.getValue()) {
          mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("dmember_count")));
          mem.setParentId(cursor.getString(cursor.getColumnIndex("d_parent_id")));
          mem.setName(cursor.getString(cursor.getColumnIndex("dname")));
          mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("dportrait_url")));

          mem.setType(OrganizationType.DEPARTMENT);
        } else {
          CompanyType companyType =
              CompanyType.getCompanyType(cursor.getInt(cursor.getColumnIndex("ctype")));
          if (companyType.equals(CompanyType.INDEPENDENT)) {
            mem.setType(OrganizationType.INDEPENDENT_COMPANY);
          } else {
            mem.setType(OrganizationType.NORMAL_COMPANY);
          }
          mem.setCompanyType(companyType);

          mem.setMemberCount(cursor.getInt(cursor.getColumnIndex("cmember_count")));
          mem.setParentId(cursor.getString(cursor.getColumnIndex("c_parent_id")));
          mem.setName(cursor.getString(cursor.getColumnIndex("cname")));
          mem.setPortraitUrl(cursor.getString(cursor.getColumnIndex("cportrait_url")));

        }
        nodeList.add(mem);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return nodeList;
  }

  /**
   * Loads staff records for the given ids and gives each one a main departPath: the
   * earliest-created membership path, by create_dt, that contains the staff's company id. Staff
   * with no such path keep whatever departPath StaffInfo starts with. Both reads run in one
   * transaction so they see the same snapshot.
   */
  public List<StaffInfo> getStaffInfoWithMainPathFromDb(List<String> staffIds) {
    List<StaffInfo> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getStaffInfoWithMainPathFromDb db is not init");
      return list;
    }
    String sql =
        "SELECT t_staff.uid,       t_staff.email,\n"
            + "       t_staff.name,\n"
            + "       t_staff.mobile,\n"
            + "       t_staff.tel,\n"
            + "       t_staff.portrait_url,\n"
            + "       t_staff.duty,\n"
            + "       t_staff.version,\n"
            + "       t_staff.executive_level,\n"
            + "       t_staff.company_id\n"
            + "FROM t_staff WHERE uid in ("
            + toSqlInList(staffIds)
            + ")";

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return list;
    }
    Cursor cursor = null;
    try {
      db.beginTransaction();
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        StaffInfo info = new StaffInfo();
        info.setId(cursor.getString(0));
        info.setEmail(cursor.getString(1));
        info.setName(cursor.getString(2));
        info.setMobile(cursor.getString(3));
        info.setTel(cursor.getString(4));
        info.setPortraitUrl(cursor.getString(5));
        info.setDuty(cursor.getString(6));
        info.setVersion(cursor.getInt(7));
        info.setExecutive(cursor.getInt(8) == 1);
        info.setCompanyId(cursor.getString(9));
        list.add(info);
      }
      cursor.close();

      String memberPathSql =
          "select member_id, path from t_organization_member where type = 0 and member_id in "
              + "  ("
              + toSqlInList(staffIds)
              + ") ";
      cursor = db.rawQuery(memberPathSql + " order by create_dt asc", null);
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        String path = cursor.getString(1);
        // The getDepartPath emptiness check means only the first qualifying path in ascending
        // create_dt order is kept for each staff member.
        for (final StaffInfo staffInfo : list) {
          if (staffInfo.getUserId().equals(id) && TextUtils.isEmpty(staffInfo.getDepartPath())) {
            if (path.contains(staffInfo.getCompanyId())) {
              staffInfo.setDepartPath(path);
              break;
            }
          }
        }
      }
      db.setTransactionSuccessful();
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
      try {
        // Failures while ending the read-only transaction are ignored, so the already-built list
        // is still returned.
        db.endTransaction();
      } catch (Exception e) {

      }
    }
    return list;
  }

  /**
   * Rebuilds depart_path for every department from the uid and parent_id links, writing root-first
   * ids each followed by ";;;". For example, d3 with parent d2, whose parent d1 has parent "0",
   * gets "d1;;;d2;;;d3;;;". It runs inside the caller's transaction on the same db and overwrites
   * any depart_path the server sent.
   */
  private void buildAndSaveDepartTree(SQLiteDatabase db) {
    if (db == null) {
      return;
    }
    String sql = "SELECT uid, parent_id FROM t_depart";
    Cursor cursor = db.rawQuery(sql, null);
    List<OrganizationMemberInfo> departList = new ArrayList<>();
    while (cursor.moveToNext()) {
      OrganizationMemberInfo info = new OrganizationMemberInfo();
      info.setId(cursor.getString(0));
      info.setParentId(cursor.getString(1));
      departList.add(info);
    }
    cursor.close();

    if (departList.isEmpty()) {
      return;
    }

    List<DepartNode> departNodes = new ArrayList<>();
    for (OrganizationMemberInfo info : departList) {
      DepartNode node = new DepartNode();
      node.organizationMemberInfo = info;
      departNodes.add(node);
    }

    // Pairwise linking costs O(n²) for n departments, and both directions are tested because a
    // parent can come before or after its child in the list. A parent id that matches no row, such
    // as "0", leaves the node as a root.
    for (int index = 0; index < departNodes.size(); index++) {
      DepartNode node1 = departNodes.get(index);
      for (int index1 = index + 1; index1 < departNodes.size(); index1++) {
        DepartNode node2 = departNodes.get(index1);
        if (node1.organizationMemberInfo.getId().equals(node2.organizationMemberInfo.getParentId())) {
          node2.parent = node1;
          if (node1.children == null) {
            node1.children = new ArrayList<>();
          }
          node1.children.add(node2);
        }
        if (node2.organizationMemberInfo.getId().equals(node1.organizationMemberInfo.getParentId())) {
          node1.parent = node2;
          if (node2.children == null) {
            node2.children = new ArrayList<>();
          }
          node2.children.add(node1);
        }
      }
    }

    SQLiteStatement writeStatement =
        db.compileStatement("UPDATE t_depart SET depart_path = ? WHERE uid = ?");

    List<String> thisFullParentIdList = new ArrayList<>();
    for (DepartNode departNode : departNodes) {
      thisFullParentIdList.clear();
      thisFullParentIdList.add(departNode.organizationMemberInfo.getId());
      DepartNode node = departNode;
      // Walks up to the root; the parent links must not form a cycle, or this walk would not end.
      while (node.parent != null) {
        thisFullParentIdList.add(node.parent.organizationMemberInfo.getId());
        node = node.parent;
      }

      int index = thisFullParentIdList.size();
      String fullParentId = "";
      for (int i = index - 1; i >= 0; i--) {
        fullParentId += thisFullParentIdList.get(i) + ORGANIZATION_PATH_SPLIT;
      }

      writeStatement.clearBindings();
      writeStatement.bindString(1, fullParentId);
      writeStatement.bindString(2, departNode.organizationMemberInfo.getId());
      writeStatement.executeUpdateDelete();
    }

    writeStatement.close();
  }

  /**
   * Chooses the endpoint in getDepartmentMembersFromServer: ALL keeps the root members path,
   * DIRECT uses the branches path of a department.
   */
  private enum MemberConstraint {
    ALL,
    DIRECT,
  }

  /**
   * Requests membership changes since departMemberVersion and applies them. It then stores the
   * server timestamp as the new version even when the diff is empty. If the database helper is
   * missing, it returns without invoking the callback.
   */
  private void diffOrganization(long departMemberVersion, final Callback<List<InternalOrganizationNodeInfo>> callback) {

    System.out.println("time--开始diffOrganization: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.e("Teams-Log", TAG, "time--开始diffOrganization: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "diffOrganization db is not init");
      return;
    }
    String uriPath = String.format(ORGANIZATION_DIFF, departMemberVersion);
    SLog.i(
        "Teams-Log",
        TAG,
        "Load testing - ORGANIZATION_DIFF - initial:" + uriPath);

    taskDispatcher.getHttpClientHelper().get(
          uriPath,
          new Callback<InternalDiffOrganizationList>() {
            @Override
            public void onSuccess(InternalDiffOrganizationList organizationList) {

              System.out.println("time--diffOrganization onSuccess: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
              SLog.e("Teams-Log", TAG, "time--diffOrganization onSuccess: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));


              SLog.i(
                  "Teams-Log",
                  TAG,
                  "Load testing - ORGANIZATION_DIFF - response - onSuccess.");
              // The response body is used without a null check, and an empty change list skips the
              // database write.
              List<InternalOrganizationNodeInfo> infos = organizationList.getDeptMemberList();
              if (infos != null && infos.size() > 0) {
                saveOrganizationMemberInfoToDb(infos);
                SLog.i(
                    "Teams-Log",
                    TAG,
                    "Load testing - ORGANIZATION_DIFF - storage - onFinish.");
              }

              // 更新version记录
              VersionHelper.setVersion(
                  taskDispatcher.getDbHelper(),
                  VersionHelper.ServiceType.DEPARTMENT_MEMBER,
                  organizationList.getTimestamp());
              if (callback != null) {
                callback.onSuccess(infos);
              }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
              SLog.i(
                  "Teams-Log",
                  TAG,
                  "Load testing - ORGANIZATION_DIFF - response - onFail.");

              if (callback != null) callback.onFail(errorCode);
            }
          });
  }

  // 把节点列表保存到数据库中。
  private void saveOrganizationMemberInfoToDb(List<InternalOrganizationNodeInfo> orgMemberInfoList) {

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "saveOrganizationMemberInfoToDb db is not init");
      return;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
    if (db == null) {
      return;
    }
    db.beginTransaction();

    SQLiteStatement stmtDelete =
        db.compileStatement(
            "DELETE FROM t_organization_member WHERE member_id = ? and parent_id = ?");
    SQLiteStatement writeStatement =
        db.compileStatement(
            "INSERT OR REPLACE INTO t_organization_member (parent_id, type, member_id,"
                + " dorder, create_dt, update_dt, path, parent_type, relation_type)  VALUES(?,"
                + " ?, ?, ?, ?, ?, ?,?,? )");

    System.out.println("time--diffOrganization insert start: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.e("Teams-Log", TAG, "time--diffOrganization insert start: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    for (int i = 0; i < orgMemberInfoList.size(); i++) {
      InternalOrganizationNodeInfo organizationMemberInfo = orgMemberInfoList.get(i);
      if (organizationMemberInfo
          .getMemberState()
          .equals(InternalOrganizationNodeInfo.MemberState.DELETED)) {
        stmtDelete.clearBindings();
        stmtDelete.bindString(1, organizationMemberInfo.getMemberUid());
        // An empty parent id becomes "0" here as in the insert, so deletes match rows written by
        // this method.
        stmtDelete.bindString(
            2,
            TextUtils.isEmpty(organizationMemberInfo.getParentUid())
                ? "0"
                : organizationMemberInfo.getParentUid());
        stmtDelete.executeUpdateDelete();
        continue;
      }

      writeStatement.clearBindings();
      writeStatement.bindString(
          1,
          TextUtils.isEmpty(organizationMemberInfo.getParentUid())
              ? "0"
              : organizationMemberInfo.getParentUid());
      writeStatement.bindLong(2, organizationMemberInfo.getMemberType().getValue());
      writeStatement.bindString(3, organizationMemberInfo.getMemberUid());
      writeStatement.bindLong(4, organizationMemberInfo.getOrder());
      writeStatement.bindLong(5, organizationMemberInfo.getCreateDt());
      writeStatement.bindLong(6, organizationMemberInfo.getUpdateDt());
      writeStatement.bindString(7, encodePathInfo(organizationMemberInfo.getPath()));
      writeStatement.bindLong(8, organizationMemberInfo.getParentType().getValue());
      writeStatement.bindLong(9, organizationMemberInfo.getRelationType());
      writeStatement.executeInsert();
    }
    writeStatement.close();

    stmtDelete.close();
    db.setTransactionSuccessful();
    db.endTransaction();

    System.out.println("time--diffOrganization insert end: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.e("Teams-Log", TAG, "time--diffOrganization insert end: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
  }

  /**
   * Department counterpart of diffOrganization: fetch changes since departVersion, store them,
   * then save the server timestamp as the new DEPARTMENT version. It returns without invoking the
   * callback when the database helper is missing.
   */
  private void diffDepartment(long departVersion, final Callback<List<DepartmentInfo>> callback) {

    System.out.println("time--开始diffDepartment: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.d("Teams-Log", TAG, "time--开始diffDepartment: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "diffDepartment db is not init");
      return;
    }

    String uriPath = String.format(DEPARTMENTS_DIFF, departVersion);
    SLog.i(
        "Teams-Log",
        TAG,
        "Load testing - DEPARTMENTS_DIFF - initial:" + uriPath);
    taskDispatcher.getHttpClientHelper().get(
        uriPath,
        new Callback<InternalDepartmentList>() {
          @Override
          public void onSuccess(InternalDepartmentList internalDepartmentList) {
            System.out.println("time--diffDepartment onSuccess: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
            SLog.d("Teams-Log", TAG, "time--diffDepartment onSuccess: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
            SLog.i(
                "Teams-Log",
                TAG,
                "Load testing - DEPARTMENTS_DIFF - response - onSuccess.");
            List<DepartmentInfo> infos = internalDepartmentList.getData();
            if (infos != null && infos.size() > 0) {
              diffDepartment(infos); // 保存Department到数据库中。
              SLog.i(
                  "Teams-Log",
                  TAG,
                  "Load testing - DEPARTMENTS_DIFF - storage - onFinish.");

            }

            // 更新version记录
            VersionHelper.setVersion(
                taskDispatcher.getDbHelper(),
                VersionHelper.ServiceType.DEPARTMENT,
                internalDepartmentList.getTimestamp());

            if (callback != null) {
              callback.onSuccess(infos);
            }
          }

          @Override
          public void onFail(RceErrorCode errorCode) {
            SLog.i(
                "Teams-Log",
                TAG,
                "Load testing - DEPARTMENTS_DIFF - response - onFail.");
            if (callback != null) {
              callback.onFail(errorCode);
            }
          }
        });
  }

  /**
   * Upserts changed departments and deletes those with state 2, then rebuilds depart_path for the
   * whole table. All of it shares one transaction, so a failure rolls back the batch together with
   * the rebuilt paths.
   */
  private void diffDepartment(List<DepartmentInfo> departmentInfoList) {

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "diffDepartment db is not init");
      return;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
    if (db == null) {
      return;
    }
    db.beginTransaction();
    SQLiteStatement writeStatement =
        db.compileStatement(
                "INSERT OR REPLACE INTO t_depart (uid, name, parent_id, "
                    + "manager_id, portrait_url, depart_path, full_name, company_id, member_count, create_dt, "
                    + "update_dt, version, int_p1, int_p2, vchar_p3, name_pinyin_initial, name_pinyin_full)  "
                    + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    SQLiteStatement deleteStatement = db.compileStatement("DELETE FROM t_depart WHERE uid = ?");

    System.out.println("time--diffDepartment insert database start: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.d("Teams-Log", TAG, "time--diffDepartment insert database start: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));

    try {
      for (DepartmentInfo info : departmentInfoList) {
        if (info.getState() == 2) {
          deleteStatement.clearBindings();
          deleteStatement.bindString(1, info.getId());
          deleteStatement.executeUpdateDelete();
        } else {
          writeStatement.clearBindings();
          writeStatement.bindString(1, info.getId());
          writeStatement.bindString(2, info.getName());
          writeStatement.bindString(
              3, TextUtils.isEmpty(info.getParentId()) ? "0" : info.getParentId());
          writeStatement.bindString(4, info.getManagerId());
          writeStatement.bindString(5, info.getPortraitUrl());
          writeStatement.bindString(6, info.getDepartPath());
          writeStatement.bindString(7, info.getFullName());
          writeStatement.bindString(8, info.getCompanyId());
          writeStatement.bindLong(9, info.getMemberCount());
          writeStatement.bindLong(10, info.getCreateDt());
          writeStatement.bindLong(11, info.getUpdateDt());
          writeStatement.bindLong(12, info.getVersion());
          writeStatement.bindLong(13, info.getExtra1());
          writeStatement.bindLong(14, info.getExtra2());
          // Left unbound when empty; clearBindings ran first, so no value from the previous row
          // leaks into this one.
          if (!TextUtils.isEmpty(info.getExtra3())) {
            writeStatement.bindString(15, info.getExtra3());
          }
          writeStatement.bindString(
              16,
              TextUtils.isEmpty(info.getName_keyword_initial())
                  ? SearchUtils.initialSearchableString(info.getName())
                  : info.getName_keyword_initial());
          writeStatement.bindString(
              17,
              TextUtils.isEmpty(info.getName_keyword_full())
                  ? SearchUtils.fullSearchableString(info.getName())
                  : info.getName_keyword_full());
          writeStatement.executeInsert();
        }
      }
      // Must come after the upserts and deletes, because the tree is rebuilt from the rows as they
      // now stand in t_depart.
      buildAndSaveDepartTree(db);
      db.setTransactionSuccessful();
    } finally {
      deleteStatement.close();
      writeStatement.close();
      db.endTransaction();
    }

    System.out.println("time--diffDepartment insert database end: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
    SLog.e("Teams-Log", TAG, "time--diffDepartment insert database end: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));

  }

  /**
   * 按关键字搜索部门信息
   *
   * @param keyword 关键字
   * @param callback 结果回调
   */
  public void searchOrganization(
      final String keyword,
      final int pageSize,
      final int pageOffset,
      OrganizationSearchFilter organizationSearchFilter,
      final SimpleResultCallback<List<SearchOrganizationInfo>> callback) {
    if (TextUtils.isEmpty(keyword)) {
      if (callback != null) callback.onFail(RceErrorCode.ARGUMENT_ERROR);
      return;
    }

    taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                if (callback != null) {
                  List<SearchOrganizationInfo> organizationInfoList =
                      searchOrganizationFromDb(
                          keyword, pageSize, pageOffset, organizationSearchFilter);
                  callback.onSuccess(organizationInfoList);
                }
              }
            });
  }

  /**
   * Raw Callback, so the boxed Integer total is passed unchecked. callback must be non-null.
   */
  @SuppressWarnings("unchecked")
  public void searchOrganizationTotalCount(
      final String keyword, final boolean isCheckable, final Callback callback) {
      taskDispatcher
        .getWorkHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                int total =
                    searchTotalOrganizationFromDb(
                        keyword, isCheckable);
                callback.onSuccess(total);
              }
            });
  }

  /**
   * Total equals matching department rows plus the matching company count from CompanyTask. The
   * left join to t_organization_member makes a department with several membership rows count once
   * per row. With is_checkable, only departments with members are counted.
   */
  private int searchTotalOrganizationFromDb(
      String keyword, boolean is_checkable) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "searchOrganizationFromDb db is not init");
      return 0;
    }
    if (TextUtils.isEmpty(keyword)) {
      return 0;
    }
    // The LIKE pattern is escaped from the raw keyword; the company count, like the company search,
    // takes the raw keyword and escapes it itself.
    String likeKeyword = escapeLikePattern(keyword);
    if (TextUtils.isEmpty(DbHelper.sqliteEscape(keyword))) {
      return 0;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    // The keyword is escaped with escapeLikePattern and wrapped in "%" wildcards. The full-pinyin
    // pattern also requires a '$' right before the keyword.
    if (db == null) {
      return 0;
    }
    String sql;
    String dept_sql =
        "SELECT count(*) FROM t_depart left join t_organization_member "
            + " on t_depart.uid = t_organization_member.member_id WHERE "
            + " (t_depart.name LIKE ? ESCAPE '/' OR t_depart.name_pinyin_initial LIKE ? ESCAPE '/'"
            + " OR t_depart.name_pinyin_full LIKE ? ESCAPE '/')";

    if (is_checkable) {
      dept_sql += " AND t_depart.member_count > 0";
    }

    dept_sql = dept_sql + ";";
    sql = dept_sql;
    Cursor cursor =
        db.rawQuery(
            sql,
            new String[] {
              "%" + likeKeyword + "%", "%" + likeKeyword + "%", "%$" + likeKeyword + "%"
            });
    int count = 0;
    // count(*) returns exactly one row, so reading position 0 directly is valid.
    cursor.moveToPosition(0);
    count += (int) cursor.getLong(0);
    count += CompanyTask.getInstance().searchTotalCompanyFromDb(keyword, is_checkable);

    cursor.close();
    return count;
  }

  /**
   * 从数据库中按关键字搜索部门信息
   *
   * @param keyword 搜索关键字
   * @return SearchOrganizationInfo列表
   */
  private List<SearchOrganizationInfo> searchOrganizationFromDb(
      String keyword,
      int pageSize,
      int pageOffset,
      OrganizationSearchFilter organizationSearchFilter) {
    List<SearchOrganizationInfo> list = new ArrayList<>();

    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "searchOrganizationFromDb db is not init");
      return list;
    }
    List<SearchOrganizationInfo> companyList =
        CompanyTask.getInstance().searchCompanyFromDb(keyword, false, pageSize, pageOffset);
    // Companies are fetched for every call but kept only on the first page, so later pages hold
    // departments alone.
    if (pageOffset == 0) {
      list.addAll(companyList);
    }
    if (TextUtils.isEmpty(keyword)) {
      return list;
    }

    // The SQL-escaped form only decides whether there is anything left to search; the LIKE
    // arguments come from escapeLikePattern.
    String escapedKeyword = DbHelper.sqliteEscape(keyword);
    if (TextUtils.isEmpty(escapedKeyword)) {
      return list;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
    if (db == null) {
      return list;
    }

    String sql =
        "SELECT t_depart.uid, t_depart.name, t_depart.member_count, t_depart.portrait_url,"
            + " REPLACE(t_depart.name_pinyin_full,'|','') as full, t_organization_member.path FROM"
            + " t_depart left join t_organization_member  on t_depart.uid ="
            + " t_organization_member.member_id WHERE (t_depart.name LIKE ? ESCAPE '/' OR"
            + " t_depart.name_pinyin_initial LIKE ? ESCAPE '/' OR t_depart.name_pinyin_full"
            + " LIKE ? ESCAPE '/') ORDER BY full ASC, t_depart.uid ASC";
    if (pageSize != -1) {
      sql += " Limit " + pageSize + " Offset " + pageOffset;
    }
    String likeKeyword = escapeLikePattern(keyword);
    Cursor cursor =
        db.rawQuery(
            sql,
            new String[] {
              "%" + likeKeyword + "%", "%" + likeKeyword + "%", "%$" + likeKeyword + "%"
            });
    while (cursor.moveToNext()) {
      SearchOrganizationInfo searchOrganizationInfo = new SearchOrganizationInfo();
      searchOrganizationInfo.setId(cursor.getString(0));
      String name = cursor.getString(1);
      searchOrganizationInfo.setName(name);
      searchOrganizationInfo.setCount(cursor.getInt(2));
      searchOrganizationInfo.setPortraitUrl(cursor.getString(3));
      searchOrganizationInfo.setNamePinYinFull(cursor.getString(4));
      if (name != null) {
        SearchUtils.Range r = SearchUtils.rangeOfKeyword(name, keyword);
        if (r != null) {
          searchOrganizationInfo.setNameMatchStart(r.getStart());
          // The stored end is exclusive. A match covering characters 2 to 4 is saved as start 2,
          // end 5.
          searchOrganizationInfo.setNameMatchEnd(r.getEnd() + 1);
        }
      }
      searchOrganizationInfo.setOrganizationType(OrganizationType.DEPARTMENT);
      int executiveCnt = getExecutiveCnt(searchOrganizationInfo.getId());
      searchOrganizationInfo.setExcutiveCount(executiveCnt);
      List<OrganizationPathInfo> pathInfos = decodePathInfo(cursor.getString(5), false);
      searchOrganizationInfo.setPath(pathInfos);

      if (organizationSearchFilter == null || !organizationSearchFilter.filter(searchOrganizationInfo)) {
        list.add(searchOrganizationInfo);
      }
    }

    cursor.close();

    // Sorting after the companies are added interleaves them with departments instead of leaving
    // them first.
    Collections.sort(
        list,
        new Comparator<SearchOrganizationInfo>() {
          @Override
          public int compare(SearchOrganizationInfo o1, SearchOrganizationInfo o2) {
            int compareIgnoreCase =
                String.CASE_INSENSITIVE_ORDER.compare(o1.getNamePinYinFull(), o2.getNamePinYinFull());
            if (compareIgnoreCase == 0) {
              return o1.getId().compareTo(o2.getId());
            }
            return compareIgnoreCase;
          }
        });
    return list;
  }

  /**
   * Encodes segments as "ordinal;;id" joined by ";;;". For example, [company c1, department d1]
   * becomes "2;;c1;;;1;;d1" when their ordinals are 2 and 1. A null or empty list gives "".
   */
  public String encodePathInfo(List<OrganizationPathInfo> info) {
    StringBuilder builder = new StringBuilder();
    if (info != null && info.size() > 0) {
      for (int i = 0; i < info.size(); i++) {
        OrganizationPathInfo organizationPathInfo = info.get(i);
        builder.append(organizationPathInfo.getType().ordinal());
        builder.append(ORGANIZATION_INFO_SPLIT);
        builder.append(organizationPathInfo.getId());
        if (i < info.size() - 1) {
          builder.append(ORGANIZATION_PATH_SPLIT);
        }
      }
    }
    return builder.toString();
  }

  /**
   * Splits the path into segments, parses each type, and looks up a display name. Company segments
   * use CompanyTask, department segments use t_depart, and any other type is treated as staff with
   * the name from UserDataCacheManager. A non-numeric type or a segment without an id is skipped.
   * When isIncludeRootPath is false, the first independent company met removes the element at
   * index 0 once, so its own path starts the list.
   */
  public List<OrganizationPathInfo> decodePathInfo(String path, boolean isIncludeRootPath) {
    Boolean hasReBulid = false;
    List<OrganizationPathInfo> list = new ArrayList<>();
    if (TextUtils.isEmpty(path)) {
      return list;
    }
    String[] segments = path.split(ORGANIZATION_PATH_SPLIT);
    for (String segment : segments) {
      OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
      String[] fields = segment.split(ORGANIZATION_INFO_SPLIT);
      int type = ORGANIZATION_COMPANY_TYPE;
      try {
        type = Integer.parseInt(fields[0]);
      } catch (NumberFormatException e) {
        SLog.e("Teams-Log", TAG, e.getMessage());
        continue;
      }
      if (fields.length == 1) {
        continue;
      }
      organizationPathInfo.setId(fields[1]);
      // When the company is not in the database, the segment is still added with its id, but name
      // and type stay unset.
      if (type == ORGANIZATION_COMPANY_TYPE) {
        CompanyInfo companyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(organizationPathInfo.getId());
        if (companyInfo != null) { // 防止数据库中找不到，导致任务运行错误
          organizationPathInfo.setName(companyInfo.getName());
          if (companyInfo.getCompanyType().equals(CompanyType.INDEPENDENT)) {
            organizationPathInfo.setType(OrganizationType.INDEPENDENT_COMPANY);
            // For example, "2;;root;;;2;;ind;;;1;;d1" with ind independent decodes to [root, ind,
            // d1] when including the root, and to [ind, d1] otherwise.
            if (list.size() > 0 && !isIncludeRootPath && !hasReBulid) {
              list.remove(ROOT_COMPANY_INDEX);
              hasReBulid = true;
            }
          } else {
            organizationPathInfo.setType(OrganizationType.NORMAL_COMPANY);
          }
        }
      } else if (type == OrganizationType.DEPARTMENT.getValue()) {
        DepartmentInfo departmentInfo = getDepartmentInfoFromDb(organizationPathInfo.getId());

        if (departmentInfo != null) {
          organizationPathInfo.setName(departmentInfo.getName());
        }

        organizationPathInfo.setType(OrganizationType.DEPARTMENT);
      } else {
        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(organizationPathInfo.getId());
        if (staffInfo != null) {
          organizationPathInfo.setName(staffInfo.getName());
        }

        organizationPathInfo.setType(OrganizationType.STAFF);
      }
      list.add(organizationPathInfo);
    }
    return list;
  }

  /**
   * Escapes for LIKE … ESCAPE '/'. The slash is doubled first so the escapes added next are not
   * doubled again; "50%_a/b" becomes "50/%/_a//b".
   */
  private static String escapeLikePattern(String value) {
    return value.replace("/", "//").replace("%", "/%").replace("_", "/_");
  }

  /**
   * Builds a comma list of SQL string literals for IN (…). sqlEscapeString quotes each value and
   * doubles embedded quotes, so ["a","b'c"] becomes 'a','b''c'. Null or empty input yields "''",
   * which keeps "IN ()" valid SQL.
   */
  private static String toSqlInList(Iterable<?> ids) {
    List<String> quoted = new ArrayList<>();
    if (ids != null) {
      for (Object id : ids) {
        quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
      }
    }
    return quoted.isEmpty() ? "''" : TextUtils.join(",", quoted);
  }

  /**
   * Temporary in-memory tree node used only while buildAndSaveDepartTree rebuilds department
   * paths.
   */
  private static class DepartNode {
    OrganizationMemberInfo organizationMemberInfo;
    DepartNode parent;
    List<DepartNode> children;
  }

  /**
   * Collects uids of departments whose stored member_count is 0; the TreeSet returns them in
   * sorted order without duplicates.
   */
  public Set<String> getZeroMemberDeptSet() {
    Set<String> uidSet = new TreeSet<>();
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getZeroMemberDeptSet db is not init");
      return uidSet;
    }

    SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();

    String sql = "SELECT uid FROM t_depart WHERE member_count = 0";
    Cursor cursor = db.rawQuery(sql, null);
    while (cursor.moveToNext()) {
      uidSet.add(cursor.getString(0));
    }
    cursor.close();
    return uidSet;
  }
}
