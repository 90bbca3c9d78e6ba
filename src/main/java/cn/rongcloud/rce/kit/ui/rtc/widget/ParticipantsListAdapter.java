/*
 * Binds meeting participants into a RecyclerView, one row per Participant, with name, generated
 * avatar, host badge and mic and camera icons. Mute and camera-off each combine a meeting-level
 * flag with the participant's local state. The rows are also styled as one rounded card group. The
 * first row gets a rounded top, the last a rounded bottom, and a lone row is rounded all round.
 * This styling is based on the item count at bind time.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.selbemex.entities.Participant;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

import java.util.Collection;

public class ParticipantsListAdapter extends BaseRecyclerAdapter<Participant> {

    /**
     * UUID of the local user, compared with each item's uuid while binding.
     */
    private final String meUUID;

    public ParticipantsListAdapter(Collection<Participant> collection, String meUUID) {
        super(collection);
        this.meUUID = meUUID;
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_adapter_online_meeting_participants_list;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, Participant item) {
        ImageView userImageView = holder.findViewById(R.id.iv_user_portrait);
        RelativeLayout rootView = holder.findViewById(R.id.participants_root);
        View lineView = holder.findViewById(R.id.participant_line);

        TextView userNameTextView = holder.getTextView(R.id.tv_user_name);
        if (TextUtils.equals(meUUID, item.getUuid())) {
            userNameTextView.setText(item.getDisplay_name());
        } else {
            userNameTextView.setText(item.getDisplay_name());
        }

        // The avatar is always the generated default built from the display name and uuid; no
        // remote photo is loaded here.
        Uri defaultUri = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(item.getDisplay_name(), item.getUuid(), 0));
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(userImageView.getContext(), defaultUri, userImageView);

        // The host is matched by the exact, case-sensitive role string "chair"; a null role counts
        // as not host.
        boolean isHost = TextUtils.equals(item.getRole(), "chair");
        TextView hostTextView = holder.getTextView(R.id.tv_host);
        hostTextView.setVisibility(isHost ? View.VISIBLE : View.GONE);

//        静音状态
        boolean isMute_multi = TextUtils.equals(item.getIs_muted(), "YES");
//        本地麦克风静音状态
        boolean isMute_s = item.getLocal_audio() == 1;
        ImageView muteImageView = holder.getImageView(R.id.iv_mic);
        // Either flag alone shows the closed mic. For example, is_muted "NO" with local_audio 1
        // still shows muted.
        boolean isMute = isMute_multi || isMute_s;
        if (isMute) {
            muteImageView.setImageResource(R.drawable.rce_ic_online_meeting_participants_mic_close);
        } else {
            muteImageView.setImageResource(R.drawable.rce_ic_online_meeting_participants_mic_open);
        }

//        禁用摄像头状态
        boolean isShutdownCamera_multi = TextUtils.equals(item.getIs_vmuted(), "YES");
//        本地摄像头关闭状态
        boolean isShutdownCamera_single = item.getLocal_camera() == 1;
        ImageView cameraImageView = holder.getImageView(R.id.iv_camera);
        // The camera icon follows the same rule: a meeting-level "YES" or a local_camera of 1
        // shows it closed.
        boolean isShutdownCamera = isShutdownCamera_multi || isShutdownCamera_single;
        if (isShutdownCamera) {
            cameraImageView.setImageResource(R.drawable.rce_ic_online_meeting_participants_camera_close);
        } else {
            cameraImageView.setImageResource(R.drawable.rce_ic_online_meeting_participants_camera_open);
        }
        // The background and divider depend on the row's position in the whole list. With 3 items,
        // position 0 gets the top-rounded background and a line, 1 plain white with a line, and 2
        // the bottom-rounded background with no line. Since getItemCount is read at bind time,
        // rows bound earlier are restyled only when they are rebound.
        if (getItemCount() == 1) {
            rootView.setBackgroundResource(R.drawable.bg_ffffff_16);
            lineView.setVisibility(View.GONE);
        } else if (getItemCount() > 1) {
            if (position == 0) {
                rootView.setBackgroundResource(R.drawable.bg_ffffff_top_16);
                lineView.setVisibility(View.VISIBLE);
            } else if (position == getItemCount() - 1) {
                rootView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                lineView.setVisibility(View.GONE);
            } else {
                rootView.setBackgroundColor(Color.WHITE);
                lineView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Participant getItem(int position) {
        return super.getItem(position);
    }
}
