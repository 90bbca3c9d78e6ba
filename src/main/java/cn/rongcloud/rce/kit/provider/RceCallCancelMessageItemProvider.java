/*
 * Draws a cancelled-call record as a line of text with a call-end icon, and lets a tap dial the
 * other party back. bindMessageContentViewHolder picks the string from the hang-up reason and the
 * message direction. It then chooses a video or audio icon, placing it on the right for sent
 * records and on the left for received ones. onItemClick refuses to start a call while CallManager
 * reports one in progress; otherwise it calls the other side with the same media type. The list
 * summary names only the media type.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.CallContext;
import io.rong.callkit.message.ZJCallCancelMessage;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RceCallCancelMessageItemProvider extends BaseMessageItemProvider<ZJCallCancelMessage> {

    public RceCallCancelMessageItemProvider() {
        // Summaries omit the sender name, and no progress or warning marker is shown, but read
        // state is.
        mConfig.showSummaryWithName = false;
        mConfig.showProgress = false;
        mConfig.showWarning = false;
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_translate_text_message_item;
    }

    @Override
    public void bindViewHolder(RecyclerViewHolder holder, UiMessage data, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        super.bindViewHolder(holder, data, position, list, listener);
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder messageHolder, ZJCallCancelMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        Context context = holder.getContext();
        // With no context the row's views are not touched at all.
        if (context == null) {
            return;
        }

        TextView view = (TextView) holder.findViewById(R.id.rc_text);
        CallMediaType mediaType = content.getMediaType();
        Message.MessageDirection direction = message.getMessage().getMessageDirection();

        SLog.e("Teams-Log", "getHangupReason", content.getHangupReason().getValue());
        // mess starts empty, so any hang-up reason other than CANCEL, TIMEOUT or BUSY shows blank
        // text.
        String mess = "";
        // For each handled reason, the string depends on whether this device sent the record
        // (SEND) or received it.
        switch (content.getHangupReason()) {
            case CANCEL:
                //取消
                if (direction == Message.MessageDirection.SEND) {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mo_cancel);
                } else {
                    mess = context.getResources().getString(io.rong.callkit.R.string.rc_voip_mt_cancel);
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
        }

        view.setText(mess);
        // The value is in pixels, between the text and its icon.
        view.setCompoundDrawablePadding(15);

        if (mediaType == CallMediaType.VIDEO) {
            if (direction == Message.MessageDirection.SEND) {
                Drawable drawable = context.getResources().getDrawable(io.rong.callkit.R.drawable.rc_voip_video_call_end);
                // setCompoundDrawables draws only within the drawable's bounds, so the bounds are
                // set to its intrinsic size first. Sent records put the icon in the right slot,
                // received ones in the left.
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
            // Reached for any media type other than VIDEO. The audio call-end icon is used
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
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, ZJCallCancelMessage zjCallCancelMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // Without a context, the click returns true and no call is started.
        Context context = recyclerViewHolder.getContext();
        if (context == null) {
            return true;
        }

        //回电
        if (CallManager.getInstance().isInCall()) {
            // While a call is active, a toast asks the user to try later and the click returns
            // true without dialing.
            ToastUtil.showToast(context.getResources().getString(R.string.rce_last_call_not_ended_please_try_again_later));
            return true;
        }

        // senderId is dialed when the record was received and targetId when it was sent, so the
        // callback goes to the other side of the record.
        String senderId = uiMessage.getSenderUserId();
        String targetId = uiMessage.getTargetId();

        // Directions other than RECEIVE and SEND, and media types other than AUDIO and VIDEO,
        // start no call; the method still returns false.
        if (uiMessage.getMessageDirection() == Message.MessageDirection.RECEIVE) {
            if (zjCallCancelMessage.getMediaType() == CallMediaType.AUDIO) {
                CallContext.startSingleAudioCall(recyclerViewHolder.getContext(), senderId);

            } else if (zjCallCancelMessage.getMediaType() == CallMediaType.VIDEO) {
                CallContext.startSingleVideoCall(recyclerViewHolder.getContext(), senderId);
            }
        }else if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            if (zjCallCancelMessage.getMediaType() == CallMediaType.AUDIO) {
                CallContext.startSingleAudioCall(recyclerViewHolder.getContext(), targetId);

            } else if (zjCallCancelMessage.getMediaType() == CallMediaType.VIDEO) {
                CallContext.startSingleVideoCall(recyclerViewHolder.getContext(), targetId);
            }
        }
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ZJCallCancelMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ZJCallCancelMessage zjCallCancelMessage) {
        // AUDIO gets the audio label; every other media type, null included, falls through to the
        // video label.
        if (zjCallCancelMessage.getMediaType() == CallMediaType.AUDIO) {
            return new SpannableString(context.getString(io.rong.callkit.R.string.rc_voip_message_audio));
        }

        return new SpannableString(context.getString(io.rong.callkit.R.string.rc_voip_message_video));

    }
}
