/*
 * Runs a keyword search over the cloud-stored messages of one conversation through
 * ConversationTask, turns each returned message into a MessageSearchResultWrapper, and hands the
 * list to the shared CloudSearchManager, which gets an empty list when the request fails. The
 * setters fix the conversation, time range and paging before search is called, and changeOffset
 * and resetOffset move pageNum, which the next search sends. MessageItemViewHolder binds each row:
 * it parses the stored content JSON, loads or generates the sender portrait, formats the send
 * time, and highlights the keyword, trimming long text around it. Tapping a row opens
 * CloudSearchContextActivity with the conversation and the message's send time.
 */
package cn.rongcloud.searchx.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.common.StyledTextView;
import cn.rongcloud.searchx.viewHolder.BaseResultItemViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternaCloudSearchMessageInfo;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.utils.RceDateUtils;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudMessageSearchModule
        extends SimpleCloudSearchModule<CloudMessageSearchModule.MessageSearchResultWrapper> {
    /**
     * Tag used when the view holder logs a content JSON parse failure.
     */
    private static final String TAG = "CloudMessageSearchModule";
    private String conversationTitle;
    private Conversation.ConversationType conversationType;
    /**
     * Defaults to the empty string and is sent unchanged to the server and to the click intent if
     * it is never set.
     */
    private String targetId = "";
    /**
     * Both stay 0 unless set and are passed to the server request as they are.
     */
    private long startTime = 0, endTime = 0;
    private int pageSize = 1000;
    /**
     * One-based page number sent with each request; changeOffset raises it by one and resetOffset
     * puts it back to 1.
     */
    private int pageNum = 1;
    /**
     * Shared singleton that receives this module's results on success and failure alike.
     */
    CloudSearchManager searchManager = CloudSearchManager.getInstance();

    public CloudMessageSearchModule(){

    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    @Override
    public String getHint(Context context) {
        return context.getResources().getString(R.string.rce_cloud_search);
    }

    @Override
    public void search(final String keyword) {
        // Stored in the inherited field at once, so getSearchWord returns the latest keyword even
        // before the server answers.
        searchKeyWord = keyword;

        // Analytics id is the cached domain account and account name joined by an underscore.
        String id = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
        RadarUtils.getInstance().onEventVersion2("click_search_result", id, "cloud_message");
        // The request uses the current pageNum, pageSize and time range, with an empty list as the
        // last filter argument; both callbacks run on the UI thread.
        ConversationTask.getInstance().getMessagesCloudSearchFromServer(conversationType, targetId, keyword, pageNum, pageSize, startTime, endTime, new ArrayList<String>(), new SimpleResultCallback<List<InternaCloudSearchMessageInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<InternaCloudSearchMessageInfo> messages) {
                List<MessageSearchResultWrapper> results = new ArrayList<>();
                // Each returned message becomes exactly one wrapper, in the order the server sent
                // them.
                for (InternaCloudSearchMessageInfo m : messages) {
                    InternaCloudSearchMessageInfo.User user = m.getUser();
                    String userId = user.getId();
                    String userName = user.getName();
                    String userExtra = user.getExtra();
                    String userAvatar = user.getPortraitUrl();
                    UserType userType = UserType.valueOf(user.getUserType());

                    String msgContent = m.getContent();
                    String msgId = m.getMsgId();
                    long sendTime = m.getSendTime();
                    MessageSearchResultWrapper wrapper = new MessageSearchResultWrapper();
                    wrapper.sendTime = sendTime;
                    wrapper.keyword = keyword;
                    wrapper.senderName = userName;
                    wrapper.senderId = userId;
                    wrapper.messageContent = msgContent;
                    wrapper.senderPortrait = userAvatar;
                    // The sender's extra field is optional JSON. When it parses, optInt yields 0
                    // if "sex" is missing, while an empty or invalid extra leaves the default -1;
                    // the wrapper is added in every branch, so a bad extra never drops a result.
                    try {
                        if(!TextUtils.isEmpty(userExtra)) {
                            JSONObject jsonObject = new JSONObject(userExtra);
                            int sex = jsonObject.optInt("sex");
                            wrapper.senderSex = sex;
                            results.add(wrapper);
                        } else {
                            results.add(wrapper);
                        }
                    } catch (JSONException e) {
                        results.add(wrapper);
                    }

                }
                // Reports under the keyword captured by this call rather than the field, so a
                // later search cannot relabel this response.
                searchManager.onModuleSearchComplete(CloudMessageSearchModule.this, keyword, results);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                ToastUtil.showToast(errorCode.getMessage());
                searchManager.onModuleSearchComplete(CloudMessageSearchModule.this,
                        keyword,
                        Collections.<MessageSearchResultWrapper>emptyList());
            }
        });

    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.rce_search_conversation_category);
    }

    @Override
    public int getItemViewType(MessageSearchResultWrapper messageSearchResultWrapper, int pos) {
        return R.layout.rce_searchx_message_result_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType, List<MessageSearchResultWrapper> payloads) {
        // Every holder is built with the changed flag set to true.
        return new MessageItemViewHolder(view, true);
    }

    @Override
    public int getTotalSearchResultCount(List<MessageSearchResultWrapper> searchResult) {
        return searchResult.size();
    }

    @Override
    public String getSearchWord() {
        return searchKeyWord;
    }


    @Override
    public int getItemCount(List<MessageSearchResultWrapper> list) {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public void changeOffset() {
        pageNum++;
    }

    @Override
    public void resetOffset() {
        pageNum = 1;
    }

    @Override
    public int getPageOffset() {
        return pageOffset;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, MessageSearchResultWrapper wrapper, boolean changed) {
        ((MessageItemViewHolder) holder).update(wrapper);
    }

    @Override
    public void onItemClick(Context applicationContext, BackStackManager backStackManager, MessageSearchResultWrapper wrapper) {
        Intent intent = new Intent(applicationContext, CloudSearchContextActivity.class);
        intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType.getValue());
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
        intent.putExtra("targetTime", wrapper.sendTime);
        applicationContext.startActivity(intent);
    }

    /**
     * Uses the portrait, title and detail views set up by the base holder; detail is cast to
     * StyledTextView for highlighting.
     */
    private class MessageItemViewHolder extends BaseResultItemViewHolder<MessageSearchResultWrapper> {
        private TextView timeTextView;

        public MessageItemViewHolder(View view, boolean changed) {
            super(view, changed);
            // Besides showing the time, this view's context supplies the color, dimensions and
            // date formatting used in update.
            timeTextView = view.findViewById(R.id.rce_time);
        }

        @Override
        public void update(MessageSearchResultWrapper data) {
            super.update(data);
            String content = data.messageContent;
            try {
                // messageContent is expected to be JSON whose "content" field holds the display
                // text. If that text is empty or missing, the detail is cleared after the portrait,
                // title and time are set, and the method returns.
                JSONObject jsonObject = new JSONObject(content);
                // optString gives an empty string when "content" is missing, which leads to the
                // empty-detail branch below.
                String text = jsonObject.optString("content");

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(timeTextView.getContext(), R.color.qf_color_search_highlight));
                setUserPortraitUrl(data.senderId, data.senderName, data.senderSex, data.senderPortrait, portrait);
                title.setText(data.senderName);
                String dateTip = RceDateUtils.getConversationListFormatDate(data.sendTime, timeTextView.getContext());
                timeTextView.setText(dateTip);
                if (TextUtils.isEmpty(text)) {
                    detail.setText("");
                    return;
                }

                String lowerText = text.toLowerCase();
                // Matching ignores case. If the keyword is absent, offset is -1 and endIndex
                // becomes the keyword length minus one.
                int offset = lowerText.indexOf(data.keyword.toLowerCase());
                String prefix = "", suffix = "";
                int endIndex = offset + data.keyword.length();
                // Filled only when the match starts at index 1 or later. For "hello world" and
                // "wor", offset 6 gives prefix "hello wor" and suffix "world"; a match at index 0
                // leaves both empty, so their widths are 0.
                if (offset >= 1) {
                    prefix = text.substring(0, offset + data.keyword.length());
                    suffix = text.substring(offset, text.length());
                }

                TextPaint paint = detail.getPaint();
                float contentWidth = paint.measureText(text);

                // Six fixed dimensions are subtracted from the screen width; rawlimit is the pixel
                // room left for the detail text.
                Resources resources = timeTextView.getContext().getResources();
                int otherWidth = resources.getDimensionPixelSize(R.dimen.rce_dimen_size_36);
                otherWidth = otherWidth + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14);
                otherWidth = otherWidth + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14);
                otherWidth = otherWidth + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
                otherWidth = otherWidth + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_14);
                otherWidth = otherWidth + resources.getDimensionPixelSize(R.dimen.rce_dimen_size_7);
                float rawlimit = RongUtils.getScreenWidth() - otherWidth;
                if (contentWidth > rawlimit) {
                    float rawPrefixWidth = paint.measureText(prefix);
                    float rawSuffixWidth = paint.measureText(suffix);
                    // Reserves room for two ellipses, and keywordSuffixLimit adds a further 100 px
                    // margin: with rawlimit 600 and "..." at 30 px, limit is 540 and the threshold
                    // below is 440.
                    float limit = rawlimit - paint.measureText("...") * 2;
                    float keywordSuffixLimit = 100;
                    // When both sides are too wide, only the keyword with three characters on each
                    // side is shown between ellipses. The highlight starts at 6, three for "..."
                    // plus three context characters: offset 20 and a three-letter keyword give
                    // substring 17..26, highlighted 6..9.
                    if (rawPrefixWidth > limit - keywordSuffixLimit && rawSuffixWidth > limit - keywordSuffixLimit) {
                        int keywordSuffixPerLen = 3;
                        offset -= keywordSuffixPerLen;
                        endIndex += keywordSuffixPerLen;
                        StringBuilder sb = new StringBuilder();
                        sb.append("...");
                        sb.append(text.substring(offset, endIndex));
                        sb.append("...");
                        StyledTextView styledTextView = (StyledTextView) detail;
                        styledTextView.setTextAndStyle(sb.toString(), 6, 6 + data.keyword.length());
                        return;
                    }

                    // A narrow prefix means the keyword sits near the start, so the end is
                    // ellipsized to keep it in view.
                    if (paint.measureText(prefix) <= limit - keywordSuffixLimit) {
                        detail.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                        StyledTextView styledTextView = (StyledTextView) detail;
                        styledTextView.setTextAndStyle(text, offset, endIndex);
                    } else if (paint.measureText(suffix) <= limit - keywordSuffixLimit) {
                        detail.setEllipsize(TextUtils.TruncateAt.valueOf("START"));
                        StyledTextView styledTextView = (StyledTextView) detail;
                        styledTextView.setTextAndStyle(text, offset, endIndex);
                    } else {
                        StyledTextView styledTextView = (StyledTextView) detail;
                        styledTextView.setTextAndStyle(text, offset, endIndex);
                    }
                } else {
                    // The text fits the row, so it is set whole with the match highlighted.
                    StyledTextView styledTextView = (StyledTextView) detail;
                    styledTextView.setTextAndStyle(text, offset, endIndex);
                }
            } catch (JSONException e) {
                // Content that is not JSON is only logged; portrait, title, time and detail are
                // then left as they were for this row.
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }

        /**
         * An empty url makes a default avatar asynchronously from name, id and sex and loads the
         * resulting uri into the same view; otherwise the url is loaded directly as a circle.
         */
        protected void setUserPortraitUrl(String userId, String name, int sex, String url, ImageView userPortrait) {
            if (TextUtils.isEmpty(url)) {
                DefaultPortraitGenerate.generateDefaultAvatarAsync(name, userId, sex, new DefaultPortraitGenerate.PortraitResultCallback() {
                    @Override
                    public void onPortraitUriOnUiThread(String uri) {
                        RongConfigCenter.featureConfig().getKitImageEngine()
                                .loadCirclePortraitImage(userPortrait.getContext(), uri, userPortrait);
                    }
                });
                return;
            }
            RongConfigCenter.featureConfig().getKitImageEngine()
                    .loadCirclePortraitImage(userPortrait.getContext(), url, userPortrait);

        }

    }


    /**
     * Plain per-result holder; its package-private fields are written by search and read by the
     * row holder and onItemClick.
     */
    public static class MessageSearchResultWrapper {
        String keyword;
        long sendTime;
        String messageContent;
        String senderName;
        String senderId;
        /**
         * -1 marks that no sex value was read from the sender's extra.
         */
        int senderSex = -1;
        String senderPortrait;
    }
}
