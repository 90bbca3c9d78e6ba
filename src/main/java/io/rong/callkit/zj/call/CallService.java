/*
 * Keeps the active video call running as a foreground service. On create it posts a call
 * notification and starts a 5-second statistics poll. On start it installs two listeners on
 * CallManager and opens the conference described by the CallStartInfo held in CallDataManager.
 * Both listeners repost SDK callbacks on the EventBus as CallEvent.sdkListenerEvent, and several
 * first write participant, stream or camera state into CallDataManager so subscribers read current
 * values. The service also subscribes to MeetingEvent float-box and destroy events, which drive
 * the floating call window and decide where a full disconnect leads; the startStatistics flag, set
 * when a local stream appears and cleared on disconnect, gates the poll.
 */
package io.rong.callkit.zj.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import cn.rongcloud.BaseService;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.Participant;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.utils.VCUtil;

import io.rong.callkit.CancelNotificationService;
import io.rong.callkit.R;
import io.rong.callkit.event.MediaStatisticsEvent;
import io.rong.callkit.zj.SdkCallListener;
import io.rong.callkit.zj.SdkCallListenerImpl;
import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.statistics.RtcStatistics;
import io.rong.callkit.zj.statistics.model.MeetingMediaStats;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.UserInfo;
import io.sentry.SentryLevel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallService extends BaseService {
    private static final String VIDEO_MEETING_TAG = "Teams-VideoMeeting";
    /**
     * Notification id used for startForeground here and also by the helper service in the bind
     * callback, so both refer to one notification.
     */
    private final int foregroundNotificationId = 2;
    private final String TAG = getClass().getSimpleName();
    /**
     * Channel id: onCreate creates the channel under this value and getNotification sets the same
     * value on the builder, so the two must stay equal.
     */
    private static final String notificationId = "rc_notification_id";
    private static final String notificationName = "CallService";
    private static final String notificationContentTitle = "通话服务";
    private static final String notificationContentText = "通话进行中";
    /**
     * Cleared to null by the connection itself once it has unbound.
     */
    private CancelNotificationServiceConnection mConnection;
    /**
     * Built once in onCreate and reused for every startForeground call, including the two in the
     * bind callback.
     */
    private Notification callNotification;
    /**
     * True while the last float-box event had show 1 or 2; onLocalStream skips its event post
     * while this is set.
     */
    private boolean isFloatBoxShow;
    /**
     * Copied from the last DestroyEvent; when true, a full disconnect opens the conversation list.
     */
    private boolean isDestroy;
    /**
     * Gate for the polling task: set by onLocalStream once a non-empty stream arrives, cleared by
     * onDisconnect, read on the executor thread.
     */
    private boolean startStatistics;
    /**
     * Last show code from a CallFloatBoxEvent: 0 hides, 1 shows, 2 refreshes.
     */
    private int show;
    // 机器人
    public static final String robotUUid1 = "00000000-0000-0000-0000-000000000000";
    /**
     * Participants, streams and views from either robot UUID are filtered out in several listener
     * callbacks below.
     */
    public static final String robotUUid2 = "00000000-0000-0000-0000-000000000001";
    /**
     * Single-thread scheduler for the statistics poll; null when polling is stopped.
     */
    private ScheduledExecutorService executorService;

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SLog.d(VIDEO_MEETING_TAG, TAG, "生命周期：onCreate");
        // Registered first so the float-box and destroy subscribers are live for the whole
        // lifetime; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Hands this instance to CallManager before onStartCommand opens any conference.
        CallManager.getInstance().setCurrentService(this);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel must exist before a notification
        // carrying its id is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            notificationId, notificationName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        callNotification = getNotification();

        // From Android 14 the typed overload is used with the phone-call service type; older
        // versions take the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    foregroundNotificationId,
                    callNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(foregroundNotificationId, callNotification);
        }
        // Starts polling now; ticks post nothing until startStatistics turns true.
        beginExecutorScan();
    }

    /**
     * Restarts polling: any previous executor is shut down first so two pollers never run at once.
     * The task runs at once (delay 0) and then every 5 seconds, e.g. at 0, 5 and 10 s.
     */
    private void beginExecutorScan() {
        endExecutorScan();
        executorService = Executors.newSingleThreadScheduledExecutor();
        if (executorService != null) {
            executorService.scheduleAtFixedRate(new ScanScheduledExecutor(this), 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * shutdownNow interrupts a running tick and drops queued ones; nulling the field lets the
     * method be called again with no executor, as release does after onCreate.
     */
    private void endExecutorScan() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
        executorService = null;
    }

    /**
     * Minimal notification with only the logo and a title from resources. The channel id is
     * attached on Android O and later, where a notification without a channel is not shown.
     */
    private Notification getNotification() {
        Notification.Builder builder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(getString(R.string.rce_team_app_call_service));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notificationId);
        }

        return builder.build();
    }

    /**
     * One-shot bind callback: on connect this service enters foreground, the bound service takes
     * the same id and notification into foreground and then leaves foreground with removal, and
     * the connection unbinds itself.
     */
    class CancelNotificationServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // we've bound to LocalService, cast the IBinder and get LocalService instance
            CancelNotificationService.LocalBinder binder =
                    (CancelNotificationService.LocalBinder) service;
            CancelNotificationService mService = binder.getService();
            // Foreground is re-asserted for this service before the helper touches the shared
            // notification id.
            CallService.this.startForeground(foregroundNotificationId, callNotification);
            // start cancel notification Service
            mService.startForeground(foregroundNotificationId, callNotification);
            // Passing true removes the notification as the helper leaves foreground.
            mService.stopForeground(true);
            // stop connection
            CallService.this.unbindService(mConnection);
            mConnection = null;

            SLog.e(VIDEO_MEETING_TAG, "CallService", "onServiceConnected ", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SLog.e(VIDEO_MEETING_TAG, "CallService", "onServiceDisconnected ", true);
        }
    }

    /**
     * Opens a conference only when an intent is present and CallManager reports no call in
     * progress, so repeated start commands during a call do not open a second one. The caller must
     * have stored CallStartInfo in CallDataManager first; meeting id, join password and media type
     * come from it. START_NOT_STICKY means the system does not recreate the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SLog.d(VIDEO_MEETING_TAG, TAG, "生命周期：onStartCommand");
        if(intent != null && !CallManager.getInstance().isInCall()) {
            // Fresh listeners are installed for each call this service opens. The inner
            // CallSELBEMEXListener holds a reference to this service.
            CallManager.getInstance().setSelbemexListener(new CallSELBEMEXListener());
            // The SDK-level listener is the sdkCallListener field, created with the service, so
            // the same object is reused across calls.
            CallManager.getInstance().setListener(sdkCallListener);
            CallStartInfo callStartInfo = CallDataManager.getInstance().getCallStartInfo();
            String meetingId = callStartInfo.getMeetingId();
            String joinPwd = callStartInfo.getJoinPwd();
            callStartInfo.getTargetId();
            // The current user's cached name is passed to openConference; with no cached user an
            // empty name is sent.
            UserInfo userInfo = UserDataCacheManager.getInstance().getCurrentUserInfo();
            CallMediaType callMediaType = callStartInfo.getCallMediaType();
            String userName = "";
            if (userInfo != null) {
                userName = userInfo.getName();
            }
            CallManager.getInstance().openConference(this, meetingId, joinPwd, userName, callMediaType);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Teardown in reverse of onCreate: stop receiving events, leave foreground and remove the
     * notification, then clear call data and stop polling.
     */
    @Override
    public void onDestroy() {
        SLog.d(VIDEO_MEETING_TAG, TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        stopForeground(true);
        release();
        super.onDestroy();
    }

    private void showFloatBox() {
        CallFloatBoxView.getInstance().showFB(this);
    }

    private void hideFloatBox() {
        CallFloatBoxView.getInstance().hideFloatBox();
    }

    /**
     * Refreshes the floating window only while it is showing: the stream URL, the camera-off state
     * and the time text the view already holds. Does nothing when hidden.
     */
    public void updateFloatBox(String streamUrl, boolean disabled) {
        if (CallFloatBoxView.getInstance().isCallFloatBoxShown()) {
            CallFloatBoxView.getInstance().updateStream(streamUrl);
            CallFloatBoxView.getInstance().disableCamera(disabled);
            CallFloatBoxView.getInstance().updateTime(CallFloatBoxView.getInstance().getCurrentTimeTextView());
        }
    }

    /**
     * Priority 100 lets this MAIN-thread subscriber run before lower-priority subscribers of the
     * same event. Show 1 stores the event's me, remote and big-view participants and its
     * CallStartInfo into CallDataManager and shows the box; show 2 stores the same and refreshes
     * the box in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 100)
    public void onFloatBoxEvent(MeetingEvent.CallFloatBoxEvent event) {
        this.show = event.getShow();
        if (show == 0) {
            hideFloatBox();
        } else if(show == 1) {
            Participant callPeopleMe = event.getParticipantMe();
            Participant callPeopleRemote = event.getParticipantRemote();
            Participant callPeopleBigView = event.getBigViewParticipant();
            CallStartInfo callStartInfo = event.getCallStartInfo();
            CallDataManager.getInstance().setCallPeopleMe(callPeopleMe);
            CallDataManager.getInstance().setCallPeopleRemote(callPeopleRemote);
            CallDataManager.getInstance().setBigViewCallPeople(callPeopleBigView);
            CallDataManager.getInstance().setCallStartInfo(callStartInfo);
            showFloatBox();
        } else if(show == 2) {
            Participant callPeopleMe = event.getParticipantMe();
            Participant callPeopleRemote = event.getParticipantRemote();
            Participant callPeopleBigView = event.getBigViewParticipant();
            CallStartInfo callStartInfo = event.getCallStartInfo();
            CallDataManager.getInstance().setCallPeopleMe(callPeopleMe);
            CallDataManager.getInstance().setCallPeopleRemote(callPeopleRemote);
            CallDataManager.getInstance().setBigViewCallPeople(callPeopleBigView);
            CallDataManager.getInstance().setCallStartInfo(callStartInfo);
            // A local_camera value of 1 means the remote camera is off.
            boolean disabled = callPeopleRemote.getLocal_camera() == 1;
            // Example: a remote local_camera of 1 gives disabled true, passed with the remote URL
            // from the event's CallStartInfo.
            updateFloatBox(callStartInfo.getRemoteStreamUrl(), disabled);
        }
        // Any other show value, including 0, clears the flag; e.g. show 3 changes nothing else but
        // leaves isFloatBoxShow false.
        isFloatBoxShow = show == 1 || show == 2;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 100)
    public void onDestroyEvent(MeetingEvent.DestroyEvent event) {
        this.isDestroy = event.isDestroy();
        CallFloatBoxView.getInstance().setDestroy(isDestroy);
    }

    /**
     * Called from onDestroy; clears CallDataManager state and stops the poller, which tolerates an
     * already stopped executor.
     */
    public void release() {
        SLog.d(VIDEO_MEETING_TAG, "CallService",
                "release=====");
        CallDataManager.getInstance().release();
        endExecutorScan();
    }

    /**
     * SDK-side listener handed to CallManager in onStartCommand. Each override calls super and
     * reposts the callback as a CallEvent.sdkListenerEvent tagged with the matching
     * SELBEMEXCallBack constant and the callback's arguments, so UI code subscribes on the
     * EventBus rather than to CallManager.
     */
    SdkCallListener sdkCallListener =
            new SdkCallListenerImpl() {

                @Override
                public void onSdkStartConnect() {
                    super.onSdkStartConnect();
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onSdkStartConnect));
                }

                @Override
                public void onSdkConnected() {
                    super.onSdkConnected();
                    SLog.d(VIDEO_MEETING_TAG, TAG, "onSdkConnected");
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onSdkConnected));
                }

                @Override
                public void onSdkSwitchCallTypeIncoming(CallMediaType mediaType) {
                    super.onSdkSwitchCallTypeIncoming(mediaType);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onSdkSwitchCallTypeIncoming, mediaType));
                }

                @Override
                public void onSdkConnectFail(String err) {
                    super.onSdkConnectFail(err);
                    // The failure text goes to Sentry before the event is posted.
                    SentryReportUtil.getInstance().reportRtcCallError(SentryLevel.ERROR, "onSdkConnectFail=====" + err);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onSdkConnectFail, err));
                }

                @Override
                public void onCallDisconnected(CallDisconnectedReason disconnectedReason, CallManager.DIRECTION localDisconnect) {
                    super.onCallDisconnected(disconnectedReason, localDisconnect);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onCallDisconnected, disconnectedReason, localDisconnect));

                }

                @Override
                public void callQualityPoor() {
                    super.callQualityPoor();
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.callQualityPoor));
                }

                @Override
                public void onPhoneStateChange(PhoneStateChange phoneStateChange) {
                    super.onPhoneStateChange(phoneStateChange);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onPhoneStateChange, phoneStateChange));
                }

                @Override
                public void onNetworkChange(int type, NetworkChange networkChange) {
                    super.onNetworkChange(type, networkChange);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onNetworkChange, type, networkChange));
                }

                @Override
                public void onHomeKeyChange(HomeKeyChange homeKeyChange) {
                    super.onHomeKeyChange(homeKeyChange);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onHomeKeyChange, homeKeyChange));
                }

                @Override
                public void onScreenChange(ScreenChange screenChange) {
                    super.onScreenChange(screenChange);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onScreenChange, screenChange));
                }

                @Override
                public void onSwitchCamera(boolean isFront) {
                    super.onSwitchCamera(isFront);
                    // The camera side is saved in CallStartInfo before posting, so subscribers
                    // that read CallDataManager see the new value.
                    CallDataManager.getInstance().getCallStartInfo().setFrontCamera(isFront);
                    EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onSwitchCamera, isFront));
                }
            };

    /**
     * Being an inner class, it reads and writes this service's flags (startStatistics, isDestroy,
     * isFloatBoxShow) and calls updateFloatBox. Most callbacks log and repost as
     * CallEvent.sdkListenerEvent; some first update CallDataManager or the float box.
     */
    class CallSELBEMEXListener extends SELBEMEXListenerImpl {

        @Override
        public void onConnected(String uuid) {
            super.onConnected(uuid);
            SLog.d(VIDEO_MEETING_TAG, TAG, "onConnected", true);
            // The local uuid is registered with RtcStatistics ahead of the event post.
            RtcStatistics.getInstance().bindMyUUID(uuid);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onConnected, uuid));
        }

        @Override
        public void onCallReconnected() {
            super.onCallReconnected();
            SLog.d(VIDEO_MEETING_TAG, TAG, "onCallReconnected");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onCallReconnected));
        }

        /**
         * Full teardown path for a disconnect. The two listed reasons return at once, leaving
         * statistics, call state and UI untouched. Otherwise polling stops, the conversation list
         * opens if the call window was destroyed, a tip is toasted, the call is hung up as a local
         * hang-up, the state is set to IDLE and the reason goes to Sentry.
         */
        @Override
        public void onDisconnect(String reason) {
            super.onDisconnect(reason);
            SLog.d(VIDEO_MEETING_TAG, TAG, "onDisconnect======" + reason, true);
            if (TextUtils.equals(reason, "Invalid TOKEN") || TextUtils.equals(reason, "same account enter meeting again")) {
                return;
            }
            startStatistics = false;
            //如果是在通话小窗，完全退出通话需要回到会话列表页面
            if (isDestroy) {
                Uri.Builder builder = Uri.parse("rong://"
                        + getPackageName()).buildUpon();
                // 添加"conversationlist"路径
                builder.appendPath("conversationlist");

                Uri uri = builder.build();

                Intent intent=new Intent();
                intent.setData(uri);
                // NEW_TASK is required because startActivity is called from a Service context
                // rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // The toast text is looked up by the raw reason string in the SDK's tips map.
            ToastUtil.showToast(VCUtil.getTipsMessageMap().get(reason));
            CallManager.getInstance().callHangUp(CallDisconnectedReason.HANGUP, CallManager.DIRECTION.SELF);
            CallManager.getInstance().setCallstate(CallManager.CallState.IDLE);
            SentryReportUtil.getInstance().reportRtcCallError(SentryLevel.ERROR, "onDisconnect=====" + reason);
        }

        @Override
        public void onCallConnected() {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onCallConnected");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onCallConnected));
        }

        @Override
        public void onLocalVideo(String uuid, SELBEMEXView video) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onLocalVideo");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLocalVideo, uuid, video));
        }

        @Override
        public void onRemoteVideo(String uuid, SELBEMEXView video) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRemoteVideo");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoteVideo, uuid, video));
        }

        /**
         * Any callback with non-empty uuid and URL turns statistics on, even a robot stream or a
         * video1 stream type. Only other streams update the local side: the URL into
         * CallStartInfo, the uuid into callPeopleMe, and both mute flags reset to "NO". The event
         * is posted only while the floating box is not showing.
         */
        @Override
        public void onLocalStream(String uuid, String streamURL, String streamType) {
            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(streamURL)) {
                startStatistics = true;
                if (!TextUtils.equals(uuid, robotUUid1)
                        && !TextUtils.equals(uuid, robotUUid2)
                        && !TextUtils.equals("video1", streamType)
                ) {
                    SLog.d(
                            VIDEO_MEETING_TAG,
                            TAG,
                            "onLocalStream=========uuid:" + uuid + "======streamURL:" + streamURL);
                    CallDataManager.getInstance().getCallStartInfo().setLocalStreamUrl(streamURL);
                    CallDataManager.getInstance().getCallPeopleMe().setUuid(uuid);
                    CallDataManager.getInstance().getCallPeopleMe().setIs_vmuted("NO");
                    CallDataManager.getInstance().getCallPeopleMe().setIs_muted("NO");
                    String targetId = CallDataManager.getInstance().getCallStartInfo().getTargetId();
                    // The display name comes from the user cache keyed by the call's target id and
                    // is left unchanged when the cache has no entry.
                    UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(targetId);
                    if (userInfo != null) {
                        CallDataManager.getInstance().getCallPeopleMe().setDisplay_name(userInfo.getName());
                    }
                    if (!isFloatBoxShow) {
                        EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLocalStream, uuid, streamURL, streamType));
                    }

                }
            }
        }

        /**
         * Drops the callback, logging each case past the first, when the uuid is empty, the view
         * is null, or the view's context is null or throws on access; only a view passing all
         * checks is posted.
         */
        @Override
        public void onAddView(String uuid, SELBEMEXView view, String streamType) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onAddView");
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            
            // 增强检查，防止crash
            if (view == null) {
                SLog.e(VIDEO_MEETING_TAG, TAG, "onAddView: view is null, uuid=" + uuid);
                return;
            }
            
            // 检查view的context是否有效
            try {
                if (view.getContext() == null) {
                    SLog.e(VIDEO_MEETING_TAG, TAG, "onAddView: view context is null, uuid=" + uuid);
                    return;
                }
            } catch (Exception e) {
                SLog.e(VIDEO_MEETING_TAG, TAG, "onAddView: error checking view context, uuid=" + uuid, e);
                return;
            }
            
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onAddView, uuid, view, streamType));
        }

        /**
         * Unlike onAddView, only an empty uuid is filtered; a null view is still posted.
         */
        @Override
        public void onRemoveView(String uuid, SELBEMEXView view) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRemoveView");
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoveView, uuid, view));
        }

        /**
         * Empty uuid or URL, robot UUIDs and the video1 stream type are ignored. The URL is saved
         * in CallStartInfo, where later updateFloatBox calls read it, and pushed straight to the
         * float box view without checking whether it is shown.
         */
        @Override
        public void onRemoteStream(String uuid, String streamURL, String streamType) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRemoteStream=========uuid:" + uuid + "======streamURL:" + streamURL);
            if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(streamURL) || TextUtils.equals(uuid, robotUUid1)
                    || TextUtils.equals(uuid, robotUUid2)
                    || TextUtils.equals("video1", streamType)
            ) {
                return;
            }
            CallDataManager.getInstance().getCallStartInfo().setRemoteStreamUrl(streamURL);
            CallFloatBoxView.getInstance().updateStream(streamURL);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoteStream, uuid, streamURL, streamType));

        }

        /**
         * Robot participants are ignored. A participant whose uuid equals the stored me uuid
         * replaces callPeopleMe; any other replaces the single remote slot, so with me A, adding B
         * and then C leaves C as the remote.
         */
        @Override
        public void onAddParticipant(Participant participant) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onAddParticipant===" + (participant != null ? participant.getUuid() : null));
            if (participant == null
                    || TextUtils.equals(participant.getUuid(), robotUUid1)
                    || TextUtils.equals(participant.getUuid(), robotUUid2)) {
                return;
            }
            String uuid = participant.getUuid();
            if (TextUtils.equals(CallDataManager.getInstance().getCallPeopleMe().getUuid(), uuid)) {
                CallDataManager.getInstance().setCallPeopleMe(participant);
            } else {
                CallDataManager.getInstance().setCallPeopleRemote(participant);
            }
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onAddParticipant, participant));
        }

        /**
         * Same me/remote split as onAddParticipant, but without the robot filter. A remote update
         * also refreshes the float box with the stored remote URL and that participant's camera
         * flag, e.g. local_camera 1 gives disabled true; updates to me leave the box alone.
         */
        @Override
        public void onUpdateParticipant(Participant participant) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onUpdateParticipant");
            if (participant == null) {
                return;
            }
            String uuid = participant.getUuid();
            if (TextUtils.equals(CallDataManager.getInstance().getCallPeopleMe().getUuid(), uuid)) {
                CallDataManager.getInstance().setCallPeopleMe(participant);
            } else {
                CallDataManager.getInstance().setCallPeopleRemote(participant);
                boolean disabled = participant.getLocal_camera() == 1;
                updateFloatBox(CallDataManager.getInstance().getCallStartInfo().getRemoteStreamUrl(), disabled);
            }
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onUpdateParticipant, participant));
        }

        /**
         * Only posts; CallDataManager is not changed here.
         */
        @Override
        public void onRemoveParticipant(String uuid) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRemoveParticipant=======" + uuid);
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRemoveParticipant, uuid));
        }

        /**
         * The three layout strings are not forwarded; subscribers get only the tag.
         */
        @Override
        public void onLayoutUpdate(String layout, String hostLayout, String guestLayout) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onLayoutUpdate");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLayoutUpdate));
        }

        @Override
        public void onRoleUpdate(String role) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRoleUpdate===" + role);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRoleUpdate, role));
        }

        @Override
        public void onLayoutUpdateParticipants(List<String> list) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onLayoutUpdateParticipants");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLayoutUpdateParticipants, list));
        }

        @Override
        public void onPresentation(boolean isActive, String uuid) {
            SLog.d(
                    VIDEO_MEETING_TAG,
                     TAG, "onPresentation=========isActive====" + isActive + "===uuid=====" + uuid);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onPresentation, isActive, uuid));
        }

        /**
         * The URL is logged nowhere and not forwarded; subscribers get only the tag.
         */
        @Override
        public void onPresentationReload(String url) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onPresentationReload");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onPresentationReload));
        }

        /**
         * isActive is not forwarded; subscribers get only the tag, as with onRecordState and
         * onLiveState below.
         */
        @Override
        public void onScreenShareState(boolean isActive) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onScreenShareState", true);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onScreenShareState));
        }

        @Override
        public void onRecordState(boolean isActive) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onRecordState");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onRecordState));
        }

        @Override
        public void onLiveState(boolean isActive) {
            SLog.d(VIDEO_MEETING_TAG, TAG, "onLiveState");
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onLiveState));
        }

        @Override
        public void onConferenceUpdate(ConferenceStatus status) {
            super.onConferenceUpdate(status);
        }

        /**
         * Logs, posts the code and description, then reports both to Sentry.
         */
        @Override
        public void onError(ErrorCode errorCode, String description) {
            super.onError(errorCode, description);
            SLog.e(VIDEO_MEETING_TAG, TAG, "error=====" + errorCode.getCode() + ";description========" + description, true);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onError, errorCode, description));
            SentryReportUtil.getInstance().reportRtcCallError(SentryLevel.ERROR, "error=====" + errorCode.getCode() + ";description========" + description);
        }

        @Override
        public void onChatMessage(String message) {
            super.onChatMessage(message);
            EventBus.getDefault().post(new CallEvent.sdkListenerEvent(SELBEMEXCallBack.onChatMessage, message));
        }
    }

    /**
     * Static and holding only a WeakReference, so the executor thread does not keep the service
     * reachable after it is destroyed; a cleared reference just skips the tick.
     */
    static class ScanScheduledExecutor implements Runnable {
        WeakReference<CallService> mServiceReference;

        ScanScheduledExecutor(CallService service) {
            mServiceReference = new WeakReference<>(service);
        }

        /**
         * Each tick posts a MediaStatisticsEvent only while statistics are on: true with the list
         * when RtcStatistics returns entries, false when it returns null or an empty list.
         * Exceptions are caught because scheduleAtFixedRate cancels later runs once a run throws,
         * which would end polling for the rest of the call.
         */
        @Override
        public void run() {
            try {
                CallService service = mServiceReference.get();
                if (service != null && service.startStatistics) {
                    List<MeetingMediaStats> statsList = RtcStatistics.getInstance().getZJMediaStats();
                    MediaStatisticsEvent event;
                    if (statsList != null && statsList.size() > 0) {
                        event = new MediaStatisticsEvent(true);
                        event.setMeetingMediaStatsList(statsList);
                    } else {
                        event = new MediaStatisticsEvent(false);
                    }
                    EventBus.getDefault().post(event);
                }
            } catch (Exception e) {
                SLog.e(VIDEO_MEETING_TAG, "CallService", "ScheduledExecutorService e:" + e.toString(), true);
            }
        }
    }

}
