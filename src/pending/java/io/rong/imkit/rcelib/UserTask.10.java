package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.net.repo.CreateDocInfo;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.AnnualReportAuthInfo;
import io.rong.imkit.model.ContactCard;
import io.rong.imkit.model.HomePageInfo;
import io.rong.imkit.model.OgUrlParserInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.TaskDotNum;
import io.rong.imkit.model.TaskTodoNum;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.response.JobTagAllNameRepo;
import io.rong.imkit.model.response.JobTagListRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.utils.WebUrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * User-related requests and local staff lookups. Results reach callers either through a
 * SimpleResultCallback or as an EventBus event, and each method uses only one of the two. Most
 * methods return early when taskDispatcher or its HTTP helper is missing.
 */
public class UserTask extends ITask {

    /**
     * Plain ArrayLists with no synchronisation. Add, remove and notify must run on one thread.
     * Adding the same observer twice notifies it twice, and a single remove drops only one copy.
     */
    private List<StarContactChangedObserver> starContactChangedObservers = new ArrayList<>();
    private List<StaffChangedObserver> staffChangedObservers = new ArrayList<>();

    public interface StaffChangedObserver extends ITaskObserver {
        void onChanged(StaffInfo staff);
    }

    public interface StarContactChangedObserver extends ITaskObserver {
        void onStarContactChanged();
    }

    //根据extra3(vchar_p3)查询用户信息
    private List<StaffInfo> getContactsByExtra3FromDB(String extra3) {
        List<StaffInfo> staffInfos = new ArrayList<>();
        // Returns an empty list, never null, when there is no dispatcher or database helper, when
        // the key is empty, or when no readable database is available.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log",TAG, "getContactsByExtra3FromDB taskDispatcher or db is not init" , true);
            return staffInfos;
        }
        if (TextUtils.isEmpty(extra3)) {
            return staffInfos;
        }
        // Matches on the raw vchar_p3 column, and several staff may share one value. extra3 is
        // escaped and then quoted inline rather than passed as a bind argument. The LEFT JOIN on
        // t_depart keeps staff without a department, and for them depart_path, manager_id and
        // depart_name come back null.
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
                "WHERE t_staff.vchar_p3 = '"+ DbHelper.sqliteEscape(extra3) +"'";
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
                // user_type is stored as an int and mapped back with UserType.valueOf. A change to
                // the stored codes must keep that mapping in step.
                staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
                staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
                staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
                staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
                // getInt returns 0 for a SQL NULL, so a missing int_p1 or int_p2 reads as 0.
                staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
                staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
                staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
                // Only an executive_level of exactly 1 counts as executive. Any other value, NULL
                // included, maps to false.
                staffInfo.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                staffInfos.add(staffInfo);
            }
            cursor.close();
        }
        return staffInfos;
    }

    public void onStarContactChanged() {
        // This iterates the live list. An observer that adds or removes observers from inside
        // onStarContactChanged causes a ConcurrentModificationException.
        for (StarContactChangedObserver observer : starContactChangedObservers) {
            // A null observer can be registered, because add does not reject it. The null is
            // skipped here instead of throwing.
            if (observer != null) {
                observer.onStarContactChanged();
            }
        }
    }

    public void addStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.add(observer);
    }

    public void removeStarContactChangedObserver(StarContactChangedObserver observer) {
        // Removing an observer that was never added has no effect.
        starContactChangedObservers.remove(observer);
    }

    /**
     * The same rules apply as for star-contact observers: duplicates are kept, and null is
     * accepted.
     */
    public void addStaffChangedObserverObserver(StaffChangedObserver observer) {
        staffChangedObservers.add(observer);
    }

    public void removeStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.remove(observer);
    }

    /**
     * Without a dispatcher the update is dropped silently, with no log and no error.
     */
    public void updateCurrentUserInfo(StaffInfo staffInfo) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.updateCurrentUserInfo(staffInfo);
    }

    /**
     * The result is delivered only as a RouterEvent.HomePageEvent. When the dispatcher is missing,
     * no event is posted at all, so a subscriber waiting on it gets nothing.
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
     * This is the callback variant of the home-page check. A missing dispatcher is reported as
     * TASK_DISPATCHER_NULL instead of being dropped.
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

        // A missing dispatcher is reported to the callback as TASK_DISPATCHER_NULL. Success and
        // failure are forwarded unchanged.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "getAnnualReportAuth taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // GET requests take a Map<String, String> and POST requests a Map<String, Object>, so
        // values for GET calls must already be strings.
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
     * The outcome is reported only through RouterEvent.UserComplainEvent, with a null error on
     * success.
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
     * Sends an empty body, and the result is only logged. Callers cannot observe success or
     * failure.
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

    public void requestOgUrlAnalysize(final String url, final String inputText, final int messageId) {

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestOgUrlAnalysize taskDispatcher or httpClientHelper is not init" , true);
            return;
        }
        // The doc-host check runs before the request is sent, so both callbacks see the same flag.
        boolean ifShiMoDoc = WebUrlUtils.getInstance().isDocHostUrl(Uri.parse(url));

        Map<String, Object> params = new HashMap<>();
        params.put("url", url);
        taskDispatcher.getHttpClientHelper()
                .post("/rce-app/urlMsg/analysis", params, new Callback<OgUrlParserInfo>() {
                    @Override
                    public void onSuccess(OgUrlParserInfo ogUrlParserInfo) {
                        // The messageId and inputText given by the caller are copied onto the
                        // parsed info so that subscribers can match the event to the message being
                        // composed.
                        ogUrlParserInfo.setMessageId(messageId);
                        ogUrlParserInfo.setInputText(inputText);
                        ogUrlParserInfo.setInputParseUrl(url);
                        EventBus.getDefault().post(new RouterEvent.OgUrlParserEvent(true, ifShiMoDoc, null, ogUrlParserInfo));
                    }

                    @Override
                    public void onFail(RceErrorCode failInfo) {
                        // On failure a placeholder info is still posted, carrying the same
                        // messageId and inputText. For doc-host URLs it is also marked
                        // "shi_mo_doc" with an empty title and the NEWDOC doc type, so subscribers
                        // get a usable object either way.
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
     * Once the request is sent, exactly one UpdateTodoMessageEvent is posted per call.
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
                        // A null body and a failure both post 0, so subscribers never receive a
                        // null count.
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
     * Posts UpdateTaskMessageEvent with the response, or with null on failure. Subscribers must
     * handle the null payload.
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
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestPersonalCard taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // mdmCode is sent as a query parameter.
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
        // A missing dispatcher is reported as TASK_DISPATCHER_NULL, and the resolved mdmCode is
        // passed through as received.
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
     * starRating is boxed into the Object map, so it is sent as a number rather than a string.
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
        // The parameters are forwarded unchecked. Null text values are put into the map as nulls.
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

    /**
     * Both values are sent as query parameters.
     */
    public void requestUpdateFileDownloadUrl(String packageType, String platformType,
                                             final SimpleResultCallback<String> callback) {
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
        // A missing dispatcher is reported as TASK_DISPATCHER_NULL. The label list is forwarded
        // unchanged.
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
        // Asks for a single page of up to 10000 labels so that the whole list arrives in one call.
        // Labels past 10000 are not returned.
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
        // A missing dispatcher is reported as TASK_DISPATCHER_NULL, and in that case nothing is
        // written to the database.
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log",TAG, "requestPageQueryPostLabelData taskDispatcher or httpClientHelper is not init" , true);
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        // userId is formatted into the path as-is, with no encoding. A null userId becomes the
        // literal segment "null".
        taskDispatcher.getHttpClientHelper()
                .get(String.format(
                        "/rce-app/post-label/app/getUserPostLabelData/%s",
                        userId),
                        params,
                        new Callback<JobTagListRepo>() {

                            @Override
                            public void onSuccess(JobTagListRepo jobTagListRepo) {
                                // The tag string is written through updateJobTagToDB before the
                                // caller's callback runs. A null repo or an empty label list
                                // writes "".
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
     * Serialises the tags as "limit;;;status;name;;status;name". For example, a limit of 3 with
     * labels (1, "A") and (0, "B") gives "3;;;1;A;;0;B". Returns "" when the repo is null or has
     * no labels.
     */
    private String handleJobTagRepoToString(String uid, JobTagListRepo jobTagListRepo) {
        if (jobTagListRepo!=null){
            int size = jobTagListRepo.getLabelNumberLimit();
            List<JobTagListRepo.LabelData> repoList = jobTagListRepo.getLabelData();
            StringBuilder stringBuilder = new StringBuilder();
            // The ";;;" separates the limit from the first label, ";" separates status from name,
            // and ";;" separates labels. Whatever parses this string must use the same three
            // separators.
            stringBuilder.append(size).append(";;;");
            for (JobTagListRepo.LabelData data : repoList){
                stringBuilder.append(data.getStatus()).append(";").append(data.getLabelName()).append(";;");
            }
            //对最后的两个分号进行截取
            if (stringBuilder.length() > 1){
                // The prefix is at least 4 characters, so this trim always runs. With no labels it
                // eats two of the prefix's semicolons, but that result is discarded below.
                stringBuilder.delete(stringBuilder.length() - 2 , stringBuilder.length());
            }
            // A label-less repo yields "" rather than just the limit, so the limit is never stored
            // without at least one label.
            if (repoList.size()>0){
                return stringBuilder.toString();
            }
        }
        return "";
    }
}
