/*
 * Lets the user pick one of their personal statuses and make it the active one. The list is
 * fetched from the server into PersonalStatusSelectAdapter, with the status passed in the
 * launching Intent marked as selected; tapping a row changes only the local selection. The
 * action-bar set button sends the selection to the server, and on success it updates radar data,
 * caches the status, posts an UpdatePersonalStatusEvent and closes. The activity is registered on
 * EventBus from createApp until onDestroy, so an update event reloads the list and reselects,
 * including one from the create screen reached through the add-new row.
 */
package cn.rongcloud.rce.kit.ui.me.status;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.status.adapter.PersonalStatusSelectAdapter;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.PersonalStatusTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类说明  个人状态选择页
 */
public class PersonalStatusSelectActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private PersonalStatusSelectAdapter adapter;
    private View layoutAddNew;
    /**
     * The status currently chosen. It starts as the Intent extra, is replaced by row taps and by
     * incoming update events, and is read when saving. It is null if no model was passed and no
     * row was tapped, and saving then does nothing.
     */
    private PersonalStatusModel selectedStatusModel;

    /**
     * Once the fetched list holds this many entries or more, the add-new row is hidden.
     */
    private int MAX_COUNT = 9;
    /**
     * A status whose id equals this value is marked non-editable when the list loads; every other
     * status is marked editable.
     */
    private int NO_STATE = 1;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Registered before the view is built, with the matching unregister in onDestroy, so
        // events reach this instance only while it exists.
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_activity_personal_status_select);
        setBackgroundColor(R.color.color_activity_bg);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    private void initView() {
        Intent intent = getIntent();
        // This is null when the caller passed no model, and then nothing is preselected until a
        // row is tapped.
        selectedStatusModel = intent.getParcelableExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        int padding = DensityUtils.dp2px(20);
        // The divider is 20dp but transparent, so it only spaces the rows apart.
        RecyclerView.ItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, padding, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(manager);
        adapter = new PersonalStatusSelectAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<PersonalStatusModel>() {

            @Override
            public void onItemClick(View view, PersonalStatusModel data, int position) {
                // A tap only updates the local selection; nothing reaches the server until the set
                // button is pressed.
                selectedStatusModel = data;
                adapter.setSelectModel(selectedStatusModel);
            }
        });

        layoutAddNew = findViewById(R.id.layout_add_new);
        layoutAddNew.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(PersonalStatusSelectActivity.this, PersonalStatusCreateActivity.class);
                // Opens the create screen in ADD mode. The subscriber below handles ADD events by
                // selecting the posted model and reloading.
                intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE, RouterEvent.UpdatePersonalStatusEvent.STATUS.ADD);
                startActivity(intent, ActivityOptions.makeCustomAnimation(PersonalStatusSelectActivity.this, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle());
            }
        });
        // This is the first load; onEventMainThread calls it again after each accepted update
        // event.
        getMyPersonalStatusList();
    }

    private void getMyPersonalStatusList() {
        showLoading();
        PersonalStatusTask.getInstance().getMyPersonalStatusListFromServer(new SimpleResultCallback<List<PersonalStatusModel>>() {
            @Override
            public void onSuccessOnUiThread(List<PersonalStatusModel> personalStatusModels) {
                cancelLoading();
                // A null list leaves the adapter and the add-new row as they were, though the
                // loading indicator has already been dismissed.
                if (personalStatusModels == null) {
                    return;
                }
                for (PersonalStatusModel model : personalStatusModels) {
                    if (model.getId() == NO_STATE) {
                        model.setEditable(false);
                    } else {
                        model.setEditable(true);
                    }
                }
                adapter.resetDataSource(personalStatusModels);
                // The selection is reapplied after each reset so the current choice stays marked
                // in the new data.
                adapter.setSelectModel(selectedStatusModel);
                // For example, 8 statuses keep the add-new row visible, while 9 or more hide it.
                if (adapter.getData().size() >= MAX_COUNT) {
                    layoutAddNew.setVisibility(View.GONE);
                } else {
                    layoutAddNew.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                // On failure the previous list stays in place and only the error message is shown.
                super.onFailOnUiThread(code);
                cancelLoading();
                ToastUtil.showToast(code.getMessage());
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        View backView = actionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        backView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Back closes the screen without saving the selection.
                finishAfterTransition();
            }
        });
        TextView title = actionBarView.findViewById(R.id.tv_custom_nav_title);
        title.setText(R.string.rce_personal_status_title);
        TextView save = actionBarView.findViewById(R.id.tv_custom_nav_option);
        save.setTextColor(getResources().getColor(R.color.rce_change_text_blue));
        save.setText(R.string.rce_personal_status_set);
        save.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                setPersonalStatus();
            }
        });
    }

    private void setPersonalStatus() {
        // Covers the case where no status was passed in and no row has been tapped yet.
        if (selectedStatusModel == null) {
            SLog.e("Teams-Log", TAG, "selectedStatusModel is null");
            return;
        }
        showLoading();
        // The local side effects below run only after the server accepts the change; on failure
        // the screen stays open with a toast.
        PersonalStatusTask.getInstance().setMyPersonalStatusActiveToServer(selectedStatusModel, new SimpleResultCallback<GsonBaseInfo>() {
            @Override
            public void onSuccessOnUiThread(GsonBaseInfo gsonBaseInfo) {
                // Radar receives the title, the duration value for the model's time type, the end
                // time formatted with a date-pattern resource, and a flag that is true only when
                // the reply list has more than one entry.
                cancelLoading();
                //更新雷达状态数据
                RadarUtils.getInstance().onPersonalStatusChangeEvent(
                        selectedStatusModel.getTitle(),
                        PersonalStatusTask.Duration.getValueByCode(selectedStatusModel.getTimeType()),
                        TimeUtil.formatTimeSimpleToStringByDefaultLocal(selectedStatusModel.getOverDuration(), getString(R.string.rce_year_month_day_hour_seconds_horizontal_bar)),
                        selectedStatusModel.getReplyList() != null && selectedStatusModel.getReplyList().size() > 1
                );
                //缓存当前状态
                PersonalStatusTask.getInstance().savePersonalStatusToDB(CacheTask.getInstance().getUserId(), selectedStatusModel);

                //通知界面刷新
                RouterEvent.UpdatePersonalStatusEvent event = new RouterEvent.UpdatePersonalStatusEvent(selectedStatusModel, 0, RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE);
                // The event carries selectedPosition 0, which passes the non-negative check in
                // onEventMainThread.
                EventBus.getDefault().post(event);
                finishAfterTransition();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
                cancelLoading();
                ToastUtil.showToast(code.getMessage());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.UpdatePersonalStatusEvent event) {
        PersonalStatusModel statusModel = event.statusModel;
        RouterEvent.UpdatePersonalStatusEvent.STATUS status = event.status;
        int selectedPosition = event.selectedPosition;
        // An event with a negative selectedPosition is ignored entirely, so no reload happens.
        if (selectedPosition < 0) {
            return;
        }
        // CHANGE and ADD both adopt the posted model as the selection; any other status keeps the
        // current selection but still reloads the list.
        if (status == RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE) {
            selectedStatusModel = statusModel;
        } else if (status == RouterEvent.UpdatePersonalStatusEvent.STATUS.ADD) {
            selectedStatusModel = statusModel;
        }
        getMyPersonalStatusList();
    }

    /**
     * @param statusModel 默认选择的
     */
    public static void startActivity(Context context, PersonalStatusModel statusModel) {
        Intent intent = new Intent(context, PersonalStatusSelectActivity.class);
        intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL, statusModel);
        // This screen slides in from the right, while the create screen opened from it slides in
        // from the bottom.
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }
}
