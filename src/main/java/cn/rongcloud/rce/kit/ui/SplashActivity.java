package cn.rongcloud.rce.kit.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.utils.PrivacyUtils;
import cn.rongcloud.rce.kit.ui.login.viewmodel.SplashViewModel;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.widget.dialog.PrivacyDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.utils.RouteUtils;

/**
 * 启动页（launcher）：首次启动先征得隐私政策同意，然后同步应用配置（成功后初始化各 Task 与 IM），
 * 有缓存会话时以缓存登录进入主界面，否则进入登录页。同步失败时由 SplashFragment 显示重试按钮。
 * 推送冷启动时收到的 data Uri 与分享进来的内容随 intent 一起交给主界面。
 */
public class SplashActivity extends BaseNoActionbarActivity implements SplashFragment.OnFragmentInteractionListener {

    private static final String TAG = "SplashActivity";

    private SplashFragment splashFragment;
    private SplashViewModel splashViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The status must be normal before the base class reads it, or it restarts the app
        // instead of creating this screen.
        AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_NORMAL);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean isNoSlide() {
        return true;
    }

    @Override
    protected void initViewModel() {
        splashViewModel = new ViewModelProvider(this).get(SplashViewModel.class);
        splashViewModel.getLoginOperationLiveData().observe(this, operation -> {
            SLog.d("Teams-Log", TAG, "loginOperation: " + operation);
            if (operation == SplashViewModel.LoginOperation.LOGIN_SUCCESS) {
                splashViewModel.getAuthority(CacheTask.getInstance().getMyStaffInfo(), true);
                routeToMain();
            } else if (operation == SplashViewModel.LoginOperation.NO_LOGIN) {
                routeToLogin();
            }
        });
    }

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        splashFragment = SplashFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, splashFragment)
                .commitNow();
        if (CacheManager.getInstance().isNeedPrivacyDialog()) {
            showPrivacyDialog();
        } else {
            syncConfig();
        }
    }

    private void showPrivacyDialog() {
        PrivacyDialog.newInstance(this).setPromptButtonClickedListener(new PrivacyDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                CacheManager.getInstance().cacheNeedPrivacyDialog(false);
                syncConfig();
            }

            @Override
            public void onNegativeButtonClicked() {
                finish();
            }

            @Override
            public void onPrivacyClicked() {
                RceWebBridgeActivity.startActivity(SplashActivity.this, RceWebBridgeActivity.class, "",
                        getString(R.string.rce_login_private_agreement), PrivacyUtils.getPrivacyAgreementUrl(),
                        false, false);
            }
        }).show();
    }

    /**
     * Config from the local cache starts the tasks at once; without a cache the server's config is
     * waited for, and a failure leaves the retry button.
     */
    private void syncConfig() {
        TaskManager.getInstance().syncConfigIfNeed(new TaskManager.SyncConfigCallback() {
            @Override
            public void onFailSyncConfig(RceErrorCode errorCode) {
                SLog.e("Teams-Log", TAG, "syncConfigIfNeed failed: " + errorCode);
                if (!isFinishing() && splashFragment != null) {
                    splashFragment.onSyncFailed();
                }
            }

            @Override
            public void onSuccessSyncConfig() {
                // Without the cached staff (first start, or after logout) there is no session to resume.
                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                if (myStaffInfo == null) {
                    routeToLogin();
                } else {
                    splashViewModel.loginWithCache(myStaffInfo);
                }
            }
        });
    }

    @Override
    public void onReSyncAct() {
        syncConfig();
    }

    /**
     * The launching intent goes on to the main screen, so shared content keeps its action and
     * extras. A push's data Uri (a cold start from a notification) becomes the conversation extras
     * the main screen reads.
     */
    private void routeToMain() {
        Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);
        putPushExtras(intent, intent.getData());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void routeToLogin() {
        RouteUtils.routeToLoginActivity(this, getIntent().getExtras());
        finish();
    }

    /**
     * targetId and title come from the Uri's query, the conversation type from its last path
     * segment, e.g. ".../conversation/private?targetId=42"; a Uri without a targetId adds nothing.
     */
    private static void putPushExtras(Intent intent, Uri data) {
        if (data == null || data.isOpaque()) {
            return;
        }
        String targetId = data.getQueryParameter("targetId");
        if (TextUtils.isEmpty(targetId)) {
            return;
        }
        intent.putExtra(CommonConstant.IS_FROM_OUT, true);
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
        String type = data.getLastPathSegment();
        if (!TextUtils.isEmpty(type) && !"conversationlist".equalsIgnoreCase(type)) {
            intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, type);
        }
        String title = data.getQueryParameter("title");
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
        }
    }
}
