/*
 * Shows the people, organizations and groups invited to a meeting or schedule, each row with a
 * portrait, a name and an invite-state icon. Callers open it through startInvitePeopleActivity,
 * which puts the list and the schedule flag into the Intent; createApp reads both back before it
 * builds the RecyclerView. The inner adapter takes its size from the activity's invitePeopleList,
 * and each view holder reads its row from that same list, so both inner classes share that one
 * field. Portraits come from the item's own URL, a cached staff record, a fixed team icon or an
 * asynchronous group lookup.
 */
package com.brivario.schedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.utils.ScheduleConst;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheckInvitePeopleActivity extends BaseActivity {

    private SelectedInvitePeopleAdapter adapter;
    private TextView titleView;
    private List<MeetingInviteInfo> invitePeopleList = new ArrayList<>();
    private boolean isSchedule;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The extra keys here must match the ones written in startInvitePeopleActivity.
        Serializable serializableExtra = getIntent().getSerializableExtra("selectedInvitePeopleInfo");
        invitePeopleList = (List<MeetingInviteInfo>) serializableExtra;
        // The extras are read before the adapter is created, because the adapter receives
        // isSchedule through its constructor.
        isSchedule = getIntent().getBooleanExtra("isSchedule", false);
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_selected_meetingpeople);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SelectedInvitePeopleAdapter(isSchedule);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
    }

    /**
     * The list is cast to Serializable, so the runtime list must be a serializable implementation
     * such as ArrayList, or the cast throws ClassCastException.
     */
    public static void startInvitePeopleActivity(Fragment pager, List<MeetingInviteInfo> resultList, boolean isSchedule) {
        Intent intent = new Intent(pager.getContext(), CheckInvitePeopleActivity.class);
        intent.putExtra("isSchedule", isSchedule);
        intent.putExtra("selectedInvitePeopleInfo", (Serializable) resultList);
        pager.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same path as the toolbar back action.
        onBackClick();
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View barView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView back = barView.findViewById(R.id.ibtn_back);
        titleView = barView.findViewById(R.id.tv_title);
        titleView.setText(R.string.rce_selected_contacts);
        // The action-bar back button calls finish directly instead of going through onBackClick.
        back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * 邀请人员adapter
     */
    private class SelectedInvitePeopleAdapter extends RecyclerView.Adapter {

        private final boolean isSchedule;

        public SelectedInvitePeopleAdapter(boolean isSchedule) {
            this.isSchedule = isSchedule;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row returns the same layout resource id as its view type, and
            // onCreateViewHolder inflates that id directly.
            return R.layout.adapter_item_invite_container;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new SelectedInvitePeopleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SelectedInvitePeopleViewHolder holder1 = (SelectedInvitePeopleViewHolder) holder;
            // Hides the divider on the last row only: with three invitees, positions 0 and 1 show
            // it and position 2 hides it.
            holder1.viewLineInvite.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            holder1.update(position, isSchedule);
        }

        @Override
        public int getItemCount() {
            return invitePeopleList.size();
        }
    }

    /**
     * 邀请人员列表项 adapter_item_invite_container holder
     */
    private class SelectedInvitePeopleViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        private ImageView ivPortrait;
        private ImageView ivMeetingInviteState;
        private TextView tvUserName;
        private View viewLineInvite;

        SelectedInvitePeopleViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            ivPortrait = itemView.findViewById(R.id.iv_user_portrait);
            ivMeetingInviteState = itemView.findViewById(R.id.iv_meeting_invite_state);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            viewLineInvite = itemView.findViewById(R.id.view_line_invite);
        }

        public Context getContext() {
            return context;
        }

        /**
         * Reads the row from the activity's invitePeopleList by position, so the list must not
         * change size between getItemCount and binding.
         */
        void update(final int position, boolean isSchedule) {
            MeetingInviteInfo info = invitePeopleList.get(position);
            // The tag marks which item this recycled holder currently shows; the asynchronous
            // group callback below compares against it.
            itemView.setTag(info);
            if (info != null) {
                String portraitUrl = info.getPortraitUrl();
                // An empty or null URL falls back to a lookup chosen by invitee type; a type
                // outside the three checked leaves the portrait as it was.
                if (TextUtils.isEmpty(portraitUrl)) {
                    if (ScheduleConst.SelectIdType.STAFF.equals(info.getInviteeType())) {
                        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(info.getTargetId());
                        // On a cache miss nothing is loaded and the portrait is cleared.
                        if (null != staffInfo) {
                            // 加载圆形人员头像
                            GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivPortrait.getContext(), staffInfo.getPortraitUrl(),
                                    ivPortrait);
                        } else {
                            ivPortrait.setImageDrawable(null);
                        }
                    } else if (ScheduleConst.SelectIdType.ORGNIZATION.equals(info.getInviteeType())) {
                        ivPortrait.setImageDrawable(ContextCompat.getDrawable(ivPortrait.getContext(),
                                R.drawable.rce_ic_tab_team));
                    } else if (ScheduleConst.SelectIdType.GROUP.equals(info.getInviteeType())) {
                        // The group lookup may finish after the holder has been recycled for
                        // another row; onFail does nothing, so the previous image stays.
                        UserDataCacheManager.getInstance().getGroupInfo(info.getTargetId(), new Callback<GroupInfo>() {
                            @Override
                            public void onSuccess(GroupInfo content) {
                                // Compares by reference, so the image loads only if this holder
                                // still shows the same info object that started the request.
                                if (ivPortrait != null && itemView.getTag() == info) {
                                    GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivPortrait.getContext(), content.getPortraitUrl(),
                                            ivPortrait);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {

                            }
                        });
                    }
                } else {
                    // 加载圆形人员头像
                    GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivPortrait.getContext(), portraitUrl, ivPortrait);
                }
                tvUserName.setText(info.getName());
                // In schedule mode acceptType replaces status as the value that picks the icon.
                int inviteState = info.getStatus();
                if (isSchedule) {
                    inviteState = info.getAcceptType();
                }
                // Only the three listed codes change the icon. Any other value hides it.
                if (inviteState == MeetingEnum.MEETING_INVITE_STATE_NONE.code) {
                    ivMeetingInviteState.setVisibility(View.GONE);
                } else if (inviteState == MeetingEnum.MEETING_INVITE_STATE_ACCEPT.code) {
                    ivMeetingInviteState.setVisibility(View.VISIBLE);
                    ivMeetingInviteState.setImageResource(R.drawable.rce_ic_meeting_invite_accept);
                } else if (inviteState == MeetingEnum.MEETING_INVITE_STATE_REFUSE.code) {
                    ivMeetingInviteState.setVisibility(View.VISIBLE);
                    ivMeetingInviteState.setImageResource(R.drawable.rce_ic_meeting_invite_refuse);
                } else {
                    ivMeetingInviteState.setVisibility(View.GONE);
                }
            }
        }
    }
}
