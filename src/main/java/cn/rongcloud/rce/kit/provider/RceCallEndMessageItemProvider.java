/*
 * Draws an ended-call record as text plus a call-end icon, and lets a tap call the other party
 * back. bindMessageContentViewHolder first formats the stored duration in seconds. It then picks a
 * string from the hang-up reason and the message direction. For HANGUP and NETWORK_ERROR, that
 * string is the call-length label followed by the formatted time. Icon choice and placement, the
 * in-call guard and the callback target follow the same rules as the cancelled-call provider. The
 * summary again names only the media type.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.CallContext;
import io.rong.callkit.message.ZJCallSTerminateMessage;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RceCallEndMessageItemProvider extends BaseMessageItemProvider<ZJCallSTerminateMessage> {

    public RceCallEndMessageItemProvider() {
        // Summaries skip the sender name, and the progress, warning and read-state markers are all
        // hidden.
        mConfig.showSummaryWithName = false;
        mConfig.showProgress = false;
        mConfig.showWarning = false;
        mConfig.showReadState = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_translate_text_message_item;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder messageHolder, ZJCallSTerminateMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        Context context = holder.getContext();
        if (context == null) {
            return;
        }

        TextView view = (TextView) holder.findViewById(R.id.rc_text);
        CallMediaType mediaType = content.getMediaType();
        Message.MessageDirection direction = message.getMessage().getMessageDirection();

        String mess = "";

        // time stays empty for a missing, empty or zero duration, and the hang-up text then falls
        // back to the bare label.
        String time = "";

        String duration = content.getDuration();
        if (!TextUtils.isEmpty(duration)){
            // duration holds whole seconds as text; a non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            long seconds = Long.valueOf(duration);
            if (seconds >= 3600) {  // 大于等于1小时
                long hours = seconds / 3600;  // 计算小时数
                long remainingMinutes = (seconds % 3600) / 60;  // 计算剩余的分钟数
                long remainingSeconds = seconds % 60;  // 计算剩余的秒数
                // Example: 3725 s gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5
                // seconds, shown as 1:02:05; hours are not zero-padded.
                time = String.format("%d:%02d:%02d", hours, remainingMinutes, remainingSeconds);  // 格式化输出
            } else if (seconds != 0){
                long remainingMinutes = (seconds % 3600) / 60;  // 计算剩余的分钟数
                long remainingSeconds = seconds % 60;  // 计算剩余的秒数
                // Example: 75 s gives 75 / 60 = 1 minute and 75 % 60 = 15 seconds, shown as 01:15.
                time = String.format("%02d:%02d",  remainingMinutes, remainingSeconds);  // 格式化输出
            }
        }
        // Reasons outside this switch keep mess empty and show no text; each handled reason picks
        // its string by direction.
        switch (content.getHangupReason()) {
            case CANCEL:
                //取消
                if (direction == Message.MessageDirection.SEND) {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mo_cancel);
                } else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mt_cancel);
                }
                break;
            case REFUSE:
                //拒绝
                if (direction == Message.MessageDirection.SEND) {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mt_reject);
                } else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mo_reject);
                }
                break;
            case TIMEOUT:
                //无响应
                if (direction == Message.MessageDirection.SEND) {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mt_no_response);
                } else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mo_no_response);
                }
                break;
            case BUSY:
                //忙
                if (direction == Message.MessageDirection.SEND) {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mt_busy);
                } else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mo_busy);
                }
                break;
            // NETWORK_ERROR has no break and falls through, so a network error is shown like a
            // hang-up, with the call length.
            case NETWORK_ERROR:
                //网络错误
            case HANGUP:
                //挂断
                if (!TextUtils.isEmpty(time)){
                    // Example: a 75 s call shows the call-length label followed by 01:15; without
                    // a time, only the label is shown.
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_call_time_length) + time;
                }else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_call_time_length);
                }
                break;
        }

        view.setText(mess);
        // The value is in pixels, between the text and the icon.
        view.setCompoundDrawablePadding(15);

        if (mediaType == CallMediaType.VIDEO) {
            if (direction == Message.MessageDirection.SEND) {
                Drawable drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_video_call_end);
                // Bounds must be set before setCompoundDrawables or the icon has no size. Sent
                // records put it in the right slot, received ones in the left.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                view.setCompoundDrawables(null, null, drawable, null);
                view.setTextColor(context.getResources().getColor(io.rong.callkit.R.color.color_normal_text));
            } else {
                Drawable drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_video_call_end);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                view.setCompoundDrawables(drawable, null, null, null);
                view.setTextColor(context.getResources().getColor(io.rong.callkit.R.color.color_normal_text));
            }
        } else {
            // Any media type other than VIDEO lands here, and the audio call-end icon is used
            // whatever the hang-up reason.
            if (direction == Message.MessageDirection.SEND) {
                Drawable drawable;
                if (content.getHangupReason().equals(CallDisconnectedReason.HANGUP)) {
                    drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_audio_call_end);
                } else {
                    drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_audio_call_end);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                view.setCompoundDrawables(null, null, drawable, null);
                view.setTextColor(context.getResources().getColor(io.rong.callkit.R.color.color_normal_text));
            } else {
                Drawable drawable;
                if (content.getHangupReason().equals(CallDisconnectedReason.HANGUP)) {
                    drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_audio_call_end);
                } else {
                    drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_audio_call_end);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                view.setCompoundDrawables(drawable, null, null, null);
                view.setTextColor(context.getResources().getColor(io.rong.callkit.R.color.color_normal_text));
            }
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, ZJCallSTerminateMessage callSTerminateMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        //回电
        if (CallManager.getInstance().isInCall()) {
            // With a call already active, a toast shows and the click returns true without
            // dialing. Unlike the cancel provider, no context check comes before this.
            ToastUtil.showToast(R.string.rce_last_call_not_ended_please_try_again_later);
            return true;
        }

        // The sender is dialed for received records and the target for sent ones, so the callback
        // reaches the other side.
        String senderId = uiMessage.getSenderUserId();
        String targetId = uiMessage.getTargetId();

        // Other directions and media types start no call, and false is still returned.
        if (uiMessage.getMessageDirection() == Message.MessageDirection.RECEIVE) {
            if (callSTerminateMessage.getMediaType() == CallMediaType.AUDIO) {
                CallContext.startSingleAudioCall(recyclerViewHolder.getContext(), senderId);

            } else if (callSTerminateMessage.getMediaType() == CallMediaType.VIDEO) {
                CallContext.startSingleVideoCall(recyclerViewHolder.getContext(), senderId);
            }
        }else if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            if (callSTerminateMessage.getMediaType() == CallMediaType.AUDIO) {
                CallContext.startSingleAudioCall(recyclerViewHolder.getContext(), targetId);

            } else if (callSTerminateMessage.getMediaType() == CallMediaType.VIDEO) {
                CallContext.startSingleVideoCall(recyclerViewHolder.getContext(), targetId);
            }
        }
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ZJCallSTerminateMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ZJCallSTerminateMessage callSTerminateMessage) {
        // AUDIO gets the audio label; every other media type, null included, gets the video label.
        if (callSTerminateMessage.getMediaType() == CallMediaType.AUDIO) {
            return new SpannableString(context.getString(io.rong.callkit.R.string.rc_voip_message_audio));
        }
        return new SpannableString(context.getString(io.rong.callkit.R.string.rc_voip_message_video));

    }
}
