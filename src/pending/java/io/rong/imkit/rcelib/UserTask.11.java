package io.rong.imkit.rcelib;

import android.text.TextUtils;
import android.util.Log;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.SpecialAttentionListInfo;
import cn.rongcloud.common.bean.SpecialAttentionPersonInfo;
import cn.rongcloud.common.bean.WearPendantStaffBean;
import cn.rongcloud.common.bean.WearPendantStaffChildBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import io.rong.imkit.R;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.response.JobTagSearchRepo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTask extends ITask {

    /**
     * Builds "1;;;" then "2;<tag>;;" per tag and drops the trailing two characters, e.g. ["a","b"]
     * gives "1;;;2;a;;2;b". A null or empty list returns "".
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
            // Removes the ";;" after the last tag. On an empty list this runs too, but the result
            // is discarded below.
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
     * Forwards the search result or error unchanged. The callback may be null.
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

        // An empty id also stops here, and no callback is invoked in any of these cases.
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
     * Returns the locally stored pendant version, or 0 when the dispatcher is not ready. 0 makes
     * the list request do a full fetch.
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

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestWearPendantsStaffList taskDispatcher or httpClientHelper or userId is not init",
                    true);
            return;
        }

        // -1 and 0 both mean a full fetch. Any other value requests only the changes since that
        // version.
        long finalVersionTime = version == -1 ? 0 : version;
        String reqUrl = String.format("/rce-app/avatarAccessory/app/diff/%d", finalVersionTime);
        // Captured before the request is sent, so the version saved on success is the send time,
        // not the response time.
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
                            // Runs on a worker thread, so the database write may still be in
                            // progress when the cache refresh and the callback below run.
                            saveAllStaffPendant(data);
                            // Only incremental updates refresh the cached staff info one by one. A
                            // full fetch relies on the database save alone.
                            if (finalVersionTime != 0) {
                                //刷新融云缓存为了更新头像
                                for (WearPendantStaffBean staffPendantBean : data) {
                                    if (staffPendantBean == null){
                                        continue;
                                    }
                                    //根据Id取
                                    StaffInfo staffInfo = getStaffInfoFromDB(staffPendantBean.getMdmCode());
                                    if (staffInfo == null){
                                        continue;
                                    }
                                    // Avatar priority is the normal portrait, then the big
                                    // portrait, then a generated default. If all are empty, the
                                    // existing portrait is kept.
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

                                    // An entry with no item means the pendant was removed. The
                                    // empty string clears any pendant already in the cache.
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
                        // The callback receives the raw list, including null or empty, after the
                        // save has been scheduled.
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                        // The version advances on every success, even when nothing changed. On
                        // failure it is left alone, so the next call asks for the same range
                        // again.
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
     * Hands the list to a worker thread so the database write stays off the calling thread.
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
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The version is sent as a decimal string query parameter.
        params.put("version", tempVersion + "");
        this.taskDispatcher.getHttpClientHelper().get("/rce-app/attention/list", params, new Callback<SpecialAttentionListInfo>() {
            @Override
            public void onSuccess(SpecialAttentionListInfo data) {
                // A non-null response replaces the cached list with its JSON. A null response
                // clears the cache instead of keeping stale entries.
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
        if (this.taskDispatcher == null || this.taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG,
                    "requestUserJobTagApply taskDispatcher or httpClientHelper is not init", true);
            return;
        }
        // An empty uid is rejected before any request is made.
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
                // The caller is notified before the toast and the cache update. The cache
                // therefore still lacks the new entry while the callback runs.
                if (callback != null) {
                    callback.onSuccess(true);
                }
                ToastUtil.showToast(R.string.qf_txt_special_attention_set);
                // The entry is built from the request arguments, not from the response body.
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
                // Notified before the cached entry is removed.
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
        // Unlike the attention calls, the tag calls report an uninitialised dispatcher through the
        // callback as TASK_DISPATCHER_NULL.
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
        // The id is sent both in the path and as a parameter.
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
     * Requires a non-null staffInfo. Unlike the pendant refresh, no default avatar is generated,
     * so a staff member with no portraits keeps their current portrait value.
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
}
