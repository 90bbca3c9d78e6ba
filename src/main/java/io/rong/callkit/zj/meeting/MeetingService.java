/*
 * Runs a foreground Android service that hosts one video meeting and turns the meeting SDK's
 * callbacks into app-wide EventBus events. On creation it registers itself with EventBus and
 * MeetingManager, shows a foreground notification and starts a statistics poll every five seconds.
 * onStartCommand opens the conference once, choosing the password from the host flag and the call
 * type from camera availability. The inner listener keeps the shared participant state in
 * MeetinglDataManager up to date, posts CallEvent.sdkListenerEvent for each callback and refreshes
 * the float box. Main-thread subscribers drive the float box and the destroy flag, and
 * startStatistics, set by a valid local stream, gates what the poll posts.
 */
package io.rong.callkit.zj.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import cn.rongcloud.BaseService;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.sentry.SentryReportUtil;

import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXView;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.utils.VCUtil;

import io.rong.callkit.CancelNotificationService;
import io.rong.callkit.R;
import io.rong.callkit.event.MediaStatisticsEvent;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.call.CallEvent;
import io.rong.callkit.zj.statistics.RtcStatistics;
import io.rong.callkit.zj.statistics.model.MeetingMediaStats;
import io.rong.imkit.model.StaffInfo;
import io.sentry.SentryLevel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetingService extends BaseService {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name rather than
     * this one.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Serves both as the notification channel id created in onCreate and as the channel set on the
     * builder, and the two must match for the notification to appear on Android O and later.
     */
    private static final String notificationId = "rc_notification_id";
    private static final String notificationName = "MeetingService";
    private static final String notificationContentTitle = "会议服务";
    private static final String notificationContentText = "会议进行中";
    /**
     * The same id is passed to startForeground in onCreate and again in the connection callback,
     * so both calls refer to one notification slot.
     */
    private final int foregroundNotificationId = 1;
    /**
     * True after a float box event with show 1 or 2; onLocalStream reads it to choose between
     * updating the float box directly and posting an event.
     */
    private boolean isFloatBoxShow;
    /**
     * Read from the start intent; it picks the control password over the join password and makes
     * the local participant "chair" once its stream arrives.
     */
    private boolean isHost;
    /**
     * Last float box mode received: 0 hides, 1 shows, 2 updates, and any other value changes
     * nothing on screen but clears isFloatBoxShow.
     */
    private int show;
    private CancelNotificationServiceConnection mConnection;
    /**
     * Set from DestroyEvent; when true, a disconnect also opens the conversation list.
     */
    private boolean isDestroy;
    /**
     * Holds the single-thread scheduler for the statistics poll, and is null whenever no poll is
     * running.
     */
    private ScheduledExecutorService executorService;
    /**
     * Set by the first non-empty local stream and cleared by most disconnects; the poll posts
     * nothing while it is false.
     */
    private boolean startStatistics;
    /**
     * Kept so the service connection can put the very notification built in onCreate back into the
     * foreground.
     */
    private Notification meetingNotification;
    /**
     * These two UUIDs mark robot participants, which the stream and participant callbacks drop
     * before touching any shared state.
     */
    public static final String robotUUid1 = "00000000-0000-0000-0000-000000000000";
    public static final String robotUUid2 = "00000000-0000-0000-0000-000000000001";
    /**
     * Stripped from a participant uuid so a screen-share entry maps to its owner's key, e.g.
     * "abc-presentation" becomes "abc".
     */
    private static final String PRESENTATION_SUFFIX = "-presentation";

    public MeetingService() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SLog.e("Teams-VideoMeeting", TAG, "======onCreate");
        // Registered before anything else so the float box and destroy subscribers are live for
        // the whole service life; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Gives MeetingManager a handle to this running service.
        MeetingManager.getInstance().setCurrentService(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, so older devices skip channel creation and
        // post the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        meetingNotification = getNotification();
        // On the newest platform level the three-argument startForeground is used so a foreground
        // service type is declared; older levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(foregroundNotificationId, meetingNotification, 704);
        } else {
            startForeground(foregroundNotificationId, meetingNotification);
        }
        // Starts polling at once; each run returns early until startStatistics becomes true.
        beginExecutorScan();
    }

    /**
     * Builds the ongoing-service notification with the app context, the app logo and a title from
     * resources, and sets the channel only where channels exist.
     */
    private Notification getNotification() {
        Notification.Builder builder =
                new Notification.Builder(MultiDexApp.getContext())
                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(getString(R.string.rce_team_app_call_service));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SLog.d("Teams-VideoMeeting", "视频会议MeetingService", "生命周期：onStartCommand");
        // A null intent produces no action; with START_NOT_STICKY the system does not recreate the
        // service after killing it.
        if (intent != null) {
            SLog.e("Teams-VideoMeeting", "视频会议MeetingService", "======onStartCommand");
            // If a conference is already running, further start commands change nothing, so the
            // listener and isHost from the first start stay in place.
            if (!MeetingManager.getInstance().isInConference()) {
                // The listener is installed before the conference is opened so callbacks fired
                // while connecting are not lost.
                MeetingManager.getInstance().setSelbemexListener(new MeetingSELBEMEXListener());
                isHost = intent.getBooleanExtra(CommonConstant.MeetingConst.I_AM_HOST, false);
                // The start info must already be stored; its fields are read without a null check.
                final MeetingStartInfo meetingStartInfo =
                        MeetinglDataManager.getInstance().getMeetingStartInfo();
                SLog.e("Teams-VideoMeeting", "视频会议MeetingService", "======isHost：" + isHost);
                // Example: a host start gets the control password, while a guest start gets the
                // join password.
                String pwd =
                        isHost
                                ? meetingStartInfo.getMeetingControlPwd()
                                : meetingStartInfo.getMeetingJoinPwd();
                String meetingId = meetingStartInfo.getMeetingId();
                final StaffInfo staffInfo = meetingStartInfo.getStaffInfo();
                boolean isCameraAble = MeetingManager.getInstance().isCameraAble();
                MeetingManager.getInstance().isMicAble();
                // Video is the default; when the camera is unavailable the call is opened as
                // recvAndSendAudioBitmap instead.
                SELBEMEX.CallType type = SELBEMEX.CallType.video;
                if (!isCameraAble) {
                    type = SELBEMEX.CallType.recvAndSendAudioBitmap;
                }
                // Stays empty when the start info carries no staff record.
                String displayName = "";
                if (staffInfo != null) {
                    displayName = staffInfo.getName();
                }
                // The callback only reports the open attempt; on failure the error text is shown
                // and the meeting is hung up with both flags false.
                MeetingManager.getInstance()
                        .openMeetingConference(
                                this,
                                meetingId,
                                pwd,
                                displayName,
                                type,
                                new CallBack() {
                                    @Override
                                    public void success(String result) {
                                        SLog.d("Teams-VideoMeeting", "视频会议MeetingService", "生命周期：onStartCommand--openMeetingConference创建会议成功：" + result, true);
                                    }

                                    @Override
                                    public void failure(String error) {
                                        SLog.d("Teams-VideoMeeting", "视频会议MeetingService", "生命周期：onStartCommand--openMeetingConference创建会议失败：" + error, true);
                                        ToastUtil.showToast(error);
                                        MeetingManager.getInstance().meetingHangUp(false, false);
                                    }
                                });
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters, stops the poll and leaves the foreground before the base class teardown
        // runs.
        SLog.e("Teams-VideoMeeting", TAG, "======onDestroy");
        EventBus.getDefault().unregister(this);
        endExecutorScan();
        stopForeground(1);
        super.onDestroy();
    }

    /**
     * 显示浮窗
     */
    private void showFloatBox(
            MeetingStartInfo meetingStartInfo, boolean isHost, Participant bigViewParticipant) {
        // Delegates to the float box singleton, passing this service as the context it draws from.
        MeetingFloatBoxView.getInstance()
                .showFB(MeetingService.this, meetingStartInfo, isHost, bigViewParticipant);
    }

    /**
     * 隐藏浮窗
     */
    private void hideFloatBox() {
        MeetingFloatBoxView.getInstance().hideFloatBox();
    }

    /**
     * 更新浮窗
     */
    public void updateFloatBox(Participant bigViewMeetingPeople) {
        // A no-op when the float box is not on screen, so callers may invoke it on every
        // participant change.
        if (MeetingFloatBoxView.getInstance().isMeetingFloatBoxShown()) {
            MeetingFloatBoxView.getInstance().updateMeetingPeople(bigViewMeetingPeople);
        }
    }

    /**
     * 显示和更新浮窗
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onFloatBoxEvent(MeetingEvent.FloatBoxEvent event) {
        // The mode is stored first so isFloatBoxShow at the end reflects this event even when no
        // branch matches.
        this.show = event.getShow();
        if (show == 0) {
            hideFloatBox();
        } else if (show == 1) {
            // The event's snapshot is copied into MeetinglDataManager before the box is shown, so
            // the box and later SDK callbacks read the same participants; participantMe must not
            // be null.
            Participant participantMe = event.getParticipantMe();
            Participant bigViewMeetingPeople = event.getBigViewParticipant();
            ConcurrentHashMap<String, Participant> meetingPeopleMap = event.getParticipantMap();
            MeetingStartInfo meetingStartInfo = event.getMeetingStartInfo();
            ConcurrentHashMap<String, String> meetingPeopleStreamUrlMap =
                    event.getParticipantStreamUrlMap();
            MeetinglDataManager.getInstance().setMeetingPeopleMe(participantMe);
            MeetinglDataManager.getInstance().setBigViewMeetingPeople(bigViewMeetingPeople);
            MeetinglDataManager.getInstance().setMeetingPeopleMap(meetingPeopleMap);
            MeetinglDataManager.getInstance().setMeetingStartInfo(meetingStartInfo);
            MeetinglDataManager.getInstance().setMeetingPeopleStreamUrlMap(meetingPeopleStreamUrlMap);
            // Host status for the float box comes from the role "chair" carried in the event, not
            // from the isHost field.
            showFloatBox(
                    meetingStartInfo,
                    TextUtils.equals(participantMe.getRole(), "chair"),
                    bigViewMeetingPeople);
        } else if (show == 2) {
            // Same copy as mode 1, but the box already on screen is only refreshed with the
            // big-view participant.
            Participant participantMe = event.getParticipantMe();
            Participant bigViewMeetingPeople = event.getBigViewParticipant();
            ConcurrentHashMap<String, Participant> meetingPeopleMap = event.getParticipantMap();
            MeetingStartInfo meetingStartInfo = event.getMeetingStartInfo();
            ConcurrentHashMap<String, String> meetingPeopleStreamUrlMap =
                    event.getParticipantStreamUrlMap();
            MeetinglDataManager.getInstance().setMeetingPeopleMe(participantMe);
            MeetinglDataManager.getInstance().setBigViewMeetingPeople(bigViewMeetingPeople);
            MeetinglDataManager.getInstance().setMeetingPeopleMap(meetingPeopleMap);
            MeetinglDataManager.getInstance().setMeetingStartInfo(meetingStartInfo);
            MeetinglDataManager.getInstance().setMeetingPeopleStreamUrlMap(meetingPeopleStreamUrlMap);
            updateFloatBox(event.getBigViewParticipant());
        }
        isFloatBoxShow = (this.show == 1 || this.show == 2) ? true : false;
    }

    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onDestroyEvent(MeetingEvent.DestroyEvent event) {
        // Stores the flag for disconnect handling and passes it on to the float box view.
        isDestroy = event.isDestroy();
        MeetingFloatBoxView.getInstance().setDestroy(isDestroy);
    }

    /**
     * Compares against the stored local participant, so that participant must already be set; a
     * null uuid simply yields false.
     */
    private boolean isMe(String uuid) {
        Participant meetingPeopleMe =
                MeetinglDataManager.getInstance().getMeetingPeopleMe();
        return TextUtils.equals(uuid, meetingPeopleMe.getUuid());
    }


    /**
     * Most callbacks log and repost the data as CallEvent.sdkListenerEvent tagged with the
     * matching SELBEMEXCallBack constant, and some also edit shared participant state or the float
     * box.
     */
    class MeetingSELBEMEXListener extends SELBEMEXListenerImpl {
        @Override
        public void onConnected(String uuid) {
            super.onConnected(uuid);
            SLog.d("Teams-VideoMeeting", TAG, "onConnected", true);
            // The local uuid is bound to RtcStatistics before the event is posted, so gathered
            // stats are tied to this participant.
            RtcStatistics.getInstance().bindMyUUID(uuid);
            //已接入会议
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onConnected, uuid));
        }

        @Override
        public void onCallReconnected() {
            super.onCallReconnected();
            SLog.d("Teams-VideoMeeting", TAG, "onCallReconnected", true);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onCallReconnected));
        }

        @Override
        public void onDisconnect(String error) {
            super.onDisconnect(error);
            SLog.d("Teams-VideoMeeting", TAG, "onDisconnect======" + error, true);

            // An invalid token or a login from the same account elsewhere returns at once, leaving
            // statistics, meeting state and error reporting untouched.
            if (TextUtils.equals(error, "Invalid TOKEN")) {
                return;
            }
            //same account enter meeting again 被踢出会议
            if (TextUtils.equals(error, "same account enter meeting again")) {
                return;
            }
            // Cleared before the rest runs so the next poll run posts nothing.
            startStatistics = false;
            //自己主动挂断
            if (TextUtils.equals(error, "User initiated disconnect")) {
                // For a user-initiated disconnect only a participant whose role is not "chair"
                // navigates, reports the duration, hangs up and shows a tip; a chair only gets a
                // log line.
                if (!TextUtils.equals(
                        MeetinglDataManager.getInstance().getMeetingPeopleMe().getRole(), "chair")) {
                    //跳转到会话列表
                    if (isDestroy) {

                        Uri uri = Uri.parse("rong://" + getPackageName()).buildUpon()
                                .appendPath("conversationlist").build();
                        Intent intent = new Intent();
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    // 上报会议时长
                    RadarUtils.getInstance().onMeetingDurationEvent("report_meeting_video_duration",
                            String.valueOf(MeetinglDataManager.getInstance().getMeetingDuration()),
                            MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingNo(),
                            MeetinglDataManager.getInstance().getMeetingStartInfo().getMeetingSubject());
                    MeetingManager.getInstance().meetingHangUp(false, false);
                    // The tip text is looked up by the raw error string, so an error with no entry
                    // in the map yields a null message.
                    ToastUtil.showToast(VCUtil.getTipsMessageMap().get(error));
                } else {
                    SLog.e("Teams-VideoMeeting", TAG, "非主持人User initiated disconnect", true);
                }
            } else {
                //跳转到会话列表
                if (isDestroy) {
                    Uri uri = Uri.parse("rong://" + getPackageName()).buildUpon()
                            .appendPath("conversationlist").build();
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                ToastUtil.showToast(VCUtil.getTipsMessageMap().get(error));
                MeetingManager.getInstance().meetingHangUp(false, false);
            }

            // Reached on every path past the two early returns, including the chair branch, so
            // state returns to IDLE and the error goes to Sentry.
            MeetingManager.getInstance().setMeetingState(MeetingState.IDLE);
            SentryReportUtil.getInstance().reportRtcMeetingError(SentryLevel.ERROR, "onDisconnect=====" + error);
        }

        @Override
        public void onCallConnected() {
            SLog.d("Teams-VideoMeeting", TAG, "onCallConnected", true);
            //已经接入
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onCallConnected));
        }

        @Override
        public void onLocalVideo(final String uuid, SELBEMEXView selbemexView) {
            SLog.d("Teams-VideoMeeting", TAG, "onLocalVideo");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLocalVideo, uuid, selbemexView));
        }

        @Override
        public void onRemoteVideo(final String uuid, SELBEMEXView selbemexView) {
            SLog.d("Teams-VideoMeeting", TAG, "onRemoteVideo");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoteVideo, uuid, selbemexView));
        }

        @Override
        public void onLocalStream(final String uuid, final String streamURL, String stream) {
            // An empty uuid or stream URL is dropped before startStatistics is set, so such a
            // callback does not start the poll.
            if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(streamURL)) {
                return;
            }
            // Set before the robot check, so a robot's local stream also enables statistics.
            startStatistics = true;
            SLog.d("Teams-VideoMeeting", TAG, "onLocalStream=========uuid:" + uuid + "======streamURL:" + streamURL);
            if (TextUtils.equals(uuid, robotUUid1) || TextUtils.equals(uuid, robotUUid2)) {
                return;
            }
            // The local participant is rebuilt from this stream: uuid, both muted flags "NO", and
            // local_camera and local_audio 0 when available or 1 when not, e.g. no camera gives
            // local_camera 1.
            MeetinglDataManager.getInstance().getMeetingPeopleStreamUrlMap().put(uuid, streamURL);
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setUuid(uuid);
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setIs_vmuted("NO");
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setIs_muted("NO");
            boolean cameraAble = MeetingManager.getInstance().isCameraAble();
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setLocal_camera(cameraAble ? 0 : 1);
            boolean micAble = MeetingManager.getInstance().isMicAble();
            MeetinglDataManager.getInstance().getMeetingPeopleMe().setLocal_audio(micAble ? 0 : 1);
            // Only a host start promotes the local participant to "chair"; a guest keeps whatever
            // role it already had.
            if (isHost) {
                MeetinglDataManager.getInstance().getMeetingPeopleMe().setRole("chair");
            }
            StaffInfo staffInfo =
                    MeetinglDataManager.getInstance().getMeetingStartInfo().getStaffInfo();
            if (staffInfo != null) {
                MeetinglDataManager.getInstance().getMeetingPeopleMe().setDisplay_name(staffInfo.getName());
            }
            // The local participant is stored in the shared map under its own uuid, replacing any
            // earlier entry for that key.
            MeetinglDataManager.getInstance()
                    .getMeetingPeopleMap()
                    .put(uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe());
            // When the float box is shown and nobody shares a screen the box is refreshed
            // directly; otherwise the stream is posted as an event for the meeting screen.
            if (isFloatBoxShow
                    && !MeetingManager.getInstance().isMeShareScreen()
                    && !MeetingManager.getInstance().isOtherShareScreen()) {
                updateFloatBox(MeetinglDataManager.getInstance().getMeetingPeopleMe());
            } else {
                EventBus.getDefault()
                        .post(
                                new CallEvent.sdkListenerEvent(
                                        SELBEMEXCallBack.onLocalStream, uuid, streamURL, stream));
            }
        }

        @Override
        public void onAddView(final String uuid, SELBEMEXView selbemexView, String stream) {
            SLog.d("Teams-VideoMeeting", TAG, "onAddView");
            // Empty uuids and null views are dropped so subscribers always receive a usable view.
            if (TextUtils.isEmpty(uuid)) return;
            if (selbemexView == null) {
                SLog.e("Teams-VideoMeeting", TAG, "onAddView: view is null, uuid=" + uuid);
                return;
            }

            // 检查context是否有效
            try {
                if (selbemexView.getContext() == null) {
                    SLog.e("Teams-VideoMeeting", TAG, "onAddView: view context is null, uuid=" + uuid);
                    return;
                }
            } catch (Exception e) {
                SLog.e("Teams-VideoMeeting", TAG, "onAddView: error checking view context, uuid=" + uuid, e);
                return;
            }

            EventBus.getDefault()
                    .post(
                            new CallEvent.sdkListenerEvent(
                                    SELBEMEXCallBack.onAddView, uuid, selbemexView, stream));
        }

        @Override
        public void onRemoveView(final String uuid, SELBEMEXView selbemexView) {
            SLog.d("Teams-VideoMeeting", TAG, "onRemoveView");
            // Unlike onAddView, a null view is still posted here; only an empty uuid is dropped.
            if (TextUtils.isEmpty(uuid)) return;
            EventBus.getDefault()
                    .post(
                            new CallEvent.sdkListenerEvent(
                                    SELBEMEXCallBack.onRemoveView, uuid, selbemexView));
        }

        @Override
        public void onRemoteStream(final String uuid, final String streamURL, String stream) {
            // Empty values and robot uuids are skipped, and so is the stream named "video1", which
            // is never posted.
            if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(streamURL)) {
                return;
            }
            if (TextUtils.equals(uuid, robotUUid1) || TextUtils.equals(uuid, robotUUid2)) {
                return;
            }
            if (stream.equals("video1")) {
                return;
            }
            EventBus.getDefault()
                    .post(
                            new CallEvent.sdkListenerEvent(
                                    SELBEMEXCallBack.onRemoteStream, uuid, streamURL, stream));
        }

        @Override
        public void onAddParticipant(Participant participant) {
            SLog.d("Teams-VideoMeeting", TAG, "onAddParticipant===" + (participant != null ? participant.getUuid() : null));
            // Null participants and robots are ignored before any lookup.
            if (participant == null) {
                return;
            }
            //不显示机器人
            if (TextUtils.equals(participant.getUuid(), robotUUid1) || TextUtils.equals(participant.getUuid(), robotUUid2)) {
                return;
            }
            // The key is the uuid with the presentation suffix removed, so a screen-share entry
            // and its owner share one map slot.
            String myUuid = TextUtils.isEmpty(participant.getUuid()) ? "" : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
            // 共享屏幕的成员按原成员处理
            if (TextUtils.isEmpty(myUuid)) return;
            // First arrival wins: a key already in the map is neither replaced nor announced
            // again, e.g. "abc-presentation" after "abc" adds nothing.
            if (!MeetinglDataManager.getInstance().getMeetingPeopleMap().containsKey(myUuid)) {
                MeetinglDataManager.getInstance().getMeetingPeopleMap().put(myUuid, participant);
                EventBus.getDefault()
                        .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onAddParticipant, participant));
            }
            // The presenting check runs even when the key was already present, so a screen-share
            // entry still marks its owner as presenting and refreshes the float box.
            if (TextUtils.equals(participant.getIs_presenting(), "YES")) {
                MeetinglDataManager.getInstance().setPresentingMeetingPeople(participant);
                MeetingManager.getInstance().setOtherShareScreen(true);
                updateFloatBox(participant);
            }
        }

        @Override
        public void onUpdateParticipant(Participant participant) {
            SLog.d("Teams-VideoMeeting", TAG, "onUpdateParticipant", true);
            if (participant == null) {
                return;
            }
            // Same suffix stripping as onAddParticipant, so updates to a share entry land on its
            // owner's key.
            String myUuid = TextUtils.isEmpty(participant.getUuid()) ? "" : participant.getUuid().replace(PRESENTATION_SUFFIX, "");
            // 共享屏幕的成员按原成员处理
            if (TextUtils.isEmpty(myUuid)) return;
            // Only known participants are replaced and announced; an update for an unknown key is
            // dropped instead of adding it.
            if (MeetinglDataManager.getInstance().getMeetingPeopleMap().containsKey(myUuid)) {
                MeetinglDataManager.getInstance().getMeetingPeopleMap().put(myUuid, participant);
                EventBus.getDefault()
                        .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onUpdateParticipant, participant));
            }
            // The float box follows participant updates only while no screen share is active, so
            // it keeps showing the shared content during a share.
            if (MeetinglDataManager.getInstance().getMeetingPeopleMap().containsKey(myUuid)
                    && !MeetingManager.getInstance().isMeShareScreen()
                    && !MeetingManager.getInstance().isOtherShareScreen()) {
                updateFloatBox(participant);
            }
        }

        @Override
        public void onRemoveParticipant(String uuid) {
            SLog.d("Teams-VideoMeeting", TAG, "onRemoveParticipant=======", true);
            SLog.d("Teams-VideoMeeting", TAG, "onRemoveParticipant=======" + uuid);
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            // The uuid is used as given, with no suffix stripping, and the stored participant is
            // posted; the map entry itself is not removed here.
            if (MeetinglDataManager.getInstance().getMeetingPeopleMap().containsKey(uuid)) {
                Participant participant = MeetinglDataManager.getInstance().getMeetingPeopleMap().get(uuid);
                EventBus.getDefault()
                        .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoveParticipant, participant));
            }
        }

        @Override
        public void onLayoutUpdate(String name, String transform, String role) {
            SLog.d("Teams-VideoMeeting", TAG, "onLayoutUpdate");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLayoutUpdate));
        }

        @Override
        public void onRoleUpdate(String role) {
            SLog.d("Teams-VideoMeeting", TAG, "onRoleUpdate===" + role, true);
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRoleUpdate, role));
        }

        @Override
        public void onLayoutUpdateParticipants(List<String> uuidList) {
            SLog.d("Teams-VideoMeeting", TAG, "onLayoutUpdateParticipants");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLayoutUpdateParticipants, uuidList));
        }

        @Override
        public void onPresentation(boolean isPresentation, String uuid) {
            SLog.d("Teams-VideoMeeting", TAG, "onPresentation=========isActive====" + isPresentation + "===uuid=====" + uuid);
            //共享状态改变时通知，带上uuid和是否正在共享
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onPresentation, isPresentation, uuid));
            // When a share ends the presenter is cleared, and if it was someone else's share the
            // other-share flag drops and the float box goes back to the local participant.
            if (!isPresentation) {
                MeetinglDataManager.getInstance().setPresentingMeetingPeople(null);
                if (!TextUtils.equals(
                        uuid, MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid())) {
                    MeetingManager.getInstance().setOtherShareScreen(false);
                    updateFloatBox(MeetinglDataManager.getInstance().getMeetingPeopleMe());
                }
            }
        }

        @Override
        public void onPresentationReload(String uuid) {
            SLog.d("Teams-VideoMeeting", TAG, "onPresentationReload");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onPresentationReload));
        }

        @Override
        public void onScreenShareState(boolean isPresentation) {
            SLog.d("Teams-VideoMeeting", TAG, "onScreenShareState");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onScreenShareState));
        }

        @Override
        public void onRecordState(boolean isRecordState) {
            SLog.d("Teams-VideoMeeting", TAG, "onRecordState");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRecordState));
        }

        @Override
        public void onLiveState(boolean isLiveState) {
            SLog.d("Teams-VideoMeeting", TAG, "onLiveState");
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLiveState));
        }

        @Override
        public void onError(ErrorCode code, String description) {
            super.onError(code, description);
            // code is dereferenced for its numeric value, so it must not be null; the same text is
            // then posted and sent to Sentry.
            SLog.e("Teams-VideoMeeting", TAG, "error=====" + code.getCode() + ";description========" + description, true);

            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onError, code, description));
            SentryReportUtil.getInstance().reportRtcMeetingError(SentryLevel.ERROR, "error=====" + code.getCode() + ";description========" + description);
        }

        @Override
        public void onConferenceUpdate(ConferenceStatus status) {
            // Conference status updates go only to the base listener; no event is posted.
            super.onConferenceUpdate(status);

        }

        @Override
        public void onChatMessage(String jsonMessage) {
            super.onChatMessage(jsonMessage);
            EventBus.getDefault()
                    .post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onChatMessage, jsonMessage));
        }
    }

    /**
     * Holds the service through a WeakReference so the scheduled task does not keep a destroyed
     * service alive; each run returns early if the service is gone or statistics are off.
     */
    static class ScanScheduledExecutor implements Runnable {
        WeakReference<MeetingService> mServiceReference;

        ScanScheduledExecutor(MeetingService service) {
            this.mServiceReference = new WeakReference<>(service);
        }

        @Override
        public void run() {
            try {
                MeetingService service = mServiceReference.get();
                if (service == null || !service.startStatistics) {
                    return;
                }
                final List<MeetingMediaStats> meetingMediaStatsList =
                        RtcStatistics.getInstance().getZJMediaStats();
                MediaStatisticsEvent mediaStatisticsEvent;
                // A non-empty stats list is posted with flag true, and a null or empty list posts
                // a bare event with flag false.
                if (meetingMediaStatsList != null && !meetingMediaStatsList.isEmpty()) {
                    mediaStatisticsEvent = new MediaStatisticsEvent(true);
                    mediaStatisticsEvent.setMeetingMediaStatsList(meetingMediaStatsList);
                } else {
                    mediaStatisticsEvent = new MediaStatisticsEvent(false);
                }
                EventBus.getDefault().post(mediaStatisticsEvent);
            } catch (Exception e) {
                SLog.e("Teams-VideoMeeting", "MeetingService", "ScheduledExecutorService e:" + e.toString(), true);
            }
        }
    }

    /**
     * Clears the shared meeting data and stops the poll, but the service itself keeps running in
     * the foreground.
     */
    public void release() {
        SLog.d("Teams-VideoMeeting", "MeetingService", "release=====", true);
        MeetinglDataManager.getInstance().release();
        endExecutorScan();
    }


    private void beginExecutorScan() {
        // Any previous scheduler is shut down first, so only one poll runs after repeated calls.
        endExecutorScan();
        executorService = Executors.newSingleThreadScheduledExecutor();
        if (executorService != null) {
            // Runs immediately, then every five seconds measured from each start time.
            executorService.scheduleAtFixedRate(
                    new ScanScheduledExecutor(this), 0, 5, TimeUnit.SECONDS);
        }
    }

    private void endExecutorScan() {
        if (executorService != null) {
            // shutdownNow interrupts a run in progress; setting the field to null makes repeated
            // calls do nothing.
            executorService.shutdownNow();
        }
        executorService = null;
    }

    class CancelNotificationServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On binding, this service and the bound CancelNotificationService both go foreground
            // with the same id and notification, then the bound service leaves the foreground.
            CancelNotificationService cancelNotificationService =
                    ((CancelNotificationService.LocalBinder) service).getService();
            startForeground(foregroundNotificationId, meetingNotification);
            cancelNotificationService.startForeground(foregroundNotificationId, meetingNotification);
            cancelNotificationService.stopForeground(foregroundNotificationId);
            // The connection unbinds itself and clears the field after one use, so it handles a
            // single connect only.
            unbindService(mConnection);
            mConnection = null;
            SLog.d("Teams-VideoMeeting", "MeetingService", "生命周期：onServiceConnected", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SLog.d("Teams-VideoMeeting", "MeetingService", "生命周期：onServiceDisconnected", true);
        }
    }


}
