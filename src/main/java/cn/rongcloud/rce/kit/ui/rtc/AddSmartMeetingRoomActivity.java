/*
 * Lists smart meeting rooms fetched from the gateway and lets the user invite one into the meeting
 * whose id arrives as the mrId extra. Tapping a room acts on its status: 1 asks for confirmation
 * and sends the invite, while 0 and 2 only show a toast. A successful invite marks the row as 2
 * locally, so a second tap shows the occupied toast instead of inviting again. Leaving the screen
 * returns to the start-meeting grid unless the caller came from the participant list, and a
 * meeting disconnect event closes the screen.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.widget.SmartRoomsListAdapter;
import cn.rongcloud.widget.PromptDialog;

import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.meeting.SmartRoomsInfo;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddSmartMeetingRoomActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SmartRoomsListAdapter smartRoomsListAdapter;
    private String mrId;
    private boolean isFromParticipant;// 是否从参会人列表页过来

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Registered here and released in onDestroy so that DisconnectEvent reaches
        // onEventMainThread while the screen exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_online_meeting_smart_rooms_list);
        // A missing extra defaults to true, so callers that omit it get the participant-list back
        // behaviour with no jump to the grid.
        isFromParticipant = getIntent().getBooleanExtra(CommonConstant.ForwardConst.IS_FROM_ONLINE_MEETING_PARTICIPANT_LIST, true);
        mrId = getIntent().getStringExtra("mrId");
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestInviteRoomsList();
            }
        });
        smartRoomsListAdapter = new SmartRoomsListAdapter(new ArrayList<>());
        smartRoomsListAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<SmartRoomsInfo>() {
            @Override
            public void onItemClick(View itemView, SmartRoomsInfo item, int position) {
                // Any status other than 0, 1 or 2 falls through every branch, and the tap does
                // nothing.
                if (item.getStatus() == 1) {
                    String loginId = item.getLoginId();
                    String name = item.getName();
                    PromptDialog dialog = PromptDialog.newInstance(AddSmartMeetingRoomActivity.this, "请确认邀请的会议室", name);
                    dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // The captured position lets the success handler update the same row
                            // after the request returns.
                            requestInviteRooms(new String[]{loginId}, mrId, position);
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                    dialog.show();
                } else if (item.getStatus() == 0) {
                    ToastUtil.showToast(getString(R.string.qf_txt_meeting_room_offline));
                } else if (item.getStatus() == 2) {
                    ToastUtil.showToast(getString(R.string.qf_txt_meeting_room_already_occupied));
                }
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL,
                1, getResources().getColor(R.color.rce_change_gray_line));
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(smartRoomsListAdapter);

        // The first load runs without the refresh spinner; later loads come from pull-to-refresh.
        requestInviteRoomsList();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setTitle(R.string.qf_txt_smart_meeting_room);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        if (!isFromParticipant) {
            StartMeetingActivityGrid.startActivity(this, null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!isFromParticipant) {
            StartMeetingActivityGrid.startActivity(this, null);
        }
    }

    @Override
    protected boolean onActivitySlideBack() {
        if (!isFromParticipant) {
            StartMeetingActivityGrid.startActivity(this, null);
            finish();
        } else {
            // Returning to the participant list closes with the same slide animation that
            // startActivity uses to open this screen.
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
        return super.onActivitySlideBack();
    }

    private void requestInviteRooms(String[] loginId, String mrId, int position) {
        // The loading indicator is cancelled in both the success and failure callbacks.
        showLoading();
        GetWayTask.getInstance().requestMeetingInviteRooms(loginId, mrId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean resultBean) {
                cancelLoading();
                if (resultBean) {
                    ToastUtil.showToast(getString(R.string.qf_txt_invitation_successful));
                    // The row is patched in place instead of reloading the list: inviting the room
                    // at position 3 sets its status to 2 and redraws only that row.
                    smartRoomsListAdapter.getData().get(position).setStatus(2);
                    smartRoomsListAdapter.notifyItemChanged(position);
                } else {
                    ToastUtil.showToast(getString(R.string.qf_txt_request_failed));
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
                cancelLoading();
                ToastUtil.showToast(code.getMessage());
            }
        });
    }


    private void requestInviteRoomsList() {
        GetWayTask.getInstance().requestMeetingInviteRoomsList(new SimpleResultCallback<List<SmartRoomsInfo>>() {

            @Override
            public void onSuccessOnUiThread(List<SmartRoomsInfo> list) {
                // Both callbacks stop the pull-to-refresh spinner so a failed reload does not
                // leave it spinning.
                swipeRefreshLayout.setRefreshing(false);
                // The adapter's data is replaced wholesale by the returned list before a full
                // redraw.
                smartRoomsListAdapter.resetDataSource(list);
                smartRoomsListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errCode) {
                super.onFailOnUiThread(errCode);
                ToastUtil.showToast(errCode.getMessage());
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public static void startActivity(Context context, String mrId, boolean isFromParticipant) {
        Intent intent = new Intent(context, AddSmartMeetingRoomActivity.class);
        intent.putExtra("mrId", mrId);
        intent.putExtra(CommonConstant.ForwardConst.IS_FROM_ONLINE_MEETING_PARTICIPANT_LIST, isFromParticipant);
        // The right-in/right-out animation pairs with the overridePendingTransition calls used
        // when this screen closes.
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.DisconnectEvent event) {
        // A meeting disconnect closes the screen wherever it was opened from, without launching
        // the grid.
        finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
    }

}
