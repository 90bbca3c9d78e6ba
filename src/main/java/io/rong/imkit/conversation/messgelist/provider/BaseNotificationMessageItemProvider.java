package io.rong.imkit.conversation.messgelist.provider;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * A notice in the middle of the chat (group changes, tips): no portrait, no bubble, no send state.
 * Subclasses give the notice's layout in getItemChildLayoutId.
 */
public abstract class BaseNotificationMessageItemProvider<T extends MessageContent> extends BaseMessageItemProvider<T> {

    public BaseNotificationMessageItemProvider() {
        mConfig.showPortrait = false;
        mConfig.centerInHorizontal = true;
        mConfig.showContentBubble = false;
        mConfig.showProgress = false;
        mConfig.showWarning = false;
        mConfig.showReadState = false;
        mConfig.showSummaryWithName = false;
    }

    /** The notice's own layout. */
    protected abstract int getItemChildLayoutId(int viewType);

    @Override
    public int getItemLayoutId(int viewType) {
        return getItemChildLayoutId(viewType);
    }

    @Override
    protected RecyclerViewHolder onCreateMessageContentViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemChildLayoutId(viewType), parent, false);
        return new RecyclerViewHolder(view);
    }

    /** Notices do nothing on a tap. */
    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                  List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        return true;
    }

    /** Notices have no message menu. */
    @Override
    protected boolean onItemLongClick(RecyclerViewHolder holder, T t, UiMessage uiMessage, int position,
                                      List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        return true;
    }
}
