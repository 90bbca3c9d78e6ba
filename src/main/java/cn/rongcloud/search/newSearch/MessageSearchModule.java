/*
 * Searches the messages of one conversation for a keyword and turns the hits into rows of a search
 * result list. search splits the trimmed word into keys and first queries the local full-text
 * index through FTSManagerHelper; when that fails or yields no usable hit, it falls back to
 * IMTask.IMLibApi.searchMessages, where a multi-key query sends only the first key and filters the
 * rest locally. Each successful path builds MessageSearchResultWrapper objects, fills sender name,
 * portrait and sex from one UserTask staff lookup, and reports through
 * searchManager.onModuleSearchComplete, most paths appending a trailing isCloudLabel entry when
 * the g:cloud:search permission is held. The setters must run before search or a click, since the
 * query, the text extraction, the view holders and the routing all read those fields.
 */
package cn.rongcloud.search.newSearch;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.modules.SimpleSearchModule;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.utils.ChineseEnglishSplitUtils;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;
import com.brivario.SKDB2.FTSMessage;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FTSManagerHelper;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.RceDateUtils;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * 消息搜索模块
 */
public class MessageSearchModule extends SimpleSearchModule<MessageSearchModule.MessageSearchResultWrapper> {

    private static final String TAG = "MessageSearchModule";
    /**
     * Read by the index query (getValue), both fallback searches and onItemClick, so it must be
     * set before any of them run or the first dereference throws.
     */
    private Conversation.ConversationType conversationType;
    /**
     * Target conversation for every query and for the route opened on click; the double-click
     * guard in onItemClick is also keyed by it.
     */
    private String conversationId;
    /**
     * Used for display strings, colors and dimensions in text extraction and in
     * MessageItemViewHolder; it is separate from the Context passed into getHint, getCategoryName
     * and onItemClick.
     */
    private Context context;
    /**
     * Only read when a cloud label row is clicked, where it is put in the bundle for the cloud
     * message search screen.
     */
    protected String conversationTitle;

    /**
     * The setters are the only writers of these fields; nothing here gives them defaults.
     */
    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    @Override
    public String getHint(Context context) {
        return context.getResources().getString(R.string.rce_search);
    }

    @Override
    public void search(String searchWord) {
        // Stored first so getSearchWord returns the latest query even when the search ends early
        // on a blank word.
        this.searchKeyWord = searchWord;
        String cacheGetWayDomainAccount = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String cacheGetWayAccountName = CacheManager.getInstance().getCacheGetWayAccountName();
        // The analytics account is the cached domain account and account name joined by an
        // underscore, e.g. "corp" and "alice" give "corp_alice".
        String account = cacheGetWayDomainAccount + "_" + cacheGetWayAccountName;
        // The event is sent before the blank check, so blank searches are recorded too.
        RadarUtils.getInstance().onEventVersion2("click_search_result", account, "message");
        // Blank or whitespace-only input completes at once with an empty list and no cloud label,
        // without touching the index or the IM library.
        if (searchWord == null || searchWord.trim().isEmpty()) {
            List<MessageSearchResultWrapper> list = new ArrayList<>();
            searchManager.onModuleSearchComplete(this, searchWord, list);
            return;
        }
        // Splitting is done on the trimmed word; the array length alone decides the multi-key
        // fallback, while the untrimmed searchWord is what gets stored on every wrapper for
        // highlighting.
        String[] keys = ChineseEnglishSplitUtils.splitText(searchWord.trim());
        boolean isMultiKey = keys.length > 1;
        //本地消息搜索
        searchKeywordForMessageByFTS(keys, searchWord, conversationType, conversationId, isMultiKey);
    }

    /**
     * First stage of the search: queries the local full-text index and decides whether to use its
     * hits or fall back to the IM library search; completion is reported from the callbacks, not
     * from this method.
     */
    private void searchKeywordForMessageByFTS(String[] keys, String searchWord, Conversation.ConversationType conversationType, String conversationId, boolean isMultiKey) {
        Log.d(TAG, "FTS 测试时间searchKeywordForMessageByFTS 关键字开始搜索时间: " + System.currentTimeMillis());

        // The keys are joined with single spaces into one index query, e.g. ["hello","world"]
        // becomes "hello world".
        String allKeyWords = String.join(" ", keys);
        Log.d(TAG, "FTS 测试时间searchKeywordForMessageByFTS 关键字: " + allKeyWords);
        // Captured for use inside the callback; it carries the same test as isMultiKey.
        int keyLength = keys.length;
        // A null object name searches every message type, and the time bounds 0 to Long.MAX_VALUE
        // accept any send time, so only the conversation narrows the query.
        FTSManagerHelper.Companion.getInstance().searchMessages(allKeyWords.trim(), null,   // objectName，null表示全部
                conversationType.getValue(), conversationId,                             // 会话过滤条件
                5000,
                0L, Long.MAX_VALUE,                                 // 时间范围过滤
                new FTSManagerHelper.SearchFTSMessagesCallback() {
                    @Override
                    public void onSuccess(FTSMessage[] msgs) {
                        Log.d(TAG, "FTS 测试时间searchKeywordForMessageByFTS 关键字中间id集合时间: " + System.currentTimeMillis());
                        // A null or empty hit array means the index found nothing, so the IM
                        // library search is tried instead.
                        if (msgs != null && msgs.length > 0) {
                            List<MessageSearchResultWrapper> searchResultWrappers = new ArrayList<>();
                            // Collects distinct sender ids so all senders are resolved by a single
                            // staff lookup instead of one call per hit.
                            Set<String> set = new HashSet<>();
                            //将content信息更新进来
                            for (FTSMessage msg : msgs) {
                                if (msg != null) {
                                    MessageSearchResultWrapper messageSearchResultWrapper = new MessageSearchResultWrapper();
                                    messageSearchResultWrapper.keyword = searchWord;
                                    // Hits lacking content, time, sender or class name are dropped
                                    // here, so the list can stay empty even when msgs was not.
                                    updateMessageSearchResultWrapperList(msg, messageSearchResultWrapper, searchResultWrappers, set);
                                }
                            }
                            // Only a non-empty list of usable hits skips the fallback; if every
                            // hit was dropped the IM library search runs as if the index had
                            // returned nothing.
                            if (!searchResultWrappers.isEmpty()) {
                                dealSearchKeyWordResultForFTS(searchResultWrappers, searchWord, set);
                            } else {
                                searchKeyWordByRongYun(keyLength > 1, keys, searchWord, conversationType, conversationId);
                            }
                        } else {
                            searchKeyWordByRongYun(isMultiKey, keys, searchWord, conversationType, conversationId);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // An index error is not shown to the user; it just routes to the same
                        // fallback as an empty result.
                        searchKeyWordByRongYun(isMultiKey, keys, searchWord, conversationType, conversationId);
                    }
                }
        );
    }

    /**
     * Chooses the fallback: several keys search by the first key and filter locally, a single key
     * searches with the whole search word.
     */
    private void searchKeyWordByRongYun(boolean isMultiKey, String[] keys, String searchWord, Conversation.ConversationType conversationType, String conversationId) {
        if (isMultiKey) {
            // 多关键字搜索: 以第一个关键字检索，再在本地过滤其余关键字
            searchMultiKeywordForMessageByRongYun(keys, searchWord, conversationType, conversationId);
        } else {
            // 单关键字搜索
            searchSingleKeywordForMessageByRongYun(searchWord, conversationType, conversationId);
        }
    }

    /**
     * Enriches the index hits with staff data, then appends the optional cloud label and reports
     * the list; senderName is only filled here, so unmatched hits keep it null.
     */
    private void dealSearchKeyWordResultForFTS(List<MessageSearchResultWrapper> searchResultWrappers, String searchWord, Set<String> set) {
        // The staff lookup takes a list, so the distinct sender ids are copied out of the set.
        List<String> keyList = new ArrayList<>(set);
        UserTask.getInstance().getStaffInfoList(keyList, new Callback<List<StaffInfo>>() {
            @Override
            public void onSuccess(List<StaffInfo> staffInfos) {
                if (staffInfos != null && !staffInfos.isEmpty()) {
                    for (MessageSearchResultWrapper wrapper : searchResultWrappers) {
                        for (StaffInfo info : staffInfos) {
                            // A wrapper takes the first staff entry whose user id equals its
                            // sender id; the break stops the scan, so later duplicates are
                            // ignored.
                            if (info != null && wrapper.senderId.equals(info.getUserId())) {
                                wrapper.senderName = info.getName();
                                wrapper.senderPortrait = info.getPortraitUrl();
                                String extra = info.getExtra();
                                if (!TextUtils.isEmpty(extra)) {
                                    Gson gson = new Gson();
                                    try {
                                        // The staff extra field is JSON read by Gson only for the
                                        // sex value; a parse failure is logged and senderSex keeps
                                        // its -1 default.
                                        StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                                        wrapper.senderSex = staffExtraInfo.sex;
                                    } catch (Exception e) {
                                        SLog.e("Teams-Log", TAG, e.getMessage());
                                    }

                                }
                                break;
                            }
                        }
                    }
                }

                // The label is appended after every real hit, which is the position
                // getTotalSearchResultCount checks to leave it out of the count.
                if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
                    MessageSearchResultWrapper resultWrapper = new MessageSearchResultWrapper(true);
                    searchResultWrappers.add(resultWrapper);
                }
                searchManager.onModuleSearchComplete(MessageSearchModule.this, searchWord, searchResultWrappers);
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                // On lookup failure the hits are still reported, without sender data, with the
                // cloud label added when permitted.
                dealSearchKeyWordError(searchWord, searchResultWrappers);
            }
        });
    }

    /**
     * Turns one index hit into a wrapper: all four fields must be present and the send time
     * non-zero, otherwise nothing is added to the list or the sender set.
     */
    private void updateMessageSearchResultWrapperList(FTSMessage msg, MessageSearchResultWrapper messageSearchResultWrapper, List<MessageSearchResultWrapper> searchResultWrappers, Set<String> set) {
        String content = msg.getContent();
        long sendTime = msg.getSendTime();
        String clazz_name = msg.getClazzName();
        String senderId = msg.getSenderId();
        if (!TextUtils.isEmpty(content)
                && sendTime != 0
                && !TextUtils.isEmpty(senderId)
                && !TextUtils.isEmpty(clazz_name)) {
            messageSearchResultWrapper.messageContent = content;
            messageSearchResultWrapper.objectName = clazz_name;
            messageSearchResultWrapper.sendTime = sendTime;
            messageSearchResultWrapper.senderId = senderId;
            // Replaces the raw JSON content with the type's searchable text before the wrapper is
            // listed; unknown types end up with empty text but are still kept.
            updateMessageSearchResultWrapper(messageSearchResultWrapper);
            set.add(messageSearchResultWrapper.senderId);
            searchResultWrappers.add(messageSearchResultWrapper);
        }
    }

    /**
     * Builds a wrapper from a key/value row using the keys content, clazz_name, send_time and
     * sender_id; other keys are ignored and the wrapper is listed only when all four ended up set.
     */
    private void updateMessageSearchResultWrapperList(Map<String, String> map, MessageSearchResultWrapper messageSearchResultWrapper, List<MessageSearchResultWrapper> searchResultWrappers, Set<String> set) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            //必填字段为空时跳过
            if (TextUtils.isEmpty(key) || ((TextUtils.equals(key, "content")
                    || TextUtils.equals(key, "send_time")
                    || TextUtils.equals(key, "sender_id")
                    || TextUtils.equals(key, "clazz_name")) && TextUtils.isEmpty(value))) {
                continue;
            }
            if (TextUtils.equals(key, "content")) {
                messageSearchResultWrapper.messageContent = value;
            } else if (TextUtils.equals(key, "clazz_name")) {
                messageSearchResultWrapper.objectName = value;
            } else if (TextUtils.equals(key, "send_time")) {
                if (!TextUtils.isEmpty(value)) {
                    // The time string is parsed as a long; a non-numeric value throws
                    // NumberFormatException out of this method and the row is not added.
                    messageSearchResultWrapper.sendTime = Long.parseLong(value);
                }
            } else if (TextUtils.equals(key, "sender_id")) {
                messageSearchResultWrapper.senderId = value;
            }
        }
        // A send time of 0, whether absent or parsed from "0", also rejects the row.
        if (!TextUtils.isEmpty(messageSearchResultWrapper.messageContent) && !TextUtils.isEmpty(messageSearchResultWrapper.senderId)
                && !TextUtils.isEmpty(messageSearchResultWrapper.objectName) && messageSearchResultWrapper.sendTime != 0) {
            updateMessageSearchResultWrapper(messageSearchResultWrapper);
            set.add(messageSearchResultWrapper.senderId);
            searchResultWrappers.add(messageSearchResultWrapper);
        }
    }

    //按消息类型从json内容中取出可搜索的文本
    private void updateMessageSearchResultWrapper(MessageSearchResultWrapper wrapper) {
        try {
            String objectName = wrapper.objectName;
            // Content is expected to be a JSON object; if parsing fails the exception is caught
            // and messageContent keeps the raw string.
            JSONObject jsonObject = new JSONObject(wrapper.messageContent);
            if (TextUtils.equals(objectName, "RC:TxtMsg")) {
                // optString returns an empty string for a missing key, so a text message without a
                // content field shows as empty text.
                wrapper.messageContent = jsonObject.optString("content");
            } else if (TextUtils.equals(objectName, "RC:FileMsg")) {
                // File hits show the file prefix string followed by the file name, e.g. a prefix
                // plus "report.pdf".
                wrapper.messageContent = context.getString(R.string.rce_search_file_prefix) + jsonObject.optString("name");
            } else if (TextUtils.equals(objectName, "RC:ImgTextMsg")) {
                // Image-text hits join title and content with a space, e.g. title "A" and content
                // "B" give "A B"; a missing title gives " B".
                wrapper.messageContent = jsonObject.optString("title") + " " + jsonObject.optString("content");
            } else if (TextUtils.equals(objectName, "RCE:GrpNoticeNtfy")) {
                Log.d(TAG, "FTS updateMessageSearchResultWrapper: 群通知消息：" + jsonObject.optString("content"));
                wrapper.messageContent = context.getString(R.string.rce_group_notice) + ":" + jsonObject.optString("content");
            } else if (TextUtils.equals(objectName, "RCE:ReferenceMsg")) {
                wrapper.messageContent = jsonObject.optString("text");
            } else if (TextUtils.equals(objectName, "SK:OgUrlMsg")) {
                wrapper.messageContent = jsonObject.optString("ogUrl") + " " + jsonObject.optString("ogTitle");
            } else if (TextUtils.equals(objectName, "SK:WORK_NOTICE")) {
                // Work notices whose contentType is "delta" show their digest; any other
                // contentType shows the content field.
                if(TextUtils.equals("delta",jsonObject.optString("contentType"))){
                    wrapper.messageContent = jsonObject.optString("digest");
                }else{
                    wrapper.messageContent = jsonObject.optString("content");
                }
            } else if (TextUtils.equals(objectName, "SK:RichTextMsg")){
                wrapper.messageContent = jsonObject.optString("digest");
            }else if (TextUtils.equals(objectName, "SK:Markdown")){
                wrapper.messageContent = jsonObject.optString("title")+ " " + jsonObject.optString("text");
            }
            else {
                // Unlisted message types get empty text, which the view shows as a blank detail
                // line.
                wrapper.messageContent = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 多关键字搜索:
     * 1. 使用第一个关键字作为主检索词到融云服务端
     * 2. 在返回结果中本地过滤同时包含其余关键字的内容
     */
    private void searchMultiKeywordForMessageByRongYun(String[] keys, String searchWord, Conversation.ConversationType conversationType, String conversationId) {
        // 采用"第一个关键字"作为服务端检索条件, 其余关键字在本地进行二次过滤
        long start = System.currentTimeMillis();
        Log.d(TAG, "FTS 测试时间searchMultiKeywordForMessageByRongYun 多个关键字搜索开始时间: " + start);
        // Only the first key goes to the IM library; the other keys are applied afterwards in
        // dealSearchMultiKeyWordResult.
        IMTask.IMLibApi.searchMessages(conversationType, conversationId, keys[0], 0, 0L, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                long end = System.currentTimeMillis();
                Log.d(TAG, "FTS 测试时间searchMultiKeywordForMessageByRongYun 多个关键字搜索结束时间: " + end);
                Log.d(TAG, "FTS 测试时间searchMultiKeywordForMessageByRongYun 多个关键字搜索结束时差: " + (end - start));
                Log.d(TAG, "FTS 测试时间searchMultiKeywordForMessageByRongYun 多个关键字搜索结束个数: " + (messages != null ? messages.size() : 0));

                // A null list is passed through unchanged and handled by the empty branch there.
                dealSearchMultiKeyWordResult(messages, searchWord, keys);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // 出错时返回空结果
                searchManager.onModuleSearchComplete(MessageSearchModule.this, searchWord, new ArrayList<>());
            }
        });
    }

    /**
     * Keeps only messages whose searchable text contains every key, then enriches and reports them
     * the same way as the single-key path.
     */
    private void dealSearchMultiKeyWordResult(List<Message> messages, String searchWord, String[] keys) {
        if (messages != null && !messages.isEmpty()) {
            // 本地二次过滤: 保留同时包含所有关键字(大小写不敏感)的结果
            String[] lowerKeys = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                lowerKeys[i] = keys[i].toLowerCase();
            }
            Log.d(TAG, "多关键词onSuccess过滤前: "+ GsonUtil.getInstance().objToJson(messages));
            messages = messages.stream().filter(value -> {
                //获取消息内容
                MessageSearchResultWrapper messageSearchResultWrapper = new MessageSearchResultWrapper();
                // A throwaway wrapper reuses updateMessageContent so the filter checks the same
                // text the row will display, e.g. keys ["hello","world"] keep "Hello World!" but
                // drop "hello there".
                updateMessageContent(value, messageSearchResultWrapper);
                String content = messageSearchResultWrapper.messageContent;
                // Types whose extraction yields null, such as a text message with null content,
                // are dropped by the filter.
                if (content == null) return false;

                String lowerContent = content.toLowerCase();
                for (String k : lowerKeys) {
                    if (!lowerContent.contains(k)) return false;
                }
                return true;
            }).collect(Collectors.toList());
            Log.d(TAG, "多关键词onSuccess过滤后: "+ GsonUtil.getInstance().objToJson(messages));

            // 过滤后为空时按无结果处理
            if (messages.isEmpty()) {
                // If no message contains every key, the result is an empty list plus the cloud
                // label when permitted.
                dealSearchKeyWordError(searchWord, new ArrayList<>());
                return;
            }
            // 继续走与单关键词一致的后续处理逻辑
            Set<String> stringSet = new HashSet<>();
            List<MessageSearchResultWrapper> messageInfoList = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                stringSet.add(message.getSenderUserId());
                MessageSearchResultWrapper messageSearchResultWrapper = new MessageSearchResultWrapper();

                messageSearchResultWrapper.sendTime = message.getSentTime();
                messageSearchResultWrapper.keyword = searchWord;
                // senderName starts as the raw user id, so rows whose sender the lookup does not
                // return still show an identifier.
                messageSearchResultWrapper.senderName = message.getSenderUserId();
                messageSearchResultWrapper.senderId = message.getSenderUserId();
                updateMessageContent(message, messageSearchResultWrapper);
                messageInfoList.add(messageSearchResultWrapper);
            }
            List<String> strings = new ArrayList<>(stringSet);
            // The list passed in is the filtered one, and messageInfoList keeps the order of the
            // filtered messages.
            UserTask.getInstance().getStaffInfoList(strings, new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                    for (MessageSearchResultWrapper wrapper : messageInfoList) {
                        if (staffInfos != null && !staffInfos.isEmpty()) {
                            for (StaffInfo info : staffInfos) {
                                // Only the first matching staff entry is used for each wrapper
                                // because of the break below.
                                if (wrapper.senderId.equals(info.getUserId())) {
                                    wrapper.senderName = info.getName();
                                    wrapper.senderPortrait = info.getPortraitUrl();
                                    String extra = info.getExtra();
                                    if (!TextUtils.isEmpty(extra)) {
                                        Gson gson = new Gson();
                                        try {
                                            StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                                            wrapper.senderSex = staffExtraInfo.sex;
                                        } catch (Exception e) {
                                            SLog.e("Teams-Log", TAG, e.getMessage());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // The cloud label goes at the end so getTotalSearchResultCount can leave it
                    // out of the count.
                    if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
                        MessageSearchResultWrapper resultWrapper = new MessageSearchResultWrapper(true);
                        messageInfoList.add(resultWrapper);
                    }
                    searchManager.onModuleSearchComplete(MessageSearchModule.this, searchWord, messageInfoList);
                }

                @Override
                public void onFail(RceErrorCode rceErrorCode) {
                    // On lookup failure the rows keep the user id as name and are reported with
                    // the optional cloud label.
                    dealSearchKeyWordError(searchWord, messageInfoList);
                }
            });
        } else {
            // Reached when the IM library returned null or an empty list; with permission the
            // result is only the cloud label.
            if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
                List<MessageSearchResultWrapper> messageInfoList = new ArrayList<>();
                MessageSearchResultWrapper resultWrapper = new MessageSearchResultWrapper(true);
                messageInfoList.add(resultWrapper);
                searchManager.onModuleSearchComplete(this, searchWord, messageInfoList);
            } else {
                // Without permission the raw messages value, null or empty, is reported as is.
                searchManager.onModuleSearchComplete(this, searchWord, messages);
            }
        }
    }

    /**
     * Single-key fallback: searches with the whole search word rather than the split key, then
     * hands the hits to dealSearchSingleKeyWordResult.
     */
    private void searchSingleKeywordForMessageByRongYun(String searchWord, Conversation.ConversationType conversationType, String conversationId) {
        long start = System.currentTimeMillis();
        Log.d(TAG, "FTS 测试时间searchSingleKeywordForMessageByRongYun 单个关键字搜索开始时间： " + start);
        IMTask.IMLibApi.searchMessages(conversationType, conversationId, searchWord, 0, 0L, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                long end = System.currentTimeMillis();
                Log.d(TAG, "FTS 测试时间searchSingleKeywordForMessageByRongYun 单个关键字搜索结束时间： " + end);
                Log.d(TAG, "FTS 测试时间searchSingleKeywordForMessageByRongYun 单个关键字搜索结束时差： " + (end - start));
                Log.d(TAG, "FTS 测试时间searchSingleKeywordForMessageByRongYun 单个关键字搜索结束个数： " + (messages != null ? messages.size() : 0));
                dealSearchSingleKeyWordResult(messages, searchWord);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Errors report an empty list, with the cloud label added when the permission is
                // held.
                dealSearchKeyWordError(searchWord, new ArrayList<>());
            }
        });
    }
    /**
     * Appends the cloud label to the caller's own list when permitted, then reports it; both
     * branches report the same list object.
     */
    private void dealSearchKeyWordError(String searchWord, List<MessageSearchResultWrapper> messageInfoList) {
        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            messageInfoList.add(new MessageSearchResultWrapper(true));
            searchManager.onModuleSearchComplete(this, searchWord, messageInfoList);
        } else {
            searchManager.onModuleSearchComplete(this, searchWord, messageInfoList);
        }

    }

    /**
     * Same flow as the multi-key result handling but without the local all-keys filter, since the
     * IM library was queried with the whole word.
     */
    private void dealSearchSingleKeyWordResult(List<Message> messages, String searchWord) {
        if (messages != null && !messages.isEmpty()) {
            Set<String> stringSet = new HashSet<>();
            List<MessageSearchResultWrapper> messageInfoList = new ArrayList<>();
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                // Sender ids go into a set so the lookup gets each one once even when a sender has
                // many hits.
                stringSet.add(message.getSenderUserId());
                MessageSearchResultWrapper messageSearchResultWrapper = new MessageSearchResultWrapper();
                messageSearchResultWrapper.sendTime = message.getSentTime();
                messageSearchResultWrapper.keyword = searchWord;
                // The user id stands in as the display name until the staff lookup replaces it.
                messageSearchResultWrapper.senderName = message.getSenderUserId();
                messageSearchResultWrapper.senderId = message.getSenderUserId();
                updateMessageContent(message, messageSearchResultWrapper);
                messageInfoList.add(messageSearchResultWrapper);
            }
            List<String> strings = new ArrayList<>(stringSet);
            UserTask.getInstance().getStaffInfoList(strings, new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                    if (staffInfos != null && !staffInfos.isEmpty()) {
                        for (MessageSearchResultWrapper wrapper : messageInfoList) {
                            for (StaffInfo info : staffInfos) {
                                // Each wrapper is matched by sender id and takes the first
                                // matching staff entry.
                                if (wrapper.senderId.equals(info.getUserId())) {
                                    wrapper.senderName = info.getName();
                                    wrapper.senderPortrait = info.getPortraitUrl();
                                    String extra = info.getExtra();
                                    if (!TextUtils.isEmpty(extra)) {
                                        Gson gson = new Gson();
                                        try {
                                            StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                                            wrapper.senderSex = staffExtraInfo.sex;
                                        } catch (Exception e) {
                                            SLog.e("Teams-Log", TAG, e.getMessage());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Appended last so it does not count as a hit in getTotalSearchResultCount.
                    if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
                        MessageSearchResultWrapper resultWrapper = new MessageSearchResultWrapper(true);
                        messageInfoList.add(resultWrapper);
                    }
                    searchManager.onModuleSearchComplete(MessageSearchModule.this, searchWord, messageInfoList);
                }

                @Override
                public void onFail(RceErrorCode rceErrorCode) {
                    dealSearchKeyWordError(searchWord, messageInfoList);
                }
            });
        } else {
            // No hits: with permission the only row is the cloud label, otherwise the raw null or
            // empty value is reported.
            if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
                List<MessageSearchResultWrapper> messageInfoList = new ArrayList<>();
                MessageSearchResultWrapper resultWrapper = new MessageSearchResultWrapper(true);
                messageInfoList.add(resultWrapper);
                searchManager.onModuleSearchComplete(this, searchWord, messageInfoList);
            } else {
                searchManager.onModuleSearchComplete(this, searchWord, messages);
            }
        }
    }


    /**
     * Picks the searchable text of a live message by checking its content class in order, taking
     * the first type that matches; it mirrors the JSON extraction used for index hits.
     */
    private void updateMessageContent(Message message, MessageSearchResultWrapper messageSearchResultWrapper) {
        if (message.getContent() instanceof TextMessage) {
            messageSearchResultWrapper.messageContent = ((TextMessage) message.getContent()).getContent();
        } else if (message.getContent() instanceof FileMessage) {
            FileMessage fileMessage = (FileMessage) message.getContent();
            // File messages get the same prefix string as index file hits, so both paths show
            // files the same way.
            messageSearchResultWrapper.messageContent = context.getString(R.string.rce_search_file_prefix) + fileMessage.getName();
        } else if (message.getContent() instanceof RichContentMessage) {
            RichContentMessage richContentMessage = (RichContentMessage) message.getContent();
            // Title and content are joined by string concatenation, so a null title shows as
            // "null" followed by a space and the content.
            messageSearchResultWrapper.messageContent = richContentMessage.getTitle() + " " + richContentMessage.getContent();
        } else if (message.getContent() instanceof GroupNoticeMessage) {
            GroupNoticeMessage groupNoticeMessage = (GroupNoticeMessage) message.getContent();
            // Group notices show the group notice string, a colon, then the notice text.
            messageSearchResultWrapper.messageContent = context.getString(R.string.rce_group_notice) + ":" + groupNoticeMessage.getContent();
        } else if (message.getContent() instanceof ReferenceMessage) {
            messageSearchResultWrapper.messageContent = ((ReferenceMessage) message.getContent()).getEditSendText();
        } else if (message.getContent() instanceof OGUrlParserContentMessage) {
            OGUrlParserContentMessage ogUrlParserContentMessage = (OGUrlParserContentMessage) message.getContent();
            messageSearchResultWrapper.messageContent = ogUrlParserContentMessage.getOgUrl() + " " + ogUrlParserContentMessage.getOgTitle();
        } else if (message.getContent() instanceof WorkNoticeContentMessage) {
            messageSearchResultWrapper.messageContent =
                    ((WorkNoticeContentMessage) message.getContent()).getSearchContent();
        }else if (message.getContent() instanceof DeltaContentMessage){
            messageSearchResultWrapper.messageContent = ((DeltaContentMessage) message.getContent()).getDigest();
        } else if (message.getContent() instanceof MarkDownContentMessage){
            MarkDownContentMessage markDownContentMessage = (MarkDownContentMessage) message.getContent();
            messageSearchResultWrapper.messageContent = markDownContentMessage.getTitle() + " " +markDownContentMessage.getText();
        } else {
            // Other content types get empty text, which cannot pass the multi-key filter unless a
            // key is empty.
            messageSearchResultWrapper.messageContent = "";
        }
    }

    /**
     * 消息模块的分类名
     */
    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_conversation_category);
    }

    /**
     * The cloud layout is kept only when the base view type already is that layout; every other
     * type is shown with the message result layout.
     */
    @Override
    public int getItemViewType(MessageSearchResultWrapper wrapper, int originViewType) {
        if (originViewType == R.layout.rce_searchx_item_cloud_with_message) {
            return R.layout.rce_searchx_item_cloud_with_message;
        } else {
            return R.layout.rce_searchx_message_result_item;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<MessageSearchResultWrapper> items) {
        // The cloud row is built without a container background while message rows request one.
        if (viewType == R.layout.rce_searchx_item_cloud_with_message) {
            return new CloudSearchItemViewHolder(view, false);
        } else {
            return new MessageItemViewHolder(view, true);
        }

    }


    /**
     * 获取类型的搜索结果总数（不包含显示用的）
     */
    @Override
    public int getTotalSearchResultCount(List<MessageSearchResultWrapper> datas) {
        // The cloud label is dropped from the count only when it is the last item, e.g. three hits
        // plus the label give 3.
        if (datas == null || datas.size() == 0) return 0;

        if (isCloudSearchLable(datas.get(datas.size() - 1))) {
            return datas.size() - 1;
        } else {
            return datas.size();
        }
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }


    @Override
    public int getItemCount(List<MessageSearchResultWrapper> datas) {
        // Unlike the total count, this includes the cloud label row.
        if (datas == null || datas.size() == 0) return 0;
        return datas.size();
    }

    @Override
    public void resetOffset() {
        // pageOffset comes from the base module; this module only resets and reports it.
        pageOffset = 0;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void changeOffset() {

    }

    /**
     * Dispatches by holder class; any holder that is not the cloud holder is cast to
     * MessageItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, MessageSearchResultWrapper data, boolean highlightKeyword) {
        if (holder instanceof CloudSearchItemViewHolder) {
            CloudSearchItemViewHolder cloudSearchItemViewHolder = (CloudSearchItemViewHolder) holder;
            cloudSearchItemViewHolder.update(data);
        } else {
            MessageItemViewHolder messageViewHolder = (MessageItemViewHolder) holder;
            messageViewHolder.update(data);
        }
    }



    /**
     * One result row: a message hit with sender data, or a cloud label row whose other fields all
     * stay unset.
     */
    public static class MessageSearchResultWrapper {
        String senderName;
        String senderPortrait;
        String senderId;
        /**
         * Holds -1 until a staff extra record supplies a sex value; it is passed to default avatar
         * generation.
         */
        int senderSex = -1;
        /**
         * Holds the raw JSON from the index until updateMessageSearchResultWrapper replaces it
         * with display text.
         */
        String messageContent;
        /**
         * The search word is set on every hit wrapper; the cloud label never gets one, which
         * onItemClick uses to tell the two apart.
         */
        String keyword;
        long sendTime;//发送时间

        /**
         * Marks the trailing row that offers cloud search; it is only set through the boolean
         * constructor.
         */
        public boolean isCloudLabel;

        public MessageSearchResultWrapper(boolean isCloudLabel) {
            this.isCloudLabel = isCloudLabel;
        }

        public MessageSearchResultWrapper() {

        }

        /**
         * Message class name, set only for index hits and read to choose how their JSON is turned
         * into text.
         */
        String objectName;
    }

    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, MessageSearchResultWrapper data) {
        // Repeated taps within the guard's window are ignored, keyed by the conversation id rather
        // than by the row.
        if (KeyBoardUtil.isFastDoubleClick(conversationId)) {
            return;
        }
        // An empty keyword identifies the cloud label, since hit wrappers carry the search word
        // and blank searches return before any are built.
        if (TextUtils.isEmpty(data.keyword)){
            Bundle bundle = new Bundle();
            bundle.putString(CommonConstant.ConversationConst.TARGET_ID, conversationId);
            bundle.putString(CommonConstant.ConversationConst.TITLE, conversationTitle);
            bundle.putInt(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType.getValue());

            // The bundle carries target id, title and conversation type so the cloud search screen
            // opens on the same conversation.
            RouteUtils.routeToCloudMessageSearchActivity(context, bundle);
        }else{
            // A hit opens the conversation positioned at the message's send time.
            RouteUtils.routeToConversationActivity(context, conversationType, conversationId, data.sendTime, null);
        }
    }

    /**
     * Binds one message hit: portrait, sender name, formatted time, and the detail text with keys
     * highlighted and ellipses chosen to fit the screen.
     */
    private class MessageItemViewHolder extends BaseResultItemViewHolder<MessageSearchResultWrapper> {
        private TextView timeTextView;

        public MessageItemViewHolder(View itemView, boolean needContainerBackground) {
            super(itemView, needContainerBackground);
            timeTextView = itemView.findViewById(R.id.rce_time);
        }

        @Override
        public void update(final MessageSearchResultWrapper data) {
            super.update(data);

            //显示头像
            setUserPortraitUrl(data.senderId, data.senderName, data.senderSex, data.senderPortrait, portrait);
            //显示标题
            title.setText(data.senderName);
            // The send time is formatted with the module's context, not the holder view's context.
            String tempTime = RceDateUtils.getConversationListFormatDate(data.sendTime, MessageSearchModule.this.context);
            //显示时间
            timeTextView.setText(tempTime);

            // The keyword is split the same way search split it, so the highlighted pieces match
            // the query pieces.
            String[] keys = ChineseEnglishSplitUtils.splitText(data.keyword);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(data.messageContent);
            boolean isContainKey = false;
            boolean isNeedPrefixAndSuffix = false;
            for (String key : keys) {
                if (TextUtils.isEmpty(key)){
                    continue;
                }
                // Matching is case-insensitive and only the first occurrence of each key is
                // highlighted, e.g. "Say Hello" with key "hello" gives start 4 and end 9.
                int start = data.messageContent.toLowerCase().indexOf(key.toLowerCase());
                int end = start + key.length();
                // A missing key gives start -1, so nothing is highlighted for it, though the width
                // checks below still run.
                if (start >= 0 && end <= data.messageContent.length()) {
                    spannableBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MessageSearchModule.this.context, R.color.qf_color_search_highlight)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    isContainKey = true;
                }
                // Both parts stay empty when the key starts at index 0 or is missing; otherwise
                // the before part runs up to and including the key, e.g. "Say Hello" gives "Say
                // Hello" and the after part from the key gives "Hello".
                String textBeforeKey = "", textAfterKey = "";
                if (start >= 1) {
                    textBeforeKey = data.messageContent.substring(0, end);
                    textAfterKey = data.messageContent.substring(start, data.messageContent.length());
                }
                TextPaint textPaint = detail.getPaint();
                // The full text width in the detail view's paint is compared with the room left
                // for text on one screen-wide row.
                float textLength = textPaint.measureText(data.messageContent);
                Resources resource = MessageSearchModule.this.context.getResources();
                // 条目中文本以外占用的水平宽度
                float layoutLength = resource.getDimensionPixelSize(R.dimen.rce_dimen_size_36)
                    + resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + resource.getDimensionPixelSize(R.dimen.rce_dimen_size_7)
                    + resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14)
                    + resource.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
                // The room for text is the screen width minus the fixed horizontal sizes summed
                // above.
                float textMaxLength = RongUtils.getScreenWidth() - layoutLength;
                if (textLength > textMaxLength) {
                    float lenBeforeKey = textPaint.measureText(textBeforeKey);
                    // Both limits are the same: the text room minus the width of two "..." strings
                    // and 100 pixels.
                    float maxLenBeforeKey = textMaxLength - 2 * textPaint.measureText("...") - 100;
                    float lenAfterKey = textPaint.measureText(textAfterKey);
                    float maxLenAfterKey = textMaxLength - 2 * textPaint.measureText("...") - 100;
                    // If the text on both sides of the key is too long, the text gets "..." added
                    // at both ends; otherwise the view ellipsizes at the end when the start fits,
                    // or at the start when the end fits.
                    if (lenBeforeKey > maxLenBeforeKey && lenAfterKey > maxLenAfterKey) {
                        isNeedPrefixAndSuffix = true;
                    } else if (lenBeforeKey <= maxLenBeforeKey) {
                        // TruncateAt.valueOf("END") resolves to TruncateAt.END; each later key can
                        // replace the mode set by an earlier one.
                        detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                    } else if (lenAfterKey <= maxLenAfterKey) {
                        detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
                    }
                }
            }
            // isNeedPrefixAndSuffix stays true once any key set it, so the dots are added at most
            // once per bind.
            if (isContainKey) {
                if (isNeedPrefixAndSuffix) {
                    // SpannableStringBuilder moves the existing spans when text is inserted at 0,
                    // so the highlight still covers the key after the prefix.
                    spannableBuilder.insert(0, "...");
                    spannableBuilder.append("...");
                }
                ((StyledTextView) detail).setText(spannableBuilder);
            } else {
                if (isNeedPrefixAndSuffix) {
                    // Without a highlight the dots are written back into the wrapper's own
                    // messageContent rather than a local copy.
                    data.messageContent = "..." + data.messageContent + "...";
                }
                ((StyledTextView) detail).setText(data.messageContent);
            }

        }

        /**
         * Empty portrait URLs get a default avatar generated asynchronously from name, id and sex
         * and loaded in the UI thread callback; otherwise the URL is loaded directly, both as
         * circular images.
         */
        protected void setUserPortraitUrl(final String targetId, final String userName,final int userSex, String portraitUrl, final ImageView portraitView) {
            if (TextUtils.isEmpty(portraitUrl)) {
                DefaultPortraitGenerate.generateDefaultAvatarAsync(userName, targetId,userSex, new DefaultPortraitGenerate.PortraitResultCallback() {
                    @Override
                    public void onPortraitUriOnUiThread(String portraitUri) {
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitView.getContext(), portraitUri, portraitView);
                    }
                });
            } else {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitView.getContext(), portraitUrl, portraitView);
            }
        }
    }


    /**
     * Holder for the cloud label row; it adds nothing to the base holder and clicks on it are told
     * apart in onItemClick by the empty keyword.
     */
    private class CloudSearchItemViewHolder extends BaseResultItemViewHolder {

        public CloudSearchItemViewHolder(View itemView, boolean needContainerBackground) {
            super(itemView, needContainerBackground);
        }

        @Override
        public void update(Object data) {
            super.update(data);
        }
    }

}
