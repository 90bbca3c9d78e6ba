/*
 * Shows GIF messages without a content bubble or progress but with the read state, and blocks
 * opening a GIF whose media URL is null or fails the IM isolation check.
 */
package cn.rongcloud.rce.kit.provider;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.GIFMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.message.GIFMessage;

import java.util.List;

public class RceGIFMessageItemProvider extends GIFMessageItemProvider {

    public RceGIFMessageItemProvider() {
        super();
        mConfig.showProgress = false;
        mConfig.showReadState = true;
        mConfig.showContentBubble = false;
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, GIFMessage content, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        // Only a non-null URL that passes the isolation check reaches the base click handling.
        if (content.getMediaUrl() != null && !NetIsolationUtil.isIMIsolation(content.getMediaUrl().toString())) {
            return super.onItemClick(holder, content, message, position, uiMessages, listener);
        } else {
            //地址为空或处于IM隔离环境中，图片不予点击
            ToastUtil.showToast(R.string.current_environment_can_not_access);
            // Shows a toast and returns true instead of calling the base handler.
            return true;
        }
    }

}
