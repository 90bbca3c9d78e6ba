/*
 * Shows approval messages as a card with title, content, start and end time and a colored status,
 * and opens the approval in an in-app web page when tapped. Binding reads every field from the
 * ApprovalMessage, and the status code picks one of three string and color pairs. The conversation
 * summary is only the plain content text.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.ApprovalMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.utils.RceDateUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.Date;
import java.util.List;

/**
 * 审批消息
 */
public class ApprovalMessageItemProvider extends BaseMessageItemProvider<ApprovalMessage> {
    private static final String TAG = "ApprovalMessageItemProvider";
    /**
     * Status codes compared against ApprovalMessage.getStatus(): 1 is pending approval, 2 approved
     * and 3 denied.
     */
    private final static int APPROVING = 1;
    private final static int APPROVED = 2;
    private final static int DENIED = 3;

    public ApprovalMessageItemProvider() {
        // Turns on the base provider's read-state display for these rows.
        mConfig.showReadState = true;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder baseViewHolder, RecyclerViewHolder adapterViewHolder, ApprovalMessage approvalMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        LinearLayout llAll = baseViewHolder.findViewById(R.id.layout_approval);
        TextView title = baseViewHolder.findViewById(R.id.tv_approval_title);
        TextView message = baseViewHolder.findViewById(R.id.tv_approval_content);
        TextView start = baseViewHolder.findViewById(R.id.tv_approval_start_time);
        TextView end = baseViewHolder.findViewById(R.id.tv_approval_end_time);
        TextView status = baseViewHolder.findViewById(R.id.tv_approval_status);

        Context context = baseViewHolder.getContext();

        message.setText(approvalMessage.getContent());
        title.setText(approvalMessage.getTitle());
        // Start and end times are epoch milliseconds wrapped in Date and rendered as two-digit
        // year/month/day with 24-hour time.
        start.setText(RceDateUtils.formatDate(new Date(approvalMessage.getStartTime()), "yy/MM/dd HH:mm"));
        end.setText(RceDateUtils.formatDate(new Date(approvalMessage.getEndTime()), "yy/MM/dd HH:mm"));

        int state = approvalMessage.getStatus();
        switch (state) {
            case APPROVING:
                status.setText(context.getString(R.string.rce_approval_need_approving));
                status.setTextColor(context.getResources().getColor(R.color.rce_approval_message_need_approving));
                break;
            case APPROVED:
                status.setText(context.getString(R.string.rce_approval_approved));
                status.setTextColor(context.getResources().getColor(R.color.rce_approval_message_approved));
                break;
            case DENIED:
                status.setText(context.getString(R.string.rce_approval_denied));
                status.setTextColor(context.getResources().getColor(R.color.rce_approval_message_denied));
                break;
            // Any other status value leaves the status view's text and color as they were.
            default:
                break;
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, ApprovalMessage approvalMessage, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // The page address comes from the message's extra field and reaches the web activity under
        // the "web_url" key.
        Intent intent = new Intent(recyclerViewHolder.getContext(), RceWebBridgeActivity.class);

        // NEW_TASK lets startActivity run from a holder context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("web_url", approvalMessage.getExtra());
        // setPackage limits resolution of the intent to this application's own package.
        intent.setPackage(recyclerViewHolder.getContext().getPackageName());
        recyclerViewHolder.getContext().startActivity(intent);
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ApprovalMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ApprovalMessage approvalMessage) {
        // The summary carries only the content, without title, times or status.
        return new SpannableString(approvalMessage.getContent());
    }

    @Override
    public int getItemLayoutId(int i) {
        // Supplies the whole item layout rather than only a child content area, so the card
        // replaces the base row layout.
        return R.layout.rc_item_approval_message;
    }
}
