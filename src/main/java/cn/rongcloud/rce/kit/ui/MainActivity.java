package cn.rongcloud.rce.kit.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contactx.portal.newui.ContactNewFragment;
import cn.rongcloud.rce.kit.ai.remind.AiMinutesRemindManager;
import cn.rongcloud.searchx.SearchCenterActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.share.SharedToTeamsActivity;
import cn.rongcloud.rce.kit.ui.login.MoreDevicesManagerActivity;
import cn.rongcloud.rce.kit.ui.me.AboutActivity;
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;
import cn.rongcloud.rce.kit.ui.me.SettingActivity;
import cn.rongcloud.rce.kit.ui.me.UpdateUtils;
import cn.rongcloud.rce.kit.ui.global.GlobalPopupDialogManager;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;
import cn.rongcloud.rce.kit.ui.oa.OAFragment;
import cn.rongcloud.rce.kit.ui.rtc.OnlineMeetingMainActivity;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.widget.CustomScrollableTabLayout;
import cn.rongcloud.rce.kit.ui.widget.LoginStatusBar;
import cn.rongcloud.rce.kit.ui.widget.ShadowTabLayout;
import cn.rongcloud.rce.kit.ui.widget.TabIndicatorItemView;
import cn.rongcloud.rce.kit.ui.widget.dialog.MoreMenuDialog;

import com.brivario.microapplication.ai.AiRecordLaunchHelper;
import com.brivario.schedule.ScheduleMainFragment;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teamsui.kit.MainAvatarTitleBar;

import io.rong.imkit.conversationlist.ConversationListFragment;
import io.rong.imkit.message.PresenceNotificationMessage;
import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.model.DailyTaskDetailsInfo;
import io.rong.imkit.model.PresenceInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.AuthTask;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.PresenceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面：在 MainBaseActivity 的抽屉之上放置底部悬浮 tab 栏与各 tab 的页面。
 * 参与选中的 tab（消息、工作台、日程、通讯录）在本页切换页面，其余 tab（待办、AI 纪要、T5T、云文档、任务、会议）
 * 打开各自的页面，「全部」列出所有可见 tab。外部拉起时（推送、链接、分享、登录后）读取
 * IS_FROM_OUT/TARGET_ID/CONVERSATION_TYPE/TITLE、IS_SHARE 与 initialTabIndex。
 */
public class MainActivity extends MainBaseActivity {

    private static final String TAG = "MainActivity";

    /** True while a main screen exists; push clicks use it to tell a cold start from a running app. */
    public static boolean isCreate;

    /**
     * Intent extra holding an index into PAGE_TABS. In createApp only 1 to 3 select a tab and 0
     * keeps the default; in newIntentApp 0 to 3 are honoured. For example, 3 opens contacts.
     */
    public static final String INITIAL_TAB_INDEX = "initialTabIndex";

    /**
     * Tab keys match each tab view's tag and serve as the fragment tags of the in-place pages.
     */
    private static final String TAB_CHAT = "chat";
    private static final String TAB_TODO = "todo";
    private static final String TAB_WORK = "work";
    private static final String TAB_AI_MINUTES = "aiMinutes";
    private static final String TAB_T5T = "t5t";
    private static final String TAB_SCHEDULE = "schedule";
    private static final String TAB_DOC = "doc";
    private static final String TAB_TASK = "task";
    private static final String TAB_CONTACT = "contact";
    private static final String TAB_MEETING = "meeting";

    /** The tabs whose page shows here, in the order initialTabIndex counts them. */
    private static final String[] PAGE_TABS = {TAB_CHAT, TAB_WORK, TAB_SCHEDULE, TAB_CONTACT};

    /**
     * Page fragments indexed like PAGE_TABS; each is null until it is created or found again after
     * a recreation.
     */
    private final Fragment[] pages = new Fragment[PAGE_TABS.length];
    /**
     * Index of the page shown, -1 before any is shown; showPage ignores a repeat selection of it.
     */
    private int currentPage = -1;
    private MainAvatarTitleBar titleBar;
    private View searchEntry;
    private LoginStatusBar loginStatusBar;
    private CustomScrollableTabLayout tabLayout;
    private int todoCount;
    /** The newer version the last update check found; About offers its download. */
    private AppVersionInfo versionInfo;
    /** Listens for forced logouts (signed in elsewhere, disabled, expired) while this screen exists. */
    private LoginViewModel loginViewModel;
    /**
     * Forwards every IM connection status change to the login-status bar; registered in createApp
     * and removed in onDestroy.
     */
    private final IMTask.ConnectStateObserver connectStateObserver = status -> {
        if (loginStatusBar != null) {
            loginStatusBar.onConnectStatusChanged(status);
        }
    };

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        isCreate = true;
        addContentView(R.layout.rce_activity_main);
        titleBar = findViewById(R.id.main_title_bar);
        titleBar.setUserInfo(CacheTask.getInstance().getUserId());
        titleBar.setOnNavBarClickListener(v -> openLeftLayout());
        // 全局搜索：人员、群组、会话与消息、应用、文档
        searchEntry = findViewById(R.id.main_search);
        searchEntry.setOnClickListener(v -> startActivity(new Intent(this, SearchCenterActivity.class)));
        loginStatusBar = findViewById(R.id.main_login_status_bar);
        // The bar starts from AuthTask's cached statuses, which subscribeOwnLoginStatus then
        // refreshes through a LoginStatusEvent.
        loginStatusBar.initLoginState(AuthTask.getInstance().getLoginStatuses());
        // Paired with removeConnectStateObserver in onDestroy.
        IMTask.getInstance().addConnectStateObserver(connectStateObserver);
        subscribeOwnLoginStatus();
        // Scoped to this activity, so the idle handler below gets this same instance back from its
        // provider.
        loginViewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(LoginViewModel.class);
        // Paired with removeLoginStateObserver in onDestroy.
        loginViewModel.addLoginStateObserver();

        // After a recreation the fragment manager holds the pages under their tags. Picking them
        // up here lets showPage reuse them instead of adding duplicates, and the drawer-opening
        // listener is set on the work and schedule pages again.
        for (int i = 0; i < PAGE_TABS.length; i++) {
            pages[i] = getSupportFragmentManager().findFragmentByTag(PAGE_TABS[i]);
            if (pages[i] instanceof OAFragment) {
                ((OAFragment) pages[i]).setOnNavBarClickListener(v -> openLeftLayout());
            } else if (pages[i] instanceof ScheduleMainFragment) {
                ((ScheduleMainFragment) pages[i]).setOnNavBarClickListener(v -> openLeftLayout());
            }
        }
        ShadowTabLayout shadowTabLayout = findViewById(R.id.main_tab_layout);
        tabLayout = shadowTabLayout.getTabLayout();
        // Read once here and captured by the listener, which applies it when the tabs are ready.
        int initialPage = getIntent().getIntExtra(INITIAL_TAB_INDEX, 0);
        tabLayout.setOnTabClickListener(new CustomScrollableTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(TabIndicatorItemView tab) {
                onMainTabClick(tab);
            }

            @Override
            public void onTabsReady(CustomScrollableTabLayout layout) {
                // Tabs are refreshed once the layout is ready. An index of 0 keeps the layout's
                // own selection, and values outside 1 to 3 are ignored.
                layout.updateTabItems();
                if (initialPage > 0 && initialPage < PAGE_TABS.length) {
                    layout.selectTabWithTitle(PAGE_TABS[initialPage]);
                }
            }
        });
        // Handled after the tabs are set up, so a conversation or share screen opens on top of a
        // built main screen.
        handleOutsideIntent(getIntent());
        checkAppUpdate();
        checkDailyTasks();
        // 会前提醒：进入主页即初始化提醒池并刷新，冷启动阶段到此结束，之后每次回前台再刷新
        AiMinutesRemindManager.getInstance().initAndRefresh(this);
        // Posted from the main thread, so the cold-start phase ends only after this createApp has
        // returned.
        new Handler(Looper.getMainLooper()).post(AiMinutesRemindManager.getInstance()::finishColdStartLaunch);
        // Once the screen is idle, the RCE session and then the gateway token are renewed in the background.
        Looper.myQueue().addIdleHandler(() -> {
            // Skipped if the screen is already finishing by the time the queue goes idle.
            if (!isFinishing()) {
                new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                        .get(LoginViewModel.class).refreshRceLoginToken();
            }
            // Returning false removes the idle handler after its first run, so the renewal happens
            // once per creation.
            return false;
        });
    }

    /**
     * The user's own login states on the other devices: the answer becomes AuthTask's login statuses, and the bar
     * shows a desktop client that is already online; later changes come as presence notifications.
     */
    private void subscribeOwnLoginStatus() {
        PresenceTask.getInstance().subscribeLoginStatus(CacheTask.getInstance().getUserId(),
                new SimpleResultCallback<PresenceInfo>() {
                    @Override
                    public void onSuccessOnUiThread(PresenceInfo presenceInfo) {
                        AuthTask.getInstance().updateLoginStatuses(presenceInfo);
                        // Posted as an event so the status bar, through onEventMainThread below,
                        // and any other subscriber get the new statuses.
                        EventBus.getDefault().post(
                                new RouterEvent.LoginStatusEvent(AuthTask.getInstance().getLoginStatuses()));
                    }
                });
    }

    /**
     * As the me page did: a forced update blocks with its dialog, a normal one offers its dialog (at most once per
     * reminder period), a weak one only waits in About.
     */
    private void checkAppUpdate() {
        UpdateUtils.getInstance().checkUpgrade(this, new UpdateUtils.UpdateVersionCallBack() {
            @Override
            public void forceUpdate(AppVersionInfo info) {
                // Each result stores the version found so the About drawer item can pass it on.
                versionInfo = info;
                UpdateUtils.getInstance().showForceUpgradeDialog(MainActivity.this, info);
            }

            @Override
            public void update(AppVersionInfo info) {
                versionInfo = info;
                if (UpdateUtils.getInstance().showUpgradeDialog(MainActivity.this, info, false)) {
                    // When showUpgradeDialog returns true, the cached red dot for the me entry is
                    // turned on.
                    CacheTask.getInstance().cacheMeRedDotVisible(true);
                }
            }

            @Override
            public void weakUpdate(AppVersionInfo info) {
                versionInfo = info;
            }

            // A failed check leaves versionInfo as it was.
            @Override
            public void error(String msg) {
            }
        });
    }

    /**
     * The day's pop-up tasks: the server's list replaces the stored one, and the stored tasks still to show (phone
     * pop-ups within their time, by priority) go to the popup manager, which shows one at most once per interval.
     */
    private void checkDailyTasks() {
        AppNotificationTask.getInstance().requestDailyTaskDetailsFromServer(new SimpleResultCallback<List<DailyTaskDetailsInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<DailyTaskDetailsInfo> tasks) {
                // The callback's list is not passed on; the popup manager gets the tasks read back
                // from the database.
                GlobalPopupDialogManager.getInstance().handleDailyTaskInfo(MainActivity.this,
                        AppNotificationTask.getInstance().requestDailyTaskDetailsInfosFromDB());
            }
        });
    }

    @Override
    protected void newIntentApp(Intent intent) {
        super.newIntentApp(intent);
        // Makes getIntent return this intent from now on, so later reads and recreations see it.
        setIntent(intent);
        // Defaults to -1, unlike createApp's 0, so an intent without the extra leaves the current
        // tab alone, while 0 here does select chat.
        int page = intent.getIntExtra(INITIAL_TAB_INDEX, -1);
        if (page >= 0 && page < PAGE_TABS.length && tabLayout != null) {
            tabLayout.selectTabWithTitle(PAGE_TABS[page]);
        }
        handleOutsideIntent(intent);
    }

    /**
     * A conversation to open (push click, link) or shared content to send (share before login).
     */
    private void handleOutsideIntent(Intent intent) {
        if (intent.getBooleanExtra(CommonConstant.IS_SHARE, false)) {
            // The share starts from a copy, and the flag is removed from both the copy and the
            // kept intent, so neither starts the share a second time.
            Intent share = new Intent(intent);
            share.removeExtra(CommonConstant.IS_SHARE);
            intent.removeExtra(CommonConstant.IS_SHARE);
            share.setClass(this, SharedToTeamsActivity.class);
            // Flags from the launching intent are cleared so they do not apply to the share
            // screen's start.
            share.setFlags(0);
            startActivity(share);
            return;
        }
        String targetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        // Only intents marked as coming from outside and naming a target open a conversation.
        if (!intent.getBooleanExtra(CommonConstant.IS_FROM_OUT, false) || TextUtils.isEmpty(targetId)) {
            return;
        }
        // Private chat is the default when the type extra is missing or is not an enum name. The
        // name is upper-cased first, so "private" matches PRIVATE.
        Conversation.ConversationType type = Conversation.ConversationType.PRIVATE;
        String typeName = intent.getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
        if (!TextUtils.isEmpty(typeName)) {
            try {
                type = Conversation.ConversationType.valueOf(typeName.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // An unknown name is logged and the private default is kept.
                SLog.e("Teams-Log", TAG, "unknown conversation type " + typeName);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(CommonConstant.ConversationConst.TITLE,
                intent.getStringExtra(CommonConstant.ConversationConst.TITLE));
        // Handled once: a later recreation with the same intent does not open it again.
        intent.removeExtra(CommonConstant.IS_FROM_OUT);
        // The conversation opens with the title extra in its bundle; a missing title is put in as
        // null.
        RouteUtils.routeToConversationActivity(this, type, targetId, bundle);
    }

    private void onMainTabClick(TabIndicatorItemView tab) {
        // The "all" tab has no page of its own; it opens the dialog of visible tabs.
        if (tab.getId() == R.id.tiiv_more) {
            showAllTabs();
            return;
        }
        // The tag holds the tab key. Keys in PAGE_TABS show their page in place and return.
        String key = (String) tab.getTag();
        for (int i = 0; i < PAGE_TABS.length; i++) {
            if (TextUtils.equals(PAGE_TABS[i], key)) {
                showPage(i);
                return;
            }
        }
        // The remaining keys open their own screens and leave the shown page as it is.
        if (TAB_TODO.equals(key)) {
            RceWebBridgeActivity.startActivity(this, RceWebBridgeActivity.class, "approval_center_todo",
                    getString(R.string.rce_tab_todo), "", true, true);
        } else if (TAB_AI_MINUTES.equals(key)) {
            RouteUtils.routeToAiRecordWebActivity(this, AiRecordLaunchHelper.buildAiRecordListUrl(),
                    getString(R.string.rce_tab_ai_minutes), false, true);
        } else if (TAB_T5T.equals(key)) {
            RceWebBridgeActivity.startActivity(this, RceWebBridgeActivity.class, "weekly", getString(R.string.rce_tab_t5t),
                    "", true, true);
            // The weekly report opens over this screen; the indicator goes back to the page shown.
            if (currentPage >= 0) {
                tabLayout.selectTabWithTitle(PAGE_TABS[currentPage]);
            }
        } else if (TAB_DOC.equals(key)) {
            // The cloud-doc page loads the doc server address that ServerAddressManager gives.
            RouteUtils.routeToCloudDocWebActivity(this,
                    ServerAddressManager.getInstance().getServerAddress().getDocServer(),
                    getString(R.string.rce_tab_cloud_doc), "cloud_doc", true, true);
        } else if (TAB_TASK.equals(key)) {
            TaskActivity.showTaskList(this, TaskActivity.class);
        } else if (TAB_MEETING.equals(key)) {
            OnlineMeetingMainActivity.startActivity(this);
        }
    }

    private Fragment createPage(int index) {
        // Chat is also the fallback for any key not listed.
        switch (PAGE_TABS[index]) {
            case TAB_WORK: {
                // New work and schedule pages get the same drawer-opening listener that createApp
                // sets on restored ones.
                OAFragment fragment = OAFragment.newInstance(OAFragment.OA_URL, getString(R.string.rce_tab_oa));
                fragment.setOnNavBarClickListener(v -> openLeftLayout());
                return fragment;
            }
            case TAB_SCHEDULE: {
                ScheduleMainFragment fragment = new ScheduleMainFragment();
                fragment.setOnNavBarClickListener(v -> openLeftLayout());
                return fragment;
            }
            case TAB_CONTACT:
                return ContactNewFragment.newInstance(true);
            case TAB_CHAT:
            default:
                return new ConversationListFragment();
        }
    }

    /**
     * Shows the page of PAGE_TABS[index], creating it the first time; the others stay, hidden. The
     * work and schedule pages bring their own title bar with the avatar, the others use this
     * screen's.
     */
    private void showPage(int index) {
        // Reselecting the shown page does nothing, so no empty transaction is committed.
        if (index == currentPage) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every other existing page is hidden, not removed, so it keeps its state across tab
        // switches.
        for (int i = 0; i < pages.length; i++) {
            if (i != index && pages[i] != null) {
                transaction.hide(pages[i]);
            }
        }
        if (pages[index] == null) {
            pages[index] = createPage(index);
            // Added with its key as tag, which is what createApp looks up after a recreation.
            transaction.add(R.id.main_fragment_container, pages[index], PAGE_TABS[index]);
        } else {
            transaction.show(pages[index]);
        }
        // Allowing state loss keeps a tab switch from throwing when it happens after the state has
        // been saved.
        transaction.commitAllowingStateLoss();
        currentPage = index;
        String key = PAGE_TABS[index];
        boolean ownTitleBar = TAB_WORK.equals(key) || TAB_SCHEDULE.equals(key);
        titleBar.setVisibility(ownTitleBar ? View.GONE : View.VISIBLE);
        searchEntry.setVisibility(ownTitleBar ? View.GONE : View.VISIBLE);
        // The login-status bar shows only on the chat page.
        loginStatusBar.setVisibility(TAB_CHAT.equals(key) ? View.VISIBLE : View.GONE);
        // The title shows the tab's own label when the layout has a tab for the key; otherwise the
        // previous title stays.
        TabIndicatorItemView tab = tabLayout.getTabByKey(key);
        if (tab != null) {
            titleBar.setTvTitleText(tab.getIndicatorTextView().getText().toString());
        }
    }

    /**
     * 「全部」：列出当前可见的 tab，点中后按 tab 自己的点击处理。
     */
    private void showAllTabs() {
        List<MoreMenuDialog.ItemInfo> items = new ArrayList<>();
        for (TabIndicatorItemView tab : tabLayout.getCurrentTabs()) {
            // Hidden tabs and tabs whose tag is not a string key are left out of the list.
            if (tab.getVisibility() != View.VISIBLE || !(tab.getTag() instanceof String)) {
                continue;
            }
            String key = (String) tab.getTag();
            int unread = TAB_TODO.equals(key) ? todoCount : 0;
            items.add(new MoreMenuDialog.ItemInfo(key, tabIcon(tab.getId()),
                    tab.getIndicatorTextView().getText().toString(), unread, false));
        }
        new MoreMenuDialog(this).setItemList(items)
                .setOnItemClickListener((item, position) -> tabLayout.selectTabWithTitle(item.key))
                .show();
    }

    /**
     * Icons for the all-tabs dialog. Any id not listed, the meeting tab included, gets the meeting
     * icon.
     */
    private static int tabIcon(int tabId) {
        if (tabId == R.id.tiiv_chat) {
            return R.drawable.qf_sel_indictorbar_chat;
        } else if (tabId == R.id.tiiv_todo) {
            return R.drawable.qf_ic_indictorbar_approve;
        } else if (tabId == R.id.tiiv_oa) {
            return R.drawable.qf_sel_indictorbar_oa;
        } else if (tabId == R.id.tiiv_ai_minutes) {
            return R.drawable.qf_ic_indictorbar_ai_minutes;
        } else if (tabId == R.id.tiiv_t5t) {
            return R.drawable.qf_sel_indictorbar_t5t;
        } else if (tabId == R.id.tiiv_schedule) {
            return R.drawable.qf_sel_indictorbar_schedule;
        } else if (tabId == R.id.tiiv_doc) {
            return R.drawable.qf_ic_indictorbar_doc;
        } else if (tabId == R.id.tiiv_task) {
            return R.drawable.qf_ic_indictorbar_task;
        } else if (tabId == R.id.tiiv_contact) {
            return R.drawable.qf_sel_indictorbar_contact;
        }
        return R.drawable.qf_ic_indictorbar_meeting;
    }

    @Override
    protected void onDrawerItemClick(View v) {
        int id = v.getId();
        // Read once for the click; only the homepage item uses it.
        String account = CacheTask.getInstance().getAccount();
        if (id == R.id.item_settings) {
            startRightIn(new Intent(this, SettingActivity.class));
        } else if (id == R.id.item_homepage) {
            RouteUtils.routeToHomePage(this, account);
        } else if (id == R.id.item_contactcard) {
            RouteUtils.routeToUserDetailActivity(this, CacheTask.getInstance().getUserId());
        } else if (id == R.id.item_collect) {
            startRightIn(new Intent(this, FavoritesListActivity.class));
        } else if (id == R.id.item_about) {
            // About receives the last version checkAppUpdate found, or null if none has been found
            // yet.
            startRightIn(new Intent(this, AboutActivity.class).putExtra("app_download_version_info", versionInfo));
        } else if (id == R.id.item_pendants) {
            startRightIn(new Intent(this, MyPortraitPendantsActivity.class));
        } else if (id == R.id.item_device) {
            startRightIn(new Intent(this, MoreDevicesManagerActivity.class));
        }
    }

    /**
     * Opens a screen with the right-in and right-out animation pair.
     */
    private void startRightIn(Intent intent) {
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in,
                R.anim.dialog_right_out).toBundle());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AppPermissionChangedEvent event) {
        // Tabs are updated again when app permissions change, as they are when the layout first
        // becomes ready.
        if (tabLayout != null) {
            tabLayout.updateTabItems();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.LoginStatusEvent event) {
        // Both login-status events go straight to the status bar, which createApp set up.
        loginStatusBar.onReceiveLoginStatusEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PresenceNotificationMessage message) {
        loginStatusBar.onReceivePresenceNotificationEvent(message);
    }

    /**
     * The number of approvals waiting, as the approval page reports it; the "all" tab shows a dot
     * while there are any.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.UpdateTodoMessageEvent event) {
        todoCount = event.getCount();
        TabIndicatorItemView all = tabLayout.getTabByKey("all");
        if (all != null) {
            all.setCornerDotVisible(todoCount > 0);
        }
    }

    @Override
    public void onBackPressed() {
        // When onlyCloseLeftLayout reports true, the back press is used up; otherwise the normal
        // back runs.
        if (!onlyCloseLeftLayout()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCreate = false;
        // Undoes the observer registrations made in createApp, so IM and login changes no longer
        // reach this screen.
        IMTask.getInstance().removeConnectStateObserver(connectStateObserver);
        if (loginViewModel != null) {
            loginViewModel.removeLoginStateObserver();
        }
        if (titleBar != null) {
            // The title bar gets its own teardown call when it was created.
            titleBar.onDestory();
        }
    }
}
