/*
 * Shows a pre-meeting screen that either starts an instant video meeting or joins an existing one
 * by number, as chosen by the PAGE_ID extra. onCreate sizes the preview, wires the views from the
 * intent extras, restores the stored mic and camera choices, and requests feedback rules, which
 * come back as an EventBus event and are saved to SharedPreferences. The main button checks
 * microphone and camera permissions and deals with any meeting still shown in the float box. It
 * then creates a meeting, or settles the join password and joins. On success it fills a
 * MeetingStartInfo, opens StartMeetingActivityGrid and finishes itself, while the audio-output
 * label follows headset events and the user's speaker or earpiece choice.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import static cn.rongcloud.common.CommonConstant.MeetingConst.ACTIONBAR_TITLE;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant.MeetingConst;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.rtc.widget.AudioDeviceOptionMenu;
import cn.rongcloud.rce.kit.ui.rtc.widget.PwdInputDialog;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.meeting.MeetingTask;
import com.selbemex.SELBEMEXView;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.callkit.message.RMInviteMessage;
import io.rong.callkit.util.BluetoothUtil;
import io.rong.callkit.util.DialogUtils;
import io.rong.callkit.util.HeadsetInfo;
import io.rong.callkit.zj.AudioDeviceEvent;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingFloatBoxView;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetingStartInfo;
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import io.rong.callkit.zj.widget.MeetingPromptDialog;
import io.rong.callkit.zj.widget.ZoomFrameLayout;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description: 加入会议界面
 **/
public class JoinMeetingActivity extends BaseActivity {

    /**
     * Values for the PAGE_ID extra; initView falls back to CREATE when the extra is absent.
     */
    public static final int CREATE = 1;
    public static final int JOIN = 2;
    private Button btnStartMeeting;

    private TextView titleTv;
    private SELBEMEXView localView;// 显示本地画面的控件
    private ZoomFrameLayout mLPreviewContainer;
    /**
     * pageId holds the PAGE_ID extra and decides whether the edit field holds a meeting number
     * (JOIN) or a subject (CREATE), which button text is shown, and which branch onStartMeeting
     * takes.
     */
    private int index, target, pageId;
    /**
     * Built once in initPageData as a horizontally centred box with a 16:9-capped width and full
     * parent height.
     */
    private FrameLayout.LayoutParams bigLayoutParams;
    private EditText etMeetingId;
    private ImageView ivMic;
    private ImageView ivCamera;
    private TextView tvTitleTips;
    private LinearLayout llyUserInfo;
    private ImageView ivUserPortrait;
    private TextView tvUserName;
    private ImageView ivAudioDevice;
    private TextView tvAudioDevice;
    /**
     * Last known headset state; null means no headset was found. onSwitchLoudspeakerClick reads it
     * to refuse the speaker menu while a wired or Bluetooth headset is inserted.
     */
    private HeadsetInfo mHeadsetInfo;
    /**
     * Filled asynchronously in initView and stays null until the staff lookup succeeds;
     * onStartMeeting refuses to proceed while it is null because MeetingStartInfo and the invite
     * messages carry it.
     */
    private StaffInfo mStaffInfo;
    /**
     * Comma-separated invitee ids; together with groupTargetId it is only set by the five-argument
     * startActivity launcher, and notifyInvitePeople sends nothing unless both are non-empty.
     */
    private String userIds;
    private String groupTargetId;


    /**
     * Both flags start true but configDefaultMicAndCamera overwrites them from CacheTask before
     * the user can act; they are copied into MeetingStartInfo on join or create.
     */
    private boolean isCameraAble = true;// 摄像头是否可用
    private boolean isMicAble = true;// 麦克风是否可用
    private int num;
    /**
     * Password passed in by a launcher; when non-empty, getMeetingPwd skips the server's password
     * check and joins with it directly.
     */
    private String joinPwd;
    /**
     * Join source sent with the analytics event: "inputnum" means a typed number, and launchers
     * started from an invitation replace it with "invite" through MEETING_JOIN_FROM.
     */
    private String from = "inputnum";
    /**
     * Holds the password the user typed into PwdInputDialog for the most recent attempt.
     */
    private String meetingJoinPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_activity_online_meeting_start);
        initPageData();
        initView();
        configDefaultMicAndCamera();
        initFeedbackRulesData();
    }

    private void initFeedbackRulesData() {
        // The request returns no value here; its result arrives as a MeetingQualityFeedbackRules
        // event handled by onEventMainThread.
        MeetingTask.getInstance().requestFeedbackRules();
    }

    private void initView() {
        pageId = getIntent().getIntExtra(MeetingConst.PAGE_ID, CREATE);
        String joinFrom = getIntent().getStringExtra(MeetingConst.MEETING_JOIN_FROM);
        if (joinFrom != null) {
            from = joinFrom;
        }
        userIds = getIntent().getStringExtra(MeetingConst.MEETING_INVITE_USER_IDS);
        groupTargetId = getIntent().getStringExtra(MeetingConst.MEETING_INVITE_TO_GROUPID);
        joinPwd = getIntent().getStringExtra(MeetingConst.JOIN_MEETING_PWD);


        tvTitleTips = findViewById(R.id.tv_title_tips);
        etMeetingId = findViewById(R.id.et_meeting_id);
        btnStartMeeting = findViewById(R.id.btn_start_meeting);
        // NoDoubleClickListener filters rapid repeat taps, so one press does not launch several
        // permission requests or server calls.
        btnStartMeeting.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onStartMeeting();
            }
        });

        // The watcher is attached before a prefilled number is set on the field, so setText fires
        // afterTextChanged and enables the button. An empty field disables it again, e.g. clearing
        // "123" to "" turns the button off.
        if (pageId == JOIN) {
            etMeetingId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    btnStartMeeting.setEnabled(s.toString().length() > 0);
                }
            });
            // 加入会议
            tvTitleTips.setVisibility(View.VISIBLE);
            tvTitleTips.setText(R.string.rce_online_meeting_id_tips);
            btnStartMeeting.setText(R.string.rce_online_meeting_button_join);

            String meetingNo = getIntent().getStringExtra(MeetingConst.MEETING_ID);
            // In JOIN mode the field accepts digits only and has no hint, because it carries a
            // meeting number rather than a subject.
            etMeetingId.setInputType(InputType.TYPE_CLASS_NUMBER);
            etMeetingId.setHint("");
            if (!TextUtils.isEmpty(meetingNo)) {
                etMeetingId.setText(meetingNo);
            }
        } else if (pageId == CREATE) {
            // 立即视频会议
            tvTitleTips.setVisibility(View.GONE);
            etMeetingId.setInputType(InputType.TYPE_CLASS_TEXT);
            tvTitleTips.setText(R.string.rce_online_meeting_subject_tips);
            etMeetingId.setHint(R.string.rce_online_meeting_subject_tips);
            etMeetingId.requestFocus();
            btnStartMeeting.setText(R.string.rce_online_meeting_start);
            btnStartMeeting.setEnabled(true);
            String subject = getIntent().getStringExtra(MeetingConst.MEETING_SUBJECT);
            if (!TextUtils.isEmpty(subject)) {
                // A subject supplied by the launcher is shown read-only; INVISIBLE rather than
                // GONE keeps the tip's space in the layout.
                tvTitleTips.setVisibility(View.INVISIBLE);
                etMeetingId.setText(subject);
                etMeetingId.setEnabled(false);
            }
        }
        ivMic = findViewById(R.id.iv_mic);
        ivCamera = findViewById(R.id.iv_camera);

        //Audio device
        ivAudioDevice = findViewById(R.id.iv_audiodevice);
        tvAudioDevice = findViewById(R.id.tv_audiodevice);

        mLPreviewContainer = findViewById(io.rong.callkit.R.id.rc_voip_call_large_preview);
        llyUserInfo = findViewById(R.id.lly_user_info);
        ivUserPortrait = findViewById(R.id.iv_user_portrait);
        tvUserName = findViewById(R.id.tv_user_name);


        // Looks up the logged-in account's staff record. The success branch runs on the UI thread
        // but checks isFinishing and isDestroyed first, because Glide refuses loads for a
        // destroyed activity and the views may be gone. On failure mStaffInfo simply stays null.
        UserTask.getInstance().getStaffInfo(CacheTask.getInstance().getAccount(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (!isFinishing() && !isDestroyed()) {
                    mStaffInfo = staffInfo;
                    String userName = mStaffInfo.getName();
                    String portraitUrl = mStaffInfo.getPortraitUrl();
                    if (TextUtils.isEmpty(portraitUrl)) {
                        portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(mStaffInfo);
                    }
                    // A corner radius of half the view's max width gives a circle for a square
                    // image, e.g. maxWidth 96 gives radius 48.
                    RequestOptions multi = new RequestOptions().transform(new RoundedCorners(ivUserPortrait.getMaxWidth() / 2));
                    Glide.with(JoinMeetingActivity.this)
                            .applyDefaultRequestOptions(multi)
                            .load(portraitUrl).into(ivUserPortrait);
                    tvUserName.setText(userName);
                }
            }
        });

        //初始化输出设备
        handleHeadset(this);
    }

    /**
     * Bluetooth A2DP is checked before a wired headset, so when both are present the Bluetooth
     * type is recorded. With neither, passing null only clears mHeadsetInfo and leaves the
     * layout's default label.
     */
    private void handleHeadset(Context context) {
        if (BluetoothUtil.hasBluetoothA2dpConnected(context)) {
            onHeadsetConnected(new HeadsetInfo(true, HeadsetInfo.HeadsetType.BluetoothA2dp));
        } else if (BluetoothUtil.isWiredHeadsetOn(context)) {
            onHeadsetConnected(new HeadsetInfo(true, HeadsetInfo.HeadsetType.WiredHeadset));
        } else {
            onHeadsetConnected(null);
        }
    }

    private void initPageData() {
        //渲染画面区域的布局
        int width, height;
        // Caps the width to a 16:9 box. For a 2400x1080 landscape screen, 2400*9/16 = 1350 >=
        // 1080, so width becomes 1080*16/9 = 1920; for a 1080x2340 portrait screen, 607 < 2340 and
        // the width stays 1080. Integer division truncates.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        height = dm.heightPixels;
        width = dm.widthPixels;
        if (width * 9 / 16 >= height) {
            width = height * 16 / 9;
        }
        bigLayoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        bigLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Replaces the default bar with a custom layout whose back button closes the screen.
        View defaultView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        //标题
        IconBackgroundView ibtnBack = defaultView.findViewById(R.id.ibtn_back);
        titleTv = defaultView.findViewById(R.id.tv_title);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * 接收会议质量反馈规则事件
     *
     * @param qualityFeedbackRules 事件类
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingQualityFeedbackRules qualityFeedbackRules) {
        // Only successful replies are kept; each one overwrites the previous JSON stored under the
        // same preferences key, and failures leave the old value in place.
        if (qualityFeedbackRules.isSuccess()) {
            MeetingFeedbackRulesInfo rulesInfo = qualityFeedbackRules.getRulesInfo();
            SLog.d("Teams-Log", TAG, "MeetingFeedbackRulesInfo:" + rulesInfo.toString());
            SPUtil.put(this, "key_video_quality_feedback_rules", new Gson().toJson(rulesInfo));
        }
    }


    /**
     * 耳机状态
     *
     * @param headSetChanged 事件类
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AudioDeviceEvent.HeadSetChangedEvent headSetChanged) {
        // Events with no headset info are ignored; isInsert routes plugging in and unplugging to
        // the two handlers below.
        HeadsetInfo headsetInfo = headSetChanged.headsetInfo;
        if (headsetInfo != null) {
            if (headsetInfo.isInsert()) {
                onHeadsetConnected(headsetInfo);
            } else {
                onHeadsetDisConnect(headsetInfo);
            }
        }
    }


    /**
     * With null nothing on screen changes; only the stored state is cleared.
     */
    protected void onHeadsetConnected(HeadsetInfo headsetInfo) {
        mHeadsetInfo = headsetInfo;
        if (headsetInfo != null) {
            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_headset);
            ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_headset);
        }
    }

    /**
     * After unplugging, the label is rebuilt from the player's current mode: MODE_NORMAL shows
     * loudspeaker and MODE_IN_CALL shows earpiece. Any other mode leaves the label as it was.
     */
    protected void onHeadsetDisConnect(HeadsetInfo headsetInfo) {
        mHeadsetInfo = headsetInfo;
        int currentMode = ZJPlayerManager.getInstance().getCurrentMode();
        if (currentMode == AudioManager.MODE_NORMAL) {
            ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_loudspeaker);
            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_loudspeaker);
        } else if (currentMode == AudioManager.MODE_IN_CALL) {
            ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_earpiece);
            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_earpiece);
        }
    }

    /**
     * This is the only launcher that passes invitee ids and a group id, which notifyInvitePeople
     * needs after a meeting is created. It sets no FLAG_ACTIVITY_NEW_TASK, so the context should
     * be an Activity.
     */
    public static void startActivity(final Context context, int pageId, String actionBarTitle, String userIds, String groupId) {
        Intent intent = new Intent(context, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.PAGE_ID, pageId);
        intent.putExtra(ACTIONBAR_TITLE, actionBarTitle);
        intent.putExtra(MeetingConst.MEETING_INVITE_USER_IDS, userIds);
        intent.putExtra(MeetingConst.MEETING_INVITE_TO_GROUPID, groupId);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        context.startActivity(intent, bundle);
    }

    /**
     * Opens the screen in the given mode for a result, without invitees, so a created meeting
     * sends no invitations.
     */
    public static void startActivityForResult(final Activity activity, int pageId, String actionBarTitle, int requestCode) {
        Intent intent = new Intent(activity, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.PAGE_ID, pageId);
        intent.putExtra(ACTIONBAR_TITLE, actionBarTitle);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        activity.startActivityForResult(intent, requestCode, bundle);
    }

    /**
     * Entry from a received invitation: JOIN mode with the number prefilled and no password, so
     * getMeetingPwd asks the server whether one is required.
     */
    public static void startActivity(final Context context, String meetingId) {
        Intent intent = new Intent(context, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.MEETING_ID, meetingId);
        intent.putExtra(MeetingConst.MEETING_JOIN_FROM, "invite");//收到会议邀请信息进入
        intent.putExtra(MeetingConst.PAGE_ID, JOIN);//收到会议邀请信息进入
        intent.putExtra(ACTIONBAR_TITLE, context.getString(R.string.rce_online_meeting_join));//收到会议邀请信息进入
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        context.startActivity(intent, bundle);
    }

    /**
     * Same as the invitation entry but also carries the join password, so the join goes straight
     * to requestJoinMeeting without the password check.
     */
    public static void startActivityToJoinMeeting(final Context context, String meetingId, String joinPwd) {
        Intent intent = new Intent(context, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.MEETING_ID, meetingId);
        intent.putExtra(MeetingConst.MEETING_JOIN_FROM, "invite");//收到会议邀请信息进入
        intent.putExtra(MeetingConst.PAGE_ID, JOIN);//收到会议邀请信息进入
        intent.putExtra(ACTIONBAR_TITLE, context.getString(R.string.rce_online_meeting_join));//收到会议邀请信息进入
        intent.putExtra(MeetingConst.JOIN_MEETING_PWD, joinPwd);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        context.startActivity(intent, bundle);
    }

    /**
     * Convenience overload that joins without a preset password.
     */
    public static void startActivityForResult(final Activity activity, String meetingId, int requestCode) {
        startActivityForResult(activity, meetingId, null, requestCode);
    }

    public static void startActivityForResult(final Activity activity, String meetingId, String joinPwd, int requestCode) {
        Intent intent = new Intent(activity, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.MEETING_ID, meetingId);
        intent.putExtra(MeetingConst.MEETING_JOIN_FROM, "invite");//收到会议邀请信息进入
        intent.putExtra(MeetingConst.PAGE_ID, JOIN);
        intent.putExtra(ACTIONBAR_TITLE, activity.getString(R.string.rce_online_meeting_join));//收到会议邀请信息进入
        // The password extra is only added when non-empty, so initView reads null for it
        // otherwise.
        if (!TextUtils.isEmpty(joinPwd)) {
            intent.putExtra(MeetingConst.JOIN_MEETING_PWD, joinPwd);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        activity.startActivityForResult(intent, requestCode, bundle);
    }

    /**
     * Opens CREATE mode with the subject prefilled; initView then shows the subject in a disabled
     * field.
     */
    public static void startActivity(final Context context, String meetingId, String subject) {
        Intent intent = new Intent(context, JoinMeetingActivity.class);
        intent.putExtra(MeetingConst.MEETING_ID, meetingId);
        intent.putExtra(MeetingConst.MEETING_SUBJECT, subject);
        intent.putExtra(MeetingConst.PAGE_ID, CREATE);
        intent.putExtra(ACTIONBAR_TITLE, context.getString(R.string.rce_online_meeting_create));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out);
        Bundle bundle = options.toBundle();
        context.startActivity(intent, bundle);
    }


    /**
     * The permission request is asynchronous; the flow continues only inside the callbacks, and
     * the request's onDenied handler shows the online-meeting permission dialog.
     */
    private void onStartMeeting() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        PermissionUtils.permission(permissions).callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> granted) {
                // Proceeds only when both requested permissions appear in the granted list.
                if (granted.size() == 2) {
                    //麦克风和摄像头权限
                    // 通话中,无法发起视频
                    if (CallManager.getInstance().isInCall()) {
                        ToastUtil.showToast(getString(R.string.rce_calling_not_initiate_video));
                        return;
                    }
                    // The toast combines a "personal info not found" message with "join" or
                    // "create" according to pageId, e.g. JOIN appends the join-meeting text.
                    if (mStaffInfo == null) {
                        String subjectTips = getString(R.string.qf_txt_join_meeting);
                        if (pageId == JOIN) {
                            subjectTips = getString(R.string.qf_txt_join_meeting);
                        } else if (pageId == CREATE) {
                            subjectTips = getString(R.string.qf_txt_create_meeting);
                        }
                        ToastUtil.showToast(getString(R.string.rce_not_find_your_personal) + subjectTips);
                        return;
                    }
                    // Reports the join event with its source, "inputnum" or "invite", before any
                    // network call.
                    Map<String, Object> mapEventValues = new HashMap<>();
                    //inputnum 手输
                    //invite 服务端(邀请) 获取的
                    mapEventValues.put("from", from);
                    RadarUtils.getInstance().onEvent("report_rtc_meeting_join", mapEventValues);
                    KeyBoardUtil.closeKeyBoard(JoinMeetingActivity.this, etMeetingId);
                    if (pageId == JOIN) {
                        // If a meeting is minimised in the float box and its number matches the
                        // typed one, that meeting is resumed instead of being joined again. A
                        // different number asks for confirmation to hang up the running meeting
                        // first, and cancelling leaves the user on this screen.
                        if (MeetingFloatBoxView.getInstance().isMeetingFloatBoxShown()) {
                            String floatBoxMeetingNo = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo();
                            String joinMeetingNo = etMeetingId.getText().toString();
                            if (TextUtils.equals(joinMeetingNo, floatBoxMeetingNo)) {
                                MeetingFloatBoxView.getInstance().onClickToResume();
                            } else {
                                // 当前存在未结束会议
                                DialogUtils.showMeetingNoStopDialog(JoinMeetingActivity.this, new MeetingPromptDialog.OnPromptButtonClickedListener() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        MeetingManager.getInstance().meetingHangUp(false, false);
                                        getMeetingPwd();
                                    }

                                    @Override
                                    public void onNegativeButtonClicked() {
                                    }
                                }).show();
                            }
                        } else {
                            getMeetingPwd();
                        }
                    } else if (pageId == CREATE) {
                        // When creating while a float-box meeting exists, confirmation both posts
                        // a FloatBoxEvent and hangs up before createMeeting; otherwise the meeting
                        // is created directly.
                        if (MeetingFloatBoxView.getInstance().isMeetingFloatBoxShown()) {
                            // 当前存在未结束会议
                            DialogUtils.showMeetingNoStopDialog(JoinMeetingActivity.this, new MeetingPromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    //点击确定解散当前会议, 退出悬浮窗, 直接进入创建会议
                                    EventBus.getDefault().post(new io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent(0));
                                    MeetingManager.getInstance().meetingHangUp(false, false);
                                    createMeeting();
                                }

                                @Override
                                public void onNegativeButtonClicked() {
                                }
                            }).show();
                        } else {
                            createMeeting();
                        }
                    }
                }
            }

            @Override
            public void onDenied(List<String> deniedForever, List<String> denied) {
                //麦克风和摄像头权限
                PermissionDialogUtil.showOnlineMeetingDialog(JoinMeetingActivity.this, null);
            }
        }).request();
        // Runs right after request() is issued, so the tip appears next to the system prompt
        // whenever either permission is still missing at that moment.
        if (!PermissionUtils.isGranted(permissions)) {
            PermissionDialogUtil.showOnlineMeetingTips(this);
        }
    }

    /**
     * Resolves the join password in three ways: an empty number stops with a toast; a preset
     * joinPwd joins at once; otherwise the server is asked whether the meeting needs a password.
     */
    private void getMeetingPwd() {
        final String meetingNo = etMeetingId.getText().toString();
        if (TextUtils.isEmpty(meetingNo)) {
            ToastUtil.showToast(R.string.rce_online_meeting_error_no_meetingid);
            return;
        }
        if (!TextUtils.isEmpty(joinPwd)) {
            requestJoinMeeting(meetingNo, joinPwd);
            return;
        }
        showLoading();
        // true means a password is required, so loading is dismissed and the input dialog is
        // opened through runOnUiThread, since this callback is not assumed to run on the UI
        // thread. false joins with an empty password and keeps the loading indicator up until
        // requestJoinMeeting finishes.
        GetWayTask.getInstance().joinJudgePwdOnlineMeeting(meetingNo, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean isPwdValidity) {
                if (isPwdValidity) {
                    cancelLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openInputPwdDialog(meetingNo);
                        }
                    });
                } else {
                    requestJoinMeeting(meetingNo, "");
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                cancelLoading();
                ToastUtil.showToast(code.getMessage());
            }
        });
    }

    /**
     * Two chained calls: joining returns the control password and the room id, then the meeting
     * info is fetched by number for its subject and times. Every end point dismisses loading, and
     * only full success opens the meeting screen and finishes this one.
     */
    private void requestJoinMeeting(final String meetingNo, final String pwd) {
        GetWayTask.getInstance().joinOnlineMeeting(meetingNo, pwd, new Callback<io.rong.imkit.model.meeting.MeetingEvent.JoinOnlineMeetingResp>() {
            @Override
            public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.JoinOnlineMeetingResp joinOnlineMeetingResp) {
                if (joinOnlineMeetingResp == null) {
                    cancelLoading();
                    ToastUtil.showToast(R.string.rce_unable_join_meeting_try_again_later);
                    return;
                }

                final String crlPwd = joinOnlineMeetingResp.ctrlPwd;
                final String meetingId = joinOnlineMeetingResp.mrId;

                GetWayTask.getInstance().getStartingOnlineMeetingInfo(meetingNo, new Callback<io.rong.imkit.model.meeting.MeetingEvent.OnlineMeetingInfo>() {
                    @Override
                    public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.OnlineMeetingInfo onlineMeetingInfo) {
                        cancelLoading();

                        MeetingStartInfo meetingStartInfo = new MeetingStartInfo();
                        // A null meeting info still lets the join go ahead, with an empty subject
                        // and "0" for both start and end times.
                        meetingStartInfo.setMeetingSubject(onlineMeetingInfo != null ? onlineMeetingInfo.mrName : "");
                        meetingStartInfo.setMeetingStartTime(onlineMeetingInfo != null ? onlineMeetingInfo.beginTime : "0");
                        meetingStartInfo.setMeetingEndTime(onlineMeetingInfo != null ? onlineMeetingInfo.endTime : "0");
                        meetingStartInfo.setMeetingNo(meetingNo);
                        meetingStartInfo.setMeetingId(meetingId);
                        meetingStartInfo.setMeetingJoinPwd(pwd);
                        meetingStartInfo.setMeetingControlPwd(crlPwd);
                        meetingStartInfo.setStaffInfo(mStaffInfo);
                        meetingStartInfo.setPageId(pageId);

                        meetingStartInfo.setMicAble(isMicAble);
                        meetingStartInfo.setCameraAble(isCameraAble);

                        // Only the host receives a control password, so a non-empty ctrlPwd marks
                        // this user as host; e.g. "" opens the meeting as a participant.
                        boolean isHost = !TextUtils.isEmpty(crlPwd);
                        StartMeetingActivityGrid.startActivity(JoinMeetingActivity.this, meetingStartInfo, isHost, false);
                        finish();
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        cancelLoading();
                        ToastUtil.showToast(errorCode.getMessage());
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                cancelLoading();
                ToastUtil.showToast(errorCode.getMessage());
            }
        });
    }

    /**
     * Confirming stores the typed password and retries the join with it; a wrong password reaches
     * requestJoinMeeting's onFail toast, and the user can press the button again. Cancelling does
     * nothing.
     */
    private void openInputPwdDialog(final String meetingNo) {
        PwdInputDialog pwdInputDialog = new PwdInputDialog(JoinMeetingActivity.this);
        pwdInputDialog.setOnButtonClickedListener(new PwdInputDialog.OnButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked(String pwd) {
                meetingJoinPwd = pwd;
                showLoading();
                requestJoinMeeting(meetingNo, meetingJoinPwd);
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });
        pwdInputDialog.show();
    }

    /**
     * An empty subject is replaced by a formatted default containing the user's name, or by the
     * generic meeting title if staff info is missing; loading stays shown until
     * requestCreateMeeting's callback.
     */
    private void createMeeting() {
        String subject = etMeetingId.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            if (mStaffInfo != null) {
                subject = getString(R.string.rce_online_meeting_comm_subject, mStaffInfo.getName());
            } else {
                subject = getString(R.string.rce_online_meeting_title);
            }
        }
        showLoading();
        requestCreateMeeting(subject, groupTargetId);
    }

    /**
     * The creator always opens the meeting as host (true is passed). The start time is the current
     * time as a decimal string of epoch milliseconds.
     */
    private void requestCreateMeeting(final String subject, final String groupTargetId) {
        GetWayTask.getInstance().startOnlineMeeting(subject, groupTargetId, new Callback<io.rong.imkit.model.meeting.MeetingEvent.StartOnlineMeetingResp>() {
            @Override
            public void onSuccess(io.rong.imkit.model.meeting.MeetingEvent.StartOnlineMeetingResp startOnlineMeetingResp) {
                cancelLoading();
                if (startOnlineMeetingResp == null) {
                    ToastUtil.showToast(R.string.rce_unable_join_meeting_try_again_later);
                    return;
                }
                MeetingStartInfo meetingStartInfo = new MeetingStartInfo();
                meetingStartInfo.setMeetingRecordId(startOnlineMeetingResp.recordId);
                meetingStartInfo.setMeetingSubject(subject);
                String meetingNo = startOnlineMeetingResp.meetingNo;
                String meetingId = startOnlineMeetingResp.privRoomCuid;

                meetingStartInfo.setMeetingNo(meetingNo);
                meetingStartInfo.setMeetingId(meetingId);
                meetingStartInfo.setMeetingJoinPwd(startOnlineMeetingResp.joinPwd);
                meetingStartInfo.setMeetingControlPwd(startOnlineMeetingResp.ctrlPwd);
                DateUtils.getStringToday("yyyy-MM-dd HH:mm");
                meetingStartInfo.setMeetingStartTime(Long.toString(new Date().getTime()));
                meetingStartInfo.setMeetingRecordId(startOnlineMeetingResp.recordId);
                meetingStartInfo.setStaffInfo(mStaffInfo);
                meetingStartInfo.setPageId(pageId);
                meetingStartInfo.setMicAble(isMicAble);
                meetingStartInfo.setCameraAble(isCameraAble);

                StartMeetingActivityGrid.startActivity(JoinMeetingActivity.this, meetingStartInfo, true, false);
                // Invitations are sent on the app thread pool after the meeting screen is
                // launched, so sending messages does not hold up the UI thread before finish.
                RceApp.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {

                        notifyInvitePeople(meetingStartInfo, userIds, groupTargetId);
                    }
                });
                finish();
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                cancelLoading();
                ToastUtil.showToast(errorCode.getMessage());
            }
        });
    }

    /**
     * 邀请人加入会议
     */
    private void notifyInvitePeople(MeetingStartInfo meetingStartInfo, String userIds, String groupTargetId) {
        if (TextUtils.isEmpty(userIds) || TextUtils.isEmpty(groupTargetId)) {
            return;
        }
        String tips = getString(R.string.rce_online_meeting_invite_tips, CacheTask.getInstance().getMyStaffInfo().getName(), meetingStartInfo.getMeetingSubject());
        String meetingSubject = meetingStartInfo.getMeetingSubject();
        String meetNumber = meetingStartInfo.getMeetingNo();
        String meetingId = meetingStartInfo.getMeetingId();
        String displayMeetId = TextUtils.isEmpty(meetNumber) ? meetingId : meetNumber;
        String meetingJoinPwd = meetingStartInfo.getMeetingJoinPwd();
        if (userIds.contains(",")) {
            String[] userIdsArray = userIds.split(",");
            MeetingManager.getInstance().sendGroupCallInviteMessageMulti(meetingSubject, tips, groupTargetId, userIdsArray, displayMeetId, meetingId, meetingJoinPwd, userIds);
        } else {
            MeetingManager.getInstance().sendGroupCallInviteMessage(meetingSubject, tips, userIds, displayMeetId, meetingId, meetingJoinPwd, userIds);
        }

        invitePeopleFromGroup(meetingStartInfo, groupTargetId);
    }

    /**
     * Builds a meeting card with a join link from MeetingManager and sends it to the group
     * conversation. The push text is a fixed string resource and the push data is the card as
     * JSON; the send callback is null, so the outcome is not observed.
     */
    public void invitePeopleFromGroup(MeetingStartInfo meetingStartInfo, String groupId) {
        String sendName = meetingStartInfo.getStaffInfo().getName();
        String meetingSubject = meetingStartInfo.getMeetingSubject();
        String meetNumber = meetingStartInfo.getMeetingNo();
        String meetingId = meetingStartInfo.getMeetingId();
        String displayMeetId = TextUtils.isEmpty(meetNumber) ? meetingId : meetNumber;
        String meetingJoinPwd = meetingStartInfo.getMeetingJoinPwd();
        String timeStart = meetingStartInfo.getMeetingStartTime();
        String timeEnd = meetingStartInfo.getMeetingEndTime();
        String url = MeetingManager.getInstance().getMeetingLink(displayMeetId, meetingJoinPwd);
        RMInviteMessage rmInviteMessage = new RMInviteMessage();//发送端消息对象
        rmInviteMessage.setMeetingNo(meetNumber);//会议号
        rmInviteMessage.setMrId(meetingId);
        rmInviteMessage.setJoinPwd(meetingJoinPwd);//密码
        rmInviteMessage.setMrUrl(url);// 会议链接
        rmInviteMessage.setTitle(meetingSubject);//会议主题
        rmInviteMessage.setBeginTime(timeStart);//开始时间
        rmInviteMessage.setEndTime(timeEnd);//结束时间
        Message message = Message.obtain(groupId, Conversation.ConversationType.GROUP, rmInviteMessage);//目标id,会话类型,消息内容
        RongIM.getInstance().sendMessage(message, getString(R.string.qf_txt_video_meeting_invitation), new Gson().toJson(rmInviteMessage), null);
    }

    /**
     * 配置麦克风和摄像头初始状态
     */
    private void configDefaultMicAndCamera() {
        // Reads the mic and camera choices persisted by the toggles below, so the screen reopens
        // with the user's last settings; it must run after initView has found the image views.
        isCameraAble = CacheTask.getInstance().getMeetingCameraEnable();
        isMicAble = CacheTask.getInstance().getMeetingMicEnable();
        ivMic.setImageResource(isMicAble ? R.drawable.rce_ic_online_meeting_mic_open : R.drawable.rce_ic_online_meeting_mic_mute);
        ivCamera.setImageResource(isCameraAble ? R.drawable.rce_ic_online_meeting_camera_open : R.drawable.rce_ic_online_meeting_camera_close);
    }

    /**
     * Takes a View so it can act as a click handler. Each call flips the flag, shows a matching
     * toast and icon, and persists the new value for the next time the screen opens.
     */
    public void onDisableMicClick(View view) {
        isMicAble = !isMicAble;
        if (isMicAble) {
            ToastUtil.showToast(R.string.rce_online_meeting_mic_open);
        } else {
            ToastUtil.showToast(R.string.rce_online_meeting_mic_close);
        }
        ivMic.setImageResource(isMicAble ? R.drawable.rce_ic_online_meeting_mic_open : R.drawable.rce_ic_online_meeting_mic_mute);
        CacheTask.getInstance().setMeetingMicEnable(isMicAble);
    }

    /**
     * Same toggle-and-persist pattern as the mic button, applied to the camera flag.
     */
    public void onDisableCameraClick(View view) {
        isCameraAble = !isCameraAble;
        if (isCameraAble) {
            ToastUtil.showToast(R.string.rce_online_meeting_camera_open);
        } else {
            ToastUtil.showToast(R.string.rce_online_meeting_camera_close);
        }
        ivCamera.setImageResource(isCameraAble ? R.drawable.rce_ic_online_meeting_camera_open : R.drawable.rce_ic_online_meeting_camera_close);
        CacheTask.getInstance().setMeetingCameraEnable(isCameraAble);
    }


    /**
     * The output menu is refused while a wired or Bluetooth headset is inserted, since audio then
     * goes to the headset. Otherwise the choice sets the player mode that onHeadsetDisConnect
     * later reads back.
     */
    public void onSwitchLoudspeakerClick(View view) {
        if (mHeadsetInfo != null && mHeadsetInfo.isInsert() && mHeadsetInfo.getType() == HeadsetInfo.HeadsetType.WiredHeadset) {
            ToastUtil.showToast(io.rong.callkit.R.string.rc_voip_headset_insert_speaker_off);
            return;
        }
        if (mHeadsetInfo != null && mHeadsetInfo.isInsert() && mHeadsetInfo.getType() == HeadsetInfo.HeadsetType.BluetoothA2dp) {
            ToastUtil.showToast(io.rong.callkit.R.string.rc_voip_bluetooth_insert_speaker_off);
            return;
        }
        AudioDeviceOptionMenu audioDeviceOptionMenu = new AudioDeviceOptionMenu(this);
        audioDeviceOptionMenu.setOnItemClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_menuitem_change_loudspeaker) {
                    //扬声器
                    tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_loudspeaker);
                    ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_loudspeaker);
                    // Loudspeaker maps to MODE_NORMAL and earpiece to MODE_IN_CALL, the same pairs
                    // onHeadsetDisConnect uses to pick its label.
                    ZJPlayerManager.getInstance().setCurrentMode(AudioManager.MODE_NORMAL);
                    ToastUtil.showToast(R.string.rce_online_meeting_audio_device_loudspeaker_open);
                } else if (id == R.id.tv_menuitem_change_earpiece) {
                    //听筒
                    tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_earpiece);
                    ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_earpiece);
                    ZJPlayerManager.getInstance().setCurrentMode(AudioManager.MODE_IN_CALL);
                    ToastUtil.showToast(R.string.rce_online_meeting_audio_device_earpiece_open);
                }
                // Dismissed after either item, and also after a tap that matches neither id.
                audioDeviceOptionMenu.dismiss();
            }
        });
        audioDeviceOptionMenu.show(ivAudioDevice);
    }

    /**
     * Unregistering stops EventBus from delivering events to a destroyed activity, and the player
     * mode is set back to MODE_NORMAL whenever the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ZJPlayerManager.getInstance().setCurrentMode(AudioManager.MODE_NORMAL);
    }
}
