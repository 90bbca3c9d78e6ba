/*
 * Shows the live meeting's participant list and lets the host control it. On creation it reads the
 * caller's uuid and the MeetingStartInfo from the intent, registers with EventBus and fills the
 * adapter from MeetingManager's participant map; each ParticipantsEvent rebuilds the list and a
 * DisconnectEvent closes the screen. The user found to be chair gets mute-all buttons and a
 * per-participant sheet that toggles audio or video through MeetingManager. A bottom menu offers
 * inviting people or adding a smart meeting room, and results with request code 102 are turned
 * into RongIM invite messages. The back button, system back and slide-back all reopen
 * StartMeetingActivityGrid before finishing.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.widget.ParticipantsListAdapter;
import cn.rongcloud.rce.kit.ui.rtc.widget.ParticipantsOperateBottomSheetDialog;
import cn.rongcloud.select.SelectConversationActivity;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.google.gson.Gson;
import com.selbemex.entities.Participant;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.message.RMInviteMessage;
import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.callkit.zj.call.CallMediaType;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetingStartInfo;
import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @PackageName: cn.rongcloud.rce.kit.ui.rtc
 * @Description: 成员列表界面
 */
public class OnlineMeetingParticipantsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView tvAllMute;
    private TextView tvAllMuteCancel;
    private TextView tvInvite;
    /**
     * Starts from the I_AM_HOST extra (false when absent, and startActivity below never sets it)
     * and is switched to true by getParticipantsList once this user shows up as chair; nothing
     * sets it back to false.
     */
    private boolean isMeHost;
    /**
     * The current user's participant uuid: it marks the user's own row in the adapter, detects
     * host status and keeps the host from opening the operate sheet on themself.
     */
    private String meUUid;
    private ParticipantsListAdapter participantsListAdapter;
    private MeetingStartInfo meetingStartInfo;
    /**
     * Local view of the mute-all state only; it is not read from MeetingManager, so it starts
     * false each time this screen opens and just follows the host's own button presses.
     */
    private boolean isAllGuestsMuted = false;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_online_meeting_participants_list);
        // Registered before initView so that participant and disconnect events posted while the
        // list loads are not missed; onDestroy removes the registration.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in createApp; without it EventBus would keep delivering events
        // to this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        isMeHost = getIntent().getBooleanExtra(CommonConstant.MeetingConst.I_AM_HOST,false);
        meetingStartInfo = getIntent().getParcelableExtra(CommonConstant.MeetingConst.MEETING_START_INFO);
        meUUid = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_ME_UUID);
        recyclerView = findViewById(R.id.recyclerView);
        tvAllMute = findViewById(R.id.tv_all_mute);
        tvAllMuteCancel = findViewById(R.id.tv_all_mute_cancel);
        tvInvite = findViewById(R.id.tv_invite);

        // The adapter starts empty and is filled by getParticipantsList; it receives meUUid so it
        // can tell the current user's row apart.
        participantsListAdapter = new ParticipantsListAdapter(new ArrayList<>(),meUUid);
        participantsListAdapter.setOnItemClickListener(new OnItemClickListener());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(participantsListAdapter);
        getParticipantsList();
    }

    /**
     * 获取成员列表
     */
    private void getParticipantsList() {
        // Rebuilds the whole list from MeetingManager's map each time it runs, so repeated
        // ParticipantsEvents replace the data rather than append to it.
        Map<String, Participant>  participantsListMap = MeetingManager.getInstance().getParticipantsMap();
        List<Participant> meetingPeopleInfoList = new ArrayList<>();
        for (Participant participant:participantsListMap.values()){
            //会议平台默认创建的成员
            if(TextUtils.equals(participant.getUuid(),"00000000-0000-0000-0000-000000000000")||TextUtils.equals(participant.getUuid(),"00000000-0000-0000-0000-000000000001")){
                continue;
            }
            // Chairs are inserted at index 0, so they sort ahead of guests; for map values A
            // (guest), B (chair), C (guest) the list becomes [B, A, C]. With several chairs the
            // last one met ends up first.
            if(TextUtils.equals(participant.getRole(),"chair")){
                meetingPeopleInfoList.add(0,participant);
                if(TextUtils.equals(meUUid,participant.getUuid())){
                    isMeHost = true;
                }
            }else{
                meetingPeopleInfoList.add(participant);
            }
        }
        // Visibility is refreshed before the data so the mute buttons reflect an isMeHost that may
        // have just been set inside the loop above.
        runOnUiThread(() -> {
            updateMuteControlVisibility();
            participantsListAdapter.resetDataSource(meetingPeopleInfoList);
            participantsListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * 主持人才允许操作全体静音
     */
    private void updateMuteControlVisibility() {
        // Non-hosts never see either mute button; for the host exactly one of the two is shown,
        // chosen by isAllGuestsMuted.
        if (!isMeHost) {
            tvAllMute.setVisibility(View.GONE);
            tvAllMuteCancel.setVisibility(View.GONE);
            return;
        }
        if (isAllGuestsMuted) {
            tvAllMute.setVisibility(View.GONE);
            tvAllMuteCancel.setVisibility(View.VISIBLE);
        } else {
            tvAllMute.setVisibility(View.VISIBLE);
            tvAllMuteCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionLayout = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = actionLayout.findViewById(R.id.ibtn_back);
        TextView tvTitle = actionLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rce_online_meeting_participants);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * 全体静音，并取消自己的静音
     * @param view
     */
    public void onAllMuteClick(View view){
        // The flag and buttons change at once, before MeetingManager reports anything, which is
        // why the toast only says the request was sent.
        isAllGuestsMuted = true;
        updateMuteControlVisibility();
        MeetingManager.getInstance().setMuteAllGuests(true);
        // Muting all guests is followed by explicitly unmuting the host's own uuid so the host can
        // keep talking.
        MeetingManager.getInstance().setParticipantMute(meUUid,false);
        ToastUtil.showToast(R.string.rce_online_meeting_has_send_request);
    }

    /**
     * Undoes onAllMuteClick but leaves each guest's individual mute state to the guests, sending
     * only the mute-all switch as false.
     */
    public void onAllMuteCancelClick(View view){
        isAllGuestsMuted = false;
        updateMuteControlVisibility();
        MeetingManager.getInstance().setMuteAllGuests(false);
        ToastUtil.showToast(R.string.rce_online_meeting_has_send_request);
    }

    /**
     * 邀请
     * @param view
     */
    public void onInviteClick(View view){
        List<BottomMenuDialogNew.ButtonInfo> items = new ArrayList<>();
        BottomMenuDialogNew.ButtonInfo invitePaticipantInfo = new BottomMenuDialogNew.ButtonInfo(R.drawable.rce_ic_online_meeting_invite_paticipant, getString(R.string.qf_txt_participant));
        BottomMenuDialogNew.ButtonInfo addSmartMeetingRoomInfo = new BottomMenuDialogNew.ButtonInfo(R.drawable.rce_ic_online_meeting_invite_room, getString(R.string.qf_txt_smart_meeting_room));
        items.add(invitePaticipantInfo);
        items.add(addSmartMeetingRoomInfo);
        BottomMenuDialogNew dialogNew = new BottomMenuDialogNew(this, items, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                // Positions follow the order items were added above: 0 is the participant entry, 1
                // the smart meeting room entry; any other position does nothing.
                if(position==0){
                    invitePeople();
                }else if(position==1){
                    addSmartMeetingRoom();
                }
            }

            @Override
            public void dismiss() {

            }
        });

        dialogNew.setButtonGravity(Gravity.CENTER_VERTICAL);
        dialogNew.show();
    }

    /**
     * 邀请人
     */
    public void invitePeople() {
        ArrayList<String> list = new ArrayList<>();
        // The list handed to the picker holds only the file transfer robot id, next to an empty
        // first list, and selection is in MULTI mode.
        list.add(FeatureConfigManager.getInstance().getFileTransferRobotId());
        SelectConversationActivity.startSelectActivity(OnlineMeetingParticipantsActivity.this, new ArrayList<>(), list, false, CommonConstant.PickConst.SelectMode.MULTI);
    }

    /**
     * Builds a fresh invite for each recipient; it reads meetingStartInfo, so it needs the
     * MEETING_START_INFO extra to have been supplied.
     */
    private RMInviteMessage getInvitePeopleMessage(){
        String sponsorName = meetingStartInfo.getStaffInfo().getName();
        String meetingTopic = meetingStartInfo.getMeetingSubject();
        String meetingNo = meetingStartInfo.getMeetingNo();
        String meetingId = meetingStartInfo.getMeetingId();
        // The meeting number, when present, replaces the meeting id for the link, the meeting info
        // call and setMrId; with meetingNo "123" and meetingId "abc" both the link and mrId use
        // "123", while setMeetingNo still gets the raw meetingNo.
        if(!TextUtils.isEmpty(meetingNo)){
            meetingId = meetingNo;
        }
        String meetingUrl = MeetingManager.getInstance().getMeetingLink(meetingId,meetingStartInfo.getMeetingJoinPwd());
        MeetingManager.getInstance().createMeetingInfoMessage(sponsorName, meetingTopic, meetingId, meetingUrl);

        RMInviteMessage inviteMessage = new RMInviteMessage();
        inviteMessage.setMeetingNo(meetingNo);
        inviteMessage.setMrId(meetingId);
        inviteMessage.setMrUrl(meetingUrl);
        inviteMessage.setTitle(meetingTopic);

        inviteMessage.setContent(MultiDexApp.getContext().getString(io.rong.callkit.R.string.rce_online_meeting_share_tips,sponsorName));
        inviteMessage.setBeginTime(meetingStartInfo.getMeetingStartTime());
        inviteMessage.setEndTime(meetingStartInfo.getMeetingEndTime());
        inviteMessage.setJoinPwd(meetingStartInfo.getMeetingJoinPwd());

        Log.d(TAG, "会议邀请 getInvitePeopleMessage: inviteMessage："+inviteMessage.toString());
        return inviteMessage;
    }

    /**
     * 添加智能会议室
     */
    public void addSmartMeetingRoom() {
        // Passes the raw meeting id, not the meeting number, to the room screen.
        AddSmartMeetingRoomActivity.startActivity(OnlineMeetingParticipantsActivity.this,meetingStartInfo.getMeetingId(),true);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context; the custom
     * animation slides the list in from the right. No I_AM_HOST extra is added, so host status
     * comes only from the chair check.
     */
    public static void startActivity(Context context, String meStaffUid, MeetingStartInfo meetingStartInfo){
        Intent intent = new Intent(context, OnlineMeetingParticipantsActivity.class);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_ME_UUID, meStaffUid);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_START_INFO,meetingStartInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context,
                        R.anim.dialog_right_in,
                        R.anim.dialog_right_out)
                        .toBundle());
    }

    @Override
    public void onBackClick() {
        // The back button, system back and slide-back all reopen the meeting grid with the current
        // isMeHost and false before finishing, so whatever host status was learned here goes back
        // with it.
        StartMeetingActivityGrid.startActivity(OnlineMeetingParticipantsActivity.this,meetingStartInfo,isMeHost,false);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first; the grid is still started afterwards and finish is
        // called again.
        super.onBackPressed();
        StartMeetingActivityGrid.startActivity(OnlineMeetingParticipantsActivity.this,meetingStartInfo,isMeHost,false);
        finish();
    }

    @Override
    protected boolean onActivitySlideBack() {
        StartMeetingActivityGrid.startActivity(OnlineMeetingParticipantsActivity.this,meetingStartInfo,isMeHost,false);
        finish();
        // Returning true reports the slide-back as handled here.
        return true;
    }

    class OnItemClickListener implements RecyclerViewHolder.OnItemClickListener<Participant> {

        @Override
        public void onItemClick(View itemView, Participant meetingPeopleInfo, int position) {
            // Only the host may open the operate sheet, and never on their own row.
            if(!isMeHost || TextUtils.equals(meUUid,meetingPeopleInfo.getUuid())){
                return;
            }
            ParticipantsOperateBottomSheetDialog operateBottomSheetDialog =
                    new ParticipantsOperateBottomSheetDialog(meetingPeopleInfo);
            operateBottomSheetDialog.show(getSupportFragmentManager(), "ParticipantsOperateBottomSheetDialog");
            operateBottomSheetDialog.setOnItemClickListener(new ParticipantsOperateBottomSheetDialog.OnItemClickListener() {
                @Override
                public void onClick(View v) {
                    int resId = v.getId();
                    if(resId==R.id.rly_audio){
                        // Any value other than "YES" counts as unmuted; for "YES" the local flag
                        // becomes "NO" and setParticipantMute is called with false, and the
                        // reverse for anything else. The local object changes before any server
                        // update.
                        boolean muted = TextUtils.equals(meetingPeopleInfo.getIs_muted(),"YES");
                        meetingPeopleInfo.setIs_muted(muted?"NO":"YES");
                        MeetingManager.getInstance().setParticipantMute(meetingPeopleInfo.getUuid(),!muted);
                    }else if(resId==R.id.rly_camera){
                        // Same toggle as audio, applied to the video mute field and
                        // setParticipantVideoMute.
                        boolean vmuted = TextUtils.equals(meetingPeopleInfo.getIs_vmuted(),"YES");
                        meetingPeopleInfo.setIs_vmuted(vmuted?"NO":"YES");
                        MeetingManager.getInstance().setParticipantVideoMute(meetingPeopleInfo.getUuid(),!vmuted);
                    }
                    // The sheet is closed after any click, including views that are neither audio
                    // nor camera.
                    operateBottomSheetDialog.dismiss();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.ParticipantsEvent event){
        // Runs on the main thread, so the list rebuild and its UI refresh happen together.
        getParticipantsList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.DisconnectEvent event){
        // Leaving the meeting closes this screen directly, without reopening the meeting grid as
        // the back paths do.
        finish();
        //加载过渡动画
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in,
                cn.rongcloud.common.R.anim.dialog_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 with RESULT_OK is handled; anything else just falls through to
        // super.
        if (resultCode == RESULT_OK && requestCode == 102) {
            ArrayList<String> selectStaffIds = data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
            ArrayList<String> selectGroupIds = data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK);
            // Each picked staff member gets two private messages: the RMInviteMessage and a ZJ
            // meeting call invite.
            for(String staffId:selectStaffIds){
                sendSkRmInviteMessage(staffId);
                //发送zj会议邀请
                sendZJMeetingCallInvite(staffId);
            }

            // Groups get only the RMInviteMessage, sent as a GROUP conversation; the same JSON of
            // the message is passed as the push payload.
            for(String groupId:selectGroupIds){
                RMInviteMessage inviteMessage = getInvitePeopleMessage();
                Message rmmeetingMessage = Message.obtain(groupId, Conversation.ConversationType.GROUP, inviteMessage);
                RongIM.getInstance().sendMessage(rmmeetingMessage,  getString(R.string.qf_txt_video_meeting_invitation), new Gson().toJson(inviteMessage), null);
            }
        }
    }

    /**
     * Sends one private RMInviteMessage, using the invitation string as push content and the
     * message's JSON as push data.
     */
    private void sendSkRmInviteMessage(String receiverId) {
        RMInviteMessage inviteMessage = getInvitePeopleMessage();
        Message rmmeetingMessage = Message.obtain(receiverId, Conversation.ConversationType.PRIVATE, inviteMessage);
        RongIM.getInstance().sendMessage(rmmeetingMessage,  getString(R.string.qf_txt_video_meeting_invitation), new Gson().toJson(inviteMessage), null);
    }

    /**
     * Sends the call-style invite as a separate private message to the same receiver, alongside
     * the RMInviteMessage.
     */
    private void sendZJMeetingCallInvite(String receiverId){
        ZJMeetingCallInviteMessage voiceInviteMessage = getZJMeetingCallInviteForPeopleMessage(receiverId);
        Message rce_message = Message.obtain(receiverId, Conversation.ConversationType.PRIVATE, voiceInviteMessage);
        RongIM.getInstance().sendMessage(rce_message,  getString(R.string.qf_txt_video_meeting_invitation), new Gson().toJson(voiceInviteMessage), null);
    }

    /**
     * Unlike getInvitePeopleMessage, it starts from the meeting number and falls back to the
     * meeting id only when that number is empty; for an empty meetingNo and meetingId "abc",
     * setMeetingNo gets "abc".
     */
    private ZJMeetingCallInviteMessage getZJMeetingCallInviteForPeopleMessage(String receiverId){
        String sponsorName = meetingStartInfo.getStaffInfo().getName();
        String meetingTopic = meetingStartInfo.getMeetingSubject();
        String meetingId = meetingStartInfo.getMeetingNo();
        String meetingUniqueId = meetingStartInfo.getMeetingId();
        if(TextUtils.isEmpty(meetingId)){
            meetingId = meetingUniqueId;
        }

        ZJMeetingCallInviteMessage message = new ZJMeetingCallInviteMessage();
        message.setMediaType(CallMediaType.VIDEO);
        message.setMeetingNo(meetingId);
        message.setJoinPwd(meetingStartInfo.getMeetingJoinPwd());
        message.setTitle(meetingTopic);
        message.setContent(MultiDexApp.getContext().getString(io.rong.callkit.R.string.rce_online_meeting_share_tips,sponsorName));
        // The conversation type and group list are filled with the private type and the single
        // receiver id, and the sender is the account held by CacheTask.
        message.setConversationType(Conversation.ConversationType.PRIVATE.getValue());
        message.setGroupList(receiverId);
        message.setSenderUserId(CacheTask.getInstance().getAccount());

        return message;
    }
}
