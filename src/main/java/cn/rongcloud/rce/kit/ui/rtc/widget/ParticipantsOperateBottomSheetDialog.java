/*
 * Bottom sheet for acting on one meeting participant's mic and camera. The Participant arrives
 * serialized in the arguments bundle and is read in onCreate. onViewCreated derives the current
 * audio and video mute state from the meeting-level and local flags and picks icons and labels
 * from it. Taps are not acted on here. The fragment is its rows' NoDoubleClickListener and
 * forwards the tapped view to the registered OnItemClickListener, which can tell the rows apart by
 * view id. onStart opens the sheet fully expanded.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selbemex.entities.Participant;

public class ParticipantsOperateBottomSheetDialog extends BottomSheetDialogFragment implements NoDoubleClickListener {
    /**
     * Bundle key shared by the one-argument constructor and onCreate.
     */
    private static final String PARTICIPANT = "participant";
    private Participant participant;
    private OnItemClickListener onItemClickListener;
    /**
     * Set once in onViewCreated and not changed afterwards in this class, so icons and labels
     * reflect the state when the sheet opened.
     */
    private boolean isAudioMute;
    private boolean isVideoMute;
    private TextView tvCamera;
    private TextView tvMuteAudio;


    public ParticipantsOperateBottomSheetDialog() {
    }

    /**
     * Stored in the arguments so the participant survives fragment recreation; putSerializable
     * requires Participant to be Serializable.
     */
    public ParticipantsOperateBottomSheetDialog(Participant participant) {
        Bundle args = new Bundle();
        args.putSerializable(PARTICIPANT, participant);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onViewCreated reads participant without a null check, so the sheet must be created with
        // the one-argument constructor.
        participant = (Participant) getArguments().getSerializable(PARTICIPANT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new BottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_online_meeting_operate_bottom_sheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

//        静音状态
        boolean isMute_multi = TextUtils.equals(participant.getIs_muted(), "YES");
//        本地麦克风静音状态
        boolean isMute_s = participant.getLocal_audio() == 1;
//        禁用摄像头状态
        boolean isShutdownCamera_multi = TextUtils.equals(participant.getIs_vmuted(), "YES");
//        本地摄像头关闭状态
        boolean isShutdownCamera_single = participant.getLocal_camera() == 1;
        // Either source mutes: is_muted "YES" with local_audio 0 still counts as muted, as does
        // any is_muted value with local_audio 1.
        isAudioMute = isMute_multi || isMute_s;
        isVideoMute = isShutdownCamera_multi || isShutdownCamera_single;

        TextView userNameTextView = view.findViewById(R.id.tv_user_name);
        userNameTextView.setText(participant.getDisplay_name());

        RelativeLayout audioLayout = view.findViewById(R.id.rly_audio);
        ImageView audioImageView = view.findViewById(R.id.iv_mute_audio);

        // Row taps go to this fragment's onNoDoubleClick, which passes the row view (rly_audio or
        // rly_camera) on to the caller's listener.
        audioLayout.setOnClickListener(this);
        audioImageView.setImageResource(isAudioMute ? R.drawable.rce_ic_online_meeting_mic_mute :
                R.drawable.rce_ic_online_meeting_mic_open);
        tvMuteAudio = view.findViewById(R.id.tv_mute_audio);

        RelativeLayout cameraLayout = view.findViewById(R.id.rly_camera);
        ImageView cameraImageView = view.findViewById(R.id.iv_camera);
        cameraLayout.setOnClickListener(this);

        cameraImageView.setImageResource(isVideoMute ? R.drawable.rce_ic_online_meeting_camera_close :
                R.drawable.rce_ic_online_meeting_camera_open);
        tvCamera = view.findViewById(R.id.tv_camera);

        // Must run after tvMuteAudio and tvCamera are looked up, since setState writes to both.
        setState(isAudioMute, isVideoMute);
    }

    /**
     * Each label is picked from two strings by the state passed in. The parameters shadow the
     * fields of the same name, so the text follows the arguments, not the stored fields.
     */
    private void setState(boolean isAudioMute, boolean isVideoMute) {
        tvMuteAudio.setText(isAudioMute ? getString(R.string.rce_online_meeting_single_mute_cancel) : getString(R.string.rce_online_meeting_single_mute));
        tvCamera.setText(isVideoMute ? getString(R.string.rce_online_meeting_single_camera_open) : getString(R.string.rce_online_meeting_single_camera_close));
    }

    /**
     * 弹出时将底部弹窗完全展开
     */
    @Override
    public void onStart() {
        super.onStart();
//        弹出时隐藏软键盘
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The cast relies on onCreateDialog having produced a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        // With no listener registered, taps do nothing. The sheet never dismisses itself on a tap,
        // so closing it after an action is up to the listener.
        if (onItemClickListener != null) {
            onItemClickListener.onClick(v);
        }
    }

    /**
     * The listener is read at tap time, so it may be set before or after the sheet is shown.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(View view);
    }

}
