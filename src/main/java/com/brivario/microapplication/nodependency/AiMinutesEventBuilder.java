/*
 * Builds the event maps that the recording feature pushes to web pages. Every map starts from
 * envelope, which sets "event" and "taskId", and each factory then adds its own fields. Stream
 * events add code 0 and a "payload" holding the header and payload objects parsed from a
 * transcription JSON string. sync bundles items built by syncItem, and launch turns a meeting
 * snapshot into a reminder event.
 */
package com.brivario.microapplication.nodependency;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.utils.GsonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ai灵记纪事件 payload 构造器（推送见{@link AiMinutesBridgeEmitter}）
 */
public final class AiMinutesEventBuilder {
    private static final String TAG = "AiMinutesEventBuilder";
    private AiMinutesEventBuilder() {
    }

    /**
     * started, resumed and sync differ only in the event name they pass to transcriberStreamEvent.
     */
    public static Map<String, Object> started(String taskId, String tingwuResponse) {
        return transcriberStreamEvent("started", taskId, tingwuResponse);
    }

    public static Map<String, Object> resumed(String taskId, String tingwuResponse) {
        return transcriberStreamEvent("resumed", taskId, tingwuResponse);
    }

    public static Map<String, Object> sync(String taskId, String tingwuResponse) {
        return transcriberStreamEvent("sync", taskId, tingwuResponse);
    }

    /**
     * For example, event "sync", taskId "t1" and a JSON string with header and payload objects
     * give {event:"sync", taskId:"t1", code:0, payload:{header, payload}}.
     */
    public static Map<String, Object> transcriberStreamEvent(
            String event, String taskId, String tingwuResponse) {
        Map<String, Object> payload = envelope(event, taskId);
        payload.put("code", AiMinutesBizResult.BIZ_OK);
        attachTingwuPayload(payload, tingwuResponse);
        return payload;
    }

    public static Map<String, Object> complete(String taskId) {
        // Passing an empty response string makes the payload fall back to empty header and payload
        // maps.
        return transcriberStreamEvent("complete", taskId, "");
    }

    public static Map<String, Object> finished(String taskId, String reason) {
        Map<String, Object> payload = envelope("finished", taskId);
        // Only a null reason becomes "manual"; an empty string is kept as it is.
        payload.put("reason", reason == null ? "manual" : reason);
        return payload;
    }

    /**
     * 暂停事件；reason 为空时取 "manual"。
     */
    public static Map<String, Object> paused(String taskId, String reason) {
        Map<String, Object> payload = envelope("paused", taskId);
        payload.put("reason", reason == null ? "manual" : reason);
        Log.d("", "paused: ");

        return payload;
    }

    /**
     * 详情事件，下发当前 taskId。
     */
    public static Map<String, Object> detail(String taskId) {
        return envelope("detail", taskId);
    }

    /**
     * 会议提醒事件。
     *
     * <p>payload 字段：
     * <ul>
     *   <li>{@code event}: {@code "launch"}</li>
     *   <li>{@code eventId}: 带来源前缀的事件 id（{@code source:eventId}）</li>
     *   <li>{@code source}: {@code "inApp"} = 来自于本地日程；{@code "system"} = 来自于系统日历</li>
     *   <li>{@code title}: 会议标题</li>
     *   <li>{@code startTime}: 会议开始毫秒时间戳</li>
     *   <li>{@code endTime}: 会议结束毫秒时间戳</li>
     *   <li>{@code location}: 会议地点（可能为空字符串）</li>
     * </ul>
     * </p>
     *
     * @param meeting 会议快照（{@code RemindableMeeting}）
     */
    public static Map<String, Object> launch(RemindableMeeting meeting) {
        // The envelope gets an empty taskId here. meeting, its sources and its eventId are
        // dereferenced without null checks, so all three must be non-null.
        Map<String, Object> payload = envelope("launch", "");
        // A sources value containing "schedule" marks the meeting as local schedule data; anything
        // else is treated as the system calendar.
        String source = meeting.sources.contains("schedule") ? "inApp" : "system";
        payload.put("record", true);
        // RemindableMeeting.eventId 带前缀（inApp:/system:），此处剥离后重组，避免 inApp:inApp:xxx
        payload.put("eventId", toH5EventId(meeting, source));
        payload.put("source", source);
        payload.put("title", meeting.title);
        payload.put("startTime", meeting.startMs);
        // When sourceType is 2, the type field carries 2; otherwise it carries meetingType.
        payload.put("type", meeting.sourceType==2? meeting.sourceType:meeting.meetingType);
        payload.put("endTime", meeting.endMs);
        payload.put("location",meeting.location!=null?meeting.location:"");
        return payload;
    }

    /** 剥离 RemindableMeeting.eventId 的前缀（inApp:/system:），重组为 {@code source:eventId}。 */
    private static String toH5EventId(RemindableMeeting meeting, String source) {
        String id = meeting.eventId;
        // Only one leading prefix is removed. For example, "system:abc" with source "inApp" gives
        // "inApp:abc", and an id with no known prefix, such as "abc", becomes "system:abc" for a
        // system source.
        if (id.startsWith("inApp:")) {
            id = id.substring("inApp:".length());
        } else if (id.startsWith("system:")) {
            id = id.substring("system:".length());
        }
        return source + ":" + id;
    }

    public static Map<String, Object> duration(String taskId, long durationMs) {
        Map<String, Object> payload = envelope("duration", taskId);
        payload.put("recordingDurationMs", durationMs);
        return payload;
    }

    public static Map<String, Object> volume(String taskId, float rms) {
        Map<String, Object> payload = envelope("volume", taskId);
        payload.put("rms", rms);
        return payload;
    }

    /**
     * Unlike stream events, "payload" here is one empty map with no header or payload keys.
     */
    public static Map<String, Object> error(String taskId, int code, String message) {
        Map<String, Object> payload = envelope("error", taskId);
        payload.put("code", code);
        payload.put("message", message == null ? "" : message);
        payload.put("payload", new HashMap<>());
        Log.d("1213", "纪听error: "+GsonUtil.getInstance().objToJson(payload));

        return payload;
    }

    /**
     * 构造 sync 事件的单条 item；多条 item 传给 sync(taskId, items)。
     * <p>
     * 字段说明：
     * <ul>
     *   <li>{@code event}：由 tingwu {@code header.name} 映射而来
     *     （{@code SentenceBegin} → {@code start}，{@code SentenceEnd} → {@code end}，其余 → {@code partial}）。</li>
     *   <li>{@code beginTimeMs}：取 {@code payload.begin_time}，没有则取 {@code payload.time}，都没有为 0。</li>
     *   <li>{@code updatedAt}：Android 端时钟毫秒。</li>
     * </ul>
     *
     * @param finalized 是否为最终定稿版本
     */
    public static Map<String, Object> syncItem(String payload, boolean finalized) {

        // Parse errors are not caught here, unlike in attachTingwuPayload, so the caller must pass
        // a parsable JSON object string.
        JSONObject json = JSON.parseObject(payload);

        JSONObject header = json.getJSONObject("header");
        JSONObject payloadData = json.getJSONObject("payload");
        // A missing header gives name "", which mapNameToItemEvent folds to "partial".
        String name = header != null ? header.getString("name") : "";

        String event = mapNameToItemEvent(name);

        // A missing payload object and a missing index both give index 0.
        int index =payloadData != null && payloadData.getInteger("index")!=null
                    ? payloadData.getInteger("index"): 0;

        long beginTimeMs = payloadData != null &&payloadData.getLong("begin_time")!=null
                ? payloadData.getLong("begin_time")
                : payloadData != null && payloadData.getLong("time")!=null
                ? payloadData.getLong("time")
                : 0;
        Map<String, Object> item = new HashMap<>(8);
        item.put("index", index);
        item.put("event", event);
        item.put("name", name);
        // The raw header name is kept next to the folded event, and finished mirrors the caller's
        // finalized flag.
        item.put("finished", finalized);
        item.put("code", AiMinutesBizResult.BIZ_OK);
        item.put("beginTimeMs", beginTimeMs);
        item.put("updatedAt", System.currentTimeMillis());

        // The parsed header and payload objects go in unchanged, under the same two keys that
        // stream events use.
        Map<String, Object> tingwuPayload = new HashMap<>(2);
        tingwuPayload.put("header", header);
        tingwuPayload.put("payload", payloadData);

        item.put("payload", tingwuPayload);

        return item;
    }

    public static Map<String, Object> sync(String taskId, List<Map<String, Object>> items) {
        Map<String, Object> payload = envelope("sync", taskId);
        payload.put("items", items);
        Log.d("1213", "纪听handleLiveEnter sync: "+GsonUtil.getInstance().objToJson(payload));
        return payload;
    }



    // ─── internals ──────────────────────────────────────────

    private static Map<String, Object> envelope(String event, String taskId) {
        // A null taskId is stored as "", so the key never holds null.
        Map<String, Object> payload = new HashMap<>(2);
        payload.put("event", event);
        payload.put("taskId", taskId == null ? "" : taskId);
        return payload;
    }

    private static void attachTingwuPayload(Map<String, Object> payload, String json) {
        // Null or empty input and any parsing exception all produce empty header and payload maps,
        // so both keys are always present.
        if (TextUtils.isEmpty(json)) {
            payload.put("payload", emptyTingwuPayload());
            return;
        }
        try {

            JSONObject tree = JSON.parseObject(json);

            Map<String, Object> tingwuPayload = new HashMap<>(2);
            tingwuPayload.put("header", tree.getJSONObject("header"));
            tingwuPayload.put("payload", tree.getJSONObject("payload"));
            payload.put("payload", tingwuPayload);
        } catch (Exception ignored) {
            payload.put("payload", emptyTingwuPayload());
        }

    }

    private static Map<String, Object> emptyTingwuPayload() {
        Map<String, Object> payload = new HashMap<>(2);
        payload.put("header", new HashMap<>());
        payload.put("payload", new HashMap<>());
        return payload;
    }

    /**
     * 把 tingwu {@code header.name} 折叠到 3 值 {@code event}：
     * <ul>
     *   <li>{@code SentenceBegin → start}</li>
     *   <li>{@code SentenceEnd  → end}</li>
     *   <li>其余 → {@code partial}</li>
     * </ul>
     */
    private static String mapNameToItemEvent(String name) {
        // Calling equals on the literal means a null name yields "partial" instead of throwing.
        if ("SentenceBegin".equals(name)) return "start";
        if ("SentenceEnd".equals(name)) return "end";
        return "partial";
    }

}
