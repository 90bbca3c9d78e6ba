/*
 * Base screen that places a subclass's content in a linear container and owns a locked left drawer
 * holding the user's avatar, name, personal status, pendant, a rotating one-time code, job tags
 * and permission-gated menu items. Drawer data loads once about a second after the main queue
 * first goes idle, and again on every drawer open. With the g:nss permission, a trust switch in
 * the drawer drives a VPN session: turning it on first needs password or fingerprint verification
 * through two activity-scoped view models, and only a verified checked state reaches the
 * permission check and connect call. VPN results return as tagged LiveData events that reset the
 * switch and the verification flags.
 */
package cn.rongcloud.rce.kit.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.NavUserHeaderView;
import cn.rongcloud.common.PTPItemView;
import cn.rongcloud.common.VpnView;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.EntrancePendantsItemBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.guide.GuideManager;
import cn.rongcloud.rce.kit.ui.me.SetMyStaffProfileActivity;
import cn.rongcloud.rce.kit.ui.me.qr.PersonalQrCodeOverlayActivity;
import cn.rongcloud.rce.kit.ui.me.status.compose.NewPersonalStatusSelectActivity;
import cn.rongcloud.rce.kit.ui.widget.VerticalAlignTextSpan;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.NotchUtils;
import com.qihoo.android.apps.authenticator.util.AuthenticatorUtil;
import com.qihoo.android.apps.authenticator.util.OnNumberLinserner;
import com.elnerel.sase.SaseManager;
import com.elnerel.sase.data.SaseStateEnum;
import com.brivario.biometric.AuthErrorCode;
import com.brivario.biometric.BiometricUtil;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.microapplication.sdk.MicroAppEvent;
import com.brivario.password.PasswordViewModel;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamslib.vpn.yunshu.YunShuVpnUtils;
import com.brivario.vpn.VpnDealBean;
import com.brivario.vpn.VpnViewModel;
import com.xuexiang.xui.widget.guidview.GuideCaseView;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.event.Event;
import io.rong.imkit.event.actionevent.YunShuLogoutEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.feature.jobtag.JobViewListener;
import io.rong.imkit.feature.jobtag.widget.JobTagView;
import io.rong.imkit.model.AnnualReportAuthInfo;
import io.rong.imkit.model.ContactCard;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.VpnInfo;
import io.rong.imkit.model.response.JobTagListRepo;
import io.rong.imkit.picture.tools.ScreenUtils;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.PersonalStatusTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.VpnTask;
import io.rong.imkit.utils.YunShuPermissionCheckHelper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements NoDoubleClickListener so every drawer item registered with this activity as its click
 * listener ends up in onNoDoubleClick, which hands the view to the onDrawerItemClick hook for
 * subclasses.
 */
public class MainBaseActivity extends BaseNoActionbarActivity implements NoDoubleClickListener {

    public static final String ANNUAL_YEAR_REPORT = "/discover/yearEndReport?lk_meta=%7B%22hideNav%22%3A1%2C%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%2C%22statusBarStyle%22%3A1%7D&app_oplatform=360teams&win_id=yearly_report&teams_title=%E5%B9%B4%E5%BA%A6%E6%8A%A5%E5%91%8A&win_config=%7B%22width%22%3A375%2C%22height%22%3A816%2C%22resizable%22%3Afalse%2C%22maximizable%22%3Afalse%7D&navigation_to=win";
    private List<AnnualReportAuthInfo> annualReportList = new ArrayList<>();
    private LinearLayout contentLinearLayout;
    /**
     * Set in createApp and passed to initStatusBarStyle as the title bar, so it is padded below
     * the transparent status bar; subclasses fill it with their own action bar content.
     */
    protected View actionBarView;
    private String vpnCounterStr;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerbar;
    private DrawerLayout drawerLayout;
    private ScrollView navScroll;
    private NavUserHeaderView navUserHeader;
    private LinearLayout deviceAndQrContainer;
    private IconBackgroundView itemDevice;
    private PTPItemView itemPendants;
    private View itemPendantsLine;
    private ListItemSwitchButton trustSwitchButton;
    private VpnView vpnHeader;
    /**
     * Holds the last contract subject from the personal card request; it is shown as the
     * description line of the drawer header.
     */
    private String contractSubject;
    private JobTagView jobTagView;
    /**
     * Keeps the most recent wallet guide that showWalletGuideIfNeeded displayed; it stays null
     * when the wallet item is hidden or the guide manager returns no guide.
     */
    GuideCaseView guideGuideWallet = null;
    /**
     * Obtained from an application-scoped provider, so the same instance is shared beyond this
     * activity; its LiveData is split per page by the "MainBaseActivity" tag. It is only created
     * with the g:nss permission and stays null otherwise.
     */
    protected VpnViewModel vpnViewModel;
    /**
     * Like biometricViewModel, only created with the g:nss permission; null-checked wherever it
     * can be reached without that permission.
     */
    private PasswordViewModel passwordViewModel;
    private BiometricViewModel biometricViewModel;
    /**
     * Set from a successful password verification event when verification was started from the
     * switch, and cleared by the biometric observer on success or lockout, so each switch-started
     * flow is consumed once.
     */
    private boolean isStartFinger;
    /**
     * Set when the user accepts the fallback to password after too many fingerprint failures; the
     * switch change listener then checks the password flag instead of the fingerprint flag. Every
     * biometric result resets it to false.
     */
    private boolean isTooMany;

    @Override
    protected void onStart() {
        super.onStart();
        CacheManager.getInstance().isNeedPrivacyDialog();
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The order matters: the layout must be set before any findViewById, initStatusBarStyle
        // needs actionBarView, and initDrawerBar creates trustSwitchButton, which the view-model
        // observers bound below write to.
        super.createApp(savedInstanceState);
        // Registered here and unregistered in onDestroy. The @Subscribe handlers run on the main
        // thread.
        EventBus.getDefault().register(this);
        // Inflates the shell with the drawer and the ll_content container; subclasses add their
        // content into that container through addContentView, so they must do so after this runs.
        setContentView(R.layout.rce_activity_main_base);
        contentLinearLayout = findViewById(R.id.ll_content);
        actionBarView = findViewById(R.id.main_actionbar);
        initStatusBarStyle(actionBarView);
        initDrawerBar();
        SaseManager.initDeviceUUID(); //提前调用该方法赋值uuid
        // Without g:nss the three view models stay null; initTrustItemClick then hides the switch
        // and attaches no listeners, so the switch callbacks that use them without null checks are
        // never installed.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            bindPasswordViewModel();
            bindBiometricViewModel();
            bindVpnViewModel();
        }
    }

    private void checkStorageAvailable() {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread so the storage query does not block the UI. The
                // threshold 524288000 bytes is 500 × 1024 × 1024; for example 400 MB free
                // (419430400 bytes) is reported, 600 MB is not.
                long available = CommStorageUtils.getStorageAvailableBytes();
                // 可用空间低于500MB时上报预警
                if (available < 524288000L) {
                    SentryReportUtil.getInstance().reportStorageEmptyMessage(SentryReportUtil.ErrorInfo.DISK_STORAGE_EMPTY_EARLY_WARNING, available);
                }
            }
        });
    }

    private void bindBiometricViewModel() {
        // Activity-scoped, unlike the VPN view model, so fingerprint state is recreated with this
        // activity. The observer runs on the main thread while the activity is at least started.
        biometricViewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        biometricViewModel.getOperatorLiveData().observe(this, new Observer<AuthErrorCode>() {
            @Override
            public void onChanged(AuthErrorCode errorCode) {
                // Cleared on every result, so after a later success or a different error the
                // switch change listener goes back to checking the fingerprint flag rather than
                // the password flag.
                isTooMany = false;
                if (errorCode == AuthErrorCode.BIOMETRIC_SUCCESS) {
                    //表示是否从开启指纹开关判断指纹
                    if (isStartFinger) {
                        biometricViewModel.openFingerAuthSuccess();
                        isStartFinger = false;
                    }
                    if (biometricViewModel.isFingerFirstOpen()) {
                        biometricViewModel.saveFingerNoFirstOpen();
                        biometricViewModel.openFingerAuthSuccess();
                    }
                    // Checking the switch hands over to the change listener set in
                    // initTrustItemClick, which is where a checked and verified state turns into
                    // loading and a connection attempt.
                    trustSwitchButton.setChecked(true);
                    RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-switch", "finger");
                } else if (errorCode == AuthErrorCode.ERROR_LOCKOUT || errorCode == AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY) {
                    if (isStartFinger) {
                        isStartFinger = false;
                        ToastUtil.showToast(errorCode.getErrorMsg());
                    } else {
                        if (biometricViewModel.isFingerFirstOpen()) {
                            ToastUtil.showToast(errorCode.getErrorMsg());
                        } else {
                            // Accepting the dialog sets isTooMany and starts password verification
                            // with true, the same value a SaftyPwdSetEvent passes when a password
                            // already exists, so it goes straight to verifying rather than setting
                            // one up.
                            DialogUtils.alert(MainBaseActivity.this, "", BaseApplication.getContext().getString(com.brivario.biometric.R.string.qf_txt_biometric_finger_fail_times_too_many), new PromptDialog.OnPromptButtonClickedListener() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    isTooMany = true;
                                    //超过错误次数
                                    passwordViewModel.startVerify(MainBaseActivity.this, true);
                                }

                                @Override
                                public void onNegativeButtonClicked() {

                                }
                            }).show();
                        }
                    }
                } else {
                    // Any other error only shows its message; the switch keeps whatever state it
                    // already had.
                    ToastUtil.showToast(errorCode.getErrorMsg());
                }
            }
        });
    }

    @Override
    protected void initStatusBarStyle(View view) {
        // Makes the status bar transparent and uses titleBar so the given view gets top padding
        // equal to the status bar height instead of being drawn under it.
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_transparent1)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(view)
                .init();
    }

    /**
     * Inflating with a non-null root attaches the new views to contentLinearLayout directly;
     * calling this before createApp has set the container would fail.
     */
    protected void addContentView(int layoutId) {
        LayoutInflater.from(this).inflate(layoutId, contentLinearLayout);
    }

    protected void addContentView(View view) {
        contentLinearLayout.addView(view);
    }


    /**
     * The drawer is locked closed, so it cannot be swiped open; it opens only through
     * openLeftLayout.
     */
    protected void initDrawerBar() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navScroll = findViewById(R.id.nav_scroll);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = drawerLayout.findViewById(R.id.nav_view);

        ViewGroup.LayoutParams layoutParams = navigationView.getLayoutParams();
        // The drawer is the full screen width minus 53 dp; for example a 1080 px wide screen at
        // density 3 gives 1080 − 159 = 921 px, leaving a strip of the content visible.
        layoutParams.width = ScreenUtils.getScreenWidth(this) - ScreenUtils.dip2px(this, 53);
        navigationView.setLayoutParams(layoutParams);
        navUserHeader = navigationView.findViewById(R.id.view_user_info);
        deviceAndQrContainer = navigationView.findViewById(R.id.ll_icon_device_qr);
        jobTagView = navigationView.findViewById(R.id.view_job_tag);
        jobTagView.setJobViewListener(new JobViewListener() {
            @Override
            public void onDelete(JobTagListRepo.LabelData data) {
                getMyJobTag();
            }

            @Override
            public void onShowPop(JobTagListRepo.LabelData data) {

            }
        });
        if (UniformAuth.getInstance().hasPermission("m:label")) {
            jobTagView.setVisibility(View.VISIBLE);
        } else {
            jobTagView.setVisibility(View.GONE);
        }

        vpnHeader = navigationView.findViewById(R.id.view_vpn_code);
        LinearLayout.LayoutParams parentOuterDevice = new LinearLayout.LayoutParams(deviceAndQrContainer.getLayoutParams());
        int notchHeight = NotchUtils.getNotchHeight(this);
        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        int padding = ScreenUtil.dip2px(this, 10);
        // Top padding uses the notch height when the device has a notch and the status bar height
        // when the notch height is 0, so the header clears whichever is present; side padding is
        // 10 dp and bottom is 0.
        navigationView.setPadding(padding, notchHeight == 0 ? statusBarHeight : notchHeight, padding, 0);
        // These must run after the views above are looked up: initDrawerbarEvent sets listeners on
        // navUserHeader, and initTrustItemClick assigns trustSwitchButton, which later VPN and
        // biometric callbacks use.
        initItemClick();
        idleDealDrawerData();
        initDrawerbarEvent();
        initTrustItemClick();
        initSmartCardItemClick();
    }

    /**
     * The QR entry uses the cached m:qrcode permission to decide visibility; when hidden its
     * listener is still set but unreachable.
     */
    private void initSmartCardItemClick() {
        IconBackgroundView qrCode = navigationView.findViewById(R.id.view_qr_code);
        boolean needShowSmartCard = CommonCacheUtil.getInstance().hasPermission("m:qrcode");
        qrCode.setVisibility(needShowSmartCard ? View.VISIBLE : View.GONE);

        qrCode.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!SystemUtil.checkContextValid(v.getContext())) {
                    return;
                }
                // The click happens while the drawer is open, so openLeftLayout toggles it closed
                // before the overlay activity starts.
                openLeftLayout();

                Intent personIntent = new Intent(MainBaseActivity.this, PersonalQrCodeOverlayActivity.class);
                startActivity(personIntent);
            }
        });

    }

    private void idleDealDrawerData() {
        // Defers the first drawer load until the main message queue has nothing left to do,
        // keeping startup work ahead of it.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                //空闲时处理一些初始化数据的相关逻辑
                Log.d(TAG, "queueIdle: 初始化 queueIdle");
                // The extra 1000 ms delay on the UI thread pushes the storage check and the drawer
                // requests further past the first frames.
                ThreadManager.getInstance().runOnUIThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        checkStorageAvailable();
                        // 请求当前用户个人名片信息
                        getDrawerData();
                    }
                }, 1000L);
                // Returning false removes the idle handler after its first run, so this startup
                // load happens once; later loads come from drawer opens.
                return false;
            }
        });
    }

    /**
     * Called at startup and on every drawer open. Each request updates its own part of the drawer
     * independently, so their completion order does not matter.
     */
    private void getDrawerData() {
        String userAccount = CacheTask.getInstance().getAccount();
        if (!TextUtils.isEmpty(userAccount)) {
            // Only this request supplies the header description; the later call with "none"
            // refreshes avatar, name and pendant without touching the description, so whichever
            // finishes first cannot blank the other.
            UserTask.getInstance().requestPersonalCard(userAccount, new SimpleResultCallback<ContactCard>() {
                @Override
                public void onSuccessOnUiThread(ContactCard card) {
                    if (card != null) {
                        contractSubject = card.getContractSubject();
                        refreshNavigationViewHeaderUserWithThread(contractSubject);
                    }
                }
            });
        }else{
            SLog.w("Teams-Log", TAG, "getDrawerData: account为空，跳过请求用户名片");
        }
        // 请求头像和Tip
        refreshNavigationViewHeaderUserWithThread("none");
        // 请求个人状态
        refreshNavigationViewHeaderStatusFromTask();
        //请求VPN码和岗位标签
        startVPNCode();
        // Job tags and medals are fetched on each call with no caching here, so each drawer open
        // costs these network requests.
        getMyJobTag();
        //请求用户胸章信息
        requestWearPendantsData();

    }

    /**
     * Shows the locally stored status first for an instant header, then asks the server; nothing
     * happens without a user id or before the header view exists.
     */
    protected void refreshNavigationViewHeaderStatusFromTask() {
        String userId = CacheTask.getInstance().getUserId();

        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (navUserHeader == null) {
            return;
        }
        // The lambda-captured cached value is also used in the failure callback to decide whether
        // a fallback is still needed.
        PersonalStatusModel cached = PersonalStatusTask.getInstance().getPersonalStatusFromDb(userId);
        if (cached != null) {
            refreshNavigationViewHeaderStatus(cached);
        }
        // A successful server answer always replaces whatever the cached value showed.
        PersonalStatusTask.getInstance().getPersonalStatusFromServer(userId, new SimpleResultCallback<PersonalStatusModel>() {
            @Override
            public void onSuccessOnUiThread(PersonalStatusModel personalStatusModel) {
                refreshNavigationViewHeaderStatus(personalStatusModel);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // On failure, an earlier cached display is kept; otherwise the local store is read
                // again and shown if it now has a value, unless the activity is finishing.
                if (cached != null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                PersonalStatusModel personalStatusFromDb = PersonalStatusTask.getInstance()
                        .getPersonalStatusFromDb(
                                userId);
                if (personalStatusFromDb != null) {
                    refreshNavigationViewHeaderStatus(personalStatusFromDb);
                }
            }
        });
    }

    /**
     * Reads the stored staff info off the main thread and then hands it to the UI-thread path; if
     * no staff info is stored, the header is left untouched.
     */
    private void refreshNavigationViewHeaderUserWithThread(String tip) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {

            @Override
            public void run() {
                StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
                if (staffInfo != null) {
                    refreshNavigationViewHeaderUserWithUiThread(staffInfo, tip);
                }
            }
        });
    }

    /**
     * Only tries to show the guide when the wallet item is visible, which initItemClick ties to
     * the g:qifupay permission.
     */
    private void showWalletGuideIfNeeded() {
        View walletView = navigationView.findViewById(R.id.item_wallet);
        if (walletView.getVisibility() == View.VISIBLE) {
            guideGuideWallet = GuideManager.getInstance().showGuideWallet(this, walletView);
            if (guideGuideWallet != null)
                guideGuideWallet.show();
        }
    }


    /**
     * Fetches the user's job tags and shows at most the server's label limit, with the add button
     * enabled only while there is room.
     */
    private void getMyJobTag() {
        UserTask.getInstance().requestUserJobTagList(CacheManager.getInstance().getUserId(), new SimpleResultCallback<JobTagListRepo>() {
            @Override
            public void onSuccessOnUiThread(JobTagListRepo repo) {
                if (!isFinishing()) {
                    if (repo == null) {
                        return;
                    }
                    // For example, a limit of 3 with 5 labels shows the first 3 and disables
                    // adding; with 2 labels both show and adding stays enabled.
                    int limitSize = repo.getLabelNumberLimit();
                    List<JobTagListRepo.LabelData> list = repo.getLabelData();
                    //当list小于限制数量时，添加按钮可用，反之不可用
                    jobTagView.setEnableAdd(list.size() < limitSize);
                    if (jobTagView != null) {

                        // Lists of zero or one label are passed as they are; longer lists are cut
                        // to min(size, limit) by copying into a new list.
                        if (list.size() > 1) {
                            List<JobTagListRepo.LabelData> bagList = new ArrayList<>();
                            int size = list.size() < limitSize ? list.size() : limitSize;
                            for (int i = 0; i < size; i++) {
                                bagList.add(list.get(i));
                                jobTagView.refreshList(bagList);
                            }
                        } else {
                            jobTagView.refreshList(list);
                        }
                    }

                }
            }
        });

    }

    private void initDrawerbarEvent() {
        // The toggle gets no toolbar, so it serves only as a drawer listener here; each open
        // re-fetches drawer data and may show the wallet guide.
        drawerbar = new ActionBarDrawerToggle(MainBaseActivity.this, drawerLayout, null, R.string.qf_drawer_open, R.string.qf_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {  //抽屉打开
                super.onDrawerOpened(drawerView);
                if (!SystemUtil.checkContextValid(drawerView.getContext())) {
                    return;
                }
                getDrawerData();
                showWalletGuideIfNeeded();
            }

            @Override
            public void onDrawerClosed(View drawerView) {  //抽屉关闭
                super.onDrawerClosed(drawerView);
            }
        };
        // syncState aligns the toggle with the drawer's current state right after it is attached.
        drawerLayout.addDrawerListener(drawerbar);
        drawerbar.syncState();
        navUserHeader.setOnStatusClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!SystemUtil.checkContextValid(v.getContext())) {
                    return;
                }
                // 响应事件，跳转个人状态设置界面
                String userId = CacheTask.getInstance().getUserId();

                // Fetches the current status first so the selection screen opens with it; the
                // model is passed even when null.
                PersonalStatusTask.getInstance().getPersonalStatus(userId, new SimpleResultCallback<PersonalStatusModel>() {
                    @Override
                    public void onSuccessOnUiThread(PersonalStatusModel personalStatusModel) {
                        Log.d(TAG, "个人状态onSuccessOnUiThread:PersonalStatusModel ");
                        if (personalStatusModel != null) {
                            Log.d(TAG, "个人状态onSuccessOnUiThread: " + personalStatusModel.toString());
                        }
                        // Uses the view's context for the intent and the slide-in animation, which
                        // requires that context to be an activity for startActivity with options
                        // to behave as a normal activity launch.
                        Intent intent = new Intent(v.getContext(), NewPersonalStatusSelectActivity.class);
                        intent.putExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL, personalStatusModel);
                        v.getContext().startActivity(intent, ActivityOptions.makeCustomAnimation(
                                v.getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                        RadarUtils.getInstance().onEventVersion2("click_mine_item", userId, "personalStatus");

                    }
                });

            }
        });
        navUserHeader.setOnUserClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!SystemUtil.checkContextValid(v.getContext())) {
                    return;
                }
                // 响应事件，跳转个人信息展示界面
                Activity activity = (Activity) v.getContext();
                String userAccount = CacheTask.getInstance().getMyUserAccount();
                RadarUtils.getInstance().onEventVersion2("click_mine_item", userAccount, "userinfo");
                Intent intent = new Intent(v.getContext(), SetMyStaffProfileActivity.class);
                // Request code 40 is not 1, so when the user has g:nss the result is also
                // forwarded to passwordViewModel in onActivityResult.
                startActivityForResult(intent, 40, ActivityOptions.makeCustomAnimation(
                        MainBaseActivity.this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            }
        });
    }

    /**
     * Every item registered here uses this activity as its listener, so all of their clicks reach
     * onDrawerItemClick; the item and its bottom divider are shown or hidden together from the
     * same permission.
     */
    private void initItemClick() {
        itemDevice = navigationView.findViewById(R.id.item_device);
        itemDevice.setOnClickListener(MainBaseActivity.this);
        PTPItemView itemSetting = navigationView.findViewById(R.id.item_settings);
        itemSetting.setOnClickListener(MainBaseActivity.this);

        PTPItemView itemHomepage = navigationView.findViewById(R.id.item_homepage);
        View lineHomepage = navigationView.findViewById(R.id.item_homepage_bottom_line);
        itemHomepage.setOnClickListener(this);
        // Homepage visibility reads the cached permission store while the other gated items read
        // UniformAuth.
        itemHomepage.setVisibility(CommonCacheUtil.getInstance().hasPermission("m:homepage") ? View.VISIBLE : View.GONE);
        lineHomepage.setVisibility(CommonCacheUtil.getInstance().hasPermission("m:homepage") ? View.VISIBLE : View.GONE);

        PTPItemView itemContactCard = navigationView.findViewById(R.id.item_contactcard);
        View lineContactCard = navigationView.findViewById(R.id.item_contactcard_bottom_line);
        itemContactCard.setOnClickListener(this);
        itemContactCard.setVisibility(UniformAuth.getInstance().hasPermission("m:card") ? View.VISIBLE : View.GONE);
        lineContactCard.setVisibility(UniformAuth.getInstance().hasPermission("m:card") ? View.VISIBLE : View.GONE);

        PTPItemView itemWallet = navigationView.findViewById(R.id.item_wallet);
        View lineWallet = navigationView.findViewById(R.id.item_wallet_bottom_line);
        itemWallet.setOnClickListener(MainBaseActivity.this);
        itemWallet.setVisibility(UniformAuth.getInstance().hasPermission("g:qifupay") ? View.VISIBLE : View.GONE);
        lineWallet.setVisibility(UniformAuth.getInstance().hasPermission("g:qifupay") ? View.VISIBLE : View.GONE);
        PTPItemView itemCollect = navigationView.findViewById(R.id.item_collect);
        itemCollect.setOnClickListener(MainBaseActivity.this);
        PTPItemView itemAbout = navigationView.findViewById(R.id.item_about);
        itemAbout.setOnClickListener(MainBaseActivity.this);
        PTPItemView itemConfigurable = navigationView.findViewById(R.id.item_configurable);
        View lineConfigurable = navigationView.findViewById(R.id.item_configurable_bottom_line);
        itemConfigurable.setOnClickListener(MainBaseActivity.this);
        itemConfigurable.setVisibility(UniformAuth.getInstance().hasPermission("m:report") ? View.VISIBLE : View.GONE);
        lineConfigurable.setVisibility(UniformAuth.getInstance().hasPermission("m:report") ? View.VISIBLE : View.GONE);
        //胸章
        itemPendants = navigationView.findViewById(R.id.item_pendants);
        // The medal item's visibility is not set here; requestWearPendantsData shows or hides it
        // together with this line from the server's entry flag.
        itemPendantsLine = navigationView.findViewById(R.id.item_pendants_bottom_line);
        itemPendants.setOnClickListener(MainBaseActivity.this);

    }

    private void refreshItemPermissionIfNeeded() {
        PTPItemView itemContactCard = navigationView.findViewById(R.id.item_contactcard);
        itemContactCard.setVisibility(UniformAuth.getInstance().hasPermission("m:card") ? View.VISIBLE : View.GONE);

        PTPItemView itemWallet = navigationView.findViewById(R.id.item_wallet);
        itemWallet.setVisibility(UniformAuth.getInstance().hasPermission("g:qifupay") ? View.VISIBLE : View.GONE);
    }


    //点击item回调，由子类实现
    protected void onDrawerItemClick(View v) {

    }

    private void initTrustItemClick() {
        trustSwitchButton = navigationView.findViewById(R.id.view_switch_trust);
        // Without g:nss the switch is hidden and no listeners are attached, which keeps the null
        // view models from being reached through it.
        if (!UniformAuth.getInstance().hasPermission("g:nss")) {
            trustSwitchButton.setVisibility(View.GONE);
            return;
        } else {
            trustSwitchButton.setVisibility(View.VISIBLE);
        }
        trustSwitchButton.setSwitchButtonClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // 处理 VPN 按钮点击效果
                Log.d(TAG, "云枢VPN onNoDoubleClick: 11");
                // If the switch reads checked while another VPN is already active, it is turned
                // back off at once and an alert explains why, and no verification starts.
                if (trustSwitchButton.isChecked() && vpnViewModel.isOpenOtherVpn()) {
                    trustSwitchButton.setCheckedImmediately(false);
                    DialogUtils.alert(MainBaseActivity.this, "", getString(R.string.qf_txt_vpn_other_vpn_open), new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {

                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
                    return;
                }
                Log.d(TAG, "云枢VPN onNoDoubleClick: 22");
                // Otherwise verification starts; it turns the switch back off until verification
                // succeeds, and success checks it again.
                startVpnProcessVerify();
            }
        });
        trustSwitchButton.setSwitchButtonChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "云枢VPN监测onCheckedChanged: isChecked：" + isChecked);
                // A checked state only proceeds when the relevant verification flag is already
                // set; otherwise it returns and the verification flow will check the switch again
                // later.
                if (isChecked) {
                    //是否设置指纹登录且此时未被禁用指纹
                    if (biometricViewModel.isOpenFingerAuth() && !isTooMany) {
                        // Fingerprint enabled and not locked out means the fingerprint flag is
                        // required; otherwise the password flag is required.
                        if (!biometricViewModel.isFingerVerifySuccess()) {
                            SLog.d("Teams-Vpn", TAG, "云枢VPN监测onCheckedChanged onCheckedChanged: 指纹未设置", true);
                            return;
                        }
                    } else {
                        if (!passwordViewModel.isPasswordVerifySuccess()) {
                            SLog.d("Teams-Vpn", TAG, "云枢VPN监测onCheckedChanged onCheckedChanged: 密码未设置", true);
                            return;
                        }
                    }
                    // Shows the switch's loading progress through the view model's loading
                    // LiveData before the permission check and connection.
                    vpnViewModel.executeLoading(true);
                    Log.d(TAG, "云枢VPN监测onCheckedChanged: 开始连接vpn:" + vpnViewModel.getCurrentState());
                    checkYunShuNeedPermissions();
                } else {
                    Log.d(TAG, "云枢VPN监测onCheckedChanged: 开始关闭vpn：" + vpnViewModel.getCurrentState());
                    // Unchecking logs out only if the VPN is connected; otherwise nothing happens.
                    logoutYunShuVpn();
                }
            }
        });

    }

    /**
     * Public and also triggered by the logout event. It acts only when the view model reports
     * Connected, disconnects and logs out, and clears both verification flags so the next
     * switch-on must verify again.
     */
    public void logoutYunShuVpn() {
        if (vpnViewModel != null && vpnViewModel.getCurrentState() == SaseStateEnum.Connected) {
            //vpn退出逻辑
            SLog.d("Teams-Vpn", TAG, "云枢logoutYunShuVpn:vpn退出 ", true);
            vpnViewModel.disConnect();
            vpnViewModel.logout(VpnViewModel.VpnType.CLOUD_HUB);
            if (passwordViewModel != null) {
                passwordViewModel.setPasswordVerifySuccess(false);
            }
            if (biometricViewModel != null) {
                biometricViewModel.setFingerVerifySuccess(false);
            }
        }
    }

    private void startVpnProcessVerify() {
        Log.d(TAG, "云枢VPN onNoDoubleClick: 生物认证校验, 是否支持生物识别: " + BiometricUtil.getInstance().hasHardware(this));
        // Devices without biometric hardware always go through password verification.
        if (!BiometricUtil.getInstance().hasHardware(this)) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN: 设备不支持生物识别，走密码流程", true);
            // 设备不支持生物识别，走密码流程
            handlePasswordVerification();
            return;
        }

        //设备支持生物识别
        //如果此时用户是从开启switch按钮触发的，则在校验前先关闭按钮
        if (biometricViewModel.isOpenFingerAuth() && !biometricViewModel.isFingerVerifySuccess()
                && trustSwitchButton.isChecked()) {
            // Fingerprint is used only when it is enabled, not yet verified and the switch reads
            // checked; the result arrives in the biometric observer.
            SLog.d("Teams-Vpn", TAG, "云枢VPN  onNoDoubleClick: 生物认证校验", true);
            biometricViewModel.startVerify(this); //首先判断指纹注册
            // The switch is reset right away so it stays off until the verification result checks
            // it again.
            trustSwitchButton.setCheckedImmediately(false);
        } else {
            // Covers fingerprint not enabled, already verified, or the switch not checked; the
            // password method then decides whether anything is needed.
            handlePasswordVerification();
        }


    }

    /**
     * 处理密码验证
     */
    private void handlePasswordVerification() {
        SLog.d("Teams-Vpn", TAG, "云枢VPN handlePasswordVerification", true);
        // Runs only when the password is not yet verified and the switch reads checked; if already
        // verified, nothing is done here and the checked switch passes the change listener's
        // check.
        if (!passwordViewModel.isPasswordVerifySuccess() && trustSwitchButton.isChecked()) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN handlePasswordVerification: 查询是否设置过密码", true);
            // The answer arrives as a SaftyPwdSetEvent in bindPasswordViewModel, which then starts
            // verification in setup or verify mode.
            passwordViewModel.requestSecPwdState();
            trustSwitchButton.setCheckedImmediately(false);
        }
    }

    /**
     * 绑定密码校验模块的状态
     */
    private void bindPasswordViewModel() {
        // Activity-scoped; its page events carry two steps of the password flow: whether a
        // password exists, and the verification result.
        passwordViewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
        passwordViewModel.getPageEventLiveData().observe(this, new Observer<PageEvent>() {
            @Override
            public void onChanged(PageEvent event) {
                if (event instanceof Event.SaftyPwdSetEvent) {
                    //是否设置了安全密码，用来判断密码的登录方式 是先初始化还是直接校验
                    boolean success = ((Event.SaftyPwdSetEvent) event).success;
                    Log.d(TAG, "云枢 VPN监测onChanged: 是否已设置了密码：" + success);
                    // Passing the set-or-not answer through chooses between setting up a password
                    // and verifying an existing one.
                    passwordViewModel.startVerify(MainBaseActivity.this, success);
                } else if (event instanceof Event.SaftyPwdVerifyEvent) {
                    //密码校验成功
                    Event.SaftyPwdVerifyEvent verify = (Event.SaftyPwdVerifyEvent) event;
                    // Only success is handled; a failed or cancelled verification leaves the
                    // switch off, as startVpnProcessVerify left it.
                    if (verify.success) {
                        //表示是否从开启指纹开关判断指纹
                        isStartFinger = verify.isStartFinger;
                        Log.d(TAG, "云枢 VPN监测onChanged: isStartFinger：" + isStartFinger + " biometricViewModel.isFingerFirstOpen():" + biometricViewModel.isFingerFirstOpen());
                        Log.d(TAG, "云枢 VPN监测onChanged: hasHardware：" + BiometricUtil.getInstance().hasHardware(MainBaseActivity.this));
                        //检查手机是否有硬件(是否有指纹)
                        if (BiometricUtil.getInstance().hasHardware(MainBaseActivity.this)) {
                            //判断如果是点击switch触发则直接走指纹验证,提示开启指纹认证；其余情况走弹框提示需要开启指纹认证
                            if (isStartFinger || biometricViewModel.isFingerFirstOpen()) {
                                // Shown when verification came from the switch or fingerprint has
                                // never been offered: confirming starts fingerprint verification,
                                // whose success checks the switch; declining marks it offered and
                                // checks the switch on the password result.
                                DialogUtils.confirm(MainBaseActivity.this, "",
                                        getString(R.string.qf_txt_biometric_finger_dialog_verify_open),
                                        new PromptDialog.OnPromptButtonClickedListener() {
                                            @Override
                                            public void onPositiveButtonClicked() {
                                                biometricViewModel.startVerify(MainBaseActivity.this);
                                            }

                                            @Override
                                            public void onNegativeButtonClicked() {
                                                // Marking fingerprint as no longer first-open means
                                                // later password successes skip this dialog and
                                                // check the switch directly.
                                                biometricViewModel.saveFingerNoFirstOpen();
                                                trustSwitchButton.setChecked(true);
                                                RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-switch", "password");
                                            }
                                        }).show();
                            } else {
                                // Fingerprint already offered before: the password result alone
                                // checks the switch and leads into connection.
                                trustSwitchButton.setChecked(true);
                                RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-switch", "password");
                            }
                        } else {
                            trustSwitchButton.setChecked(true);
                            RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-switch", "password");
                        }
                    }
                }
            }
        });

        // Forwards view-model toast messages straight to the UI while the activity is started.
        passwordViewModel.getToastEventLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String toast) {
                ToastUtil.showToast(toast);
            }
        });
    }

    private void bindVpnViewModel() {
        // Built with the application as store owner, so getApplication() must implement
        // ViewModelStoreOwner or the cast throws ClassCastException; the instance outlives this
        // activity.
        vpnViewModel = new ViewModelProvider((ViewModelStoreOwner) getApplication(), ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(VpnViewModel.class);
        // The same tag string is used for bindTrust, each LiveData getter, the isNotCurActivity
        // filter and cleanupPage, so all of them must stay identical.
        vpnViewModel.bindTrust("MainBaseActivity");
        vpnViewModel.getLoadingLiveData("MainBaseActivity").observe(this, new Observer<VpnDealBean>() {
            @Override
            public void onChanged(VpnDealBean vpnDealBean) {
                // Events tagged for another page, or null events, are ignored.
                if (isNotCurActivity(vpnDealBean)) return;
                boolean isShowLoading = vpnDealBean.isShowLoading;
                Log.d(TAG, "云枢onChanged: " + isShowLoading);
                if (isShowLoading) {
                    Log.d(TAG, "云枢onChanged: 开启loading");
                    trustSwitchButton.showProgress();
                } else {
                    trustSwitchButton.cancelProgress();
                }
            }
        });
        // Maps each VPN operation to switch and flag changes: login and connect progress states do
        // nothing; login, ZTNA and SPA failures clear both flags and turn the switch off; connect
        // and reconnect failures only turn the switch off.
        vpnViewModel.getVpnOperationLiveData("MainBaseActivity").observe(this, new Observer<VpnDealBean>() {
            @Override
            public void onChanged(VpnDealBean vpnDealBean) {
                if (isNotCurActivity(vpnDealBean)) return;
                VpnViewModel.VpnOperation vpnOperation = vpnDealBean.vpnOperation;
                Log.d(TAG, "云枢onChanged: " + vpnOperation);
                if (vpnOperation == VpnViewModel.VpnOperation.START_LOGIN || vpnOperation == VpnViewModel.VpnOperation.LOGINING || vpnOperation == VpnViewModel.VpnOperation.LOGIN_SUCCESS) {
                } else if (vpnOperation == VpnViewModel.VpnOperation.ZTNA_FAIL) {
                    //密码和指纹需要置为未校验状态
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(false);
                    }
                    if (biometricViewModel != null) {
                        biometricViewModel.setFingerVerifySuccess(false);
                    }
                    //ztna失败 ：需要重置switch
                    trustSwitchButton.setCheckedImmediately(false);
                } else if (vpnOperation == VpnViewModel.VpnOperation.SPA_FAIL) {
                    //密码和指纹需要置为未校验状态
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(false);
                    }
                    if (biometricViewModel != null) {
                        biometricViewModel.setFingerVerifySuccess(false);
                    }
                    //spa失败 ：需要重置switch
                    trustSwitchButton.setCheckedImmediately(false);

                } else if (vpnOperation == VpnViewModel.VpnOperation.LOGIN_FAIL) {
                    //密码和指纹需要置为未校验状态
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(false);
                    }
                    if (biometricViewModel != null) {
                        biometricViewModel.setFingerVerifySuccess(false);
                    }
                    //登录失败 ：需要重置switch
                    trustSwitchButton.setCheckedImmediately(false);
                } else if (vpnOperation == VpnViewModel.VpnOperation.START_CONNECT || vpnOperation == VpnViewModel.VpnOperation.CONNECTING) {

                } else if (vpnOperation == VpnViewModel.VpnOperation.CONNECTED) {
                    // showFloatInfoBox has no body, so a successful connect or reconnect changes
                    // nothing on screen here.
                    showFloatInfoBox();
                } else if (vpnOperation == VpnViewModel.VpnOperation.CONNECT_FAIL) {
                    //连接失败：需要重置switch
                    trustSwitchButton.setCheckedImmediately(false);
                } else if (vpnOperation == VpnViewModel.VpnOperation.RECONNECTING) {

                } else if (vpnOperation == VpnViewModel.VpnOperation.RECONNECTED) {
                    showFloatInfoBox();
                } else if (vpnOperation == VpnViewModel.VpnOperation.RECONNECT_FAIL) {
                    //重连失败：需要重置switch
                    trustSwitchButton.setCheckedImmediately(false);
                } else if (vpnOperation == VpnViewModel.VpnOperation.DISCONNECT) {
                    //断开连接：密码和指纹需要置为未校验状态
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(false);
                    }
                    if (biometricViewModel != null) {
                        biometricViewModel.setFingerVerifySuccess(false);
                    }
                } else if (vpnOperation == VpnViewModel.VpnOperation.LOGOUT) {
                    //退出登录所需要重置状态
                    //密码和指纹需要置为未校验状态
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(false);
                    }
                    if (biometricViewModel != null) {
                        biometricViewModel.setFingerVerifySuccess(false);
                    }
                    // Logout clears both flags and turns the switch off, whereas DISCONNECT above
                    // only clears the flags and leaves the switch as it is.
                    trustSwitchButton.setCheckedImmediately(false);
                }
            }
        });
        // Error toasts are filtered by tag like the other VPN LiveData.
        vpnViewModel.getToastLiveData("MainBaseActivity").observe(this, new Observer<VpnDealBean>() {
            @Override
            public void onChanged(VpnDealBean vpnDealBean) {
                if (isNotCurActivity(vpnDealBean)) return;
                ErrorCodeResult errorCodeResult = vpnDealBean.errorCodeResult;
                Log.d(TAG, "云枢onChanged MainBase: " + errorCodeResult.errorMsg);
                ToastUtil.showToast(errorCodeResult.errorMsg);
            }
        });

    }

    /**
     * Returns true, meaning skip, for a null bean or any tag other than "MainBaseActivity"; for
     * example a bean tagged "Other" is ignored.
     */
    private boolean isNotCurActivity(VpnDealBean vpnDealBean) {
        if (vpnDealBean == null) {
            return true;
        }
        String tag = vpnDealBean.tag;
        Log.d(TAG, "云枢isNotCurActivity tag: " + tag);
        return !TextUtils.equals(tag, "MainBaseActivity");
    }

    private boolean isNotCurrentActivity() {
        if (BaseApplication.getTopActivity() != null) {
            return !TextUtils.equals(BaseApplication.getTopActivity().getClass().getSimpleName(), "MainActivity");
        } else {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // EventBus is unregistered here to pair with the registration in createApp.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "云枢onDestroy MainBaseActivity:退出登录时都会销毁栈内的activity,回到登录页面 ");
        if (vpnViewModel != null) {
            // Releases the page's tagged state in the shared view model, which outlives this
            // activity.
            vpnViewModel.cleanupPage("MainBaseActivity");
        }
        // Clears the code listener set in configVPNCode, whose callback captures this activity.
        AuthenticatorUtil.getInstance().setOnNumberLinserner(null);
        //退出登录的时候登出vpn
        if (YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Connected) {
            // Checks the state through the VPN utility rather than the view model and only logs
            // out, without disconnect or clearing flags.
            logoutVpn();
        }

    }

    /**
     * Protected so subclasses can end the session; it does nothing when the view model was never
     * created.
     */
    protected void logoutVpn() {
        Log.d(TAG, "云枢logoutVpn:退出登录： " + (vpnViewModel == null));
        if (vpnViewModel != null) {
            // vpn退出逻辑
            vpnViewModel.logout(VpnViewModel.VpnType.CLOUD_HUB);
        }
    }

    @Override
    public boolean isNoSlide() {
        return true;
    }

    protected void refreshNavigationViewHeaderUserWithUiThread(StaffInfo staffInfo, String tip) {
        // Compares the current thread with the main looper's thread; header updates run inline on
        // the main thread and are posted otherwise.
        boolean isMainThread = Thread.currentThread().equals(Looper.getMainLooper().getThread());
        if (isMainThread) {
            refreshNavigationViewHeaderUser(staffInfo, tip);
        } else {
            ThreadManager.getInstance().runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    refreshNavigationViewHeaderUser(staffInfo, tip);
                }
            });
        }
    }

    private void refreshNavigationViewHeaderUser(StaffInfo staffInfo, String tip) {
        if (navUserHeader != null && staffInfo != null) {
            navUserHeader.setIvUserAvatar(staffInfo.getPortraitUrl());
            navUserHeader.setTvUserTitle(staffInfo.getName());
            // 传入默认值"none"时不更新描述
            if (!TextUtils.equals(tip, "none")) {
                // "none" is the sentinel passed by callers that refresh avatar and name only, so
                // the description keeps its last value.
                navUserHeader.setTvUserDesc(tip);
            }
            // The pendant URL comes from the locally stored value, which requestWearPendantsData
            // updates after each server answer.
            String pendantUrl = UserTask.getInstance().getStaffPendantUrl(staffInfo.getUserId());
            Log.d(TAG, "refreshNavigationViewHeaderUser: 挂件：" + pendantUrl);
            navUserHeader.setIvUserPendantAvatar(pendantUrl);

        }

    }


    protected void refreshNavigationViewHeaderStatus(PersonalStatusModel personalStatusModel) {
        if (isFinishing()) {
            return;
        }
        if (navUserHeader != null && personalStatusModel != null) {
            // Status id 1 is shown as the no-status text with its time and icon hidden; any other
            // id shows its title, end time and icon.
            if (personalStatusModel.getId() == 1) {
                navUserHeader.setTvStatus(getString(R.string.qf_txt_drawer_personalstatusnone));
            } else {
                navUserHeader.setTvStatus(personalStatusModel.getTitle());
            }
            navUserHeader.setTvStatusTimeHidden(personalStatusModel.getId() == 1);
            navUserHeader.setIvStatusHidden(personalStatusModel.getId() == 1);
            // The end time is always formatted and set, even for id 1 where it is hidden.
            navUserHeader.setTvTime(getString(R.string.rce_time_till) + personalStatusModel.getFormateEndTime(
                    getString(R.string.rc_favorites_time_format_this_year_calendar_other),
                    getString(R.string.rc_time_format_hour_minute)
            ));
            // Built-in statuses use an icon URL; custom ones use an emoji code, falling back to
            // the default status drawable when the code has no emoji.
            if (personalStatusModel.isInnerStatus()) {
                navUserHeader.setIvStatusIcon(personalStatusModel.getIconUrl());
            } else {
                AndroidTextEmotionController.EmojiInfo emojiInfo = AndroidTextEmotionController.getEmojiByCode(personalStatusModel.getIconText());
                if (emojiInfo != null) {
                    navUserHeader.setIvStatusIcon(emojiInfo.resId);
                } else {
                    navUserHeader.setIvStatusIcon(R.drawable.rce_ic_personal_status_default);
                }
            }

        }

    }

    private void startVPNCode() {
        // Only a non-null token starts the code display; a failure only runs the default failure
        // handling, leaving the header as it was.
        VpnTask.getInstance().getVpnToken(new SimpleResultCallback<VpnInfo>() {

            @Override
            public void onSuccessOnUiThread(VpnInfo vpnInfo) {
                if (vpnInfo != null) {
                    // 配置VPN码
                    configVPNCode(vpnInfo.tokenValue);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    private void configVPNCode(String vpntoken) {

        // Each callback delivers the current code and a countdown; 30 × countdown rounded up gives
        // the seconds shown, so 0.5 shows "15" and 1.0 shows "30".
        AuthenticatorUtil.getInstance().setOnNumberLinserner(new OnNumberLinserner() {
            @Override
            public void finish(String otp, double countdown) {
                // Callbacks after the activity starts finishing are dropped.
                if (isFinishing()) {
                    return;
                }
                String prefix = getString(R.string.rce_time_count_down_text);
                String countdownStr = String.format("%d%s", (int) Math.ceil(30 * countdown), prefix);
                SpannableString loadingSp = new SpannableString(countdownStr);
                VerticalAlignTextSpan span = new VerticalAlignTextSpan(15, getResources().getColor(R.color.qf_color_999999));
                // The span covers only the number, not the suffix; for "15" plus the suffix it
                // spans characters 0 to 2.
                loadingSp.setSpan(span, 0, countdownStr.length() - prefix.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                refreshVpnCode(otp, loadingSp);
                // 判断是否到了刷新时机
                if (Math.abs(countdown - 1) < 0.000001) {
                    // 重置秘钥
                    AuthenticatorUtil.getInstance().refreshUserList(false);
                }
            }
        });
        // The listener is set before starting, so callbacks triggered by the start already have a
        // receiver.
        AuthenticatorUtil.getInstance().startWithToken(vpntoken);
    }


    private void refreshVpnCode(String code, Spanned svg) {
        if (vpnHeader == null) {
            return;
        } else {
            // Empty values leave the previous code or time text on screen.
            if (!TextUtils.isEmpty(code))
                vpnHeader.setTvVpnCode(code);
            if (!TextUtils.isEmpty(svg))
                vpnHeader.setTvTime(svg);
        }

        // The click listener is replaced on every refresh; it copies whatever code the header
        // currently shows.
        vpnHeader.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String userAccount = CacheTask.getInstance().getMyUserAccount();
                RadarUtils.getInstance().onEventVersion2("click_mine_item", userAccount, "vpncode");
                SystemUtil.copyTextToClipboard(v.getContext(), vpnHeader.getVpnCode());
            }
        });
    }


    protected void openLeftLayout() {
        if (navigationView != null) {
            // Toggles: an open drawer is closed, a closed one is opened.
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                drawerLayout.openDrawer(navigationView);
                // openDrawerSuccess is the subclass hook, called right after the open request.
                openDrawerSuccess();

                // VPN已连接但开关未打开时，同步开关状态
                if (vpnViewModel != null && vpnViewModel.getCurrentState() == SaseStateEnum.Connected && !trustSwitchButton.isChecked()) {
                    // If the view model reports Connected but the switch is off, the switch is
                    // turned on, the password counted as verified and any progress spinner
                    // removed, so the switch matches the live session.
                    trustSwitchButton.setCheckedImmediately(true);
                    if (passwordViewModel != null) {
                        passwordViewModel.setPasswordVerifySuccess(true);
                    }
                    trustSwitchButton.cancelProgress();
                }

            }
        }

    }

    /**
     * @return 左侧页面打开时将其关闭并返回true，否则返回false
     */
    protected boolean onlyCloseLeftLayout() {
        if (navigationView == null) {
            return false;
        } else {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Empty hook for subclasses, called from openLeftLayout each time the drawer is opened.
     */
    protected void openDrawerSuccess() {

    }

    /**
     * Returns "userId_userName" from the stored staff info and its JSON extra, or "" when there is
     * no staff info, the extra is empty or parsing fails.
     */
    public String getTargetUserAccount() {
        String targetUserAccount = "";

        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getExtra())) {
            try {
                // For example, user id "u1" and extra {"userName":"alice"} give "u1_alice".
                StaffExtraInfo info = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                // If Gson returns null, for example for an extra of "null", the
                // NullPointerException here is caught below and the result stays "".
                targetUserAccount = staffInfo.getUserId() + "_" + info.userName;
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, "", e);
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, "", e);
            }
        }
        return targetUserAccount;
    }

    /**
     * The flag is unboxed, so a null argument throws NullPointerException.
     */
    protected void onRemoteDeviceLoginStatusChanged(Boolean isFileAssistantLogined) {
        if (navigationView != null) {
            IconBackgroundView itemDevice = navigationView.findViewById(R.id.item_device);
            // The device entry is shown only while the remote device is logged in.
            itemDevice.setVisibility(isFileAssistantLogined ? View.VISIBLE : View.GONE);
            // Only when the file-assistant flag is set: the flag is cached and up to 30 of the
            // newest messages with the transfer robot are read.
            if (CacheTask.getInstance().getFileAssistant()) {
                CacheTask.getInstance().cacheFileAssistant();
                IMTask.IMKitApi.getHistoryMessages(Conversation.ConversationType.PRIVATE, FeatureConfigManager.getInstance().getFileTransferRobotId(), -1, 30, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        // An empty history gets one local information message describing file
                        // transfer, so the conversation is not blank.
                        if (messages == null || messages.size() == 0) {
                            InformationNotificationMessage message = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                            Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                            String targetId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                            IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, receivedStatus, message, null);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // On a read error the same message is inserted without knowing whether
                        // history exists.
                        InformationNotificationMessage message = new InformationNotificationMessage(getResources().getString(R.string.rce_file_transfer_description));
                        Message.ReceivedStatus receivedStatus = new Message.ReceivedStatus(0);
                        String targetId = FeatureConfigManager.getInstance().getFileTransferRobotId();
                        IMTask.IMKitApi.insertIncomingMessage(Conversation.ConversationType.PRIVATE, targetId, targetId, receivedStatus, message, null);
                    }
                });
            }
        }
    }

    /**
     * Toggles the red tip on the About item; it relies on navigationView, so it must run after
     * createApp.
     */
    protected void onNeedShowUpdateBadge(boolean needShow) {
        PTPItemView itemAbout = navigationView.findViewById(R.id.item_about);
        if(itemAbout != null){
            ImageView ivTip = itemAbout.findViewById(R.id.iv_red_tip);
            if (needShow) {
                ivTip.setVisibility(View.VISIBLE);
            } else {
                ivTip.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Single entry point for all drawer items registered with this activity.
     */
    @Override
    public void onNoDoubleClick(View v) {
        onDrawerItemClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only with g:nss, and request code 1 is never forwarded.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            //vpn权限
            Log.d(TAG, "云枢有vpn权限onActivityResult: requestCode：" + requestCode + " resultCode：" + resultCode);
            if (requestCode != 1) {
                if (passwordViewModel != null) {
                    passwordViewModel.handleActivityForResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MicroAppEvent.SaftyPwdSetSucEvent event) {
        // Only the VPN-password set event starts verification, and with true because the password
        // now exists.
        if (TextUtils.equals(event.type, MicroAppEvent.SaftyPwdSetSucType.VPNPWSUC.value)) {
            if (passwordViewModel != null) {
                passwordViewModel.startVerify(this, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YunShuLogoutEvent event) {
        // Ends the VPN session when another part of the app posts the logout event; no-op unless
        // connected.
        logoutYunShuVpn();
    }

    /**
     * 岗位标签申请成功
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.JobTagApplySuccessEvent event) {
        // Re-fetches tags so a newly approved one appears at once.
        getMyJobTag();
    }

    private void requestWearPendantsData() {
        // The answer drives two things: whether the medal entry shows, and the pendant on the
        // avatar, which is also written to both local stores.
        UserTask.getInstance().requestWearPendantsData(CacheTask.getInstance().getUserId(), new SimpleResultCallback<EntrancePendantBean>() {
            @Override
            public void onSuccessOnUiThread(EntrancePendantBean entrancePendantBean) {
                if (entrancePendantBean != null) {
                    List<EntrancePendantsItemBean> medals = entrancePendantBean.getMedals();
                    EntrancePendantsItemBean pendants = entrancePendantBean.getAccessory();
                    // A false entry flag hides the medal item and its line even if medals are
                    // present; medals are only passed when the list is non-empty.
                    boolean isShowMedal = entrancePendantBean.isEntryFlag();
                    if (itemPendants != null) {
                        //入口标志为false时不显示徽章入口
                        if (isShowMedal) {
                            itemPendants.setVisibility(View.VISIBLE);
                            itemPendantsLine.setVisibility(View.VISIBLE);
                            if (medals != null && !medals.isEmpty()) {
                                itemPendants.setHonorPendants(medals);
                            }
                        } else {
                            itemPendants.setVisibility(View.GONE);
                            itemPendantsLine.setVisibility(View.GONE);
                        }
                    }
                    // A non-empty accessory image URL is shown and saved; otherwise the pendant is
                    // cleared to "" on screen and in both stores.
                    if (pendants != null && !TextUtils.isEmpty(pendants.getImgUrl())) {
                        navUserHeader.setIvUserPendantAvatar(pendants.getImgUrl());
                        UserTask.getInstance().updateStaffPendantUrl(CacheTask.getInstance().getUserId(), "t_staff_pendant", pendants.getImgUrl(), "");
                        UserTask.getInstance().updateStaffInfoPendantUrl(CacheTask.getInstance().getUserId(), pendants.getImgUrl());
                    } else {
                        navUserHeader.setIvUserPendantAvatar("");
                        UserTask.getInstance().updateStaffPendantUrl(CacheTask.getInstance().getUserId(), "t_staff_pendant", "", "");
                        UserTask.getInstance().updateStaffInfoPendantUrl(CacheTask.getInstance().getUserId(), "");
                    }

                } else {
                    // A null answer hides the medal entry and clears the pendant everywhere, like
                    // an empty accessory.
                    if (itemPendants != null) {
                        itemPendants.setVisibility(View.GONE);
                        itemPendantsLine.setVisibility(View.GONE);
                    }
                    navUserHeader.setIvUserPendantAvatar("");
                    UserTask.getInstance().updateStaffPendantUrl(CacheTask.getInstance().getUserId(), "t_staff_pendant", "", "");
                    UserTask.getInstance().updateStaffInfoPendantUrl(CacheTask.getInstance().getUserId(), "");
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
            }
        });
    }

    //===================================飞行框===============================

    /**
     * vpn连接后的处理，当前无操作
     */
    private void showFloatInfoBox() {
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "云枢onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binds the page tag each time the activity comes back, after other pages may have
        // bound their own.
        updateBindTag();
    }

    /**
     * 更新绑定页面
     */
    public void updateBindTag() {
        // Vpn模块绑定
        if (vpnViewModel != null) {
            // Re-binding with the same tag makes the shared view model address this page again.
            vpnViewModel.bindTrust("MainBaseActivity");
        }
    }

    //===================================权限检测===============================

    /**
     * 检查云枢VPN权限
     */
    private void checkYunShuNeedPermissions() {

        // Connects only after every required permission is granted; a denial undoes the switch-on.
        YunShuPermissionCheckHelper.checkYunShuPermissions(this, new YunShuPermissionCheckHelper.PermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                SLog.d("Teams-Vpn", TAG, "云枢VPN 所有权限已授予，开始连接VPN", true);
                startVpnConnection();
            }

            @Override
            public void onPermissionsDenied(String[] permissions, String tag) {
                SLog.d("Teams-Vpn", TAG, "云枢VPN 权限被拒绝: " + Arrays.toString(permissions), true);
                // Denial stops the spinner, unchecks the switch, clears the password flag and
                // shows a dialog matching the denied group; an unknown tag shows no dialog.
                trustSwitchButton.cancelProgress();
                trustSwitchButton.setChecked(false);
                passwordViewModel.setPasswordVerifySuccess(false);
                // 根据权限类型显示不同的提示
                if (TextUtils.equals(tag, "storagePermissionTag")) {
                    PermissionDialogUtil.showCommonDialog(MainBaseActivity.this, getString(R.string.qf_txt_permission_storage_alert_title), getString(R.string.qf_vpn_permission_storage_alert_content), null);
                } else if (TextUtils.equals(tag, "basicPermissionTag")) {
                    PermissionDialogUtil.showCommonDialog(MainBaseActivity.this, getString(R.string.qf_vpn_permission_location_and_phone_state_alert_title), getString(R.string.qf_vpn_permission_location_and_phone_state_alert_content), null);
                }
            }
        });
    }

    /**
     * 开始连接VPN
     */
    private void startVpnConnection() {
        SLog.d("Teams-Vpn", TAG, "云枢VPN 开始连接VPN，当前vpn状态:" + vpnViewModel.getCurrentState(), true);
        // The connect request is skipped when the utility reports Connected while the view model
        // reports Connecting.
        if (YunShuVpnUtils.getInstance().getCurrentState() == SaseStateEnum.Connected && vpnViewModel.getCurrentState() == SaseStateEnum.Connecting) {
            SLog.d("Teams-Vpn", TAG, "云枢VPN 开始连接VPN,但其状态不符合", true);
            return;
        }
        SLog.d("Teams-Vpn", TAG, "云枢VPN 开始连接VPN", true);
        // Progress and results arrive through the tagged LiveData observed in bindVpnViewModel.
        vpnViewModel.connectVpn(VpnViewModel.VpnType.CLOUD_HUB);

    }

    /**
     * 初始化SASE前台通知
     */
    private void initSaseForegroundNotification() {
        if (SaseManager.getNotification() != null) {
            return;
        }
        try {
            SaseManager.setNotification(createNotification(this));
        } catch (RuntimeException e) {
            // 通知设置失败时仅记录日志
            SLog.e("Teams-Vpn", TAG, "SaseManager.setNotification failed, VPN notification not persisted", e);
        }
    }

    /**
     * 创建VPN通知
     *
     * @param activity
     * @return
     */
    private Notification createNotification(Context activity) {

        String appName = Brand.displayName(activity);
        String CHANNEL_ID = appName + "_CHANNEL";
        NotificationManager notificationManager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);

        //Android 8.0以上需添加NotificationChannel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_LOW);
            //设置通知不亮屏
            channel.enableLights(false);
            //设置通知不振动
            channel.enableVibration(false);
            //设置通知没有声音
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.main_logo)
                //设置不可删除
                .setOngoing(true)
                //只提醒一次
                .setOnlyAlertOnce(true)
                //不显示时间
                .setShowWhen(false)
                // 设置标题
                .setContentTitle("您正在使用" + appName + "VPN服务")
                // 设置内容
                .setContentText("连接已建立");
        //创建通知
        return notificationBuilder.build();
    }

}
