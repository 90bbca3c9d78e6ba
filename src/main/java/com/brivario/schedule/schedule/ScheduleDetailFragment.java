/*
 * Shows one schedule or meeting taken from a MeetingOrderInfo in the arguments, and offers the
 * actions that fit its state. refresh derives every text and every button's visibility from that
 * shared info object: its kind (sourceType, meetingType), status, sponsor account and
 * attendStatus, plus relevantFlag. Clicks send requests through the MeetingTask singleton, and the
 * answers come back as EventBus events handled on the main thread. Each successful answer changes
 * info in place, calls refresh so the buttons follow the new state, and posts
 * MeetingEvent.UpdateUI.
 */
package com.brivario.schedule.schedule;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.schedule.CheckInvitePeopleActivity;
import com.brivario.schedule.MeetingEvent;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingInviteInfo;
import com.brivario.schedule.adapter.model.MeetingNoteInfo;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.adapter.model.ReminderInfo;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.utils.MeetingOrderInfoUtils;
import com.brivario.schedule.utils.ScheduleConst;
import com.brivario.schedule.utils.TimeUtil;

import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The body of the schedule / meeting detail page: time, organiser, room, invitees, reminders,
 * description, the video meeting's number and password, and what the user may do with it: edit or
 * delete it (the organiser), accept or refuse the invitation (an invitee who has not answered),
 * extend or end a running meeting (the organiser), join the video meeting, open the meeting notes.
 * Closing, editing and deleting are left to the hosting page (ScheduleOperateListener).
 */
public class ScheduleDetailFragment extends Fragment implements NoDoubleClickListener {

    /**
     * What the hosting page does for the detail.
     */
    public interface ScheduleOperateListener {
        /**
         * Called by the close button and after a successful delete. The fragment never removes
         * itself.
         */
        void closePage();

        /**
         * Called when the delete button is tapped. The fragment only listens for
         * MeetingOrderCancel and ScheduleOrderCancel to report the outcome.
         */
        void deleteSchedule();

        /**
         * Called when the edit button is tapped. The fragment opens no editor itself.
         */
        void editSchedule();
    }

    /**
     * The lengths (minutes) a running meeting can be extended by, as far as the room is free.
     */
    private static final int[] EXTEND_MINUTES = {15, 30, 60};

    /**
     * The entry on show. It is read from the arguments and changed in place by the result
     * handlers, so refresh must follow each change.
     */
    private MeetingOrderInfo info;
    /**
     * False hides edit, delete, accept and refuse. Extend and end do not depend on it.
     */
    private boolean relevantFlag;
    /**
     * May stay null, and the close, edit and delete clicks then do nothing.
     */
    private ScheduleOperateListener scheduleOperateListener;
    /**
     * Null until onCreateView. refresh, text and show all go through it.
     */
    private View rootView;

    /**
     * Both values go into the arguments bundle, with info travelling as a Serializable, so they
     * survive the fragment being recreated.
     */
    public static ScheduleDetailFragment newInstance(MeetingOrderInfo info, boolean relevantFlag) {
        ScheduleDetailFragment fragment = new ScheduleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ScheduleConst.INTENT_MEETING_ORDER_INFO, info);
        args.putBoolean(ScheduleConst.INTENT_MEETING_ORDER_RELEVANT_FLAG, relevantFlag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept in the arguments, so the host must set it again after recreation.
     */
    public void setScheduleOperateListener(ScheduleOperateListener listener) {
        this.scheduleOperateListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, info stays null and refresh draws nothing.
        Bundle args = getArguments();
        if (args != null) {
            info = (MeetingOrderInfo) args.getSerializable(ScheduleConst.INTENT_MEETING_ORDER_INFO);
            // Defaults to true when the flag is missing, so the user's actions stay available.
            relevantFlag = args.getBoolean(ScheduleConst.INTENT_MEETING_ORDER_RELEVANT_FLAG, true);
        }
        // Registered here and unregistered in onDestroy, so results can arrive while no view
        // exists; refresh checks rootView for that case.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rce_fragment_schedule_detail, container, false);
        // Every id here must exist in the layout, or setOnClickListener on a null view throws.
        // Clicks arrive in onNoDoubleClick.
        int[] clickable = {R.id.schedule_detail_close, R.id.schedule_detail_edit, R.id.schedule_detail_delete,
                R.id.schedule_detail_invitee_layout, R.id.schedule_detail_join, R.id.schedule_detail_note,
                R.id.schedule_detail_accept, R.id.schedule_detail_refuse, R.id.schedule_detail_extend,
                R.id.schedule_detail_end};
        for (int id : clickable) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Fills the view once; later refreshes come from the event handlers.
        refresh();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // region state

    private boolean isSchedule() {
        // Every state helper below reads info directly, so call them only when info is not null.
        return info.getSourceType() == MeetingEnum.SOURCE_TYPE_SCHEDULE.code;
    }

    /**
     * A schedule never counts as online, whatever its meetingType says.
     */
    private boolean isOnlineMeeting() {
        return !isSchedule() && info.getMeetingType() == MeetingEnum.MEETING_TYPE_ONLINE.code;
    }

    /**
     * Compares the sponsor's account with the signed-in domain account cached in CacheManager.
     */
    private boolean isMine() {
        return TextUtils.equals(info.getSponsorAccount(), CacheManager.getInstance().getCacheGetWayDomainAccount());
    }

    /**
     * An over status hides edit, delete, accept, refuse and join.
     */
    private boolean isOver() {
        return info.getStatus() == MeetingEnum.MEETING_STATUS_OVER.code;
    }

    /**
     * Running is the only status that offers extend and end.
     */
    private boolean isRunning() {
        return info.getStatus() == MeetingEnum.MEETING_STATUS_ING.code;
    }

    // endregion

    private void refresh() {
        // Event handlers may call this before the view exists or when there is no entry; nothing
        // is drawn then.
        if (rootView == null || info == null) {
            return;
        }
        text(R.id.schedule_detail_title, info.getTitle());
        text(R.id.schedule_detail_time, timeText());
        // nonNull keeps a missing sponsor name from being formatted as the text null.
        text(R.id.schedule_detail_sponsor, getString(R.string.rce_schedule_detail_sponsor, nonNull(info.getSponsorName())));

        // The room is shown only for an offline meeting that names one. For example, room A, area
        // North and floor 3F give "A North 3F", and an empty area or floor is skipped along with
        // its space.
        boolean hasRoom = !isSchedule() && !isOnlineMeeting() && !TextUtils.isEmpty(info.getRoomName());
        show(R.id.schedule_detail_room_layout, hasRoom);
        if (hasRoom) {
            StringBuilder room = new StringBuilder(info.getRoomName());
            if (!TextUtils.isEmpty(info.getRoomAreaName())) {
                room.append(" ").append(info.getRoomAreaName());
            }
            if (!TextUtils.isEmpty(info.getRoomFloorName())) {
                room.append(" ").append(info.getRoomFloorName());
            }
            text(R.id.schedule_detail_room, room.toString());
        }

        List<MeetingInviteInfo> invitee = info.getInvitee();
        // A null list counts as zero invitees.
        int inviteeCount = invitee == null ? 0 : invitee.size();
        text(R.id.schedule_detail_invitee, getString(R.string.rce_schedule_detail_invitee_count, inviteeCount));

        List<ReminderInfo> reminders = info.getRemindList();
        // A null or empty list hides the whole reminder row.
        show(R.id.schedule_detail_remind_layout, reminders != null && !reminders.isEmpty());
        if (reminders != null && !reminders.isEmpty()) {
            StringBuilder remind = new StringBuilder();
            for (ReminderInfo reminder : reminders) {
                // The separator goes before every label except the first, so labels X, Y and Z
                // give X、Y、Z.
                if (remind.length() > 0) {
                    remind.append("、");
                }
                remind.append(reminder.getLabel());
            }
            text(R.id.schedule_detail_remind, remind.toString());
        }

        // The intro wins; the remark is used only when the intro is null or empty.
        String description = !TextUtils.isEmpty(info.getIntro()) ? info.getIntro() : info.getRemark();
        show(R.id.schedule_detail_intro, !TextUtils.isEmpty(description));
        text(R.id.schedule_detail_intro, description);

        boolean video = isOnlineMeeting();
        show(R.id.schedule_detail_video_layout, video);
        if (video) {
            text(R.id.schedule_detail_meeting_no, info.getVideoMeetingNo());
            text(R.id.schedule_detail_meeting_pwd, info.getVideoMeetingJoinPwd());
            // The join button's visibility is set only for online meetings, and it hides once the
            // meeting is over.
            show(R.id.schedule_detail_join, !isOver());
        }
        // Only offline meetings show the check code, and only when one is present.
        boolean offlineMeeting = !isSchedule() && !isOnlineMeeting();
        show(R.id.schedule_detail_check_code, offlineMeeting && !TextUtils.isEmpty(info.getCheckCode()));
        if (offlineMeeting && !TextUtils.isEmpty(info.getCheckCode())) {
            text(R.id.schedule_detail_check_code, getString(R.string.rce_schedule_detail_check_code, info.getCheckCode()));
        }
        // Visibility depends only on noteCreateFlag being 1.
        show(R.id.schedule_detail_note, info.getNoteCreateFlag() == 1);

        // Editing and deleting need a relevant entry, the user as sponsor, and a status other than
        // over.
        boolean canChange = relevantFlag && isMine() && !isOver();
        show(R.id.schedule_detail_edit, canChange);
        show(R.id.schedule_detail_delete, canChange);
        // Accept and refuse show only to a relevant non-sponsor who has not answered. Once an
        // answer handler sets attendStatus, refresh hides both.
        boolean canAnswer = relevantFlag && !isMine() && !isOver()
                && info.getAttendStatus() == MeetingEnum.MEETING_INVITE_STATE_NONE.code;
        show(R.id.schedule_detail_accept, canAnswer);
        show(R.id.schedule_detail_refuse, canAnswer);
        // Extend is limited to running offline meetings of the sponsor; end applies to running
        // meetings of either type.
        show(R.id.schedule_detail_extend, !isSchedule() && !isOnlineMeeting() && isMine() && isRunning());
        show(R.id.schedule_detail_end, !isSchedule() && isMine() && isRunning());
    }

    /**
     * "2024-05-06 星期一 09:00 - 10:00", with the end date when it is another day.
     */
    private String timeText() {
        // When the days differ, the text is the start date, its weekday and the start time, then "
        // - ", then the end date, its weekday and the end time. On the same day, only the end time
        // follows the dash.
        StringBuilder time = new StringBuilder();
        time.append(nonNull(info.getStartOrderDateStr())).append(" ").append(nonNull(info.getStartOrderWeek()))
                .append(" ").append(nonNull(info.getStartOrderTimeStr())).append(" - ");
        // TextUtils.equals treats two nulls as equal, so two missing dates add no end-date part.
        if (!TextUtils.equals(info.getStartOrderDateStr(), info.getEndOrderDateStr())) {
            time.append(nonNull(info.getEndOrderDateStr())).append(" ").append(nonNull(info.getEndOrderWeek())).append(" ");
        }
        time.append(nonNull(info.getEndOrderTimeStr()));
        return time.toString();
    }

    /**
     * StringBuilder.append(null) writes the word null, so every nullable text passes through here
     * first.
     */
    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * Assumes the id names a TextView.
     */
    private void text(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    /**
     * Uses GONE, not INVISIBLE, so hidden rows take no space.
     */
    private void show(int id, boolean visible) {
        rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // region actions

    @Override
    public void onNoDoubleClick(View v) {
        // Each branch matches one id in the clickable array of onCreateView.
        int id = v.getId();
        if (id == R.id.schedule_detail_close) {
            if (scheduleOperateListener != null) {
                scheduleOperateListener.closePage();
            }
        } else if (id == R.id.schedule_detail_edit) {
            if (scheduleOperateListener != null) {
                scheduleOperateListener.editSchedule();
            }
        } else if (id == R.id.schedule_detail_delete) {
            if (scheduleOperateListener != null) {
                scheduleOperateListener.deleteSchedule();
            }
        } else if (id == R.id.schedule_detail_invitee_layout) {
            // The activity gets a fresh copy of the list, or an empty list when there are no
            // invitees, and is told whether the entry is a schedule.
            List<MeetingInviteInfo> invitee = info.getInvitee();
            CheckInvitePeopleActivity.startInvitePeopleActivity(this,
                    invitee == null ? new ArrayList<>() : new ArrayList<>(invitee), isSchedule());
        } else if (id == R.id.schedule_detail_join) {
            // This button is visible only when refresh found an online meeting that is not over.
            MeetingOrderInfoUtils.joinVideoMeeting(requireActivity(), info.getVideoMeetingNo(), info.getVideoMeetingJoinPwd());
        } else if (id == R.id.schedule_detail_note) {
            // A schedule sends its scheduleId with the schedule source code as the note type; a
            // meeting sends its meetingId with its meetingType. The link comes back as
            // MeetingNoteEvent.
            int noteId = isSchedule() ? info.getScheduleId() : info.getMeetingId();
            int noteType = isSchedule() ? MeetingEnum.SOURCE_TYPE_SCHEDULE.code : info.getMeetingType();
            MeetingTask.getInstance().requestMeetingNoteLink(noteId, noteType);
        } else if (id == R.id.schedule_detail_accept) {
            answer(true);
        } else if (id == R.id.schedule_detail_refuse) {
            answer(false);
        } else if (id == R.id.schedule_detail_extend) {
            // Asks how long the room stays free. The answer arrives as
            // MeetingAvalibleOverTimeEvent and leads to chooseExtension.
            MeetingTask.getInstance().requestMeetingAvalibleOverTime(info.getMeetingId());
        } else if (id == R.id.schedule_detail_end) {
            confirmEnd();
        }
    }

    /**
     * Accepts or refuses the invitation, through the endpoint of the entry's kind.
     */
    private void answer(boolean accept) {
        // Schedules use scheduleId, online meetings the video meeting id, and offline meetings
        // meetingId. The results arrive as MeetingOrderAccept or MeetingOrderRefuse.
        MeetingTask task = MeetingTask.getInstance();
        if (isSchedule()) {
            if (accept) {
                task.requestScheduleAccept(info.getScheduleId());
            } else {
                task.requestScheduleRefuse(info.getScheduleId());
            }
        } else if (isOnlineMeeting()) {
            if (accept) {
                task.requestOnlineMeetingAccept(info.getVideoMeetingId());
            } else {
                task.requestOnlineMeetingRefuse(info.getVideoMeetingId());
            }
        } else {
            if (accept) {
                task.requestMeetingAccept(info.getMeetingId());
            } else {
                task.requestMeetingRefuse(info.getMeetingId(), "");
            }
        }
    }

    private void confirmEnd() {
        // Nothing is sent until the positive button is pressed; the negative button leaves the
        // meeting running.
        PromptDialog dialog = PromptDialog.newInstance(requireContext(), getString(R.string.rce_schedule_detail_end_confirm));
        dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // The online end request names the video room id, and the offline one names the
                // meetingId. Either result reaches onMeetingOver.
                if (isOnlineMeeting()) {
                    MeetingTask.getInstance().requestOnLineMeetingOver(onlineMeetingRoomId());
                } else {
                    MeetingTask.getInstance().requestOffLineMeetingOver(info.getMeetingId());
                }
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });
        dialog.show();
    }

    /**
     * The video meeting's room id (mrId), which the end request names; the meeting's own id when
     * the room id is not a number.
     */
    private int onlineMeetingRoomId() {
        try {
            // For example, "12345" gives 12345. A non-numeric or null id throws
            // NumberFormatException and falls back to meetingId.
            return Integer.parseInt(info.getVideoMeetingId());
        } catch (NumberFormatException e) {
            return info.getMeetingId();
        }
    }

    /**
     * Offers the extensions that fit in the time the room is still free.
     */
    private void chooseExtension(long availableMills) {
        // availableMills is in milliseconds. For example, 40 minutes (2,400,000 ms) allows 15 and
        // 30 but not 60.
        List<Integer> options = new ArrayList<>();
        for (int minutes : EXTEND_MINUTES) {
            // The 1000L turns the product into a long before the comparison.
            if (minutes * 60 * 1000L <= availableMills) {
                options.add(minutes);
            }
        }
        // When no length fits, a toast replaces an empty dialog.
        if (options.isEmpty()) {
            ToastUtil.showToast(R.string.rce_schedule_detail_extend_unavailable);
            return;
        }
        // labels and options share indexes, so which in the click handler picks the matching
        // minutes.
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = getString(R.string.rce_schedule_detail_extend_minutes, options.get(i));
        }
        // The chosen length is sent in seconds, so 30 minutes goes as 1800. The result arrives as
        // MeetingOverTimeEvent.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rce_schedule_detail_extend)
                .setItems(labels, (dialog, which) ->
                        MeetingTask.getInstance().requestMeetingOverTime(info.getMeetingId(), options.get(which) * 60L))
                .show();
    }

    // endregion

    // region results

    private void changed() {
        // Tells other subscribers of MeetingEvent.UpdateUI that the entry changed; this fragment
        // does not handle that event itself.
        EventBus.getDefault().post(new MeetingEvent.UpdateUI(true));
    }

    /**
     * MAIN delivery lets each handler touch views directly. A failed result only shows the
     * server's message and leaves info unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOrderAccept event) {
        if (!event.isSuccess()) {
            ToastUtil.showToast(event.getErrorMessage());
            return;
        }
        // Moving attendStatus away from none makes refresh hide accept and refuse.
        info.setAttendStatus(MeetingEnum.MEETING_INVITE_STATE_ACCEPT.code);
        refresh();
        changed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOrderRefuse event) {
        if (!event.isSuccess()) {
            ToastUtil.showToast(event.getErrorMessage());
            return;
        }
        info.setAttendStatus(MeetingEnum.MEETING_INVITE_STATE_REFUSE.code);
        refresh();
        changed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingAvalibleOverTimeEvent event) {
        if (!event.isSuccess()) {
            ToastUtil.showToast(event.getErrorMessage());
            return;
        }
        // chooseExtension treats this value as milliseconds.
        chooseExtension(event.getAvalibleOverTime());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOverTimeEvent event) {
        if (!event.isSuccess()) {
            ToastUtil.showToast(event.getErrorMessage());
            return;
        }
        // The new end is the old end plus the extension. For example, 10:00 plus 1,800,000 ms
        // gives 10:30, which also becomes the shown end time.
        long end = info.getEndTimestamp() + event.getOverTimeMills();
        info.setEndTimestamp(end);
        info.setEndOrderTimeStr(TimeUtil.longDateToString(end, "HH:mm"));
        refresh();
        changed();
    }

    /**
     * Both kinds of end result share onMeetingOver.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.OffLineMeetingOver event) {
        onMeetingOver(event.isSuccess(), event.getErrorMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.OnLineMeetingOver event) {
        onMeetingOver(event.isSuccess(), event.getErrorMessage());
    }

    private void onMeetingOver(boolean success, String error) {
        if (!success) {
            ToastUtil.showToast(error);
            return;
        }
        // After this, refresh shows the entry as over.
        info.setStatus(MeetingEnum.MEETING_STATUS_OVER.code);
        refresh();
        changed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingNoteEvent event) {
        if (!event.isSuccess()) {
            ToastUtil.showToast(event.getErrorMessage());
            return;
        }
        MeetingNoteInfo note = event.getMeetingNoteInfo();
        // Skipped when the event carries no note or the fragment is no longer attached to a
        // context.
        if (note != null && getContext() != null) {
            // The page address is the base URL followed by the file URL, with a null part treated
            // as empty.
            RouteUtils.routeToWebActivity(getContext(), nonNull(note.getBaseUrl()) + nonNull(note.getFileUrl()));
        }
    }

    /**
     * Meeting and schedule deletes share onCancelled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.MeetingOrderCancel event) {
        onCancelled(event.isSuccess(), event.getErrorMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.ScheduleOrderCancel event) {
        onCancelled(event.isSuccess(), event.getErrorMessage());
    }

    /**
     * After a delete the entry is gone: the lists refresh and the page closes.
     */
    private void onCancelled(boolean success, String error) {
        if (!success) {
            ToastUtil.showToast(error);
            return;
        }
        ToastUtil.showToast(R.string.rce_schedule_detail_cancelled);
        changed();
        // Without a listener, the page stays open after the toast.
        if (scheduleOperateListener != null) {
            scheduleOperateListener.closePage();
        }
    }

    // endregion
}
