/*
 * Renders Markdown chat messages in a RongCloud conversation list and serves as the rendering
 * library's callback target for formula caching and block toolbars. bindMessageContentViewHolder
 * drives each row in a fixed order. It records the context and opens the disk cache, sets bubble
 * alignment and status background, then renders the title and body. Last, it builds the action
 * buttons. The body is parsed into an imparse RootNode, either from a pre-parsed JSON string or at
 * run time, and turned into views by AndroidViewRenderer; if parsing yields nothing, MarkdownUtil
 * fills a plain TextView instead. Rows share one instance, so mContext, the disk cache and the
 * in-memory size map are shared by every bound row.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.preview.BitmapPreviewActivity;
import cn.rongcloud.utils.FilterStringUtils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.imparse.core.IMParseCore;
import com.imparse.models.ImageNode;
import com.imparse.models.ParseResult;
import com.imparse.models.RootNode;
import com.imparse.renderers.AndroidRenderContext;
import com.imparse.renderers.AndroidTheme;
import com.imparse.renderers.AndroidViewRenderer;
import com.jakewharton.disklrucache.DiskLruCache;
import com.brivario.teamslib.extension.markwon.MarkdownUtil;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.IMCenter;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.MarkDownContentMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.WorkNoticeMessageActionInfo;
import io.rong.imkit.utils.ExecutorHelper;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * One provider instance binds every Markdown row and is also handed to each render context as a
 * delegate, so its fields hold state shared across rows rather than per row.
 */
public class RceMarkDownItemProvider extends BaseMessageItemProvider<MarkDownContentMessage> implements AndroidRenderContext.FormulaSizeCacheDelegate, AndroidRenderContext.ToolbarActionDelegate {
    private final static String TAG = "MarkDownItemProvider";
    /**
     * Reassigned on every bind, so it holds the context of the most recently bound row; the
     * toolbar callbacks return early while it is still null.
     */
    private Context mContext;
    /**
     * A link containing this text anywhere is routed together with the message UID instead of an
     * empty one.
     */
    private final static String APP_REQUEST = "app-request";
    /**
     * Together with LINK, used by isAppLinkLink to decide that a link must not get the _mUid
     * parameter appended.
     */
    private final static String APP_LINK = "applink";
    private final static String LINK = "link";

    // 消息布局优化
    private static final int PRIVATE_CHAT_WIDTH_OFFSET_DP = 48;
    /**
     * Padding in dp applied on all four sides of the fallback TextView for received messages; sent
     * messages get zero.
     */
    private static final int CONTENT_PADDING_DP = 10;

    /**
     * Counted in Java chars: a 25-char body with no title is cut to its first 20 chars before
     * conversion to a Spannable.
     */
    private static final int SUMMARY_MAX_LENGTH = 20;

    //公式尺寸缓存
    private final ConcurrentHashMap<String, PointF> sizeCache = new ConcurrentHashMap<>();

    // ===== 公式图片磁盘缓存 =====
    private DiskLruCache diskLruCache;
    private static final String CACHE_DIR_NAME = "formula_cache";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; DiskLruCache evicts least recently used entries once
     * this total is exceeded.
     */
    private static final int MAX_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    /**
     * Read receipts are shown and the kit's own bubble is turned off, because this provider draws
     * its own bubble on lly_content.
     */
    public RceMarkDownItemProvider() {
        this.mConfig.showReadState = true;
        this.mConfig.showContentBubble = false;
        // 禁止 adapter 级别居中，内部自行处理对齐
        this.mConfig.centerInHorizontal = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        // The same layout serves sent and received messages; direction differences are applied in
        // code during each bind.
        return R.layout.rce_item_markdown_base_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder baseViewHolder, MarkDownContentMessage message, UiMessage model, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // mContext and the disk cache must be ready before processText, because rendering may call
        // getFormulaImage, saveFormulaImage and the toolbar callbacks on this object.
        mContext = holder.itemView.getContext();
        initDiskLruCache(mContext);
        boolean isSender = isSender(model);
        setupLayout(holder, baseViewHolder, model);
        // Must run after setupLayout: setupLayout sets the plain bubble and this call replaces it
        // with a status-coloured background for received messages.
        setMessagePriority(holder, message, isSender);
        // The UiMessage JSON goes in as the pre-parsed AST candidate; when it is empty, parsing
        // falls back to the raw Markdown text.
        processText(holder, baseViewHolder, model.getAsJson(), message, isSender, model.getConversationType());
        // The action list comes straight from the message and is filtered in place inside
        // setActionButton.
        setActionButton(holder, message.getInvokeAction(), model, message);
    }

    @Override
    protected boolean isMessageViewType(MessageContent content) {
        // Only MarkDownContentMessage instances are bound by this provider.
        return content instanceof MarkDownContentMessage;
    }
    /**
     * 自定义会话列表中最后一条消息内容展示
     */
    @Override
    public Spannable getSummarySpannable(Context context, MarkDownContentMessage markDownContentMessage) {
        // 优先使用 title
        if (!TextUtils.isEmpty(markDownContentMessage.getTitle())) {
            return new SpannableString(markDownContentMessage.getTitle());
        }

        // 若 title 为空，用正文 Markdown（截取前 20 字符）
        String content = markDownContentMessage.getText();
        // A null or empty body skips truncation and is handed to markdownToSpannable unchanged.
        if (!TextUtils.isEmpty(content) && content.length() > SUMMARY_MAX_LENGTH) {
            content = content.substring(0, SUMMARY_MAX_LENGTH);
        }

        return MarkdownUtil.markdownToSpannable(context, content);
    }
    /**
     * 配置布局
     */
    private void setupLayout(RecyclerViewHolder holder, RecyclerViewHolder holderBase, UiMessage model) {
        // rc_layout and rc_content are RongKit ids looked up on the base holder, while the bubble
        // views below come from the content holder.
        LinearLayout rcLayout = (LinearLayout)holderBase.findViewById(io.rong.imkit.R.id.rc_layout);
        FrameLayout rcContent = (FrameLayout)holderBase.findViewById(io.rong.imkit.R.id.rc_content);
        boolean isSender = isSender(model);

        // Only received messages stretch rc_content. Width 0 with weight 1 makes it take the
        // remaining row width, while sent messages wrap their content.
        if (rcContent != null && rcContent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)rcContent.getLayoutParams();
            contentParams.width = isSender ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            contentParams.weight = isSender ? 0F : 1.0F;
            rcContent.setLayoutParams(contentParams);
        }

        // New FrameLayout params are created on every bind, so margins or gravity left on a
        // recycled row's lly_content are discarded.
        LinearLayout llyContent = (LinearLayout)holder.findViewById(R.id.lly_content);
        boolean isPrivateChat = model.getConversationType() == Conversation.ConversationType.PRIVATE;
        // The flag is mConfig.showPortrait as it stands, so the first branch below runs in private
        // chats when that config value is true.
        boolean isPortraitInvisible = this.isPortraitInvisible();
        // A sent bubble wraps its content, and a received one spans the available width.
        int contentWidth = isSender ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
        llyContent.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
        Log.d(TAG, "setupLayout: isPrivateChat:" + isPrivateChat +"  isPortraitInvisible:"  +isPortraitInvisible+"  mConfig.centerInHorizontal:"+mConfig.centerInHorizontal);
        // With centerInHorizontal left false as the constructor sets it, every branch gives END
        // for sent and START for received messages.
        if (isPrivateChat && isPortraitInvisible) {
            if (this.mConfig.centerInHorizontal) {
                rcLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                rcLayout.setGravity(isSender ? GravityCompat.END : GravityCompat.START);
            }
        } else {
            rcLayout.setGravity(isSender ? GravityCompat.END : GravityCompat.START);
        }
        Log.d(TAG, "MD消息" + "setupLayout: ");
        // Plain bubble by direction; for received messages setMessagePriority overwrites this
        // right after.
        llyContent.setBackgroundResource(isSender ? R.drawable.comm_ic_bubble_right : R.drawable.comm_ic_bubble_left);
    }


    /**
     * 消息优先级
     */
    private void setMessagePriority(RecyclerViewHolder holder, MarkDownContentMessage markDownContentMessage, boolean isSender) {
        TextView tvTitle = (TextView)holder.findViewById(R.id.tv_title);
        LinearLayout llyContent = (LinearLayout)holder.findViewById(R.id.lly_content);
        FrameLayout markdownContainer = (FrameLayout)holder.findViewById(R.id.markdown_container);
        // A raw status int compared with the StatusType values; anything outside 1 to 4 gets the
        // default background.
        int markDownContentMessageStatus = markDownContentMessage.getStatusType();
        if (tvTitle != null) {
            tvTitle.setVisibility(View.VISIBLE);
            // The title row is collapsed when the title is empty so no blank line shows above the
            // body.
            if (TextUtils.isEmpty(markDownContentMessage.getTitle())) {
                tvTitle.setVisibility(View.GONE);
            }
        }

        Log.d(TAG, "MD消息" + " setMessagePriority: " + markDownContentMessageStatus);
        if (isSender) {
            llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_right);
            // Sent messages keep the plain right bubble and no inner padding, so the rendered
            // content sits flush inside it.
            markdownContainer.setPadding(0, 0, 0, 0);
        } else {
            // 非自己渲染消息状态背景
            int padding = ScreenUtil.dip2px(markdownContainer.getContext(), 9);
            markdownContainer.setPadding(padding, padding, padding, padding);
            if (markDownContentMessageStatus == StatusType.URGENT.getValue()) {
                llyContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_urgent_new_12);
            } else if (markDownContentMessageStatus == StatusType.WARN.getValue()) {
                llyContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_warn_new_12);
            } else if (markDownContentMessageStatus == StatusType.INFO.getValue()) {
                llyContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_info_new_12);
            } else if (markDownContentMessageStatus == StatusType.DEBUG.getValue()) {
                llyContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_debug_new_12);
            } else {
                llyContent.setBackgroundResource(R.drawable.qf_bg_worknotice_status_default_new_12);
            }
        }
    }

    /**
     * Status codes 0 to 4 paired with a background and a text colour resource; the bind code
     * compares statuses through getValue only.
     */
    private enum StatusType {
        DEFAULT(0, R.drawable.qf_bg_worknotice_status_default,R.color.qf_color_worknotice_status_default_text),
        URGENT(1, R.drawable.qf_bg_worknotice_status_urgent, R.color.qf_color_worknotice_status_urgent_text),
        WARN(2, R.drawable.qf_bg_worknotice_status_warn, R.color.qf_color_worknotice_status_warn_text),
        INFO(3, R.drawable.qf_bg_worknotice_status_info, R.color.qf_color_worknotice_status_info_text),
        DEBUG(4, R.drawable.qf_bg_worknotice_status_debug, R.color.qf_color_worknotice_status_debug_text);

        private final int value;
        private final int backgroundRes;
        private final int textColorRes;

        StatusType(int value, int backgroundRes,int textColorRes) {
            this.value = value;
            this.backgroundRes = backgroundRes;
            this.textColorRes = textColorRes;
        }

        /**
         * Linear scan over the five constants; a code with no match, for example 7, yields
         * DEFAULT.
         */
        public static StatusType fromValue(int value) {
            for (StatusType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return DEFAULT;
        }

        public int getValue() {
            return value;
        }

        public int getBackgroundRes() {
            return backgroundRes;
        }
        public int getTextColorRes() {
            return textColorRes;
        }
    }


    /**
     * Buttons are rebuilt from scratch on each bind because a recycled holder still carries the
     * previous message's buttons in lly_action.
     */
    private void setActionButton(RecyclerViewHolder holderBase, List<WorkNoticeMessageActionInfo> workNoticeActionInfoList, UiMessage data, MarkDownContentMessage markDownContentMessage) {
        LinearLayout llyAction = (LinearLayout)holderBase.findViewById(R.id.lly_action);
        llyAction.removeAllViews();
        Log.d(TAG, "markdown消息" + "setActionButton: " + GsonUtil.getInstance().objToJson(workNoticeActionInfoList));
        if (workNoticeActionInfoList != null && !workNoticeActionInfoList.isEmpty()) {
            llyAction.setVisibility(View.VISIBLE);
            // removeIf changes the list object that was passed in, so entries with an empty link
            // are dropped from that list itself before counting.
            workNoticeActionInfoList.removeIf((actionInfo) -> {
                return TextUtils.isEmpty(actionInfo.getLink());
            });
            int size = workNoticeActionInfoList.size();
            Log.d(TAG, "markdown消息" + "setActionButton222: " + GsonUtil.getInstance().objToJson(workNoticeActionInfoList));
            // Every entry lacked a link, so the area is hidden even though the original list was
            // non-empty.
            if (size == 0) {
                llyAction.setVisibility(View.GONE);
            } else {
                int markDownContentMessageStatus = markDownContentMessage.getStatusType();
                // Every button row is 44dp high and fills the width; the weight and orientation
                // chosen next depend on how many buttons remain.
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RongUtils.dip2px(44.0F));
                // One button keeps weight 1. Two sit side by side with equal weight. Three or more
                // stack vertically.
                if (size == 1) {
                    actionParams.weight = 1.0F;
                } else if (size == 2) {
                    actionParams.weight = 1.0F;
                    llyAction.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    llyAction.setOrientation(LinearLayout.VERTICAL);
                }

                if (workNoticeActionInfoList != null && !workNoticeActionInfoList.isEmpty()) {
                    for (int i = 0; i < size; i++) {
                        // A fresh copy per button so the margins set for one button do not leak
                        // into the next.
                        LinearLayout.LayoutParams itemActionParams = new LinearLayout.LayoutParams(actionParams);
                        WorkNoticeMessageActionInfo messageActionInfo = (WorkNoticeMessageActionInfo) workNoticeActionInfoList.get(i);
                        // Example: with three buttons, the second and third get a 12dp top margin,
                        // and the first gets none.
                        if (i > 0) {
                            if (size > 2) {
                                itemActionParams.topMargin = DensityUtils.dp2px(12.0F);
                            }
                        }

                        // With two buttons only the first gets a 10dp right margin, which forms
                        // the gap between them.
                        if (size == 2) {
                            if (i == 0) {
                                itemActionParams.rightMargin = DensityUtils.dp2px(10.0F);
                            } else {
                                itemActionParams.rightMargin = DensityUtils.dp2px(0.0F);
                            }
                        }

                        TextView tvAction = new TextView(holderBase.getContext());
                        tvAction.setGravity(Gravity.CENTER);
                        tvAction.setBackgroundResource(R.color.color_transparent);
                        tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.rce_change_text_blue));
                        // Button colours follow the same status codes as the bubble background;
                        // DEBUG and unknown codes share the default style.
                        if (markDownContentMessageStatus == StatusType.URGENT.getValue()) {
                            tvAction.setBackgroundResource(R.drawable.qf_bg_action_button_worknotice_status_urgent);
                            tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.color_FF383C));
                        } else if (markDownContentMessageStatus == StatusType.WARN.getValue()) {
                            tvAction.setBackgroundResource(R.drawable.qf_bg_action_button_worknotice_status_warn);
                            tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.qf_color_comm_FF8D1A));
                        } else if (markDownContentMessageStatus == StatusType.INFO.getValue()) {
                            tvAction.setBackgroundResource(R.drawable.qf_bg_action_button_worknotice_status_info);
                            tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.qf_color_comm_43CF7C));
                        } else if (markDownContentMessageStatus == StatusType.DEBUG.getValue()) {
                            tvAction.setBackgroundResource(R.drawable.qf_bg_action_button_worknotice_status_default);
                            tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.color_0088FF));
                        } else {
                            tvAction.setBackgroundResource(R.drawable.qf_bg_action_button_worknotice_status_default);
                            tvAction.setTextColor(holderBase.getContext().getResources().getColor(R.color.color_0088FF));
                        }

                        tvAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                        tvAction.setHeight(RongUtils.dip2px(44.0F));
                        tvAction.setText(messageActionInfo.getName());
                        // Captured as effectively final locals so the click listener uses this
                        // item's values even after the loop moves on.
                        boolean isSplice = messageActionInfo.isSplice();
                        String actionLink = messageActionInfo.getLink();
                        String linkSendContent = messageActionInfo.getLinkSendContent();
                        tvAction.setOnClickListener(new NoDoubleClickListener() {
                            public void onNoDoubleClick(View v) {
                                if (!TextUtils.isEmpty(actionLink)) {
                                    // A link that contains app-request is routed together with the
                                    // message UID; every other link gets an empty UID.
                                    if (actionLink.contains(RceMarkDownItemProvider.APP_REQUEST)) {
                                        RouteUtils.routeToActionView(v.getContext(), actionLink, ((UiMessage)data).getUId());
                                    } else {
                                        SLog.d("Teams-Log", TAG, "Action Link==isSplice==" + isSplice);
                                        String linkLast = actionLink;
                                        // Splicing happens only when the action asks for it and
                                        // the link is not an app link. Example: a link whose query
                                        // is a=1, with UID U1, becomes a=1&_mUid=U1.
                                        if (isSplice && !RceMarkDownItemProvider.this.isAppLinkLink(actionLink)) {
                                            linkLast = RceMarkDownItemProvider.this.appendParamsToUrl(actionLink, data, markDownContentMessage);
                                            SLog.d("Teams-Log", TAG, "Action Link拼接之后的====" + linkLast);
                                            RouteUtils.routeToActionView(v.getContext(), linkLast, "");
                                        } else {
                                            RouteUtils.routeToActionView(v.getContext(), linkLast, "");
                                        }
                                    }

                                    // Runs for every non-empty link, whichever routing branch was
                                    // taken.
                                    RceMarkDownItemProvider.this.reportBuryingPointQuickEntrance(actionLink);
                                }

                                // Independent of the link: one click can both open a link and send
                                // a new Markdown message whose text is linkSendContent into the
                                // same conversation.
                                if (!TextUtils.isEmpty(linkSendContent)) {
                                    MarkDownContentMessage linkSendContentWorkNoticeMessage = MarkDownContentMessage.obtain("", linkSendContent, 4, "", null, null);
                                    Message message = Message.obtain(((UiMessage)data).getTargetId(), ((UiMessage)data).getConversationType(), linkSendContentWorkNoticeMessage);
                                    // All callbacks are null, so this click sees no result or
                                    // failure of the send.
                                    IMCenter.getInstance().sendMessage(message, null, null, null);
                                }

                            }
                        });
                        // Each button is added with its own copied params so per-index margins
                        // apply.
                        llyAction.addView(tvAction, itemActionParams);
                    }

                }
            }
        } else {
            // Reached when the action list is null or empty.
            llyAction.setVisibility(View.GONE);
        }
    }

    /**
     * parseJSON is whatever UiMessage.getAsJson returned; a non-empty value is treated as a
     * pre-parsed AST before contentStr is considered.
     */
    private void processText(RecyclerViewHolder holder,RecyclerViewHolder holderBase, String parseJSON, MarkDownContentMessage model, boolean isSender, Conversation.ConversationType conversationType) {
        //1.设置标题
        TextView tvTitle = (TextView)holder.findViewById(R.id.tv_title);
        //2.设置正文markdown
        TextView tvContent = (TextView)holder.findViewById(R.id.tv_text);
        FrameLayout markdownContainer = (FrameLayout)holder.findViewById(R.id.markdown_container);
        
        // The title text is set even when setMessagePriority has hidden the view, so a recycled
        // row never shows a stale title.
        tvTitle.setText(model.getTitle());
        String contentStr = model.getText();
        Log.d(TAG, "processText - title: " + model.getTitle() + ", isSender: " + isSender + ", contentStr: " + contentStr);
        
        // 发送方消息去除padding，非发送方保持原有padding
        int padding = 0;
        if (!isSender) {
            padding = ScreenUtil.dip2px(markdownContainer.getContext(), CONTENT_PADDING_DP);
        }
        tvContent.setPadding(padding, padding, padding, padding);
        
        // Empty body: both body views are hidden and rendering stops, but the title and action
        // buttons set elsewhere still show.
        if (TextUtils.isEmpty(contentStr)) {
            markdownContainer.setVisibility(View.GONE);
            tvContent.setVisibility(View.GONE);
            return;
        }

        setContent(holder,holderBase, markdownContainer, tvContent, parseJSON,contentStr,conversationType);
    }
    /**
     * 设置正文markdown 内容 
     */
    private void setContent(RecyclerViewHolder holder, RecyclerViewHolder baseViewHolder, FrameLayout markdownContainer, TextView tvContent, String parseJSON, String contentStr,Conversation.ConversationType conversationType) {
        // The rendered-view path shows the container and hides the TextView; renderFallback
        // reverses both if parsing fails.
        markdownContainer.setVisibility(View.VISIBLE);
        tvContent.setVisibility(View.GONE);
        // 清空之前的视图
        markdownContainer.removeAllViews();

        // 使用 imparse 渲染 Markdown
        renderMarkdown(holder,baseViewHolder, markdownContainer, tvContent, parseJSON,contentStr,conversationType);
    }
    
    /**
     * 设置 markdownContainer 的长按监听器
     */
    private void setupLongClickListener(FrameLayout markdownContainer, RecyclerViewHolder baseViewHolder, RecyclerViewHolder holder) {
        // Forwards a long press to rc_content so RongKit's message menu opens, caching the result
        // through cacheMarkDownLongClick; without rc_content the item view's own long click is
        // triggered.
        markdownContainer.setOnLongClickListener(v -> {
            // 触发 RongKit 的消息长按事件
            View rcContent = holder.getView(R.id.rc_content);
            if (rcContent != null) {
                boolean result = rcContent.performLongClick();
                CommonCacheUtil.getInstance().cacheMarkDownLongClick(result);
                return result;
            }
            // 如果找不到 rc_content，触发 baseViewHolder 本身
            return baseViewHolder.itemView.performLongClick();
        });
    }
    
    /**
     * 使用 imparse 解析和渲染 Markdown 内容。
     * 解析成功后使用 AndroidViewRenderer，失败则降级到 MarkdownUtil。
     */
    private void renderMarkdown(RecyclerViewHolder holder, RecyclerViewHolder holderBase, FrameLayout markdownContainer, TextView tvContent, String parseJSON, String contentStr, Conversation.ConversationType conversationType) {
        // Null means neither input yielded a tree, including any parse exception.
        RootNode rootNode = parseRootNode(parseJSON, contentStr);

        if (rootNode != null) {
            // 解析成功，使用 AndroidViewRenderer 渲染
            renderWithParser(holder,holderBase, markdownContainer, rootNode,conversationType);
        } else {
            // 降级方案：使用 MarkdownUtil
            renderFallback(markdownContainer, tvContent, contentStr);
        }
    }
    /**
     * Pre-parsed JSON wins when present; a malformed one throws inside the try, so the method
     * returns null without attempting contentStr, and the caller renders with MarkdownUtil.
     */
    private RootNode parseRootNode(String parseJSON, String contentStr) {
        try {
            Log.d(TAG, "parseRootNode:parseJSON: " + parseJSON);
            Log.d(TAG, "parseRootNode:contentStr: " + contentStr);
            
            if (!TextUtils.isEmpty(parseJSON)) {
                // 优先解析预解析的 JSON
                JSONObject json = new JSONObject(parseJSON);
                return RootNode.Companion.fromJSON(json);
            } else if (!TextUtils.isEmpty(contentStr)) {
                // 运行时解析
                ParseResult result = IMParseCore.INSTANCE.parseMarkdownToResult(contentStr);
                // Both a success flag and a non-null AST string are required; otherwise the method
                // falls through to null.
                if (result.getSuccess() && result.getAstJSON() != null) {
                    JSONObject json = new JSONObject(result.getAstJSON());
                    return RootNode.Companion.fromJSON(json);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse markdown", e);
        }
        return null;
    }
    
    /**
     * 使用 AndroidViewRenderer 渲染 RootNode
     */
    private void renderWithParser(RecyclerViewHolder holder, RecyclerViewHolder holderBase, FrameLayout markdownContainer, RootNode rootNode, Conversation.ConversationType conversationType) {
        // 创建渲染上下文
        AndroidRenderContext context = createRenderContext(holder, markdownContainer, conversationType);
        
        // 使用 AndroidViewRenderer 渲染
        AndroidViewRenderer renderer = new AndroidViewRenderer();
        // A new renderer per bind; the view it returns is built fresh for this message.
        View rootView = renderer.render(rootNode, context);
        
        // 添加到 container
        markdownContainer.removeAllViews();
        // The container was already cleared in setContent; clearing again guarantees the rendered
        // root is the only child.
        markdownContainer.addView(rootView);
        // Attached after adding the tree so the recursive walk reaches every rendered view.
        attachWorkNoticeLongPress(markdownContainer, holderBase);
    }

    /**
     * Gives each view in the rendered tree the same long-press listener, replacing any long-click
     * listener the renderer had set and making each view long-clickable; recursion depth equals
     * the tree depth.
     */
    private static void attachWorkNoticeLongPress(View root, RecyclerViewHolder baseViewHolder) {
        // 将长按事件转发给 rc_content
        root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Uses the base holder's rc_content; returning false when it is absent leaves the
                // long press unconsumed.
                View rcContent = baseViewHolder.getView(R.id.rc_content);
                if (rcContent != null) {
                  return rcContent.performLongClick();
                }
                return false;
            }
        });

        // 递归处理所有子 View
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachWorkNoticeLongPress(group.getChildAt(i), baseViewHolder);
            }
        }
    }
    
    /**
     * 创建渲染上下文
     */
    private AndroidRenderContext createRenderContext(RecyclerViewHolder holder, FrameLayout markdownContainer, Conversation.ConversationType conversationType) {
        AndroidTheme.Companion companion = AndroidTheme.Companion;
        
        // 创建主题
        AndroidTheme theme = companion.getDefault();
        theme.setToolbarButtonSize(24);
        theme.setToolbarSwitcherButtonWidth(40);
        theme.setToolbarButtonSpacing(4);
        
        // 创建图片加载器
        AndroidRenderContext.ImageLoader imageLoader = createImageLoader(holder);
        
        // 宽度提供者
        Function0<Integer> widthProvider = createWidthProvider(markdownContainer);
        
        // 创建上下文
        AndroidRenderContext renderContext = new AndroidRenderContext(
            markdownContainer.getContext(),
            theme,
            0,
            url -> {
                // link 点击回调
                handleLinkTap(holder, url);
                // Kotlin Function1 lambdas must return Unit; link taps are routed through
                // handleLinkTap.
                return Unit.INSTANCE;
            },
            image -> {
                // image 点击回调
                handleImageClick(holder, image, conversationType);
                // Image taps open the single-picture preview for this conversation type.
                return Unit.INSTANCE;
            },
            null,
            null,
            null,
            null,
            imageLoader,
            null,
            this,
            null,
            widthProvider
        );
        
        // Arguments are positional: the provider itself fills one delegate slot because it
        // implements both the formula cache and toolbar delegate interfaces, and the width
        // provider lets the renderer size content to the container.
        return renderContext;
    }

    /**
     * Wraps the tapped image URL in an ImageMessage inside a bare Message carrying only content
     * and conversation type, which is all the preview route is given here.
     */
    private void handleImageClick(RecyclerViewHolder holder, ImageNode image, Conversation.ConversationType conversationType) {
        if (image == null || holder == null || holder.getContext() == null) {
            return;
        }
        String remoteUri = image.getUrl();
        if (TextUtils.isEmpty(remoteUri)) {
            return;
        }
        ImageMessage obtain = ImageMessage.obtain();
        obtain.setRemoteUri(Uri.parse(remoteUri));

        Message previewMessage = new Message();
        previewMessage.setContent(obtain);
        previewMessage.setConversationType(conversationType);
        RouteUtils.routeToSinglePicturePreviewActivity(holder.getContext(), previewMessage, false, false);
    }

    /**
     * Routing exceptions are logged and swallowed so a malformed URL cannot crash the tap handler.
     */
    private void handleLinkTap(RecyclerViewHolder holder, String url) {
        if (TextUtils.isEmpty(url) || holder == null) {
            return;
        }
        Context context = holder.getContext();
        if (context == null) {
            return;
        }
        try {
            Log.d(TAG, "handleLinkTap: " + url);
            RouteUtils.routeToActionView(context, url, "");
        } catch (Exception e) {
            Log.e(TAG, "handleLinkTap failed: " + url, e);
        }
    }


    /**
     * 创建图片加载器
     */
    private AndroidRenderContext.ImageLoader createImageLoader(RecyclerViewHolder holder) {
        // Block images come with an ImageView to fill, and inline images come with none and expect
        // a Bitmap through the callback.
        return new AndroidRenderContext.ImageLoader() {
            public void loadImage(String url, ImageView imageView, Function1<Object, Unit> callback) {
                if (TextUtils.isEmpty(url)) {
                    // Empty URL: a block load reports false and an inline load reports null,
                    // matching the value types each path reports on success or failure.
                    callback.invoke(imageView != null ? false : null);
                    return;
                }
                
                if (imageView != null) {
                    // block 图片
                    Log.d(TAG, "loadImage[block]: url=" + url);
                    // Glide loads asynchronously, so true is reported as soon as the request is
                    // queued, before the image actually arrives.
                    Glide.with(holder.getContext()).load(url).into(imageView);
                    callback.invoke(true);
                } else {
                    // inline 图片
                    Log.d(TAG, "loadImage[inline]: url=" + url);
                    // An unattached CustomTarget hands the decoded Bitmap to the renderer; failure
                    // reports null, and onLoadCleared leaves the Bitmap to the renderer.
                    Glide.with(holder.getContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            callback.invoke(resource);
                        }
                        
                        public void onLoadFailed(Drawable errorDrawable) {
                            Log.w(TAG, "loadImage[inline] failed: url=" + url);
                            callback.invoke(null);
                        }
                        
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                }
            }
        };
    }
    
    /**
     * 创建宽度提供者
     */
    private Function0<Integer> createWidthProvider(FrameLayout markdownContainer) {
        // Tries the container's measured width, then its parent's, then returns null. Example:
        // before layout the container reports 0; if the parent reports 900 the renderer gets 900.
        return () -> {
            int width = markdownContainer.getWidth();
            if (width > 0) {
                Log.d(TAG, "widthProvider: container width = " + width);
                return width;
            }
            View parent = (View)markdownContainer.getParent();
            if (parent != null) {
                int parentWidth = parent.getWidth();
                if (parentWidth > 0) {
                    Log.d(TAG, "widthProvider: parent width = " + parentWidth);
                    return parentWidth;
                }
            }
            Log.d(TAG, "widthProvider: unable to get width, returning null");
            return null;
        };
    }
    
    /**
     * 降级渲染方案：使用 MarkdownUtil
     */
    private void renderFallback(FrameLayout markdownContainer, TextView tvContent, String contentStr) {
        // Unicode sanitising is applied on this fallback path only; the renderer path receives the
        // unmodified text.
        markdownContainer.setVisibility(View.GONE);
        tvContent.setVisibility(View.VISIBLE);
        MarkdownUtil.parseMarkdown(tvContent, FilterStringUtils.sanitizeUnicode(contentStr));
    }
    
    // ==================== 公式图片缓存相关方法 ====================
    
    /**
     * 初始化 DiskLruCache
     */
    private void initDiskLruCache(Context context) {
        // Called on every bind but opens the cache only once; a closed cache is reopened on the
        // next bind.
        if (diskLruCache != null && !diskLruCache.isClosed()) {
            return;
        }
        
        // Opened with app version 1 and one value per entry, so each key maps to a single PNG
        // stream; on failure the field keeps its previous value and the next bind retries.
        try {
            File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // 创建 DiskLruCache，最大 50MB，允许 1 个 value
            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, MAX_CACHE_SIZE);
            Log.d(TAG, "DiskLruCache initialized: " + cacheDir.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Failed to initialize DiskLruCache", e);
        }
    }
    
    /**
     * 将 cacheKey 转换为有效的文件名（使用 MD5 哈希）
     */
    private String keyToValidFileName(String key) {
        // The MD5 digest is 16 bytes, giving 32 lowercase hex characters because each byte is
        // formatted as two digits, for example 0x0a as 0a. If hashing throws, the key's String
        // hashCode in hex after key_ is used instead.
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            // 降级方案：使用简单的哈希
            return "key_" + Integer.toHexString(key.hashCode());
        }
    }
    
    /**
     * Reads synchronously on the calling thread and returns null for a missing or closed cache, an
     * empty key, an absent entry, an undecodable stream or an IOException.
     */
    @Override
    public Bitmap getFormulaImage(String cacheKey) {
        if (diskLruCache == null || diskLruCache.isClosed()) {
            return null;
        }
        
        if (TextUtils.isEmpty(cacheKey)) {
            return null;
        }
        
        try {
            DiskLruCache.Snapshot snapshot = diskLruCache.get(cacheKey);
            if (snapshot != null) {
                InputStream inputStream = snapshot.getInputStream(0);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The stream belongs to the snapshot, so the snapshot is closed only after
                // decoding has consumed it.
                snapshot.close();
                
                if (bitmap != null) {
                    Log.d(TAG, "Loaded bitmap from cache: " + cacheKey);
                }
                return bitmap;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to get bitmap from cache: " + cacheKey, e);
        }
        
        return null;
    }
    
    /**
     * Returns without saving when the cache is unavailable, the bitmap is null or recycled, or the
     * key is empty; the write itself runs later on the disk IO executor.
     */
    @Override
    public void saveFormulaImage(Bitmap bitmap, String cacheKey) {
        if (diskLruCache == null || diskLruCache.isClosed() || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        
        // 使用后台线程保存，避免阻塞主线程
        ExecutorHelper.getInstance().diskIO().execute(() -> {
            try {
                // DiskLruCache returns null from edit while another edit of the same key is in
                // progress, so that save is skipped without a log.
                DiskLruCache.Editor editor = diskLruCache.edit(cacheKey);
                if (editor != null) {
                    OutputStream outputStream = editor.newOutputStream(0);
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    
                    outputStream.close();
                    
                    // Commit only after a successful compress; abort discards the partial entry so
                    // a later get never decodes a truncated image.
                    if (success) {
                        editor.commit();
                        Log.d(TAG, "Saved bitmap to cache: " + cacheKey);
                    } else {
                        editor.abort();
                        Log.w(TAG, "Failed to compress bitmap: " + cacheKey);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to save bitmap to cache: " + cacheKey, e);
            }
        });
    }
    
    @Override
    public PointF getCachedSize(String sizeKey) {
        // Returns null for a key never stored.
        return sizeCache.get(sizeKey);
    }

    @Override
    public void setCachedSize(PointF size, String sizeKey) {
        // A later size for the same key replaces the earlier one.
        sizeCache.put(sizeKey,size);
    }

    // ==================== AndroidRenderContext.ToolbarActionDelegate 回调 ====================
    
    @Override
    public void copyContent(String content, String language) {
        if (mContext == null) return;
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the language followed by " content". The toast names the content type,
        // so language math shows 数学公式 in the format string.
        ClipData clip = ClipData.newPlainText(language + " content", content);
        clipboard.setPrimaryClip(clip);

        String contentType = getTypeName(language);
        ToastUtil.showToast(String.format(mContext.getString(R.string.comm_text_copy_clipboard_str), contentType));
    }
    
    @Override
    public void downloadContent(String svgContent, String language,Bitmap bitmap) {
        // Only the bitmap is written, through CommStorageUtils to the public pictures location,
        // and the toast reports whether that save succeeded.
        if (mContext == null || bitmap == null) return;
        
        boolean success = CommStorageUtils.savePicBitMapToPublicDir(mContext, bitmap);
        if (success) {

            ToastUtil.showToast(R.string.comm_text_save_success);
        } else {
            ToastUtil.showToast(R.string.comm_text_save_failure);
        }
    }
    
    @Override
    public void showFullscreen(String content, String language,Bitmap bitmap) {
        // Only Mermaid diagrams open the bitmap preview; every other language is ignored.
        if (!TextUtils.equals(language, "mermaid") || mContext == null){
            return;
        }
        BitmapPreviewActivity.Companion.start(mContext, bitmap);
    }
    
    // ==================== 辅助方法 ====================
    
    private boolean isSender(UiMessage message) {
        // Only messages with SEND direction count as sent; every other direction is treated as
        // received.
        return message.getMessageDirection() == Message.MessageDirection.SEND;
    }

    private boolean isPortraitInvisible() {
        return this.mConfig.showPortrait;
    }
    
    private String getTypeName(String language) {
        // Maps toolbar language keys to Chinese display names for the copy toast; any other key
        // becomes the generic 内容.
        switch (language) {
            case "math":
                return "数学公式";
            case "mermaid":
                return "Mermaid 图表";
            case "table":
                return "表格";
            case "code":
                return "代码";
            default:
                return "内容";
        }
    }

    /**
     * True only when the link text contains applink anywhere and its last path segment is exactly
     * link; a link ending in link followed by another segment fails the check.
     */
    private boolean isAppLinkLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return false;
        } else {
            Uri uri = Uri.parse(link);
            List<String> paths = uri.getPathSegments();
            String last = uri.getLastPathSegment();
            return link.contains(APP_LINK) && paths.contains(LINK) && TextUtils.equals(last, LINK);
        }
    }

    /**
     * Adds _mUid only when the message has a non-empty UID, so without one the link comes back
     * unchanged. appendQueryParameter encodes the value and keeps any existing query, adding a
     * question mark when there is none.
     */
    private String appendParamsToUrl(String url, UiMessage data, MarkDownContentMessage markDownContentMessage) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        if (data != null && !TextUtils.isEmpty(data.getUId())) {
            builder.appendQueryParameter("_mUid", data.getUId());
        }
        return builder.build().toString();
    }

    /**
     * 快捷入口埋点上报（当前为空实现）
     *
     * @param deeplink 快捷入口deeplink
     */
    private void reportBuryingPointQuickEntrance(String deeplink){
        }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, MarkDownContentMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Returns false, reporting the tap as not handled by this provider.
        return false;
    }
}
