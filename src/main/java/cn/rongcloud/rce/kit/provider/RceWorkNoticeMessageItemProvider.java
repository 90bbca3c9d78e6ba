/*
 * Renders a work-notice chat message as a centered card with an optional picture, an icon, a title
 * tinted by priority, markdown body text and a row of action buttons. Binding sizes the card,
 * colors the title bar, then fills the text and images. Two receipt records stored locally by
 * message UID can override the buttons: a legacy meeting-invitation record and a newer receipt
 * record that can also replace the body text. The message's own actions are shown only when
 * neither record exists; every path ends by rebuilding the shared lly_action container from
 * scratch.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.VerticalAlignTextSpan;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivario.teamslib.extension.markwon.MarkdownUtil;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.utils.ResUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.AppReceiptMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.AppNotificationUpdateInfo;
import io.rong.imkit.model.AppReceiptInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.WorkNoticeMessageActionInfo;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.AppReceiptTask;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 工作通知消息
 */
public class RceWorkNoticeMessageItemProvider extends BaseMessageItemProvider<WorkNoticeContentMessage> {
    /**
     * Log tag passed to SLog when an action button is clicked.
     */
    private static final String TAG = "RceWorkNoticeMessageItemProvider";
    //会议邀请回执表示
    private static final String MEETING_INVITATION_RECEIPT = "MeetingInvitationReceipt";

    /**
     * Sets the shared item configuration once per provider: no read receipt, no progress
     * indicator, no bubble, and horizontal centering so the card sits in the middle of the list
     * rather than on a sender side.
     */
    public RceWorkNoticeMessageItemProvider() {
        mConfig.showReadState = false;
        mConfig.showProgress = false;
        //将消息填充到列表中间
        mConfig.centerInHorizontal = true;
        //不显示背景
        mConfig.showContentBubble = false;
    }


    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_item_worknotice_base_message;
    }

    /**
     * Binding order matters: the card width is fixed first, then setMessagePriority styles the
     * title bar, then processText sets the title text, content and buttons.
     */
    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder, WorkNoticeContentMessage model, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        LinearLayout llyContent = holder.findViewById(R.id.llyContent);


        // In a private chat with portraits hidden, the card spans the screen width minus 48dp,
        // e.g. a 1080px screen at density 3 gives 1080 - 144 = 936px; in every other case it is a
        // fixed 250dp wide.
        if (llyContent != null) {

            //true 单聊不显示 头像
            //false 其他显示 头像 单聊单独处理
            if (uiMessage.getConversationType() ==
                    Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {
                int screenWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(48);
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                llyContent.setLayoutParams(layoutParam);
            } else {
                int width = RongUtils.dip2px(250);
                FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                llyContent.setLayoutParams(layoutParam);
            }
        }

        setMessagePriority(holder, model);
        processText(holder, parentHolder, model, uiMessage);
    }

    /**
     * Maps the message's integer statusType to a title-bar background and a title text color; any
     * value outside 1–4, including 0, falls through to the default style.
     */
    private void setMessagePriority(RecyclerViewHolder holder, WorkNoticeContentMessage model) {
        LinearLayout title_bar = holder.findViewById(R.id.title_bar);
        TextView tv_title = holder.findViewById(R.id.tv_title);
        if (title_bar != null) {
            int statusType = model.getStatusType();
            if (statusType == StatusType.URGENT.value) {
                title_bar.setBackgroundResource(R.drawable.qf_bg_worknotice_status_urgent);
                tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_worknotice_status_urgent_text));
            } else if (statusType == StatusType.WARN.value) {
                title_bar.setBackgroundResource(R.drawable.qf_bg_worknotice_status_warn);
                tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_worknotice_status_warn_text));
            } else if (statusType == StatusType.INFO.value) {
                title_bar.setBackgroundResource(R.drawable.qf_bg_worknotice_status_info);
                tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_worknotice_status_info_text));
            } else if (statusType == StatusType.DEBUG.value) {
                title_bar.setBackgroundResource(R.drawable.qf_bg_worknotice_status_debug);
                tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_worknotice_status_debug_text));
            } else {
                title_bar.setBackgroundResource(R.drawable.qf_bg_worknotice_status_default);
                tv_title.setTextColor(ResUtils.getColor(R.color.qf_color_worknotice_status_default_text));
            }
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, WorkNoticeContentMessage model, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        return false;
    }

    /**
     * Claims every WorkNoticeContentMessage, so this provider is chosen for all work notices.
     */
    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        if (messageContent instanceof WorkNoticeContentMessage) return true;
        return false;
    }

    /**
     * The conversation-list summary is the bare title with no spans.
     */
    @Override
    public Spannable getSummarySpannable(Context context, WorkNoticeContentMessage model) {
        return new SpannableString(model.getTitle());
    }

    /**
     * Fills the card's views. Both receipt handlers always run, old first and new second. Either
     * one may rebuild the action row, and the new one may also replace the body text. The
     * message's own actions are drawn only when both return NoneReceipt.
     */
    private void processText(RecyclerViewHolder holder, RecyclerViewHolder parentViewHolder, WorkNoticeContentMessage model, UiMessage uiMessage) {
        ImageView iv_big_picture = holder.findViewById(R.id.iv_big_picture);
        TextView title = holder.findViewById(R.id.tv_title);
        ImageView icon = holder.findViewById(R.id.iv_icon);
        TextView content = holder.findViewById(R.id.tv_content);

        //图片
        if (!TextUtils.isEmpty(model.getImage())) {
            iv_big_picture.setVisibility(View.VISIBLE);
            GlideKitImageEngine.getInstance().loadImage(holder.getContext(), model.getImage(), iv_big_picture);
        } else {
            iv_big_picture.setVisibility(View.GONE);
        }
        //左上角icon
        if (!TextUtils.isEmpty(model.getIcon())) {
            icon.setVisibility(View.VISIBLE);
            GlideKitImageEngine.getInstance().loadImage(holder.getContext(), model.getIcon(), icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        //标题
        title.setText(model.getTitle());
        //内容
        MarkdownUtil.parseMarkdown(content, model.getContent());
        // handleReceiptNotice runs second and clears lly_action as soon as a new receipt record
        // exists, so when both records are present the new receipt's buttons replace those built
        // from the legacy record.
        ReceiptState messageReceiptState = handleOldMessageReceipt(holder, uiMessage);
        ReceiptState receiptNoticeState = handleReceiptNotice(holder, uiMessage, content);
        if (messageReceiptState == ReceiptState.NoneReceipt && receiptNoticeState == ReceiptState.NoneReceipt) {
            // A fresh list is built because setActionButton removes link-less entries through its
            // iterator; copying keeps that removal off the model's own lists.
            List<WorkNoticeMessageActionInfo> showActions = new ArrayList<>();
            List<WorkNoticeMessageActionInfo> invokeAction = model.getInvokeAction();
            // invokeAction takes precedence; the plain action list is used only when invokeAction
            // is null or empty.
            if (invokeAction != null && invokeAction.size() > 0) {
                showActions.addAll(invokeAction);
            } else {
                List<WorkNoticeMessageActionInfo> sourceAction = model.getAction();
                showActions.addAll(sourceAction);
            }
            // Status NONE means the buttons get no accept/refuse icon, and isCardNotice false
            // keeps them clickable.
            setActionButton(holder, AppNotificationStatus.NONE, showActions, uiMessage, false);
        }
        // Forwards a long press on the body text to the parent holder's rc_content view, so
        // pressing the text triggers the same long-click handling as the message container. It
        // returns false when that view is absent.
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View rc_content = parentViewHolder.getView(R.id.rc_content);
                if (rc_content != null) {
                    return rc_content.performLongClick();
                }
                return false;
            }
        });
    }


    /**
     * Rebuilds the action row from actionList and reports the outcome. It returns
     * ReceiptAndNoneActions for a null or empty list, ReceiptAndNoneActionsError when every entry
     * lacks a link, and ReceiptAndActions otherwise. It modifies actionList in place. When
     * isCardNotice is true, every button is drawn in the hint color with its click listener
     * removed.
     */
    private ReceiptState setActionButton(RecyclerViewHolder holder, AppNotificationStatus status, List<WorkNoticeMessageActionInfo> actionList, UiMessage uiMessage, boolean isCardNotice) {
        LinearLayout lly_action = holder.findViewById(R.id.lly_action);
        View line = holder.getView(R.id.line);

        // Old buttons are cleared before anything else, because the holder may be recycled from
        // another message.
        lly_action.removeAllViews();
        // The divider line and container are hidden on both empty outcomes and shown otherwise, so
        // their visibility always matches whether buttons exist.
        if (actionList == null || (actionList != null && actionList.size() == 0)) {
            line.setVisibility(View.GONE);
            lly_action.setVisibility(View.GONE);
            return ReceiptState.ReceiptAndNoneActions;
        } else {
            line.setVisibility(View.VISIBLE);
            lly_action.setVisibility(View.VISIBLE);
        }

        // 移除 link 为空字符串的 action
        Iterator<WorkNoticeMessageActionInfo> iterator = actionList.iterator();
        while (iterator.hasNext()) {
            final WorkNoticeMessageActionInfo info = iterator.next();
            // 如果 link 为空字符串，则移除该 info
            if (TextUtils.isEmpty(info.getLink())) {
                iterator.remove();
            }
        }
        // Example: three actions, one of them with an empty link, leaves two, which go into the
        // horizontal two-button layout with a divider between them.
        int actionListSize = actionList.size();
        if (actionListSize == 0) {
            line.setVisibility(View.GONE);
            lly_action.setVisibility(View.GONE);
            return ReceiptState.ReceiptAndNoneActionsError;
        }
        // This LayoutParams instance is the template copied for each button added below, so a
        // margin change made inside the loop applies only to that button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RongUtils.dip2px(40));
        // A 1px-wide, 24dp-tall vertical divider, centered vertically, used only between two
        // side-by-side buttons.
        LinearLayout.LayoutParams dividerViewParams = new LinearLayout.LayoutParams(1, RongUtils.dip2px(24));
        dividerViewParams.gravity = Gravity.CENTER_VERTICAL;

        // One button takes the full width with weight 1. Two buttons share the row equally with
        // weight 1 in a horizontal layout. Three or more stack vertically, each at full width.
        if (actionListSize == 1) {
            layoutParams.weight = 1;
        } else if (actionListSize == 2) {
            //两个
            layoutParams.weight = 1;
            lly_action.setOrientation(LinearLayout.HORIZONTAL);
        } else if (actionListSize > 2) {

            lly_action.setOrientation(LinearLayout.VERTICAL);
        }
        if (actionList != null && actionListSize > 0) {
            for (int i = 0; i < actionListSize; i++) {
                final WorkNoticeMessageActionInfo action = actionList.get(i);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(layoutParams);
                //超过两个按钮
                if (i > 0 && actionListSize > 2) {
                    btnParams.topMargin = DensityUtils.dp2px(10);
                }
                //按钮初始化操作
                TextView btn = new TextView(holder.getContext());
                btn.setGravity(Gravity.CENTER);
                btn.setBackgroundResource(R.color.color_transparent);

                btn.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_blue));
                btn.setTextSize(15);
                btn.setHeight(RongUtils.dip2px(40));
                // Sets the label text, which may carry a status icon; the click listener below
                // routes the action link along with the message UID.
                setButtonLeftIcon(btn, status, action);
                btn.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String link = action.getLink();
                        if (!TextUtils.isEmpty(link)) {
                            RouteUtils.routeToActionView(v.getContext(), link, uiMessage.getUId());
                        }
                        SLog.d("Teams-Log", TAG, "Action Link====" + link);
                    }
                });
                lly_action.addView(btn, btnParams);

                //如果是两个  添加中间分割线
                if (actionListSize == 2 && i == 0) {
                    View frameLayout = new View(holder.getContext());
                    frameLayout.setBackgroundResource(R.color.qf_color_divider);
                    lly_action.addView(frameLayout, dividerViewParams);
                }
                // A lone button in a card notice is centered, greyed and unclickable. Otherwise it
                // is left-aligned with a right arrow drawn at the drawable's intrinsic minimum
                // size.
                if (actionListSize == 1) {
                    if (isCardNotice) {
                        btn.setGravity(Gravity.CENTER);
                        btn.setTextColor(btn.getContext().getResources().getColor(R.color.rce_change_text_hint));
                        btn.setOnClickListener(null);
                    } else {
                        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        Drawable drawable = holder.getContext().getResources().getDrawable(R.drawable.qf_ic_itemprovider_worknotice_right_arrow);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btn.setCompoundDrawables(null, null, drawable, null);
                    }
                } else {
                    // With several buttons, a card notice only greys them and drops the click;
                    // alignment stays centered.
                    if (isCardNotice) {
                        btn.setTextColor(btn.getContext().getResources().getColor(R.color.rce_change_text_hint));
                        btn.setOnClickListener(null);
                    }
                }
            }
        }
        return ReceiptState.ReceiptAndActions;
    }

    /**
     * Rebuilds the action row for the newer receipt record. Unlike setActionButton, an action
     * without a link is kept when it is disabled, so it can still appear as a greyed label. The
     * early returns leave the line's and container's visibility unchanged. The return values
     * follow the same three outcomes as setActionButton.
     */
    private ReceiptState setActionButtonByReceiptInfo(RecyclerViewHolder holder, int actionShowDirection,
                                                      List<AppReceiptMessage.ActionInfo> actionList, UiMessage uiMessage) {
        LinearLayout lly_action = holder.findViewById(R.id.lly_action);
        lly_action.removeAllViews();
        if (actionList == null || (actionList != null && actionList.size() == 0)) {
            return ReceiptState.ReceiptAndNoneActions;
        }

        // 移除 link 为空字符串且未禁用的 action
        Iterator<AppReceiptMessage.ActionInfo> iterator = actionList.iterator();
        while (iterator.hasNext()) {
            final AppReceiptMessage.ActionInfo info = iterator.next();
            // 如果 link 为空字符串且未禁用，则移除该 info
            if (TextUtils.isEmpty(info.getLink()) && !info.isDisabled()) {
                iterator.remove();
            }
        }
        int actionListSize = actionList.size();
        if (actionListSize == 0) {
            return ReceiptState.ReceiptAndNoneActionsError;
        }
        holder.getView(R.id.line).setVisibility(View.VISIBLE);
        lly_action.setVisibility(View.VISIBLE);
        // Heights wrap the button content here, unlike the fixed 40dp used for message actions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        //按 actionShowDirection 决定排列方向：1 竖排，2 横排
        if (actionShowDirection == 1) {
            lly_action.setOrientation(LinearLayout.VERTICAL);
        } else if (actionShowDirection == 2) {
            layoutParams.weight = 1;
            lly_action.setOrientation(LinearLayout.HORIZONTAL);
        }
        if (actionList != null && actionListSize > 0) {
            for (int i = 0; i < actionListSize; i++) {
                final AppReceiptMessage.ActionInfo action = actionList.get(i);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(layoutParams);
                // With exactly two buttons, each gets a 10dp left margin on its own copy of the
                // params.
                if (actionListSize == 2) {
                    btnParams.leftMargin = DensityUtils.dp2px(10);
                } else {
                    // 超过两个按钮
                    if (i > 0 && actionListSize > 2) {
                        btnParams.topMargin = DensityUtils.dp2px(10);
                    }
                }
                Button btn = new Button(holder.getContext());
                btn.setBackgroundResource(R.color.color_transparent);
                // Padding is set in raw pixels, not dp.
                btn.setPadding(10, 5, 10, 5);
                btn.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_blue));
                btn.setTextSize(15);
                // Applies the enabled state and the text or icon label before the click listener
                // is attached. For a disabled button the listener is still set, but
                // setEnabled(false) keeps clicks from reaching it.
                setButtonLeftIconByReceiptNotice(btn, action);
                btn.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String link = action.getLink();
                        if (!TextUtils.isEmpty(link)) {
                            RouteUtils.routeToActionView(v.getContext(), link, uiMessage.getUId());
                        }
                        SLog.d("Teams-Log", TAG, "Action Link====" + link);
                    }
                });
                lly_action.addView(btn, btnParams);

                //就一个按钮的时候才会处理
                if (actionListSize == 1) {
                    if (action.isDisabled()) {
                        btn.setGravity(Gravity.CENTER);
                        btn.setTextColor(btn.getContext().getResources().getColor(R.color.rce_change_text_hint));
                        btn.setOnClickListener(null);
                    } else {
                        btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        Drawable drawable = holder.getContext().getResources().getDrawable(R.drawable.comm_ic_right_arrow);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        btn.setCompoundDrawables(null, null, drawable, null);
                    }
                }
            }
        }
        return ReceiptState.ReceiptAndActions;
    }


    /**
     * A leading space is added to the name as a one-character slot. For ACCEPT or REFUSE, the
     * whole text is colored green or red, and the slot is replaced by a 15dp icon through an
     * ImageSpan over indices 0 to 1. Example: "Join" becomes " Join", and the space at index 0 is
     * drawn as the icon. Any other status leaves the plain text, still with its leading space.
     */
    private void setButtonLeftIcon(TextView btn, AppNotificationStatus status, WorkNoticeMessageActionInfo action) {
        String btnText = " " + action.getName();
        SpannableString spanStr = new SpannableString(btnText);
        Drawable drawable = null;
        if (status == AppNotificationStatus.ACCEPT) {
            spanStr.setSpan(new VerticalAlignTextSpan(15, ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_green)), 0, btnText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            drawable = ContextCompat.getDrawable(btn.getContext(), R.drawable.rce_ic_meeting_invite_accept);
        } else if (status == AppNotificationStatus.REFUSE) {
            spanStr.setSpan(new VerticalAlignTextSpan(15, ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_red)), 0, btnText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            drawable = ContextCompat.getDrawable(btn.getContext(), R.drawable.rce_ic_meeting_invite_refuse);
        }

        if (drawable != null) {
            drawable.setBounds(0, 0, DensityUtils.dp2px(15), DensityUtils.dp2px(15));
            ImageSpan imageSpan = new ImageSpan(drawable);
            spanStr.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        btn.setText(spanStr);
    }

    /**
     * 适配 旧的消息回执逻辑
     */
    private ReceiptState handleOldMessageReceipt(RecyclerViewHolder holder, UiMessage uiMessage) {
        // The legacy record is looked up by the message UID under the meeting-invitation key, then
        // its button record by the record's own UID and app sign; if either is missing, it reports
        // NoneReceipt.
        String uId = uiMessage.getUId();
        AppNotificationInfo appNotificationInfo = AppNotificationTask.getInstance().getAppNotificationInfoFromDB(uId, MEETING_INVITATION_RECEIPT);
        if (appNotificationInfo == null) {
            return ReceiptState.NoneReceipt;
        }
        AppNotificationUpdateInfo appNotificationUpdateInfo = AppNotificationTask.getInstance().getAppNotificationButtonInfoFromDB(appNotificationInfo.getUid(), appNotificationInfo.getAppSign());
        if (appNotificationUpdateInfo == null) {
            return ReceiptState.NoneReceipt;
        }
        // Status codes 0–3 map to REFUSE, ACCEPT, OVER and CANCEL; any other code stays NONE,
        // which draws the buttons without a status icon.
        AppNotificationStatus buttonPressedStatus = AppNotificationStatus.NONE;
        //0 拒绝 1 接受 2 结束 3 取消
        int status = appNotificationUpdateInfo.getStatus();
        if (status == 0) {
            buttonPressedStatus = AppNotificationStatus.REFUSE;
        } else if (status == 1) {
            buttonPressedStatus = AppNotificationStatus.ACCEPT;
        } else if (status == 2) {
            buttonPressedStatus = AppNotificationStatus.OVER;
        } else if (status == 3) {
            buttonPressedStatus = AppNotificationStatus.CANCEL;
        }
        // isCardNotice is true here, so buttons from a legacy receipt are always greyed and not
        // clickable. Only ACCEPT and REFUSE add an icon in setButtonLeftIcon.
        return setActionButton(holder, buttonPressedStatus, appNotificationUpdateInfo.getAction(), uiMessage, true);
    }

    /**
     * 处理新的回执消息通知
     */
    private ReceiptState handleReceiptNotice(RecyclerViewHolder holder, UiMessage uiMessage, TextView content) {
        String uId = uiMessage.getUId();
        // A receipt record for this message UID switches the card to receipt mode even when its
        // action list is empty, because the result is then no longer NoneReceipt.
        AppReceiptInfo appReceiptInfo = AppReceiptTask.getInstance().getAppReceiptInfoFromDB(uId);
        if (appReceiptInfo == null) {
            return ReceiptState.NoneReceipt;
        }
        // Non-empty receipt content re-parses over the markdown that processText already set, so
        // the receipt text replaces the original body.
        if (!TextUtils.isEmpty(appReceiptInfo.getContent())) {
            MarkdownUtil.parseMarkdown(content, appReceiptInfo.getContent());
        }
        return setActionButtonByReceiptInfo(holder, appReceiptInfo.getActionShowDirection(), appReceiptInfo.getAction(), uiMessage);
    }

    /**
     * The enabled state follows isDisabled before any label is set. The label is plain text when
     * the action has no icon URL; otherwise it is an icon loaded asynchronously.
     */
    private void setButtonLeftIconByReceiptNotice(Button btn, AppReceiptMessage.ActionInfo action) {
        btn.setEnabled(!action.isDisabled());
        //icon为空 使用文字按钮样式
        if (TextUtils.isEmpty(action.getIcon())) {
            setButtonNoIcon(btn, action);
            return;
        }
        setButtonHasIcon(btn, action);
    }

    /**
     * Plain-text label: hint color when disabled, blue otherwise, at 15sp.
     */
    private void setButtonNoIcon(Button btn, AppReceiptMessage.ActionInfo action) {
        String name = action.getName();
        if (action.isDisabled()) {
            btn.setTextColor(ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_hint));
        } else {
            btn.setTextColor(ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_blue));
        }
        btn.setTextSize(15);
        btn.setText(name);
    }

    /**
     * Loads the icon through Glide with submit(), so nothing is drawn into a view directly; the
     * listener callbacks set the label instead. Until a callback runs, the button has no text. A
     * failed or null load falls back to setButtonNoIcon.
     */
    private void setButtonHasIcon(Button btn, AppReceiptMessage.ActionInfo action) {
        Glide.with(btn.getContext()).load(action.getIcon()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                setButtonNoIcon(btn, action);
                // Returning false lets Glide carry on with its normal failure handling after the
                // fallback label is set.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                if (resource != null) {
                    // Uses the same leading-space slot as setButtonLeftIcon: the loaded drawable
                    // is sized to 15dp and placed over index 0, with the text in the hint or blue
                    // color depending on isDisabled.
                    String btnText = " " + action.getName();
                    SpannableString spanStr = new SpannableString(btnText);
                    if (action.isDisabled()) {
                        spanStr.setSpan(new VerticalAlignTextSpan(15, ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_hint)), 0, btnText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        spanStr.setSpan(new VerticalAlignTextSpan(15, ContextCompat.getColor(btn.getContext(), R.color.rce_change_text_blue)), 0, btnText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    resource.setBounds(0, 0, DensityUtils.dp2px(15), DensityUtils.dp2px(15));
                    ImageSpan imageSpan = new ImageSpan(resource);
                    spanStr.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    btn.setText(spanStr);
                } else {
                    setButtonNoIcon(btn, action);
                }

                // Returning false lets Glide still deliver the resource to its target after the
                // label has been set.
                return false;
            }
        }).submit();
    }

    /**
     * Outcome of building an action row. processText only checks for NoneReceipt from both
     * handlers to decide whether to draw the message's own actions; the other three values are not
     * told apart.
     */
    private enum ReceiptState {
        //表示即没收到消息通知也没收到回执通知
        NoneReceipt,
        //收到回执消息通知，没有actionsList
        ReceiptAndNoneActions,
        //收到回执消息通知，过滤后没有可用的action
        ReceiptAndNoneActionsError,
        //收到消息通知，并且存在actionsList
        ReceiptAndActions
    }

    /**
     * Priority levels matched against the message's integer statusType in setMessagePriority;
     * value holds the wire code from 0 to 4.
     */
    private enum StatusType {
        DEFAULT(0),
        URGENT(1),
        WARN(2),
        INFO(3),
        DEBUG(4);
        public int value;

        StatusType(int value) {
            this.value = value;
        }
    }

}
