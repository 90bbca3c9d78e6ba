/*
 * Runs the conversation part of a global search. It first asks the full-text index
 * (FTSManagerHelper) for conversations that match the keyword. It falls back to IMLib
 * searchConversations when that yields nothing usable or fails. With more than one split keyword,
 * a conversation is kept only if some message matches every keyword, which is found by
 * intersecting message UIds per conversation. Results collect in the shared modelList, then are
 * filled with names, portraits and group types by group, staff and public-service lookups, and are
 * reported through searchManager.onModuleSearchComplete. The nested view holders render each
 * wrapper and highlight the matched text.
 */
package cn.rongcloud.searchx.modules;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.search.newSearch.ConversationMessageSearchModule;
import cn.rongcloud.search.newSearch.MessageSearchModule;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SubSearchableModule;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;
import cn.rongcloud.utils.ChineseEnglishSplitUtils;
import cn.rongcloud.utils.GsonUtil;

import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FTSManagerHelper;
import io.rong.imkit.rcelib.FTSMessageBean;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import static io.rong.imkit.rcelib.IMTask.IMLibApi;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * 会话搜索模块
 */
public class ConversationSearchModule
    extends SimpleSearchModule<ConversationSearchModule.ConversationSearchResultWrapper> {

    /**
     * Static so the static nested view holders below can log under the same tag as the module.
     */
    private static final String TAG = "ConversationSearchModule";

    /**
     * Ordering among search modules comes from the shared SearchModuleConfig priority table rather
     * than from a value kept here.
     */
    @Override
    public int getPriority() {
        return SearchModuleConfig.Priority.CONVERSATION.value;
    }

    /**
     * One result row: either a conversation hit or the cloud-search label row (isCloudLabel true).
     * A hit is filled in stages: a constructor sets id, type, time and match text; the chat-data
     * lookups later set name, portraitUrl and groupType; and the multi-keyword path may overwrite
     * matchCount, messageList and searchStr.
     */
    public static class ConversationSearchResultWrapper {

        /**
         * Used for IMLib conversation results, where match text comes from the conversation's
         * latest message rather than from the search hit. The conversation must be non-null
         * because it is dereferenced at once. Message types not listed below leave matchStr null,
         * so the row shows the "N chat records" text instead of a highlighted snippet.
         */
        public ConversationSearchResultWrapper(String searchStr, Conversation conversation,
            int matchCount) {
            this.id = conversation.getTargetId();
            this.conversation = conversation;
            this.matchCount = matchCount;
            this.searchStr = searchStr;
            this.type = conversation.getConversationType().getValue();
            msgSentTime = conversation.getSentTime();
            // The chain is ordered by instanceof checks, so the first matching branch decides the
            // text; a content of none of these types falls through with matchStr unset.
            MessageContent content = conversation.getLatestMessage();
            if (content instanceof TextMessage) {
                matchStr = ((TextMessage) content).getContent();
            } else if (content instanceof FileMessage) {
                FileMessage message = (FileMessage) content;
                // File hits show a localized prefix followed by the file name, e.g. the prefix
                // string plus "report.pdf".
                matchStr = MultiDexApp.getContext().getString(R.string.rce_search_file_prefix)
                    + message.getName();
            } else if (content instanceof RichContentMessage) {
                RichContentMessage message = (RichContentMessage) content;
                // Title and body are joined with one space; Java string concatenation turns a null
                // title or body into the text "null" here.
                matchStr = message.getTitle() + " " + message.getContent();
                String KEY_RICH_CONTENT_PREFIX =
                    MultiDexApp.getContext().getString(R.string.rce_search_rich_content_prefix);
            } else if (content instanceof GroupNoticeMessage) {
                GroupNoticeMessage message = (GroupNoticeMessage) content;
                matchStr = message.getContent();
            } else if (content instanceof ReferenceMessage) {
                ReferenceMessage message = (ReferenceMessage) content;
                matchStr = message.getEditSendText();
            } else if (content instanceof WorkNoticeContentMessage) {
                WorkNoticeContentMessage workNoticeContentMessage =
                    (WorkNoticeContentMessage) content;
                // Work notices supply their own search text rather than a raw body.
                matchStr = workNoticeContentMessage.getSearchContent();
            } else if (content instanceof DeltaContentMessage){
                DeltaContentMessage deltaContentMessage = (DeltaContentMessage) content;
                matchStr = deltaContentMessage.getDigest();
            } else if(content instanceof OGUrlParserContentMessage){
                OGUrlParserContentMessage ogUrlParserContentMessage = (OGUrlParserContentMessage) content;
                // Link-preview messages are matched on URL then title, separated by a space.
                matchStr = ogUrlParserContentMessage.getOgUrl() + " " +
                        ogUrlParserContentMessage.getOgTitle();
            } else if(content instanceof MarkDownContentMessage){             //复杂语法转换文字
                MarkDownContentMessage markDownContentMessage = (MarkDownContentMessage) content;
                // Markdown is shown as title plus plain text, so highlighting works on the
                // flattened words rather than markup.
                matchStr = markDownContentMessage.getTitle() + " " +
                        markDownContentMessage.getText();
            }

            SLog.d("Teams-Log", TAG, "sentTime:" + msgSentTime + "\nmatchStr:" + matchStr);
        }

        /**
         * Used for full-text-index results: matchStr is taken as given from the index row's
         * content instead of derived from the latest message type, so it reflects the message that
         * actually matched.
         */
        public ConversationSearchResultWrapper(String searchStr, Conversation conversation,
                                               int matchCount, String matchStr) {
            this.id = conversation.getTargetId();
            this.conversation = conversation;
            this.matchCount = matchCount;
            this.searchStr = searchStr;
            this.type = conversation.getConversationType().getValue();
            msgSentTime = conversation.getSentTime();
            this.matchStr = matchStr;
        }

        /**
         * Builds the cloud-search label row: only the flag is set, so id, conversation and
         * searchStr stay null and matchCount stays 0. onItemClick routes a null searchStr to cloud
         * message search, and ConversationItemViewHolder.update returns early for it.
         */
        public ConversationSearchResultWrapper(boolean isCloudLabel) {
            this.isCloudLabel = isCloudLabel;
        }

        /**
         * 会话ID
         */
        public String id;
        /**
         * 会话类型
         */
        public int type;
        /**
         * 用户名/群组名
         */
        public String name;
        /**
         * 性别
         */
        public int sex;
        /**
         * 用户/群组头像
         */
        public String portraitUrl;

        /**
         * Set only for group conversations by the group lookup; it stays null for private and
         * public-service rows, and the row's group tag depends on it.
         */
        public GroupType groupType;
        /**
         * 匹配搜索消息的条数
         */
        public int matchCount;
        /**
         * My Edisk
         */
        public boolean isCloudLabel = false;
        /**
         * 搜索词
         */
        public String searchStr;
        /**
         * 匹配到的消息
         */
        public String matchStr;

        /**
         * Filled only by the multi-keyword path with the messages whose UIds matched every
         * keyword; onItemClick opens the conversation at the first of them when matchCount is 1.
         */
        public List<Message> messageList;
        /**
         *  最后一条消息的发送时间
         */
        public long msgSentTime;

        /**
         * Null for the cloud label row; every other row keeps the Conversation whose target id and
         * type drive lookups, sub-search and the group tag.
         */
        public Conversation conversation;

        /**
         * Applies the same type-to-text mapping as the first constructor, but skips null content.
         * An unrecognised type leaves any earlier matchStr in place instead of clearing it. Called
         * by resultUpdateWrapper when exactly one message matched all keywords, so the preview
         * shows that message instead of the latest one.
         */
        public void setMatchStr(MessageContent content) {
            if (content != null) {
                if (content instanceof TextMessage) {
                    matchStr = ((TextMessage) content).getContent();
                } else if (content instanceof FileMessage) {
                    FileMessage message = (FileMessage) content;
                    matchStr = MultiDexApp.getContext().getString(R.string.rce_search_file_prefix)
                            + message.getName();
                } else if (content instanceof RichContentMessage) {
                    RichContentMessage message = (RichContentMessage) content;
                    matchStr = message.getTitle() + " " + message.getContent();
                    String KEY_RICH_CONTENT_PREFIX = MultiDexApp.getContext().
                            getString(R.string.rce_search_rich_content_prefix);
                } else if (content instanceof GroupNoticeMessage) {
                    GroupNoticeMessage message = (GroupNoticeMessage) content;
                    matchStr = message.getContent();
                } else if (content instanceof ReferenceMessage) {
                    ReferenceMessage message = (ReferenceMessage) content;
                    matchStr = message.getEditSendText();
                } else if (content instanceof WorkNoticeContentMessage) {
                    WorkNoticeContentMessage workNoticeContentMessage =
                            (WorkNoticeContentMessage) content;
                    matchStr = workNoticeContentMessage.getSearchContent();
                } else if (content instanceof DeltaContentMessage){
                    DeltaContentMessage deltaContentMessage = (DeltaContentMessage) content;
                    matchStr = deltaContentMessage.getDigest();
                } else if(content instanceof OGUrlParserContentMessage){
                    OGUrlParserContentMessage ogUrlParserContentMessage = (OGUrlParserContentMessage) content;
                    matchStr = ogUrlParserContentMessage.getOgUrl() + " " +
                            ogUrlParserContentMessage.getOgTitle();
                } else if(content instanceof MarkDownContentMessage){             //复杂语法转换文字
                    MarkDownContentMessage markDownContentMessage = (MarkDownContentMessage) content;
                    matchStr = markDownContentMessage.getTitle() + " " +
                            markDownContentMessage.getText();
                }
            }
        }
    }

    /**
     * Result rows shared by every search path and async callback in this module. It is cleared by
     * search() and by the multi-keyword paths, and the same list object is passed to
     * onModuleSearchComplete. Later writes to names, portraits and counts therefore reach whoever
     * holds that list.
     */
    ArrayList<ConversationSearchResultWrapper> modelList = new ArrayList<>();

    /**
     * Entry point for a new query. It stores the keyword in the inherited searchKeyWord, which the
     * single-keyword handlers compare against to drop late results from an earlier query. It then
     * splits the keyword and starts the full-text search.
     */
    @Override
    public void search(String searchKeyWord) {
        this.searchKeyWord = searchKeyWord;
        // The analytics event id is the cached domain account and account name joined by an
        // underscore, e.g. "corp" and "alice" give "corp_alice".
        String eid = CacheManager.getInstance().getCacheGetWayDomainAccount() +
                "_" + CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("click_search_result",
                eid, "conversation");

        // Old rows must go before any async callback of this query appends new ones, since every
        // path adds into the same list.
        modelList.clear();
        // Only private, group and public-service conversations are searched; the grouping into
        // groups, staffs and publicServers later uses the same three types.
        ConversationType[] conversationTypes =
            {ConversationType.PRIVATE, ConversationType.GROUP, ConversationType.APP_PUBLIC_SERVICE};
        // Message object names passed to both the full-text and IMLib searches, so only messages
        // of these kinds can produce a hit.
        String[] objTypes =
                {"RC:TxtMsg", "RC:ImgTextMsg", "RCE:GrpNoticeNtfy", "RCE:ReferenceMsg",
                        "SK:WORK_NOTICE", "SK:RichTextMsg", "RC:FileMsg",
                        "SK:OgUrlMsg", "SK:Markdown"};

        // Blank or null input is reported at once as an empty result so the search manager is not
        // left waiting on this module.
        if (searchKeyWord== null || searchKeyWord.trim().isEmpty()){
            Log.d(TAG, "全局搜索search ConversationSearchModule:关键字为空 ");
            searchManager.onModuleSearchComplete(this, searchKeyWord, new ArrayList<>());
            return;
        }
        // The keyword is split into Chinese and English parts; for example a query split into two
        // parts makes isMulti true and switches every later step to the all-keywords-must-match
        // logic.
        String[] keywordArray = ChineseEnglishSplitUtils.splitText(searchKeyWord);

        boolean isMulti = keywordArray.length > 1;
        searchKeywordsByFTS(isMulti,searchKeyWord,keywordArray,conversationTypes,objTypes);
    }

    /**
     * Queries the full-text index with all keyword parts joined. It parses each returned row into
     * an FTSMessageBean and hands the beans to the single- or multi-keyword handler. Null, empty,
     * unparseable or failed results fall back to the IMLib search with the same arguments, so each
     * query ends in exactly one of the two paths.
     */
    private void searchKeywordsByFTS(boolean isMulti,String originalKeyWord , String[] keywordArray,Conversation.ConversationType[] conversationTypes, String[] objTypes) {
        // Parts are rejoined with spaces, e.g. ["项目", "plan"] becomes "项目 plan", and then trimmed
        // for the index query.
        String keyWord = String.join(" ", keywordArray);
        // The index API takes conversation types as their int values, not enum constants.
        int[] conversationTypeArray = Arrays.stream(conversationTypes)
                .mapToInt(ConversationType::getValue)
                .toArray();
        FTSManagerHelper.Companion.getInstance().searchConversations(
                keyWord.trim(),
                conversationTypeArray,
                objTypes,
                null,
                0,
                Long.MAX_VALUE,
                0,
                new FTSManagerHelper.ConversationSearchMessagesCallback() {
                    @Override
                    public void onSuccess(@Nullable List<? extends Map<String, String>> latestMessageInfo) {
                        Log.d(TAG,"FTS全局搜索search searchMultipleKeywordsByFTS: conversations:" + GsonUtil.getInstance().objToJson(latestMessageInfo));
                        // An empty index answer is treated like a miss, not as a final empty
                        // result, so IMLib still gets a chance to find matches.
                        if (latestMessageInfo == null || latestMessageInfo.isEmpty()){
                            searchKeywordByRongyun(isMulti,originalKeyWord,keywordArray,conversationTypes,objTypes);
                            return;
                        }
                        ArrayList<FTSMessageBean> ftsMessageBeanArrayList = new ArrayList<>();
                        // Each map is one conversation row from the index; null or empty rows are
                        // skipped rather than ending the search.
                        for (Map<String, String> map : latestMessageInfo) {
                            if (map == null || map.isEmpty()){
                                continue;
                            }
                            Log.d(TAG,"FTS全局搜索search searchMultipleKeywordsByFTS: onSuccess: " + GsonUtil.getInstance().objToJson(map));
                            FTSMessageBean ftsMessageBean = new FTSMessageBean();
                            // A fresh Conversation and bean per row keep the fields of one row
                            // from leaking into another; updateFtsMessageList adds the bean only
                            // if the row is complete.
                            Conversation conversationFts = new Conversation();
                            updateFtsMessageList(map, conversationFts, ftsMessageBean, ftsMessageBeanArrayList);
                        }
                        // Rows may all be rejected for missing target id, type or content; in that
                        // case the IMLib path runs instead of reporting nothing.
                        if (ftsMessageBeanArrayList.isEmpty()){
                            searchKeywordByRongyun(isMulti,originalKeyWord,keywordArray,conversationTypes,objTypes);
                            return;
                        }
                        // The multi-keyword handler re-checks every conversation against each
                        // keyword separately, while the single-keyword handler uses the index rows
                        // as they are.
                        if (isMulti){
                            dealSearchMultiKeyWordFtsMessage(ftsMessageBeanArrayList,originalKeyWord,keywordArray);
                        } else {
                            dealSearchSingleKeyWordFtsMessage(ftsMessageBeanArrayList,originalKeyWord);
                        }
                    }

                    @Override
                    public void onError(@Nullable String error) {
                        // Any index error takes the same IMLib fallback as an empty result; only
                        // the keyword is logged, not the error text.
                        Log.d(TAG,"FTS全局搜索search searchMultipleKeywordsByFTS: 无结果:" + originalKeyWord);
                        searchKeywordByRongyun(isMulti,originalKeyWord,keywordArray,conversationTypes,objTypes);
                    }
                }
        );
    }

    /**
     * Picks the IMLib strategy: multi-keyword searches conversations by the first part and then
     * filters by all parts, while single-keyword searches conversations directly.
     */
    private void searchKeywordByRongyun(boolean isMulti, String searchKeyWord, String[] keywordArray, Conversation.ConversationType[] conversationTypes, String[] objTypes) {
        if (isMulti) {
            searchMultipleKeywordsForFirstByRongyun(searchKeyWord,keywordArray, conversationTypes, objTypes);
        } else {
            searchSingleKeywordByRongyun(searchKeyWord, conversationTypes, objTypes);
        }
    }

    /**
     * Copies one index row into conversationFts and ftsMessageBean by key name, ignoring keys it
     * does not know. It appends the bean to the list only when target id, conversation type and
     * content are all present. Numeric keys are parsed with Integer.parseInt or Long.parseLong, so
     * a non-numeric value throws NumberFormatException out of this method, and nothing here
     * catches it.
     */
    private void updateFtsMessageList(Map<String, String> latestMessageInfo,
                                      Conversation conversationFts,
                                      FTSMessageBean ftsMessageBean,
                                      ArrayList<FTSMessageBean> ftsMessageBeanArrayList) {
        for (Map.Entry<String, String> entry : latestMessageInfo.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();
            // Empty keys are ignored, and so are empty values for category_id, content and
            // target_id, the three fields the final check requires. Other keys pass through even
            // when empty: message_uid and sender_id store the empty string, while the numeric keys
            // check emptiness themselves.
            if (!TextUtils.isEmpty(key) &&
                    !((TextUtils.equals(key,"category_id") || TextUtils.equals(key,"content") || TextUtils.equals(key,"target_id")) && TextUtils.isEmpty(value))){
                if (TextUtils.equals(key,"category_id")){
                    // category_id holds the numeric conversation type, e.g. "3" is mapped through
                    // ConversationType.setValue.
                    conversationFts.setConversationType(Conversation.ConversationType.setValue(Integer.parseInt(value)));
                    continue;
                }
                if (TextUtils.equals(key,"target_id")){
                    conversationFts.setTargetId(value);
                    continue;
                }
                if (TextUtils.equals(key,"content")){
                    ftsMessageBean.setContent(value);
                    continue;
                }
                if (TextUtils.equals(key,"message_uid")){
                    // Stored as the conversation's latest message UId so the row carries which
                    // message matched.
                    conversationFts.setLatestMessageUId(value);
                    continue;
                }
                if (TextUtils.equals(key,"message_id")){
                    if (!TextUtils.isEmpty(value)){
                        conversationFts.setLatestMessageId(Integer.parseInt(value));
                    }
                    continue;
                }
                if (TextUtils.equals(key,"send_time")){
                    if (!TextUtils.isEmpty(value)){
                        conversationFts.setSentTime(Long.parseLong(value));
                    }
                    continue;
                }
                if (TextUtils.equals(key,"match_count")){
                    if (!TextUtils.isEmpty(value)){
                        // match_count from the index becomes the row's match count; with a value
                        // of 1, the view holder highlights the content instead of showing a count.
                        ftsMessageBean.setMatchCount(Integer.parseInt(value));
                    }
                    continue;
                }
                if (TextUtils.equals(key,"sender_id")){
                    conversationFts.setSenderUserId(value);
                    continue;
                }
            }
        }
        // A row lacking any of these three cannot be displayed or grouped, so it is dropped
        // silently; the caller falls back to IMLib if every row is dropped.
        if (!TextUtils.isEmpty(conversationFts.getTargetId()) && conversationFts.getConversationType() != null && !TextUtils.isEmpty(ftsMessageBean.getContent())){
            ftsMessageBean.setConversation(conversationFts);
            ftsMessageBeanArrayList.add(ftsMessageBean);
        }
    }

    /**
     * Multi-keyword handling for index results. It builds one wrapper per conversation, adds the
     * cloud label if permitted, and then runs a per-keyword message search in each conversation. A
     * shared counter triggers dealMultiSearchWord once every row, including the label, has been
     * accounted for.
     */
    private void dealSearchMultiKeyWordFtsMessage(ArrayList<FTSMessageBean> ftsMessageBeanList, String searchKeyWord, String[] keywordArray) {
        modelList.clear();
        for (FTSMessageBean ftsMessageBean : ftsMessageBeanList){
            if (ftsMessageBean == null || ftsMessageBean.getConversation() == null || TextUtils.isEmpty(ftsMessageBean.getConversation().getTargetId())){
                continue;
            }
            // searchStr starts as the first keyword only; resultUpdateWrapper replaces it with the
            // full query for conversations that survive the all-keywords check.
            ConversationSearchResultWrapper resultWrapper = new ConversationSearchResultWrapper(keywordArray[0],
                    ftsMessageBean.getConversation(), ftsMessageBean.getMatchCount(),ftsMessageBean.getContent());
            modelList.add(resultWrapper);
        }

        // The cloud label row is appended after all conversation rows, so when present it is the
        // last element, which getTotalSearchResultCount relies on.
        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            ConversationSearchResultWrapper cloudSearchModel =
                    new ConversationSearchResultWrapper(true);
            modelList.add(cloudSearchModel);
        }
        // With no conversation rows and no label, completion is reported here because no
        // per-conversation search would ever finish the counter.
        if (modelList.isEmpty()) {
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        }

        // totalConversations is captured before any async removal from modelList, so the target
        // count stays fixed at the original row count, label included. For example, 3
        // conversations plus the label need 4 increments before dealMultiSearchWord runs.
        AtomicInteger conversationCompletionCounter = new AtomicInteger(0);
        int totalConversations = modelList.size();

        // Filter out the cloudLabel item (last item with isCloudLabel = true) and get conversations
        for (ConversationSearchResultWrapper wrapper : modelList) {
            // Only real conversations are searched; the label counts as finished at once, so if it
            // is the sole row the counter reaches the total right here.
            if (!wrapper.isCloudLabel) {
                // Search for each keyword in the current conversation
                searchMessagesWithMultipleKeywords(wrapper,
                        searchKeyWord,
                        keywordArray,
                        conversationCompletionCounter,
                        totalConversations);
            } else {
                // Skip the cloudLabel item and consider it as completed
                if (conversationCompletionCounter.incrementAndGet() == totalConversations) {
                    // All conversations have been processed, calculate the result
                    dealMultiSearchWord(searchKeyWord);
                }
            }
        }
    }

    /**
     * Single-keyword handling for index results. It turns each bean into a wrapper, sorts wrappers
     * by conversation type into maps keyed by target id for the lookups, adds the cloud label if
     * permitted, and passes everything to dealSearchDataForChat.
     */
    private void dealSearchSingleKeyWordFtsMessage(ArrayList<FTSMessageBean> ftsMessageBeanList, String searchKeyWord) {
        // A newer search() may have replaced searchKeyWord while the index query ran; results for
        // a stale keyword are discarded without reporting.
        if (!TextUtils.equals(searchKeyWord, this.searchKeyWord)) {
            return;
        }
        // Maps keyed by target id let the lookup callbacks find the wrapper for each returned
        // group, user or service id; a repeated target id keeps only the later wrapper in the map
        // while both stay in modelList.
        HashMap<String, ConversationSearchResultWrapper> groups = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> staffs = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> publicServers = new HashMap<>();
        for (FTSMessageBean ftsMessageBean : ftsMessageBeanList) {
            ConversationSearchResultWrapper resultWrapper = new ConversationSearchResultWrapper(searchKeyWord,
                    ftsMessageBean.getConversation(), ftsMessageBean.getMatchCount(),ftsMessageBean.getContent());
            if (ftsMessageBean.getConversation().getConversationType() == ConversationType.GROUP) {
                groups.put(ftsMessageBean.getConversation().getTargetId(), resultWrapper);
            } else if (ftsMessageBean.getConversation().getConversationType() == ConversationType.PRIVATE) {
                staffs.put(ftsMessageBean.getConversation().getTargetId(), resultWrapper);
            } else if (ftsMessageBean.getConversation().getConversationType() == ConversationType.APP_PUBLIC_SERVICE) {
                publicServers.put(ftsMessageBean.getConversation().getTargetId(), resultWrapper);
            }
            // Every wrapper goes into modelList even if its type is none of the three, in which
            // case it gets no name or portrait from the lookups.
            modelList.add(resultWrapper);
        }


        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            ConversationSearchResultWrapper cloudSearchModel =
                new ConversationSearchResultWrapper(true);
            modelList.add(cloudSearchModel);
        }
        if (modelList.isEmpty()) {
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        } else {
            // The file-transfer robot needs its own lookup, so dealSearchDataForChat is told
            // whether its id is among the private conversations; that adds one to its latch count.
            dealSearchDataForChat(searchKeyWord, staffs.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId()), groups, staffs, publicServers);
        }
    }



    /**
     * First search with the first keyword.
     * If the message contains all the keywords, keep the message; otherwise, do not keep the message.
     */
    private void searchMultipleKeywordsForFirstByRongyun(String searchKeyWord, String[] keywordArray, ConversationType[] conversationTypes, String[] objTypes) {
        // IMLib search takes one keyword, so conversations are found by the first part only and
        // narrowed to those matching all parts afterwards.
        String firstKeyword = keywordArray[0];
        IMLibApi.searchConversations(firstKeyword, conversationTypes, objTypes, new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            @Override
            public void onSuccess(List<SearchConversationResult> conversations) {
                // An empty list reports an empty result directly; the list itself is assumed
                // non-null here.
                if (conversations.isEmpty()) {
                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, new ArrayList<>());
                    return;
                }
                processMultiConversationResults(conversations,searchKeyWord,keywordArray);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                // On error the module still reports an empty result, so the search manager does
                // not wait forever for this module.
                SLog.e("Teams-Log", "searchConversations onError, keyword=" + firstKeyword + "code = ", e.toString());
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, new ArrayList<>());
            }
        });
    }

    /**
     * Same flow as dealSearchMultiKeyWordFtsMessage, but it starts from IMLib conversation
     * results. Its wrappers therefore take their preview text from each conversation's latest
     * message (first constructor) rather than from an index row.
     */
    private void processMultiConversationResults(List<SearchConversationResult> conversations, String searchKeyWord, String[] keywordArray) {
        modelList.clear();
        for (SearchConversationResult conversation : conversations) {
            // Null results or ones without a target id are skipped so later lookups and message
            // searches always have an id to use.
            if (conversation == null || conversation.getConversation() == null || TextUtils.isEmpty(conversation.getConversation().getTargetId())){
                continue;
            }
            ConversationSearchResultWrapper resultWrapper = new ConversationSearchResultWrapper(keywordArray[0],
                    conversation.getConversation(), conversation.getMatchCount());
            modelList.add(resultWrapper);
        }

        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            ConversationSearchResultWrapper cloudSearchModel =
                    new ConversationSearchResultWrapper(true);
            modelList.add(cloudSearchModel);
        }
        if (modelList.isEmpty()) {
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        }

        AtomicInteger conversationCompletionCounter = new AtomicInteger(0);
        int totalConversations = modelList.size();

        // Filter out the cloudLabel item (last item with isCloudLabel = true) and get conversations
        for (ConversationSearchResultWrapper wrapper : modelList) {
            if (!wrapper.isCloudLabel) {
                // Search for each keyword in the current conversation
                searchMessagesWithMultipleKeywords(wrapper,
                        searchKeyWord,
                        keywordArray,
                        conversationCompletionCounter,
                        totalConversations);
            } else {
                // Skip the cloudLabel item and consider it as completed
                if (conversationCompletionCounter.incrementAndGet() == totalConversations) {
                    dealMultiSearchWord(searchKeyWord);
                }
            }
        }
    }

    /**
     * Runs one IMLib message search per keyword in the wrapper's conversation and collects the
     * matching message UIds of each as a set. When the last keyword answers, it intersects the
     * sets. An empty intersection removes the wrapper from modelList, while a non-empty one
     * updates it with the common messages. Either way it then bumps the shared conversation
     * counter, whose last increment runs dealMultiSearchWord. A conversation with null type or
     * empty target id starts no search and so never bumps that counter.
     */
    private void searchMessagesWithMultipleKeywords(ConversationSearchResultWrapper wrapper,
                                                    String searchKeyWord,
                                                    String[] keywordArray,
                                                    AtomicInteger conversationCompletionCounter,
                                                    int totalConversations) {
        Conversation conversation = wrapper.conversation;
        ConversationType conversationType = conversation.getConversationType();
        String targetId = conversation.getTargetId();
        if (conversationType != null && !TextUtils.isEmpty(targetId)) {
            // Create a set to hold the message ids that match all keywords
            List<Set<String>> messageIdSetList = new ArrayList<>();
            // Counts keyword answers, successes and errors alike, for this one conversation;
            // reaching keywordArray.length means every set is in the list.
            AtomicInteger keywordCompletionCounter = new AtomicInteger(0);
            ArrayList<Message> messageAllList = new ArrayList<>();
            // Search for each keyword in the current conversation
            for (String keyword : keywordArray) {
                IMLibApi.searchMessages(conversationType, targetId,
                        keyword, 0, 0, new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                if (messages != null && !messages.isEmpty()) {
                                    // Get the message ids for the current keyword
                                    Set<String> messageIdSet = new HashSet<>();
                                    for (Message message : messages) {
                                        // UIds rather than Message objects are compared, so the
                                        // same message returned for two keywords is recognised as
                                        // one hit.
                                        messageIdSet.add(message.getUId());
                                    }
                                    // All returned messages are kept so the common ones can be
                                    // recovered as Message objects once the intersection is known.
                                    messageAllList.addAll(messages);
                                    // Add the message id set for the current keyword to the list
                                    messageIdSetList.add(messageIdSet);
                                } else {
                                    // No messages match the current keyword, add an empty set to the list
                                    messageIdSetList.add(new HashSet<>());
                                }

                                // Check if all keywords have been processed for this conversation
                                if (keywordCompletionCounter.incrementAndGet() == keywordArray.length) {
                                    // Find the intersection of all message id sets
                                    Set<String> intersection = new HashSet<>(messageIdSetList.get(0));
                                    for (int i = 1; i < messageIdSetList.size(); i++) {
                                        intersection.retainAll(messageIdSetList.get(i));
                                    }

                                    if (intersection.isEmpty()) {
                                        // Removing the wrapper means the conversation does not
                                        // contain every keyword in a single message; it is dropped
                                        // from the results.
                                        modelList.remove(wrapper);
                                    } else {
                                        // messageAllList can hold the same message once per
                                        // keyword, so in the example above message b may appear
                                        // twice in result, while matchCount comes from the
                                        // intersection and stays 1.
                                        List<Message> result = messageAllList.stream().filter(item -> intersection.contains(item.getUId())).collect(Collectors.toList());
                                        resultUpdateWrapper(wrapper, searchKeyWord, intersection, result);
                                    }

                                    // Check if all conversations have been processed
                                    if (conversationCompletionCounter.incrementAndGet() == totalConversations) {
                                        // All conversations have been processed, calculate the result
                                        dealMultiSearchWord(searchKeyWord);
                                    }
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                                SLog.e("Teams-Log", "searchMessages onError, keyword=" + keyword, e.toString());
                                // Consider no messages match this keyword and remove the conversation
                                messageIdSetList.add(new HashSet<>());
                                if (keywordCompletionCounter.incrementAndGet() == keywordArray.length) {
                                    Set<String> intersection = new HashSet<>(messageIdSetList.get(0));
                                    for (int i = 1; i < messageIdSetList.size(); i++) {
                                        intersection.retainAll(messageIdSetList.get(i));
                                    }

                                    if (intersection.isEmpty()) {
                                        modelList.remove(wrapper);
                                    } else {
                                        List<Message> result = messageAllList.stream().filter(item -> intersection.contains(item.getUId())).collect(Collectors.toList());
                                        resultUpdateWrapper(wrapper, searchKeyWord, intersection, result);
                                    }

                                    // Check if all conversations have been processed
                                    if (conversationCompletionCounter.incrementAndGet() == totalConversations) {
                                        // All conversations have been processed, calculate the result
                                        dealMultiSearchWord(searchKeyWord);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Runs once every conversation of a multi-keyword search has been checked. Surviving wrappers,
     * skipping the cloud label and rows without conversation or target id, are sorted into type
     * maps keyed by target id and passed to dealMultiSearchDataForChat. If no rows are left at
     * all, the empty list is reported directly.
     */
    private void dealMultiSearchWord(String searchKeyWord) {
        if (modelList.isEmpty()) {
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        } else {
            int size = modelList.size();
            // ConcurrentHashMap is used here since the later lookup callbacks read these maps from
            // their own callback threads.
            Map<String, ConversationSearchResultWrapper> groups = new ConcurrentHashMap<>();
            Map<String, ConversationSearchResultWrapper> staffs = new ConcurrentHashMap<>();
            Map<String, ConversationSearchResultWrapper> publicServers = new ConcurrentHashMap<>();
            for (int i = 0; i < size; i++) {
                ConversationSearchResultWrapper wrapper = modelList.get(i);
                if (wrapper.isCloudLabel) {
                    continue;
                }
                Conversation conversation = wrapper.conversation;
                if (conversation == null || TextUtils.isEmpty(conversation.getTargetId())) {
                    continue;
                }

                if (conversation.getConversationType() == ConversationType.GROUP) {
                    groups.put(conversation.getTargetId(), wrapper);
                } else if (conversation.getConversationType() == ConversationType.PRIVATE) {
                    staffs.put(conversation.getTargetId(), wrapper);
                } else if (conversation.getConversationType() == ConversationType.APP_PUBLIC_SERVICE) {
                    publicServers.put(conversation.getTargetId(), wrapper);
                }
            }
            dealMultiSearchDataForChat(searchKeyWord, staffs.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId()), groups, staffs, publicServers);
        }
    }

    /**
     * Fills names, portraits and group types for multi-keyword rows, then reports modelList. A
     * CountDownLatch is used as a counter that is never awaited. Groups, staffs and public
     * services each count down once when their lookup finishes or fails, and the robot lookup adds
     * a fourth count. Whichever countDown brings it to zero calls onModuleSearchComplete, so
     * nothing here blocks a thread.
     */
    private void dealMultiSearchDataForChat(String searchKeyWord, boolean hasFileTransferRobotId, Map<String, ConversationSearchResultWrapper> groups, Map<String, ConversationSearchResultWrapper> staffs, Map<String, ConversationSearchResultWrapper> publicServers) {
        //群聊 群信息 、 成员头像联网获取  3+1
        int total = hasFileTransferRobotId ? 4 : 3;
        CountDownLatch countDownLatch = new CountDownLatch(total);
        // Empty categories count down immediately so the latch can still reach zero without
        // waiting on a lookup that is never made.
        if (groups.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0) {
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            // Refresh group information first
            CountDownLatch groupCountDownLatch = new CountDownLatch(groups.size());
            for (String groupId : groups.keySet()) {
                 UserDataCacheManager.getInstance().getGroupInfo(groupId, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        // The wrapper is found by the id in the returned GroupInfo, so this relies
                        // on the returned id matching the requested key in groups.
                        ConversationSearchResultWrapper wrapper = groups.get(groupInfo.getId());
                        wrapper.name = groupInfo.getName();
                        wrapper.portraitUrl = groupInfo.getPortraitUrl();
                        wrapper.groupType = groupInfo.getType();
                        groupCountDownLatch.countDown();
                        if (groupCountDownLatch.getCount() == 0) {
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0) {
                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                            }
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        // A failed group lookup still counts down, leaving that row without name
                        // or portrait, so one failure cannot stall the whole report.
                        groupCountDownLatch.countDown();
                        if (groupCountDownLatch.getCount() == 0) {
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0) {
                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                            }
                        }
                    }
                });
            }
        }

        if (staffs.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0) {
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            // Refresh member information first
            if (hasFileTransferRobotId){
                UserTask.getInstance().getRobotUserInfo(
                        FeatureConfigManager.getInstance().getFileTransferRobotId(),
                        new SimpleResultCallback<UserBasicInfo>() {
                            @Override
                            public void onSuccessOnUiThread(UserBasicInfo info) {
                                String portraitUrl = info.getPortraitUrl();
                                // The robot's wrapper gets its name and portrait from the robot
                                // user info rather than from the staff list.
                                ConversationSearchResultWrapper wrapper = staffs.get(FeatureConfigManager.getInstance().getFileTransferRobotId());
                                wrapper.name = info.getName();
                                wrapper.portraitUrl = portraitUrl;

                                countDownLatch.countDown();
                                if (countDownLatch.getCount() == 0) {
                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode code) {
                                super.onFailOnUiThread(code);
                                countDownLatch.countDown();
                                if (countDownLatch.getCount() == 0) {
                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                                }
                            }
                        });
            }

            // One batch call covers every private-conversation id; each returned StaffInfo is
            // matched back to its wrapper by user id.
            UserTask.getInstance().getStaffInfoList(new ArrayList<>(staffs.keySet()), new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                    // This variant relies on a non-null list whose user ids are all keys of
                    // staffs; dealSearchDataForChat runs the same loop with null checks.
                    for (StaffInfo staffInfo : staffInfos) {
                        ConversationSearchResultWrapper wrapper = staffs.get(staffInfo.getUserId());
                        wrapper.name = staffInfo.getName();
                        wrapper.portraitUrl = staffInfo.getPortraitUrl();
                    }
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }

                @Override
                public void onFail(RceErrorCode code) {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }
            });
        }

        if (publicServers.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0) {
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            // Public services are looked up in one batch and matched back by uid, with the app
            // icon used as the portrait.
            PublicServiceTask.getInstance().getPublicServiceInfoList(new ArrayList<>(publicServers.keySet()), new Callback<List<PublicServiceAppInfo>>() {
                @Override
                public void onSuccess(List<PublicServiceAppInfo> publicServiceAppInfo) {
                    for (PublicServiceAppInfo appInfo : publicServiceAppInfo) {
                        ConversationSearchResultWrapper wrapper = publicServers.get(appInfo.getUid());
                        wrapper.name = appInfo.getName();
                        wrapper.portraitUrl = appInfo.getIcon();
                    }
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }

                @Override
                public void onFail(RceErrorCode code) {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }
            });
        }

        // Checks the latch once more after all three branches have been started.
        if (countDownLatch.getCount() == 0) {
            searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
        }
    }

    /**
     * Single-keyword counterpart of dealMultiSearchDataForChat: the same latch scheme fills names
     * and portraits, and the callbacks tolerate null lists, null items and ids missing from the
     * maps. It also re-runs an IMLib message search per conversation with the whole keyword to
     * refresh matchCount. It reports modelList again once every row of that second pass has
     * answered, so the counts shown come from IMLib for both index and IMLib results.
     */
    private void dealSearchDataForChat(String searchKeyWord, boolean hasFileTransferRobotId, Map<String, ConversationSearchResultWrapper> groups, Map<String, ConversationSearchResultWrapper> staffs, Map<String, ConversationSearchResultWrapper> publicServers) {
        //群聊 群信息 、 成员头像联网获取  3+1
        int total = hasFileTransferRobotId ? 4 : 3;
        CountDownLatch countDownLatch = new CountDownLatch(total);
        if (groups.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0){
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            // Refresh group information first
            CountDownLatch groupCountDownLatch = new CountDownLatch(groups.size());
            for (String groupId : groups.keySet()) {
                UserDataCacheManager.getInstance().getGroupInfo(groupId, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        ConversationSearchResultWrapper wrapper = groups.get(groupInfo.getId());
                        wrapper.name = groupInfo.getName();
                        wrapper.portraitUrl = groupInfo.getPortraitUrl();
                        wrapper.groupType = groupInfo.getType();
                        groupCountDownLatch.countDown();
                        if (groupCountDownLatch.getCount() == 0) {
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0){
                                Log.d(TAG, "全局搜索search ConversationSearchModule:groupCountDownLatch ");
                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                            }
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        groupCountDownLatch.countDown();
                        if (groupCountDownLatch.getCount() == 0) {
                            countDownLatch.countDown();
                            if (countDownLatch.getCount() == 0){
                                Log.d(TAG, "全局搜索onFail: groupCountDownLatch");
                                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                            }
                        }
                    }
                });
            }
        }

        if (staffs.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0){
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            // Refresh member information first
            if (hasFileTransferRobotId){
                UserTask.getInstance().getRobotUserInfo(
                        FeatureConfigManager.getInstance().getFileTransferRobotId(), new SimpleResultCallback<UserBasicInfo>() {
                            @Override
                            public void onSuccessOnUiThread(UserBasicInfo info) {
                                String portraitUrl = info.getPortraitUrl();
                                ConversationSearchResultWrapper wrapper = staffs.get(FeatureConfigManager.getInstance().getFileTransferRobotId());
                                wrapper.name = info.getName();
                                wrapper.portraitUrl = portraitUrl;

                                countDownLatch.countDown();
                                if (countDownLatch.getCount() == 0){
                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode code) {
                                super.onFailOnUiThread(code);
                                countDownLatch.countDown();
                                if (countDownLatch.getCount() == 0){
                                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                                }
                            }
                        });
            }

            UserTask.getInstance().getStaffInfoList(new ArrayList<>(staffs.keySet()), new Callback<List<StaffInfo>>() {
                @Override
                public void onSuccess(List<StaffInfo> staffInfos) {
                    // Null lists, null entries and user ids with no wrapper are skipped so an
                    // unexpected lookup answer cannot throw inside the callback.
                    if (staffInfos != null && !staffInfos.isEmpty()){
                        for (StaffInfo staffInfo : staffInfos) {
                            if (staffInfo != null){
                                ConversationSearchResultWrapper wrapper = staffs.get(staffInfo.getUserId());
                                if (wrapper != null){
                                    wrapper.name = staffInfo.getName();
                                    wrapper.portraitUrl = staffInfo.getPortraitUrl();
                                }
                            }
                        }
                    }
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0){
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }

                @Override
                public void onFail(RceErrorCode code) {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0){
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }
            });
        }

        if (publicServers.isEmpty()) {
            countDownLatch.countDown();
            if (countDownLatch.getCount() == 0) {
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
            }
        } else {
            PublicServiceTask.getInstance().getPublicServiceInfoList(new ArrayList<>(publicServers.keySet()), new Callback<List<PublicServiceAppInfo>>() {
                @Override
                public void onSuccess(List<PublicServiceAppInfo> publicServiceAppInfo) {
                    // Same guards as the staff lookup above: only appInfo entries whose uid is a
                    // key of publicServers update a wrapper.
                    if (publicServiceAppInfo != null && !publicServiceAppInfo.isEmpty()){
                        for (PublicServiceAppInfo appInfo : publicServiceAppInfo) {
                            if (appInfo != null){
                                ConversationSearchResultWrapper wrapper = publicServers.get(appInfo.getUid());
                                if (wrapper != null){
                                    wrapper.name = appInfo.getName();
                                    wrapper.portraitUrl = appInfo.getIcon();
                                }
                            }
                        }
                    }
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }

                @Override
                public void onFail(RceErrorCode code) {
                    countDownLatch.countDown();
                    if (countDownLatch.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }
            });
        }

        if (countDownLatch.getCount() == 0) {
            searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
        }

        // Second pass: its own latch spans every row, cloud label included, and the label counts
        // down immediately since it has no conversation to search.
        int size = modelList.size();
        CountDownLatch countDownLatchRefresh = new CountDownLatch(size);
        for (ConversationSearchResultWrapper wrapper : modelList) {
            if (wrapper.isCloudLabel) {
                countDownLatchRefresh.countDown();
                if (countDownLatchRefresh.getCount() == 0) {
                    searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                }
                continue;
            }

            Conversation conversation = wrapper.conversation;
            ConversationType conversationType = conversation.getConversationType();
            String targetId = conversation.getTargetId();
            // Searched with the full single keyword in this one conversation, so the count
            // reflects messages of the listed kinds that IMLib finds here.
            IMLibApi.searchMessages(conversationType, targetId, searchKeyWord, 0, 0, new RongIMClient.ResultCallback<List<Message>>() {
                @Override
                public void onSuccess(List<Message> messages) {
                    countDownLatchRefresh.countDown();
                    // matchCount becomes the number of returned messages; a count of exactly 1
                    // switches the row to highlighted-snippet display, any other count to the
                    // chat-records text.
                    wrapper.matchCount = messages.size();
                    if (countDownLatchRefresh.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    // On error the row keeps its previous matchCount and still counts down, so one
                    // failed conversation cannot hold back the report.
                    SLog.e("Teams-Log", "ConversationSearchModule", e.msg);
                    countDownLatchRefresh.countDown();
                    if (countDownLatchRefresh.getCount() == 0) {
                        searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, modelList);
                    }
                }
            });
        }
    }

    /**
     * Applies the all-keywords result to a surviving wrapper. matchCount becomes the number of
     * distinct common UIds, messageList the common messages and searchStr the full query so
     * highlighting splits all parts. Only with exactly one match is the preview replaced by that
     * message's own content.
     */
    private void resultUpdateWrapper(ConversationSearchResultWrapper wrapper, String searchKeyWord, Set<String> intersection, List<Message> result) {
        wrapper.matchCount = intersection.size();
        wrapper.messageList = result;
        wrapper.searchStr = searchKeyWord;
        if (wrapper.matchCount == 1 && !result.isEmpty()){
            wrapper.setMatchStr(result.get(0).getContent());
        }
    }

    /**
     * Search for a single keyword
     */
    private void searchSingleKeywordByRongyun(String searchKeyWord, ConversationType[] conversationTypes, String[] objTypes) {
        // Single-keyword IMLib fallback: the whole keyword is passed unsplit and results go to
        // dealSearchSingleKeywordConversationsResult; errors report an empty result.
        IMLibApi.searchConversations(searchKeyWord, conversationTypes, objTypes, new RongIMClient.ResultCallback<List<SearchConversationResult>>() {
            @Override
            public void onSuccess(List<SearchConversationResult> conversations) {
                Log.d(TAG, "全局搜索searchSingleKeyword: " + GsonUtil.getInstance().objToJson(conversations));
                dealSearchSingleKeywordConversationsResult(conversations, searchKeyWord);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                SLog.e("Teams-Log", "searchConversations onError, code = ", e.toString());
                searchManager.onModuleSearchComplete(ConversationSearchModule.this, searchKeyWord, new ArrayList<>());
            }
        });
    }

    private void dealSearchSingleKeywordConversationsResultForFts(List<SearchConversationResult> conversations, String searchKeyWord){
        HashMap<String, ConversationSearchResultWrapper> groups = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> staffs = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> publicServers = new HashMap<>();
        for (SearchConversationResult conversation : conversations) {
            ConversationSearchResultWrapper resultWrapper = new ConversationSearchResultWrapper(searchKeyWord,
                    conversation.getConversation(), conversation.getMatchCount());
            if (conversation.getConversation().getConversationType() == ConversationType.GROUP) {
                groups.put(conversation.getConversation().getTargetId(), resultWrapper);
            } else if (conversation.getConversation().getConversationType() == ConversationType.PRIVATE) {
                staffs.put(conversation.getConversation().getTargetId(), resultWrapper);
            } else if (conversation.getConversation().getConversationType() == ConversationType.APP_PUBLIC_SERVICE) {
                publicServers.put(conversation.getConversation().getTargetId(), resultWrapper);
            }
            modelList.add(resultWrapper);
        }

        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            ConversationSearchResultWrapper cloudSearchModel =
                    new ConversationSearchResultWrapper(true);
            modelList.add(cloudSearchModel);
        }
        if (modelList.isEmpty()) {
            Log.d(TAG, "全局搜索search ConversationSearchModule:modelList为空 ");
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        }
        dealSearchDataForChat(searchKeyWord, staffs.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId()), groups, staffs, publicServers);
    }


    /**
     * Process the result obtained by a single keyword
     */
    private void dealSearchSingleKeywordConversationsResult(List<SearchConversationResult> conversations, String searchKeyWord) {
        // Drops results from a query that a newer search() has already replaced, as in the
        // full-text single-keyword path.
        if (!TextUtils.equals(searchKeyWord, this.searchKeyWord)) {
            return;
        }
        HashMap<String, ConversationSearchResultWrapper> groups = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> staffs = new HashMap<>();
        HashMap<String, ConversationSearchResultWrapper> publicServers = new HashMap<>();
        // Each result gets a wrapper whose preview comes from the latest message, and it is
        // indexed by target id for the lookups in dealSearchDataForChat.
        for (SearchConversationResult conversation : conversations) {
            ConversationSearchResultWrapper resultWrapper = new ConversationSearchResultWrapper(searchKeyWord,
                    conversation.getConversation(), conversation.getMatchCount());
            if (conversation.getConversation().getConversationType() == ConversationType.GROUP) {
                groups.put(conversation.getConversation().getTargetId(), resultWrapper);
            } else if (conversation.getConversation().getConversationType() == ConversationType.PRIVATE) {
                staffs.put(conversation.getConversation().getTargetId(), resultWrapper);
            } else if (conversation.getConversation().getConversationType() == ConversationType.APP_PUBLIC_SERVICE) {
                publicServers.put(conversation.getConversation().getTargetId(), resultWrapper);
            }
            modelList.add(resultWrapper);
        }

        if (UniformAuth.getInstance().hasPermission("g:cloud:search")) {
            ConversationSearchResultWrapper cloudSearchModel =
                new ConversationSearchResultWrapper(true);
            modelList.add(cloudSearchModel);
        }
        // The list is empty only when IMLib returned no conversations and the cloud-search
        // permission is absent; then the lookups are skipped and the empty list is reported.
        if (modelList.isEmpty()) {
            Log.d(TAG, "全局搜索search ConversationSearchModule:modelList为空 ");
            searchManager.onModuleSearchComplete(this, searchKeyWord, modelList);
            return;
        }
        dealSearchDataForChat(searchKeyWord, staffs.containsKey(FeatureConfigManager.getInstance().getFileTransferRobotId()), groups, staffs, publicServers);
    }

    @Override
    public String getCategoryName(Context context) {
        // Section title shown above this module's results on the global search screen.
        return context.getString(R.string.rce_search_conversation_category);
    }

    @Override
    public String getHint(Context context) {
        // Placeholder text for the search box when this module is searched on its own.
        return context.getString(R.string.rce_search_conversation_name);
    }

    @Override
    public int getItemViewType(ConversationSearchResultWrapper item, int position) {
        if (position == R.layout.rce_searchx_item_cloud) {
            return R.layout.rce_searchx_item_cloud;
        }
        return R.layout.rce_searchx_conversation_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View root, int viewType, @NonNull List payloads) {
        // viewType carries a layout id: the cloud label row gets a holder in non-global mode,
        // every other row a conversation holder in global mode.
        if (viewType == R.layout.rce_searchx_item_cloud) {
            return new CloudSearchItemViewHolder(root, false);
        }
        return new ConversationItemViewHolder(root, true);
    }

    /**
     * The cloud label row is not a real hit, so it is excluded from the count when it is the last
     * model, e.g. 5 models ending in the label give 4. isCloudSearchLable decides whether that
     * last model is the label.
     */
    @Override
    public int getTotalSearchResultCount(List models) {
        if (models == null || models.size() == 0) {
            return 0;
        }

        boolean isCloudSearchLabel = isCloudSearchLable(models.get(models.size() - 1));
        if (isCloudSearchLabel) {
            return models.size() - 1;
        }
        return models.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }

    /**
     * Unlike getTotalSearchResultCount, this counts the cloud label row too, since it still has to
     * be displayed.
     */
    @Override
    public int getItemCount(List models) {
        if (models == null || models.size() == 0) {
            return 0;
        }
        return models.size();
    }

    /**
     * Offset is only ever reset to 0; changeOffset leaves it as is, so results are not paged.
     */
    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    @Override
    public void changeOffset() {
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    /**
     * Cloud label rows and conversation rows are bound by their own holder types; any other holder
     * is cast to ConversationItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
        ConversationSearchResultWrapper resultItem,
        boolean hasMoreData) {
        if (holder instanceof CloudSearchItemViewHolder) {
            Log.d(TAG, "是不是onBindViewHolder: CloudSearchItemViewHolder");
            ((CloudSearchItemViewHolder) holder).update(resultItem);
        } else {
            ((ConversationItemViewHolder) holder).update(resultItem);
        }
    }

    /**
     * Handles a tap on a result row. The cloud label opens cloud message search. A row with one
     * match opens the conversation at that message. A row with several matches opens a sub-search
     * limited to that conversation.
     */
    @Override
    public void onItemClick(final Context context,
        BackStackManager stackManager,
        final ConversationSearchResultWrapper resultItem) {
        // Quick repeat taps are ignored so one tap cannot open two screens.
        if (KeyBoardUtil.isFastDoubleClick()) {
            return;
        }
        Log.d(TAG, "onItemClick: " + resultItem.searchStr + "  " + resultItem.matchCount);
        // Only the cloud label row has an empty searchStr; it opens cloud message search with an
        // empty target, empty title and type -1, meaning no single conversation is chosen.
        if (TextUtils.isEmpty(resultItem.searchStr)) {
            Bundle bundle = new Bundle();
            bundle.putString(CommonConstant.ConversationConst.TARGET_ID, "");
            bundle.putString(CommonConstant.ConversationConst.TITLE, "");
            bundle.putInt(CommonConstant.ConversationConst.CONVERSATION_TYPE, -1);
            RouteUtils.routeToCloudMessageSearchActivity(context, bundle);
            return;
        }
        // The click is reported for search analytics with the conversation id and the current
        // query.
        EsReportUtils.getInstance().reportSearchResultClick("record",
            resultItem.id, searchKeyWord);
        if (resultItem.matchCount == 1) {
            // The multi-keyword path already holds the matching message, so the conversation opens
            // at its sent time without another search.
            if (resultItem.messageList != null && !resultItem.messageList.isEmpty()) {
                Message message = resultItem.messageList.get(0);
                IMTask.IMKitApi.startConversation(context, message.getConversationType(),
                        message.getTargetId(), resultItem.name, message.getSentTime());
            } else {
                // Otherwise the single matching message is found again by searching this
                // conversation with the row's search text, and the conversation opens at the first
                // hit.
                IMLibApi.searchMessages(ConversationType.setValue(resultItem.type),
                        resultItem.id,
                        resultItem.searchStr,
                        0,
                        0,
                        new RongIMClient.ResultCallback<List<Message>>() {
                            @Override
                            public void onSuccess(List<Message> messages) {
                                // No hit means nothing is opened; errors are only logged.
                                if (messages.size() > 0) {
                                    Message message = messages.get(0);
                                    IMTask.IMKitApi.startConversation(context,
                                            message.getConversationType(),
                                            message.getTargetId(),
                                            resultItem.name, message.getSentTime());
                                }
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode e) {
                                SLog.e("Teams-Log", "ConversationSearchModule", e.msg);
                            }
                        });
            }
        } else {
            // Several matches open a message-level sub-search scoped to this conversation, using
            // the stored type value, target id and display name.
            Conversation.ConversationType type = Conversation.ConversationType.setValue(resultItem.type);
            SubSearchableModule<MessageSearchModule.MessageSearchResultWrapper> messageSearchModule =
                new ConversationMessageSearchModule(context, type, resultItem.conversation.getTargetId(),
                    resultItem.name);
            // The sub-module must be initialised with the search manager and context before
            // startSubSearch hands it the search text.
            messageSearchModule.onInit(searchManager, context);
            Log.d(TAG, "onItemClick: " + resultItem.searchStr);
            searchManager.startSubSearch(this, messageSearchModule, resultItem.searchStr);
        }
    }

    /**
     * Holder for the cloud label row; it only logs and defers all binding to the base holder.
     */
    private static class CloudSearchItemViewHolder extends
        BaseResultItemViewHolder<ConversationSearchResultWrapper> {

        public CloudSearchItemViewHolder(View root, boolean isGlobalMode) {
            super(root, isGlobalMode);
        }

        @Override
        public void update(ConversationSearchResultWrapper wrapper) {
            Log.d(TAG, "是不是update: CloudSearchItemViewHolder" + isLastItemWithModule());
            super.update(wrapper);
        }
    }

    /**
     * Holder for a conversation row: it sets the portrait, the group-type tag, the title and
     * either a highlighted snippet of the matched text or a count of matching chat records.
     */
    private static class ConversationItemViewHolder
        extends BaseResultItemViewHolder<ConversationSearchResultWrapper> {

        private TextView groupTypeTextView;

        public ConversationItemViewHolder(View root, boolean isGlobalMode) {
            super(root, isGlobalMode);
            groupTypeTextView = root.findViewById(R.id.iv_group_type);
        }

        @Override
        public void update(ConversationSearchResultWrapper wrapper) {
            super.update(wrapper);

            // The base holder binds first; rows without search text, such as the cloud label, stop
            // here and keep only what the base set.
            if(wrapper==null || TextUtils.isEmpty(wrapper.searchStr)) return;
            // set portrait
            setConversationPortraitUrl(wrapper.id, wrapper.name, wrapper.sex, wrapper.portraitUrl,
                    wrapper.type, portrait);
            GroupType groupType = wrapper.groupType;
            Conversation conversation = wrapper.conversation;
            // Only group conversations show a tag: department and company share the depart style,
            // all-member groups get their own, and anything else falls through.
            if (conversation != null && conversation.getConversationType() == Conversation.ConversationType.GROUP) {
                if (groupType != null && !groupType.equals(GroupType.CUSTOM)) {
                    groupTypeTextView.setVisibility(View.VISIBLE);
                    if (GroupType.DEPARTMENT.equals(groupType)) {
                        groupTypeTextView.setText(R.string.rce_group_tag_department);
                        groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                        groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_depart));
                    } else if (GroupType.COMPANY.equals(groupType)) {
                        groupTypeTextView.setText(R.string.rce_group_tag_company);
                        groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                        groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_depart));
                    } else if (GroupType.ALL.equals(groupType)) {
                        groupTypeTextView.setText(R.string.rce_group_tag_all);
                        groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                        groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_all));
                    }
                } else {
                    // Custom groups, and groups whose type is still unknown, get the self tag text
                    // and style, yet the view is hidden right after.
                    groupTypeTextView.setText(R.string.rce_group_tag_self);
                    groupTypeTextView.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                    groupTypeTextView.setTextColor(ContextCompat.getColor(groupTypeTextView.getContext(), R.color.color_tag_button_self));
                    groupTypeTextView.setVisibility(View.GONE);
                }
            } else {
                groupTypeTextView.setVisibility(View.GONE);
            }
            // set title
            title.setText(wrapper.name);


            // A snippet is shown only when exactly one message matched and both search and match
            // text are non-empty; otherwise the count text below is used.
            if (wrapper.matchCount == 1 && wrapper.searchStr != null &&
                    !wrapper.searchStr.isEmpty() && wrapper.matchStr != null &&
                    !wrapper.matchStr.isEmpty()){
                SLog.d("Teams-Log", "resultItem.matchStr :", wrapper.matchStr + " resultItem.searchStr:" + wrapper.searchStr);
                // The search text is split the same way as in search(), so each part is
                // highlighted on its own.
                String[] splitSearchWords = ChineseEnglishSplitUtils.splitText(wrapper.searchStr);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(wrapper.matchStr);
                boolean isContain = false;
                int trimStart = 0;
                for (String t: splitSearchWords){
                    if (!TextUtils.isEmpty(t)){
                        int length =t.length();
                        // Matching is case-insensitive and finds only the first occurrence of each
                        // part, e.g. "Report" in "please review the quarterly report" starts at 28
                        // and ends at 34.
                        int start = wrapper.matchStr.toLowerCase().indexOf(t.toLowerCase());
                        int end = start + length;
                        // Only a match lying inside the text is coloured; isContain records that
                        // at least one part was highlighted.
                        if (start >= 0 && end <=wrapper.matchStr.length() ){
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(detail.getContext(), R.color.qf_color_search_highlight)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            isContain = true;
                        }
                        String str = "";
                        String subStr = "";
                        // str runs from the start of the text to the end of the match and subStr
                        // from the match to the end; both stay empty when the part was not found.
                        if (start >= 0){
                            str = wrapper.matchStr.substring(0, end);
                            subStr = wrapper.matchStr.substring(start, wrapper.matchStr.length());
                        }
                        float size ;
                        int realWidth;
                        TextPaint paint = detail.getPaint();
                        size = paint.measureText(wrapper.matchStr);
                        Resources resource = MultiDexApp.getContext().
                                getResources();
                        // Width taken from the screen width for the snippet: the sum of six
                        // dimension resources, subtracted before comparing measured text widths.
                        realWidth = resource.getDimensionPixelSize(R.dimen.rce_dimen_size_36) +
                                resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14) +
                                resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14) +
                                resource.getDimensionPixelSize(R.dimen.rce_dimen_size_7) +
                                resource.getDimensionPixelSize(R.dimen.rce_dimen_size_14) +
                                resource.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
                        // If the whole text is too wide but the part from the match onward fits,
                        // the text is truncated at the start so the match stays visible at the
                        // end.
                        if (size > getScreenWidth() - realWidth && paint.measureText(subStr) <
                                getScreenWidth() - realWidth){
                            detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
                        } else if (paint.measureText(str.toString()) > getScreenWidth() - realWidth - paint.measureText("...")
                                && paint.measureText(subStr.toString()) > getScreenWidth() - realWidth - paint.measureText("...")){
                            int start1 = start;
                            // With the match starting after index 11, the 11 characters before it
                            // are kept. In the example, start 28 gives endMin 17, so characters 0
                            // to 16 are later replaced by "...", showing "... quarterly report".
                            if (start1 > 11){
                                int endMin = start1 - 11;
                                String beforeMatch = wrapper.matchStr.substring(endMin, start1);
                                CharSequence newStr = "..." + beforeMatch + subStr;
                                detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                                int start2 = newStr.toString().toLowerCase().indexOf(t);
                                // With several parts, trimStart keeps the smallest cut point, so
                                // no highlighted part is cut away by a later, larger cut.
                                trimStart = trimStart == 0 ? endMin : Math.min(trimStart, endMin);
                            } else{
                                ((StyledTextView) detail).setText(wrapper.matchStr + subStr);
                            }
                        } else {
                            detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        }
                    }
                }
                // The leading cut is made on the SpannableStringBuilder, which shifts the
                // highlight spans along with the text so they stay on the matched words.
                if (isContain){
                    if (trimStart > 0) {
                        spannableStringBuilder.replace(0, trimStart, "...");
                    }
                    ((StyledTextView) detail).setText(spannableStringBuilder);
                } else{
                    ((StyledTextView) detail).setText(wrapper.matchStr);
                }

            } else {
                // Rows with any other match count show the localized "chat records" text filled
                // with matchCount.
                detail.setText(MultiDexApp.getContext().getString(R.string.search_item_chat_records,
                        wrapper.matchCount));
            }
        }

        /**
         * Group conversations use the group portrait rules; every other type, private and public
         * service alike, uses the user portrait rules.
         */
        protected void setConversationPortraitUrl(String targetId, String title, int sex,
                                                  String portraitUri, int typeValue, final ImageView portraitImageView) {
            if (typeValue == Conversation.ConversationType.GROUP.getValue()) {
                setGroupPortraitUrl(targetId, portraitUri, portraitImageView);
            } else {
                setUserPortraitUrl(targetId, title, sex, portraitUri, portraitImageView);
            }
        }

        /**
         * Without a portrait URL an avatar is generated asynchronously from name, id and sex and
         * loaded as a circle on the UI thread; otherwise the URL is loaded directly.
         */
        protected void setUserPortraitUrl(String userId, String nickName, int sex, String portraitUri, final ImageView portraitImageView) {
            if (TextUtils.isEmpty(portraitUri)) {
                DefaultPortraitGenerate.generateDefaultAvatarAsync(nickName, userId, sex, new DefaultPortraitGenerate.PortraitResultCallback() {
                    @Override
                    public void onPortraitUriOnUiThread(String uri) {
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), uri, portraitImageView);
                    }
                });
            } else {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portraitImageView.getContext(), portraitUri, portraitImageView);
            }
        }

        /**
         * A missing URL falls back to the locally stored group portrait, and if that is missing
         * too, a portrait is generated and loaded when ready; the default group drawable is the
         * placeholder in both loads.
         */
        protected void setGroupPortraitUrl(String groupId, String portraitUrl, ImageView portraitImageView) {
            if (TextUtils.isEmpty(portraitUrl)) {
                portraitUrl = PortraitUtils.getGroupLocalPortrait(groupId);
            }

            if (TextUtils.isEmpty(portraitUrl)) {
                GroupTask.getInstance().generateAndRefreshGroupPortrait(groupId, new SimpleResultCallback<Uri>() {
                    @Override
                    public void onSuccessOnUiThread(Uri uri) {
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(), uri, R.drawable.comm_default_group_portrait, portraitImageView);
                    }
                });
            } else {
                RongConfigCenter.featureConfig().getKitImageEngine().loadCircleImage(portraitImageView.getContext(), portraitUrl, R.drawable.comm_default_group_portrait, portraitImageView);
            }
        }
        /**
         * Width in pixels of the display, from the application context's resources, used as the
         * budget for the snippet width checks.
         */
        protected int getScreenWidth() {
            Resources resource = MultiDexApp.getContext().getResources();
            DisplayMetrics dm = resource.getDisplayMetrics();
            return dm.widthPixels;
        }

    }
}
