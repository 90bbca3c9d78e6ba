/*
 * Renders chat messages that carry an open-graph link preview as a card, and opens the link on
 * tap. bindMessageContentViewHolder sets backgrounds and the copy button, then processText chooses
 * a layout: when the text is only the URL it fills the link-only card; otherwise it fills the card
 * plus the full text with link spans. The spannable then goes to dealAt, which collects mentioned
 * user IDs into the shared userIds field, styles each "@name" through requestUserInfoSetData and
 * "@all" through filterAll, and caches the result on the UiMessage. Link taps not taken by a
 * configured ConversationClickListener end in gotoWebView.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.web.CommonDealUrlUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.feature.mention.MentionedInfoBean;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.OgUrlParserUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.TextViewUtils;
import io.rong.imkit.widget.CustomClickableSpan;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.imkit.widget.UnreadImageSpan;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RceOGUrlParserItemProvider extends BaseMessageItemProvider<OGUrlParserContentMessage> {
    private static final String TAG = "RceOGUrlParserItemProvider";

    /**
     * Turns off the default bubble because bind sets its own background on both containers.
     */
    public RceOGUrlParserItemProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    private void processText(RecyclerViewHolder holder, RecyclerViewHolder parentRecyclerViewHolder, final int position, final OGUrlParserContentMessage data, UiMessage uiMessage) {
        Log.d(TAG, "processText22: RceOGUrlParserItemProvider");
        View containerWithOther = holder.getView(R.id.container_with_other);
        TextView tvOgTitleWithOther = holder.findViewById(R.id.tv_og_title_with_other);
        TextView tvOgContentWithOther = holder.findViewById(R.id.tv_og_content_with_other);
        ImageView ivOgImageUrlWithOther = holder.findViewById(R.id.iv_og_imageurl_with_other);
        TextView tvContentWithOther = holder.findViewById(R.id.tv_content_with_other);

        View containerNoOther = holder.getView(R.id.container_no_other);
        TextView tvOgTitle = holder.findViewById(R.id.tv_og_title);
        TextView tvOgUrl = holder.findViewById(R.id.tv_og_url);
        TextView tvOgContent = holder.findViewById(R.id.tv_og_content);
        ImageView ivHistoryOgImageUrl = holder.findViewById(R.id.iv_history_og_image_url);

        String ogUrl = data.getOgUrl();
        String content = data.getContent();
        Log.d(TAG, "processText:ogUrl: " + ogUrl + " content:" + content);
        List<String> url = OgUrlParserUtils.getUrl(content);
        String otherText = "";
        if (url.size() > 0) {
            ogUrl = url.get(0);
            otherText = content.replace(ogUrl, "");
        } else {
            otherText = content.replace(ogUrl, "");
        }
        Log.d(TAG, "processText:ogUrl: " + ogUrl + " otherText:" + otherText);
        Log.d(TAG, "processText:data.getOgTitle(): " + data.getOgTitle() + " data.getOgContent():" + data.getOgContent());
        // Link-only case: only the preview card is visible, and the text view of the other layout
        // stays hidden.
        if (TextUtils.isEmpty(otherText)) {
            containerNoOther.setVisibility(View.VISIBLE);
            containerWithOther.setVisibility(View.GONE);

            tvOgTitle.setText(data.getOgTitle());
            tvOgContent.setText(data.getOgContent());
            if (TextUtils.isEmpty(data.getOgImageUrl())) {
                Glide.with(holder.getContext()).load(R.drawable.rce_ic_og_url_default_icon).into(ivHistoryOgImageUrl);
            } else {
                Glide.with(holder.getContext()).load(data.getOgImageUrl()).into(ivHistoryOgImageUrl);
            }
            tvOgUrl.setText(ogUrl);

            // Taps are ignored while RceApp.isShownChecked is set. The full content is passed, so
            // onItemClick extracts the first URL again, and nothing opens if the text holds no
            // URL.
            tvOgUrl.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (RceApp.isShownChecked) {
                        return;
                    }
                    onItemClick(holder.getContext(), data.getContent());
                }
            });

            // Forwards the long-press to the parent's rc_content view so the message-level
            // long-press handling runs. It returns false (not consumed) when that view is absent.
            tvOgUrl.setOnLongClickListener(v -> {
                View rcContent = parentRecyclerViewHolder.getView(R.id.rc_content);
                if (rcContent != null) {
                    return rcContent.performLongClick();
                }
                return false;
            });
        } else {
            containerNoOther.setVisibility(View.GONE);
            containerWithOther.setVisibility(View.VISIBLE);

            tvOgTitleWithOther.setText(data.getOgTitle());
            tvOgContentWithOther.setText(data.getOgContent());
            if (TextUtils.isEmpty(data.getOgImageUrl())) {
                Glide.with(holder.getContext()).load(R.drawable.rce_ic_og_url_default_icon).into(ivOgImageUrlWithOther);
            } else {
                Glide.with(holder.getContext()).load(data.getOgImageUrl()).into(ivOgImageUrlWithOther);
            }

            // Mentions are styled twice: once in the finish callback, and once in the direct
            // dealAt call below. Whichever builder getUrlSpannable produces gets mention spans
            // before it is shown.
            SpannableStringBuilder spannableStringBuilder = TextViewUtils.getUrlSpannable(content, new TextViewUtils.RegularCallBack() {
                @Override
                public void finish(SpannableStringBuilder ssb) {
                    dealAt(holder,data, ssb, uiMessage);
                }
            }, 0);
            // Each link tap is first offered to the global ConversationClickListener. gotoWebView
            // runs only when no listener is set or the listener returns false. Empty links are
            // skipped, and the method returns true either way, so the tap counts as consumed.
            tvContentWithOther.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
                @Override
                public boolean onLinkClick(String link) {
                    if (link != null && !link.isEmpty()) {
                        ConversationClickListener listener =
                                RongConfigCenter.conversationConfig()
                                        .getConversationClickListener();
                        boolean result = false;
                        if (listener != null) {
                            result =
                                    listener.onMessageLinkClick(
                                            holder.getContext(), link, uiMessage.getMessage());
                        }
                        if (listener == null || !result) {
                            gotoWebView(holder.getContext(), link);
                        }
                    }
                    return true;
                }
            }));
            tvContentWithOther.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    onItemClick(holder.getContext(), data.getContent());
                }
            });
            // Same long-press forwarding as the link-only card, so both layouts share the message
            // menu.
            tvContentWithOther.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View rcContent = parentRecyclerViewHolder.getView(R.id.rc_content);
                    if (rcContent != null) {
                        return rcContent.performLongClick();
                    }
                    return false;
                }
            });
            dealAt(holder,data,spannableStringBuilder,uiMessage);
        }
    }

    /* *********************************************************************************************
     *                                    at相关
     ****************************************************************************************** */

    private List<String> userIds;
    /**
     * dealAt checks for this symbol before it does any mention work.
     */
    private final String CALL_TARGET_USER_SYMBOL = "@";

    /**
     * Synchronized because userIds is an instance field reused by every bind; it is cleared at the
     * start of each call. When extra holds JSON and the type is ALL, IDs come from the parsed
     * MentionedInfoBean, and malformed JSON yields none. When extra is empty, both ALL and PART
     * use the message's mentioned-ID list. A non-empty extra with PART collects no IDs. Without
     * "@" or a mention type, the builder is shown unchanged.
     */
    private synchronized void dealAt(RecyclerViewHolder holder,OGUrlParserContentMessage data, SpannableStringBuilder builder, UiMessage uiMessage) {
        TextView tvContentWithOther = holder.findViewById(R.id.tv_content_with_other);
        String content = data.getContent();
        MentionedInfo mentionedInfo = data.getMentionedInfo();
        if (content.contains(CALL_TARGET_USER_SYMBOL) && mentionedInfo != null && mentionedInfo.getType() != null) {
            String extra = data.getExtra();
            // An empty or null extra marks messages that carry no MentionedInfoBean JSON.
            boolean isOldData = extra == null || extra.isEmpty();
            if (userIds == null) {
                userIds = Collections.synchronizedList(new ArrayList<String>());
            } else {
                userIds.clear();
            }
            if (extra != null && !extra.isEmpty() && mentionedInfo.getType() == MentionedInfo.MentionedType.ALL) {
                Gson gson = new Gson();
                MentionedInfoBean mentionedInfoBean;
                try {
                    mentionedInfoBean = gson.fromJson(extra, MentionedInfoBean.class);
                } catch (JsonSyntaxException e) {
                    mentionedInfoBean = null;
                }
                if (mentionedInfoBean != null) {
                    List<String> mentionedIdAllList = mentionedInfoBean.getUserIdList();
                    if (mentionedIdAllList != null && mentionedIdAllList.size() > 0) {
                        userIds.addAll(mentionedIdAllList);
                    }
                }
            } else {
                if (isOldData && (mentionedInfo.getType() == MentionedInfo.MentionedType.ALL || mentionedInfo.getType() == MentionedInfo.MentionedType.PART)) {
                    if (mentionedInfo.getMentionedUserIdList() != null) {
                        userIds.addAll(mentionedInfo.getMentionedUserIdList());
                    }
                }
            }
            // Each ID styles its own "@name" occurrences and sets the text again. The final
            // setText below shows the combined result.
            if (userIds != null && !userIds.isEmpty()) {
                for (String userId : userIds) {// 处理@单独插入
                    requestUserInfoSetData(tvContentWithOther, builder, content, uiMessage, userId);
                }
            }
            // Runs whether or not any IDs were found, so "@all" text is colored even for PART
            // mentions.
            filterAll(builder, content);
            // Caching the spannable on the UiMessage keeps the styled text with the message model
            // as well as in the view.
            uiMessage.setContentSpannable(builder);
            tvContentWithOther.setText(builder);
        } else {
            uiMessage.setContentSpannable(builder);
            tvContentWithOther.setText(builder);
        }
    }

    private void requestUserInfoSetData(TextView textView, SpannableStringBuilder builder, String content, UiMessage uiMessage,
                                        String userId) {
        String name = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(userId, false).getName();

        String contentTarget = CALL_TARGET_USER_SYMBOL + name;
        if (content.contains(contentTarget) && !TextUtils.isEmpty(name)) {
            List<Integer> index = getChildIndexFromString(content, contentTarget);
            HashMap<String, Long> respondUserIdList = null;
            if (uiMessage.getReadReceiptInfo() != null) {
                respondUserIdList = uiMessage.getReadReceiptInfo().getRespondUserIdList();
            }
            // The member count comes from cached group info and stays 0 when the group is not
            // cached. That count decides whether read-receipt marks are shown.
            GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(uiMessage.getTargetId());
            int memberCount = 0;
            if (groupInfo != null) {
                memberCount = groupInfo.getMemberCnt();
            }
            //检查是否展示已读未读回执
            boolean showReadReceiptRequest =
                    RongConfigCenter.conversationConfig()
                            .isShowReadReceiptRequest(
                                    Conversation.ConversationType.GROUP,
                                    memberCount);
            // Example: content "hi @Ann ok" with target "@Ann" gives index [3] and endIndex 7.
            // Characters 3 to 6 get the color and the click span.
            for (Integer integer : index) {
                int endIndex = integer + contentTarget.length();
                //修改个人于群成员UI样式
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.color_0088FF)),
                        integer,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置点击事件
                builder.setSpan(new CustomClickableSpan(userId), integer, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The receipt mark goes only on sent messages. endIndex must be less than the
                // length because the span covers the character after the name, which is the space
                // at 7 in the example above. The mark shows as read when the user ID is a key in
                // the respondUserIdList.
                if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND && showReadReceiptRequest && endIndex < builder.length()) {
                    builder.setSpan(
                            new UnreadImageSpan(
                                    respondUserIdList != null
                                            ? respondUserIdList.containsKey(userId)
                                            : false,
                                    textView.getTextSize()),
                            endIndex,
                            endIndex + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // endIndex + 1 在已读未读span替换点占位，展示 UI 样式使其与文本水平居中
                }
            }
        }
        textView.setText(builder);
    }

    /**
     * 过滤@所有人
     *
     * @param builder
     * @param content
     */
    private void filterAll(SpannableStringBuilder builder, String content) {
        String name = "所有人";
        String contentAll = "@" + name;
        String contentALL = "@ALL";
        // The first literal takes priority: "@ALL" is colored only when the content has no "@所有人".
        if (content.contains(contentAll)) {
            List<Integer> index = getChildIndexFromString(content, contentAll);
            for (int i = 0; i < index.size(); i++) {
                Integer integer = index.get(i);
                // Because each index already marks a match, indexOf from it returns the same
                // value, so nowIndex equals integer.
                int nowIndex = content.indexOf(contentAll, integer);
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.color_0088FF)), nowIndex, nowIndex + contentAll.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (content.contains(contentALL)) {
            List<Integer> index = getChildIndexFromString(content, contentALL);
            for (int i = 0; i < index.size(); i++) {
                Integer integer = index.get(i);
                int nowIndex = content.indexOf(contentALL, integer);
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MultiDexApp.getContext(), R.color.color_0088FF)), nowIndex, nowIndex + contentALL.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private List<Integer> getChildIndexFromString(String content, String target) {
        int startIndex = 0;
        List<Integer> list = new ArrayList<>();
        while (content.indexOf(target, startIndex) != -1) {
            int i = content.indexOf(target, startIndex);
            list.add(i);
            startIndex = i + target.length();
        }
        return list;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_item_ogurl_parser_message;
    }

    /**
     * Backgrounds are set on both containers on every bind, whichever one processText later makes
     * visible. Padding is cleared on the link-only card.
     */
    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder,
                                                RecyclerViewHolder parentHolder,
                                                final OGUrlParserContentMessage content,
                                                UiMessage uiMessage,
                                                int position,
                                                List<UiMessage> list,
                                                IViewProviderListener<UiMessage> listener) {
        View containerWithOther = holder.findViewById(R.id.container_with_other);
        View containerNoOther = holder.findViewById(R.id.container_no_other);
        ImageView ivCopy = holder.findViewById(R.id.iv_copy);

        Log.d(TAG, "1122bindMessageContentViewHolder: RceOGUrlParserItemProvider");
        containerWithOther.setBackground(holder.getContext().getResources().getDrawable(R.drawable.bg_ffffff_12));
        containerNoOther.setBackground(holder.getContext().getResources().getDrawable(R.drawable.bg_ffffff_12));
        containerNoOther.setPadding(0, 0, 0, 0);

        // Copies the first URL found in the message text, not the stored og URL. It does nothing,
        // and shows no toast, when the text holds no URL.
        ivCopy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                List<String> urlList = OgUrlParserUtils.getUrl(content.getContent());
                if (urlList.size() > 0) {
                    String url = urlList.get(0);
                    ClipboardManager clipboardManager = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("UrlText", url);
                    clipboardManager.setPrimaryClip(clipData);
                    ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);
                }
            }
        });

        processText(holder, parentHolder, position, content, uiMessage);
    }

    /**
     * Opens the first URL in the text, then returns false, leaving the click unreported as
     * handled.
     */
    @Override
    protected boolean onItemClick(
            RecyclerViewHolder holder,
            OGUrlParserContentMessage content,
            UiMessage uiMessage,
            int position,
            List<UiMessage> list,
            IViewProviderListener<UiMessage> listener) {
        onItemClick(holder.getContext(), content.getContent());
        return false;
    }

    private void onItemClick(Context context, String content) {//处理点击事件
        List<String> url = OgUrlParserUtils.getUrl(content);
        if (url.size() > 0) {
            gotoWebView(context, url.get(0));
        }
    }


    /**
     * Accepts any OGUrlParserContentMessage whose urlType is not "shi_mo_doc". isMessageViewType
     * applies the same test to bare content.
     */
    @Override
    public boolean isItemViewType(UiMessage uiMessage) {//处理是不是本页面数据
        MessageContent content = uiMessage.getMessage().getContent();
        if (content instanceof OGUrlParserContentMessage) {
            OGUrlParserContentMessage ogUrlParserContentMessage = (OGUrlParserContentMessage) content;
            if (!TextUtils.equals(ogUrlParserContentMessage.getUrlType(), "shi_mo_doc")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        if (messageContent instanceof OGUrlParserContentMessage
                && !TextUtils.equals(((OGUrlParserContentMessage) messageContent).getUrlType(), "shi_mo_doc")) {
            return true;
        }
        return false;
    }

    /**
     * The conversation-list summary fills the title from the og title into the
     * rc_message_content_url_text string.
     */
    @Override
    public Spannable getSummarySpannable(Context context, OGUrlParserContentMessage content) {
        String content1 = context.getResources().getString(R.string.rc_message_content_url_text, content.getOgTitle());
        return new SpannableString(content1);
    }

    /**
     * Four routes. A URL that isMoxueyuanUrl accepts and that has a valid domain opens
     * RceWebBridgeActivity tagged "moxueyuan". Any other URL with a valid domain goes to
     * RouteUtils.routeToActionView. Any URL failing the domain check goes to
     * CommonDealUrlUtil.startActivity.
     */
    private void gotoWebView(Context context, String url) {
        if (OgUrlParserUtils.isMoxueyuanUrl(url)) {//墨学院跳H5
            if (CommonDealUrlUtil.isValidDomainFromUrl(url)) {
                RceWebBridgeActivity.startActivity(context, RceWebBridgeActivity.class, "moxueyuan", "", url, false, false);
            } else {// 跳到浏览器
                CommonDealUrlUtil.startActivity(context, url);
            }
        } else {//否则跳内置浏览器
            if (CommonDealUrlUtil.isValidDomainFromUrl(url)) {// 跳到应用内部页面
                RouteUtils.routeToActionView(context, url, "");
            } else {// 跳到浏览器
                CommonDealUrlUtil.startActivity(context, url);
            }

        }
    }
}
