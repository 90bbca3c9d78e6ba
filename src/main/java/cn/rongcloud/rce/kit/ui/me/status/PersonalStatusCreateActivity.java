/*
 * Provides the screen for creating or editing a personal status: its title, emoji icon, how long
 * it lasts, and which auto-reply goes with it. onCreateActionBar takes the status model from the
 * intent, or builds a new one, and initView then reads that model, so the model must exist before
 * initView runs. Title edits, icon picks and duration picks all write straight into that one
 * model, and the auto-reply list is loaded from and deleted on the server through
 * PersonalStatusTask. Saving sends the model and posts an UpdatePersonalStatusEvent on EventBus,
 * then closes the page.
 */
package cn.rongcloud.rce.kit.ui.me.status;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.status.adapter.AutoReplySelectAdapter;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.FlowRadioGroup;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;
import cn.rongcloud.widget.timepicker.BottomDateAndTimeSelectDialog;

import com.bumptech.glide.Glide;
import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.AutoReplyModel;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.PersonalStatusTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.utils.RongUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PersonalStatusCreateActivity extends BaseActivity {

    /**
     * The status being created or edited, shared by every handler here; title, icon text, time
     * type, end time and reply list are written into it directly and the whole object is sent on
     * save.
     */
    private PersonalStatusModel statusModel;
    /**
     * Position of the edited status in the calling list, passed back in the CHANGE event; in
     * CHANGE mode it is replaced by the intent extra, which defaults to 0.
     */
    private int selectedStatusPosition = 1;//状态管理中被选中条目

    private EditText etStatus;
    private Button btnSeleteStatus;
    private TextView tvDuration;
    /**
     * The "other time" radio button; its label is replaced by the formatted custom end time and
     * restored when a preset duration is picked.
     */
    private RadioButton lastRadio;
    /**
     * Save button in the action bar; it is enabled only while the title is non-empty, and
     * closePage uses that state to decide whether to ask before discarding.
     */
    private TextView tvCustomNavOption;
    private ImageView ivIconEdit;
    private ImageView ivStatusIcon;
    private ImageView ivStatusIconUrl;

    /**
     * Starts as the model passed in the intent and is replaced whenever the user taps a real
     * auto-reply entry.
     */
    private AutoReplyModel selectedAutoReplyModel;
    private RecyclerView recyclerView;
    private AutoReplySelectAdapter adapter;
    /**
     * Working copy of the auto-reply entries; after loading it can end with a "custom" placeholder
     * entry, which must be stripped before saving.
     */
    private List<AutoReplyModel> autoReplyModelList;
    /**
     * Cap on rows shown, placeholder included: with 5 real entries a placeholder is added as the
     * sixth, and with 6 none is added.
     */
    private final int MAX_REPLY_MODEL_LIST_COUNT = 6;

    /**
     * Taken from the intent; ADD and CHANGE select which event is posted after saving, and CHANGE
     * also turns on prefilling and the delete button.
     */
    private RouterEvent.UpdatePersonalStatusEvent.STATUS operateType;//状态新增与修改
    /**
     * Custom end time picked in the date dialog; it is cleared whenever a preset duration is
     * chosen, and calculateEndTimeMillis falls back to now when it is null.
     */
    private Calendar otherDateCalendar;//其他时间

    /**
     * Display texts of the durations in enum order; calculateEndTimeMillis and the radio buttons
     * rely on these positions, and the last entry is treated as "other time".
     */
    private List<String> list = new ArrayList<>();

    /**
     * Index of the auto-reply currently switched on; it is compared with the deleted index to
     * decide how to fix the selection after a delete.
     */
    private int selectedAutoReplyPosition = 1;//当前开启的自动回复列表条目

    /**
     * Maps a duration code to its display text so a stored time type can be matched back to a
     * radio button.
     */
    private Map<String, String> codeToValueMap = new HashMap<>();

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);

        setContentView(R.layout.rce_activity_personal_status_create);

        // initView dereferences statusModel unconditionally when loading auto-replies and setting
        // up the radio group, so it relies on onCreateActionBar having set it.
        initView();
    }

    private void initView() {
        PersonalStatusTask.Duration[] durations = PersonalStatusTask.Duration.values();
        // Builds list and codeToValueMap together, so an entry's position in list follows the
        // enum's declaration order, not the order of the cases below.
        for (PersonalStatusTask.Duration duration : durations) {
            String code = duration.getCode();
            switch (code) {
                case "oneHour":
                    list.add(getString(R.string.rce_duration_one_hour));
                    codeToValueMap.put("oneHour", getString(R.string.rce_duration_one_hour));
                    break;
                case "others":
                    list.add(getString(R.string.qf_txt_other_time));
                    codeToValueMap.put("others", getString(R.string.qf_txt_other_time));
                    break;
                case "today":
                    list.add(getString(R.string.rce_duration_today));
                    codeToValueMap.put("today", getString(R.string.rce_duration_today));
                    break;
                case "fourHours":
                    list.add(getString(R.string.rce_duration_four_hours));
                    codeToValueMap.put("fourHours", getString(R.string.rce_duration_four_hours));
                    break;
                case "thirtyMinutes":
                    list.add(getString(R.string.rce_duration_thirty_minutes));
                    codeToValueMap.put("thirtyMinutes", getString(R.string.rce_duration_thirty_minutes));
                    break;
                // Codes not named here get no radio button and no display text, so list holds at
                // most five entries.
                default:
                    break;
            }
        }

        // May be null if the extra is absent; in that case neither ADD nor CHANGE handling applies
        // and saving only closes the page.
        operateType = (RouterEvent.UpdatePersonalStatusEvent.STATUS) getIntent().getSerializableExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE);
        ivIconEdit = findViewById(R.id.iv_icon_edit);
        ivStatusIcon = findViewById(R.id.iv_status_icon);
        ivStatusIconUrl = findViewById(R.id.iv_status_icon_url);
        findViewById(R.id.rly_icon).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                PersonalStatusEmotionSelectDialog dialog = new PersonalStatusEmotionSelectDialog(PersonalStatusCreateActivity.this);
                dialog.show();
                dialog.setListener(new PersonalStatusEmotionSelectDialog.OnSelectListener() {
                    @Override
                    public void onSelect(AndroidTextEmotionController.EmojiInfo info) {
                        // The emoji's string text is what gets stored as icon text;
                        // setChangeStateDefault later maps it back to an image through
                        // getEmojiByCode.
                        String text = getString(info.strId);

                        ivStatusIcon.setImageResource(info.resId);
                        ivStatusIcon.setVisibility(View.VISIBLE);
                        ivStatusIconUrl.setVisibility(View.GONE);
                        statusModel.setIconText(text);
                        dialog.cancel();
                    }
                });
            }
        });

        etStatus = findViewById(R.id.et_status);
        etStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the save button in step with the title and writes each change into the
                // model, so no separate read of the field is needed on save.
                tvCustomNavOption.setEnabled(s.length() > 0);
                String title = s.toString();
                statusModel.setTitle(title);
            }
        });

        btnSeleteStatus = findViewById(R.id.btn_selete_status);
        // The delete button appears only when editing a status that is neither active nor built
        // in; the condition short-circuits before touching statusModel when not in CHANGE mode.
        if (operateType == RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE && !statusModel.isActive() && !statusModel.isInnerStatus()) {
            btnSeleteStatus.setVisibility(View.VISIBLE);
        } else {
            btnSeleteStatus.setVisibility(View.GONE);
        }
        btnSeleteStatus.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                deleteStatusByIdToServer(statusModel);
            }
        });

        tvDuration = findViewById(R.id.tv_duration);
        // Needs list already filled and statusModel set, because it both creates the buttons and
        // restores the stored selection.
        initRadioGroup((FlowRadioGroup) findViewById(R.id.rg_duration));

        // Runs after the radio group is built; its setText call fires the text watcher, which
        // enables save for a non-empty title and rewrites the same title into the model.
        setChangeStateDefault();

        initAutoReplyView();
    }

    private void initAutoReplyView() {
        // The item passed in becomes the initial selection until the user taps another entry.
        selectedAutoReplyModel = getIntent().getParcelableExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration decoration = new DividerItemDecoration(this,
                1, 1,
                getResources().getColor(R.color.qf_color_divider), RongUtils.dip2px(16));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AutoReplySelectAdapter(this, new ArrayList<AutoReplyModel>());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AutoReplySelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AutoReplyModel item, int position) {
                // An entry with an empty object name opens the create screen with a copy of the
                // list under request code 205; any other entry becomes the new selection.
                if (TextUtils.isEmpty(item.getObjectName())) {
                    AutoReplyCreateActivity.startActivity(PersonalStatusCreateActivity.this, new ArrayList<>(autoReplyModelList), 205);
                } else {
                    selectedAutoReplyPosition = position;
                    selectedAutoReplyModel = item;
                    adapter.setSelectModel(item);
                }
            }

            @Override
            public void onMoreItemClick(View itemView, AutoReplyModel item, int position) {
                List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
                buttonInfoList.add(new BottomMenuDialogNew.ButtonInfo(0, getString(R.string.qf_txt_auto_reply_dialog_edit)));
                buttonInfoList.add(new BottomMenuDialogNew.ButtonInfo(0, getString(R.string.qf_txt_auto_reply_dialog_delete)));

                BottomMenuDialogNew dialog = new BottomMenuDialogNew(PersonalStatusCreateActivity.this, buttonInfoList,
                        new BottomMenuDialogNew.BottomDialogListener() {
                            @Override
                            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int buttonPosition) {
                                // Button 0 edits: it opens the create screen with the list and the
                                // tapped position, and the result returns through onActivityResult
                                // with code 205. Button 1 deletes after confirmation.
                                if (buttonPosition == 0) {
                                    Intent intent = new Intent(PersonalStatusCreateActivity.this, AutoReplyCreateActivity.class);
                                    intent.putParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST, new ArrayList<>(autoReplyModelList));
                                    intent.putExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_POSITION, position);
                                    startActivityForResult(intent, 205);
                                    overridePendingTransition(R.anim.pickerview_slide_in_bottom, -1);
                                } else if (buttonPosition == 1) {
                                    if (item != null) {
                                        deleteAutoReplyByIdToServer(item.getId(), position);
                                    }
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        });
                dialog.show();
            }
        });

        // Shows or hides the whole auto-reply section depending on the "chat:response" permission;
        // the list is still fetched either way.
        setAutoReplyEnable();

        // Uses the status id, which for a newly created model is whatever a fresh
        // PersonalStatusModel holds.
        getAutoReplyList(statusModel.getId());
    }

    private void handleAutoReplyList(List<AutoReplyModel> modelList) {
        // A null or empty result leaves autoReplyModelList as it was, which is null on first load,
        // and the adapter is still reset with the empty input.
        if (modelList != null && !modelList.isEmpty()) {
            // Holds the same list object as the argument, so the placeholder appended below also
            // sits in autoReplyModelList; that is why saving has to remove it.
            autoReplyModelList = modelList;
            for (int i = 0, size = modelList.size(); i < size; i++) {
                AutoReplyModel model = modelList.get(i);
                // The entry with id 1 is marked not editable.
                if (model.getId() == 1) {
                    model.setEditable(false);
                }

                // The loop does not stop, so if several entries are flagged open the last one
                // becomes the selected position.
                if (model.getOpenFlag()) {
                    selectedAutoReplyPosition = i;
                }
            }
            if (modelList.size() < MAX_REPLY_MODEL_LIST_COUNT) {
                AutoReplyModel model = new AutoReplyModel();
                model.setContent(getString(R.string.qf_txt_auto_reply_custom_title));
                modelList.add(model);
            }
        }
        adapter.resetDataSource(modelList);
        adapter.notifyDataSetChanged();
    }


    private void setAutoReplyEnable() {
        if (!UniformAuth.getInstance().hasPermission("chat:response")) {
            findViewById(R.id.tv_auto_reply_title).setVisibility(View.GONE);
            findViewById(R.id.lly_auto_reply).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_auto_reply_title).setVisibility(View.VISIBLE);
            findViewById(R.id.lly_auto_reply).setVisibility(View.VISIBLE);
        }
    }

    private void getAutoReplyList(int id) {
        showLoading();
        PersonalStatusTask.getInstance().getAutoReplyList(id, new SimpleResultCallback<List<AutoReplyModel>>() {
            @Override
            public void onSuccessOnUiThread(List<AutoReplyModel> list) {
                cancelLoading();
                // A null list is ignored and the current rows stay as they are.
                if (list != null) {
                    handleAutoReplyList(list);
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

    private void deleteStatusByIdToServer(PersonalStatusModel model) {
        PromptDialog promptDialog = PromptDialog.newInstance(PersonalStatusCreateActivity.this, getString(R.string.rce_personal_status_delete_tips));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // Deletes on the server only after the user confirms; on success a REMOVE event
                // with position 0 is posted and the page closes, and on failure only a toast is
                // shown.
                PersonalStatusTask.getInstance().deleteStatusByIdToServer(model.getId(), new SimpleResultCallback<GsonBaseInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GsonBaseInfo gsonBaseInfo) {
                        EventBus.getDefault().post(new RouterEvent.UpdatePersonalStatusEvent(model, 0, RouterEvent.UpdatePersonalStatusEvent.STATUS.REMOVE));
                        finish();
                        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode code) {
                        super.onFailOnUiThread(code);
                        ToastUtil.showToast(code.getMessage());
                    }
                });
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptDialog.show();
    }

    private void deleteAutoReplyByIdToServer(int id, int position) {
        PromptDialog promptDialog = PromptDialog.newInstance(PersonalStatusCreateActivity.this, getString(R.string.qf_txt_auto_reply_custom_delete_tips));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // An id of -1 is removed locally only, with no server call; any other id is
                // removed locally only after the server delete succeeds.
                if (id == -1) {
                    // Removes the row from both the adapter and the working list, re-adds the
                    // placeholder if the count has dropped below the cap, then refreshes and fixes
                    // the open selection, in that order.
                    adapter.delete(position);
                    autoReplyModelList.remove(position);
                    addAutoReplyView();
                    adapter.notifyDataSetChanged();
                    // Runs after the removal, so the rescan inside changeSelectedPosition sees the
                    // shortened list.
                    changeSelectedPosition(selectedAutoReplyPosition, position);
                } else {
                    PersonalStatusTask.getInstance().deleteAutoReplyToServer(id, new SimpleResultCallback<GsonBaseInfo>() {
                        @Override
                        public void onSuccessOnUiThread(GsonBaseInfo gsonBaseInfo) {
                            adapter.delete(position);
                            autoReplyModelList.remove(position);
                            addAutoReplyView();
                            adapter.notifyDataSetChanged();
                            changeSelectedPosition(selectedAutoReplyPosition, position);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode code) {
                            super.onFailOnUiThread(code);
                            ToastUtil.showToast(code.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptDialog.show();
    }

    /**
     * 添加自动回复自定义条目
     */
    private void addAutoReplyView() {
        // Adds a placeholder only when the list is under the cap, not empty, and does not already
        // contain one.
        if (adapter.getData().size() < MAX_REPLY_MODEL_LIST_COUNT) {
            List<AutoReplyModel> modelList = adapter.getData();
            if (modelList == null || modelList.isEmpty()) {
                return;
            }

            // The placeholder is recognised only by its display text matching the "custom" title
            // string.
            for (AutoReplyModel model : modelList) {
                if (model != null && TextUtils.equals(getString(R.string.qf_txt_auto_reply_custom_title), model.getContent())) {
                    return;
                }
            }

            AutoReplyModel model = new AutoReplyModel();
            model.setContent(getString(R.string.qf_txt_auto_reply_custom_title));
            // Appended to both the working list and the adapter's end so the two stay aligned for
            // later index-based removes.
            autoReplyModelList.add(model);
            adapter.add(adapter.getData().size(), model);
        }
    }

    /**
     * 设置修改状态时的默认选中状态
     */
    private void setChangeStateDefault() {
        if (operateType == RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE) {
            // In CHANGE mode the list position comes from the intent, defaulting to 0.
            selectedStatusPosition = getIntent().getIntExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_SELECTED_POSITION, 0);

            // A built-in status shows its icon from a URL, with a default drawable, and locks both
            // the title and the icon picker.
            if (statusModel.isInnerStatus()) {
                GlideKitImageEngine.getInstance().loadImage(ivStatusIconUrl.getContext(), statusModel.getIconUrl(), R.drawable.rce_ic_personal_status_default, ivStatusIconUrl);
                ivStatusIconUrl.setVisibility(View.VISIBLE);
                ivStatusIcon.setVisibility(View.GONE);

                etStatus.setEnabled(false);
                // Clearing the listener set in initView is what turns off the emoji picker for
                // built-in statuses.
                findViewById(R.id.rly_icon).setOnClickListener(null);
                ivIconEdit.setVisibility(View.GONE);
            } else {
                AndroidTextEmotionController.EmojiInfo info = AndroidTextEmotionController.getEmojiByCode(statusModel.getIconText());
                // Icon text that matches no emoji falls back to the default status drawable.
                int resId = info == null ? R.drawable.rce_ic_personal_status_default : info.resId;
                Glide.with(this).load(resId).into(ivStatusIcon);
                ivStatusIcon.setVisibility(View.VISIBLE);
                ivStatusIconUrl.setVisibility(View.GONE);
                ivIconEdit.setVisibility(View.VISIBLE);
            }
            // Set last so the text watcher copies the title back and enables save only once the
            // icon views are ready.
            etStatus.setText(statusModel.getTitle());
        }
    }

    /**
     * 设置开启时效性选框
     */
    private void initRadioGroup(FlowRadioGroup rgDuration) {
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i);
            RadioButton radioButton = new RadioButton(PersonalStatusCreateActivity.this);
            // Removing the button drawable leaves only the selector background and text colour to
            // show which duration is checked.
            radioButton.setButtonDrawable(null);
            radioButton.setBackground(getResources().getDrawable(R.drawable.rce_selector_blue_radiobutton));
            radioButton.setTextColor(getResources().getColorStateList(R.color.rce_textcolor_white_and_black));
            radioButton.setText(value);
            radioButton.setPadding(DensityUtils.dp2px(10), DensityUtils.dp2px(5), DensityUtils.dp2px(10), DensityUtils.dp2px(5));

            // The button whose text matches "other time" becomes lastRadio and opens the date
            // picker instead of simply checking.
            if (TextUtils.equals(value, getString(R.string.qf_txt_other_time))) {
                lastRadio = radioButton;

                radioButton.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The dialog is shown before the button is checked; the end time is
                        // written only when the user confirms a date.
                        showSelectTimeDialog();
                        radioButton.setChecked(true);
                    }
                });
            }

            rgDuration.addView(radioButton, lp);
        }

        rgDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the checked button's current text, which for the custom button may be a
                // formatted date rather than its label.
                RadioButton rb = group.findViewById(group.getCheckedRadioButtonId());
                String duration = rb.getText().toString();

                // For a preset, the custom label is restored and the picked date cleared, then the
                // time type code is looked up from the displayed text and the end time is computed
                // from now.
                if (!TextUtils.equals(duration, PersonalStatusTask.Duration.OTHERS.getValue())) {
                    if (lastRadio != null) {
                        lastRadio.setText(R.string.qf_txt_other_time);
                    }
                    otherDateCalendar = null;
                    statusModel.setTimeType(PersonalStatusTask.Duration.getCodeByValue(duration));
                    statusModel.setOverDuration(calculateEndTimeMillis(duration));
                }
            }
        });
        // Restores the stored choice: "others" checks the last button and shows the saved end time
        // on it, and any other code, including null, goes through getValueByCode.
        String timeType = statusModel.getTimeType();
        if (TextUtils.equals(timeType, PersonalStatusTask.Duration.OTHERS.getCode())) {
            RadioButton radioButton = (RadioButton) rgDuration.getChildAt(list.size() - 1);
            radioButton.setChecked(true);

            long overDuration = statusModel.getOverDuration();
            // Formats the stored end time with the same pattern the date dialog uses, so the label
            // looks the same either way.
            String time = TimeUtil.formatTimeSimpleToStringByDefaultLocal(overDuration, getString(R.string.rc_favorites_time_format_this_year_calendar));
            if (lastRadio != null) {
                lastRadio.setText(time);
            }
        } else {
            String duration = getValueByCode(timeType);
            // If the text is not in list, indexOf gives -1, getChildAt returns null, and no button
            // is checked.
            int index = list.indexOf(duration);
            RadioButton radioButton = (RadioButton) rgDuration.getChildAt(index);
            if (radioButton != null) {
                rgDuration.check(radioButton.getId());
            }
        }
    }

    private void showSelectTimeDialog() {
        BottomDateAndTimeSelectDialog dialog = new BottomDateAndTimeSelectDialog(this, true);
        // Dragging is turned off, so the sheet closes only through its own controls.
        dialog.getBehavior().setDraggable(false);
        dialog.setTimeNotifyListener(new BottomDateAndTimeSelectDialog.TimeNotifyListener() {
            @Override
            public void onSelected(Calendar calendar, String destination) {
                // otherDateCalendar must be set before calculateEndTimeMillis runs with the last
                // list entry, because that branch returns the stored calendar's time.
                otherDateCalendar = calendar;
                lastRadio.setText(TimeUtil.formatTimeSimpleToStringByDefaultLocal(calendar.getTimeInMillis(), getString(R.string.rc_favorites_time_format_this_year_calendar)));
                statusModel.setTimeType(PersonalStatusTask.Duration.OTHERS.getCode());
                statusModel.setOverDuration(calculateEndTimeMillis(list.get(list.size() - 1)));
            }
        });
        dialog.show();

        // Opens the picker on the saved end time, or on the current time when none is stored (0).
        long overDuration = statusModel.getOverDuration();
        Calendar calendar = Calendar.getInstance();
        if (overDuration != 0) {
            calendar.setTimeInMillis(overDuration);
        }
        dialog.setSelectedTime(calendar);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);

        // Sets statusModel here; initView relies on it. A missing extra means a new status and
        // selects the "create" title.
        statusModel = getIntent().getParcelableExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text_only);

        TextView tvCustomNavBack = view.findViewById(R.id.tv_custom_nav_back);
        TextView tvCustomNavTitle = view.findViewById(R.id.tv_custom_nav_title);
        tvCustomNavOption = view.findViewById(R.id.tv_custom_nav_option);

        tvCustomNavBack.setText(R.string.rce_cancel);
        tvCustomNavBack.setTextColor(getResources().getColor(R.color.rce_change_text_hint));

        if (statusModel == null) {
            statusModel = new PersonalStatusModel();
            tvCustomNavTitle.setText(R.string.rce_personal_status_create_title);
        } else {
            tvCustomNavTitle.setText(R.string.rce_personal_status_change_title);
        }

        tvCustomNavOption.setText(R.string.rce_save);

        tvCustomNavBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                closePage();
            }
        });

        tvCustomNavOption.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                saveMyPersonalStatusListToServer();
            }
        });
    }

    private void closePage() {
        // A disabled save button means an empty title, so the page closes at once; otherwise the
        // user must confirm leaving without saving.
        if (!tvCustomNavOption.isEnabled()) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        } else {
            DialogUtils.confirm(this, getString(R.string.rce_personal_status_tips),
                    getString(R.string.rce_no_save_you_exit),
                    getString(R.string.qf_txt_confirm),
                    getString(R.string.qf_txt_permission_cancel),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            finish();
                            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
        }
    }

    private void saveMyPersonalStatusListToServer() {
        // Each saved status is marked editable and checked before sending.
        statusModel.setEditable(true);
        statusModel.setChecked(true);

        AutoReplyModel modelItem = null;
        // Removes the first placeholder from the working list so only real replies go to the
        // server; the list is attached only when it is non-empty.
        if (autoReplyModelList != null && !autoReplyModelList.isEmpty()) {
            for (AutoReplyModel model : autoReplyModelList) {
                if (model != null) {
                    if (TextUtils.equals(model.getContent(), getString(R.string.qf_txt_auto_reply_custom_title))) {
                        modelItem = model;
                        autoReplyModelList.remove(model);
                        break;
                    }
                }
            }
            statusModel.setReplyList(autoReplyModelList);
        }
        Log.d(TAG, "saveMyPersonalStatusListToServer: " + GsonUtil.getInstance().objToJson(statusModel));
        showLoading();
        // Kept so a failed save can put the placeholder back.
        AutoReplyModel finalModelItem = modelItem;
        PersonalStatusTask.getInstance().saveMyPersonalStatusListToServer(statusModel, new SimpleResultCallback<Integer>() {
            @Override
            public void onSuccessOnUiThread(Integer resultId) {
                cancelLoading();
                // ADD takes the server's returned id before posting; CHANGE posts with the
                // position received from the intent.
                if (operateType == RouterEvent.UpdatePersonalStatusEvent.STATUS.ADD) {
                    statusModel.setId(resultId);
                    EventBus.getDefault().post(new RouterEvent.UpdatePersonalStatusEvent(statusModel, 0, RouterEvent.UpdatePersonalStatusEvent.STATUS.ADD));
                } else if (operateType == RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE) {
                    EventBus.getDefault().post(new RouterEvent.UpdatePersonalStatusEvent(statusModel, selectedStatusPosition, RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE));
                }
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode code) {
                super.onFailOnUiThread(code);
                cancelLoading();
                // Re-appends the removed placeholder at the end so the list again matches the rows
                // on screen.
                if (autoReplyModelList != null && finalModelItem != null) {
                    autoReplyModelList.add(finalModelItem);
                }
                ToastUtil.showToast(code.getMessage());
            }
        });
    }

    /**
     * 根据时间选项，计算结束时间戳
     *
     * @param duration 时间
     * @return 结束时间戳
     */
    private long calculateEndTimeMillis(String duration) {
        // Example: at 10:00 the first entry gives 10:30, the second 11:00, the third 14:00, the
        // fourth 23:59:59 today, and the fifth the picked time or now if none was picked.
        long endTimeMillis;
        Calendar calendar = Calendar.getInstance();
        if (TextUtils.equals(duration, list.get(0))) {
            // The long literal keeps the multiplication in long arithmetic before it is added to
            // the timestamp.
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 30 * 60 * 1000l);
        } else if (TextUtils.equals(duration, list.get(1))) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000l);
        } else if (TextUtils.equals(duration, list.get(2))) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + 4 * 60 * 60 * 1000l);
        } else if (TextUtils.equals(duration, list.get(3))) {
            // Milliseconds are left as they were, so "today" ends within the last second of the
            // day.
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
        } else if (TextUtils.equals(duration, list.get(4))) {
            if (otherDateCalendar != null) {
                calendar = otherDateCalendar;
            }
        }
        // Text that matches no entry leaves the calendar at now.
        endTimeMillis = calendar.getTimeInMillis();
        return endTimeMillis;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the auto-reply create screen (request 205) with data
        // replaces the list; a null list from the data still resets the adapter.
        if (requestCode == 205 && resultCode == RESULT_OK && data != null) {
            // From Android 13 the typed overload is used; earlier versions use the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                autoReplyModelList = data.getParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST, AutoReplyModel.class);
            } else {
                autoReplyModelList = data.getParcelableArrayListExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST);
            }
            if (autoReplyModelList != null) {
                updateSelectAutoReplyPosition(autoReplyModelList);
                // Example: 7 returned entries become 6, with the last one dropped, once the open
                // position has been found.
                if (autoReplyModelList.size() > MAX_REPLY_MODEL_LIST_COUNT) {
                    autoReplyModelList.remove(autoReplyModelList.size() - 1);
                }
            }
            adapter.resetDataSource(autoReplyModelList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据最新的自动回复列表数据，设置当前开启的自动回复的下标
     *
     * @param autoReplyModelList 自动回复列表
     */
    private void updateSelectAutoReplyPosition(List<AutoReplyModel> autoReplyModelList) {
        if (autoReplyModelList == null || autoReplyModelList.isEmpty()) {
            return;
        }

        // Takes the first entry flagged open; if none is flagged, the previous position is kept.
        for (int i = 0, size = autoReplyModelList.size(); i < size; i++) {
            if (autoReplyModelList.get(i).getOpenFlag()) {
                selectedAutoReplyPosition = i;
                Log.d(TAG, "selectedAutoReplyPosition updateSelectAutoReplyPosition: " + selectedAutoReplyPosition);
                return;
            }
        }
    }

    /**
     * 被删除的位置与当前开启的位置相同时选中第一条，否则重新计算当前开启的位置
     *
     * @param deletePosition 当前被删除的下标
     */
    private void changeSelectedPosition(int oldPosition, int deletePosition) {
        // Deleting the open entry moves the selection to the first row; otherwise the open index
        // is found again, e.g. open at 2 with index 0 deleted becomes 1.
        if (oldPosition == deletePosition) {
            adapter.setSelectModel(adapter.getItem(0));
        } else {
            updateSelectAutoReplyPosition(adapter.getData());
        }
    }

    /**
     * 滑动返回关闭页面
     */
    @Override
    protected boolean onActivitySlideBack() {
        // Returning true with closePage lets the unsaved-changes prompt also apply to the
        // swipe-back gesture.
        closePage();
        return true;
    }

    /**
     * 获取时效性code对应的显示文本
     */
    public String getValueByCode(String code) {
        // An unknown or null code falls back to the one-hour text, so at least that preset gets
        // checked.
        return codeToValueMap.getOrDefault(code, getString(R.string.rce_duration_one_hour));
    }

}
