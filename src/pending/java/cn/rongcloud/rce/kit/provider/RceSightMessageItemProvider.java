/*
 * Extends the stock short-video message item. After the parent binds, a media URL flagged by
 * NetIsolationUtil.isIMIsolation turns the thumbnail into a grey isolation drawable and hides the
 * play tag and the duration. For burn-after-reading messages, the destruct overlay gets the same
 * drawable and its hint and fire icon are hidden. Messages without a media URL keep the parent's
 * look.
 */
package cn.rongcloud.rce.kit.provider;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.SightMessageItemProvider;
import io.rong.message.SightMessage;

/**
 * Registers this provider for SightMessage, with no progress display and with read state shown.
 */
@ProviderTag(
        messageContent = SightMessage.class,
        showProgress = false,
        showReadState = true
)
public class RceSightMessageItemProvider extends SightMessageItemProvider {
    public RceSightMessageItemProvider() {
    }

    public void bindView(View v, int position, SightMessage content, UIMessage message) {
        super.bindView(v, position, content, message);
        // The media URL is converted with toString below, so a null URL returns early and leaves
        // the parent's rendering as is.
        if (null == content.getMediaUrl()) return;
        // 视频地址被网络隔离时显示隔离样式
        if (NetIsolationUtil.isIMIsolation(content.getMediaUrl().toString())) {
            AsyncImageView imageView = (AsyncImageView) v.findViewById(R.id.rc_sight_thumb);
            imageView.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.rce_fg_grey_isolation));
            //覆盖默认样式
            ImageView imageViewTag = (ImageView) v.findViewById(R.id.rc_sight_tag);
            imageViewTag.setVisibility(View.GONE);
            TextView duration = (TextView) v.findViewById(R.id.rc_sight_duration);
            duration.setVisibility(View.GONE);
            // Burn-after-reading messages show a separate overlay, which also has to be covered.
            if (content.isDestruct()) {
                //覆盖阅后即焚的样式为隔离样式
                FrameLayout destructClick = (FrameLayout) v.findViewById(R.id.rc_destruct_click);
                destructClick.setBackground(ContextCompat.getDrawable(v.getContext(), R.drawable.rce_fg_grey_isolation));
                TextView destructClickHint = (TextView) v.findViewById(R.id.rc_destruct_click_hint);
                destructClickHint.setVisibility(View.GONE);
                FrameLayout receiverFire = (FrameLayout) v.findViewById(R.id.fl_receiver_fire);
                receiverFire.setVisibility(View.GONE);
            }

        }
    }
}
