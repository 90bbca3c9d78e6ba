/*
 * Builds a contact detail card: name, portrait with an optional pendant overlay, gender icon,
 * robot creator and type rows, job tags, personal status and chat or call buttons. The lifecycle
 * sets the order: onCreate reads the StaffInfo argument and the host intent flags, onCreateView
 * inflates the layout and sets button visibility from permissions and staff state, and
 * onViewCreated fills the card. Filling the card starts two asynchronous requests, for the pendant
 * and the personal status, whose UI-thread callbacks update widgets later. The name and portrait
 * fields are shared by saved state, the portrait click and text chat, and the audio and video
 * hooks are empty so subclasses can supply calls.
 */
package cn.rongcloud.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.EntrancePendantsItemBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.OptionMenuPersonalStatus;
import cn.rongcloud.widget.PillIconTextView;
import cn.rongcloud.widget.RadiusPendantView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamslib.config.ContactPermFilterUtil;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RobotCategoryHelper;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.PersonalStatusTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class UserDetailBaseFragment extends BaseFragment {
    private static final String TAG = "UserDetailBaseFragment";

    /**
     * Set only in onCreate from the "staffInfo" argument; initView and onViewCreated read it, so
     * it must be in place before the view is built.
     */
    protected StaffInfo staffInfo;

    protected String userId;

    protected String name;

    protected String portrait;

    /**
     * The signed-in user's own record, taken from the cache in initVariables.
     */
    protected StaffInfo myStaffInfo;

    protected TextView showName;

    protected RadiusPendantView userPortrait;

    protected Button startCallBtn;

    /**
     * Used both as a saved-state key and as the intent extra that hands the portrait URL to
     * UserBigPortraitActivity.
     */
    public static final String PORTRAIT = "PORTRAIT";

    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    protected TextView tvEnterpriseName;

    /**
     * Read from the host activity's intent, default false; this class only stores it for
     * subclasses.
     */
    protected boolean hideFullName;

    private String pendantUrl;

    private View rootView;

    protected LinearLayout llChatButton;

    protected OptionShowObserver optionShowObserver;

    protected EntrancePendantBean entrancePendantBean;

    private boolean isFromSearchSelect;

    protected LinearLayout basicInfoLayout;

    private ListItemTextView livRobotCreate;

    private ListItemTextView livRobotType;

    private LinearLayout llRobotRelate;

    private JobTagViewOther jobTagViewOther;

    private ScrollView view;

    protected LinearLayout detailInfoLayout;

    private IconBackgroundView closeUserDetail;

    private LinearLayout llyPersonalStatus;

    protected ImageView ivStatusIcon;

    protected TextView tvStatusTitle;

    protected ImageView ivStatusArrow;

    protected ImageView ivContactSex;
    private String displayName;
    /**
     * Computed once in onCreate from an org visibility check for userId; stays false when no
     * staffInfo argument was given.
     */
    protected boolean hasPerm;

    public void setOptionObserver(OptionShowObserver optionShowObserver) {
        this.optionShowObserver = optionShowObserver;
    }

    /**
     * The bundle key "staffInfo" must match the key onCreate reads, or staffInfo stays null.
     */
    public static UserDetailBaseFragment newInstance(StaffInfo staffInfo) {
        UserDetailBaseFragment fragment = new UserDetailBaseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("staffInfo", staffInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showStaffInfo(staffInfo);
        setPersonalStatus(staffInfo.getUserId());
        initJobTag(staffInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            staffInfo = getArguments().getParcelable("staffInfo");
            if (staffInfo != null) {
                Log.d(TAG, "onCreate: staffInfo:" + GsonUtil.getInstance().objToJson(staffInfo));
                userId = staffInfo.getUserId();
                name = staffInfo.getName();
                hasPerm = ContactPermFilterUtil.getInstance().isOrgStaffDetailVisible(userId);
                EsReportUtils.getInstance().reportUserDetails(userId);

            }
        }
        initVariables(savedInstanceState);
    }

    /**
     * Calls getActivity() directly, so the fragment must already be attached to an activity when
     * onCreate runs.
     */
    private void initVariables(Bundle savedInstanceState) {
        myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        hideFullName =
                getActivity()
                        .getIntent()
                        .getBooleanExtra(CommonConstant.ContactConst.HIDE_FULL_NAME, false);
        isFromSearchSelect = getActivity().getIntent().getBooleanExtra(CommonConstant.ContactConst.IS_SELECT, false);

        // Only restored state sets portrait here; displayName is set but not read elsewhere in
        // this class.
        if (savedInstanceState != null) {
            this.portrait = savedInstanceState.getString(PORTRAIT);
            displayName = savedInstanceState.getString(DISPLAY_NAME);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A portrait that was never resolved is not saved, so restoring leaves it null and
        // showBaseInfo computes it again.
        if (portrait != null) {
            outState.putString(PORTRAIT, portrait);
        }
        // Saves the name field, which showBaseInfo may have replaced with a newer name, under the
        // DISPLAY_NAME key.
        outState.putString(DISPLAY_NAME, name);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = initView(inflater, container);
        return rootView;
    }

    public void showStaffInfo(StaffInfo staffInfo) {
        Log.d(TAG, "机器人initDepartmentView: " + GsonUtil.getInstance().objToJson(this.staffInfo));
        // Nothing is drawn before onCreateView has set rootView, so calling this earlier is a
        // no-op.
        if (staffInfo != null && rootView != null) {
            basicInfoLayout.setVisibility(View.VISIBLE);
            showBaseInfo(staffInfo);
        }
    }

    /**
     * Name and portrait come from the parameter, but the extra JSON (sex, creator, robot category)
     * is parsed from the staffInfo field.
     */
    private void showBaseInfo(StaffInfo staff) {
        portrait = staff.getPortraitUrl();
        name = staff.getName();
        showName.setText(name);
        // -1 marks unknown; it stays -1 when there is no extra or when parsing fails, and it feeds
        // the default avatar below.
        int sex = -1;
        int robotCategory = -1;
        String agentCreatorName = "";
        if (!TextUtils.isEmpty(staffInfo.getExtra())) {
            try {
                StaffExtraInfo staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                sex = staffExtraInfo.sex;
                agentCreatorName = staffExtraInfo.agentCreatorName;
                robotCategory = staffExtraInfo.robotCategory;
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
            // Compared against -1 below as the value for a category with no description. For
            // example, a creator name with robotCategory -1 shows the robot section with only the
            // creator row.
            int descResId = RobotCategoryHelper.getDescResId(robotCategory);

            // The whole robot section is hidden only when both the creator name and the type are
            // missing.
            if (TextUtils.isEmpty(agentCreatorName) && descResId == -1) {
                llRobotRelate.setVisibility(View.GONE);
            } else {
                llRobotRelate.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(agentCreatorName)) {
                    livRobotCreate.setVisibility(View.VISIBLE);
                    livRobotCreate.setDetail(agentCreatorName);
                } else {
                    livRobotCreate.setVisibility(View.GONE);
                }
                if (descResId != -1) {
                    livRobotType.setVisibility(View.VISIBLE);
                    livRobotType.setDetail(descResId);
                } else {
                    livRobotType.setVisibility(View.GONE);
                }
            }
            // 0 picks the male icon and background, 1 the female ones, and any other value hides
            // the icon. With no extra JSON this block is skipped and the layout's default icon
            // stays.
            if (sex == 0) {
                ivContactSex.setImageResource(R.drawable.qf_ic_man);
                rootView.setBackgroundResource(R.drawable.rce_shape_bg_user_datail_man_top_24);
            } else if (sex == 1) {
                ivContactSex.setImageResource(R.drawable.qf_ic_women);
                rootView.setBackgroundResource(R.drawable.rce_shape_bg_user_datail_woman_top_24);
            } else {
                ivContactSex.setVisibility(View.GONE);
            }
        }
        // Falls back to a generated avatar from name, userId and sex; sex is -1 when the extra was
        // missing or unparsable.
        if (TextUtils.isEmpty(portrait)) {
            portrait =
                    DefaultPortraitGenerate.generateDefaultAvatar(name, userId, sex);
        }

        // Checked again because the generator may also yield an empty value, in which case no
        // portrait or click handler is set.
        if (!TextUtils.isEmpty(portrait)) {
            userPortrait.setUserPortraitUrl(portrait);
            // Reads the portrait field when clicked, not when the listener is created. Each call
            // to showBaseInfo replaces the previous listener.
            userPortrait.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(getActivity(), UserBigPortraitActivity.class);
                    intent.putExtra(PORTRAIT, portrait);
                    startActivity(intent);
                }
            });
        }
        getMyPendantUrl();
    }

    /**
     * Hides the pendant first so an old pendant is not shown while the request runs. If the
     * request fails it stays hidden.
     */
    private void getMyPendantUrl() {
        userPortrait.setUserPortraitPendantVisible(View.GONE);
        Log.d(TAG, "个人挂件getMyPendantUrl: id：" + userId);
        UserTask.getInstance().requestWearPendantsData(userId,
                new SimpleResultCallback<EntrancePendantBean>() {
                    @Override
                    public void onSuccessOnUiThread(EntrancePendantBean data) {
                        // The bean is stored even when null, so entrancePendantBean always
                        // reflects the latest response.
                        setEntrancePendantBean(data);
                        // A missing response or a missing image URL hides the pendant and writes
                        // empty URLs to both cached staff records, so other screens stop showing
                        // an old pendant.
                        if (data == null) {
                            userPortrait.setUserPortraitPendantVisible(View.GONE);
                            UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", "", "");
                            UserTask.getInstance().updateStaffInfoPendantUrl(userId, "");
                        } else {
                            EntrancePendantsItemBean accessory = data.getAccessory();
                            if (accessory == null || TextUtils.isEmpty(accessory.getImgUrl())) {
                                userPortrait.setUserPortraitPendantVisible(View.GONE);
                                UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", "", "");
                                UserTask.getInstance().updateStaffInfoPendantUrl(userId, "");
                            } else {
                                userPortrait.setUserPortraitPendantUrl(accessory.getImgUrl());
                                // Keeps both cached records in step with the URL now shown.
                                UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", accessory.getImgUrl(), "");
                                UserTask.getInstance().updateStaffInfoPendantUrl(userId, accessory.getImgUrl());
                            }
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode e) {
                        super.onFailOnUiThread(e);
                    }
                });

    }

    /**
     * Left empty; the audio button calls it, so a subclass must override it for the button to do
     * anything.
     */
    protected void onStartAudioChatClick(View v) {
    }

    /**
     * Left empty; the video button calls it, so a subclass must override it for the button to do
     * anything.
     */
    protected void onStartVideoChatClick(View v) {
    }

    private void onTextChatClick(View v) {
        // The click can arrive after the fragment is detached, so the conversation is only opened
        // while an activity exists.
        if (getActivity() != null) {
            IMTask.IMKitApi.startConversation(getActivity(), Conversation.ConversationType.PRIVATE, userId, name);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private View initView(LayoutInflater inflater, ViewGroup container) {
        view = (ScrollView) inflater.inflate(R.layout.rce_fragment_base_user_detail, container, false);
        closeUserDetail = view.findViewById(R.id.close_user_detail);
        detailInfoLayout = view.findViewById(R.id.ll_detail_info);
        jobTagViewOther = view.findViewById(R.id.job_tab_view_other);
        // Job tag visibility follows the "m:label" permission here; isShowJobTag can later
        // override it.
        jobTagViewOther.setLayoutGravity(Gravity.LEFT);
        if (UniformAuth.getInstance().hasPermission("m:label")) {
            jobTagViewOther.setVisibility(View.VISIBLE);
        } else {
            jobTagViewOther.setVisibility(View.GONE);
        }
        basicInfoLayout = view.findViewById(R.id.ll_user_basic_info);
        showName = view.findViewById(R.id.tv_show_name);
        llRobotRelate = view.findViewById(R.id.ll_robot_relate);
        livRobotCreate = view.findViewById(R.id.liv_robot_creator);
        livRobotType = view.findViewById(R.id.liv_robot_type);
        tvEnterpriseName = view.findViewById(R.id.tv_enterprise_name);
        userPortrait = view.findViewById(R.id.img_user_portrait);
        // INVISIBLE keeps the pendant's space during layout until getMyPendantUrl decides whether
        // to show it.
        userPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
        llChatButton = view.findViewById(R.id.ll_chat_button_group);
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) llChatButton.getLayoutParams();
        // Lifts the button group above the status bar height plus 44 dp converted to pixels, so
        // the buttons are not covered at the bottom edge.
        buttonParams.bottomMargin = ImmersionBar.getStatusBarHeight(this) + ScreenUtil.dip2px(44.0F);
        llChatButton.setLayoutParams(buttonParams);
        llyPersonalStatus = view.findViewById(R.id.lly_personal_status);
        ivStatusIcon = view.findViewById(R.id.iv_status_icon);
        tvStatusTitle = view.findViewById(R.id.tv_status_title);
        ivStatusArrow = view.findViewById(R.id.iv_status_arrow);
        ivContactSex = view.findViewById(R.id.iv_contact_sex);
        PillIconTextView startConversation = view.findViewById(R.id.tv_start_conversation);
        // These permission-based visibilities are set again in the staff-state check at the end of
        // initView, which decides the final state.
        startConversation.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:profile:chat") ? View.VISIBLE : View.GONE);
        startConversation.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onTextChatClick(view);
            }
        });
        PillIconTextView startAudioCall = view.findViewById(R.id.tv_start_audio_call);
        startAudioCall.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:rtc") ? View.VISIBLE : View.GONE);
        startAudioCall.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onStartAudioChatClick(view);
            }
        });
        PillIconTextView startVideoCall = view.findViewById(R.id.tv_start_video_call);
        startVideoCall.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:rtc") ? View.VISIBLE : View.GONE);
        startVideoCall.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                onStartVideoChatClick(view);
            }
        });
        // Closing finishes the host activity with a slide-down transition rather than popping only
        // this fragment.
        closeUserDetail.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (requireActivity() != null) {
                    requireActivity().finish();
                    requireActivity().overridePendingTransition(io.rong.imkit.R.anim.dialog_bottom_in,
                            io.rong.imkit.R.anim.dialog_bottom_out);
                }
            }
        });
        //机器人屏蔽聊天
        if (null == staffInfo || staffInfo.getState() != StaffInfo.StaffState.NORMAL ||
                TextUtils.equals(staffInfo.getUserId(), "fGpg5fuCsF2PWCD4uZ8Dzh")) {
            // INVISIBLE rather than GONE keeps the button row's space, so the layout does not
            // shift when chat is blocked for a missing staff record, a non-normal state or one
            // fixed user id.
            startConversation.setVisibility(View.INVISIBLE);
            startAudioCall.setVisibility(View.INVISIBLE);
            startVideoCall.setVisibility(View.INVISIBLE);
        } else {
            startConversation.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:profile:chat") ? View.VISIBLE : View.GONE);
            startAudioCall.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:rtc") ? View.VISIBLE : View.GONE);
            startVideoCall.setVisibility(CommonCacheUtil.getInstance().hasPermission("chat:rtc") ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    /**
     * Exposes the IS_SELECT intent flag, read in initVariables with default false, to subclasses.
     */
    protected boolean isFromSearchSelect() {
        return isFromSearchSelect;
    }

    /**
     * The label list is handed over unchanged with the user id; nothing happens when staffInfo is
     * null or the view is not yet inflated.
     */
    private void initJobTag(StaffInfo staffInfo) {
        if (staffInfo != null) {
            List<String> labels = staffInfo.getJob_tags();
            if (jobTagViewOther != null) {
                jobTagViewOther.refreshList(staffInfo.getUserId(), labels);
            }
        }
    }

    // 是否显示jobTag标签
    public void isShowJobTag(boolean isShow) {
        if (jobTagViewOther != null) {
            if (isShow) {
                jobTagViewOther.setVisibility(View.VISIBLE);
            } else {
                jobTagViewOther.setVisibility(View.GONE);
            }
        }
    }

    public void setEntrancePendantBean(EntrancePendantBean entrancePendantBean) {
        this.entrancePendantBean = entrancePendantBean;
    }

    public String getName() {
        return name;
    }

    public String getPortrait() {
        return portrait;
    }

    /**
     * Asynchronous; the block keeps its layout default until the callback arrives, and a null
     * result leaves it unchanged.
     */
    public void setPersonalStatus(String userId) {
        PersonalStatusTask.getInstance().getPersonalStatus(userId, new SimpleResultCallback<PersonalStatusModel>() {
            @Override
            public void onSuccessOnUiThread(final PersonalStatusModel statusModel) {
                if (statusModel == null) {
                    return;
                }

                if (statusModel.getId() == 1) {// 无状态
                    llyPersonalStatus.setVisibility(View.GONE);
                } else {
                    llyPersonalStatus.setVisibility(View.VISIBLE);
                    boolean isInnerStatus = statusModel.isInnerStatus();
                    String iconUrl = statusModel.getIconUrl();
                    String iconText = statusModel.getIconText();
                    String title = statusModel.getTitle();
                    // Built-in statuses load a remote icon URL. Custom ones map the icon text code
                    // to an emoji drawable and fall back to the default status icon when the code
                    // is unknown.
                    if (isInnerStatus) {
                        GlideUtil.getInstance().loadImage(UserDetailBaseFragment.this, iconUrl, ivStatusIcon);
                    } else {
                        AndroidTextEmotionController.EmojiInfo emoji = AndroidTextEmotionController.getEmojiByCode(iconText);
                        int drawableResId = R.drawable.rce_ic_personal_status_default;
                        drawableResId = emoji != null ? emoji.resId : drawableResId;
                        GlideUtil.getInstance().loadImage(UserDetailBaseFragment.this, drawableResId, ivStatusIcon);
                    }

                    tvStatusTitle.setText(title);
                    // The menu uses the same model that was drawn, captured as final, and opens
                    // under the status block 10 px lower, with a short vibration.
                    llyPersonalStatus.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            new OptionMenuPersonalStatus(getContext(), statusModel).showAsDropDown(llyPersonalStatus, 0, 10);
                            SystemUtil.startVibrate(getContext());
                        }
                    });
                }
            }
        });
    }

    /**
     * Callback that a host registers through setOptionObserver to be told whether to show its
     * options.
     */
    public interface OptionShowObserver {

        void showOption(boolean isShow);
    }
}
