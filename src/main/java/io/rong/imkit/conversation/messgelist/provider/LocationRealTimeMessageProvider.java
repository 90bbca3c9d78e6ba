/*
 * Renders the message that starts real-time location sharing as a tappable bubble in the message
 * list. Tapping it runs a permission chain: foreground location first, then background location on
 * Android 10 and later. Only after both succeed does it join sharing through LocationManager3D. On
 * success it opens the map screen, passing the current participant list, and records an analytics
 * event. On failure it shows a toast.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.location.AMapRealTimeActivity3D;
import io.rong.imkit.feature.location.LocationManager3D;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.RealTimeLocationConstant;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds only RealTimeLocationStartMessage content, as decided by isMessageViewType.
 */
public class LocationRealTimeMessageProvider extends BaseMessageItemProvider<RealTimeLocationStartMessage> {

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_share_location_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder, RealTimeLocationStartMessage realTimeLocationStartMessage, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        TextView view = holder.findViewById(R.id.rc_location);
        // Sent and received bubbles show the same text, and only the side of the icon differs: the
        // right-hand icon for sent messages and the left-hand icon for received ones.
        if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            Drawable right = holder.getContext().getResources().getDrawable(R.drawable.rc_icon_rt_message_right);
            right.setBounds(0, 0, 29, 41);
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
            view.setCompoundDrawablePadding(10);
            view.setText(holder.getContext().getResources().getString(R.string.rc_real_time_location_sharing));

        } else {
            Drawable left = view.getResources().getDrawable(R.drawable.rc_icon_rt_message_left);
            left.setBounds(0, 0, 29, 41);
            view.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            view.setCompoundDrawablePadding(10);
            view.setText(holder.getContext().getResources().getString(R.string.rc_real_time_location_sharing));
        }
    }

    /**
     * Returning true marks the tap as handled by this provider.
     */
    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, RealTimeLocationStartMessage realTimeLocationStartMessage, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        joinMap(holder.getContext(), uiMessage);
        return true;
    }


    /**
     * Joins only when all three foreground permissions are granted and, on API level 29 or later,
     * background location as well. A missing background permission shows the dialog and tips and
     * does not join. A missing foreground permission is requested only when the context is an
     * Activity; with any other context the tap does nothing.
     */
    private void joinMap(Context context, UiMessage message) {
        String permission1[] = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE
        };
        String permission2[] = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
        if (PermissionCheckUtil.checkPermissions(context, permission1)) {
            // ACCESS_BACKGROUND_LOCATION exists from Android 10 (Q) onward, so older versions skip
            // this extra check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (PermissionCheckUtil.checkPermissions(context, permission2)) {
                    joinShareLocation(context, message.getMessage());
                } else {
                    PermissionDialogUtil.showBackgroundLocationDialog((Activity) context, null);
                    PermissionDialogUtil.showBackgroundLocationTips((Activity) context);
                }
            } else {
                joinShareLocation(context, message.getMessage());
            }
        } else {
            if (context instanceof Activity) {
                PermissionUtils.permission(permission1)
                        .callback(
                                new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        joinShareLocation(context, message.getMessage());
                                    }

                                    @Override
                                    public void onDenied() {
                                        PermissionDialogUtil.showLocationDialog((Activity) context, null);
                                    }
                                })
                        .request();
                // The tips are shown right after request() is issued, whatever the outcome of the
                // request.
                PermissionDialogUtil.showLocationTips((Activity) context);
            }
        }
    }

    /**
     * Participants are read for the message's conversation before joining. They are attached only
     * when the list is an ArrayList, because putStringArrayListExtra takes that type; any other
     * List is left out of the intent.
     */
    private void joinShareLocation(Context context, Message message) {
        List<String> participants =
                RongIMClient.getInstance()
                        .getRealTimeLocationParticipants(
                                message.getConversationType(), message.getTargetId());
        RealTimeLocationConstant.RealTimeLocationErrorCode errorCode =
                LocationManager3D.getInstance().joinLocationSharing();
        if (errorCode == RealTimeLocationConstant.RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS) {
            Intent intent = new Intent(context, AMapRealTimeActivity3D.class);
            if (participants != null && participants instanceof ArrayList) {
                intent.putStringArrayListExtra("participants", (ArrayList<String>) participants);
            }
            // The context comes from the view holder and may not be an Activity, so NEW_TASK lets
            // the activity start from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            // The event id joins the cached domain account and account name with an underscore;
            // for example, "dom" and "user" give "dom_user".
            String loginId =
                    CacheManager.getInstance().getCacheGetWayDomainAccount()
                            + "_"
                            + CacheManager.getInstance().getCacheGetWayAccountName();
            // The event is recorded only after a successful join and start of the map screen.
            RadarUtils.getInstance().onEventVersion2("extension_plugin", loginId, "location_share");
        } else {
            ToastUtil.showToast(
                    LocationManager3D.getInstance().transRealTimeLocationErrorCode(errorCode));
        }
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof RealTimeLocationStartMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, RealTimeLocationStartMessage data) {
        // Returns null when the message or its content is null. Otherwise the summary is a fixed
        // start-of-sharing string, whatever the content holds.
        if (data == null || data.getContent() == null) {
            return null;
        }
        return new SpannableString(context.getResources().getString(R.string.rc_real_time_location_start));
    }
}
