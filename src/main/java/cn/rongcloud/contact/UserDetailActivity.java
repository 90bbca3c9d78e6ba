/*
 * Shows a staff member's profile for the user id in the intent. createApp sizes the status bar
 * spacer, then exits if the chat:profile permission or the user id is missing. Otherwise it starts
 * the staff lookup and registers for EventBus call events. The two lookup callbacks share one
 * rule: accept the first non-null result, then only strictly newer versions. Each accepted result
 * replaces the StaffDetailFragment and stores the user's id, name and account in CommonConstant
 * before logging a radar event. Audio or video call clicks posted on the EventBus start a
 * one-to-one call to the event's target.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.callkit.CallContext;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//人员信息
public class UserDetailActivity extends BaseNoActionbarActivity {
    /**
     * Used as the saved-state key for the portrait URL and as the intent key for the boolean read
     * into isPrivate.
     */
    public static final String PORTRAIT = "PORTRAIT";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    /**
     * Last accepted staff info; later results must carry a higher version to replace it.
     */
    private StaffInfo newStaff;
    UserDetailBaseFragment fragment;

    /**
     * Passed to StaffDetailFragment.newInstance on each refresh.
     */
    private boolean isPrivate;
    private String userId;
    /**
     * Set from each accepted staff info and written out in onSaveInstanceState.
     */
    private String portrait;
    private String name;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_user_base_detail);
        FrameLayout container = findViewById(R.id.container);
        initStatusBarStyleTranspart(container);
        View viewBg = findViewById(R.id.viewBg);
        // Makes the spacer exactly as tall as the status bar; requestLayout applies the new
        // height.
        viewBg.getLayoutParams().height = ImmersionBar.getStatusBarHeight(this);
        Log.d(TAG, "状态栏createApp: " + ImmersionBar.getStatusBarHeight(this));
        viewBg.requestLayout();
        // The permission check runs before the intent is read, so a denied user triggers no lookup
        // and no EventBus registration.
        if (!UniformAuth.getInstance().hasPermission("chat:profile")) {
            SLog.e("Teams-Log", "UniformAuth", "无菜单chat:profile访问权限");
            finish();
            return;
        }
        userId = getIntent().getStringExtra(CommonConstant.ContactConst.USER_ID);
        // Missing extra defaults to false.
        isPrivate = getIntent().getBooleanExtra(PORTRAIT, false);
        if (TextUtils.isEmpty(userId)) {
            finishAfterTransition();
            return;
        }
        initStaffInfo();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The portrait is saved only when non-null, while the name is saved even when null.
        if (portrait != null) {
            outState.putString(PORTRAIT, portrait);
        }
        outState.putString(DISPLAY_NAME, name);
        super.onSaveInstanceState(outState);
    }


    /**
     * Both callbacks use the same acceptance rule, so results can arrive in either order. For
     * example, if version 3 is shown, another version 3 is ignored, while version 5 replaces the
     * fragment and the target fields.
     */
    private void initStaffInfo() {
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (staffInfo == null) {
                    return;
                }
                boolean shouldRefresh = false;
                if (newStaff == null) {
                    shouldRefresh = true;
                } else {
                    if (newStaff.getVersion() < staffInfo.getVersion()) {
                        shouldRefresh = true;
                    }
                }
                if (shouldRefresh) {
                    newStaff = staffInfo;
                    addFragment(staffInfo);
                    initBaseStaffInfo(staffInfo);
                }
            }
        }, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (staffInfo == null) {
                    return;
                }
                boolean shouldRefresh = false;
                if (newStaff == null) {
                    shouldRefresh = true;
                } else {
                    if (newStaff.getVersion() < staffInfo.getVersion()) {
                        shouldRefresh = true;
                    }
                }
                if (shouldRefresh) {
                    newStaff = staffInfo;
                    addFragment(staffInfo);
                    initBaseStaffInfo(staffInfo);
                }
            }
        });
    }

    private void addFragment(StaffInfo staffInfo) {
        if (staffInfo != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Each accepted refresh replaces the fragment in detail_content.
            // commitAllowingStateLoss lets a callback that arrives after state was saved still
            // commit, but that change is not kept on restore.
            fragment = StaffDetailFragment.newInstance(staffInfo, isPrivate);
            fragmentTransaction.replace(R.id.detail_content, fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * setTargetUserAccount must run first, because the radar key is read from the CommonConstant
     * fields it sets, e.g. account "jdoe" and name "Jo" give "jdoe_Jo".
     */
    private void initBaseStaffInfo(StaffInfo staffInfo) {
        // 设置账号信息
        setTargetUserAccount(staffInfo);
        name = staffInfo.getName();
        portrait = staffInfo.getPortraitUrl();
        //上报点击用户名片事件
        String mapKey = CommonConstant.targetUserAccount + "_" + CommonConstant.targetUserName;
        RadarUtils.getInstance().onEventVersion2("click_user_card", mapKey, "show");
    }

    /**
     * Sets the global target id and name. The account is the userName from the extra JSON, falling
     * back to the user id when the extra is empty, parses to null or is malformed JSON.
     */
    private void setTargetUserAccount(StaffInfo staffInfo) {
        //设置当前选择用户账号
        if (staffInfo == null) {
            return;
        }
        CommonConstant.targetUserId = staffInfo.getUserId();
        CommonConstant.targetUserName = staffInfo.getName();
        if (TextUtils.isEmpty(staffInfo.getExtra())) {
            CommonConstant.targetUserAccount = staffInfo.getUserId();
            return;
        }
        try {
            StaffExtraInfo staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
            if (staffExtraInfo != null) {
                CommonConstant.targetUserAccount = staffExtraInfo.userName;
            } else {
                CommonConstant.targetUserAccount = staffInfo.getUserId();
            }
        } catch (JsonSyntaxException e) {
            CommonConstant.targetUserAccount = staffInfo.getUserId();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in createApp.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread; starts a one-to-one audio call to the event's target id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StartAudioChatClickEvent event) {
        CallContext.startSingleAudioCall(this, event.targetId);
    }

    /**
     * Same as the audio handler, but starts a video call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StartVideoChatClickEvent event) {
        CallContext.startSingleVideoCall(this, event.targetId);
    }
}
