package io.rong.imkit.feature.location;

import android.content.Context;
import android.text.TextUtils;

import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant.RealTimeLocationErrorCode;
import io.rong.imlib.location.message.RealTimeLocationJoinMessage;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Live location sharing in the conversation on screen (the conversation screen binds it). Joining
 * tells the conversation (a start notice from the first sharer, a join notice from the others);
 * the map itself is a plain screen of the host.
 */
public class LocationManager3D {

    private Conversation.ConversationType conversationType;
    private String targetId;
    private boolean sharing;

    private static class Holder {
        private static final LocationManager3D INSTANCE = new LocationManager3D();
    }

    public static LocationManager3D getInstance() {
        return Holder.INSTANCE;
    }

    private LocationManager3D() {
    }

    /** The conversation now on screen; sharing in another one ends. */
    public void bindConversation(Conversation.ConversationType conversationType, String targetId) {
        if (this.conversationType != conversationType || !TextUtils.equals(this.targetId, targetId)) {
            sharing = false;
        }
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** Starts or joins sharing in the bound conversation. */
    public RealTimeLocationErrorCode joinLocationSharing() {
        if (conversationType == null || TextUtils.isEmpty(targetId)) {
            return RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_NOT_INIT;
        }
        if (!sharing) {
            List<String> participants = RongIMClient.getInstance().getRealTimeLocationParticipants(conversationType,
                    targetId);
            byte[] json = "{}".getBytes(StandardCharsets.UTF_8);
            MessageContent notice = participants == null || participants.isEmpty()
                    ? new RealTimeLocationStartMessage(json) : new RealTimeLocationJoinMessage(json);
            IMCenter.getInstance().sendMessage(Message.obtain(targetId, conversationType, notice), null, null,
                    (IRongCallback.ISendMessageCallback) null);
            sharing = true;
        }
        return RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS;
    }

    public void quitLocationSharing() {
        sharing = false;
    }

    /** Whether this user shares the location of the conversation. */
    public boolean isSharing(Conversation.ConversationType conversationType, String targetId) {
        return sharing && this.conversationType == conversationType && TextUtils.equals(this.targetId, targetId);
    }

    /** The sentence that tells the user why sharing could not start. */
    public String transRealTimeLocationErrorCode(RealTimeLocationErrorCode code) {
        Context context = IMCenter.getInstance().getContext();
        if (context == null) {
            return String.valueOf(code);
        }
        return code == RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS
                ? context.getString(R.string.rc_real_time_location_sharing)
                : context.getString(R.string.rc_real_time_location_not_init);
    }
}
