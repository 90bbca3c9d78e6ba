/*
 * Binds a placeholder link message as a plain text row with a copy icon. Bind first blocks touches
 * on the row, then wires the copy icon to the message URL, and last writes the message text into
 * tv_content. The row opens nothing when tapped, shows no read state and returns a null summary.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.OGUrlParserPlaceHolderContentMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * 占位消息提供者，OGUrl没有解析出内容 提供者
 */
public class RceOGUrlParserPlaceHolderItemProvider extends BaseMessageItemProvider<OGUrlParserPlaceHolderContentMessage> {
    private static final String TAG = "RceOGUrlParserPlaceHolderItemProvider";


    /**
     * Read state is hidden for placeholder rows.
     */
    public RceOGUrlParserPlaceHolderItemProvider() {
        mConfig.showReadState = false;
    }

    private void processText(RecyclerViewHolder holder, final int position, final OGUrlParserPlaceHolderContentMessage data) {
        Log.d(TAG, "processText22: RceOGUrlParserPlaceHolderItemProvider");
        holder.text(R.id.tv_content, data.getContent());
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_item_ogurl_parser_placeholder_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder,
                                                RecyclerViewHolder parentHolder,
                                                final OGUrlParserPlaceHolderContentMessage content,
                                                UiMessage uiMessage,
                                                int position,
                                                List<UiMessage> list,
                                                IViewProviderListener<UiMessage> listener) {
        ImageView ivCopy = holder.findViewById(R.id.iv_copy);

        // Returning true swallows every touch that reaches the row itself, so its own click and
        // long-press do nothing. A child that handles a touch, such as the copy icon, receives it
        // first.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Log.d(TAG, "1122bindMessageContentViewHolder: RceOGUrlParserPlaceHolderItemProvider");
        ivCopy.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Copies the URL field, not the displayed text.
                SystemUtil.copyTextToClipboard(v.getContext(),content.getUrl());
            }
        });

        processText(holder, position, content);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        if (messageContent instanceof OGUrlParserPlaceHolderContentMessage) {
            return true;
        }
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, OGUrlParserPlaceHolderContentMessage content) {
        // A null summary means this provider supplies no conversation-list digest text.
        return null;
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder,
                                  OGUrlParserPlaceHolderContentMessage content,
                                  UiMessage uiMessage,
                                  int position,
                                  List<UiMessage> list,
                                  IViewProviderListener<UiMessage> listener) {
        // Returning true reports the click as handled without doing anything.
        return true;
    }
}
