/*
 * Runs an ongoing video meeting as an activity with a large stream view for one participant and a
 * horizontal strip of tiles for the others. Meeting callbacks arrive on the main thread as
 * sdkListenerEvent and are dispatched to handlers. These handlers update shared state in
 * MeetinglDataManager (participant map, stream URL map, me, big-view and presenting participant)
 * and flags in MeetingManager, then refresh the strip and big view and post EventBus events for
 * other screens. Periodic media statistics are scored into sliding windows, which can raise a
 * feedback prompt and are reported on disconnect. Leaving posts a FloatBoxEvent and finishes.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.bean.VideoOrCallChatMessageAllInfo;
import cn.rongcloud.common.bean.VideoOrCallChatMessageInfo;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.DecimalFormatUtil;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.esreport.VideoQualityReportEsInfo;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.widget.AudioDeviceOptionMenu;
import cn.rongcloud.rce.kit.ui.rtc.widget.HangUpOptionMenu;
import cn.rongcloud.rce.kit.ui.rtc.widget.MultiPeopleViewAdapter;
import cn.rongcloud.rce.kit.ui.rtc.widget.MuteOptionMenu;
import cn.rongcloud.rce.kit.ui.rtc.widget.OnlineMeetingInfoBottomSheetDialog;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.select.SelectConversationActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.RadiusImageView;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.teamslib.config.UniformAuth;
import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.webrtc.RTCManager;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.callkit.event.MediaStatisticsEvent;
import io.rong.callkit.message.RMInviteMessage;
import io.rong.callkit.util.DialogUtils;
import io.rong.callkit.util.HeadsetInfo;
import io.rong.callkit.util.VideoAndAudioFeedbackDealUtils;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallEvent;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetingPresentationService;
import io.rong.callkit.zj.meeting.MeetingService;
import io.rong.callkit.zj.meeting.MeetingStartInfo;
import io.rong.callkit.zj.meeting.MeetingState;
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import io.rong.callkit.zj.statistics.model.MeetingMediaStats;
import io.rong.callkit.zj.widget.MeetingPromptDialog;
import io.rong.callkit.zj.widget.VideoCallQualityFeedBackFloatBoxDialog;
import io.rong.callkit.zj.widget.VideoQualityAskFeedBackPopupWindow;
import io.rong.callkit.zj.widget.ZoomFrameLayout;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.event.actionevent.ReportVideoQualityFeedbackDataEvent;
import io.rong.imkit.model.CategoryEnum;
import io.rong.imkit.model.CheckAlertQuotaSettingsInfo;
import io.rong.imkit.model.CommonFeedBackInfo;
import io.rong.imkit.model.FeedbackConfigSettingsInfo;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;
import io.rong.imkit.model.MeetingTypeEnum;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.SubcategoryEnum;
import io.rong.imkit.model.VideoCallQualityFeedbackErrorDataInfo;
import io.rong.imkit.model.VideoSettingsInfo;
import io.rong.imkit.model.meeting.MeetingEvent;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the debounced click listener for the nav title, the nav back button, camera
 * switching, the host mute menu and the stop-presenting label, all routed through onNoDoubleClick.
 * Layout-bound buttons such as mic, camera, hang-up and participants call the public on...Click
 * methods directly.
 */
public class StartMeetingActivityGrid extends BaseOnlineMeetingActivity implements NoDoubleClickListener {
    private static final String TAG = "StartMeetingActivityGrid";
    public static final int CREATE = 1;
    public static final int JOIN = 2;
    /**
     * Stripped from every uuid before it is used as a map key, so a participant's screen-share
     * stream and their camera stream share one entry; for example "abc-presentation" becomes
     * "abc".
     */
    private static final String PRESENTATION_SUFFIX = "-presentation";
    /**
     * Placeholder stored in a sample window when no usable measurement exists for a tick. The
     * report builders turn it into NULL_TAG_DATA_STR and leave it out of averages.
     */
    private static final double NULL_TAG_DATA = 666;
    /**
     * Written into report lists in place of placeholder samples; a report sample whose every
     * window value is a placeholder is recorded as this string alone.
     */
    private static final String NULL_TAG_DATA_STR = "-";
    /**
     * Request code for the system overlay-permission settings screen opened from canDrawOverlay;
     * onActivityResult has no branch for it, so the result is not acted on.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Request code for the system screen-capture consent screen; a RESULT_OK under this code
     * starts the presentation service.
     */
    private static final int REQUEST_SHARE_SCREEN = 1008;

    private RelativeLayout rlRootMeeting;
    private RecyclerView rvMultiPeopleview;
    private MultiPeopleViewAdapter multiPeopleViewAdapter;
    private SELBEMEXView selbemexBigView;
    private ImageView ivUserPortrait;
    private TextView tvName;
    private TextView tvShowData;
    private RadiusImageView ivChangeCameraDirection;
    private RadiusImageView ivChangeMuteOperate;
    private TextView tvParticipantsCount;
    private ImageView ivMic;
    private ImageView ivCamera;
    private ImageView ivAudioDevice;
    private TextView tvAudioDevice;
    private TextView tvPresentingStop;
    private TextView tvPresentingName;
    private RelativeLayout rlPresenting;
    private TextView tvStartPresenting;

    /**
     * Local mic and camera wishes. initMeetingData overwrites both from MeetingStartInfo, and the
     * toggle handlers flip them before calling setMicEnable or setCameraEnable, which mirror the
     * value into MeetingManager and the stored start info.
     */
    private boolean isMicAble = true;
    private boolean isCameraAble = true;
    /**
     * Number of statistics ticks that make up one report sample. The report builders return early
     * when it is zero or negative, so no averages are recorded then.
     */
    private int samplingInterval;
    private int samplingTime;

    /**
     * Starts from the I_AM_HOST intent extra in initMeetingData, is recomputed from the "chair"
     * role in restoreMeetingUI, and is overwritten by onRoleUpdate. It gates the mute-all button,
     * the host hang-up menu and the host branch of my own participant updates.
     */
    private boolean isHost;
    private boolean isChangeLocal;
    /**
     * True while the user has pinned a tapped participant into the big view with the strip hidden.
     * It stops speaker-driven big-view switches, and back, nav back or removal of the pinned
     * person clears it and shows the strip again.
     */
    private boolean isChangeToOtherVideo;
    private boolean isClickBtnSure;
    /**
     * Set by CameraEnableEvent so that the next onCallReconnected re-applies the camera state
     * once, without a toast.
     */
    private boolean isFrontCameraEvent;
    /**
     * True after the host's mute reached me as a non-host. While set, onDisableMicClick refuses to
     * unmute, and an unmute from the host opens the keep-or-unmute prompt, which clears it on
     * either button.
     */
    private boolean isHostOperateAudioMute;
    /**
     * True from the moment the quality prompt is shown until the user answers it or the detailed
     * dialog is committed or cancelled. While true no new prompt is raised and the peer
     * network-problem toast is suppressed.
     */
    private boolean isPopupWindowShow;
    private boolean startStatistics;
    private StaffInfo staffInfo;
    private PromptDialog promptDialog;
    private VideoCallQualityFeedBackFloatBoxDialog videoQualityAskFeedBackDialog;
    private VideoQualityAskFeedBackPopupWindow videoQualityAskFeedBackPopupWindow;
    /**
     * Minimum seconds between two peer network-problem toasts; showOtherBadNetWorkToast multiplies
     * it by 1000, so 30 means 30 000 ms.
     */
    private double toastIntervalTime;
    /**
     * Number of quality prompts shown in this activity, compared with showDialogLimit before each
     * new one; it is reset to zero once the user commits feedback.
     */
    private final AtomicInteger dialogShowNum = new AtomicInteger(0);
    /**
     * The first peer network-problem notice always toasts; firsOtherToastTime then holds the time
     * of the last toast for the interval check.
     */
    private boolean isFirstOtherToast = true;
    private long firsOtherToastTime;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The order matters: the layout must exist before initView looks views up, initMeetingData
        // sets icons on those views, initActionBarEvent reads the MeetingStartInfo that
        // initMeetingData stored, and initStaticData may replay participants through handlers that
        // use the adapter created in initView.
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_online_meeting_connected_grid);
        // Keeps the display on for as long as this window is showing the meeting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        initMeetingData();
        initActionBarEvent();
        initStaticData();
        // Runs last so the sample windows and thresholds exist before any MediaStatisticsEvent can
        // reach dealMeetingPeopleStatics, and before reportSampleData calls isEmpty on the sample
        // lists.
        initFeedbackRules();
    }

    /**
     * Loads the quality-feedback rules saved as JSON in SharedPreferences and derives every
     * threshold used by the statistics code. When no rules are saved, Gson yields null, the
     * per-kind settings below stay null, and the sample methods then take their placeholder
     * branches.
     */
    private void initFeedbackRules() {
        // Fresh lists for each activity instance; the three sample lists collect report entries
        // and the three collect arrays are the sliding score windows.
        videoSampleList = new ArrayList<>();
        audioInSampleList = new ArrayList<>();
        audioOutSampleList = new ArrayList<>();
        videoCollectArray = new ArrayList<>();
        audioInCollectArray = new ArrayList<>();
        audioOutCollectArray = new ArrayList<>();

        String ebInfo = SPUtil.get(this, "key_video_quality_feedback_rules");
        feedbackRules =
            new Gson().fromJson(ebInfo, MeetingFeedbackRulesInfo.class);

        // 采样频率间隔
        samplingInterval = VideoAndAudioFeedbackDealUtils.getSamplingInterval(feedbackRules);
        // 获取概率
        probability = VideoAndAudioFeedbackDealUtils.getCollectProbability(feedbackRules);
        //获取配置的时间间隔（分钟）
        intervalTime = VideoAndAudioFeedbackDealUtils.getMinDurationMinutes(feedbackRules);
        // 获取弹窗配置时间间隔（分钟）
        showDialogIntervalTime = VideoAndAudioFeedbackDealUtils.getDialogShowInterval(feedbackRules);
        //获取弹窗总次数
        showDialogLimit = VideoAndAudioFeedbackDealUtils.getDialogShowNum(feedbackRules);

        // Guards the per-kind settings; the helper calls above already receive the possibly null
        // rules object directly.
        if (feedbackRules != null) {
            audioInputSettingsInfo = feedbackRules.getAudioInputSettings();
            audioOutputSettingsInfo = feedbackRules.getAudioOutputSettings();
            videoSettingsInfo = feedbackRules.getVideoSettings();
            feedbackConfigSettingsInfo = feedbackRules.getFeedbackConfigSettings();
            checkAlertQuotaSettingsInfo = feedbackRules.getCheckAlertQuotaSettings();
        }
        // 场景采样收集次数
        videoCollectNum =
            VideoAndAudioFeedbackDealUtils.getCollectCheckNumber(videoSettingsInfo);
        audioOutCollectNum =
            VideoAndAudioFeedbackDealUtils.getCollectCheckNumber(audioOutputSettingsInfo);
        audioInCollectNum =
            VideoAndAudioFeedbackDealUtils.getCollectCheckNumber(audioInputSettingsInfo);

        // 获取对应的异常次数
        videoErrorCount = VideoAndAudioFeedbackDealUtils.getErrorCount(videoSettingsInfo);
        audioInputErrorCount = VideoAndAudioFeedbackDealUtils.getErrorCount(audioInputSettingsInfo);
        audioOutputErrorCount = VideoAndAudioFeedbackDealUtils.getErrorCount(audioOutputSettingsInfo);

        // Read in seconds by showOtherBadNetWorkToast.
        toastIntervalTime = VideoAndAudioFeedbackDealUtils.getToastIntervalLimit(feedbackRules);

        SLog.d("Teams-Log", TAG, "获取各自的异常次数videoErrorCount："
            + videoErrorCount + " audioInputErrorCount:"
            + audioInputErrorCount + " audioOutputErrorCount:"
            + audioOutputErrorCount);
    }

    @Override
    protected void startApp() {
        super.startApp();
        // Re-applied every time the activity becomes visible, not only at creation.
        initStatusBarStyle();
    }

    /**
     * A conference already running means the user is coming back from the floating box, so the
     * screen is rebuilt from stored state. Otherwise the meeting service is started and the UI
     * fills in as its callbacks arrive.
     */
    private void initStaticData() {
        if (MeetingManager.getInstance().isInConference()) {
            setAllButtonClickable(true);
            restoreMeetingUI();
        } else {
            setAllButtonClickable(false);
            startMeetingService();
        }
    }

    /**
     * Rebuilds the screen from MeetinglDataManager without waiting for new callbacks. The stored
     * big-view participant must be non-null, because its uuid is read first to restore the big
     * view's stream. Every stored participant is then replayed through the live add and update
     * handlers so the strip, labels and counts follow the same rules as during the call.
     */
    private void restoreMeetingUI() {
        Participant presentingMeetingPeople =
                MeetinglDataManager.getInstance().getPresentingMeetingPeople();

        Collection<Participant> meetingPeopleList =
                MeetinglDataManager.getInstance().getMeetingPeopleMap().values();

        if (selbemexBigView != null) {
            String stream =
                    MeetinglDataManager.getInstance()
                            .getMeetingPeopleStreamUrlMap()
                            .get(
                                    MeetinglDataManager.getInstance()
                                            .getBigViewMeetingPeople()
                                            .getUuid());
            selbemexBigView.setStreamURL(stream);
        }

        List<Participant> otherParticipants = new ArrayList<>();

        // Each participant goes through both handlers, so tiles are placed by onAddParticipant and
        // their mute and speaking state is applied by onUpdateParticipant.
        for (Participant participant : meetingPeopleList) {
            onAddParticipant(participant);
            onUpdateParticipant(participant);

            // While anyone is sharing, the presenter is kept out of the list of others; if no
            // presenter is stored, every participant is skipped, leaving the list empty.
            if (MeetingManager.getInstance().isMeShareScreen()
                    || MeetingManager.getInstance().isOtherShareScreen()) {
                // 将直播人之外的其他人添加进来
                if (presentingMeetingPeople == null
                        || TextUtils.equals(
                                presentingMeetingPeople.getUuid(), participant.getUuid())) {
                    continue;
                }
                otherParticipants.add(participant);
            }
        }
        // Share-time layout: the presenter goes in the big view, and the strip shows either the
        // single other person or the whole participant list.
        if (MeetingManager.getInstance().isMeShareScreen()
                || MeetingManager.getInstance().isOtherShareScreen()) {

            // 我正在共享
            if (presentingMeetingPeople != null
                    && TextUtils.equals(
                            presentingMeetingPeople.getUuid(),
                            MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                onPresentation(true, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid());
            }
            if (otherParticipants.size() == 0) {
                // 会议里只有自己
            } else {
                // Two-person meeting: the only strip slot is overwritten with the other
                // participant so the presenter is not shown twice.
                if (otherParticipants.size() == 1) {
                    Participant participant = otherParticipants.get(0);

                    boolean cameraDirectionFront =
                            MeetinglDataManager.getInstance().getMeetingStartInfo().isFrontCamera();
                    multiPeopleViewAdapter.setCameraDirectionFront(cameraDirectionFront);
                    multiPeopleViewAdapter.getData().set(0, participant);
                    multiPeopleViewAdapter.notifyDataSetChanged();
                    setBigView(presentingMeetingPeople);
                } else {
                    boolean cameraDirectionFront =
                            MeetinglDataManager.getInstance().getMeetingStartInfo().isFrontCamera();
                    multiPeopleViewAdapter.setCameraDirectionFront(cameraDirectionFront);
                    multiPeopleViewAdapter.resetDataSource(meetingPeopleList);
                    multiPeopleViewAdapter.notifyDataSetChanged();
                    setBigView(presentingMeetingPeople);
                }
            }
        }
        // Recomputed here because a return from the floating box can arrive with no I_AM_HOST
        // extra, in which case initMeetingData left isHost false.
        isHost =
                TextUtils.equals(
                        MeetinglDataManager.getInstance().getMeetingPeopleMe().getRole(), "chair");
        // The RTC manager is given this new activity instance, the same way onCallConnected does
        // for a first join.
        RTCManager.getInstance().setActivityContext(this);
        updateParticipantsList();
    }

    /**
     * Starts the meeting service, passing whether this user hosts. From API 26 on, the platform
     * requires startForegroundService for a service that may run while the app is in the
     * background.
     */
    private void startMeetingService() {
        meetingServiceIntent = new Intent(this, MeetingService.class);
        meetingServiceIntent.putExtra(CommonConstant.MeetingConst.I_AM_HOST, isHost);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(meetingServiceIntent);
        } else {
            startService(meetingServiceIntent);
        }
    }

    // 停止会议Service
    private void stopService() {
        if (meetingServiceIntent != null) {
            stopService(meetingServiceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the detailed feedback dialog and the quality prompt so neither is left showing
        // after this activity is gone.
        if (videoQualityAskFeedBackDialog != null && videoQualityAskFeedBackDialog.isShowing()) {
            videoQualityAskFeedBackDialog.dismiss();
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private void initActionBarEvent() {
        // Both views route to onNoDoubleClick because this class is the listener.
        llNavTitle.setOnClickListener(this);
        imgbtnNavBack.setOnClickListener(this);
        String meetingNo = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo();
        String meetingId = MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId();
        // The meeting number is preferred and the id is the fallback. meetingShowId is reused in
        // the feedback report and as the meetingNo query parameter of the web pages.
        meetingShowId = TextUtils.isEmpty(meetingNo) ? meetingId : meetingNo;
        tvNavTitle.setText(getString(R.string.rce_online_meeting_id, meetingShowId));
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        // Lets MeetingManager know this activity is in the foreground each time it resumes.
        MeetingManager.getInstance().onResume(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void initView() {
        rlRootMeeting = findViewById(R.id.rl_root_meeting);

        rvMultiPeopleview = findViewById(R.id.rv_multi_peopleview);

        tvShowData = findViewById(R.id.tv_show_data);

        // Horizontal strip of participant tiles with 10 dp dividers in the meeting background
        // colour.
        multiPeopleViewAdapter = new MultiPeopleViewAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, LinearLayoutManager.HORIZONTAL,
                        DensityUtils.dp2px(10),
                        getResources().getColor(R.color.rce_change_meeting_activity_bg));
        rvMultiPeopleview.setLayoutManager(layoutManager);
        rvMultiPeopleview.addItemDecoration(dividerItemDecoration);
        rvMultiPeopleview.setAdapter(multiPeopleViewAdapter);

        // While anyone shares, a tapped tile opens OnlineMeetingBigViewActivity for that person
        // with their stored stream URL. Otherwise the tile is swapped into this screen's big view.
        multiPeopleViewAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<Participant>() {
            @Override
            public void onItemClick(View view, Participant data, int position) {
                if (MeetingManager.getInstance().isMeShareScreen()
                        || MeetingManager.getInstance().isOtherShareScreen()) {
                    // Tiles without a uuid are ignored; the suffix is stripped so the stream map
                    // lookup uses the camera key.
                    String uuid = TextUtils.isEmpty(data.getUuid()) ? "" : data.getUuid()
                            .replace(PRESENTATION_SUFFIX, "");
                    if (TextUtils.isEmpty(uuid)) {
                        return;
                    }

                    data.setUuid(uuid);
                    String streamURL = MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().get(uuid);
                    boolean cameraDirectionFront = MeetinglDataManager.getInstance().getMeetingStartInfo().isFrontCamera();
                    OnlineMeetingBigViewActivity.startActivity(StartMeetingActivityGrid.this, view, streamURL, data, cameraDirectionFront, isMe(uuid));
                } else {
                    // A single strip item means two people: the current big-view person moves into
                    // the strip slot and the tapped person takes the big view, and the strip stays
                    // visible.
                    if (multiPeopleViewAdapter.getData().size() == 1) {
                        // 当前只有两个人在通话，显示大屏
                        multiPeopleViewAdapter.getData().set(0, MeetinglDataManager.getInstance().getBigViewMeetingPeople());
                        multiPeopleViewAdapter.notifyDataSetChanged();
                        // 将当前选择的人进行展示
                        setBigView(data);
                        return;
                    }
                    // 此处控制开始会议rv，显示和隐藏的逻辑
                    setRvVisible(View.GONE);
                    isChangeToOtherVideo = true;
                    imgbtnNavBack.setIconDrawable(getResources().getDrawable(R.drawable.comm_ic_opt_back));
                    setBigView(data);
                }

            }
        });

        selbemexBigView = findViewById(R.id.selbemex_big_view);
        // Default look for a camera stream: cropped to fill and mirrored. setBigView changes both
        // for screen shares and mirrors only for the front camera.
        selbemexBigView.setZOrder(1);
        selbemexBigView.setObjectFit("cover");
        selbemexBigView.setMirror(true);

        ivUserPortrait = findViewById(R.id.iv_user_portrait);
        tvName = findViewById(R.id.tv_name);
        ivChangeCameraDirection = findViewById(R.id.iv_change_camera_direction);

        ivChangeCameraDirection.setOnClickListener(this);

        ivChangeMuteOperate = findViewById(R.id.iv_change_mute_operate);
        ivChangeMuteOperate.setOnClickListener(this);

        tvParticipantsCount = findViewById(R.id.tv_participants_count);

        ivMic = findViewById(R.id.iv_mic);
        ivCamera = findViewById(R.id.iv_camera);
        ivAudioDevice = findViewById(R.id.iv_audiodevice);
        tvAudioDevice = findViewById(R.id.tv_audio_device);

        rlPresenting = findViewById(R.id.rl_presenting);

        tvPresentingStop = findViewById(R.id.tv_presenting_stop);
        tvPresentingStop.setOnClickListener(this);

        tvPresentingName = findViewById(R.id.tv_presenting_name);

        // When scrolling stops, the uuids of the tiles now on screen are sent to
        // MeetingManager.overrideClayout together with the fixed "1:15" argument. Positions come
        // from the layout manager and are inclusive at both ends.
        rvMultiPeopleview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager =
                            rvMultiPeopleview.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager =
                                ((LinearLayoutManager) layoutManager);
                        mFirstVisiblePosition =
                                linearLayoutManager.findFirstVisibleItemPosition();
                        mLastVisiblePosition =
                                linearLayoutManager.findLastVisibleItemPosition();

                        List<Participant> data = multiPeopleViewAdapter.getData();
                        // Skips the request when the layout manager reports no visible item (-1)
                        // or the adapter holds no data.
                        if ((mFirstVisiblePosition >= 0
                                && mLastVisiblePosition >= mFirstVisiblePosition)
                                && (data != null && !data.isEmpty())) {

                            // 收集可见区域参会者的uuid
                            List<String> visibleUserIdList = new ArrayList<>();
                            // The loop bound is last + 1 because findLastVisibleItemPosition
                            // returns an inclusive index.
                            for (int i = mFirstVisiblePosition; i < mLastVisiblePosition + 1; i++) {
                                Participant participant = data.get(i);
                                String uuid = TextUtils.isEmpty(participant.getUuid()) ? ""
                                        : participant.getUuid()
                                        .replace(PRESENTATION_SUFFIX, "");
                                if (!TextUtils.isEmpty(uuid)) {
                                    // The stripped uuid is written back into the adapter's
                                    // participant object, so later lookups by that item use the
                                    // plain key.
                                    participant.setUuid(uuid);

                                    visibleUserIdList.add(uuid);
                                }
                            }
                            if (!visibleUserIdList.isEmpty()) {
                                MeetingManager.getInstance().overrideClayout("1:15", visibleUserIdList);

                            }
                        }
                    }
                }

            }
        });

        // 正在进行会议
        CallManager.getInstance().setOnlineMeetingState(true);
    }

    /**
     * Reads the meeting setup. On a first join the MeetingStartInfo from the intent is stored in
     * MeetinglDataManager; when a conference is already running, the stored one is kept, because
     * the float-box overload of startActivity sends no extras.
     */
    private void initMeetingData() {
        if (!MeetingManager.getInstance().isInConference()) {
            Intent intent = getIntent();
            MeetingStartInfo meetingStartInfo = intent.getParcelableExtra(CommonConstant.MeetingConst.MEETING_START_INFO);
            MeetinglDataManager.getInstance().setMeetingStartInfo(meetingStartInfo);
        }

        MeetingStartInfo meetingStartInfo = MeetinglDataManager.getInstance().getMeetingStartInfo();

        // The stored mic and camera choices become the local flags and are pushed to
        // MeetingManager before any icon or toast reflects them.
        isMicAble = meetingStartInfo.isMicAble();
        isCameraAble = meetingStartInfo.isCameraAble();
        recordId = meetingStartInfo.getMeetingId();
        MeetingManager.getInstance().setMicAble(isMicAble);
        MeetingManager.getInstance().setCameraAble(isCameraAble);
        initSettingImg();
        checkDevices();
        // Taken from the intent here; restoreMeetingUI and onRoleUpdate may replace it later.
        isHost = getIntent().getBooleanExtra(CommonConstant.MeetingConst.I_AM_HOST, false);
        staffInfo = meetingStartInfo.getStaffInfo();
        String meetingStartTime =
                MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingStartTime();
        // With no stored start time, the time is fetched from the server and the duration label is
        // set in the callback. A value of "0" starts the timer at zero.
        if (TextUtils.isEmpty(meetingStartTime)) {
            requestMeetingQuery(
                    MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingRecordId());
        } else {
            if (!TextUtils.equals(meetingStartTime, "0")) {
                // The stored start time is epoch milliseconds, or a "yyyy-MM-dd HH:mm:ss" date
                // stored from the server. For example, a start 600 000 ms ago gives durTime 600
                // seconds.
                durTime =
                        (System.currentTimeMillis() - parseMeetingStartTime(meetingStartTime)) / 1000;
            } else {
                durTime = 0;
            }
            setupTime(durTime, tvNavSubTitle);
        }
        // The mute-all control is shown only to the host, judged by isHost at this point.
        ivChangeMuteOperate.setVisibility(isHost ? View.VISIBLE : View.GONE);
    }

    /**
     * Accepts either epoch milliseconds or a "yyyy-MM-dd HH:mm:ss" date: the numeric parse is
     * tried first and the date format only when it throws. For example, "1700000000000" parses as
     * milliseconds, while a formatted date falls through to DateUtils.
     */
    private long parseMeetingStartTime(String startTime) {
        try {
            return Long.parseLong(startTime);
        } catch (NumberFormatException e) {
            return DateUtils.stringToDate(startTime, "yyyy-MM-dd HH:mm:ss").getTime();
        }
    }

    /**
     * Stores the server's begin time in MeetingStartInfo so a later entry finds it and skips this
     * request, then starts the duration label from that time. On failure the label is left without
     * a start.
     */
    private void requestMeetingQuery(String meetingId) {
        GetWayTask.getInstance()
                .onlineMeetinQuery(meetingId, new Callback<MeetingEvent.OnlineMeetingInfo>() {
                    @Override
                    public void onSuccess(MeetingEvent.OnlineMeetingInfo onlineMeetingInfo) {
                        MeetinglDataManager.getInstance()
                                .getMeetingStartInfo()
                                .setMeetingStartTime(onlineMeetingInfo.beginTime);
                        Date date = DateUtils.stringToDate(onlineMeetingInfo.beginTime,
                                "yyyy-MM-dd HH:mm:ss");
                        durTime = (System.currentTimeMillis() - date.getTime()) / 1000;
                        setupTime(durTime, tvNavSubTitle);
                    }

                    @Override
                    public void onFail(RceErrorCode rceErrorCode) {

                    }
                });
    }

    /**
     * Only a CameraEnableEvent received before the reconnect sets the flag, so the stored camera
     * state is re-applied once per such event and not on every reconnect.
     */
    private void onCallReconnected() {
        if (isFrontCameraEvent) {
            setCameraEnable(isCameraAble, false);
            isFrontCameraEvent = false;
        }
    }

    /**
     * Only clears the statistics flag; the actual leave is driven by DisconnectEvent.
     */
    private void onDisconnect(String uuid) {
        startStatistics = false;
    }

    /**
     * Marks the meeting CONNECT, which onDisableCameraClick requires before it toggles the camera.
     * joinTime is recorded here and drives both the statistics start gate and the minimum duration
     * for the feedback page.
     */
    private void onCallConnected() {
        RTCManager.getInstance().setActivityContext(StartMeetingActivityGrid.this);
        MeetingManager.getInstance().setMeetingState(MeetingState.CONNECT);
        joinTime = System.currentTimeMillis();
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取加入的时间："
                + TimeUtil.formatTimeSimpleToString(
                joinTime, "yyyy-MM-dd HH:mm:ss"));
        ZJPlayerManager.getInstance().initAudioManager();
        // initSetting touches views, so it is posted to the UI thread.
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    initSetting();
                }
            });
        setAllButtonClickable(true);
    }

    /**
     * My own stream arrived; setLocalStream stores it and, unless someone shares, puts me into the
     * big view.
     */
    private void onLocalStream(String uuid, String streamURL, String streamType) {
        startStatistics = true;
        setLocalStream(uuid, streamURL);
    }

    /**
     * Stores remote stream URLs under the participant's plain uuid. A "video" stream is kept only
     * for a participant already in the map, and the big view is refreshed only when that person is
     * shown there and is not presenting. A "presentation" stream makes its owner the presenter and
     * replaces their stored URL with the share stream.
     */
    private void onRemoteStream(String uuid, String streamURL, String streamType) {
        SLog.d("Teams-VideoMeeting", TAG, "onRemoteStream=========uuid:"
                + uuid
                + "======streamURL:"
                + streamURL
                + "======streamType:"
                + streamType);
        // For example uuid "abc-presentation" with type "presentation" is stored under "abc",
        // overwriting the camera URL for "abc".
        String realUuid = uuid.replace(PRESENTATION_SUFFIX, "");
        if (streamType.equals("video")
                && MeetinglDataManager.getInstance()
                .getMeetingPeopleMap()
                .containsKey(realUuid)) {

            Participant participant =
                    MeetinglDataManager.getInstance()
                            .getMeetingPeopleMap()
                            .get(realUuid);
            MeetinglDataManager.getInstance()
                    .getMeetingPeopleStreamUrlMap()
                    .put(realUuid, streamURL);

            multiPeopleViewAdapter.notifyItemChanged(participant);

            if (!TextUtils.equals(participant.getIs_presenting(), "YES")) {

                if (TextUtils.equals(
                        MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                        realUuid)) {
                    setBigView(participant);
                }
            }

        } else if (streamType.equals("presentation")) {
            Participant participant =
                    MeetinglDataManager.getInstance()
                            .getMeetingPeopleMap()
                            .get(realUuid);
            if (participant == null) {
                return;
            }
            participant.setUuid(realUuid);

            // Marks video as not muted so setBigView shows the stream instead of the avatar.
            participant.setIs_vmuted("NO");

            MeetinglDataManager.getInstance().setPresentingMeetingPeople(participant);
            MeetinglDataManager.getInstance()
                    .getMeetingPeopleStreamUrlMap()
                    .put(realUuid, streamURL);

            // Two-person case: if the presenter occupied the single strip slot, the stored
            // big-view person moves into it first, so the presenter is not shown in both places.
            // Nothing changes when no big-view person is stored.
            if (multiPeopleViewAdapter.getData().size() == 1) {
                Participant bigPerson = multiPeopleViewAdapter.getData().get(0);
                Participant meetingPeopleBigView =
                        MeetinglDataManager.getInstance().getBigViewMeetingPeople();
                if (meetingPeopleBigView != null) {
                    if (TextUtils.equals(bigPerson.getUuid(), realUuid)) {
                        multiPeopleViewAdapter.getData().set(0, meetingPeopleBigView);
                        multiPeopleViewAdapter.notifyDataSetChanged();
                    }
                    setBigView(MeetinglDataManager.getInstance().getPresentingMeetingPeople());
                }

            } else {
                setBigView(MeetinglDataManager.getInstance().getPresentingMeetingPeople());
            }
        }
    }

    /**
     * Places a newly added participant by the current size of the shared participant map. One
     * entry that is me hides the strip, two or three entries rebuild the adapter from scratch, and
     * larger meetings insert a single tile. A participant flagged as presenting becomes the stored
     * presenter and gets the presenter label.
     */
    private void onAddParticipant(Participant participant) {
        if (participant == null) {
            return;
        }
        SLog.d("Teams-VideoMeeting", TAG, "onAddParticipant===" + participant.getUuid());
        String uuid =
                TextUtils.isEmpty(participant.getUuid())
                        ? ""
                        : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
        // Participants without a uuid are dropped before any state or view changes.
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        participant.setUuid(uuid);

        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 1
                && TextUtils.equals(
                        uuid,
                        MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
            setRvVisible(View.GONE);
        } else if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 2) {
            multiPeopleViewAdapter.resetDataSource();
            multiPeopleViewAdapter.notifyDataSetChanged();
            setRvVisible(View.VISIBLE);
        } else if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 3) {
            multiPeopleViewAdapter.resetDataSource();
            multiPeopleViewAdapter.notifyDataSetChanged();
            setRvVisible(View.VISIBLE);
        } else {
            multiPeopleViewAdapter.notifyItemInserted(participant);
            setRvVisible(View.VISIBLE);
        }

        // Another participant already sharing when added: the stop button is hidden, because only
        // the presenter may stop.
        if (TextUtils.equals(participant.getIs_presenting(), "YES")) {
            MeetinglDataManager.getInstance().setPresentingMeetingPeople(participant);
            MeetingManager.getInstance().setOtherShareScreen(true);
            tvPresentingStop.setVisibility(View.GONE);
            tvPresentingName.setText(getString(R.string
                    .rce_online_meeting_presenting_name,
                    MeetinglDataManager.getInstance()
                            .getPresentingMeetingPeople()
                            .getDisplay_name()));
            tvPresentingName.setVisibility(View.VISIBLE);
        }

        updateParticipantsList();
        if (TextUtils.equals(
                MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())
                && TextUtils.equals(
                uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
            setBigView(participant);
            EventBus.getDefault()
                    .postSticky(
                            new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantsEvent(
                                    MeetinglDataManager.getInstance()
                                            .getMeetingPeopleMap()));
        }
    }

    /**
     * Applies a participant's new state. The YES/NO strings and the local flag values 1 are turned
     * into booleans first. An update for someone not yet in the map is treated as an add. Another
     * person's update may move them into the big view or reorder the strip. My own update
     * reconciles the mic with host muting and my local mute state.
     */
    private void onUpdateParticipant(Participant participant) {
        if (participant == null) {
            return;
        }
        String uuid =
                TextUtils.isEmpty(participant.getUuid())
                        ? ""
                        : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        participant.setUuid(uuid);
        SLog.d("Teams-VideoMeeting", TAG, "onUpdateParticipant=====" + uuid);
        boolean isHost = TextUtils.equals(participant.getRole(), "chair");
        boolean isSpeaking = TextUtils.equals(participant.getIs_speaking(), "YES");
        boolean isPresenting = TextUtils.equals(participant.getIs_presenting(), "YES");
        boolean isAudioMute = TextUtils.equals(participant.getIs_muted(), "YES");
        boolean isVideoMute = TextUtils.equals(participant.getIs_vmuted(), "YES");
        boolean localaudio = participant.getLocal_audio() == 1;
        boolean localcamera = participant.getLocal_camera() == 1;

        SLog.i(
            "Teams-VideoMeeting",
            TAG,
            "参会者participant======"
                + uuid
                + "("
                + participant.getDisplay_name()
                + ")"
                + ";本地是否静音localaudio======"
                + localaudio
                + ";本地视频是否关闭======"
                + localcamera
                + ";是否静音isAudioMute======"
                + isAudioMute
                + ";是否关闭视频isVideoMute======"
                + isVideoMute
                + ";是否正在讲话isSpeaking======"
                + participant.getIs_speaking()
                + ";是否正在直播isPresenting======"
                + participant.getIs_presenting()
                + ";StreamUrl======"
                + MeetinglDataManager.getInstance()
                .getMeetingPeopleStreamUrlMap()
                .get(uuid));

        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().containsKey(uuid)) {
            if (!isMe(uuid)) {
                // 不是自己的状态变化，更新ui
                if (isPresenting) {
                    MeetinglDataManager.getInstance()
                            .setPresentingMeetingPeople(participant);
                    MeetingManager.getInstance().setOtherShareScreen(true);
                    tvPresentingStop.setVisibility(View.GONE);
                    tvPresentingName.setText(getString(R.string.rce_online_meeting_presenting_name,
                            MeetinglDataManager.getInstance().getPresentingMeetingPeople().getDisplay_name()));
                    tvPresentingName.setVisibility(View.VISIBLE);
                } else {
                    // A speaker is promoted to the big view only when nobody shares, the meeting
                    // is not down to two people, and the user has not pinned someone. With two
                    // people the big view changes only on a tap.
                    if (isSpeaking) {
                        if (!MeetingManager.getInstance().isMeShareScreen() && !MeetingManager.getInstance().isOtherShareScreen()) {
                            if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() != 2) {
                                if (!isChangeToOtherVideo) {
                                    setBigView(participant);
                                }
                            }
                        }
                    }
                }
                // A meeting with only me has no strip to update.
                if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() != 1) {
                    if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 2) {
                        // 只剩两个人时，更新对方的状态
                        if (!isPresenting
                                && TextUtils.equals(
                                        uuid,
                                        MeetinglDataManager.getInstance()
                                                .getBigViewMeetingPeople()
                                                .getUuid())) {
                            setBigView(participant);
                        } else {
                            multiPeopleViewAdapter.notifyItemChanged(participant);
                        }
                    } else {
                        if (isSpeaking) {
                            // 如果当前发言人不在第一个位置，将其移动至第一个位置显示
                            multiPeopleViewAdapter.changePeoplePosition(
                                    1, participant,
                                    MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap()
                                            .get(uuid));

                        } else {
                            multiPeopleViewAdapter.notifyItemChanged(participant);
                        }
                    }
                }
                // Posted sticky, so a participants screen opened later still receives the last
                // change.
                io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent participantChangeEvent =
                        new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent();
                participantChangeEvent.setDelete(false);
                participantChangeEvent.setParticipant(participant);
                EventBus.getDefault().postSticky(participantChangeEvent);
            }
        } else {
            onAddParticipant(participant);
        }
        if (isMe(uuid)) {
            // In this call type my camera is recorded as off (local_camera 1), so my tile and the
            // big view show my avatar.
            if (MeetingManager.getInstance().getCurrentCallType() == SELBEMEX.CallType.recvAndSendAudioBitmap) {
                MeetinglDataManager.getInstance().getMeetingPeopleMe().setLocal_camera(1);
                participant.setLocal_camera(1);
                MeetinglDataManager.getInstance().getMeetingPeopleMap().put(uuid, participant);
            }
            // The host is never force-muted here: the mic follows only the local_audio flag.
            if (isHost) {
                MeetingManager.getInstance().setMicAble(!localaudio);
                MeetinglDataManager.getInstance().getMeetingStartInfo().setMicAble(!localaudio);
            } else {
                if (isAudioMute && !isHostOperateAudioMute) {
                    setMicEnable(false, false);
                    isMicAble = false;
                    ToastUtil.showToast(R.string.rce_online_meeting_host_audio_mute);
                    isHostOperateAudioMute = true;
                } else {
                    // 主持人取消全员静音，询问是否取消静音
                    if (!isAudioMute && isHostOperateAudioMute) {
                        if (promptDialog == null) {
                            promptDialog =
                                    PromptDialog.newInstance(
                                            this,
                                            "",
                                            getString(
                                                    R.string
                                                            .rce_online_meeting_all_mute_cancel_dialog_title),
                                            getString(
                                                    R.string.rce_online_meeting_all_mute_cancel_dialog),
                                            getString(R.string
                                                    .rce_online_meeting_all_mute_keep_dialog));
                            promptDialog.setPromptButtonClickedListener(
                                    new PromptDialog.OnPromptButtonClickedListener() {

                                        @Override
                                        public void onPositiveButtonClicked() {
                                            setMicEnable(true, false);
                                            isMicAble = true;
                                            ToastUtil.showToast(
                                                    R.string
                                                            .rce_online_meeting_host_audio_unmute);
                                            isHostOperateAudioMute = false;
                                        }

                                        @Override
                                        public void onNegativeButtonClicked() {
                                            isHostOperateAudioMute = false;
                                        }
                                    });
                            promptDialog.setCancelable(false);
                        }
                        if (promptDialog != null && !promptDialog.isShowing()) {
                            promptDialog.show();
                        }
                    }
                }
                MeetingManager.getInstance().setMicAble((!isAudioMute && !localaudio));
                MeetinglDataManager.getInstance()
                        .getMeetingStartInfo()
                        .setMicAble((!isAudioMute && !localaudio));
            }

            // My stored participant is replaced by the incoming object, so later isMe checks and
            // big-view comparisons use the new data.
            MeetinglDataManager.getInstance().setMeetingPeopleMe(participant);
            multiPeopleViewAdapter.notifyItemChanged(participant);
            // The mic icon follows only local_audio, so a host-muted but not locally muted state
            // shows the open icon here unless setMicEnable already changed it.
            ivMic.setImageResource(
                    localaudio
                            ? R.drawable.rce_ic_online_meeting_mic_mute
                            : R.drawable.rce_ic_online_meeting_mic_open);
            updateParticipantsList();
            if (multiPeopleViewAdapter.getData().size() == 1) {
                if (MeetingManager.getInstance().isMeShareScreen()
                        || MeetingManager.getInstance().isOtherShareScreen()) {

                } else {
                    if (TextUtils.equals(
                            MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                            MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                        setBigView(participant);
                    }
                }
            } else {
                if ((isSpeaking || isChangeLocal) && !MeetingManager.getInstance().isMeShareScreen()
                        && !MeetingManager.getInstance().isOtherShareScreen() && !isChangeToOtherVideo) {
                    isChangeLocal = false;
                    setBigView(participant);
                }
            }
            io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent participantChangeEvent =
                    new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent();
            participantChangeEvent.setDelete(false);
            participantChangeEvent.setParticipant(participant);
            EventBus.getDefault().postSticky(participantChangeEvent);
        }
        // Every update ends by posting the whole participant map, even when it came from someone
        // else.
        EventBus.getDefault()
                .postSticky(
                        new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantsEvent(
                                MeetinglDataManager.getInstance().getMeetingPeopleMap()));
    }

    private void onRemoveParticipant(Participant participant) {
        if (participant == null) {
            return;
        }
        String uuid =
                TextUtils.isEmpty(participant.getUuid())
                        ? ""
                        : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        SLog.d("Teams-VideoMeeting", TAG, "onRemoveParticipant=====" + uuid);
        participant.setUuid(uuid);
        MeetinglDataManager.getInstance().getMeetingPeopleMap().remove(uuid);
        multiPeopleViewAdapter.notifyItemRemoved(participant);
        // Two people left including me: the strip is rebuilt, and the big view falls back to me if
        // it showed the one who left.
        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 2
                && MeetinglDataManager.getInstance()
                .getMeetingPeopleMap()
                .containsKey(
                        MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
            multiPeopleViewAdapter.resetDataSource();
            multiPeopleViewAdapter.notifyDataSetChanged();
            if ((MeetinglDataManager.getInstance().getBigViewMeetingPeople() != null
                    && TextUtils.equals(
                    uuid, MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid()))
                    || (MeetinglDataManager.getInstance().getPresentingMeetingPeople() != null
                    && TextUtils.equals(
                    uuid,
                    MeetinglDataManager.getInstance()
                            .getPresentingMeetingPeople()
                            .getUuid()))) {
                setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            }
        }
        updateParticipantsList();

        // This check runs for any remaining count. When the block above already moved the big view
        // to me, it can still match through the presenter reference, and it is also where a pinned
        // view is released.
        if ((MeetinglDataManager.getInstance().getBigViewMeetingPeople() != null
                && TextUtils.equals(
                uuid, MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid()))
                || (MeetinglDataManager.getInstance().getPresentingMeetingPeople() != null
                && TextUtils.equals(
                uuid,
                MeetinglDataManager.getInstance().getPresentingMeetingPeople().getUuid()))) {
            setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            if (isChangeToOtherVideo) {
                setRvVisible(View.VISIBLE);
                isChangeToOtherVideo = false;
                imgbtnNavBack.setIconDrawable(getResources().getDrawable(R.drawable.rce_ic_online_meeting_open_floatbox));
            }
        }
        // Sticky delete event for screens that list participants.
        io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent participantChangeEvent =
                new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantChangeEvent();
        participantChangeEvent.setDelete(true);
        participantChangeEvent.setParticipant(participant);
        EventBus.getDefault().postSticky(participantChangeEvent);
    }

    private void onRoleUpdate(String uuid) {
        // isHost becomes true only when the value is exactly "HOST"; any other value, including a
        // uuid, clears it.
        isHost = TextUtils.equals(uuid, "HOST");
    }

    /**
     * Only logs; the list passed in is not applied to the layout.
     */
    private void onLayoutUpdateParticipants(List<String> participants) {
        if (participants == null) {
            return;
        }
        SLog.d("Teams-VideoMeeting", TAG, "onLayoutUpdateParticipants");
    }

    private void onPresentation(boolean isActive, String uuid) {
        if (isActive) {
            // 直播中
            selbemexBigView.setObjectFit("nocover");
            selbemexBigView.setMirror(false);
            if (TextUtils.equals(
                    uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {

                Participant participant = MeetinglDataManager.getInstance().getMeetingPeopleMe();

                MeetinglDataManager.getInstance().setPresentingMeetingPeople(participant);

                tvPresentingName.setText(R.string.rce_online_meeting_presenting_me);
                tvPresentingName.setVisibility(View.VISIBLE);
                tvPresentingStop.setVisibility(View.VISIBLE);
                startPresentation(MeetinglDataManager.getInstance().getMeetingPeopleMe());
                MeetingManager.getInstance().setMeShareScreen(true);
            }
            rlPresenting.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);

        } else {
            Participant participant =
                    MeetinglDataManager.getInstance().getPresentingMeetingPeople();

            // The stored presenter wins over the callback's uuid; the uuid is used only when no
            // presenter was stored.
            String tempUuid = participant == null ? uuid : participant.getUuid();

            selbemexBigView.setObjectFit("cover");
            // Ending my own share also stops the capture through stopPresentation; ending someone
            // else's only clears the flag.
            if (TextUtils.equals(
                    tempUuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                stopPresentation();

                MeetingManager.getInstance().setMeShareScreen(false);
            } else {
                MeetingManager.getInstance().setOtherShareScreen(false);
            }

            // Presenting flags are cleared before the stored presenter is dropped, because the
            // helper needs the presenter object to reset it.
            clearLocalPresentingFlags(participant);
            MeetinglDataManager.getInstance().setPresentingMeetingPeople(null);
            rlPresenting.setVisibility(View.GONE);
            tvName.setVisibility(View.VISIBLE);
            resetBigViewZoomIfNeeded();

            // Two-person case: if the ended presenter was in the big view, that view is simply
            // refreshed. Otherwise the strip slot gets the stored big-view person back and the
            // person who was in the strip slot takes the big view.
            if (multiPeopleViewAdapter.getData().size() == 1) {
                Participant bigPerson = multiPeopleViewAdapter.getData().get(0);
                if (TextUtils.equals(
                        tempUuid,
                        MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid())) {
                    setBigView(
                            MeetinglDataManager.getInstance().getBigViewMeetingPeople());
                } else {
                    multiPeopleViewAdapter
                            .getData()
                            .set(
                                    0,
                                    MeetinglDataManager.getInstance()
                                            .getBigViewMeetingPeople());
                    multiPeopleViewAdapter.notifyDataSetChanged();
                    setBigView(bigPerson);
                }

            } else {
                setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            }
        }
    }

    private void onError(ErrorCode error, String description) {
        // Websocket errors are dropped silently; every other error is shown as a toast using its
        // description.
        if (error == ErrorCode.webSocketError) {
            return;
        }
        ToastUtil.showToast(error.getDescription());
    }

    /**
     * Sets is_presenting to "NO" on me, on the ended presenter and on the big-view person. Each
     * one's uuid is stripped of the share suffix and the object is written back into the
     * participant map under that clean key, so later lookups find the updated object. Each of the
     * three may be null.
     */
    private void clearLocalPresentingFlags(Participant excluded) {
        Participant me = MeetinglDataManager.getInstance().getMeetingPeopleMe();
        if (me != null) {
            me.setIs_presenting("NO");
            String meUuid = me.getUuid();
            if (!TextUtils.isEmpty(meUuid)) {
                meUuid = meUuid.replace(PRESENTATION_SUFFIX, "");
                me.setUuid(meUuid);
                MeetinglDataManager.getInstance().getMeetingPeopleMap().put(meUuid, me);
            }
        }

        if (excluded != null) {
            String excludeUuid = excluded.getUuid();
            if (!TextUtils.isEmpty(excludeUuid)) {
                excludeUuid = excludeUuid.replace(PRESENTATION_SUFFIX, "");
                excluded.setUuid(excludeUuid);
            }
            excluded.setIs_presenting("NO");
            if (!TextUtils.isEmpty(excluded.getUuid())) {
                MeetinglDataManager.getInstance()
                        .getMeetingPeopleMap()
                        .put(excluded.getUuid(), excluded);
            }
        }

        Participant bigViewPeople =
                MeetinglDataManager.getInstance().getBigViewMeetingPeople();
        if (bigViewPeople != null) {
            bigViewPeople.setIs_presenting("NO");
            String bigUuid = bigViewPeople.getUuid();
            if (!TextUtils.isEmpty(bigUuid)) {
                bigUuid = bigUuid.replace(PRESENTATION_SUFFIX, "");
                bigViewPeople.setUuid(bigUuid);
                MeetinglDataManager.getInstance().getMeetingPeopleMap().put(bigUuid, bigViewPeople);
            }
        }
    }

    /**
     * Zoom is reset only when the big view sits directly inside a ZoomFrameLayout; any other
     * parent leaves the view untouched.
     */
    private void resetBigViewZoomIfNeeded() {
        if (selbemexBigView == null) {
            return;
        }
        View parentView = (View) selbemexBigView.getParent();
        if (parentView instanceof ZoomFrameLayout) {
            ZoomFrameLayout zoomFrameLayout = (ZoomFrameLayout) parentView;
            zoomFrameLayout.resetZoom();
        }
    }

    private void startScreenShare() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Starts my screen share. From API 34 on, RECORD_AUDIO and CAPTURE_AUDIO_OUTPUT are requested
     * first: when granted the service starts at once, when denied the system capture consent
     * screen is shown and the service starts from onActivityResult. API 29 to 33 start the service
     * directly. Older versions share through MeetingManager in-process. From API 29 on, the share
     * flag is set later by onPresentation when the callback names me.
     */
    private void startPresentationScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                String[] permissions = new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAPTURE_AUDIO_OUTPUT
                };
                Log.d(TAG,"startPresentationScreen: -------------");
                PermissionUtils.permission(permissions)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                Log.d(TAG,"startPresentationScreen: onGranted-------------");
                                startPresentationService(
                                        StartMeetingActivityGrid.this,
                                        "meeting_action_start_presentation");
                            }

                            @Override
                            public void onDenied() {
                                Log.d(TAG,"startPresentationScreen: onDenied-------------");
                                startScreenSharing();
                            }
                        })
                        .request();
                return;
            }

            startPresentationService(
                    this,
                    "meeting_action_start_presentation");
        } else {
            MeetingManager.getInstance().sendPresentationScreen();
            MeetingManager.getInstance().setMeShareScreen(true);
        }
    }

    /**
     * Sends the action string in the "meeting_action" extra. Every caller reaches this only on API
     * 29 or later, so the API 26 check always passes for them.
     */
    private void startPresentationService(
            StartMeetingActivityGrid startMeetingActivityGrid, String actionStartPresentation) {
        Intent intent = new Intent(startMeetingActivityGrid, MeetingPresentationService.class);
        intent.putExtra("meeting_action", actionStartPresentation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
    }

    /**
     * Shows the system screen-capture consent; the answer arrives in onActivityResult under
     * REQUEST_SHARE_SCREEN.
     */
    private void startScreenSharing() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager)
                        getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, REQUEST_SHARE_SCREEN);
    }

    /**
     * From API 29 on, the stop goes through the presentation service and the share flag is cleared
     * when onPresentation(false) arrives. Older versions stop and clear the flag directly.
     */
    private void stopPresentation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startPresentationService(
                    this,
                    "meeting_action_stop_presentation");
        } else {
            MeetingManager.getInstance().stopPresentation();
            MeetingManager.getInstance().setMeShareScreen(false);
        }
    }

    private void startPresentation(Participant participant) {
        String uuid =
                TextUtils.isEmpty(participant.getUuid())
                        ? ""
                        : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        participant.setIs_vmuted("YES");
        participant.setIs_presenting("YES");

        if (multiPeopleViewAdapter.getData().size() == 1) {
            Participant bigPerson = multiPeopleViewAdapter.getData().get(0);
            if (TextUtils.equals(
                    MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                    uuid)) {
                setBigView(participant);
            } else {
                multiPeopleViewAdapter
                        .getData()
                        .set(
                                0,
                                MeetinglDataManager.getInstance()
                                        .getBigViewMeetingPeople());
                multiPeopleViewAdapter.notifyDataSetChanged();
                setBigView(participant);
            }

        } else {
            setBigView(participant);
        }
    }

    private void setLocalStream(String uuid, String streamURL) {
        String realUuid = uuid.replace(PRESENTATION_SUFFIX, "");
        // In this call type my camera is recorded as off so my tile and big view show the avatar.
        if (MeetingManager.getInstance().getCurrentCallType() == SELBEMEX.CallType.recvAndSendAudioBitmap){
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setLocal_camera(1);
        }
        // With more than two people the strip is rebuilt and my tile refreshed, with the camera
        // direction used for mirroring.
        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() > 2) {
            multiPeopleViewAdapter.resetDataSource();
            multiPeopleViewAdapter.notifyItemChanged(
                    MeetinglDataManager.getInstance().getMeetingPeopleMe());
            boolean cameraDirectionFront =
                    MeetinglDataManager.getInstance().getMeetingStartInfo().isFrontCamera();
            multiPeopleViewAdapter.setCameraDirectionFront(cameraDirectionFront);
        }

        // While anyone shares, the presenter keeps the big view; otherwise my own stream takes it.
        if (MeetingManager.getInstance().isMeShareScreen()
                || MeetingManager.getInstance().isOtherShareScreen()) {

        } else {
            setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        }
        // The duration label restarts from durTime, which is still 0 when no start time was known.
        setupTime(durTime, tvNavSubTitle);
        updateParticipantsList();
    }

    /**
     * Renders one participant in the big view and records them as the big-view person in shared
     * state before rendering, so later callbacks compare against them. A null participant or one
     * without a uuid is ignored. The share layout applies whenever anyone shares or the
     * participant is flagged as presenting.
     */
    private void setBigView(Participant participant) {
        if (participant == null) {
            return;
        }
        boolean isPresenting =
                MeetingManager.getInstance().isMeShareScreen()
                        || MeetingManager.getInstance().isOtherShareScreen()
                        || TextUtils.equals(
                                participant.getIs_presenting(),
                                "YES");
        String uuid =
                TextUtils.isEmpty(participant.getUuid())
                        ? ""
                        : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        participant.setUuid(uuid);

        String streamURL =
                MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().get(uuid);

        // 大屏是自己时才显示切换摄像头按钮
        if(TextUtils.equals(
                uuid,
                MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
            ivChangeCameraDirection.setVisibility(View.VISIBLE);
        } else {
            ivChangeCameraDirection.setVisibility(View.GONE);
        }
        MeetinglDataManager.getInstance().setBigViewMeetingPeople(participant);
        // The portrait is generated from the display name; with no name the previous portrait
        // image stays.
        if (!TextUtils.isEmpty(participant.getDisplay_name())) {
            String portraitUrlMe =
                    DefaultPortraitGenerate.generateDefaultAvatar(
                            participant.getDisplay_name(), participant.getDisplay_name(), -1);
            GlideKitImageEngine.getInstance()
                    .loadCirclePortraitImage(
                            ivUserPortrait.getContext(), portraitUrlMe, ivUserPortrait);
        }

        boolean isVmuted =
                TextUtils.equals(participant.getIs_vmuted(), "YES");
        boolean localcamera = participant.getLocal_camera() == 1;

        if (isPresenting) {
            selbemexBigView.setObjectFit("nocover");
            selbemexBigView.setMirror(false);
            if (!TextUtils.equals(
                    uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                // For a remote presenter, a tap opens FullScreenActivity with the stream URL
                // captured at this call only when isFastDoubleClick() reports true; otherwise a
                // hint toast is shown.
                selbemexBigView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (KeyBoardUtil.isFastDoubleClick()) {
                                FullScreenActivity.startActivity(
                                    StartMeetingActivityGrid.this,
                                    participant.getDisplay_name(),
                                    streamURL);
                            } else {
                                ToastUtil.showToast(R.string.rce_online_meeting_double_click_full_screen);
                            }
                        }
                    });
            }
        } else {
            selbemexBigView.setObjectFit("cover");
            boolean cameraDirectionFront =
                    MeetinglDataManager.getInstance().getMeetingStartInfo().isFrontCamera();
            // Camera streams are mirrored only while the front camera is in use.
            selbemexBigView.setMirror(cameraDirectionFront);
        }

        // local_camera 为 1 表示本地视频已关闭
        if ((isVmuted || localcamera)
                && !(isPresenting
                        && !TextUtils.equals(
                                uuid,
                                MeetinglDataManager.getInstance()
                                        .getMeetingPeopleMe()
                                        .getUuid()))) {
            ivUserPortrait.setVisibility(View.VISIBLE);
            if (selbemexBigView != null) {
                selbemexBigView.setVisibility(View.GONE);
                selbemexBigView.setStreamURL("");
                // The cleared URL and release free the hidden view's stream; the next visible
                // render sets a URL again.
                selbemexBigView.release();
            }
        } else {
            ivUserPortrait.setVisibility(View.GONE);
            if (selbemexBigView != null) {
                selbemexBigView.setVisibility(View.VISIBLE);
                selbemexBigView.setStreamURL(streamURL);
            }
        }

        String name = !TextUtils.isEmpty(participant.getDisplay_name()) ? participant.getDisplay_name() : "";
        String me = getString(R.string.me);
        boolean isHost = TextUtils.equals(participant.getRole(), "chair");
        boolean isMe = TextUtils.equals(uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid());
        StringBuilder builder = new StringBuilder();
        if (isHost) {
            builder.append(getString(R.string.rce_conference_host_colon));
            if (!isMe) {
                builder.append(name);
            }
        } else {
            builder.append(name);
        }
        if (!name.contains(me) && isMe) {
            builder.append("(" + me + ")");
        }
        tvName.setText(builder.toString());

        // Posted without sticky and with kind 2, carrying the full meeting state; the exits from
        // this screen post kind 1 instead.
        io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent floatBoxEvent =
                new io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent(2);
        floatBoxEvent.setMeetingStartInfo(MeetinglDataManager.getInstance().getMeetingStartInfo());
        floatBoxEvent.setParticipantMe(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        floatBoxEvent.setBigViewParticipant(MeetinglDataManager.getInstance().getBigViewMeetingPeople());
        floatBoxEvent.setParticipantMap(MeetinglDataManager.getInstance().getMeetingPeopleMap());
        floatBoxEvent.setParticipantStreamUrlMap(MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap());
        EventBus.getDefault().post(floatBoxEvent);
    }

    private void initSetting() {
        // Applies the stored mic and camera choices without toasts once the call has connected.
        setMicEnable(isMicAble, false);
        setCameraEnable(isCameraAble, false);
        checkVolume();
    }

    private void checkVolume() {
        // 0 为扬声器模式
        int currentMode = ZJPlayerManager.getInstance().getCurrentMode();
        // Only in loudspeaker mode is a volume below 3 warned about.
        if (currentMode == 0) {
            int currentVolume = ZJPlayerManager.getInstance().getCurrentVolume();
            SLog.d("Teams-VideoMeeting", TAG, "当前音量：" + currentVolume);
            if (currentVolume < 3) {
                ToastUtil.showToast(R.string.rce_online_meeting_check_volume);
            }
        }
    }

    private void initSettingImg() {
        ivMic.setImageResource(
                isMicAble
                        ? R.drawable.rce_ic_online_meeting_mic_open
                        : R.drawable.rce_ic_online_meeting_mic_mute);
        ivCamera.setImageResource(
                isCameraAble
                        ? R.drawable.rce_ic_online_meeting_camera_open
                        : R.drawable.rce_ic_online_meeting_camera_close);
        // 0 为扬声器模式，2 为听筒模式
        int currentMode = ZJPlayerManager.getInstance().getCurrentMode();
        // Other mode values leave the audio device icon and text as they were.
        if (currentMode == 0) {
            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_loudspeaker);
            ivAudioDevice.setImageResource(
                    R.drawable.rce_ic_online_meeting_audio_device_main_loudspeaker);
        } else if (currentMode == 2) {
            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_earpiece);
            ivAudioDevice.setImageResource(
                    R.drawable.rce_ic_online_meeting_audio_device_main_earpiece);
        }
    }

    private void checkDevices() {
        // One combined toast when both devices are unavailable; otherwise one toast per
        // unavailable device.
        if (!isMicAble && !isCameraAble) {
            ToastUtil.showToast(R.string.rce_online_meeting_check_microphone_and_camera);
            return;
        }
        if (!isMicAble) {
            ToastUtil.showToast(R.string.rce_online_meeting_check_microphone);
        }
        if (!isCameraAble) {
            ToastUtil.showToast(R.string.rce_online_meeting_check_camera);
        }
    }

    private boolean isMe(String uuid) {
        return TextUtils.equals(
                uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid());
    }

    /**
     * Shows the participant count, leaving out one entry when the map contains the fixed uuid
     * checked here; for example five entries including it show "4". The map is also posted as a
     * sticky event.
     */
    private void updateParticipantsList() {
        if (MeetinglDataManager.getInstance()
                .getMeetingPeopleMap()
                .containsKey("00000000-0000-0000-0000-000000000001")) {
            tvParticipantsCount.setText(
                    MeetinglDataManager.getInstance().getMeetingPeopleMap().size() - 1 + "");
        } else {
            tvParticipantsCount.setText(
                    MeetinglDataManager.getInstance().getMeetingPeopleMap().size() + "");
        }
        EventBus.getDefault()
                .postSticky(
                        new io.rong.callkit.zj.meeting.MeetingEvent.ParticipantsEvent(
                                MeetinglDataManager.getInstance().getMeetingPeopleMap()));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context. All setup
     * data travels in the extras read by initMeetingData.
     */
    public static void startActivity(
            Context context, MeetingStartInfo meetingStartInfo, boolean isHost, boolean isFloatBox) {
        Intent intent = new Intent(context, StartMeetingActivityGrid.class);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_START_INFO, meetingStartInfo);
        intent.putExtra(CommonConstant.MeetingConst.I_AM_HOST, isHost);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_FROM_FLOATBOX, isFloatBox);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                                context, R.anim.dialog_right_in, R.anim.dialog_right_out)
                        .toBundle());
    }

    /**
     * Sends no extras; initMeetingData then relies on the MeetingStartInfo stored in
     * MeetinglDataManager while a conference is running.
     */
    public static void startActivity(Context context, View view) {
        Intent intent = new Intent(context, StartMeetingActivityGrid.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                                context, R.anim.dialog_right_in, R.anim.dialog_right_out)
                        .toBundle());
    }

    public void onDisableMicClick(View view) {
        // Debounced per view id, so rapid taps on the same button are ignored.
        if (KeyBoardUtil.isFastDoubleClick("" + view.getId())) {
            return;
        }
        // 主持人静音时不允许自行开麦
        if (isHostOperateAudioMute) {
            ToastUtil.showToast(R.string.rce_online_meeting_host_audio_mute);
            return;
        }
        isMicAble = !isMicAble;
        setMicEnable(isMicAble, true);
    }

    public void onDisableCameraClick(View view) {
        // Ignored until the call has reached CONNECT in onCallConnected.
        if (KeyBoardUtil.isFastDoubleClick("" + view.getId())
                || MeetingManager.getInstance().getMeetingState() != MeetingState.CONNECT) {
            return;
        }
        isCameraAble = !isCameraAble;
        setCameraEnable(isCameraAble, true);
        MeetinglDataManager.getInstance().getMeetingPeopleMe().setIs_vmuted(isCameraAble ? "NO" : "YES");
        multiPeopleViewAdapter.notifyItemChanged(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        if (TextUtils.equals(
                MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())
                && !MeetingManager.getInstance().isMeShareScreen()) {
            setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        }
    }

    public void onStartPresenting(View view) {
        SLog.d("Teams-VideoMeeting", TAG, "onStartPresenting");
        // Starts sharing only when nobody shares; otherwise a toast says who is already
        // presenting.
        if (!MeetingManager.getInstance().isMeShareScreen()
                && !MeetingManager.getInstance().isOtherShareScreen()) {
            startPresentationScreen();
            RadarUtils.getInstance().onEvent("click_rtc_meeting_start_share_screen");
            return;
        }
        if (MeetingManager.getInstance().isOtherShareScreen()) {
            ToastUtil.showToast(getString(R.string.rce_online_meeting_presenting_other_people));
        }
        if (MeetingManager.getInstance().isMeShareScreen()) {
            ToastUtil.showToast(getString(R.string.rce_online_meeting_presenting_me));
        }
    }

    /**
     * Updates the icon, MeetingManager and the stored MeetingStartInfo, so a return from the
     * floating box restores the same state. isChangeLocal is set so my next participant update can
     * bring me back into the big view.
     */
    private void setCameraEnable(boolean enable, boolean showToast) {
        ivCamera.setImageResource(
                enable
                        ? R.drawable.rce_ic_online_meeting_camera_open
                        : R.drawable.rce_ic_online_meeting_camera_close);
        MeetingManager.getInstance().setCameraAble(enable);
        MeetingManager.getInstance().setCameraEnable(enable);
        MeetinglDataManager.getInstance().getMeetingStartInfo().setCameraAble(enable);
        if (showToast) {
            if (enable) {
                ToastUtil.showToast(R.string.rce_online_meeting_camera_open);
            } else {
                ToastUtil.showToast(R.string.rce_online_meeting_camera_close);
            }
        }
        isChangeLocal = true;
    }

    @Override
    protected void onHeadsetNoConnect() {
        super.onHeadsetNoConnect();
    }

    @Override
    protected void onHeadsetConnected(HeadsetInfo headsetInfo) {
        super.onHeadsetConnected(headsetInfo);
        SLog.i(
            "Teams-VideoMeeting",
            TAG,
            "耳机连接状态：true;耳机类型："
                .concat(headsetInfo.getType() == HeadsetInfo.HeadsetType.BluetoothA2dp
                    ? "蓝牙" : "有线"));
        // Kept so onSwitchLoudspeakerClick can refuse to switch output while a headset is
        // connected.
        mHeadsetInfo = headsetInfo;
        ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_headset);
        tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_headset);
    }

    @Override
    protected void onHeadsetDisConnect(HeadsetInfo headsetInfo) {
        super.onHeadsetDisConnect(headsetInfo);
        SLog.i("Teams-VideoMeeting", TAG, "耳机连接状态：false");
        mHeadsetInfo = headsetInfo;
        ivAudioDevice.setImageResource(R.drawable.rce_ic_online_meeting_audio_device_main_loudspeaker);
        tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_loudspeaker);
    }

    @Override
    public void onSwitchLoudspeakerClick(View view) {
        // The output menu is refused with a wired or a Bluetooth A2DP headset inserted; each case
        // has its own toast.
        if (mHeadsetInfo != null && mHeadsetInfo.isInsert()
                && mHeadsetInfo.getType() == HeadsetInfo.HeadsetType.WiredHeadset) {
            ToastUtil.showToast(io.rong.callkit.R.string.rc_voip_headset_insert_speaker_off);
            return;
        }
        if (mHeadsetInfo != null && mHeadsetInfo.isInsert()
                && mHeadsetInfo.getType() == HeadsetInfo.HeadsetType.BluetoothA2dp) {
            ToastUtil.showToast(io.rong.callkit.R.string.rc_voip_bluetooth_insert_speaker_off);
            return;
        }
        AudioDeviceOptionMenu audioDeviceOptionMenu = new AudioDeviceOptionMenu(this);
        audioDeviceOptionMenu.setOnItemClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        int id = v.getId();
                        if (id == R.id.tv_menuitem_change_loudspeaker) {
                            // The mode number is stored before switching, so initSettingImg and
                            // checkVolume read the new mode later.
                            ZJPlayerManager.getInstance().setCurrentMode(0);
                            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_loudspeaker);
                            ivAudioDevice.setImageResource(
                                    R.drawable.rce_ic_online_meeting_audio_device_main_loudspeaker);
                            ZJPlayerManager.getInstance().changeToSpeakerMode();
                            ToastUtil.showToast(R.string.rce_online_meeting_audio_device_loudspeaker_open);
                        } else if (id == R.id.tv_menuitem_change_earpiece) {
                            ZJPlayerManager.getInstance().setCurrentMode(2);
                            tvAudioDevice.setText(R.string.rce_online_meeting_audio_device_earpiece);
                            ivAudioDevice.setImageResource(
                                    R.drawable.rce_ic_online_meeting_audio_device_main_earpiece);
                            ZJPlayerManager.getInstance().changeToEarpieceMode();
                            ToastUtil.showToast(R.string.rce_online_meeting_audio_device_earpiece_open);
                        }
                        audioDeviceOptionMenu.dismiss();
                    }
                });
        audioDeviceOptionMenu.show(ivAudioDevice);
    }

    /**
     * Besides the icon, MeetingManager and the stored start info, it writes local_audio on my
     * participant (1 when muted), so my tile and the host reconciliation in onUpdateParticipant
     * see the same state.
     */
    private void setMicEnable(boolean enable, boolean showToast) {
        ivMic.setImageResource(
                enable
                        ? R.drawable.rce_ic_online_meeting_mic_open
                        : R.drawable.rce_ic_online_meeting_mic_mute);
        MeetingManager.getInstance().setMicAble(enable);
        MeetingManager.getInstance().setMicEnable(enable);
        // local_audio 为 1 表示本地静音
        MeetinglDataManager.getInstance().getMeetingPeopleMe().setLocal_audio(enable ? 0 : 1);
        MeetinglDataManager.getInstance().getMeetingStartInfo().setMicAble(enable);
        if (showToast) {
            if (enable) {
                ToastUtil.showToast(R.string.rce_online_meeting_mic_open);
            } else {
                ToastUtil.showToast(R.string.rce_online_meeting_mic_close);
            }
        }
        isChangeLocal = true;
    }

    public void onParticipantsClick(View view) {
        OnlineMeetingParticipantsActivity.startActivity(
                this,
                MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid(),
                MeetinglDataManager.getInstance().getMeetingStartInfo());
    }

    /**
     * The host gets a menu with two choices: leave only, or stop the meeting for everyone after
     * confirmation. A non-host leaves at once. Each way out reports the meeting duration and
     * clears both share flags.
     */
    public void onHangupBtnClick(View view) {
        if (isHost) {
            HangUpOptionMenu hangUpOptionMenu = new HangUpOptionMenu(view.getContext());
            hangUpOptionMenu.setOnItemClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            hangUpOptionMenu.dismiss();
                            if (v.getId() == R.id.tv_menuitem_exit) {
                                ToastUtil.showToast(R.string.rce_online_meeting_exit_tips);
                                MeetingManager.getInstance().meetingHangUp(false, false);
                                MeetingManager.getInstance().setMeShareScreen(false);
                                MeetingManager.getInstance().setOtherShareScreen(false);
                                RadarUtils.getInstance()
                                        .onMeetingDurationEvent(
                                                "report_meeting_video_duration",
                                                "" + getTime(),
                                                MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo(),
                                                MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingSubject());
                                return;
                            }
                            if (v.getId() == R.id.tv_menuitem_stop) {
                                showCancelMeetingDialog();
                            }
                        }
                    });
            // The menu drops down from the hang-up button, shifted 40 px upward.
            hangUpOptionMenu.showAsDropDown(tvBtnHangup, (int) tvBtnHangup.getX(), -40);
        } else {
            ToastUtil.showToast(R.string.rce_online_meeting_exit_tips);
            MeetingManager.getInstance().meetingHangUp(false, false);
            RadarUtils.getInstance()
                    .onMeetingDurationEvent(
                            "report_meeting_video_duration",
                            "" + getTime(),
                            MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo(),
                            MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingSubject());
            MeetingManager.getInstance().setMeShareScreen(false);
            MeetingManager.getInstance().setOtherShareScreen(false);
        }
    }

    private void showCancelMeetingDialog() {
        DialogUtils.showMeetingStopDialog(
                        this,
                        new MeetingPromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                notifyToServerMeetingStop(
                                        MeetinglDataManager.getInstance()
                                                .getMeetingStartInfo()
                                                .getMeetingId());
                            }

                            @Override
                            public void onNegativeButtonClicked() {}
                        })
                .show();
    }

    /**
     * Only after the server confirms the stop does the meeting hang up, with true as the first
     * argument. On failure the error message is toasted and the meeting keeps running.
     */
    private void notifyToServerMeetingStop(String meetingId) {
        GetWayTask.getInstance()
                .stopOnlineMeeting(meetingId, new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        ToastUtil.showToast(R.string.rce_online_meeting_stop_tips);
                        RadarUtils.getInstance()
                                .onMeetingDurationEvent(
                                        "report_meeting_video_duration",
                                        "" + getTime(),
                                        MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo(),
                                        MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingSubject());
                        MeetingManager.getInstance().meetingHangUp(true, false);
                        MeetingManager.getInstance().setMeShareScreen(false);
                        MeetingManager.getInstance().setOtherShareScreen(false);
                    }

                    @Override
                    public void onFail(RceErrorCode rceErrorCode) {
                        ToastUtil.showToast(rceErrorCode.getMessage());
                    }
                });
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_meeting_nav_title) {
            openMeetingInfo();
            return;
        }
        // Nav back first releases a pinned participant; only when nothing is pinned does it leave
        // to the floating box.
        if (id == R.id.imgbtn_meeting_nav_back) {
            if (isChangeToOtherVideo) {
                setRvVisible(View.VISIBLE);
                isChangeToOtherVideo = false;
                imgbtnNavBack.setIconDrawable(getResources().getDrawable(R.drawable.rce_ic_online_meeting_open_floatbox));
                return;
            }
            openFloatBox();
            return;
        }
        if (id == R.id.iv_change_camera_direction) {
            // MeetingManager.isFrontCamera is read after the switch and stored in the start info,
            // so mirroring in the tile and the big view follows the new camera.
            changeCameraDirection();
            boolean cameraDirectionFront = MeetingManager.getInstance().isFrontCamera();
            MeetinglDataManager.getInstance().getMeetingStartInfo().setFrontCamera(cameraDirectionFront);
            multiPeopleViewAdapter.setCameraDirectionFront(cameraDirectionFront);
            multiPeopleViewAdapter.notifyItemChanged(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            if (TextUtils.equals(
                    MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                    MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                setBigView(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            }
        } else if (id == R.id.iv_change_mute_operate) {
            if (isHost) {
                MuteOptionMenu muteOptionMenu = getMuteOptionMenu();
                muteOptionMenu.showAsDropDown(ivChangeMuteOperate, (int) ivChangeMuteOperate.getX(), -40);
            }
        } else if (id == R.id.tv_presenting_stop) {
            // Stopping my own share asks for confirmation first; the actual stop goes through
            // stopPresentation.
            DialogUtils.showPresentingStopDialog(
                            this,
                            new MeetingPromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    stopPresentation();
                                }

                                @Override
                                public void onNegativeButtonClicked() {}
                            })
                    .show();
        }
    }

    /**
     * Builds the host menu. Mute-all sends the request to MeetingManager, followed by a
     * setParticipantMute call for my own uuid with false. The cancel item only sends the unmute
     * request. Both show a request-sent toast.
     */
    private MuteOptionMenu getMuteOptionMenu() {
        MuteOptionMenu muteOptionMenu = new MuteOptionMenu(this);
        muteOptionMenu.setOnItemClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        muteOptionMenu.dismiss();
                        if (v.getId() == R.id.tv_meeting_all_mute) {
                            MeetingManager.getInstance().setMuteAllGuests(true);
                            MeetingManager.getInstance()
                                    .setParticipantMute(
                                            MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid(),
                                            false);
                            ToastUtil.showToast(R.string.rce_online_meeting_has_send_request);
                            return;
                        }
                        if (v.getId() == R.id.tv_meeting_all_mute_cancel) {
                            MeetingManager.getInstance().setMuteAllGuests(false);
                            ToastUtil.showToast(R.string.rce_online_meeting_has_send_request);
                        }
                    }
                });
        return muteOptionMenu;
    }

    public void onFeedbackClick(View view) {
        // Opens the fault page in the web bridge, with the meeting number as a query parameter.
        jumpToWebView("/discover/meeting/fault");
    }

    @Override
    public void onBackPressed() {
        // Same rules as nav back: release a pinned view first, otherwise go to the floating box.
        if (isChangeToOtherVideo) {
            setRvVisible(View.VISIBLE);
            isChangeToOtherVideo = false;
            imgbtnNavBack.setIconDrawable(getResources().getDrawable(R.drawable.rce_ic_online_meeting_open_floatbox));
            return;
        }
        openFloatBox();
    }

    @Override
    protected void onHomeClick() {
        super.onHomeClick();
        SLog.d("Teams-VideoMeeting", TAG, "onHomeClick");
        // Home and recent-apps use the variant that checks the overlay permission directly and
        // shows no prompt.
        openFloatBoxHome();
    }

    @Override
    protected void onRecentClick() {
        super.onRecentClick();
        openFloatBoxHome();
    }

    @Override
    protected boolean onActivitySlideBack() {
        // Returning true consumes the slide-back gesture; openFloatBox finishes only when overlays
        // are allowed.
        openFloatBox();
        return true;
    }

    /**
     * Posts the full meeting state as a kind-1 FloatBoxEvent and finishes. When canDrawOverlay
     * returns false, the activity stays open, and its dialog's positive button opens the system
     * overlay settings.
     */
    private void openFloatBox() {
        if (!canDrawOverlay()) {
            return;
        }
        io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent floatBoxEvent =
                new io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent(1);
        floatBoxEvent.setMeetingStartInfo(MeetinglDataManager.getInstance().getMeetingStartInfo());
        floatBoxEvent.setParticipantMe(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        floatBoxEvent.setBigViewParticipant(MeetinglDataManager.getInstance().getBigViewMeetingPeople());
        floatBoxEvent.setParticipantMap(MeetinglDataManager.getInstance().getMeetingPeopleMap());
        floatBoxEvent.setParticipantStreamUrlMap(MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap());
        EventBus.getDefault().post(floatBoxEvent);
        finishAfterTransition();
    }

    /**
     * Same event as openFloatBox, but with a plain platform permission check and no dialog;
     * without permission the activity stays in place.
     */
    private void openFloatBoxHome() {
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent floatBoxEvent =
                new io.rong.callkit.zj.meeting.MeetingEvent.FloatBoxEvent(1);
        floatBoxEvent.setMeetingStartInfo(MeetinglDataManager.getInstance().getMeetingStartInfo());
        floatBoxEvent.setParticipantMe(MeetinglDataManager.getInstance().getMeetingPeopleMe());
        floatBoxEvent.setBigViewParticipant(MeetinglDataManager.getInstance().getBigViewMeetingPeople());
        floatBoxEvent.setParticipantMap(MeetinglDataManager.getInstance().getMeetingPeopleMap());
        floatBoxEvent.setParticipantStreamUrlMap(MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap());
        EventBus.getDefault().post(floatBoxEvent);
        finishAfterTransition();
    }

    private void openMeetingInfo() {
        new OnlineMeetingInfoBottomSheetDialog(MeetinglDataManager.getInstance().getMeetingStartInfo())
                .show(getSupportFragmentManager(), "OnlineMeetingInfoBottomSheetDialog");
    }

    private void changeCameraDirection() {
        MeetingManager.getInstance().switchCamera();
    }

    private List<Participant> transMapToList(Map<String, Participant> map) {
        return (List<Participant>) map.values();
    }

    private boolean canDrawOverlay() {
        return PermissionDialogUtil.canOverlayFloatBox(
                this,
                new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE);
                    }

                    @Override
                    public void onNegativeButtonClicked() {}
                });
    }

    /**
     * Another screen can ask this one to move to the floating box through ForwardEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(io.rong.callkit.zj.meeting.MeetingEvent.ForwardEvent event) {
        openFloatBox();
    }

    /**
     * Result of a committed or cancelled feedback report: the loading shown on commit is hidden
     * and a success or error toast follows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReportVideoQualityFeedbackDataEvent event) {
        cancelLoading();
        if (event.isSuccess()) {
            ToastUtil.showToast("提交成功");
            return;
        }
        ToastUtil.showToast(event.getErrorMessage());
    }

    /**
     * The sample lists are reported before finishing; the feedback web page may open first,
     * depending on probability and meeting length.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(io.rong.callkit.zj.meeting.MeetingEvent.DisconnectEvent event) {
        reportSampleData();
        meetingOverToWebView();
        finishAfterTransition();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(io.rong.callkit.zj.meeting.MeetingEvent.BottomMenuDialogEvent event) {
        List<BottomMenuDialogNew.ButtonInfo> buttonInfos = new ArrayList<>();
        BottomMenuDialogNew.ButtonInfo invitePeopleInfo =
                new BottomMenuDialogNew.ButtonInfo(
                        R.drawable.rce_ic_online_meeting_invite_paticipant,
                        getString(R.string.qf_txt_participant));
        BottomMenuDialogNew.ButtonInfo inviteRoomInfo =
                new BottomMenuDialogNew.ButtonInfo(
                        R.drawable.rce_ic_online_meeting_invite_room,
                        getString(R.string.qf_txt_smart_meeting_room));
        buttonInfos.add(invitePeopleInfo);
        buttonInfos.add(inviteRoomInfo);
        BottomMenuDialogNew bottomMenuDialog =
                new BottomMenuDialogNew(
                        this,
                        buttonInfos,
                        new BottomMenuDialogNew.BottomDialogListener() {
                            @Override
                            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                                // Position 0 invites people and position 1 adds a smart meeting
                                // room, in the order the buttons were added.
                                if (position == 0) {
                                    invitePeople();
                                    RadarUtils.getInstance().onEvent("click_rtc_meeting_invite_people");
                                    return;
                                }
                                if (position == 1) {
                                    addSmartMeetingRoom();
                                }
                            }

                            @Override
                            public void dismiss() {}
                        });
        bottomMenuDialog.setButtonGravity(Gravity.CENTER_VERTICAL);
        bottomMenuDialog.show();
    }

    /**
     * Opens multi-select with the file-transfer robot excluded; onActivityResult reads staff and
     * group selections under request code 102.
     */
    public void invitePeople() {
        ArrayList<String> selectedIds = new ArrayList<>();
        ArrayList<String> excludedIds = new ArrayList<>();
        excludedIds.add(FeatureConfigManager.getInstance().getFileTransferRobotId());
        SelectConversationActivity.startSelectActivity(
                this, selectedIds, excludedIds, false, CommonConstant.PickConst.SelectMode.MULTI);
    }

    /**
     * Builds an invite from the stored meeting info, preferring the meeting number over the id for
     * the link. It is called once per recipient, so createMeetingInfoMessage also runs for each
     * recipient.
     */
    private RMInviteMessage getInvitePeopleMessage() {
        MeetingStartInfo meetingStartInfo = MeetinglDataManager.getInstance().getMeetingStartInfo();
        String name = meetingStartInfo.getStaffInfo().getName();
        String meetingSubject = meetingStartInfo.getMeetingSubject();
        String meetingNo = meetingStartInfo.getMeetingNo();
        String meetingId = meetingStartInfo.getMeetingId();
        if (!TextUtils.isEmpty(meetingNo)) {
            meetingId = meetingNo;
        }
        String meetingLink =
                MeetingManager.getInstance().getMeetingLink(meetingId, meetingStartInfo.getMeetingJoinPwd());
        MeetingManager.getInstance().createMeetingInfoMessage(name, meetingSubject, meetingId, meetingLink);
        RMInviteMessage inviteMessage = new RMInviteMessage();
        inviteMessage.setMeetingNo(meetingNo);
        inviteMessage.setMrId(meetingId);
        inviteMessage.setMrUrl(meetingLink);
        inviteMessage.setTitle(meetingSubject);
        inviteMessage.setBeginTime(meetingStartInfo.getMeetingStartTime());
        inviteMessage.setEndTime(meetingStartInfo.getMeetingEndTime());
        inviteMessage.setJoinPwd(meetingStartInfo.getMeetingJoinPwd());
        return inviteMessage;
    }

    public void addSmartMeetingRoom() {
        AddSmartMeetingRoomActivity.startActivity(
                this, MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingId(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(io.rong.callkit.zj.meeting.MeetingEvent.CameraEnableEvent event) {
        // Only records the wish; onCallReconnected applies it at the next reconnect.
        isFrontCameraEvent = true;
        isCameraAble = event.isEnable();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.sdkListenerEvent event) {
        // Events are dropped once the activity is finishing or destroyed, because every handler
        // touches views or this screen's state.
        if (isFinishing() || isDestroyed()) {
            SLog.w(
                    "Teams-VideoMeeting",
                    TAG,
                    "onEventMainThread: Activity is finishing or destroyed, ignore event: " + event.callBack);
            return;
        }
        SELBEMEXCallBack callBack = event.callBack;
        if (callBack == SELBEMEXCallBack.onConnected) {
            onConnected(event.uuid);
        } else if (callBack == SELBEMEXCallBack.onCallConnected) {
            onCallConnected();
        } else if (callBack == SELBEMEXCallBack.onCallReconnected) {
            onCallReconnected();
        } else if (callBack == SELBEMEXCallBack.onDisconnect) {
            onDisconnect(event.uuid);
        } else if (callBack == SELBEMEXCallBack.onLocalStream) {
            onLocalStream(event.uuid, event.streamURL, event.streamType);
        } else if (callBack == SELBEMEXCallBack.onRemoteStream) {
            onRemoteStream(event.uuid, event.streamURL, event.streamType);
        } else if (callBack == SELBEMEXCallBack.onAddParticipant) {
            onAddParticipant(event.participant);
        } else if (callBack == SELBEMEXCallBack.onUpdateParticipant) {
            onUpdateParticipant(event.participant);
        } else if (callBack == SELBEMEXCallBack.onRoleUpdate) {
            onRoleUpdate(event.uuid);
        } else if (callBack == SELBEMEXCallBack.onLayoutUpdateParticipants) {
            onLayoutUpdateParticipants(event.participants);
        } else if (callBack == SELBEMEXCallBack.onRemoveParticipant) {
            onRemoveParticipant(event.participant);
        } else if (callBack == SELBEMEXCallBack.onPresentation) {
            onPresentation(event.isActive, event.uuid);
        } else if (callBack == SELBEMEXCallBack.onError) {
            onError(event.error, event.description);
        } else if (callBack == SELBEMEXCallBack.onChatMessage) {
            // For chat messages the event's uuid field carries the JSON message text.
            onChatMessage(event.uuid);
        }
    }

    /**
     * Decodes a two-level JSON message: an outer object whose payload is itself JSON. Only an
     * inner messageType of "AbnormalNotice" has an effect, raising the peer network-problem toast.
     * Empty text or a missing payload ends early.
     */
    private void onChatMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        VideoOrCallChatMessageAllInfo allInfo =
                GsonUtil.getInstance().fromJson(message, VideoOrCallChatMessageAllInfo.class);
        if (allInfo == null || TextUtils.isEmpty(allInfo.getPayload())) {
            return;
        }
        VideoOrCallChatMessageInfo chatMessageInfo =
                GsonUtil.getInstance().fromJson(allInfo.getPayload(), VideoOrCallChatMessageInfo.class);
        if (chatMessageInfo != null && "AbnormalNotice".equals(chatMessageInfo.getMessageType())) {
            showOtherBadNetWorkToast();
        }
    }

    // 对方网络异常提示，按配置的间隔限制提示频率
    private void showOtherBadNetWorkToast() {
        if (isPopupWindowShow
                || TextUtils.equals(
                        MeetinglDataManager.getInstance().getBigViewMeetingPeople().getUuid(),
                        MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (isFirstOtherToast) {
            ToastUtil.showToast(getString(R.string.comm_meeting_people_wifi_bad));
            isFirstOtherToast = false;
            firsOtherToastTime = System.currentTimeMillis();
            return;
        }
        // For example, with a 30 s interval and a toast at time 0, a notice at 20 s is dropped and
        // one at 31 s toasts and restarts the interval.
        if (currentTimeMillis - firsOtherToastTime >= toastIntervalTime * 1000) {
            ToastUtil.showToast(getString(R.string.comm_meeting_people_wifi_bad));
            firsOtherToastTime = System.currentTimeMillis();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MediaStatisticsEvent event) {
        // Exceptions are caught and logged, so faulty statistics cannot crash the meeting screen.
        try {
            if (event != null && event.isSuccess()) {
                dealMeetingPeopleStatics(event.getMeetingMediaStatsList());
            }
        } catch (Exception e) {
            SLog.d("Teams-VideoMeeting", TAG, "处理视频会议质量数据异常：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Each selected staff member and group gets its own invite message, built fresh per
            // target and sent with a push text and the invite as JSON.
            if (requestCode == 102) {
                ArrayList<String> selectedStaffs =
                        data.getStringArrayListExtra(
                                CommonConstant.ContactConst.SELECTED_STAFF_BACK);
                ArrayList<String> selectedGroups =
                        data.getStringArrayListExtra(
                                CommonConstant.ContactConst.SELECTED_GROUP_BACK);
                for (String targetId : selectedStaffs) {
                    RMInviteMessage inviteMessage = getInvitePeopleMessage();
                    Message msg =
                            Message.obtain(
                                    targetId,
                                    Conversation.ConversationType.PRIVATE,
                                    inviteMessage);
                    RongIM.getInstance()
                            .sendMessage(
                                    msg,
                                    "视频会议邀请",
                                    new Gson().toJson(inviteMessage),
                                    null);
                }
                for (String targetId : selectedGroups) {
                    RMInviteMessage inviteMessage = getInvitePeopleMessage();
                    Message msg =
                            Message.obtain(
                                    targetId,
                                    Conversation.ConversationType.GROUP,
                                    inviteMessage);
                    RongIM.getInstance()
                            .sendMessage(
                                    msg,
                                    "视频会议邀请",
                                    new Gson().toJson(inviteMessage),
                                    null);
                }
            } else if (requestCode == REQUEST_SHARE_SCREEN) {
                startPresentationService(
                        this,
                        "meeting_action_start_presentation");
            }
        }
    }

    /**
     * 处理视频通话质量数据
     *
     * @param mediaMeetingList
     */
    private void dealMeetingPeopleStatics(List<MeetingMediaStats> mediaMeetingList) {
        long currentTime = System.currentTimeMillis();
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取当前的时间："
                + TimeUtil.formatTimeSimpleToString(
                currentTime, "yyyy-MM-dd HH:mm:ss"));
        // 如果时间没到采样间隔，则不要调用 `videoAndAudioErrorDeal();` 方法
        if (currentTime
                < VideoAndAudioFeedbackDealUtils.extendToNextMultipleOf30Seconds(
                joinTime)) {
            return;
        }

        Participant bigViewPeople =
            MeetinglDataManager.getInstance().getBigViewMeetingPeople();
        Participant myPeople = MeetinglDataManager.getInstance().getMeetingPeopleMe();
        // Both participants must be stored; their uuids select which video item is scored.
        String bigViewPeopleUuid = bigViewPeople.getUuid();
        String myPeopleUuid = myPeople.getUuid();

        boolean isFirstOutVideo = true;
        int meetingMediaStatsSize = mediaMeetingList.size();

        // 计数增加，无论是否是当前端上报
        videoCounter.getAndIncrement();
        audioInCounter.getAndIncrement();
        audioOutCounter.getAndIncrement();

        for (int i = 0; i < meetingMediaStatsSize; i++) {
            MeetingMediaStats item = mediaMeetingList.get(i);
            if (item == null) {
                continue;
            }
            SLog.d("Teams-VideoMeeting", TAG, "获取通话质量：" + item.toString());
            String uuid = item.getUuid();
            Participant meetingPeople = item.getParticipant();
            String mediaType = item.getMediaType();
            String direction = item.getDirection();

            // 收集音频 audioOut 、audioIn 、 video 的过滤  item != null 通话的视频音频等
            boolean isVideoType =
                VideoAndAudioFeedbackDealUtils.isValidVideoConfig(mediaType, videoErrorCount);
            boolean isSpeakerType =
                VideoAndAudioFeedbackDealUtils.isValidAudioConfig(
                    mediaType,
                    direction,
                    "in",
                    audioInputErrorCount);

            boolean isSpeakerOutType =
                VideoAndAudioFeedbackDealUtils.isValidAudioConfig(
                    mediaType,
                    direction,
                    "out",
                    audioOutputErrorCount);

            //  比较共享视频
            if ("presentation".equals(item.getMediaType())) {
                item.setMediaType("share");
                item.setActive(true);
                item.setSsrc(8000L);
                item.setCameraOpen(true);

                // 共享者不是我时，设置共享视频的昵称
                if (!TextUtils.equals(uuid, myPeopleUuid)) {
                    item.setNickname("共享视频");
                }

                videoSampleData(isVideoType, item);
            } else if ("audio".equals(item.getMediaType())) {
                // Incoming audio is scored as audio-in under a fixed nickname; every other
                // direction counts as audio-out.
                if ("in".equals(item.getDirection())) {
                    item.setNickname("聚合音频");
                    audioInSampleData(isSpeakerType, audioInputSettingsInfo, item);
                } else {
                    audioOutSampleData(isSpeakerOutType, audioOutputSettingsInfo, item);
                }
            } else {
                // 视频质量数据收集，只统计当前大屏的人
                SLog.d(
                    "Teams-VideoMeeting",
                    TAG,
                    "获取通话video当前uuid:" + uuid
                        + "  当前大屏uuid:" + bigViewPeopleUuid
                        + "   我的uuid:" + myPeopleUuid);
                // Only video belonging to the big-view participant is scored; other people's video
                // items pass through without affecting any window.
                if (!TextUtils.isEmpty(bigViewPeopleUuid) && bigViewPeopleUuid.equals(uuid)) {
                    if (uuid.equals(myPeopleUuid)) {
                        SLog.d(
                            "Teams-VideoMeeting",
                            TAG,
                            "获取通话video(我是活跃者)当前是否开了摄像头:" + isCameraAble);
                        // With my camera on, only the first outgoing video item of this tick is
                        // scored; later ones only get a different ssrc. With it off, a placeholder
                        // is recorded in the video window.
                        if (isCameraAble) {
                            item.setActive(true);
                            item.setCameraOpen(true);
                            if ("out".equals(item.getDirection())) {
                                // 只采集第一路上行视频
                                if (isFirstOutVideo) {
                                    item.setSsrc(1000L);
                                    videoSampleData(isVideoType, item);
                                    isFirstOutVideo = false;
                                } else {
                                    item.setSsrc(1001L);
                                }
                            }
                        } else {
                            dealVideoDataNull();
                            item = null;
                        }
                    } else {
                        // A remote big-view participant with video muted or local camera off
                        // yields a null item, which videoSampleData records as a placeholder. When
                        // their participant object is missing, the item is scored unchanged.
                        item.setSsrc(1002L);
                        if (meetingPeople != null) {
                            item.setActive(true);
                            boolean isVmuted = TextUtils.equals(meetingPeople.getIs_vmuted(), "YES");
                            boolean localcamera = meetingPeople.getLocal_camera() == 1;
                            if (!isVmuted && !localcamera) {
                                item.setCameraOpen(true);
                            } else {
                                item = null;
                            }
                        }
                        videoSampleData(isVideoType, item);
                    }
                }
            }

            if (item != null) {
                SLog.i(
                    "Teams-VideoMeeting",
                    TAG,
                    "视频会议质量数据采集: " + item.toString(),
                    true);
            }
        }

        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 数据处理videoAndAudioErrorDeal 前:" + isCommitted);

        // After a committed feedback, the settings are dropped, the prompt count is reset and
        // every window is cleared on every tick, so no further prompt is raised in this activity.
        if (isCommitted) {
            videoSettingsInfo = null;
            audioInputSettingsInfo = null;
            audioOutputSettingsInfo = null;
            dialogShowNum.set(0);
            clearAllData();
        } else {

            videoAndAudioErrorDeal();
            resetData();
        }
    }

    /**
     * Raises the quality prompt when any kind has reached its abnormal count. A kind counts only
     * when its configured count is positive and its window holds at least that many abnormal
     * scores; for example a count of 3 with 3 abnormal scores qualifies. Nothing happens without
     * the abnormal-dialog permission or while a prompt is in progress.
     */
    private void videoAndAudioErrorDeal() {
        if (isNotHaveErrorDialogPermission()) {
            return;
        }
        boolean isVideoErrorExceed = false;

        if (videoErrorCount > 0 && videoErrCountLocal >= videoErrorCount) {
            isVideoErrorExceed = true;
        }
        boolean isAudioOutErrorExceed = false;
        if (audioOutputErrorCount > 0 && audioOutErrCountLocal >= audioOutputErrorCount) {
            isAudioOutErrorExceed = true;
        }
        boolean isAudioInErrorExceed = false;
        if (audioInputErrorCount > 0 && audioInErrCountLocal >= audioInputErrorCount) {
            isAudioInErrorExceed = true;
        }
        SLog.d(
            "Teams-VideoMeeting",
            "SnackbarDebug",
            "获取异常判断："
                + "isVideoErrorExceed："
                + isVideoErrorExceed
                + "  isAudioInErrorExceed:"
                + isAudioInErrorExceed
                + "   isAudioOutErrorExceed:"
                + isAudioOutErrorExceed
                + "   isPopupWindowShow"
                + isPopupWindowShow);

        if (isVideoErrorExceed || isAudioInErrorExceed || isAudioOutErrorExceed) {
            long currentTimeMillis = System.currentTimeMillis();
            if (!isPopupWindowShow) {
                // After the user declines, no prompt appears for showDialogIntervalTime minutes.
                // For example, with 5 minutes, a decline at T blocks a prompt at T+4 min, and at
                // T+6 min the cooldown ends and firstCloseTime returns to 0.
                if (firstCloseTime > 0
                    && (currentTimeMillis - firstCloseTime)
                    <= ((long) showDialogIntervalTime * 60 * 1000)) {

                    //  距上次关闭弹窗的时间小于设定的间隔，不再弹出
                    SLog.d("Teams-VideoMeeting", "SnackbarDebug", "获取 时间间隔小于设定的");
                    return;
                }
                firstCloseTime = 0;
                // 视频会议 和 声音无问题弹出框的最大次数的限制
                if (dialogShowNum.get() >= showDialogLimit) {
                    return;
                }
                SLog.d("Teams-VideoMeeting", "SnackbarDebug", "videoAndAudioErrorDeal");
                showFeedbackPopupWindow();
            }
        }
    }

    // 是否没有异常弹窗权限
    private static boolean isNotHaveErrorDialogPermission() {
        // Both checks ask UniformAuth for a named permission; without the abnormal permission no
        // sample is scored and no prompt is raised.
        return !UniformAuth.getInstance().hasPermission("calendar:abnormal");
    }

    //  是否有视频或者音频异常通告权限
    private static boolean isHaveChatNoticePermission() {
        return UniformAuth.getInstance().
            hasPermission("calendar:chat:notice");
    }

    /**
     * Shows the quality prompt on the UI thread. The Snackbar is created once and reused; nothing
     * happens while the activity finishes or while it is already visible. After showing, the count
     * is raised, an analytics event is sent, and with the notice permission an AbnormalNotice chat
     * message is sent, which other clients turn into the peer network-problem toast.
     */
    private void showFeedbackPopupWindow() {
        ThreadManager.getInstance()
                .runOnUIThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                SLog.d("Teams-VideoMeeting", "SnackbarDebug", "run");
                                if (snackbar == null) {
                                    snackbar = createSnakeBar();
                                }
                                if (isFinishing()) {
                                    return;
                                }
                                if (snackbar.isShown()) {
                                    return;
                                }
                                snackbar.show();
                                // This stays true until the user presses one of the popup buttons
                                // or commits or cancels feedback. While it is true, no new popup and no peer
                                // network toast can appear.
                                isPopupWindowShow = true;
                                SLog.d("Teams-VideoMeeting", TAG, "异常弹窗展示");
                                HashMap<String, Object> map = new HashMap<>();
                                map.put(
                                    "error_meeting_report_time",
                                    TimeUtil.formatTimeSimpleToString(
                                        System.currentTimeMillis(),
                                        "yyyy-MM-dd HH:mm:ss"));
                                RadarUtils.getInstance()
                                    .onEvent("click_rtc_meeting_start_error_dialog_show", map);

                                dialogShowNum.getAndIncrement();

                                if (isHaveChatNoticePermission()) {
                                    VideoOrCallChatMessageInfo chatMessageInfo
                                    = getVideoOrCallChatMessageInfo();
                                    String objToJson = GsonUtil.getInstance()
                                        .objToJson(chatMessageInfo);
                                    MeetingManager.getInstance().sendChatMessage(objToJson);
                                }


                            }
                        });
    }

    /**
     * The notice names the current big-view participant by uuid and display name, is marked not
     * for display, and carries the send time as a millisecond string.
     */
    private static VideoOrCallChatMessageInfo getVideoOrCallChatMessageInfo() {
        Participant bigPerson =
            MeetinglDataManager.getInstance().getBigViewMeetingPeople();
        VideoOrCallChatMessageInfo chatMessageInfo = new VideoOrCallChatMessageInfo();
        chatMessageInfo.setUuid(bigPerson.getUuid());
        chatMessageInfo.setNickName(bigPerson.getDisplay_name());
        chatMessageInfo.setShouldDisplay(false);
        chatMessageInfo.setMessageType("AbnormalNotice");
        chatMessageInfo.setMeetingType("meeting  ");
        chatMessageInfo.setSendTime(System.currentTimeMillis() + "");
        return chatMessageInfo;
    }

    //  重置数据，当前记录采集到时间间隔次数
    private void resetData() {
        // Each window is cleared independently when its tick counter equals its capacity; for
        // example, with a capacity of 10 the video window and its error count are emptied every 10
        // ticks.
        if (videoCounter.get() == videoCollectNum) {
            // 数据采集到了最大值，进行清零和数值重置
            clearVideoRecord();
            tvShowData.setText("");
        }
        if (audioOutCounter.get() == audioOutCollectNum) {
            clearAudioOutRecord();
        }
        if (audioInCounter.get() == audioInCollectNum) {
            clearAudioInRecord();
        }
    }

    /**
     * Clearing a window also resets its abnormal count and tick counter, so the next cycle starts
     * from zero for that kind.
     */
    private void clearVideoRecord() {
        videoErrCountLocal = 0;
        videoCollectArray.clear();
        videoCounter.set(0);
    }

    private void clearAudioOutRecord() {
        audioOutErrCountLocal = 0;
        audioOutCollectArray.clear();
        audioOutCounter.set(0);
    }

    private void clearAudioInRecord() {
        audioInErrCountLocal = 0;
        audioInCollectArray.clear();
        audioInCounter.set(0);
    }

    private void clearAllData() {
        clearVideoRecord();
        clearAudioInRecord();
        clearAudioOutRecord();
    }

    /**
     * Scores one incoming-audio item from loss and jitter, rounds it to two decimals and pushes it
     * into the window. Without a valid item or settings, a placeholder is pushed instead; when the
     * window is full, the oldest value is dropped and the abnormal count falls by one if that
     * value was at or below the abnormal score. Either way the report schedule is checked.
     */
    private void audioInSampleData(
        boolean isSpeakerType, CommonFeedBackInfo audioInputDTO, MeetingMediaStats item) {
        if (isNotHaveErrorDialogPermission()) {
            return;
        }
        if (isSpeakerType && null != audioInputDTO && item != null) {
            double rateScore =
                VideoAndAudioFeedbackDealUtils.getAudioLostScore(audioInputDTO, item);
            double jitterScore =
                VideoAndAudioFeedbackDealUtils.getAudioJitterLostScore(audioInputDTO, item);
            double totalScore =
                VideoAndAudioFeedbackDealUtils.getAudioTotalScore(audioInputDTO, rateScore, jitterScore);
            Log.d(TAG, "获取 audioInSampleData: totalScore：" + totalScore);
            double abnormalScore = audioInputDTO.getAbnormalScore();
            processAudioInData(DecimalFormatUtil.getInstance().twoDecimal(totalScore), abnormalScore);
        } else {
            SLog.d("Teams-VideoMeeting", TAG, "获取通话质量：" + "audio in null");
            if (audioInCollectArray.size() == audioInCollectNum) {
                double popData = audioInCollectArray.get(0);
                audioInCollectArray.remove(0);
                audioInCollectArray.add(NULL_TAG_DATA);
                // 移除的旧值为异常值时，异常计数减一
                if (popData <= VideoAndAudioFeedbackDealUtils.getAbnormalScore(audioInputDTO)) {
                    audioInErrCountLocal--;
                }
            } else if (audioInCollectArray.size() < audioInCollectNum) {
                audioInCollectArray.add(NULL_TAG_DATA);
            }
            audioInSampleReportData();
            SLog.d("Teams-VideoMeeting", TAG, "获取 audioInCollectArray：" + audioInCollectArray.toString());
        }
    }

    /**
     * Same scoring and placeholder rules as audioInSampleData, applied to the outgoing-audio
     * window and its abnormal count.
     */
    private void audioOutSampleData(
        boolean isSpeakerOutType, CommonFeedBackInfo audioOutDTO, MeetingMediaStats item) {
        if (isNotHaveErrorDialogPermission()) {
            return;
        }
        if (isSpeakerOutType && null != audioOutDTO && item != null) {
            double rateScore =
                VideoAndAudioFeedbackDealUtils.getAudioLostScore(audioOutDTO, item);
            double jitterScore =
                VideoAndAudioFeedbackDealUtils.getAudioJitterLostScore(audioOutDTO, item);
            double totalScore =
                VideoAndAudioFeedbackDealUtils.getAudioTotalScore(audioOutDTO, rateScore, jitterScore);
            Log.d(TAG, "获取 audioOutSampleData: totalScore：" + totalScore);
            double abnormalScore = audioOutDTO.getAbnormalScore();
            processAudioOutData(DecimalFormatUtil.getInstance().twoDecimal(totalScore), abnormalScore);
        } else {
            SLog.d("Teams-VideoMeeting", TAG, "获取通话质量：" + "audio out null");
            if (audioOutCollectArray.size() == audioOutCollectNum) {
                double popData = audioOutCollectArray.get(0);
                audioOutCollectArray.remove(0);
                audioOutCollectArray.add(NULL_TAG_DATA);
                // 移除的旧值为异常值时，异常计数减一
                if (popData <= VideoAndAudioFeedbackDealUtils.getAbnormalScore(audioOutDTO)) {
                    audioOutErrCountLocal--;
                }
            } else if (audioOutCollectArray.size() < audioOutCollectNum) {
                audioOutCollectArray.add(NULL_TAG_DATA);
            }
            audioOutSampleReportData();
            SLog.d("Teams-VideoMeeting", TAG, "获取 audioOutCollectArray：" + audioOutCollectArray.toString());
        }
    }

    /**
     * Scores one big-view video item from frame rate, loss and jitter against the video settings
     * and pushes the rounded score. A null item, missing settings or an invalid type records a
     * placeholder through dealVideoDataNull.
     */
    private void videoSampleData(Boolean isVideoType, MeetingMediaStats item) {
        if (isNotHaveErrorDialogPermission()) {
            return;
        }

        if (null != videoSettingsInfo && item != null && isVideoType) {
            double fpsScore = VideoAndAudioFeedbackDealUtils.getVideoFpsScore(videoSettingsInfo, item);
            double lostRateScore =
                VideoAndAudioFeedbackDealUtils.getVideoLostScore(videoSettingsInfo, item);
            double jitterScore =
                VideoAndAudioFeedbackDealUtils.getVideoJitterLostScore(videoSettingsInfo, item);
            double videoTotalScore =
                VideoAndAudioFeedbackDealUtils.getVideoTotalScore(
                    videoSettingsInfo, fpsScore, lostRateScore, jitterScore);
            SLog.d("Teams-VideoMeeting", TAG, "获取 videoSampleData: totalScore：" + videoTotalScore);
            double abnormalScore = videoSettingsInfo.getAbnormalScore();
            processVideoData(DecimalFormatUtil.getInstance().twoDecimal(videoTotalScore), abnormalScore);
        } else {
            SLog.d("Teams-VideoMeeting", TAG, "获取通话质量：" + "video null");
            dealVideoDataNull();
            SLog.d("Teams-VideoMeeting", TAG, "获取 videoCollectArray：" + videoCollectArray.toString());
        }
    }

    /**
     * Pushes a placeholder into the video window. When the window is full, the oldest value
     * leaves, and if it was at or below the abnormal score, the abnormal count drops by one. The
     * report schedule is checked afterwards.
     */
    private void dealVideoDataNull() {
        if (isNotHaveErrorDialogPermission()) {
            return;
        }
        if (videoCollectArray.size() == videoCollectNum) {
            double popData = videoCollectArray.get(0);
            videoCollectArray.remove(0);
            videoCollectArray.add(NULL_TAG_DATA);
            // 移除的旧值为异常值时，异常计数减一
            if (popData <= VideoAndAudioFeedbackDealUtils.getAbnormalScore(videoSettingsInfo)) {
                videoErrCountLocal--;
            }
        } else if (videoCollectArray.size() < videoCollectNum) {
            videoCollectArray.add(NULL_TAG_DATA);
        }
        videoSampleReportData();
    }

    /**
     * Sliding-window bookkeeping: a score at or below the abnormal score counts as abnormal. For
     * example, capacity 3, threshold 60, window [50, 70, 80] with count 1: adding 55 removes 50
     * (count 0) and adds an abnormal value (count 1), giving [70, 80, 55]. A score of exactly 60
     * is abnormal.
     */
    public void processVideoData(double totalScore, double abnormalScore) {
        // 列表已满时移除第一个
        if (videoCollectArray.size() == videoCollectNum) {
            double popData = videoCollectArray.get(0);
            videoCollectArray.remove(0);

            videoCollectArray.add(totalScore);
            // 完成新增，进行判定
            if (popData > abnormalScore) {
                // 移除的旧值正常
                if (totalScore <= abnormalScore) {
                    //但是新增值异常，异常累积 ++
                    videoErrCountLocal++;
                }
            } else if (popData <= abnormalScore) {
                // 原始值异常
                videoErrCountLocal--;
                if (totalScore <= abnormalScore) {
                    // 本次拼入值异常，相当于又把减去的++回去了
                    videoErrCountLocal++;
                }
            }
            // 当前直接拼进，进行判定
        } else if (videoCollectArray.size() < videoCollectNum) {
            videoCollectArray.add(totalScore);
            if (totalScore <= abnormalScore) {
                videoErrCountLocal++;
            }
        }
        videoSampleReportData();
        SLog.d("Teams-VideoMeeting", TAG, "获取 videoCollectArray：" + videoCollectArray.toString());
    }

    // video采集数据列表
    private void videoSampleReportData() {
        SLog.d("Teams-VideoMeeting", TAG, "获取videoErrCountLocal：" + videoErrCountLocal);

        if (samplingInterval <= 0 || videoCounter.get() <= 0) {
            return;
        }

        // 到达采样时机
        int currentCount = videoCounter.get();

        if (currentCount % samplingInterval != 0) {
            return;
        }

        // 确保videoCollectArray有足够的数据来处理当前采样频率
        if (videoCollectArray.size() < currentCount) {
            return;
        }

        // 假设非默认值的数据就是采集到的数据（随着数组更新，旧值移除，新值补入）
        List<String> list = new ArrayList<>();

        // 计算当前的采样开始索引
        int sampleStartIndex = Math.max(0, currentCount - samplingInterval);
        sampleStartIndex = Math.min(sampleStartIndex, videoCollectArray.size() - 1);
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 videoSampleReportData: sampleStartIndex："
                + sampleStartIndex
                + "  videoCollectArray.size():"
                + videoCollectArray.size());
        // 遍历videoCollectArray从currentCount - 1开始的数据
        for (int i = currentCount - 1; i >= sampleStartIndex; i--) {
            if (i >= 0 && i < videoCollectArray.size()) {
                double currentValue = videoCollectArray.get(i);
                SLog.d(
                    "Teams-VideoMeeting",
                    TAG,
                    "获取 videoSampleReportData: 循环：" + i + "  当前值：" + currentValue);
                list.add(
                    currentValue == NULL_TAG_DATA ? NULL_TAG_DATA_STR : String.valueOf(currentValue));
            }
        }

        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 videoSampleReportData: list集合大小：" + list.size());

        if (list.isEmpty()) {
            return;
        }

        // 收集到数据不为空，可计算
        long errorNum = list.stream().filter(NULL_TAG_DATA_STR::equals).count();

        // 全是默认值
        if (errorNum == list.size()) {
            SLog.d(
                "Teams-VideoMeeting",
                TAG,
                "获取 videoSampleReportData: errorNum == listSize");
            videoSampleList.add(NULL_TAG_DATA_STR);
            return;
        }
        // listSize - errorNum 为有效数据个数
        double sum =
            list.stream()
                .filter(item -> !item.equals(NULL_TAG_DATA_STR))
                .mapToDouble(Double::parseDouble)
                .sum();
        double average = sum / (list.size() - (int) errorNum);
        double roundAverage = DecimalFormatUtil.getInstance().twoDecimal(average);
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 videoSampleReportData: errorNum 不等于 listSize，不为NULL_TAG_DATA_STR的值个数:"
                + (list.size() - errorNum)
                + "  总分数："
                + sum
                + "  平均分数："
                + roundAverage);
        videoSampleList.add(String.valueOf(roundAverage));
    }

    // audioOut采集数据列表
    private void audioOutSampleReportData() {

        SLog.d("Teams-VideoMeeting", TAG, "获取audioOutErrCountLocal：" + audioOutErrCountLocal);

        if (samplingInterval <= 0 || audioOutCounter.get() <= 0) {
            return;
        }

        // 到达采样时机
        int currentCount = audioOutCounter.get();

        if (currentCount % samplingInterval != 0) {
            return;
        }

        // 确保audioOutCollectArray有足够的数据来处理当前采样频率
        if (audioOutCollectArray.size() < currentCount) {
            return;
        }
        // 假设非默认值的数据就是采集到的数据（随着数组更新，旧值移除，新值补入）
        List<String> list = new ArrayList<>();

        // 计算当前的采样开始索引
        int sampleStartIndex = Math.max(0, currentCount - samplingInterval);
        sampleStartIndex = Math.min(sampleStartIndex, audioOutCollectArray.size() - 1);
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 audioOutSampleReportData: sampleStartIndex："
                + sampleStartIndex
                + "  audioOutCollectArray.size():"
                + audioOutCollectArray.size());
        // 遍历audioOutCollectArray从currentCount - 1开始的数据
        for (int i = currentCount - 1; i >= sampleStartIndex; i--) {
            if (i >= 0 && i < audioOutCollectArray.size()) {
                double currentValue = audioOutCollectArray.get(i);
                SLog.d(
                    "Teams-VideoMeeting",
                    TAG,
                    "获取 audioOutSampleReportData: 循环："
                        + i
                        + "  当前值："
                        + currentValue);
                list.add(
                    currentValue == NULL_TAG_DATA ? NULL_TAG_DATA_STR : String.valueOf(currentValue));
            }
        }

        if (list.isEmpty()) {
            return;
        }

        long errorNum = list.stream().filter(NULL_TAG_DATA_STR::equals).count();

        // 全是默认值
        if (errorNum == list.size()) {
            SLog.d(
                "Teams-VideoMeeting",
                TAG,
                "获取 audioOutSampleReportData: errorNum == listSize");
            audioOutSampleList.add(NULL_TAG_DATA_STR);
            return;
        }

        // listSize - errorNum 为有效数据个数
        double sum =
            list.stream()
                .filter(item -> !item.equals(NULL_TAG_DATA_STR))
                .mapToDouble(Double::parseDouble)
                .sum();

        double average = sum / (list.size() - (int) errorNum);

        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 audioOutSampleReportData: errorNum 不等于 listSize，不为NULL_TAG_DATA_STR的值个数:"
                + (list.size() - errorNum)
                + "  总分数："
                + sum
                + "  平均分数："
                + average);

        double roundAverage = DecimalFormatUtil.getInstance().twoDecimal(average);
        audioOutSampleList.add(String.valueOf(roundAverage));
    }

    // audioIn采集数据列表
    private void audioInSampleReportData() {

        SLog.d("Teams-VideoMeeting", TAG, "获取audioInErrCountLocal：" + audioInErrCountLocal);

        if (samplingInterval <= 0 || audioInCounter.get() <= 0) {
            return;
        }

        // 到达采样时机
        int currentCount = audioInCounter.get();

        if (currentCount % samplingInterval != 0) {
            return;
        }

        // 确保audioInCollectArray有足够的数据来处理当前采样频率
        if (audioInCollectArray.size() < currentCount) {
            return;
        }
        // 假设非默认值的数据就是采集到的数据（随着数组更新，旧值移除，新值补入）
        List<String> list = new ArrayList<>();

        // 计算当前的采样开始索引
        int sampleStartIndex = Math.max(0, currentCount - samplingInterval);
        sampleStartIndex = Math.min(sampleStartIndex, audioInCollectArray.size() - 1);
        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 audioInSampleReportData: sampleStartIndex："
                + sampleStartIndex
                + "  audioOutCollectArray.size():"
                + audioInCollectArray.size());
        // 遍历audioInCollectArray从currentCount - 1开始的数据
        for (int i = currentCount - 1; i >= sampleStartIndex; i--) {
            if (i >= 0 && i < audioInCollectArray.size()) {
                double currentValue = audioInCollectArray.get(i);
                SLog.d(
                    "Teams-VideoMeeting",
                    TAG,
                    "获取 audioInSampleReportData: 循环：" + i + "  当前值：" + currentValue);
                list.add(
                    currentValue == NULL_TAG_DATA ? NULL_TAG_DATA_STR : String.valueOf(currentValue));
            }
        }

        if (list.isEmpty()) {
            return;
        }

        long errorNum = list.stream().filter(NULL_TAG_DATA_STR::equals).count();

        // 全是默认值
        if (errorNum == list.size()) {
            SLog.d(
                "Teams-VideoMeeting",
                TAG,
                "获取 audioInSampleReportData: errorNum == listSize");
            audioInSampleList.add(NULL_TAG_DATA_STR);
            return;
        }

        // listSize - errorNum 为有效数据个数
        double sum =
            list.stream()
                .filter(item -> !item.equals(NULL_TAG_DATA_STR))
                .mapToDouble(Double::parseDouble)
                .sum();

        double average = sum / (list.size() - (int) errorNum);

        SLog.d(
            "Teams-VideoMeeting",
            TAG,
            "获取 audioInSampleReportData: errorNum 不等于 listSize，不为NULL_TAG_DATA_STR的值个数:"
                + (list.size() - errorNum)
                + "  总分数："
                + sum
                + "  平均分数："
                + average);

        double roundAverage = DecimalFormatUtil.getInstance().twoDecimal(average);
        audioInSampleList.add(String.valueOf(roundAverage));
    }

    /**
     * Stay at -1 until initFeedbackRules runs; any value of zero or below keeps that kind from
     * triggering the prompt.
     */
    private int videoErrorCount = -1;
    private int audioInputErrorCount = -1;
    private int audioOutputErrorCount = -1;

    /**
     * Number of abnormal scores currently in each window. The push methods keep them in step with
     * additions and removals, and the clear methods reset them to zero.
     */
    private int videoErrCountLocal;
    private int audioInErrCountLocal;
    private int audioOutErrCountLocal;

    /**
     * Ticks since each window was last cleared; atomic, though every update shown happens on the
     * main thread.
     */
    private final AtomicInteger videoCounter = new AtomicInteger(0);
    private final AtomicInteger audioInCounter = new AtomicInteger(0);
    private final AtomicInteger audioOutCounter = new AtomicInteger(0);
    private int videoCollectNum;
    private int audioInCollectNum;
    private int audioOutCollectNum;

    /**
     * Sliding windows of rounded scores or NULL_TAG_DATA placeholders; the oldest entry is at
     * index 0.
     */
    private List<Double> videoCollectArray;
    private List<Double> audioInCollectArray;
    private List<Double> audioOutCollectArray;

    /**
     * Same bookkeeping as processVideoData for the incoming-audio window: a full window drops
     * index 0 and adjusts the abnormal count for both the removed and the added score.
     */
    public void processAudioInData(double totalScore, double abnormalScore) {

        // 列表已满时移除第一个
        if (audioInCollectArray.size() == audioInCollectNum) {
            double popData = audioInCollectArray.get(0);
            audioInCollectArray.remove(0);

            audioInCollectArray.add(totalScore);
            // 完成新增，进行判定
            if (popData > abnormalScore) {
                // 移除的旧值正常
                if (totalScore <= abnormalScore) {
                    //但是新增值异常，异常累积 ++
                    audioInErrCountLocal++;
                }
            } else if (popData <= abnormalScore) {
                // 原始值异常
                audioInErrCountLocal--;
                if (totalScore <= abnormalScore) {
                    // 本次拼入值异常，相当于又把减去的++回去了
                    audioInErrCountLocal++;
                }
            }
            // 当前直接拼进，进行判定
        } else if (audioInCollectArray.size() < audioInCollectNum) {
            audioInCollectArray.add(totalScore);
            if (totalScore <= abnormalScore) {
                audioInErrCountLocal++;
            }
        }
        audioInSampleReportData();
        SLog.d("Teams-VideoMeeting", TAG, "获取 audioInCollectArray：" + audioInCollectArray.toString());
    }

    /**
     * Same bookkeeping as processVideoData for the outgoing-audio window.
     */
    public void processAudioOutData(double totalScore, double abnormalScore) {

        // 列表已满时移除第一个
        if (audioOutCollectArray.size() == audioOutCollectNum) {
            double popData = audioOutCollectArray.get(0);
            audioOutCollectArray.remove(0);

            audioOutCollectArray.add(totalScore);
            // 完成新增，进行判定
            if (popData > abnormalScore) {
                // 移除的旧值正常
                if (totalScore <= abnormalScore) {
                    //但是新增值异常，异常累积 ++
                    audioOutErrCountLocal++;
                }
            } else if (popData <= abnormalScore) {
                // 原始值异常
                audioOutErrCountLocal--;
                if (totalScore <= abnormalScore) {
                    // 本次拼入值异常，相当于又把减去的++回去了
                    audioOutErrCountLocal++;
                }
            }
            // 当前直接拼进，进行判定
        } else if (audioOutCollectArray.size() < audioOutCollectNum) {
            audioOutCollectArray.add(totalScore);
            if (totalScore <= abnormalScore) {
                audioOutErrCountLocal++;
            }
        }
        audioOutSampleReportData();
        SLog.d("Teams-VideoMeeting", TAG, "获取 audioOutCollectArray：" + audioOutCollectArray.toString());
    }

    /**
     * Per-kind rule sections taken from the feedback rules; null when no rules were saved and set
     * back to null after a committed feedback.
     */
    private CommonFeedBackInfo audioOutputSettingsInfo;
    private FeedbackConfigSettingsInfo feedbackConfigSettingsInfo;
    private CheckAlertQuotaSettingsInfo checkAlertQuotaSettingsInfo;
    private CommonFeedBackInfo audioInputSettingsInfo;
    private VideoSettingsInfo videoSettingsInfo;

    /**
     * Quality prompt, built lazily by showFeedbackPopupWindow and kept for reuse.
     */
    private Snackbar snackbar;
    /**
     * Cooldown after a declined prompt, in minutes as used by videoAndAudioErrorDeal, and the cap
     * on prompts per activity.
     */
    private double showDialogIntervalTime;
    private double showDialogLimit;
    /**
     * Time the user last declined the prompt; 0 means no cooldown is running.
     */
    private long firstCloseTime;

    /**
     * Replaces any open feedback dialog with a new one. Cancel clears the prompt flag and reports
     * a bug flag of 1 with no items. Commit also sets isCommitted, which stops further prompts,
     * shows loading until the report result event arrives, and reports the chosen items and
     * description.
     */
    private void createVideoQualityFeedBackDialog() {
        if (videoQualityAskFeedBackDialog != null && videoQualityAskFeedBackDialog.isShowing()) {
            videoQualityAskFeedBackDialog.dismiss();
        }

        videoQualityAskFeedBackDialog = new VideoCallQualityFeedBackFloatBoxDialog(this);

        videoQualityAskFeedBackDialog.setOnFeedbackClickedListener(
                new VideoCallQualityFeedBackFloatBoxDialog.OnFeedbackClickedListener() {
                    @Override
                    public void onCancelButtonClicked() {
                        isPopupWindowShow = false;
                        VideoCallQualityFeedbackErrorDataInfo infoData =
                            getVideoQualityFeedbackErrorDataInfo(null, "", 1, false);
                        MeetingTask.getInstance().reportFeedbackError(infoData);
                    }

                    @Override
                    public void onCommitButtonClicked(List<String> mFeedBackList, String desc) {
                        isCommitted = true;
                        isPopupWindowShow = false;

                        showLoading();
                        VideoCallQualityFeedbackErrorDataInfo infoData =
                            getVideoQualityFeedbackErrorDataInfo(mFeedBackList, desc, 1, false);
                        MeetingTask.getInstance().reportFeedbackError(infoData);
                    }
                });
        if (!isFinishing()) {
            videoQualityAskFeedBackDialog.show();
        }
    }

    /**
     * Builds the quality prompt as an indefinite Snackbar whose default content is replaced by a
     * custom layout on a transparent background. It is pinned to the top, below the status bar
     * plus 58 dp.
     */
    private Snackbar createSnakeBar() {
        Snackbar snackbar = Snackbar.make(rlRootMeeting, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.setBackgroundTint(Color.parseColor("#00000000"));

        View customLayout =
                LayoutInflater.from(this)
                        .inflate(R.layout.rc_voip_video_quality_feedback_float_box, null);
        snackbar.getView().setPadding(0, 0, 0, 0);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setBackgroundColor(Color.parseColor("#00000000"));
        snackbarLayout.removeAllViews();
        snackbarLayout.addView(customLayout, 0);

        Button btnFalse = customLayout.findViewById(R.id.btn_false);
        Button btnTrue = customLayout.findViewById(R.id.btn_true);

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.topMargin = ScreenUtil.getStatusBarHeight(this)
                + ScreenUtil.dip2px(this, 58);
        snackbarLayout.setLayoutParams(layoutParams);

        // Accepting hides the prompt and opens the detailed feedback dialog, but only if the
        // prompt is still visible at the moment of the click.
        btnTrue.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        SLog.d("Teams-VideoMeeting", "SnackbarDebug", "btnTrue clicked");
                        if (snackbar != null && snackbar.isShown()) {
                            SLog.d("Teams-VideoMeeting", "SnackbarDebug", "Snackbar is shown, attempting to dismiss");
                            snackbar.dismiss();
                            // Accepting opens the detailed feedback dialog. isPopupWindowShow
                            // stays true until that dialog is committed or cancelled.
                            createVideoQualityFeedBackDialog();
                        } else {
                            SLog.d("Teams-VideoMeeting", "SnackbarDebug", "Snackbar is not shown or null");
                        }
                    }
                });

        // Declining ends the prompt, starts the cooldown and reports a bug flag of 0 under the
        // toast subcategory.
        btnFalse.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        snackbar.dismiss();
                        isPopupWindowShow = false;
                        // 记录关闭时间
                        firstCloseTime = System.currentTimeMillis();

                        VideoCallQualityFeedbackErrorDataInfo infoData =
                            getVideoQualityFeedbackErrorDataInfo(null, "", 0, true);
                        MeetingTask.getInstance().reportFeedbackError(infoData);
                    }
                });
        // The callbacks only log the Snackbar's visibility changes.
        snackbar.addCallback(
                new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        SLog.d("Teams-VideoMeeting", "SnackbarDebug", "Snackbar onDismissed");
                    }

                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                        SLog.d("Teams-VideoMeeting", "SnackbarDebug", "Snackbar onShown");
                    }
                });
        return snackbar;
    }

    /**
     * Fills a feedback record: bug flag, monitor category, toast or popup subcategory chosen by
     * isToast, platform, app version, meeting type and meetingShowId. Chosen items are joined with
     * ";", skipping empty ones; for example ["a", "", "b"] gives "a;b".
     */
    private VideoCallQualityFeedbackErrorDataInfo getVideoQualityFeedbackErrorDataInfo(
        List<String> mFeedBackList, String desc, int flag, boolean isToast) {
        VideoCallQualityFeedbackErrorDataInfo infoData =
            new VideoCallQualityFeedbackErrorDataInfo();
        infoData.setBugFlag(flag);
        infoData.setCategory(CategoryEnum.CATEGORY_MONITOR.category);
        SubcategoryEnum subcategoryEnum =
            isToast ? SubcategoryEnum.SUB_CATEGORY_TOAST : SubcategoryEnum.SUB_CATEGORY_POPUP;
        infoData.setSubcategory(subcategoryEnum.subCategory);
        infoData.setAppOs("android");
        infoData.setAppVersion(ServerAddressManager.getInstance().getServerAddress().getVersionName());
        infoData.setMeetingType(MeetingTypeEnum.MEETING_TYPE_MEETING.type);
        infoData.setMeetingNo(meetingShowId);
        infoData.setBugDesc(desc);

        if (mFeedBackList != null && mFeedBackList.size() > 0) {
            int size = mFeedBackList.size();
            StringBuilder bugInfo = new StringBuilder();
            for (int index = 0; index < size; index++) {
                String s = mFeedBackList.get(index);
                if (!TextUtils.isEmpty(s)) {
                    if (index == size - 1) {
                        bugInfo.append(s);
                    } else {
                        bugInfo.append(s).append(";");
                    }
                }
            }
            infoData.setCheckedBug(bugInfo.toString());
        }
        return infoData;
    }

    /**
     * Minimum meeting length for the feedback page, compared in meetingOverToWebView as
     * intervalTime * 1000 milliseconds.
     */
    private double intervalTime;

    /**
     * One entry per report sample for each kind, either an average score or "-", sent by
     * reportSampleData.
     */
    private List<String> videoSampleList;
    private List<String> audioInSampleList;
    private List<String> audioOutSampleList;
    private String recordId;
    /**
     * Sends the three sample lists as their toString forms, for example "[80.0, -]", with the
     * record id, the sampling time and a time range from the first sampling boundary after join to
     * now. Nothing is sent when all three lists are empty.
     */
    private void reportSampleData() {
        if (audioInSampleList.isEmpty()
            && audioOutSampleList.isEmpty()
            && videoSampleList.isEmpty()) {
            SLog.d("Teams-VideoMeeting", TAG, "质量数据上报,视频会议数据为空：");
            return;
        }
        VideoQualityReportEsInfo info = new VideoQualityReportEsInfo();
        info.setRecordId(recordId);
        info.setJsonB(audioInSampleList.toString());
        info.setJsonA(audioOutSampleList.toString());
        info.setJsonC(videoSampleList.toString());
        info.setMeetingType("meeting");
        info.setSamplingInterval((int) VideoAndAudioFeedbackDealUtils.getVideoSamplingTime(feedbackRules));
        info.setTimeFormatA(
            TimeUtil.formatTimeSimpleToString(
                VideoAndAudioFeedbackDealUtils.extendToNextMultipleOf30Seconds(
                    joinTime),
                "yyyy-MM-dd HH:mm:ss"));
        info.setTimeFormatB(
            TimeUtil.formatTimeSimpleToString(
                System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        SLog.d("Teams-VideoMeeting", TAG, "质量数据上报,视频会议：" + info.toString());
        EsReportUtils.getInstance().reportVideoQualitySampleData(info);
    }

    private Object[] replaceElement(List<Object> list) {
        if (list != null && list.size() > 0) {
            // 使用 Collections.replaceAll 替换所有出现的 null 为 "-"
            Collections.replaceAll(list, null, "-");
            return list.toArray();
        }
        return null;
    }

    private String meetingJoinPwd;
    private MeetingFeedbackRulesInfo feedbackRules = null;
    private boolean isCommitted;
    /**
     * Chance in [0, 1] that the feedback page opens at the end of the meeting.
     */
    private double probability;
    /**
     * Visible strip range before the first scroll; updated when scrolling stops.
     */
    private int mFirstVisiblePosition = 0;
    private int mLastVisiblePosition = 3;
    /**
     * Set in onCallConnected; stays 0 before that.
     */
    private long joinTime;
    private Intent meetingServiceIntent;
    /**
     * Elapsed meeting seconds used to start the duration label.
     */
    private long durTime;
    private HeadsetInfo mHeadsetInfo;
    /**
     * Opens the feedback page when a random draw falls below probability and the meeting has
     * lasted at least the configured interval. Math.random returns values in [0, 1), so a
     * probability of 0 never opens it and 1 opens it whenever the duration condition holds.
     */
    private void meetingOverToWebView() {
        boolean isReportEventLog = Math.random() < probability;

        long currentTimeMillis = System.currentTimeMillis();
        SLog.d("Teams-Log", TAG, "获取间隔：" + intervalTime);
        if (currentTimeMillis - joinTime >= (long) intervalTime * 1000 && isReportEventLog) {
            jumpToWebView("/discover/meeting/feedback");
        }
    }

    private String meetingShowId;
    /**
     * Builds the page address from the host of the configured base server with https forced,
     * appends the given path, and adds meetingShowId as the meetingNo query parameter before
     * opening the web bridge.
     */
    private void jumpToWebView(String url) {
        Uri uri = Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer());
        String host = "https://" + uri.getHost().concat(url);
        StringBuilder builder = new StringBuilder(host);
        builder.append("?meetingNo=").append(meetingShowId);
        RceWebBridgeActivity.startActivity(
            this, RceWebBridgeActivity.class, "", "", builder.toString(), false, false);
    }

    private static final String AUDIO_ERROR = "audioError";
    private static final String VIDEO_ERROR = "videoError";
    private static final String VIDEO_AUDIO_ERROR = "videoAndAudioError";

    private void setRvVisible(int visible) {
        if (MeetinglDataManager.getInstance().getMeetingPeopleMap().size() == 1
                && visible == View.VISIBLE) {
            rvMultiPeopleview.setVisibility(View.VISIBLE);
        } else {
            rvMultiPeopleview.setVisibility(visible);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The status bar style is re-applied 500 ms after a configuration change.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                initStatusBarStyle();
                            }
                        },
                        500);
    }

    private void setAllButtonClickable(boolean enable) {
    }

    private void onConnected(String uuid) {
    }
}
