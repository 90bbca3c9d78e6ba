/*
 * Drives a screen for setting up an online meeting invitation: a theme, a room id, a send time and
 * a grid of invitees, with an invite button that turns on only when the inputs pass validation.
 * onCreate runs initParams, initView and initAction in that order, because the views need the
 * cached staff info and the empty lists that initParams creates. Invitees are chosen in other
 * activities that this screen opens with request code 101. onActivityResult passes their result to
 * setReceiverLayoutView, which refills receiverArrayList, receiverIds and pinMessageInfo and
 * rebuilds the avatar grid. The time picker writes the chosen send time into the same
 * pinMessageInfo that isInputValid reads.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.router.From;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.pin.PinAddMemberSelectActivity;
import cn.rongcloud.rce.kit.ui.pin.PinConstant;
import cn.rongcloud.rce.kit.ui.pin.PinReceiverListActivity;
import cn.rongcloud.rce.kit.ui.util.Const;
import cn.rongcloud.rce.kit.ui.util.RandomUtil;
import cn.rongcloud.rce.kit.ui.util.filter.RTCRoomIdFilter;
import cn.rongcloud.rce.kit.ui.util.filter.RTCRoomThemeFilter;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.model.PinMessageInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import cn.rongcloud.widget.ClearWriteEditText;
import cn.rongcloud.widget.ListItemTextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import io.rong.imkit.utils.language.RongConfigurationManager;
import io.rong.imkit.utils.language.LangUtils;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RTCMainActivity extends BaseActivity {
    /**
     * Date pattern shared by the time picker and createPinContent, so a scheduled time and the
     * current time look the same in the send-time row.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * Maximum length of the theme and room id fields, enforced by an InputFilter.LengthFilter in
     * initView.
     */
    private static final int MAX_LENGTH = 30;
    private TextView rtcJoinRoom;
    private TextView sendInviteMessageTextView;
    private ClearWriteEditText rtcThemeEditText;
    private ClearWriteEditText rtcRoomIdEditText;
    private ListItemTextView pinScheduleSendTimeTextView;
    private String userToken;
    /**
     * Invitees from the last picker result, with the current user removed; setReceiverLayoutView
     * replaces it with each result.
     */
    private List<StaffInfo> receiverArrayList;
    /**
     * User ids of receiverArrayList in the same order; passed as the preselection to the picker
     * and to the receiver list screen, and handed to pinMessageInfo as its receipt id list.
     */
    private ArrayList<String> receiverIds;
    private static final int RTC_CREATE_PIN_RECEIPT_ROW_COUNT = 2;
    /**
     * Column count of the invitee grid; getLayoutParams also uses it to split the screen width
     * into equal cells.
     */
    private static final int RTC_CREATE_PIN_RECEIPT_SPAN_COUNT = 7;
    private RTCCreatePinReceiptAdapter rtcCreatePinReceiptAdapter;
    private RelativeLayout rtcPinReceiptLayout;
    private TextView rtcPinReceiptTextView;
    private TextView rtcPinReceiptNumberOne;
    private RecyclerView rtcCreatePinReceiptRecyclerView;
    private NestedScrollView rtcCreatePinReceiptNestedScrollView;
    private TimePickerView timePickerView;
    private StaffInfo staffInfo;
    private String pinContent;
    /**
     * Holds the send time, delay flags and receipt ids that isInputValid and the time picker
     * check.
     */
    private PinMessageInfo pinMessageInfo;


    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        actionBar.setMiddleTitle(getResources().getString(R.string.rce_rtc_main_open_rtc));
        actionBar.setTitle(getResources().getString(R.string.rce_online_rtc));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_rtc_main);
        // Must run before initView, which reads staffInfo and the lists it creates.
        initParams();
        initView();
        initAction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen locale after a configuration change, so the UI language
        // stays the app's setting and does not follow the system.
        initConfiguration();
    }

    private void initParams() {
        pinMessageInfo = new PinMessageInfo();
        receiverArrayList = new ArrayList<>();
        receiverIds = new ArrayList<>();
        // Both values come from CacheTask; staffInfo must be non-null, since initView calls
        // getName() on it without a check.
        userToken = CacheTask.getInstance().getToken();
        staffInfo = CacheTask.getInstance().getMyStaffInfo();
    }

    private void initView() {
        rtcJoinRoom = findViewById(R.id.tv_rce_rtc_join_room);
        rtcThemeEditText = findViewById(R.id.edit_rtc_theme);
        // Default theme is the current user's name followed by a fixed suffix.
        rtcThemeEditText.setText(staffInfo.getName() + "的会议");
        rtcRoomIdEditText = findViewById(R.id.edit_rtc_room_id);
        rtcRoomIdEditText.setText(RandomUtil.verifyUserName(9));
        // The filters run in array order, so RTCRoomIdFilter sees the input first and the length
        // cap then limits the result to MAX_LENGTH characters.
        rtcRoomIdEditText.getCwtContent().setFilters(new InputFilter[]{new RTCRoomIdFilter(), new InputFilter.LengthFilter(MAX_LENGTH)});
        rtcThemeEditText.getCwtContent().setFilters(new InputFilter[]{new RTCRoomThemeFilter(), new InputFilter.LengthFilter(MAX_LENGTH)});
        sendInviteMessageTextView = findViewById(R.id.tv_send_invite_message);
        // Starts disabled because no invitees exist yet, so isInputValid cannot pass until a
        // picker result arrives.
        sendInviteMessageTextView.setEnabled(false);
        pinScheduleSendTimeTextView = findViewById(R.id.list_pin_tv_schedule_send_time);
        // This "now" text also works as a marker: createPinContent compares against it to decide
        // whether to substitute the current time.
        pinScheduleSendTimeTextView.setDetail(getResources().getString(R.string.rtc_now));
        pinScheduleSendTimeTextView.setArrowVisibility(View.VISIBLE);
        pinScheduleSendTimeTextView.setTitleColor(ContextCompat.getColor(this, R.color.color_normal_text));
        rtcPinReceiptLayout = findViewById(R.id.rl_rtc_pin_receipt);
        rtcPinReceiptTextView = findViewById(R.id.rtc_pin_tv_receipt);
        rtcPinReceiptNumberOne = findViewById(R.id.rtc_pin_tv_receipt_number_one);
        // Invitee count starts at 0; setReceiverLayoutView rewrites it with the real count.
        rtcPinReceiptNumberOne.setText(String.format(getResources().getString(R.string.rtc_joined_number), 0));
        rtcCreatePinReceiptRecyclerView = findViewById(R.id.rtc_recycler_create_pin_receipt);
        rtcCreatePinReceiptAdapter = new RTCCreatePinReceiptAdapter(this);
        rtcCreatePinReceiptRecyclerView.setAdapter(rtcCreatePinReceiptAdapter);
        rtcCreatePinReceiptRecyclerView.setLayoutManager(new GridLayoutManager(this, RTC_CREATE_PIN_RECEIPT_SPAN_COUNT, RecyclerView.VERTICAL, false));
        List<AsyncImageView> pinAsyncImageViewList = new ArrayList<>();
        pinAsyncImageViewList.add(createAddImageView());
        // An empty selection shows only the add button; the minus button is added only once
        // invitees exist.
        rtcCreatePinReceiptAdapter.setAsyncImageViewList(pinAsyncImageViewList);
        rtcCreatePinReceiptNestedScrollView = findViewById(R.id.rtc_nested_scroll_create_pin_receipt);
    }

    /**
     * Tapping the returned view opens the contact picker preloaded with the current receiverIds.
     */
    private AsyncImageView createAddImageView() {
        AsyncImageView imageView = new AsyncImageView(this);
        imageView.setLayoutParams(getLayoutParams());
        imageView.setImageResource(R.drawable.rce_ic_chat_add_member);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPinAddMemberSelectActivity();
            }
        });
        return imageView;
    }

    /**
     * Tapping the returned view opens the receiver list, where invitees can be removed.
     */
    private AsyncImageView createMinusImageView() {
        AsyncImageView imageView = new AsyncImageView(this);
        imageView.setLayoutParams(getLayoutParams());
        imageView.setImageResource(R.drawable.rce_ic_minus_group_member);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPinReceiverListActivity();
            }
        });
        return imageView;
    }

    private void initAction() {
        rtcJoinRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sendInviteMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendInviteMessageTextView.isEnabled()) {

                }
            }
        });

        rtcThemeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-checks every condition in isInputValid, including the invitee
                // list, not just this field.
                sendInviteMessageTextView.setEnabled(isInputValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because the LengthFilter caps input at 30, this length test can only match
                // exactly 30, so the notice shows whenever the field is full.
                if (s.toString().length() >= 30) {
                    Toast.makeText(RTCMainActivity.this, "输入长度不能超过30个字符", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rtcRoomIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same re-check as for the theme field.
                sendInviteMessageTextView.setEnabled(isInputValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 30) {
                    Toast.makeText(RTCMainActivity.this, "输入长度不能超过30个字符", Toast.LENGTH_SHORT).show();
                }
            }
        });
        pinScheduleSendTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is built on every tap, so no picker state carries over between
                // taps.
                initTimePicker(v);
            }
        });


        rtcPinReceiptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no invitees, the picker opens with null preselection lists; otherwise the
                // existing list screen is shown so current invitees can be edited.
                if (receiverArrayList.size() <= 0) {
                    BasePickActivity.startPickActivityForResult(
                            RTCMainActivity.this,
                            PinAddMemberSelectActivity.class,
                            101,
                            null,
                            null,
                            null,
                            null,
                            PinConstant.getMaxSelectCount(),
                            0,
                            From.PIN_ADD_MEMBER_SELECT.getFrom()
                    );
                } else {
                    gotoPinReceiverListActivity();
                }
                // This runs as soon as the other activity starts, before any result returns; the
                // result is checked again in onActivityResult.
                sendInviteMessageTextView.setEnabled(isInputValid());
            }
        });

    }

    private void initConfiguration() {
        LangUtils.RCLocale appLocale = RongConfigurationManager.getInstance().getAppLocale(this);
        RongConfigurationManager.getInstance().switchLocale(appLocale, this);
    }

    private boolean isInputValid() {
        // Passes only when the theme is non-empty, the room id has 1 to 30 characters, and
        // pinMessageInfo has a non-null, non-empty receipt id list. That list is set only in
        // setReceiverLayoutView, so the button stays off until a picker result arrives.
        return rtcThemeEditText.getText().length() > 0 && rtcRoomIdEditText.getText().length() > 0 && rtcRoomIdEditText.getText().length() <= 30 && pinMessageInfo.getReceiptIdList() != null && pinMessageInfo.getReceiptIdList().size() > 0;
    }

    private void initTimePicker(View v) {
        timePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Log.i("pvTime", "onTimeSelect");
                // A time already in the past is refused with a prompt, and the previous send time
                // and flags stay unchanged.
                if (date.getTime() < System.currentTimeMillis()) {
                    Toast.makeText(RTCMainActivity.this, RTCMainActivity.this.getString(R.string.rce_pin_delayed_time_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    // Locale.CHINA with the shared pattern gives text such as 2000/01/02 03:04:05
                    // for the detail row.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.CHINA);
                    final String timeText = simpleDateFormat.format(date);
                    pinScheduleSendTimeTextView.setDetail(timeText);
                    // Storing the millisecond time together with the delayed flag lets
                    // setReceiverLayoutView later reject a schedule that has expired while
                    // invitees were being picked.
                    pinMessageInfo.setSendTime(date.getTime());
                    pinMessageInfo.setNeedSendSms(true);
                    pinMessageInfo.setDelayed(true);
                    pinMessageInfo.setAttachmentCount(0);
                    // Here the button state depends on receivers, time and the theme and room id
                    // fields.
                    if (isInputValid() && receiverArrayList != null && receiverArrayList.size() > 0 && pinMessageInfo.getSendTime() >= System.currentTimeMillis()) {
                        sendInviteMessageTextView.setEnabled(true);
                    } else {
                        sendInviteMessageTextView.setEnabled(false);
                    }
                }
            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, true})
                .isDialog(true)
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("pvTime", "onCancelClickListener");
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .setType(new boolean[]{true, true, true, true, true, false})
                .build();

        // getDialog is non-null here because the builder was set to dialog mode; the check still
        // guards the layout changes.
        Dialog mDialog = timePickerView.getDialog();
        if (mDialog != null) {
            // Stretches the picker container to full width and pins it to the bottom, with zero
            // side margins, so it looks like a bottom sheet.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            timePickerView.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(com.bigkoo.pickerview.R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                // Dims the screen behind the picker to 30 percent.
                dialogWindow.setDimAmount(0.3f);
            }

        }
        timePickerView.show(v);
    }

    private String createPinContent(final String userName, final String receiverName) {
        // The detail row holds either the "now" marker text or a formatted scheduled time, as set
        // by initView and the time picker.
        String sendDateTime = pinScheduleSendTimeTextView.getDetail();
        // When no time was scheduled, the current moment is formatted with the same pattern, so
        // the content always shows a concrete time.
        if (getResources().getString(R.string.rtc_now).equals(sendDateTime)) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.CHINA);
            sendDateTime = simpleDateFormat.format(date);
        }
        // Fills the content template in this order: fixed title, sender name, send time, receiver
        // name.
        return String.format(getResources().getString(R.string.rtc_pin_content_exceple),
                getResources().getString(R.string.rtc_pin_content_title),
                userName,
                sendDateTime,
                receiverName);
    }


    @Override
    public void finish() {
        // Hides the keyboard tied to the theme field after finishing; each step is null-guarded
        // because the service, the view or its window token may be missing.
        super.finish();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (rtcThemeEditText != null) {
                if (rtcThemeEditText.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(rtcThemeEditText.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * 根据选择的联系人刷新接收人列表
     */
    private void setReceiverLayoutView(Intent data) {
        // Expects the "selectedContacts" parcelable list that both the picker and the receiver
        // list screen return under request code 101.
        receiverArrayList = data.getParcelableArrayListExtra("selectedContacts");
        // For any intent flags value other than 1, the list is reversed before it is shown.
        if (data.getFlags() != 1) {
            Collections.reverse(receiverArrayList);
        }
        final String curUserId = IMTask.IMKitApi.getCurrentUserId();
        StaffInfo curStaffInfo = null;
        // Only the first entry matching the current user id is removed, so the user never appears
        // as their own invitee.
        for (StaffInfo staffInfo1 : receiverArrayList) {
            if (staffInfo1.getUserId().equals(curUserId)) {
                curStaffInfo = staffInfo1;
                break;
            }
        }
        if (curStaffInfo != null) {
            receiverArrayList.remove(curStaffInfo);
        }
        // Disabled when pinContent is empty, longer than 5001 characters, or there are no
        // invitees. Otherwise a delayed send whose time has already passed also disables the
        // button, and pinContent is copied into pinMessageInfo.
        if (TextUtils.isEmpty(pinContent) || pinContent.length() > 5001 || receiverArrayList.size() <= 0) {
            sendInviteMessageTextView.setEnabled(false);
        } else {
            if (pinMessageInfo.getDelayed() && pinMessageInfo.getSendTime() < System.currentTimeMillis()) {
                sendInviteMessageTextView.setEnabled(false);
            } else {
                sendInviteMessageTextView.setEnabled(true);
            }
            pinMessageInfo.setContent(pinContent);
        }
        // The list is cleared and handed to pinMessageInfo before being refilled, so the stored
        // receipt ids always match this result and are empty when the selection is empty.
        receiverIds.clear();
        pinMessageInfo.setReceiptIdList(receiverIds);
        if (receiverArrayList.size() > 0) {
            rtcCreatePinReceiptRecyclerView.removeAllViews();
            for (StaffInfo bean : receiverArrayList) {
                receiverIds.add(bean.getUserId());
            }
            // Grid order is add button, minus button, then one avatar per invitee in list order.
            List<AsyncImageView> pinAsyncImageViewList = new ArrayList<>();
            AsyncImageView addImageView = createAddImageView();
            pinAsyncImageViewList.add(addImageView);
            AsyncImageView pinMinusImageView = createMinusImageView();
            pinAsyncImageViewList.add(pinMinusImageView);

            for (final StaffInfo bean : receiverArrayList) {
                AsyncImageView pinAsyncImageView = new AsyncImageView(this);
                pinAsyncImageView.setCornerRadius(4);
                pinAsyncImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                pinAsyncImageView.setLayoutParams(getLayoutParams());
                String avatar = bean.getPortraitUrl();
                // Invitees with no portrait URL get a generated default avatar;
                // rc_default_portrait stays as the fallback image.
                if (TextUtils.isEmpty(avatar)) {
                    avatar = DefaultPortraitGenerate.generateDefaultAvatar(bean);
                }
                pinAsyncImageView.setAvatar(avatar, R.drawable.rc_default_portrait);
                pinAsyncImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RTCMainActivity.this, UserDetailActivity.class);
                        intent.putExtra(Const.USER_ID, bean.getUserId());
                        startActivity(intent);
                    }
                });
                pinAsyncImageViewList.add(pinAsyncImageView);
            }
            int receiverNumber = receiverArrayList.size();
            // More than 14 invitees (2 rows of 7) caps the scroll area at 86dp. For example, 15
            // invitees give 17 cells, which need 3 rows, so the area scrolls instead of growing.
            if (receiverNumber > 2 * RTC_CREATE_PIN_RECEIPT_SPAN_COUNT) {
                ViewGroup.LayoutParams layoutParams = rtcCreatePinReceiptNestedScrollView.getLayoutParams();
                layoutParams.height = (int) (86 * getResources().getDisplayMetrics().density);
                rtcCreatePinReceiptNestedScrollView.setLayoutParams(layoutParams);
            }
            rtcCreatePinReceiptAdapter.setAsyncImageViewList(pinAsyncImageViewList);
        } else {
            rtcCreatePinReceiptRecyclerView.removeAllViews();
            List<AsyncImageView> pinAsyncImageViewList = new ArrayList<>();
            pinAsyncImageViewList.add(createAddImageView());
            rtcCreatePinReceiptAdapter.setAsyncImageViewList(pinAsyncImageViewList);
        }
        // Shows the count without the current user, because that entry was removed above.
        rtcPinReceiptNumberOne.setText(String.format(getResources().getString(R.string.rtc_joined_number), receiverArrayList.size()));
    }

    /**
     * 设置RecyclerView中单个AsyncImageView布局参数属性
     */
    private LinearLayout.LayoutParams getLayoutParams() {
        int imageSize = (int) RTCMainActivity.this.getResources().getDimension(R.dimen.rce_dimen_size_36);
        int paddingValue = (int) RTCMainActivity.this.getResources().getDimension(R.dimen.rce_dimen_size_14);
        // Each grid cell gets an equal share of the screen width minus side padding, and the left
        // margin is whatever remains after the image. For example, with a 1080 px screen, 42 px
        // padding and a 108 px image: (1080 - 84) / 7 = 142 after integer division, so the margin
        // is 142 - 108 = 34 px.
        int marginValue = (RongUtils.getScreenWidth() - 2 * paddingValue) / RTC_CREATE_PIN_RECEIPT_SPAN_COUNT;
        marginValue = marginValue - imageSize;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        layoutParams.setMargins(marginValue, 0, 0, 0);
        return layoutParams;
    }


    /**
     * 选择联系人
     */
    private void gotoPinAddMemberSelectActivity() {
        // The current receiverIds are passed as both preselection lists, so the picker opens with
        // existing invitees marked.
        BasePickActivity.startPickActivityForResult(
                this,
                PinAddMemberSelectActivity.class,
                101,
                receiverIds,
                receiverIds,
                null,
                null,
                PinConstant.getMaxSelectCount(),
                0,
                From.PIN_ADD_MEMBER_SELECT.getFrom()
        );
    }

    /**
     * 点击减号进入列表显示
     */
    private void gotoPinReceiverListActivity() {
        Intent intent = new Intent(RTCMainActivity.this, PinReceiverListActivity.class);
        // The list screen gets the current ids and returns its edited selection under the same
        // request code, so its result goes through the same path as the picker's.
        intent.putStringArrayListExtra("receiver_id_list", receiverIds);
        intent.putExtra("pinIsFromDetail", false);
        // Request code 101 is shared with the picker, so onActivityResult handles both results the
        // same way.
        startActivityForResult(intent, 101);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                // Cancelled results and null data leave the current invitees untouched.
                if (resultCode == RESULT_OK && data != null) {
                    setReceiverLayoutView(data);
                    // The button's final state comes from this isInputValid call, which runs after
                    // setReceiverLayoutView has already set it.
                    sendInviteMessageTextView.setEnabled(isInputValid());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启动页面
     */
    public static void startActivity(Context context) {
        // Starts the screen with no extras; all its state is built in onCreate.
        Intent intent = new Intent(context, RTCMainActivity.class);
        context.startActivity(intent);
    }

}
