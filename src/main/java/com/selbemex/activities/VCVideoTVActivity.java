/*
 * Runs a video call on a TV screen. onCreate checks the Call extra, builds the views, configures
 * the SELBEMEX client and connects, while remote keys and clicks toggle the mic, the camera, the
 * layout, the stats window and hangup. The SDK callbacks in listener keep peoples up to date,
 * which holds remote tiles keyed by uuid. sortPeopels then picks the shown subset, in server
 * order, into showPeoples, and refreshUI moves the tile views between the big frame, the medium
 * frame and the small column. Its choice depends on layout, presentation state and preferences.
 * Timers post to mHandler or runOnUiThread, so view work happens on the main thread;
 * showTipsDisconnect and the hangup dialog both end in disconnect.
 */
package com.selbemex.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selbemex.R;
import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.SELBEMEXView;
import com.selbemex.adapters.StatsAdapter;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Call;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.MediaStats;
import com.selbemex.entities.Participant;
import com.selbemex.entities.People;
import com.selbemex.entities.StatsItemBean;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV call screen driven by remote keys. It joins through SELBEMEX, arranges participant tiles in two
 * layouts and shows media stats.
 */
public class VCVideoTVActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Selects what refreshUI builds. LAYOUT1 fills the full-screen big frame with one source.
     * LAYOUT2 shows the split view: a medium frame next to a column of small tiles.
     */
    private enum LAYOUT {LAYOUT1, LAYOUT2}

    /**
     * Message codes for mHandler. Timer threads send these so that hideBar and refreshTime run on
     * the main thread, where views may be touched.
     */
    private final int HIDE_BAR = 1;
    private final int REFRESH_TIME = 2;

    private RelativeLayout rlRootView;
    private RelativeLayout rlBigLayout;
    private RelativeLayout rlMediumLayout;
    private RelativeLayout rlLoading;
    private RelativeLayout rlTopBar;
    private RelativeLayout rlToolBar;
    private LinearLayout llSplitLayout;
    private LinearLayout llSmallLayout;
    private LinearLayout llEndMeeting;
    private LinearLayout llStatus;
    private FrameLayout flBigVideo;
    private FrameLayout flMediumVideo;
    private ImageView ivCircle;
    private ImageView ivBigPicture;
    private ImageView ivMediumPicture;
    private ImageView ivMuteAudio;
    private ImageView ivMuteVideo;
    private ImageView ivSwitchLayout;
    private ImageView ivSignal;
    private ImageView ivHangup;
    private ImageView ivCloseVideo;
    private TextView tvChanel;
    private TextView tvTime;
    private TextView tvEndTime;
    /**
     * localView comes from onLocalVideo. remoteView is the single remote view from onRemoteVideo
     * and is placed only by the non-simulcast branches of refreshUI. presentationView is created
     * once in initData and reattached on the isShiTongPlatform branch.
     */
    private SELBEMEXView localView;
    private SELBEMEXView presentationView;
    private SELBEMEXView remoteView;
    /**
     * The local tile, built in onLocalVideo. It is never stored in peoples; sortPeopels appends it
     * last to showPeoples.
     */
    private People me;
    /**
     * Remote participants keyed by uuid, kept in insertion order; onAddParticipant and
     * onUpdateParticipant skip the uuid of me.
     */
    private Map<String, People> peoples;
    /**
     * Rebuilt from scratch by every sortPeopels call. It holds the tiles to show, in
     * participantsSort order, with me last.
     */
    private Map<String, People> showPeoples;
    /**
     * The same list instance is handed to StatsAdapter in initMediaStatsWindow, so getStats can
     * refill it in place and only needs to notify the adapter.
     */
    private List<StatsItemBean> itemBeanList;
    private FrameLayout.LayoutParams layoutParams;
    private LinearLayout.LayoutParams smallLayoutParams;
    private boolean isMuteAudio;
    private boolean isMuteVideo;
    private boolean isPresentation;
    private String presentationUUID;
    private boolean isShowBar;
    /**
     * time counts call seconds shown in tvTime. endTime counts down the remaining seconds of an
     * unauthorized call, starting from 1800.
     */
    private int time;
    private int endTime;
    private PopupWindow popupWindowStats;
    /**
     * Set by onAuthorizationStatus. While it is false, refreshTime shows a countdown and hangs up
     * when it reaches zero.
     */
    private boolean isAuthorized;
    private Toast toast;
    /**
     * Each release method cancels these and sets them to null, because a cancelled Timer or
     * TimerTask cannot be scheduled again; the start methods then build fresh ones.
     */
    private Timer hideBarTimer;
    private Timer durationTimer;
    private Timer disconnectTimer;
    private Timer noNetworkTimer;
    private TimerTask hideBarTimerTask;
    private TimerTask disconnectTask;
    private TimerTask noNetworkToFinishTask;
    private SELBEMEXPreferences prefs;
    private SELBEMEX selbemex;
    private StatsAdapter adapter;
    private Call call;
    /**
     * Participant order from onLayoutUpdateParticipants. While it is null, sortPeopels puts only
     * me into showPeoples.
     */
    private List<String> participantsSort;
    /**
     * Decoded once in initData and handed to the SDK each time video is toggled.
     */
    private Bitmap closeVideoBitmap;
    private VCNetworkListener networkListener;

    /**
     * Start in the split view; switchLayout flips between the two values.
     */
    private LAYOUT layout = LAYOUT.LAYOUT2;

    // 定时获取stats
    private Runnable getStats = new Runnable() {
        // Runs on the main thread through mHandler. It rebuilds the stats rows as one audio-send
        // row, one audio-receive row, then a row for every video stream in each direction, and
        // updates the signal icon.
        @Override
        public void run() {
            try {
                // Clearing the shared list first keeps rows from piling up across the 2 s
                // refreshes.
                itemBeanList.clear();

                /* 本地音频发送 */
                List<MediaStats> mediaStats = selbemex.getMediaStatistics();
                // The break keeps only the first outgoing audio stream, so at most one row is
                // added here.
                for (MediaStats stats : mediaStats) {
                    if (stats.getMediaType().equals("audio") && stats.getDirection().equals("out")) {
                        StatsItemBean bean1 = new StatsItemBean();
                        bean1.setTerminal(getString(R.string.stats_local));
                        bean1.setChanel(getString(R.string.stats_audio_send));
                        bean1.setCodec(stats.getCodec());
                        bean1.setResolution("--");
                        bean1.setFrameRate("--");
                        bean1.setBitRate(stats.getBitrate() + "");
                        bean1.setJitter(stats.getJitter() + "ms");
                        bean1.setPacketsLost(stats.getPacketsLost() + "");
                        bean1.setFractionLost(stats.getFractionLost());
                        itemBeanList.add(bean1);
                        break;
                    }
                }
                /* 远端音频接收 */
                for (MediaStats stats : mediaStats) {
                    if (stats.getMediaType().equals("audio") && stats.getDirection().equals("in")) {
                        StatsItemBean bean2 = new StatsItemBean();
                        bean2.setTerminal(getString(R.string.stats_remote));
                        bean2.setChanel(getString(R.string.stats_audio_recv));
                        bean2.setCodec(stats.getCodec());
                        bean2.setResolution("--");
                        bean2.setFrameRate("--");
                        bean2.setBitRate(stats.getBitrate() + "");
                        bean2.setJitter(stats.getJitter() + "ms");
                        bean2.setPacketsLost(stats.getPacketsLost() + "");
                        bean2.setFractionLost(stats.getFractionLost());
                        itemBeanList.add(bean2);
                        break;
                    }
                }
                /* 本地视频发送 */
                for (MediaStats stats : mediaStats) {
                    // There is no break here, so each outgoing video stream gets its own row.
                    if (stats.getMediaType().equals("video") && stats.getDirection().equals("out")) {
                        StatsItemBean bean3 = new StatsItemBean();
                        bean3.setTerminal(getString(R.string.stats_local));
                        bean3.setChanel(getString(R.string.stats_video_send));
                        bean3.setCodec(stats.getCodec());
                        bean3.setResolution(stats.getResolution());
                        bean3.setFrameRate(stats.getFrameRate() + "");
                        bean3.setBitRate(stats.getBitrate() + "");
                        bean3.setJitter(stats.getJitter() + "ms");
                        bean3.setPacketsLost(stats.getPacketsLost() + "");
                        bean3.setFractionLost(stats.getFractionLost());
                        itemBeanList.add(bean3);
                    }
                }
                /* 远端视频接收 */
                for (MediaStats stats : mediaStats) {
                    if (stats.getMediaType().equals("video") && stats.getDirection().equals("in")) {
                        StatsItemBean bean4 = new StatsItemBean();
                        // The row is named after the participant whose uuid matches the stream. If
                        // no entry in peoples matches, the terminal field stays unset.
                        for (String uId : peoples.keySet()) {
                            if (stats.getUuid().equals(uId)) {
                                bean4.setTerminal(peoples.get(uId).getName());
                            }
                        }
                        bean4.setChanel(getString(R.string.stats_video_recv));
                        bean4.setCodec(stats.getCodec());
                        bean4.setResolution(stats.getResolution());
                        bean4.setFrameRate(stats.getFrameRate() + "");
                        bean4.setBitRate(stats.getBitrate() + "");
                        bean4.setJitter(stats.getJitter() + "ms");
                        bean4.setPacketsLost(stats.getPacketsLost() + "");
                        bean4.setFractionLost(stats.getFractionLost());
                        itemBeanList.add(bean4);
                    }
                }

                // Fraction lost is summed over every stream, in both directions, to pick the
                // signal icon. For example, 0.5 + 1.2 = 1.7 falls in the (1, 2] band and gives
                // icon_signal3.
                double fractionLostSum = 0;
                for (MediaStats stats : mediaStats) {
                    fractionLostSum += stats.getFractionLost();
                }
                refreshStats(fractionLostSum);
            } catch (Exception e) {
                // An exception only skips this sample; the post below still runs, so sampling
                // continues until stopGetStats removes it.
                e.printStackTrace();
            }

            // Self-rescheduling gives one sample every 2000 ms while the stats window is in use.
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Built while the activity is constructed, so it is bound to the main looper; HIDE_BAR and
     * REFRESH_TIME are therefore handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_BAR:
                    hideBar();
                    break;
                case REFRESH_TIME:
                    refreshTime();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcvideo_tv);

        // The call extra carries every connection parameter. Each of the three checks below shows
        // a toast and finishes the screen before any view or SDK object is made.
        call = (Call) getIntent().getSerializableExtra("call");
        if (call == null) {
            Toast.makeText(getApplicationContext(), "请设置呼叫参数call不能为null", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (null == call.getNickname() || "".equals(call.getNickname())) {
            Toast.makeText(getApplicationContext(), "请设置显示名称", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (null == call.getChannel() || "".equals(call.getChannel())) {
            Toast.makeText(getApplicationContext(), "请设置呼叫地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The order matters. initView must bind tvChanel before initData sets its text, and
        // initData must create selbemex before makeCall configures it.
        initView();
        initData();
        makeCall();
        showBar();
        showLoading();
        // This creates the adapter that refreshStats notifies. Stats polling starts only on a
        // later key press or click, so adapter exists by then.
        initMediaStatsWindow();
    }

    private void initView() {
        rlRootView = findViewById(R.id.rl_vc_video_tv_root_view);
        rlBigLayout = findViewById(R.id.rl_big_layout);
        rlMediumLayout = findViewById(R.id.rl_medium_layout);
        rlLoading = findViewById(R.id.layout_loading);
        rlTopBar = findViewById(R.id.rl_top_bar);
        rlToolBar = findViewById(R.id.rl_tool_bar);
        llSplitLayout = findViewById(R.id.ll_split_layout);
        llSmallLayout = findViewById(R.id.ll_small_layout);
        llEndMeeting = findViewById(R.id.ll_end_meeting);
        flBigVideo = findViewById(R.id.fl_big_video);
        flMediumVideo = findViewById(R.id.fl_medium_video);
        ivCircle = findViewById(R.id.iv_circle);
        ivBigPicture = findViewById(R.id.iv_big_picture);
        ivMediumPicture = findViewById(R.id.iv_medium_picture);
        ivMuteAudio = findViewById(R.id.iv_mute_audio);
        ivMuteVideo = findViewById(R.id.iv_mute_video);
        ivSwitchLayout = findViewById(R.id.iv_switch_layout);
        ivHangup = findViewById(R.id.iv_hangup);
        ivSignal = findViewById(R.id.iv_signal);
        tvTime = findViewById(R.id.tv_time);
        tvChanel = findViewById(R.id.tv_room_num);
        tvEndTime = findViewById(R.id.tv_end_time);
        ivSignal.setOnClickListener(this);
        ivMuteAudio.setOnClickListener(this);
        ivMuteVideo.setOnClickListener(this);
        ivSwitchLayout.setOnClickListener(this);
        ivHangup.setOnClickListener(this);

        // Everything is sized from the screen width in 16:9 terms. For width 1920: split area
        // 1920x864, medium frame 1536x864, small column 384x864.
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) llSplitLayout.getLayoutParams();
        params1.width = width;
        params1.height = width * 9 / 20;
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) rlMediumLayout.getLayoutParams();
        params2.width = width * 16 / 20;
        params2.height = width * 9 / 20;
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) llSmallLayout.getLayoutParams();
        params3.width = width * 4 / 20;
        params3.height = width * 9 / 20;
        // A small tile is a quarter of the column height, so four tiles fill it: 1920*9/80 = 216,
        // and 4*216 = 864.
        smallLayoutParams = new LinearLayout.LayoutParams(params3.width, width * 9 / 80);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Tapping anywhere on the root toggles the top bar and tool bar.
        rlRootView.setOnClickListener(v -> {
            if (isShowBar) {
                hideBar();
            } else {
                showBar();
            }
        });
    }

    private void initData() {
        tvChanel.setText(call.getChannel());
        // The SDK object used by makeCall, the listener callbacks, the toggles and disconnect.
        selbemex = new SELBEMEX(this);
        presentationView = new SELBEMEXView(this);
        prefs = new SELBEMEXPreferences(this);
        isMuteAudio = false;
        isMuteVideo = false;
        peoples = new LinkedHashMap<>();
        showPeoples = new LinkedHashMap<>();
        itemBeanList = new ArrayList<>();

        networkListener = new VCNetworkListener(getApplicationContext());
        // Connectivity changes drive recovery. A drop starts a 40 s countdown to disconnect, and
        // any new network cancels it and reconnects the media only.
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {

            @Override
            public void onNetworkChange(int networkType) {
                // The countdown is stopped before reconnecting, so a network that comes back
                // within 40 s keeps the call open.
                stopNoNetworkTimer();

                selbemex.reconnectOnlyMediaCall();
            }

            @Override
            public void onNetworkDisconnect() {
                startNoNetworkTimer();
            }
        });
        networkListener.startListen();


        // The bitmap is decoded as ARGB_8888 and passed to updateVideoImage whenever video is
        // toggled.
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inPreferredConfig = Bitmap.Config.ARGB_8888;
        closeVideoBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.img_close_video, options1);
    }


    private void startNoNetworkTimer() {
        // A timer that was stopped is null at this point, so it is recreated on demand.
        if (noNetworkTimer == null) {
            noNetworkTimer = new Timer();
        }

        if (noNetworkToFinishTask == null) {
            noNetworkToFinishTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> disconnect());
                }
            };
        }
        // The activity is torn down 40 s after the network loss unless stopNoNetworkTimer runs
        // first.
        noNetworkTimer.schedule(noNetworkToFinishTask, 40 * 1000);
    }

    private void stopNoNetworkTimer() {
        // Cancels the pending task and the timer thread; both are set to null so the next
        // disconnect can build new ones.
        if (noNetworkToFinishTask != null) {
            noNetworkToFinishTask.cancel();
            noNetworkToFinishTask = null;
        }

        if (noNetworkTimer != null) {
            noNetworkTimer.cancel();
            noNetworkTimer = null;
        }
    }

    private void makeCall() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Call volume is set to four fifths of the stream maximum, using integer math (a maximum
        // of 15 gives 12), and audio is routed to the speaker.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max * 4 / 5, AudioManager.FLAG_PLAY_SOUND);
        audioManager.setSpeakerphoneOn(true);
        selbemex.setSELBEMEXListener(listener);
        // These SDK options are set before connect below, so they apply to this connection.
        selbemex.setCheckdup(call.getCheckDup());
        selbemex.setHideMe(call.isHideMe());
        selbemex.setClayout(call.getClayout());
        selbemex.setAccount(call.getAccount());
        selbemex.setP2p(call.isP2P());

        if (call.getMsgJson() != null) {
            try {
                JSONObject jsonObject = new JSONObject(call.getMsgJson());
                // An alias ending in ".webrtc" loses that suffix, and if a "sip" scheme remains,
                // only the part after the first colon is kept. For example, "sip:room1.webrtc"
                // becomes "sip:room1" and then "room1".
                String conference = jsonObject.optString("conference_alias");
                if (conference.contains(".webrtc")) {
                    conference = conference.substring(0, conference.lastIndexOf("."));
                    if (conference.contains("sip")) {
                        conference = conference.split(":")[1];
                    }
                }
                // optString returns an empty string for a missing key, so absent fields reach
                // selbemex as "" rather than null.
                String time = jsonObject.optString("time");
                String bsskey = jsonObject.optString("bsskey");
                String oneTimeToken = jsonObject.optString("token");
                String owner = jsonObject.optString("owner");
                // Runs before connect below, so the call joins the alias parsed from the JSON when
                // one is given. If parsing throws, the channel from the intent is kept and connect
                // still runs.
                if (!"".equals(conference)) {
                    call.setChannel(conference);
                }
                selbemex.setTime(time);
                selbemex.setBsskey(bsskey);
                selbemex.setOneTimeToken(oneTimeToken);
                selbemex.setOwner(owner);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Connect success needs no action here, because progress arrives through listener
        // callbacks. A failure shows a tip and, 2 s later, disconnects.
        selbemex.connect(call.getChannel(), call.getPassword(), call.getNickname(), new CallBack() {
            @Override
            public void success(String s) {

            }

            @Override
            public void failure(String errorMessage) {
                runOnUiThread(() -> showTipsDisconnect(getString(R.string.can_not_connect_server)));
            }
        });
    }

    private void disconnect() {
        // Stats polling and the SDK stop first. Then the bar and duration timers are cancelled and
        // all tile views are detached before the activity finishes and System.exit(0) ends the
        // process.
        stopGetStats();
        selbemex.disconnect();
        releaseBarTimer();
        releaseDurationTimer();
        flBigVideo.removeAllViews();
        flMediumVideo.removeAllViews();
        llSmallLayout.removeAllViews();
        if (networkListener != null) {
            networkListener.stopListen();
        }
        finish();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按键切换麦克风开关
        if (keyCode == 276 || keyCode == 164) {
            toggleMuteAudio();
            showToast(isMuteAudio ? getString(R.string.close_mic) : getString(R.string.open_mic));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Remote-control keys are handled on key up. Navigation keys only show the bar, so the bar
        // appears before any control is reached.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The stats popup is not focusable, so BACK arrives here. It closes stats first,
                // then hides a visible bar, and only asks to hang up when neither is open.
                if (popupWindowStats != null && popupWindowStats.isShowing()) {
                    stopGetStats();
                    popupWindowStats.dismiss();
                } else {
                    if (!isShowBar) {
                        showDisconnectDialog();
                    } else {
                        hideBar();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                showBar();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showBar();
                return true;
            // Both end-call keys open the confirmation dialog rather than hanging up at once.
            case KeyEvent.KEYCODE_ENDCALL:
            case 140:
                showDisconnectDialog();
                return true;
            // Key code 279 switches layout directly, without opening the bar.
            case 279:
                switchLayout();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // When the stats window is already showing, this case falls through to default and
                // the superclass handles MENU.
                if (popupWindowStats == null || !popupWindowStats.isShowing()) {
                    startGetStats();
                    showMediaStatsWindow();
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the tool-bar buttons, plus iv_close inside the stats popup, which
        // initMediaStatsWindow wires to this listener.
        if (v.getId() == R.id.iv_signal) {
            startGetStats();
            showMediaStatsWindow();
        } else if (v.getId() == R.id.iv_close) {
            stopGetStats();
            popupWindowStats.dismiss();
        } else if (v.getId() == R.id.iv_mute_audio) {
            toggleMuteAudio();
            // Re-showing the bar restarts its 5 s hide timer after each action.
            showBar();
        } else if (v.getId() == R.id.iv_mute_video) {
            toggleMuteVideo();
            showBar();
        } else if (v.getId() == R.id.iv_switch_layout) {
            switchLayout();
            showBar();
        } else if (v.getId() == R.id.iv_hangup) {
            showDisconnectDialog();
            // The bar is hidden behind the hangup dialog so it does not show around the popup.
            hideBar();
        }
    }

    private SELBEMEXListener listener = new SELBEMEXListenerImpl() {

        @Override
        public void onAuthorizationStatus(boolean isAuthorized) {
            VCVideoTVActivity.this.isAuthorized = isAuthorized;
            // The call clock starts only once authorization status is known, so isAuthorized is
            // set before the first refreshTime.
            startTheTime();
        }

        @Override
        public void onCameraStream(String streamURL) {
            // A stream URL for the camera gets its own view in the big frame, filling it with
            // cover scaling.
            SELBEMEXView selbemexView = new SELBEMEXView(VCVideoTVActivity.this);
            selbemexView.setZOrder(0);
            selbemexView.setObjectFit("cover");
            selbemexView.setStreamURL(streamURL);
            flBigVideo.addView(selbemexView, layoutParams);
        }

        @Override
        public void onCallConnected() {
            // onCallConnected switches to the UI thread before hiding the loading overlay. A P2P
            // call also starts the 45 s check for a missing peer.
            runOnUiThread(() -> stopLoading());
            if (call.isP2P()) {
                startDisconnectTimer();
            }
        }

        @Override
        public void onLocalVideo(String uuid, SELBEMEXView selbemexView) {
            selbemexView.setZOrder(0);
            selbemexView.setObjectFit("cover");
            // Builds the local tile. ivCloseVideo and llStatus point into this tile and are later
            // used by toggleMuteVideo and refreshUI.
            localView = selbemexView;
            View v = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
            ImageView ivLoading = v.findViewById(R.id.iv_video_loading);
            AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
            animationDrawable.start();
            FrameLayout flVideo = v.findViewById(R.id.fl_video);
            ivCloseVideo = v.findViewById(R.id.iv_close_video);
            llStatus = v.findViewById(R.id.ll_status);
            TextView tvName = v.findViewById(R.id.tv_name);
            tvName.setText(R.string.me);
            flVideo.addView(localView, layoutParams);
            // me is created here, so sortPeopels and refreshUI include the local tile only after
            // local video has arrived.
            me = new People(uuid, getString(R.string.me), null, v, false);

        }

        @Override
        public void onRemoteVideo(String uuid, SELBEMEXView selbemexView) {
            selbemexView.setObjectFit("cover");
            // The remote view replaces whatever the big frame held, such as the camera-stream
            // view.
            remoteView = selbemexView;
            flBigVideo.removeAllViews();
            flBigVideo.addView(remoteView, layoutParams);
        }

        @Override
        public void onAddView(String uuid, SELBEMEXView selbemexView, String receiveOrSend) {
            // Only "video" views are handled, and only for a uuid already in peoples. The new view
            // replaces the tile's previous video, and the layout is then rebuilt.
            if (receiveOrSend.equals("video")) {
                if (peoples.containsKey(uuid)) {
                    if (!peoples.containsKey(uuid)) {
                        peoples.put(uuid, createPeople(uuid));
                    }

                    selbemexView.setObjectFit("cover");
                    selbemexView.setZOrder(1);
                    FrameLayout flVideo = peoples.get(uuid).getPeopleView().findViewById(R.id.fl_video);
                    flVideo.removeAllViews();
                    flVideo.addView(selbemexView, layoutParams);
                    sortPeopels();
                }
            }
        }

        @Override
        public void onRemoveView(String uuid, SELBEMEXView selbemexView) {
            // The tile is detached from all three containers. removeView does nothing where the
            // tile is not a child, so the tile's container need not be known.
            if (peoples.containsKey(uuid)) {
                flBigVideo.removeView(peoples.get(uuid).getPeopleView());
                flMediumVideo.removeView(peoples.get(uuid).getPeopleView());
                llSmallLayout.removeView(peoples.get(uuid).getPeopleView());
            }
        }

        @Override
        public void onRemoteStream(String uuid, String streamURL, String receiveOrSend) {
            if (receiveOrSend.equals("video")) {
                if (peoples.containsKey(uuid)) {
                    peoples.get(uuid).setStreamURL(streamURL);
                }
            } else if (receiveOrSend.equals("presentation")) {
                presentationView.setStreamURL(streamURL);
            }
            // Only the split view is rebuilt on a new stream, and only once some remote
            // participant exists.
            if (peoples.size() > 0 && layout == LAYOUT.LAYOUT2) {
                refreshUI();
            }
        }

        @Override
        public void onAddParticipant(Participant participant) {
            // Duplicate uuids and the local user are ignored. A tile made here starts unplaced
            // until sortPeopels lists it.
            if (!peoples.containsKey(participant.getUuid()) && (me == null || !participant.getUuid().equals(me.getUuid()))) {
                peoples.put(participant.getUuid(), createPeople(participant));
            }
        }

        @Override
        public void onUpdateParticipant(Participant participant) {
            // Updates the name and mute state of a known participant; an unknown uuid, other than
            // me, gets a new tile instead.
            if (peoples.containsKey(participant.getUuid())) {
                peoples.get(participant.getUuid()).setName(participant.getOverlay_text());
                if (peoples.get(participant.getUuid()).getPeopleView() != null) {
                    ImageView ivMute = peoples.get(participant.getUuid()).getPeopleView().findViewById(R.id.iv_mute);
                    ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);
                    TextView tvName = peoples.get(participant.getUuid()).getPeopleView().findViewById(R.id.tv_name);
                    tvName.setText(participant.getOverlay_text());
                }
            } else {
                if (me == null || !participant.getUuid().equals(me.getUuid())) {
                    peoples.put(participant.getUuid(), createPeople(participant));
                }
            }

            // The local mute icon is driven by the server's view of this client, not by
            // isMuteAudio.
            if (me != null && participant.getUuid().equals(me.getUuid())) {
                me.setMute(participant.getIs_muted().equals("YES"));
                ImageView ivMute = me.getPeopleView().findViewById(R.id.iv_mute);
                ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onRemoveParticipant(String uuid) {
            if (peoples.containsKey(uuid)) {
                // The tile is detached before its entry is dropped; otherwise the view could stay
                // on screen with nothing left to reach it.
                if (peoples.get(uuid).getPeopleView() != null && peoples.get(uuid).getPeopleView().getParent() != null) {
                    flBigVideo.removeView(peoples.get(uuid).getPeopleView());
                    flMediumVideo.removeView(peoples.get(uuid).getPeopleView());
                    llSmallLayout.removeView(peoples.get(uuid).getPeopleView());
                }
                peoples.remove(uuid);
                sortPeopels();
            }
        }

        @Override
        public void onLayoutUpdateParticipants(List<String> participants) {
            // Each new server order re-sorts the tiles, which also triggers refreshUI.
            participantsSort = participants;
            sortPeopels();
        }

        @Override
        public void onPresentation(boolean enable, String uuid) {
            // Both flags feed sortPeopels, which makes every tile small while a presentation is
            // active.
            isPresentation = enable;
            presentationUUID = uuid;
            sortPeopels();
        }

        @Override
        public void onPresentationReload(String url) {
            // The slide image is loaded by OkHttpUtil. Its bitmap is set on the image views
            // through runOnUiThread.
            OkHttpUtil.loadImage(url, objects -> {
                Bitmap bitmap = (Bitmap) objects[0];
                runOnUiThread(() -> showPresentation(bitmap));
            });
        }

        @Override
        public void onDisconnect(String reason) {
            runOnUiThread(() -> showTipsDisconnect(reason));
        }

        @Override
        public void onError(ErrorCode errorCode, String reason) {
            // Only these three error codes end the call; any other code is ignored here.
            if (errorCode.equals(ErrorCode.noCameraFound)) {
                runOnUiThread(() -> showTipsDisconnect(getString(R.string.check_camera)));
            } else if (errorCode.equals(ErrorCode.joinConferenceFailed)) {
                runOnUiThread(() -> showTipsDisconnect(reason));
            } else if (errorCode.equals(ErrorCode.networkRequestTimeout)) {
                runOnUiThread(() -> showTipsDisconnect(reason + errorCode.getDescription()));
            }
        }
    };

    private void showLoading() {
        // A linear interpolator keeps the loading circle spinning at constant speed;
        // onCallConnected clears it.
        Animation animation = AnimationUtils.loadAnimation(VCVideoTVActivity.this, R.anim.anim_loading_circle_tv);
        LinearInterpolator interpolator = new LinearInterpolator();
        animation.setInterpolator(interpolator);
        rlLoading.setVisibility(View.VISIBLE);
        ivCircle.startAnimation(animation);
    }

    private void stopLoading() {
        ivCircle.clearAnimation();
        rlLoading.setVisibility(View.GONE);
    }

    private void startGetStats() {
        // The first sample appears 2 s after the window opens, and getStats then repeats every 2
        // s.
        mHandler.postDelayed(getStats, 2000);
    }

    private void stopGetStats() {
        mHandler.removeCallbacks(getStats);
    }

    private void refreshStats(double allFractionLost) {
        // The sum of fraction lost picks one of six icons. Exactly 0 gives icon1; the bands (0,1],
        // (1,2], (2,5] and (5,10] give icons 2 to 5. Anything else, including a sum above 10,
        // gives icon6.
        if (allFractionLost == 0) {
            ivSignal.setImageResource(R.mipmap.icon_signal1);
        } else if (allFractionLost > 0 && allFractionLost <= 1) {
            ivSignal.setImageResource(R.mipmap.icon_signal2);
        } else if (allFractionLost > 1 && allFractionLost <= 2) {
            ivSignal.setImageResource(R.mipmap.icon_signal3);
        } else if (allFractionLost > 2 && allFractionLost <= 5) {
            ivSignal.setImageResource(R.mipmap.icon_signal4);
        } else if (allFractionLost > 5 && allFractionLost <= 10) {
            ivSignal.setImageResource(R.mipmap.icon_signal5);
        } else {
            ivSignal.setImageResource(R.mipmap.icon_signal6);
        }
        // The adapter shares itemBeanList, so this redraws the rows that getStats just rebuilt.
        adapter.notifyDataSetChanged();
    }

    private void startTheTime() {
        time = 0;
        // Unauthorized calls get 30 minutes, which is 1800 seconds.
        endTime = 30 * 60;
        if (durationTimer == null) {
            durationTimer = new Timer();
        }
        // The first tick fires at once and then every second; each tick only posts REFRESH_TIME to
        // the main thread.
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(REFRESH_TIME);
            }
        }, 0, 1000);
    }

    private void refreshTime() {
        // time is incremented before formatting, and the later operands see the new value. At 3661
        // seconds this gives "01:01:01".
        String sTime = String.format(Locale.CHINA, "%02d:%02d:%02d", ++time / 3600, time % 3600 / 60, time % 60);
        tvTime.setText(sTime);

        if (!isAuthorized) {
            llEndMeeting.setVisibility(View.VISIBLE);
            // The countdown is decremented first. The first tick turns 1800 into 1799, shown as
            // "29:59".
            String endSTime = String.format(Locale.CHINA, "%02d:%02d", --endTime % 3600 / 60, endTime % 60);
            tvEndTime.setText(endSTime);
            // After 1800 ticks the remaining time reaches zero and the call ends through
            // disconnect.
            if (endTime == 0) {
                disconnect();
            }
        }
    }

    private void showBar() {
        isShowBar = true;
        rlTopBar.setVisibility(View.VISIBLE);
        rlToolBar.setVisibility(View.VISIBLE);

        // Any pending hide is cancelled first, so repeated key presses push the hide back to 5 s
        // after the latest one.
        releaseBarTimer();
        if (hideBarTimer == null) {
            hideBarTimer = new Timer();
        }

        if (hideBarTimerTask == null) {
            hideBarTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(HIDE_BAR);
                }
            };
        }
        if (hideBarTimer != null && hideBarTimerTask != null) {
            // The bars hide 5 s after the most recent showBar call.
            hideBarTimer.schedule(hideBarTimerTask, 5 * 1000);
        }
    }

    private void hideBar() {
        // Focus moves to the mute-audio button while it is still visible, because invisible views
        // cannot take focus.
        ivMuteAudio.requestFocus();
        isShowBar = false;
        rlTopBar.setVisibility(View.INVISIBLE);
        rlToolBar.setVisibility(View.INVISIBLE);
        releaseBarTimer();
    }

    private void releaseBarTimer() {
        if (hideBarTimer != null) {
            hideBarTimer.cancel();
            hideBarTimer = null;
        }

        if (hideBarTimerTask != null) {
            hideBarTimerTask.cancel();
            hideBarTimerTask = null;
        }
    }

    private void releaseDurationTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    private void toggleMuteAudio() {
        // The current flag is passed before it flips. When unmuted, false is passed, so audio is
        // disabled and the flag becomes true; the button's selected state marks muted.
        selbemex.setAudioEnable(isMuteAudio);
        ivMuteAudio.setSelected(!isMuteAudio);
        isMuteAudio = !isMuteAudio;
    }

    private void toggleMuteVideo() {
        // The placeholder image is handed over first, then video is enabled or disabled using the
        // old flag, the same way as audio.
        selbemex.updateVideoImage(closeVideoBitmap);
        selbemex.setVideoEnable(isMuteVideo, true);
        ivMuteVideo.setSelected(!isMuteVideo);
        isMuteVideo = !isMuteVideo;

        if (ivCloseVideo != null) {
            // The camera-off overlay exists only once onLocalVideo has built the local tile.
            ivCloseVideo.setVisibility(isMuteVideo ? View.VISIBLE : View.GONE);
        }
    }

    private void switchLayout() {
        switch (layout) {
            case LAYOUT1:
                // With simulcast on, leaving LAYOUT1 is blocked when one tile or fewer is shown
                // and no presentation is active; the split view would have nothing to split.
                if (prefs.isSimulcast()) {
                    if (showPeoples.size() <= 1 && !isPresentation) {
                        break;
                    }
                }
                layout = LAYOUT.LAYOUT2;
                refreshUI();
                break;

            case LAYOUT2:
                layout = LAYOUT.LAYOUT1;
                refreshUI();
                break;
        }
    }

    private void refreshUI() {
        // With simulcast and at most one shown tile, layout is ignored. The split view is cleared
        // and the local tile fills the big frame.
        if (showPeoples.size() <= 1 && prefs.isSimulcast()) {
            if (llStatus != null) {
                llStatus.setVisibility(View.INVISIBLE);
            }
            llSmallLayout.removeAllViews();
            flMediumVideo.removeAllViews();
            rlBigLayout.setVisibility(View.VISIBLE);
            llSplitLayout.setVisibility(View.INVISIBLE);
            ivBigPicture.setVisibility(View.GONE);
            // The local tile is added only when it has no parent, because adding a view that
            // already has a parent throws.
            if (me != null && me.getPeopleView() != null && me.getPeopleView().getParent() == null) {
                rlBigLayout.setVisibility(View.VISIBLE);
                llSplitLayout.setVisibility(View.INVISIBLE);
                flBigVideo.addView(me.getPeopleView(), layoutParams);
            }
        } else {
            if (llStatus != null) {
                llStatus.setVisibility(View.VISIBLE);
            }
            switch (layout) {
                case LAYOUT1:
                    // LAYOUT1 empties the split containers so tiles can be reparented into the big
                    // frame.
                    llSmallLayout.removeAllViews();
                    flMediumVideo.removeAllViews();
                    rlBigLayout.setVisibility(View.VISIBLE);
                    llSplitLayout.setVisibility(View.INVISIBLE);
                    if (me != null) {
                        flBigVideo.removeView(me.getPeopleView());
                    }

                    for (String key : peoples.keySet()) {
                        // Only the tile marked big by sortPeopels may stay in the big frame; all
                        // others are detached.
                        if (!peoples.get(key).isBig()) {
                            flBigVideo.removeView(peoples.get(key).getPeopleView());
                        }
                    }

                    // 判断是否是实通
                    if (prefs.isShiTongPlatform()) {
                        // 判断当前是否有演示流到来
                        ivBigPicture.setVisibility(View.GONE);
                        // On this platform, the presentation is a live stream view; on the other
                        // branches it is the slide image in ivBigPicture.
                        if (isPresentation) {
                            if (presentationView != null && presentationView.getParent() == null) {
                                flBigVideo.addView(presentationView, layoutParams);
                            }
                        } else {
                            flBigVideo.removeView(presentationView);
                            for (String key : showPeoples.keySet()) {
                                if (showPeoples.get(key).isBig()) {
                                    if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                        flBigVideo.addView(showPeoples.get(key).getPeopleView(), layoutParams);
                                    }
                                }
                            }
                        }
                    } else {
                        // 判断是否开启Simulcast
                        if (prefs.isSimulcast()) {
                            if (isPresentation) {
                                ivBigPicture.setVisibility(View.VISIBLE);
                            } else {
                                ivBigPicture.setVisibility(View.GONE);
                                for (String key : showPeoples.keySet()) {
                                    if (showPeoples.get(key).isBig()) {
                                        if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                            flBigVideo.addView(showPeoples.get(key).getPeopleView(), layoutParams);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (isPresentation) {
                                ivBigPicture.setVisibility(View.VISIBLE);
                            } else {
                                ivBigPicture.setVisibility(View.GONE);
                                // Without simulcast, the single remote view fills the big frame
                                // instead of per-participant tiles.
                                if (remoteView != null && remoteView.getParent() == null) {
                                    flBigVideo.addView(remoteView, layoutParams);
                                }
                            }
                        }
                    }
                    break;
                case LAYOUT2:
                    // LAYOUT2 empties the big frame first, so each tile is free to join the medium
                    // frame or the small column.
                    flBigVideo.removeAllViews();
                    rlBigLayout.setVisibility(View.INVISIBLE);
                    llSplitLayout.setVisibility(View.VISIBLE);
                    if (me != null) {
                        flMediumVideo.removeView(me.getPeopleView());
                    }

                    // 判断是否是实通
                    if (prefs.isShiTongPlatform()) {
                        // 判断当前是否有演示流到来
                        ivMediumPicture.setVisibility(View.GONE);
                        // Tiles are detached from the container they must not occupy: a big tile
                        // from the small column, a small one from the medium frame. A role change
                        // then does not leave a tile parented in the wrong place.
                        for (String key : peoples.keySet()) {
                            if (showPeoples.containsKey(key)) {
                                if (showPeoples.get(key).isBig()) {
                                    llSmallLayout.removeView(showPeoples.get(key).getPeopleView());
                                } else {
                                    flMediumVideo.removeView(showPeoples.get(key).getPeopleView());
                                }
                            }
                        }
                        if (isPresentation) {
                            if (presentationView != null && presentationView.getParent() == null) {
                                flMediumVideo.addView(presentationView, layoutParams);
                            }

                            for (String key : showPeoples.keySet()) {
                                if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                    // The local tile always goes to index 0. Others go to index 1
                                    // once the column has a child, so each later one lands just
                                    // after the first. For a, b, me the column ends as me, a, b.
                                    if (key != null && key.equals(me.getUuid())) {
                                        llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                    } else {
                                        if (llSmallLayout.getChildAt(0) != null) {
                                            llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 1, smallLayoutParams);
                                        } else {
                                            llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                        }
                                    }
                                }
                            }
                        } else {
                            flMediumVideo.removeView(presentationView);

                            for (String key : showPeoples.keySet()) {
                                if (showPeoples.get(key).isBig()) {
                                    if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                        flMediumVideo.addView(showPeoples.get(key).getPeopleView(), layoutParams);
                                    }
                                } else {
                                    if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                        if (key != null && key.equals(me.getUuid())) {
                                            llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                        } else {
                                            if (llSmallLayout.getChildAt(0) != null) {
                                                llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 1, smallLayoutParams);
                                            } else {
                                                llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // 判断是否开启Simulcast
                        if (prefs.isSimulcast()) {
                            for (String key : peoples.keySet()) {
                                if (showPeoples.containsKey(key)) {
                                    if (showPeoples.get(key).isBig()) {
                                        llSmallLayout.removeView(showPeoples.get(key).getPeopleView());
                                    } else {
                                        flMediumVideo.removeView(showPeoples.get(key).getPeopleView());
                                    }
                                }
                            }

                            // During a presentation the medium frame is emptied for the slide
                            // image, and every tile goes to the small column.
                            if (isPresentation) {
                                ivMediumPicture.setVisibility(View.VISIBLE);
                                flMediumVideo.removeAllViews();
                                for (String key : showPeoples.keySet()) {
                                    if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                        if (key != null && key.equals(me.getUuid())) {
                                            llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                        } else {
                                            if (llSmallLayout.getChildAt(0) != null) {
                                                llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 1, smallLayoutParams);
                                            } else {
                                                llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                            }
                                        }
                                    }
                                }
                            } else {
                                ivMediumPicture.setVisibility(View.GONE);
                                for (String key : showPeoples.keySet()) {
                                    if (showPeoples.get(key).isBig()) {
                                        if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                            flMediumVideo.addView(showPeoples.get(key).getPeopleView(), layoutParams);
                                        }
                                    } else {
                                        if (showPeoples.get(key).getPeopleView() != null && showPeoples.get(key).getPeopleView().getParent() == null) {
                                            if (key != null && key.equals(me.getUuid())) {
                                                llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                            } else {
                                                if (llSmallLayout.getChildAt(0) != null) {
                                                    llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 1, smallLayoutParams);
                                                } else {
                                                    llSmallLayout.addView(showPeoples.get(key).getPeopleView(), 0, smallLayoutParams);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without simulcast only remoteView and the local tile are placed: the
                            // remote view yields the medium frame to the slide during a
                            // presentation.
                            if (isPresentation) {
                                ivMediumPicture.setVisibility(View.VISIBLE);
                                flMediumVideo.removeAllViews();
                                if (remoteView != null && remoteView.getParent() == null) {
                                    if (llSmallLayout.getChildAt(0) != null) {
                                        llSmallLayout.addView(remoteView, 1, smallLayoutParams);
                                    } else {
                                        llSmallLayout.addView(remoteView, 0, smallLayoutParams);
                                    }
                                }
                            } else {
                                ivMediumPicture.setVisibility(View.GONE);
                                llSmallLayout.removeView(remoteView);
                                if (remoteView != null && remoteView.getParent() == null) {
                                    flMediumVideo.addView(remoteView, layoutParams);
                                }
                            }

                            if (me != null && me.getPeopleView() != null && me.getPeopleView().getParent() == null) {
                                // The local tile is appended at the end of the small column in
                                // this branch.
                                llSmallLayout.addView(me.getPeopleView(), smallLayoutParams);
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void sortPeopels() {
        // showPeoples is rebuilt from participantsSort order, keeping only uuids present in
        // peoples. The big flag is set on each tile, and refreshUI is called at the end.
        showPeoples.clear();
        // 判断是否是实通
        if (prefs.isShiTongPlatform()) {
            if (isPresentation) {
                // 存在演示流时的分屏
                if (participantsSort != null && peoples.size() > 0) {
                    // During a presentation every listed participant is shown, all small.
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String key : peoples.keySet()) {
                            if (key.equals(participantsSort.get(i))) {
                                peoples.get(key).setBig(false);
                                showPeoples.put(key, peoples.get(key));
                            }
                        }
                    }
                }
            } else {
                // 不存在演示流时的分屏
                if (participantsSort != null && peoples.size() > 0) {
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String key : peoples.keySet()) {
                            if (key.equals(participantsSort.get(i))) {
                                // Only the participant at index 0 of the server order becomes big.
                                // If that uuid is missing from peoples, no remote tile is big.
                                if (i == 0) {
                                    peoples.get(key).setBig(true);
                                } else {
                                    peoples.get(key).setBig(false);
                                }
                                showPeoples.put(key, peoples.get(key));
                            }
                        }
                    }
                }
            }
        } else {
            if (isPresentation) {
                // 存在演示流时的分屏，最多显示前三位
                if (participantsSort != null && peoples.size() > 0) {
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String key : peoples.keySet()) {
                            if (key.equals(participantsSort.get(i))) {
                                // Here only indexes 0 to 2 of the server order are shown; a
                                // participant at index 3 or later is left out of showPeoples.
                                if (i < 3) {
                                    peoples.get(key).setBig(false);
                                    showPeoples.put(key, peoples.get(key));
                                }
                            }
                        }
                    }
                }
            } else {
                // 不存在演示流时的分屏
                if (participantsSort != null && peoples.size() > 0) {
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String key : peoples.keySet()) {
                            if (key.equals(participantsSort.get(i))) {
                                if (i == 0) {
                                    peoples.get(key).setBig(true);
                                } else {
                                    peoples.get(key).setBig(false);
                                }
                                showPeoples.put(key, peoples.get(key));
                            }
                        }
                    }
                }
            }
        }
        if (me != null) {
            if (peoples.size() == 0) {
                // The local tile is big only when there are no remote participants, so a solo call
                // shows self full size.
                me.setBig(true);
            } else {
                me.setBig(false);
            }
            showPeoples.put(me.getUuid(), me);
        }
        // Every change to order or presentation goes through here, so the views always follow the
        // new showPeoples.
        refreshUI();
    }

    private void showPresentation(Bitmap bitmap) {
        // Both image views get the slide, so it stays current whichever layout is active.
        ivBigPicture.setImageBitmap(bitmap);
        ivMediumPicture.setImageBitmap(bitmap);
    }

    private void initMediaStatsWindow() {
        View popupStatsView = getLayoutInflater().inflate(R.layout.popup_stats_tv, null);
        // Not focusable, so key events stay with the activity and onKeyUp can close the popup on
        // BACK.
        popupWindowStats = new PopupWindow(popupStatsView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        popupWindowStats.setOutsideTouchable(false);

        ImageView ivClose = popupStatsView.findViewById(R.id.iv_close);
        ListView lvStats = popupStatsView.findViewById(R.id.lv_stats);
        ivClose.setOnClickListener(this);
        // The last argument is passed to StatsAdapter as true. The list is shared with getStats.
        adapter = new StatsAdapter(this, itemBeanList, true);
        lvStats.setAdapter(adapter);
    }

    private void showMediaStatsWindow() {
        popupWindowStats.showAtLocation(rlRootView, Gravity.CENTER, 0, 0);
    }

    private void showTipsDisconnect(String tips) {
        Map<String, String> tipsMessageMap = VCUtil.getTipsMessageMap();
        // Any text containing "new_session" becomes a fixed busy message. Otherwise a known key is
        // replaced by its entry from the tips map, and unknown text is shown as is.
        if (tips.contains("new_session")) {
            tips = "系统忙（连接超时），请稍后再拨";
        } else if (tipsMessageMap.containsKey(tips)) {
            tips = tipsMessageMap.get(tips);
        }
        showToast(tips);
        // The call is torn down 2 s later, leaving time for the toast to be read.
        new Handler().postDelayed(() -> disconnect(), 2000);
    }

    private void showToast(String tips) {
        View toastView = getLayoutInflater().inflate(R.layout.layout_toast_tv, null);
        TextView tvToastMessage = toastView.findViewById(R.id.tv_toast_message);
        tvToastMessage.setText(tips);
        // The previous toast is cancelled, so a new message replaces it instead of queuing behind
        // it.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    private void showDisconnectDialog() {
        View popupStatsView = getLayoutInflater().inflate(R.layout.popup_tips, null);
        // A focusable dialog of fixed size (822x450 px) takes remote key input away from the
        // activity while it is open.
        PopupWindow popupWindow = new PopupWindow(popupStatsView, 822, 450, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(rlRootView, Gravity.CENTER, 0, 0);

        TextView tvCancel = popupStatsView.findViewById(R.id.tv_cancel);
        TextView tvSure = popupStatsView.findViewById(R.id.tv_sure);
        // Cancel holds focus at first, so pressing center right away closes the dialog instead of
        // hanging up.
        tvCancel.requestFocus();
        tvCancel.setOnClickListener(v -> popupWindow.dismiss());
        tvSure.setOnClickListener(v -> {
            popupWindow.dismiss();
            disconnect();
        });
    }

    private void startDisconnectTimer() {
        // Started only for P2P calls from onCallConnected.
        if (disconnectTimer == null) {
            disconnectTimer = new Timer();
        }

        if (disconnectTask == null) {
            disconnectTask = new TimerTask() {
                @Override
                public void run() {
                    // After 45 s, the call ends with a timeout tip if no remote participant has
                    // joined. The timer then stops itself either way.
                    if (peoples.size() == 0) {
                        runOnUiThread(() -> showTipsDisconnect(getString(R.string.disconnect_timeout)));
                    }
                    stopDisconnectTimer();
                }
            };
        }
        disconnectTimer.schedule(disconnectTask, 45 * 1000);
    }

    private void stopDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (disconnectTask != null) {
            disconnectTask.cancel();
            disconnectTask = null;
        }
    }

    /**
     * Builds a remote tile from participant data. It starts not big, so it stays off screen until
     * sortPeopels places it.
     */
    private People createPeople(Participant participant) {
        View v = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
        ImageView ivLoading = v.findViewById(R.id.iv_video_loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
        animationDrawable.start();
        LinearLayout llStatus = v.findViewById(R.id.ll_status);
        ImageView ivMute = v.findViewById(R.id.iv_mute);
        TextView tvName = v.findViewById(R.id.tv_name);
        // P2P calls hide the name and mute strip; otherwise it shows the server mute state and the
        // formatted overlay name.
        if (call.isP2P()) {
            llStatus.setVisibility(View.INVISIBLE);
        } else {
            ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);
            tvName.setText(VCUtil.formatName(participant.getOverlay_text()));
        }
        People people = new People(participant.getUuid(), participant.getOverlay_text(), null, v, false);
        people.setMute(participant.getIs_muted().equals("YES"));
        return people;
    }

    /**
     * Builds a tile known only by uuid, with a blank name and unmuted state, for later updates to
     * fill in.
     */
    private People createPeople(String uuid) {
        View v = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
        ImageView ivLoading = v.findViewById(R.id.iv_video_loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
        animationDrawable.start();
        LinearLayout llStatus = v.findViewById(R.id.ll_status);
        TextView tvName = v.findViewById(R.id.tv_name);
        if (call.isP2P()) {
            llStatus.setVisibility(View.INVISIBLE);
        } else {
            tvName.setText("");
        }
        People people = new People(uuid, "", null, v, false);
        people.setMute(false);

        return people;
    }

}
