/*
 * Reuses the stock real-time-location start message rendering and only changes the bubble
 * background of the android.R.id.text1 view by message direction: the right-hand bubble for sent
 * messages and the left-hand bubble for all others.
 */
package cn.rongcloud.rce.kit.provider;

import android.view.View;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.RealTimeLocationMessageProvider;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Message;

@ProviderTag(
    messageContent = RealTimeLocationStartMessage.class
)
public class RceRealTimeLocationMessageItemProvider extends RealTimeLocationMessageProvider {
    public RceRealTimeLocationMessageItemProvider() {
    }

    public void bindView(View v, int position, RealTimeLocationStartMessage content, UIMessage message) {
        // The parent binds first, so the background set after it is the last one applied.
        super.bindView(v, position, content, message);
        // Every direction other than SEND, including received messages, gets the left bubble.
        if(message.getMessageDirection() == Message.MessageDirection.SEND) {
            v.findViewById(android.R.id.text1).setBackgroundResource(R.drawable.comm_ic_bubble_right);
        } else {
            v.findViewById(android.R.id.text1).setBackgroundResource(R.drawable.comm_ic_bubble_left);
        }

    }
}
