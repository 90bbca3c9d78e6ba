/*
 * Shows a bottom sheet with the details of one meeting: subject, number, join password, start time
 * and a join link. The MeetingStartInfo travels in the fragment arguments bundle. onCreate reads
 * it back, and the view code dereferences it without a null check. One button copies the join
 * details through MeetingManager. The other posts a BottomMenuDialogEvent on the default EventBus
 * so a subscriber elsewhere can handle sharing. Both buttons close the sheet, and onStart opens it
 * fully expanded with the soft keyboard hidden.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetingStartInfo;

import org.greenrobot.eventbus.EventBus;

public class OnlineMeetingInfoBottomSheetDialog extends BottomSheetDialogFragment {
    private Context context;
    private MeetingStartInfo meetingStartInfo;

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, and the
     * arguments bundle set earlier is restored along with it.
     */
    public OnlineMeetingInfoBottomSheetDialog() {
    }

    /**
     * Keeps the info in the arguments instead of a field so it survives recreation; the key must
     * match the one read in onCreate.
     */
    public OnlineMeetingInfoBottomSheetDialog(MeetingStartInfo meetingStartInfo) {
        Bundle args = new Bundle();
        args.putParcelable(CommonConstant.MeetingConst.MEETING_START_INFO, meetingStartInfo);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rest of the sheet depends on this value being present, so the sheet has to be built
        // with the one-argument constructor.
        meetingStartInfo = getArguments().getParcelable(CommonConstant.MeetingConst.MEETING_START_INFO);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The styled BottomSheetDialog needs a context; without one the default dialog is returned
        // instead.
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new BottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_online_meeting_info_bottom_sheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_copy_join_meeting_info)
                .setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // When the meeting number is null or empty, the meeting id stands in for
                        // it. For example, number "" and id "abc" put "abc" into both the link and
                        // the copied message.
                        String name = meetingStartInfo.getStaffInfo().getName();
                        String topic = meetingStartInfo.getMeetingSubject();
                        String id = meetingStartInfo.getMeetingNo();
                        String meetingId = meetingStartInfo.getMeetingId();
                        if (TextUtils.isEmpty(id)) {
                            id = meetingId;
                        }
                        // The link is built from the same id and the join password, so the copied
                        // text matches the link shown on the sheet.
                        String link = MeetingManager.getInstance().getMeetingLink(id, meetingStartInfo.getMeetingJoinPwd());
                        MeetingManager.getInstance().copyMeetingInfoMessage(name, topic, id, link);
                        OnlineMeetingInfoBottomSheetDialog.this.dismiss();
                    }
                });
        view.findViewById(R.id.btn_share_join_meeting_info_to_conversation).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // onInviteClick both posts the share event and dismisses the sheet.
                onInviteClick();
            }
        });

        TextView meetingNameTextView = view.findViewById(R.id.tv_meeting_subject);
        meetingNameTextView.setText(meetingStartInfo.getMeetingSubject());
        TextView meetingIdTextView = view.findViewById(R.id.tv_meeting_id);
        // The number is displayed as-is here, without the id fallback used for the link and the
        // copied text.
        meetingIdTextView.setText(meetingStartInfo.getMeetingNo());

        LinearLayout meetingPwdLayout = view.findViewById(R.id.lly_meeting_pwd);
        TextView meetingPwdTextView = view.findViewById(R.id.tv_meeting_pwd);
        String pwd = meetingStartInfo.getMeetingJoinPwd();
        // The password text is set even when empty. Its row is made visible only when the password
        // has content; otherwise it keeps the visibility it was inflated with.
        meetingPwdTextView.setText(pwd);
        if (!TextUtils.isEmpty(pwd)) {
            meetingPwdLayout.setVisibility(View.VISIBLE);
        }

        TextView meetingTimeTextView = view.findViewById(R.id.tv_meeting_start_time);
        meetingTimeTextView.setText(meetingStartInfo.getMeetingStartTime());
        TextView meetingLinkTextView = view.findViewById(R.id.tv_meeting_link);
        // Like the copy action, this link uses the meeting number, falling back to the meeting id
        // when the number is null or empty.
        String linkId = TextUtils.isEmpty(meetingStartInfo.getMeetingNo()) ? meetingStartInfo.getMeetingId() : meetingStartInfo.getMeetingNo();
        meetingLinkTextView.setText(MeetingManager.getInstance().getMeetingLink(linkId, meetingStartInfo.getMeetingJoinPwd()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void onInviteClick() {
        // Hands the whole meeting info to whichever EventBus subscriber handles
        // BottomMenuDialogEvent, then closes the sheet; nothing comes back to this fragment.
        MeetingEvent.BottomMenuDialogEvent event = new MeetingEvent.BottomMenuDialogEvent(meetingStartInfo);
        EventBus.getDefault().post(event);
        dismiss();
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
        // The sheet container is found by the Material library's design_bottom_sheet id. If it is
        // missing, the sheet keeps its default state instead of opening fully.
        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

}
