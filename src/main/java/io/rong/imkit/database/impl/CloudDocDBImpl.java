/*
 * Saves cloud document search results into Room and reads them back, running every database call
 * on a ThreadManager worker thread. A save first cuts the input down to one entry per non-empty
 * guid. It then inserts that snapshot in one transaction and logs the stored guids; a failure is
 * only logged. Reads deliver their result to a SimpleResultCallback on the worker thread. Each
 * public method does nothing at all when the DAO is null.
 */
package io.rong.imkit.database.impl;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.database.TeamsDatabase;
import io.rong.imkit.database.dao.CloudDocSearchDao;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 文档数据库实现
 */
public class CloudDocDBImpl {
    private final CloudDocSearchDao docSearchDao;

    private final static String TAG = "CloudDocDBImpl";

    public CloudDocDBImpl() {
        docSearchDao = TeamsDatabase.getDatabaseInstance(BaseApplication.getContext()).getCloudDocSearchDao();
    }

    /**
     * Returns at once and gives the caller no signal when the write finishes or fails. Null or
     * empty input does nothing.
     */
    public void saveInfoToDB(List<InternaSearchCloudDocInfo> result) {
        // 添加空值和数据有效性检查
        if (docSearchDao == null || result == null || result.isEmpty()) {
            return;
        }
        // 获取处理后的数据快照
        final List<InternaSearchCloudDocInfo> finalSnapshot = createDataSnapshot(result);
        // The snapshot can be empty even for non-empty input, when every item is null or has no
        // guid.
        if (finalSnapshot.isEmpty()) {
            return;
        }

        // 获取所有数据的ID列表（用于日志输出）
        final List<String> allGuids = finalSnapshot.stream()
                .map(InternaSearchCloudDocInfo::getGuid)
                .filter(guid -> guid != null && !guid.isEmpty())
                .collect(Collectors.toList());

        // finalSnapshot is a new list built here, so adding to or removing from the caller's list
        // later does not change which rows get written.
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All rows of the batch are written inside one transaction, so an exception
                    // rolls the whole batch back.
                    TeamsDatabase.getDatabaseInstance(BaseApplication.getContext()).runInTransaction(() -> {
                        docSearchDao.insertAll(finalSnapshot);
                    });
                    SLog.d("Teams-Vpn", TAG, "SaveInfoToDB [" + GsonUtil.getInstance().objToJson(allGuids) + " ]items to database", true);
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the caller is never told the save
                    // failed.
                    SLog.e("Teams-Vpn", TAG, "Failed to save search results:" + e.getMessage(), true);
                }
            }
        });
    }

    /**
     * 创建按guid去重后的数据快照
     */
    private List<InternaSearchCloudDocInfo> createDataSnapshot(List<InternaSearchCloudDocInfo> original) {
        // 使用LinkedHashMap确保重复ID时取最后一个
        final Map<String, InternaSearchCloudDocInfo> uniqueMap = new LinkedHashMap<>();
        // 根据guid去重（保留最后一个出现的实例）
        for (InternaSearchCloudDocInfo obj : original) {
            // Items that are null, or whose guid is null or empty, are dropped.
            if (obj != null && obj.getGuid() != null && !obj.getGuid().isEmpty()) {
                // A later item with the same guid replaces the value but keeps the key's first
                // position: [A(g1), B(g2), C(g1)] becomes [C, B].
                uniqueMap.put(obj.getGuid(), obj);
            }
        }

        return new ArrayList<>(uniqueMap.values());
    }

    /**
     * Finds one row by guid and passes it to the callback on the worker thread; Room gives null
     * when no row matches. If the DAO is null the callback is never called.
     */
    public void getInfoById(final String guid,final SimpleResultCallback<InternaSearchCloudDocInfo> callback){
        if(docSearchDao == null) return;
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                InternaSearchCloudDocInfo result = docSearchDao.queryInfoById(guid);
                if(callback != null) callback.onSuccess(result);
            }
        });
    }

    /**
     * Delivers at most 100 rows, newest id first.
     */
    public void getAllInfo(final SimpleResultCallback<List<InternaSearchCloudDocInfo>> callback){
        if(docSearchDao == null) return;
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                List<InternaSearchCloudDocInfo> result = docSearchDao.queryAll();
                if(callback != null) callback.onSuccess(result);
            }
        });
    }

    /**
     * limit goes straight into SQL LIMIT; in SQLite a negative value means no limit.
     */
    public void getAllInfoByLimit(final int limit, final SimpleResultCallback<List<InternaSearchCloudDocInfo>> callback){
        if(docSearchDao == null) return;
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                List<InternaSearchCloudDocInfo> result = docSearchDao.queryAllDescByLimit(limit);
                if(callback != null) callback.onSuccess(result);
            }
        });
    }
}
