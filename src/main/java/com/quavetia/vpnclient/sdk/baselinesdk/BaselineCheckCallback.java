package com.quavetia.vpnclient.sdk.baselinesdk;

/**
 * 基线检测回调
 * 包括 检测开始、检测单项结果，检测完成
 */
public interface BaselineCheckCallback {

    /**
     * 用户-基线检测开始
     * 可根据 任务id区分多次检测
     */
    void onCheckStart(String take_id);

    /**
     * 用户-基线检测单项结果
     * 可根据 任务id区分多次检测,包括该项基线信息
     */
    void onItemChecked(String take_id,BaselineItem item);

    /**
     * 用户-基线检测完成
     * 可根据 任务id区分多次检测
     */
    void onCheckFinished(String take_id);

    /**
     * 检测失败：
     * 错误码 原因
     * 0：   用户未登录或未获取到基线信息
     */

    void onCheckFailed(int code,String msg);

}
