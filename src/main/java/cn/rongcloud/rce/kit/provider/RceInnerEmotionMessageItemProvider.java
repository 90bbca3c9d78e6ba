/*
 * Renders emotion messages as a single image, loaded with Glide into the iv_emotion view of this
 * provider's own layout, with no bubble. Each bind passes the EmotionMessage on to processText.
 * The conversation summary is the kit's fixed sticker string, and clicks do nothing here.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.ImageView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.GsonUtil;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * 表情消息，固定显示为图片
 */
public class RceInnerEmotionMessageItemProvider extends BaseMessageItemProvider<EmotionMessage> {

    private static final String TAG = "RceInnerEmotionMessageItemProvider";

    public RceInnerEmotionMessageItemProvider() {
        super();
        mConfig.showReadState = true;
        mConfig.showContentBubble = false;
    }

    /**
     * Uses the message's own width and height as the Glide target size when both are non-zero. If
     * either is zero it falls back to an 80 by 80 dp square. For example, a 120x0 message is drawn
     * at dp2px(80) on each side. The placeholder drawable shows while the URL loads.
     */
    private void processText(RecyclerViewHolder holder, int position, EmotionMessage msg) {
        // Serializes the whole message to JSON for the log on every bind.
        Log.d(TAG,"表情processText: 表情：" + GsonUtil.getInstance().objToJson(msg));
        ImageView imageView = holder.findViewById(R.id.iv_emotion);
        int width = msg.getWidth();
        int height = msg.getHeight();

        // A zero from either getter means the size is unknown, so one check covers both missing
        // dimensions.
        if (width != 0 && height != 0) {
            Glide.with(holder.getContext()).load(msg.getUrl()).placeholder(R.drawable.comm_ic_emotion_placeholder).override(width, height).into(imageView);
        } else {
            Glide.with(holder.getContext()).load(msg.getUrl()).placeholder(R.drawable.comm_ic_emotion_placeholder).override(DensityUtils.dp2px(80), DensityUtils.dp2px(80)).into(imageView);
        }
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_item_inner_emotion_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder rootHolder, EmotionMessage content, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        processText(holder, position, content);
    }

    @Override
    protected boolean isMessageViewType(MessageContent msg) {
        return msg instanceof EmotionMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, EmotionMessage msg) {
        // The summary ignores the message's content and always uses the same string resource.
        String content = context.getResources().getString(io.rong.imkit.R.string.rc_message_content_sticker);
        return new SpannableString(content);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, EmotionMessage data, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        // Returns false without doing anything, so this provider adds no tap behaviour.
        return false;
    }

}
