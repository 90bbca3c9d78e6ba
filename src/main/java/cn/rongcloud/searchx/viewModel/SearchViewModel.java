/*
 * Loads the messages around one cloud search hit in a conversation, then pages outward in time.
 * The first load asks for 30 days on each side of the hit. onRefresh and onLoadMore ask for the
 * next 30 days before the earliest or after the latest loaded message. Every path goes through
 * cloudSearchContext, which sends the request, converts the returned entries into UiMessage
 * objects, merges them into mUiMessages, moves the paging cursors and posts results and flags to
 * LiveData. Window bounds are clamped so they start no earlier than group creation and end no
 * later than now, and each clamp also posts flags that stop paging in that direction.
 */
package cn.rongcloud.searchx.viewModel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.searchx.service.ISearchService;

import io.rong.imkit.event.uievent.BgColorEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.event.uievent.ScrollEvent;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.internal.InternaCloudSearchContextInfo;
import io.rong.imkit.model.internal.InternaCloudSearchMessageInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.cache.MessageList;
import io.rong.imlib.NativeClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchViewModel extends AndroidViewModel {
    private final String TAG = "SearchViewModel";

    private final Context context;
    private final ISearchService iSearchService;

    private Conversation.ConversationType conversationType;
    private String targetId = "";

    /**
     * Posted with the merged list after each load that returns data; empty results never post
     * here.
     */
    private MutableLiveData<List<UiMessage>> msgContextLiveData = new MutableLiveData<>();
    /**
     * Receives a ScrollEvent after paging, or a BgColorEvent after the first load.
     */
    private MediatorLiveData<PageEvent> mPageEventLiveData = new MediatorLiveData<>();
    /**
     * Posted false when a start time is clamped to the group's creation time, and true when a load
     * ends, returns nothing or fails.
     */
    private MutableLiveData<Boolean> msgContextHeaderLiveData = new MutableLiveData<>();
    /**
     * Posted false when an end time is clamped to now, and true when a forward or first load ends
     * or returns nothing.
     */
    private MutableLiveData<Boolean> msgContextFooterLiveData = new MutableLiveData<>();
    /**
     * Posted false when clamping or when a backward page has nonzero retained, and true when a
     * backward page has retained 0 and no data.
     */
    private MutableLiveData<Boolean> msgContextShowTopLiveData = new MutableLiveData<>();
    /**
     * Mirrors the top flag for forward pages and end-time clamping.
     */
    private MutableLiveData<Boolean> msgContextShowBottomLiveData = new MutableLiveData<>();
    /**
     * Posted only when the first load returns no messages.
     */
    private MutableLiveData<Boolean> msgContextShowEmptyLiveData = new MutableLiveData<>();
    // 默认30天
    long time = 1000L * 60 * 60 * 24 * 30;

    // 上下分页请求的时间参数
    private long currentEarlyTime;
    /**
     * currentEarlyTime and currentLaterTime are the window edges that the next backward or forward
     * request uses. currentTopSendTime and currentBottomSendTime are sent as that request's
     * sendTime. All four are set from the first and last message of the first load.
     */
    private long currentLaterTime;
    private long currentTopSendTime;
    private long currentBottomSendTime;

    /**
     * The hit's time, kept so BgColorEvent can mark that message after the first load.
     */
    private long sendTime;
    /**
     * Read once from the cache. When it is null, for example for a chat that is not a group or is
     * not cached, start times are never clamped.
     */
    private GroupInfo groupInfo;

    /**
     * Used only until the first load succeeds; after that it is replaced by plain ArrayLists.
     */
    private List<UiMessage> mUiMessages = new MessageList<>(6000);

    public SearchViewModel(
            @NonNull Application application,
            String targetId,
            Conversation.ConversationType conversationType) {
        super(application);
        this.context = application.getApplicationContext();
        this.conversationType = conversationType;
        this.targetId = targetId;
        // A single service instance serves every request from this model.
        iSearchService = RetrofitClient.newInstance().createService(ISearchService.class);
        // 校正开始时间帮助
        groupInfo = UserDataCacheManager.getInstance().getGroupInfo(targetId);
    }

    /** 第一次进入使用请求 */
    public void cloudSearchContextFirst(long sendTime) {
        this.sendTime = sendTime;
        // For a hit at T, this sends sendTime T+5 and start T−2,592,000,000 ms, which is 30 days
        // earlier, clamped to group creation−5. The end is T+30 days, clamped to now+5. Direct is
        // 0, so it is omitted. The clamping calls can post flags before the request is sent.
        cloudSearchContext(sendTime + 5, fixStartTime(sendTime - time), fixEndTime(time + sendTime), 0);
    }

    /** 修正开始时间 */
    public long fixStartTime(long startTime) {
        // Returns the start unchanged unless the group is known and the start is earlier than its
        // creation time. For example, with creation time 1000 and start 500, the result is 995,
        // and both top-related flags are posted false.
        if (groupInfo != null) {
            if (startTime < groupInfo.getCreateTime()) {
                Log.d(TAG, "fixStartTime top " + groupInfo.getCreateTime());
                msgContextHeaderLiveData.postValue(false);
                msgContextShowTopLiveData.postValue(false);
                startTime = groupInfo.getCreateTime() - 5;
            }
        }
        return startTime;
    }

    /** 修正结束时间 */
    public long fixEndTime(long endTime) {
        // 有可能超过当前时间
        long currentTimeMillis = new Date().getTime();
        // Compared with the device clock. An end beyond now becomes now+5, and both bottom-related
        // flags are posted false.
        if (endTime > currentTimeMillis) {
            Log.d(TAG, "fixEndTime end " + endTime);
            msgContextFooterLiveData.postValue(false);
            msgContextShowBottomLiveData.postValue(false);
            endTime = currentTimeMillis + 5;
        }
        return endTime;
    }

    /** 获取服务器返回的数据 */
    public void cloudSearchContext(Long sendTime, long start, Long end, int direct) {
        Map<String, Object> map = new HashMap<>();
        map.put("sendTime", sendTime);
        map.put("targetId", targetId);
        map.put("conversationType", conversationType.getValue());
        // Direct 1 pages backward and 2 pages forward, as called from onRefresh and onLoadMore; 0
        // marks the first load and is not sent.
        if (direct > 0) {
            map.put("direct", direct);
        }
        map.put("start", start);
        map.put("end", end);
        Log.d(TAG, "cloudSearchContext" + map.toString());
        iSearchService
                .requestCloudSearchContext(ISearchService.CLOUD_HISTORY_CONTEXT, map)
                .enqueue(
                        new ResultCallBack<InternaCloudSearchContextInfo>() {
                            @Override
                            public void onResponse(InternaCloudSearchContextInfo response) {
                                Log.d(TAG, "cloudSearchContext " + response.getRetained() + "");
                                Log.d(TAG, "cloudSearchContext " + response.getData());
                                List<InternaCloudSearchMessageInfo> data = response.getData();
                                // With retained 0, the backward window slides one more period. If
                                // the early edge was E, it becomes E−30 days, so the next refresh
                                // asks for E−60 to E−30 days. With nonzero retained, the edge
                                // stays put and only sendTime moves to the earliest returned
                                // message, so the next request repeats the same range from that
                                // point.
                                if (direct == 1) {
                                    if (response.getRetained() == 0) {
                                        msgContextShowTopLiveData.postValue(data.size() == 0);
                                        currentEarlyTime = fixStartTime(currentEarlyTime) - time;
                                        currentTopSendTime = currentEarlyTime;
                                    } else {
                                        currentTopSendTime = data.get(0).getSendTime();
                                        msgContextShowTopLiveData.postValue(false);
                                    }
                                } else if (direct == 2) {
                                    // Forward paging mirrors the backward case: the later edge
                                    // grows by 30 days, or sendTime moves to the last returned
                                    // message.
                                    if (response.getRetained() == 0) {
                                        msgContextShowBottomLiveData.postValue(data.size() == 0);
                                        currentLaterTime = fixEndTime(currentLaterTime) + time;
                                        currentBottomSendTime = currentLaterTime;
                                    } else {
                                        int size = data.size();
                                        currentBottomSendTime = data.get(size - 1).getSendTime();
                                        msgContextShowBottomLiveData.postValue(false);
                                    }
                                }
                                // 无数据时处理
                                if (data.size() == 0) {
                                    if (direct == 2) {
                                        // 底部上拉无数据
                                        msgContextFooterLiveData.postValue(true);
                                        return;
                                    } else if (direct == 1) {
                                        // 头部下拉无数据
                                        msgContextHeaderLiveData.postValue(true);
                                        return;
                                    } else {
                                        // 两侧都无
                                        msgContextHeaderLiveData.postValue(true);
                                        msgContextFooterLiveData.postValue(true);
                                        msgContextShowEmptyLiveData.postValue(true);
                                        return;
                                    }
                                }
                                // Every entry is rebuilt as a received, incoming message whatever
                                // its real sender. Its content is parsed from the string's bytes
                                // in the platform default charset, which is UTF-8 on Android,
                                // according to the message type.
                                List<UiMessage> temp = new ArrayList<>();
                                // 将服务端返回的消息转换为本地消息
                                for (InternaCloudSearchMessageInfo messageInfo : data) {
                                    Message rstMsg = new Message();
                                    rstMsg.setUId(messageInfo.getMsgId());
                                    rstMsg.setConversationType(conversationType);
                                    rstMsg.setTargetId(targetId);
                                    rstMsg.setSentStatus(Message.SentStatus.RECEIVED);
                                    rstMsg.setSenderUserId(messageInfo.getUser().getId());
                                    rstMsg.setMessageDirection(Message.MessageDirection.RECEIVE);
                                    rstMsg.setObjectName(messageInfo.getMessageType());
                                    rstMsg.setContent(
                                            NativeClient.getInstance()
                                                    .renderMessageContent(
                                                            messageInfo.getMessageType(),
                                                            messageInfo.getContent().getBytes(),
                                                            rstMsg));
                                    rstMsg.setSentTime(messageInfo.getSendTime());
                                    temp.add(UiMessage.obtain(rstMsg));
                                }
                                // Older messages go in front, in a new list. The scroll index is
                                // the last prepended item; for example, 20 new messages give index
                                // 19.
                                if (direct == 1) {
                                    List<UiMessage> uiMessages = new ArrayList<>();
                                    uiMessages.addAll(temp);
                                    uiMessages.addAll(mUiMessages);
                                    mUiMessages = uiMessages;
                                    msgContextHeaderLiveData.postValue(true);
                                    mPageEventLiveData.postValue(new ScrollEvent(temp.size() - 1));
                                } else if (direct == 2) {
                                    // Newer messages are appended in place. The scroll index is
                                    // the first appended item; for example, 50 existing plus 20
                                    // new gives 70−20 = 50.
                                    mUiMessages.addAll(temp);
                                    msgContextFooterLiveData.postValue(true);
                                    mPageEventLiveData.postValue(
                                            new ScrollEvent(mUiMessages.size() - temp.size()));
                                } else {
                                    // The first load replaces the list and sets all four cursors
                                    // from the first and last message times.
                                    mUiMessages = temp;
                                    msgContextHeaderLiveData.postValue(true);
                                    if (mUiMessages.size() > 0) {
                                        currentEarlyTime = mUiMessages.get(0).getSentTime();
                                        currentTopSendTime = currentEarlyTime;
                                        currentLaterTime =
                                                mUiMessages
                                                        .get(mUiMessages.size() - 1)
                                                        .getSentTime();
                                        currentBottomSendTime = currentLaterTime;
                                    }
                                    // 设置颜色
                                    mPageEventLiveData.postValue(
                                            new BgColorEvent(
                                                    sendTime, temp.size() - 1, true));
                                }
                                // For forward pages this posts the same list instance that was
                                // changed in place.
                                msgContextLiveData.postValue(mUiMessages);
                            }

                            @Override
                            public void onError(ErrorCodeResult error) {
                                // A failure only posts the header flag; the cursors and the other
                                // flags are unchanged.
                                msgContextHeaderLiveData.postValue(true);
                            }
                        });
    }

    public MutableLiveData<List<UiMessage>> getMsgContextLiveData() {
        return msgContextLiveData;
    }

    public MutableLiveData<Boolean> getMsgContextFooterLiveData() {
        return msgContextFooterLiveData;
    }

    public MutableLiveData<Boolean> getMsgContextHeaderLiveData() {
        return msgContextHeaderLiveData;
    }

    public MutableLiveData<Boolean> getMsgContextShowBottomLiveData() {
        return msgContextShowBottomLiveData;
    }

    public MutableLiveData<Boolean> getMsgContextShowTopLiveData() {
        return msgContextShowTopLiveData;
    }

    public MutableLiveData<Boolean> getMsgContextShowEmptyLiveData() {
        return msgContextShowEmptyLiveData;
    }

    /** 下拉刷新 */
    public void onRefresh() {
        // Does nothing until the first load has produced messages. The range is not clamped here;
        // the cursor is clamped only when a page returns retained 0.
        if (mUiMessages.size() > 0) {
            // 从最早消息时间向前请求
            cloudSearchContext(
                    currentTopSendTime, currentEarlyTime - time, currentEarlyTime, 1);
        }
    }

    /** 上拉加载更多 */
    public void onLoadMore() {
        // Requests from the later edge to 30 days past it, with the same guard as onRefresh.
        if (mUiMessages.size() > 0) {
            // 从最晚消息时间向后请求
            cloudSearchContext(
                    currentBottomSendTime, currentLaterTime, currentLaterTime + time, 2);
        }
    }

    /** 返回列表数据 */
    public List<UiMessage> getUiMessages() {
        // The reference changes after a first load or a backward page, so callers should fetch it
        // again rather than keep it.
        return mUiMessages;
    }

    /** 返回刷新事件 */
    public MediatorLiveData<PageEvent> getPageEventLiveData() {
        return mPageEventLiveData;
    }
}
