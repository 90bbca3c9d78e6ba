/*
 * Entry point for baseline checks, kept as a single enum instance. It stores the configured item
 * list, and it keeps two listener lists, one for check events and one for list changes.
 * startBaselineCheck first requires a logged-in user and a non-empty list. It then runs the check
 * on fresh copies of the items through a new BaselineCheckThread and relays each event to the
 * listeners. setBaselineItems replaces the list and tells the change listeners about it.
 */
package com.quavetia.vpnclient.sdk.baselinesdk;

import android.content.Context;

import com.quavetia.vpnclient.sdk.usersdk.LoginState;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * 基线检测SDK的入口
 * 使用单例模式
 */
public enum SnowCloudBaseline {

    /**
     * The enum's only constant makes this the single shared instance.
     */
    INSTANCE;

    /**
     * Static and replaced whole by setBaselineItems; checks never write into these objects, only
     * into copies.
     */
    private static List<BaselineItem> baselineItems = new ArrayList<>();
    /**
     * Only the most recent checker is kept, so that it can be stopped when the next check begins.
     */
    private BaselineCheckThread baselineCheckThread;


    /**
     * CopyOnWriteArrayList lets listeners be added or removed while events are being dispatched on
     * a pool thread.
     */
    private static final List<BaselineCheckCallback> checkCallbackList = new CopyOnWriteArrayList<>();
    private final static List<BaselineItemsChangeCallback> itemChangeCallbackList = new CopyOnWriteArrayList<>();
    /**
     * A single slot that is notified before the list listeners; setting it again replaces the
     * previous one.
     */
    private BaselineItemsChangeCallback mBaselineItemsChangeCallback;

    /**
     * 外部检测接口
     *
     * @param context       上下文
     * @param checkCallback 检测回调，可为空
     */
    public void startBaselineCheck(Context context, BaselineCheckCallback checkCallback) {
        // Both early failures use code 0 and reach both the listeners and the callback passed to
        // this call.
        if (SnowCloudUser.INSTANCE.getUserLoginState() != LoginState.LOGIN) {
            onBaselineCheckFailed(checkCallback, 0, "用户未登录");
            return;
        }
        if (baselineItems.size() == 0) {
            onBaselineCheckFailed(checkCallback, 0, "未获取到基线检测配置信息");
            return;
        }
        // Task id is the start time in milliseconds as text; two starts within the same
        // millisecond share an id.
        String taskId = String.valueOf(System.currentTimeMillis());

        // 复制检测项，检测结果写在副本上
        List<BaselineItem> itemList = baselineItems.stream().map(o -> {
            // Seven fields are copied, including any earlier result, so an item with an unmatched
            // rule id reports that earlier result.
            BaselineItem item = new BaselineItem();
            item.setDescription(o.getDescription());
            item.setRule_id(o.getRule_id());
            item.setRepair(o.isRepair());
            item.setName(o.getName());
            item.setSubgroup(o.getSubgroup());
            item.setOs(o.getOs());
            item.setResult(o.isResult());
            return item;
        }).collect(Collectors.toList());


        // The previous checker's pool finishes its queued check and then ends its thread.
        if (baselineCheckThread != null) {
            baselineCheckThread.stopBaselineThread();
        }
        baselineCheckThread = new BaselineCheckThread(itemList);
        // The start event fires synchronously on the caller's thread, before any item or finish
        // event from the pool.
        onBaselineCheckStart(checkCallback, taskId);

        try {
            // An adapter that forwards item and finish events to both the listeners and
            // checkCallback; the checker itself never calls its start or failure methods.
            baselineCheckThread.startBaselineCheck(context, taskId, new BaselineCheckCallback() {
                @Override
                public void onCheckStart(String take_id) {

                }

                @Override
                public void onItemChecked(String take_id, BaselineItem item) {
                    onBaselineItemChecked(checkCallback, take_id, item);
                }

                @Override
                public void onCheckFinished(String take_id) {
                    onBaselineCheckFinished(checkCallback, take_id);
                }

                @Override
                public void onCheckFailed(int code, String msg) {

                }

            });

        } catch (ExecutionException e) {
            // Checked exceptions are rethrown unchecked, so this method declares none.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 开始执行基线检测
     *
     * @param taskId 任务id
     */
    void onBaselineCheckStart(BaselineCheckCallback checkCallback, String taskId) {
        Logger.e("SnowCloudBaseline SDK -> ", "开始执行基线检测，task_id: " + taskId);
        // Every listener is notified before the per-call callback; the same order holds for every
        // event.
        checkCallbackList.forEach(bc -> bc.onCheckStart(taskId));

        if (checkCallback != null) {
            checkCallback.onCheckStart(taskId);
        }

    }


    /**
     * 基线检测中的单个检测结果反馈
     *
     * @param taskId 任务id
     * @param item   检测项
     */
    void onBaselineItemChecked(BaselineCheckCallback checkCallback, String taskId, BaselineItem item) {
        Logger.e("SnowCloudBaseline SDK -> ", "基线检测单项结果，task_id: " + taskId + "item: " + item.toString());
        // The item passed here is the copy with its result already set.
        checkCallbackList.forEach(bc -> bc.onItemChecked(taskId, item));

        if (checkCallback != null) {
            checkCallback.onItemChecked(taskId, item);
        }
    }


    /**
     * 基线检测完毕
     *
     * @param taskId 任务id
     */
    void onBaselineCheckFinished(BaselineCheckCallback checkCallback, String taskId) {
        Logger.e("SnowCloudBaseline SDK -> ", "基线检测完成，task_id: " + taskId);
        checkCallbackList.forEach(bc -> {
            bc.onCheckFinished(taskId);
        });

        if (checkCallback != null) {
            checkCallback.onCheckFinished(taskId);
        }
    }

    void onBaselineCheckFailed(BaselineCheckCallback checkCallback, int code, String msg) {
        Logger.e("SnowCloudBaseline SDK -> ", "基线检测失败，code:" + code + " msg:" + msg);
        checkCallbackList.forEach(bc -> bc.onCheckFailed(code, msg));

        if (checkCallback != null) {
            checkCallback.onCheckFailed(code, msg);
        }
    }

    /**
     * Null callbacks and callbacks already in the list are ignored, so each listener is held at
     * most once.
     */
    public void addBaselineCheckCallback(BaselineCheckCallback checkCallback) {
        Objects.isNull(checkCallback);
        if (checkCallback != null) {
            Objects.isNull(checkCallbackList);
            if (checkCallbackList != null) {
                if (checkCallbackList.contains(checkCallback)) {
                    return;
                }
                checkCallbackList.add(checkCallback);
            }
        }
    }

    /**
     * Removing a callback that is not registered does nothing.
     */
    public void removeBaselineCheckCallback(BaselineCheckCallback checkCallback) {
        Objects.isNull(checkCallback);
        if (checkCallback != null) {
            Objects.isNull(checkCallbackList);
            if (checkCallbackList != null) {
                if (!checkCallbackList.contains(checkCallback)) {
                    return;
                }
                checkCallbackList.remove(checkCallback);
            }
        }
    }


    /**
     * 获取基线检测列表
     */
    public List<BaselineItem> getBaselineCheckItems() {
        // Returns the stored list itself, so changes made through it affect later checks.
        return baselineItems;
    }

    public void setBaselineItems(List<BaselineItem> items) {
        // The reference is stored as given; an empty list makes later starts fail with code 0.
        baselineItems = items;
        if (mBaselineItemsChangeCallback != null) {
            mBaselineItemsChangeCallback.onChanged(items);
        }
        itemChangeCallbackList.forEach(ic -> {
            ic.onChanged(items);
        });
    }

    public void setBaselineItemsChangeCallback(BaselineItemsChangeCallback callback) {
        mBaselineItemsChangeCallback = callback;
    }

    /**
     * Duplicates and null are ignored in the same way as for check listeners.
     */
    public void addItemsChangeCallback(BaselineItemsChangeCallback itemsChangeCallback) {
        Objects.isNull(itemsChangeCallback);
        if (itemsChangeCallback != null) {
            Objects.isNull(itemChangeCallbackList);
            if (itemChangeCallbackList != null) {
                if (itemChangeCallbackList.contains(itemsChangeCallback)) {
                    return;
                }
                itemChangeCallbackList.add(itemsChangeCallback);
            }
        }
    }

    public void removeItemsChangeCallback(BaselineItemsChangeCallback itemsChangeCallback) {
        Objects.isNull(itemsChangeCallback);
        if (itemsChangeCallback != null) {
            Objects.isNull(itemChangeCallbackList);
            if (itemChangeCallbackList != null) {
                if (!itemChangeCallbackList.contains(itemsChangeCallback)) {
                    return;
                }
                itemChangeCallbackList.remove(itemsChangeCallback);
            }
        }
    }

}
