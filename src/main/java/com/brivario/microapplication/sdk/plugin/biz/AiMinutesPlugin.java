/*
 * Bridges the AI minutes JS APIs to the AiRecordSessionFacade singleton and to today's offline
 * meetings. init must run first: it stores the WebView weakly and attaches it to the facade. Later
 * calls pass the referenced WebView, which is null if init never ran or the view was collected.
 * scheduleMeetingData filters the meetings and reshapes them through toScheduleItems into an items
 * map for the H5 page.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.register.ModuleBridgeProviders;

import com.brivario.microapplication.nodependency.AiRecordSessionFacade;
import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AI 纪要插件。
 * 录制相关的动作都通过 {@link AiRecordSessionFacade} 转发。
 */
public class AiMinutesPlugin implements IAiMinutesPlugin {

    /**
     * Held weakly so the plugin does not keep the WebView alive.
     */
    private WeakReference<JSBridgeWebView> webViewRef;

    @Override
    public IPlugin init(JSBridgeWebView jsBridgeWebView) {
        webViewRef = new WeakReference<>(jsBridgeWebView);
        AiRecordSessionFacade.getInstance().attachWebView(jsBridgeWebView);
        return this;
    }

    @Override
    public void aiRecordMinutes(Object params, IPluginCallback callback) {
        // The WebView may be null here, and the facade receives that null as is.
        JSBridgeWebView webView = webViewRef != null ? webViewRef.get() : null;
        AiRecordSessionFacade.getInstance().executeRecord(webView, params, callback);
    }

    @Override
    public void aiRecordStatus(IPluginCallback callback) {
        if (callback == null) {
            return;
        }
        Log.d(TAG, "纪听aiRecordStatus: " + AiRecordSessionFacade.getInstance().queryStatus());
        // The status is sent back first; any pending launch event is flushed to the page
        // afterwards.
        callback.onSuccess(AiRecordSessionFacade.getInstance().queryStatus());
        // 查询状态时顺带把挂起的启动事件补发给 web 端
        JSBridgeWebView webView = webViewRef != null ? webViewRef.get() : null;
        AiRecordSessionFacade.getInstance().flushPendingLaunch(webView);
    }

    @Override
    public void scheduleMeetingData(IPluginCallback callback) {
        // Without a callback nothing is queried.
        if (callback == null) return;
        List<RemindableMeeting> meetingDataList = ModuleBridgeProviders.getInstance().getTodayOfflineMeetings();
        Map<String, Object> finalParams = new HashMap<>();
        // The list is wrapped under "items", so a null or empty meeting list still yields
        // {"items": []}.
        finalParams.put("items",toScheduleItems(meetingDataList));
        callback.onSuccess(finalParams);
    }

    /**
     * 将会议数据转为 H5 日程结构，跳过无效的会议。
     *
     * @param meetings 会议列表
     * @return H5 日程数组；永远不返回 null，空输入返回空列表
     */
    public static List<Map<String, Object>> toScheduleItems(List<RemindableMeeting> meetings) {
        // Returns the immutable Collections.emptyList, so callers must not add to the result in
        // this case.
        if (meetings == null || meetings.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> items = new ArrayList<>(meetings.size());
        for (RemindableMeeting m : meetings) {
            // A meeting needs an eventId, a positive start, and an end strictly after the start.
            // For example, start 1000 and end 1000 is skipped, and a start of 0 is skipped.
            if (m == null || TextUtils.isEmpty(m.eventId) || m.startMs <= 0 ||m.endMs <= m.startMs) continue;
            items.add(getStringObjectMap(m));
        }
        return items;
    }

    private static Map<String, Object> getStringObjectMap(RemindableMeeting m) {
        // A "schedule" entry in sources marks the meeting inApp; anything else is system. sources
        // must be non-null here.
        String source = m.sources.contains("schedule") ? "inApp" : "system";
        String rawId = toH5EventId(m, source);
        Map<String, Object> item = new HashMap<>();
        item.put("eventId", rawId);
        item.put("source", source);
        // A null title becomes an empty string so the H5 item always has a string.
        item.put("title", m.title != null ? m.title : "");
        item.put("startTime", m.startMs);
        item.put("endTime", m.endMs);
        return item;
    }

    /**
     * 纪要内部 eventId 可能带 "inApp:"/"system:" 前缀，剥掉后按 source 重新加前缀。
     */
    private static String toH5EventId(RemindableMeeting m, String source) {
        // Only one known prefix is stripped before the source prefix is added. For example,
        // "system:42" with source inApp becomes "inApp:42", and a bare "42" becomes "inApp:42".
        String id = m.eventId;
        if (id.startsWith("inApp:")) {
            id = id.substring("inApp:".length());
        } else if (id.startsWith("system:")) {
            id = id.substring("system:".length());
        }
        return source + ":" + id;
    }


    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
