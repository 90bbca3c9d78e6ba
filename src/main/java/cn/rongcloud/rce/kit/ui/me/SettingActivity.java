/*
 * Settings screen with rows for notification, overlay and calendar permission status, a
 * meeting-detection switch, language, cache and data clearing, network diagnosis, security and
 * logout. createApp binds the view model, then finds the views, then fills the language and switch
 * states; initMultiLanguage relies on the fields that initView assigns. Clicks come through
 * onNoDoubleClick, which branches on the view id to open other screens, system settings pages or
 * confirmation dialogs. resumeApp refreshes the permission rows, and the calendar switch is
 * re-synced to the real READ_CALENDAR grant. Logout goes through LoginViewModel, whose LiveData
 * drives the progress indicator and a VPN logout event.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.DataCleanManager;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.bean.LocaleLanguage;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.model.LogoutReason;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.elnerel.sase.data.SaseStateEnum;
import com.brivario.microapplication.ai.AiRecordManager;
import com.brivario.pushperm.ResultCallback;
import com.brivario.pushperm.RongPushPremissionsCheckHelper;
import com.brivario.pushperm.perm.PermissionStatus;
import com.brivario.pushperm.perm.PermissionType;
import com.brivario.teams.qrcode.IntentIntegrator;
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;
import com.xuexiang.xutil.XUtil;

import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallFloatBoxView;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingFloatBoxView;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.imkit.event.actionevent.YunShuLogoutEvent;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.utils.language.LangUtils;
import io.rong.imkit.utils.language.RongConfigurationManager;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends BaseActivity implements NoDoubleClickListener {

    private static final int REQUEST_MAIN_COMPANY = 0;
    /**
     * Request code for the app-details settings page opened from the calendar switch;
     * onActivityResult matches it to re-read the permission when that page returns.
     */
    private static final int REQUEST_MOBILE_CALENDAR = 1001;
    private ListItemTextView litvNotification;
    private ListItemTextView litvSetOverLayPermission;
    private ListItemSwitchButton litvSetMobileCalendarPermission;
    private ListItemSwitchButton switchDetectMeetings;
    private ListItemTextView mSecuritySettingItem;
    private ListItemTextView litvMultiLanguage;
    /**
     * Language resolved in initMultiLanguage, passed on as the "selectedLanguage" extra when the
     * language screen opens; stays null if the tag has no matching entry.
     */
    private LocaleLanguage curLocaleLanguage;
    /**
     * Kept as a field so logout() can close the confirmation dialog once the logout request has
     * been sent.
     */
    private PromptDialog confirmQuitLogin;
    /**
     * True only while syncCalendarPermissionSwitch sets the switch from code, so the change
     * listener can tell that from a user toggle.
     */
    private boolean syncingCalendarSwitch;
    private LoginViewModel loginViewModel;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_setting);
        initViewModel();
        initView();
        initMultiLanguage();
    }

    @Override
    protected void initViewModel() {
        // Both observers are bound to this activity's lifecycle, so they stop delivering once the
        // screen is destroyed.
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        loginViewModel.getLoadingLiveData().observe(this, aBoolean -> {
            if (aBoolean) {
                showLoading();
            } else {
                cancelLoading();
            }
        });

        // The emitted boolean is not read: every logout emission checks the YunShu VPN state, and
        // a YunShuLogoutEvent is posted only while that state is Connected.
        loginViewModel.getLogoutLiveData().observe(this, aBoolean -> {
            if (YunShuVpnUtils.Companion.getInstance().getCurrentState() == SaseStateEnum.Connected){
                EventBus.getDefault().post(new YunShuLogoutEvent());
            }
        });

    }

    /**
     * Registers this activity as the click listener on each row, so all taps go to
     * onNoDoubleClick. The calendar item gets its switch listener later, in initMultiLanguage.
     */
    public void initView() {
        litvNotification = findViewById(R.id.liv_setting_notification);
        litvSetOverLayPermission = findViewById(R.id.liv_setting_overlay_permission);
        litvSetMobileCalendarPermission = findViewById(R.id.liv_setting_mobile_calendar_permission);
        switchDetectMeetings = findViewById(R.id.view_switch_detect_meetings);
        litvNotification.setOnClickListener(this);
        litvSetOverLayPermission.setOnClickListener(this);
        ListItemTextView litvClearCache = findViewById(R.id.liv_setting_clear_cache);
        litvClearCache.setBackgroundResource(R.drawable.bg_ffffff_16);
        litvClearCache.setOnClickListener(this);
        findViewById(R.id.liv_setting_clear_all_data).setOnClickListener(this);
        litvMultiLanguage = findViewById(R.id.liv_setting_multi_language);
        litvMultiLanguage.setOnClickListener(this);
        findViewById(R.id.liv_setting_netdiag).setOnClickListener(this);
        ListItemTextView listItemTextViewSafty = findViewById(R.id.liv_setting_safty);
        listItemTextViewSafty.setBackgroundResource(R.drawable.bg_ffffff_16);
        listItemTextViewSafty.setOnClickListener(this);
        findViewById(R.id.tv_exit).setOnClickListener(this);
    }

    /**
     * Picks the locale in three steps: the one stored by LanguageUtil, else the first entry of the
     * adjusted default locale list, else zh-CN. A locale of zh-CN gives the tag "zh-CN", which
     * LanguageUtil maps to a LocaleLanguage whose firstLevelTitle becomes the row's detail text.
     */
    private void initMultiLanguage() {
        Locale locale = LanguageUtil.getInstance().getLocale();
        if (locale == null) {
            LocaleListCompat localeList = LocaleListCompat.getAdjustedDefault();
            if (!localeList.isEmpty()) {
                locale = localeList.get(0);
            } else {
                locale = new Locale("zh", "CN");
            }
        }
        Log.d(TAG, "切换语言initMultiLanguage: " + (locale == null));
        if (locale != null && litvMultiLanguage != null) {
            String tag = locale.toLanguageTag();
            Log.d(TAG, "切换语言initMultiLanguage: languageTag:" + tag);
            curLocaleLanguage = LanguageUtil.getInstance().getLocaleLanguageString(tag);
            // An unmatched tag leaves curLocaleLanguage null and shows an empty detail instead of
            // failing.
            litvMultiLanguage.setDetail(curLocaleLanguage != null ? curLocaleLanguage.firstLevelTitle : "");
        }
        // The switch starts from the cached flag: unchecked while detection is forbidden.
        switchDetectMeetings.setChecked(!TeamsCacheUtil.getInstance().getTeamsForbidReadBookMeetings());
        switchDetectMeetings.setEnabled(true);
        // The listener is attached after setChecked, so showing the screen does not write
        // the cache. The cached flag is the inverse of the switch: an unchecked switch stores
        // forbid = true.
        switchDetectMeetings.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "开关onCheckedChanged: isChecked：" + isChecked);
                TeamsCacheUtil.getInstance().cacheTeamsForbidReadBookMeetings(!isChecked);
            }
        });
        // Initial state is set before the listener is attached, so this first setChecked cannot
        // open the settings page.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        litvSetMobileCalendarPermission.setChecked(permissionGranted);
        litvSetMobileCalendarPermission.setEnabled(true);
        // Runtime permission can't be toggled in place, so any user flip, on or off, sends the
        // user to the app-details settings page. The switch shows the new position until the page
        // returns and syncCalendarPermissionSwitch corrects it.
        litvSetMobileCalendarPermission.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "开关onCheckedChanged isChecked: " + isChecked + " syncingCalendarSwitch:" + syncingCalendarSwitch);
                if (syncingCalendarSwitch) {
                    return;
                }
                final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MOBILE_CALENDAR);
            }
        });
    }

    /**
     * Forces the calendar switch to match the actual READ_CALENDAR grant. The flag is raised
     * around setChecked because that call fires the change listener; without it, each sync would
     * open the settings page again. Example: the user flips the switch on, denies access in
     * settings and comes back, so granted is false and the switch returns to unchecked without a
     * new redirect.
     */
    private void syncCalendarPermissionSwitch() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        syncingCalendarSwitch = true;
        litvSetMobileCalendarPermission.setChecked(permissionGranted);
        Log.d(TAG, "开关syncCalendarPermissionSwitch: ");
        syncingCalendarSwitch = false;
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        if (RongPushPremissionsCheckHelper.checkPermisson(this, PermissionType.PERM_NOTIFICATION) == PermissionStatus.CLOSED) {
            openRelatedPermission(litvNotification);
        } else {
            litvNotification.setDetail("");
        }
        if (Settings.canDrawOverlays(this)) {
            litvSetOverLayPermission.setDetail("");
        } else {
            openRelatedPermission(litvSetOverLayPermission);
        }
        syncCalendarPermissionSwitch();
    }

    /**
     * Builds a detail text led by a 15dp error icon. The leading "A" is only a slot: the ImageSpan
     * over index 0 to 1 draws the drawable in place of that character, followed by the "go to
     * open" string.
     */
    private void openRelatedPermission(ListItemTextView listItemTextView) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.rc_ic_error_notice);
        int size = RongUtils.dip2px(15f);
        drawable.setBounds(0, 0, size, size);
        ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER);
        SpannableStringBuilder sb = new SpannableStringBuilder("A" + getString(R.string.rce_go_to_open));
        sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        listItemTextView.setDetail(sb);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MOBILE_CALENDAR) {
            Log.d(TAG, "开关onActivityResult: ");
            syncCalendarPermissionSwitch();
        }
    }

    /**
     * An explicit app locale of China or US picks the matching label. Any other app locale falls
     * back to the system language: "zh" gives the Chinese label, and anything else, for example
     * "fr", gives the English one.
     */
    private String getLanguageStr() {
        LangUtils.RCLocale curLocale = RongConfigurationManager.getInstance().getAppLocale(this);
        Locale systemLocale = RongConfigurationManager.getInstance().getSystemLocale();
        if (curLocale == LangUtils.RCLocale.LOCALE_CHINA) {
            return getString(R.string.rce_locale_zh);
        } else if (curLocale == LangUtils.RCLocale.LOCALE_US) {
            return getString(R.string.rce_locale_en);
        }
        if (systemLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return getString(R.string.rce_locale_zh);
        } else {
            return getString(R.string.rce_locale_en);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.liv_setting_netdiag) {
            Intent intent = new Intent(SettingActivity.this, NetdiagActivity.class);
            startActivity(intent);
            overridePendingTransition(cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out);
        } else if (v.getId() == R.id.liv_setting_safty) {
            Intent intent = new Intent(SettingActivity.this, SaftyActivity.class);
            startActivity(intent);
            overridePendingTransition(cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out);
        } else if (v.getId() == R.id.liv_setting_overlay_permission) {
            final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + getPackageName()));
            // The returned result is not inspected; the overlay row's state is re-read in
            // resumeApp.
            startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
        } else if (v.getId() == R.id.liv_setting_mobile_calendar_permission) {
            final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_MOBILE_CALENDAR);
        } else if (v.getId() == R.id.liv_setting_notification) {
            // The helper reports through the callback: if notifications are already on, the
            // notification settings screen opens; on failure, the system notification page opens
            // instead.
            RongPushPremissionsCheckHelper.checkAndShowDialog(this, PermissionType.PERM_NOTIFICATION, new ResultCallback() {
                @Override
                public void onAreadlyOpened(String s) {
                    if (TextUtils.equals(s, PermissionType.PERM_NOTIFICATION.getValue())) {
                        litvNotification.setDetail("");
                        Intent intent = new Intent(SettingActivity.this, SetNotificationActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public boolean onBeforeShowDialog(String s) {
                    return false;
                }

                @Override
                public void onGoToSetting(String s) {

                }

                @Override
                public void onFailed(String s, FailedType failedType) {
                    if (TextUtils.equals(s, PermissionType.PERM_NOTIFICATION.getValue())) {
                        litvNotification.setDetail("");
                        // 跳转到系统设置开启通知
                        Intent intent;
                        // The per-app notification settings action exists from API 26 (O); older
                        // versions fall back to the general app-details page addressed by package
                        // URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                        }
                        startActivity(intent);
                    }
                }
            });
            // Logged right after the check starts, whatever the callback later reports.
            String userId = CacheTask.getInstance().getMyUserAccount();
            RadarUtils.getInstance().onEventVersion2("click_setting_item", userId, "newMsgNotification");
        } else if (v.getId() == R.id.liv_setting_clear_cache) {
            // The expected savings figure is computed once, when the dialog is built, so it
            // reflects the cache size at the moment of the tap.
            PromptDialog promptDialog = PromptDialog.newInstance(
                    this,
                    getString(R.string.rce_clear_cache_prompt),
                    getString(R.string.rce_expected_savings) + DataCleanManager.getAllCacheSize(this),
                    getString(R.string.rce_confirm));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    DataCleanManager.cleanApplicationAllCache(SettingActivity.this);
                    Toast.makeText(SettingActivity.this, getString(R.string.rce_clear_cache_success), Toast.LENGTH_SHORT).show();
                    // Unlike the reset and logout rows, this event is logged only after the user
                    // confirms.
                    String userId = CacheTask.getInstance().getMyUserAccount();
                    RadarUtils.getInstance().onEventVersion2("click_setting_item", userId, "clearAppCache");
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            promptDialog.show();
        } else if (v.getId() == R.id.liv_setting_clear_all_data) {
            // Logged before the dialog appears, so a cancelled reset is still counted.
            String userId = CacheTask.getInstance().getMyUserAccount();
            RadarUtils.getInstance().onEventVersion2("click_setting_item", userId, "resetApp");
            PromptDialog promptDialog = PromptDialog.newInstance(
                    this,
                    "",
                    getString(R.string.rce_clear_all_data_prompt),
                    getString(R.string.rce_confirm));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // All app data is wiped before the restart, so the app comes back up in its
                    // initial state.
                    DataCleanManager.cleanApplicationAllData(SettingActivity.this);
                    XUtil.rebootApp();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            promptDialog.show();
        } else if (v.getId() == R.id.tv_exit) {
            // Logged on the tap itself; the separate click_exit_login_btn event below marks a
            // confirmed logout.
            String userId = CacheTask.getInstance().getMyUserAccount();
            RadarUtils.getInstance().onEventVersion2("click_setting_item", userId, "logout");
            confirmQuitLogin = PromptDialog.newInstance(this, "", getString(R.string.rce_logout_prompt));
            confirmQuitLogin.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // 清理悬浮呼叫窗口
                    CallFloatBoxView.getInstance().hideFloatBox();
                    MeetingFloatBoxView.getInstance().hideFloatBox();
                    AiRecordManager.getInstance().forceCleanupOnLogout(SettingActivity.this);
                    // 退出登录前，先挂断电话
                    if (CallManager.getInstance().isInCall()) {
                        CallManager.getInstance().callHangUp(CallDisconnectedReason.HANGUP, CallManager.DIRECTION.SELF);
                    }
                    if (MeetingManager.getInstance().isInConference()) {
                        MeetingManager.getInstance().disconnect();
                    }
                    RadarUtils.getInstance().onEvent("click_exit_login_btn");
                    logout();
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            confirmQuitLogin.show();
        } else if (v.getId() == R.id.liv_setting_multi_language) {
            Intent intent = new Intent(this, SettingMultiLanguageActivity.class);
            intent.putExtra("selectedLanguage", curLocaleLanguage);
            startActivity(intent);
            overridePendingTransition(cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Replaces the default bar with a layout that has a back icon and a title; the back icon
        // finishes the activity with its exit transition.
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = view.findViewById(R.id.ibtn_back);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishAfterTransition();
            }
        });
        tvTitle.setText(R.string.rce_me_setting);
    }

    /**
     * Sends an active logout with the "logout-normal" tag; progress and the follow-up VPN event
     * arrive through the observers set in initViewModel. The dialog is checked for null and
     * showing before cancel because it may already have been dismissed.
     */
    private void logout() {
        loginViewModel.logout("logout-normal", LogoutReason.ACTIVE_LOGOUT);
        if (confirmQuitLogin != null && confirmQuitLogin.isShowing()) {
            confirmQuitLogin.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "云枢onDestroy:SettingActiivty ");
    }

}
