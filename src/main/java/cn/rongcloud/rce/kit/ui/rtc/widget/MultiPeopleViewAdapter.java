/*
 * Backs the meeting video grid with a list of Participant items kept in line with the shared
 * MeetinglDataManager state. The list is rebuilt either from the manager's people map or from a
 * seat order. Apart from the two-person case, a rebuild puts the local participant first. The
 * change, insert, remove and throttled reposition methods then edit entries by uuid, and each
 * reports the matching RecyclerView notification. The positional insert stores a stream URL in the
 * manager's stream map and removal deletes it; bindData reads that map to pick each tile's video
 * or falls back to a portrait.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.Participant;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.callkit.zj.meeting.MeetinglDataManager;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.utils.RongUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiPeopleViewAdapter extends BaseRecyclerAdapter<Participant> {

    /**
     * Seats matching either of these ids are skipped when the list is rebuilt from a seat order.
     */
    public static final String robotUUid1 = "00000000-0000-0000-0000-000000000000";
    public static final String robotUUid2 = "00000000-0000-0000-0000-000000000001";
    private final String TAG = "MultiPeopleViewAdapter";
    /**
     * Minimum gap in milliseconds between two repositionings accepted by changePeoplePosition.
     */
    private final long DURATION = 2000;
    private final int screenWidth = Math.min(RongUtils.getScreenWidth(), RongUtils.getScreenHeight()) - DensityUtils.dp2px(50);

    /**
     * 查询该成员在列表中的位置
     */
    public int getPositionInList(Participant participant) {
        // Matching is by uuid, not by object identity, so a newer Participant object for the same
        // person is found; TextUtils.equals also treats two null uuids as equal. The first match
        // wins and -1 means absent.
        String uuid = participant.getUuid();
        List<Participant> list = getData();
        for (int i = 0; i < list.size(); i++) {
            Participant p = list.get(i);
            if (TextUtils.equals(uuid, p.getUuid())) {
                return i;
            }
        }
        return -1;
    }

    public void resetDataSource() {
        List<Participant> list = new ArrayList<>();
        // One person gives an empty list, and two give only the person who is not in the big view.
        // Any other count, zero included, starts with the local participant.
        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() != 1) {
            if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 2) {
                // A copy, so removing the big-view entry leaves the manager's map untouched.
                Map<String, Participant> meetingPeopleMap = new HashMap<>(MeetinglDataManager.getInstance().getMeetingPeopleMap());
                meetingPeopleMap.remove(MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid());
                list.addAll(meetingPeopleMap.values());
            } else {
                /**
                 * 自己排在首位，其余成员随后
                 */
                Map<String, Participant> meetingPeopleMap = new HashMap<>(MeetinglDataManager.getInstance().getMeetingPeopleMap());
                list.add(0, MeetinglDataManager.getInstance().getMeetingPeopleMe());
                // The other members follow in HashMap iteration order, which HashMap does not
                // define.
                for (String key : meetingPeopleMap.keySet()) {
                    if (!TextUtils.equals(key, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                        list.add(meetingPeopleMap.get(key));
                    }
                }
            }
        }
        super.resetDataSource(list);
    }

    private long lastChangePeoplePositionTime;// 上次更换人物位置的时间

    /**
     * 更换人物位置，
     * @param oldPeoplePosition 人物需要移动到的位置
     * @param participant 需要更换人物的信息
     * @param streamUrl       成员的视频流地址
     */
    public void changePeoplePosition(int oldPeoplePosition, Participant participant, String streamUrl) {
        // lastChangePeoplePositionTime starts at 0, so the first call always passes. Example:
        // after a move accepted at 10000 ms, a call at 11500 ms is dropped silently and one at
        // 12001 ms runs. A call exactly 2000 ms later is also dropped because the test is strict.
        final long nowTime = System.currentTimeMillis();
        // 间隔两秒
        if (nowTime - lastChangePeoplePositionTime > DURATION) {
            // Only a participant already in the list is moved; otherwise nothing changes and the
            // timer is not restarted.
            int tempOldPeoplePosition = getPositionInList(participant);
            if (tempOldPeoplePosition != -1) {
                // tempOldPeoplePosition   原始位置
                // oldPeoplePosition       需要更换的位置
                getData().remove(tempOldPeoplePosition);
                // Reported as a removal followed by an insert rather than a move, so the adapter
                // sees two separate changes.
                notifyItemRemoved(tempOldPeoplePosition);

                // The target index applies to the list after the removal. If the participant was
                // the only entry, the list is now empty and it is added back at position 0.
                notifyItemInserted(oldPeoplePosition, participant, streamUrl);

                // The time is taken after the insert, so the next window starts when this move has
                // finished.
                lastChangePeoplePositionTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 初始化成员列表
     */
    public synchronized void resetDataSource(List<String> seatList) {
        // A null seat order falls back to building the list from the people map.
        if (seatList == null) {
            resetDataSource();
            return;
        }
        List<Participant> dataList = new ArrayList<>();
        // 添加自己到首页
        dataList.add(0, MeetinglDataManager.getInstance().getMeetingPeopleMe());
        // Seats keep their given order. Seats with no entry in the people map are dropped, and a
        // seat listed twice is added twice.
        for (String seat : seatList) {
            if (TextUtils.equals(robotUUid1, seat) || TextUtils.equals(robotUUid2, seat)) {
                //机器人暂时不需要处理
                continue;
            }
            if (TextUtils.equals(MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid(), seat)) {
                //已经写入过
                continue;
            }
            Participant participant = MeetinglDataManager.getInstance().getMeetingPeopleMap().get(seat);
            if (participant != null) {
                dataList.add(participant);
            }
        }
        super.resetDataSource(dataList);
    }

    /**
     * 成员变化
     */
    public void notifyItemChanged(Participant participant) {
        if (participant == null) {
            return;
        }
        // The passed object replaces the stored one with the same uuid, so later binds read its
        // fields.
        int position = getPositionInList(participant);
        if (position != -1) {
            getData().set(position, participant);
            notifyItemChanged(position);
        }
    }

    /**
     * 新人列表中添加成员
     */
    public synchronized void notifyItemInserted(Participant participant) {
        // Appends without touching the stream map, so the tile shows video only if the map already
        // holds a URL for this uuid.
        getData().add(participant);
        notifyItemInserted(getData().size() - 1);
    }

    /**
     * 将新人添加到指定位置
     * @param position 添加的位置
     * @param participant 成员信息
     * @param streamUrl 成员的视频流地址
     */
    public synchronized void notifyItemInserted(int position, Participant participant, String streamUrl) {
        /**
         * 1.记录成员地址
         */
        if (!TextUtils.isEmpty(streamUrl)) {
            // An empty or null URL leaves any earlier entry for this uuid in place.
            MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().put(participant.getUuid(), streamUrl);
        }
        /**
         * 2.将成员添加到所在位置
         */
        int size = getData().size();
        // Positions past the end append. The insert is reported at its position.
        // Example: size 5 after insert at 2 reports an insert at 2.
        position = Math.min(position, size);
        // Only the upper bound is clamped, so callers must pass a non-negative position.
        getData().add(position, participant);
        notifyItemInserted(position);
    }

    /**
     * 成员退出video会议
     */
    public synchronized void notifyItemRemoved(Participant participant) {
        if (participant == null) {
            return;
        }
        String uuid = participant.getUuid();

        /**
         * 删除成员的地址
         */
        MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().remove(uuid);
        // The stream URL has already been dropped, even when the participant turns out not to be
        // in the list.
        int position = getPositionInList(participant);
        if (position != -1) {
            getData().remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Mirror flag applied to every video view in bindData and set through setCameraDirectionFront.
     */
    private boolean isCameraDirectionFront;

    @Override
    protected int getItemLayoutId(int type) {
        return R.layout.view_online_meeting_video_item;
    }

    @Override
    protected void bindData(final RecyclerViewHolder holder, int position, final Participant datas) {
        // A null item leaves the recycled view exactly as it was last bound.
        if (datas == null) {
            return;
        }
        final RelativeLayout container = holder.findViewById(R.id.container);
        //设置container的固定大小
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // Fixed at 98 x 116 dp on every bind, whatever the layout file declares.
        layoutParams.width = ScreenUtil.dip2px(container.getContext(), 98);
        layoutParams.height = ScreenUtil.dip2px(container.getContext(), 116);
        RelativeLayout rlSpeaking = holder.findViewById(R.id.rl_speaking);
        ImageView ivPortrait = holder.findViewById(R.id.iv_user_portrait);
        // The display name is passed as both arguments to build the default avatar, which is
        // loaded on every bind; whether it is shown is decided further down.
        String url = DefaultPortraitGenerate.generateDefaultAvatar(datas.getDisplay_name(), datas.getDisplay_name(), -1);
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivPortrait.getContext(), url, ivPortrait);
        //静音图标
        ImageView ivMute = holder.getImageView(R.id.iv_mute);
        // The icon shows when the server flag is the string YES or local_audio equals 1; any other
        // flag value counts as unmuted.
        boolean isMute = TextUtils.equals(datas.getIs_muted(), "YES") ? true : false;
        boolean isLocalMute = datas.getLocal_audio() == 1;
        boolean isShowMuteIcon = isMute || isLocalMute;
        ivMute.setVisibility(isShowMuteIcon ? View.VISIBLE : View.GONE);

        LinearLayout llyName = holder.findViewById(R.id.lly_name);
        TextView tvName = holder.getTextView(R.id.tv_name);
        String name = datas.getDisplay_name();
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        //自己需在名字后加"(我)"，"(Me)"
        String me = holder.getContext().getString(R.string.me);
        //是否为host
        boolean isHost = TextUtils.equals(datas.getRole(), "chair");
        //是否为自己
        boolean isMe = TextUtils.equals(datas.getUuid(), MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid());
        // Example: the host on their own tile gets the host prefix plus the me suffix, with no
        // name. Others see the host as the prefix plus the name. An ordinary member gets the name,
        // with the suffix only on their own tile.
        StringBuilder sb = new StringBuilder();
        if (isHost) {
            sb.append(holder.getContext().getString(R.string.rce_conference_host_colon));
            if (!isMe) {
                sb.append(name);
            }
        } else {
            sb.append(name);
        }
        if (isMe) {
            sb.append("(" + me + ")");
        }
        tvName.setText(sb.toString());
        // Visibility depends on the raw name only, so an unnamed host or local tile hides the
        // label even though sb holds text.
        llyName.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        if (TextUtils.equals(datas.getIs_speaking(), "YES")) {
            rlSpeaking.setVisibility(View.VISIBLE);
            container.setBackgroundResource(R.drawable.bg_transparent_16_stroke_43cf7c_0_5);
        } else {
            rlSpeaking.setVisibility(View.INVISIBLE);
            container.setBackgroundResource(R.drawable.bg_ffffff_16_stroke_a7a9ab_0_5);
        }
        // Presenting sets is_vmuted to YES on the data object itself, so the tile shows the
        // portrait now and the flag stays set on that object afterwards.
        if (TextUtils.equals(datas.getIs_presenting(), "YES")) {
            datas.setIs_vmuted("YES");
        }
        SELBEMEXView viewVideo = holder.findViewById(R.id.view_video);
        viewVideo.setZOrder(0);
        viewVideo.setObjectFit("cover");
        // Uses the flag as last set; changing it does not rebind tiles already shown.
        viewVideo.setMirror(isCameraDirectionFront);

        boolean isVmuted = TextUtils.equals(datas.getIs_vmuted(), "YES") ? true : false;
        boolean isLocalVuted = datas.getLocal_camera() == 1;
        boolean isTurnoffCamera = isVmuted || isLocalVuted;
        // A camera turned off by flag or by local_camera 1 shows the portrait and releases the
        // video view's stream.
        if (isTurnoffCamera) {
            //显示用户头像
            ivPortrait.setVisibility(View.VISIBLE);
            viewVideo.setVisibility(View.GONE);
            viewVideo.setCleanRender(true);
            viewVideo.release();
        } else {
            ivPortrait.setVisibility(View.GONE);
            viewVideo.setVisibility(View.VISIBLE);
            // The stream is looked up by uuid in the same map that the positional insert writes.
            if (!TextUtils.isEmpty(datas.getUuid())) {
                //获取当前参会者的streamUrl,根据streamUrl 设置viewVideo上显示的视频
                String streamUrl = MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().get(datas.getUuid());
                // With no stored URL the video view stays visible and its previous render is cleared.
                if (!TextUtils.isEmpty(streamUrl)) {
                    viewVideo.setStreamURL(streamUrl);
                    SLog.d("Teams-VideoMeeting", TAG, "viewVideo.setStreamURL=========" + streamUrl);
                } else {
                    viewVideo.setCleanRender(true);
                    viewVideo.release();
                }
            }
        }
    }

    /**
     * 是否是前置摄像头
     */
    public void setCameraDirectionFront(boolean isCameraDirectionFront) {
        // Visible tiles keep their old mirroring until they are bound again.
        this.isCameraDirectionFront = isCameraDirectionFront;
    }

}
