/*
 * Runs the login screen, where a user signs in with a mobile number and area code, or an e-mail
 * address, plus a verification code. When built, it ends any running meeting, call or AI recording
 * and can show the reason for a previous logout. Text watchers keep the login button's enabled
 * state current, and login() validates input, remembers the account and hands the request to
 * LoginViewModel. The LiveData observers set up in initViewModel react to the results: loading
 * state, toasts, the code-send countdown, and a single navigation to MainActivity. The login-state
 * observer is attached in onStart and detached in onStop. EventBus is registered in createApp and
 * unregistered in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.bean.MobileInfo;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.service.IServerAddress;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.SpanUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.FrontAndBackEvent;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.login.model.LogoutReason;
import cn.rongcloud.rce.kit.ui.login.model.MobileAreaCodeInfo;
import cn.rongcloud.rce.kit.ui.login.utils.PrivacyUtils;
import cn.rongcloud.rce.kit.ui.login.viewmodel.LoginViewModel;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.widget.RceCountDownButton;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.dialog.gloading.Gloading;
import cn.rongcloud.widget.dialog.gloading.adapter.GloadingBtnAdapter;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.microapplication.ai.AiRecordManager;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.utils.KeyboardUtils;

import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallFloatBoxView;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetingState;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GetWayLoginInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.utils.RouteUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivityMsgCode extends BaseNoActionbarActivity implements NoDoubleClickListener {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private AppCompatEditText etLoginMobile,etLoginMsgCode;
    private TextView tvShowMsgcode, tvEnv;
    /**
     * Holds the account text (phone number or e-mail) with spaces removed, as last read by login()
     * or restored from the cache.
     */
    private String mobile = "";
    private String msgCode = "";
    private String imgCode = "";
    private String imageCaptchaId;
    /**
     * Null until the area-code picker returns a result in onActivityResult.
     */
    private MobileAreaCodeInfo areaCodeInfo;
    private Button btnLogin;
    private RceCountDownButton btnLoginGetCode;
    private LoginViewModel loginViewModel;
    private PromptDialog dialog;
    /**
     * Area code digits without the "+" sign. It is updated by the picker, by a restored account,
     * or by reading the mobileArea label back in login().
     */
    private String areaCode;
    private TextView mobileArea,tvLoginMobile;
    /**
     * Request code that onActivityResult matches to recognise the area-code picker's result.
     */
    private static final int AREA_REQUEST_CODE = 10001;
    /**
     * Weak reference to the most recently created instance, so the static finishActivity can close
     * it without keeping it from being collected.
     */
    private static WeakReference<LoginActivityMsgCode> mWeakReference;
    /**
     * Kept in a field so removeLayoutListener can unregister the same listener instance in
     * onDestroy.
     */
    private KeyboardUtils.SoftKeyboardToggleListener keyboardListener;
    private View llyLayout;
    /**
     * Mirrors cbAgreement's checked state through its change listener; isAgree(boolean) reads it.
     */
    private boolean isAgree;
    private CheckBox cbAgreement;
    private TextView tvLoginUserAgreement;
    private TextView tvLoginPrivateAgreement;

    /**
     * Login way: mobile is true, email is false
     */
    private boolean isMobileLoginWay = true;


    /**
     * Applies the starting theme and records this instance for finishActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on the O release is the alternate theme applied and the portrait orientation lock
        // skipped; every other release gets both the lock and the standard theme.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(R.style.Theme_SplashScreen_Starting);
        } else {
            setTheme(R.style.Theme_SplashScreen_Starting8);
        }

        mWeakReference = new WeakReference<>(this);
    }

    private TextView tvLoginByDomainAccount,tvLoginSwitchContent, tvLoginWay;

    /**
     * Builds the whole screen: views, listeners, cleanup of calls and meetings, the logout-reason
     * dialog, text watchers, the remembered account and the agreement text.
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        Gloading.initDefault(new GloadingBtnAdapter());
        setContentView(R.layout.rce_activity_login_msg_code);

        // Marks the login page as presented. onDestroy clears the mark only when the activity is
        // really finishing.
        RouteUtils.markLoginPagePresented();

        IMTask.getInstance().clearReloginType();

        ImmersionBar.with(this)
            .statusBarColor(R.color.color_transparent)
            .navigationBarAlpha(0.6F)
            .statusBarDarkFont(true)
            .init();
        tvShowMsgcode = findViewById(R.id.tv_show_msgcode);

        tvLoginByDomainAccount = findViewById(R.id.tv_login_by_domain_account);
        tvLoginByDomainAccount.setVisibility(View.GONE);
        tvEnv = findViewById(R.id.tv_env);
        tvEnv.setOnClickListener(this);
        // The status bar is made transparent above, so the env label's top padding grows by the
        // status-bar height to keep its text below the bar.
        int statusBarHeight = ImmersionBar.getStatusBarHeight(this);
        tvEnv.setPadding(tvEnv.getPaddingLeft(), statusBarHeight+tvEnv.getPaddingTop(),
            tvEnv.getPaddingRight(), tvEnv.getPaddingBottom());
        bindEnvSwitchUi();

        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        mobileArea = findViewById(R.id.tv_user_mobile_area_code);
        mobileArea.setOnClickListener(this);
        tvLoginMobile = findViewById(R.id.tv_user_mobile);
        etLoginMobile = findViewById(R.id.et_login_mobile);
        etLoginMsgCode = findViewById(R.id.et_login_msg_code);
        etLoginMsgCode.setPadding(DensityUtils.dp2px(this, 10), 0, 0, 0);
        // Picks input types from the environment. restoreRememberedLoginAccount later calls
        // applyLoginWayUi, which may override them for the e-mail way.
        applyMobileAccountInputType();
        btnLoginGetCode = findViewById(R.id.btn_login_get_code);
        btnLoginGetCode.setOnClickListener(this);
        tvLoginSwitchContent = findViewById(R.id.tv_switch_content);
        tvLoginWay = findViewById(R.id.tv_login_way);
        tvLoginWay.setOnClickListener(this);

        tvLoginUserAgreement=findViewById(R.id.tv_login_user_agreement);
        tvLoginPrivateAgreement=findViewById(R.id.tv_login_private_agreement);
        cbAgreement=findViewById(R.id.cb_agreement);
        // Keeps isAgree in step with the checkbox, including when isAgree's dialog ticks it
        // programmatically.
        cbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgree=isChecked;
            }
        });
        llyLayout = findViewById(R.id.lly_layout);

        // Has an effect only once areaCodeInfo has been set; otherwise the label keeps its layout
        // default.
        updateMobileAreaText();
        addLayoutListener();


        Intent intent = this.getIntent();

        // Hangs up any active meeting, then any active call, and resets audio mode after each, so
        // no session keeps running behind the login screen.
        if (MeetingManager.getInstance().getMeetingState() != MeetingState.IDLE) {
            MeetingManager.getInstance().meetingHangUp(false, true);
            EventBus.getDefault().post(new MeetingEvent.FloatBoxEvent(0));
            ZJPlayerManager.getInstance().resetAudioMode();
        }

        if (CallManager.getInstance().getCallstate() != CallManager.CallState.IDLE) {
            CallManager.getInstance().callHangUp(CallDisconnectedReason.HANGUP, CallManager.DIRECTION.SELF);
            CallFloatBoxView.getInstance().hideFloatBox();
            ZJPlayerManager.getInstance().resetAudioMode();
        }

        AiRecordManager.getInstance().forceCleanupOnLogout(this);

        // The extra carries a string resource id for the logout reason; -1 means no reason was
        // passed and no dialog is shown.
        int loginOutErrCode = intent.getIntExtra(CommonConstant.LOGOUT_REASON_VALUE
                , -1);

        if (loginOutErrCode != -1) {
            String reason = this.getString(loginOutErrCode);
            if (!TextUtils.isEmpty(reason)) {
                // The dialog is created only once and then reused; its positive button just
                // dismisses it.
                if (dialog == null) {
                    dialog = DialogUtils.alert(this, "", reason, new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    });
                }
                // Showing a dialog on a finishing or destroyed activity can throw, so display is
                // guarded. The loading UI is cancelled so the dialog is not covered.
                if (!isFinishing() && !isDestroyed()) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    cancelLoading();
                }
            }
        }

        // Needed for ShowMsgCodeEvent delivery to onEventMainThread.
        EventBus.getDefault().register(this);

        etLoginMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputContent = s.toString().replace(" ", "");
                if (isMobileLoginWay) {
                    if (inputContent.length() > 3) {
                        inputContent = inputContent.substring(0, 3) + " " + inputContent.substring(3, inputContent.length());
                    }

                    if (inputContent.length() > 8) {
                        String part1 = inputContent.substring(0, 8);
                        String part2 = inputContent.substring(8, inputContent.length());
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit of the account, the login button's enabled state is recomputed
                // from both fields.
                btnLogin.setEnabled(canEnableLoginButton());
            }
        });
        etLoginMsgCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                btnLogin.setEnabled(canEnableLoginButton());
            }
        });
        // Runs after the watchers are attached, so the setText it performs also recomputes the
        // login button state.
        restoreRememberedLoginAccount();

        initAgreement();

    }
    /**
     * Builds a single styled text holding the agreement prefix, a clickable user-agreement link, a
     * joining word and a clickable privacy link. Each link reports a Radar event and then opens
     * its URL in RceWebBridgeActivity.
     */
    private void initAgreement() {
        SpanUtils.with(tvLoginUserAgreement)
            .append(getString(R.string.rce_login_agreement))
                .setForegroundColor(Color.parseColor("#242424"))
                .append(" "+getString(R.string.rce_login_user_agreement))
                .setForegroundColor(Color.parseColor("#4273F6"))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        RadarUtils.getInstance().onEvent("click_login_agreement_user_url");
                        RceWebBridgeActivity.startActivity(LoginActivityMsgCode.this,
                                RceWebBridgeActivity.class, "", getString(R.string.rce_login_user_agreement),
                                PrivacyUtils.getUserAgreementUrl(), false, false);
                    }

                    // Turns the underline off for the user-agreement link. The privacy link keeps
                    // ClickableSpan's default drawing, which underlines it.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                })
                .append(" "+getString(R.string.rce_and)+" ")
                .setForegroundColor(Color.parseColor("#242424"))
                .append(getString(R.string.rce_login_private_agreement))
                .setForegroundColor(Color.parseColor("#4273F6"))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        RadarUtils.getInstance().onEvent("click_login_agreement_private_url");
                        RceWebBridgeActivity.startActivity(LoginActivityMsgCode.this,
                                RceWebBridgeActivity.class, "", getString(R.string.rce_login_private_agreement),
                                PrivacyUtils.getPrivacyAgreementUrl(), false, false);
                    }

                }).create();

    }

    /**
     * Acts only when a picked region code is non-empty. For example, regionCode "86" sets areaCode
     * to "86" and the label to "+86".
     */
    private void updateMobileAreaText() {
        if (areaCodeInfo != null && areaCodeInfo.regionCode != null && !TextUtils.isEmpty(areaCodeInfo.regionCode)) {
            areaCode = areaCodeInfo.regionCode;
            mobileArea.setText("+" + areaCodeInfo.regionCode);
        }
    }

    /**
     * The ViewModel is created with an application-scoped factory and scoped to this activity, so
     * it survives configuration changes.
     */
    @Override
    protected void initViewModel() {
        ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application);
        loginViewModel = new ViewModelProvider(this, factory).get(LoginViewModel.class);

        loginViewModel.getLoadingLiveData().observe(this, isLoading -> {
            if (isLoading) {
                showLoading();
                System.out.println(".....showLoading.....");
            } else {
                System.out.println(".....cancelLoading.....");
                cancelLoading();
            }
        });
        loginViewModel.getToastLiveData().observe(this, result -> {
            Log.d(TAG, "\u5931\u8d25onChanged: "+result.errorMsg);
            ToastUtil.showToast(ProviderConfig.getReminderMessage(this,result));
        });

        // On success, starts the resend countdown and moves focus and the keyboard to the code
        // field. On failure, the too-frequent case gets its own localized message; any other error
        // shows the server's message.
        loginViewModel.getSendMsgCodeLiveData().observe(this, result -> {
            if (result != null) {
                if (result.getResult()) {
                    ToastUtil.showToast(R.string.rce_msgcode_send_success);
                    btnLoginGetCode.startCountDown();
                    etLoginMsgCode.requestFocus();
                    KeyBoardUtil.showKeyBoard(this, etLoginMsgCode);
                } else {
                    if(ErrorCodeResult.GETWAY_SEND_MSG_CODE_TOO_FREQUENTLY.equals(result.getErrorCodeResult())){
                        ToastUtil.showToast(RceErrorCode.GETWAY_SEND_MSG_CODE_TOO_FREQUENTLY.getMessage());
                    }else{
                        ToastUtil.showToast(result.getErrorCodeResult().errorMsg);
                    }
                }
            }
        });

        loginViewModel.getGetWayLoginInfoLiveData().observe(this, new Observer<GetWayLoginInfo>() {
            @Override
            public void onChanged(GetWayLoginInfo res) {

            }
        });

        // Handles login outcomes. Success leads to MainActivity, a DB_VALID result offers to
        // delete the database and log out, and any other result is treated as a failure that
        // re-enables the button.
        loginViewModel.getLoginOperationLiveData().observe(this, operation -> {
            System.out.println(".....LoginOperation:"+operation.name());
            if (operation == LoginViewModel.LoginOperation.LOGIN_SUCCESS || operation == LoginViewModel.LoginOperation.IM_CONNECT_SUCCESS) {
                // Both LOGIN_SUCCESS and IM_CONNECT_SUCCESS can arrive, so navigatedToMain ensures
                // MainActivity is started only once.
                if (navigatedToMain || isFinishing() || isDestroyed()) {
                    return;
                }
                navigatedToMain = true;
                //cache login state
                CommonCacheUtil.getInstance().cacheLoginState(true);

                IMTask.getInstance().clearReloginType();

                EventBus.getDefault().post(new FrontAndBackEvent(true));
                // Reuses this activity's own intent so its extras reach MainActivity. NEW_TASK
                // with CLEAR_TASK empties the back stack, so Back cannot return to the login
                // screen.
                Intent intent = LoginActivityMsgCode.this.getIntent();
                intent.setClass(LoginActivityMsgCode.this, MainActivity.class);
                intent.putExtra(CommonConstant.IS_SHARE, LoginActivityMsgCode.this.getIntent().getBooleanExtra(CommonConstant.IS_SHARE, false));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LoginActivityMsgCode.this.startActivity(intent);
                LoginActivityMsgCode.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                KeyBoardUtil.closeKeyBoard(LoginActivityMsgCode.this, etLoginMsgCode);
                LoginActivityMsgCode.this.finish();
            } else if (operation == LoginViewModel.LoginOperation.DB_VALID) {
                if (!isFinishing()) {
                    // The positive button deletes the local database and then logs out with reason
                    // DB_VALID; the negative button does nothing.
                    DialogUtils.alert(this, "", getString(R.string.qf_txt_logout_db_valid), new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                loginViewModel.deleteDatabase();
                                loginViewModel.logout(RceErrorCode.DB_VALID.name(), LogoutReason.DB_VALID);
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        }).show();
                }

                // onLoginClick disabled the button, so it is re-enabled here whatever the user
                // picks in the dialog.
                btnLogin.setEnabled(true);
                cancelLoading();

            } else {
                btnLogin.setEnabled(true);
                cancelLoading();
            }
        });
    }

    /**
     * Ties the login-state observer to visibility and relies on initViewModel having already set
     * loginViewModel.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loginViewModel.addLoginStateObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        loginViewModel.removeLoginStateObserver();
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    /**
     * Disables the button first to block repeated submits. A failed check, a non-success result or
     * the agreement dialog's cancel enables it again.
     */
    private void onLoginClick() {
        btnLogin.setEnabled(false);
        etLoginMsgCode.clearFocus();
        KeyBoardUtil.closeKeyBoard(this, etLoginMsgCode);

        login();
    }

    /**
     * Set once on the first success result and never reset, so later success events are ignored.
     */
    private boolean navigatedToMain = false;

    /**
     * Reads the account without spaces and the area code from the label without "+". For example,
     * "+86" becomes "86". If validation fails, the button state is recomputed and no request is
     * sent.
     */
    private void login() {
        mobile = etLoginMobile.getText().toString().replace(" ", "").trim();
        msgCode = etLoginMsgCode.getText().toString().trim();
        areaCode = mobileArea.getText().toString().replace("+", "");

        boolean isMockAccount = isMockAccount(mobile);
        if (!checkLoginFormat(isMockAccount)) {
            btnLogin.setEnabled(canEnableLoginButton());
            return;
        }
        // The account is cached before the request, so it is remembered even if login then fails.
        cacheRememberedLoginAccount(mobile, areaCode, isMobileLoginWay);

        if (isMockAccount) {
            SLog.d("Teams-Log", TAG, "mock login account=" + mobile, true);
            loginViewModel.loginGetWayTest(mobile, msgCode);
        } else if (isMobileLoginWay) {

            loginViewModel.requestLoginGetWayByMsgCode(mobile, msgCode, areaCode);

        } else {

            loginViewModel.requestLoginGetWayByEmailMsgCode(mobile, msgCode);
        }
    }

    // Outside production, an account that is not a phone number / e-mail is treated as a test account
    private boolean isMockAccount(String account) {
        if (EnvResolver.isProdEnv() || TextUtils.isEmpty(account)) {
            return false;
        }
        return isMobileLoginWay ? containsLetter(account) : !isValidEmail(account);
    }

    /**
     * Counts only ASCII letters A to Z and a to z; digits, spaces and other scripts never make it
     * return true.
     */
    private static boolean containsLetter(String accountStr) {
        for (int i = 0; i < accountStr.length(); i++) {
            char ch = accountStr.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: an empty account shows a hint for the current way, the code check is
     * skipped for mock accounts, and then agreement is required, which may show a dialog.
     */
    private boolean checkLoginFormat(boolean isMockAccount) {
        if(TextUtils.isEmpty(mobile)){
            String tips = isMobileLoginWay
                ? getString(R.string.rce_enter_mobile_hint)
                : getString(R.string.rce_enter_email_hint);
            Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isMockAccount && !isMsgCodeValid(true)) {
            return false;
        }
        return isAgree(true);
    }

    /**
     * A quieter version of checkLoginFormat with no toasts. Any non-empty code enables the button,
     * a mock account enables it even with no code, and the six-character rule is enforced only on
     * click.
     */
    private boolean canEnableLoginButton() {
        String account = etLoginMobile.getText() != null
            ? etLoginMobile.getText().toString().replace(" ", "").trim()
            : "";
        String msgCode = etLoginMsgCode.getText() != null
            ? etLoginMsgCode.getText().toString().trim()
            : "";
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        if (isMockAccount(account)) {
            return true;
        }
        return !TextUtils.isEmpty(msgCode);
    }

    /**
     * Shows the base server host, prefixed by the environment name when EnvResolver is
     * initialized. Any exception while reading the address leaves the host empty. The label is
     * visible only when environment switching is allowed, and the code hint view is hidden in
     * production.
     */
    private void bindEnvSwitchUi() {
        String baseServer = "";
        try {
            IServerAddress serverAddress = ServerAddressManager.getInstance().getServerAddress();
            if (serverAddress != null && !TextUtils.isEmpty(serverAddress.getBaseServerHost())) {
                baseServer = serverAddress.getBaseServerHost();
            }
        } catch (Exception e) {
        }
        String displayEnv = baseServer;
        if (EnvResolver.isInitialized()) {
            displayEnv = EnvResolver.displayEnvName() + " " + baseServer;
        }
        tvEnv.setText(getString(R.string.rce_login_env_release_pkg, displayEnv));
        tvEnv.setVisibility(EnvResolver.allowEnvSwitch() ? View.VISIBLE : View.GONE);
        if (EnvResolver.isProdEnv()) {
            tvShowMsgcode.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The presented mark is cleared only when finishing, so a recreated instance keeps it. The
     * countdown is cancelled and the button reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            RouteUtils.clearLoginPagePresented();
        }
        cancelLoading();
        EventBus.getDefault().unregister(this);

        removeLayoutListener();
        if (btnLoginGetCode != null) {
            btnLoginGetCode.cancelCountDown();
            btnLoginGetCode = null;
        }
    }

    /**
     * Checks only that the raw field text is non-empty; it does no format check.
     */
    private boolean isMobileValid(boolean isShowToast) {
        String mobile = etLoginMobile.getText().toString();
        if (mobile == null || TextUtils.isEmpty(mobile)) {
            if (isShowToast)
                Toast.makeText(this, R.string.rce_enter_mobile_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Only checks for null or empty. The caller runs isValidEmail afterwards for the format.
     */
    private boolean isEmailNotEmpty(String emailAddress, boolean isShowToast) {
        if (emailAddress == null || TextUtils.isEmpty(emailAddress)) {
            if (isShowToast)
                Toast.makeText(this, R.string.rce_enter_email_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Codes shorter than six characters are rejected with the same hint. The field's length filter
     * caps input at six, so a valid code is exactly six characters.
     */
    private boolean isMsgCodeValid(boolean isShowToast) {
        String msgCode = etLoginMsgCode.getText().toString();
        if (TextUtils.isEmpty(msgCode)) {
            if (isShowToast)
                Toast.makeText(this, R.string.rce_enter_msgcode_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        // code must have 6 characters
        else if (msgCode.length() < 6) {
            if (isShowToast)
                Toast.makeText(this, R.string.rce_enter_msgcode_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns false whenever the user has not agreed, even while its dialog is still open. The
     * dialog cannot be cancelled by tapping outside it. Agreeing ticks the checkbox and calls
     * onLoginClick again, so login proceeds without another tap, while cancelling re-enables the
     * login button.
     */
    private boolean isAgree(boolean isShowPopWindow){
        if(!isAgree){
            if(isShowPopWindow){
                PromptDialog dialog = PromptDialog.newInstance(this,"",  getString(R.string.rce_login_agreement_tips), getString(R.string.rce_lab_agree), getString(R.string.rce_lab_cancel));
                dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        RadarUtils.getInstance().onEvent("click_login_agreement_dialog_confirm");
                        cbAgreement.setChecked(true);
                        LoginActivityMsgCode.this.onLoginClick();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        btnLogin.setEnabled(true);
                        RadarUtils.getInstance().onEvent("click_login_agreement_dialog_cancel");
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Touches not consumed by child views reach here. On ACTION_UP with a focused view, the
     * keyboard is hidden and the result of that call is returned instead of calling super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Fills the code field with the digits found in the event's toast text, but only when the
     * event reports success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.ShowMsgCodeEvent showMsgCodeEvent) {
        if (showMsgCodeEvent.isSuccess) {
            if (!TextUtils.isEmpty(showMsgCodeEvent.toast)) {
                etLoginMsgCode.setText(findCode(showMsgCodeEvent.toast));
            }
        }
    }

    /**
     * Removes every non-digit and joins all remaining digits. For example, "code 123456, valid 5
     * min" gives "1234565", which the field's six-character filter then cuts to "123456" when it
     * is set.
     */
    private String findCode(String msg) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(msg);
        return m.replaceAll("");
    }

    /**
     * Dispatches clicks by view id. Requesting a code needs a non-empty number in the mobile way,
     * or a non-empty address that passes isValidEmail in the e-mail way.
     */
    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            RadarUtils.getInstance().onEvent("click_login_btn");
            onLoginClick();
        } else if (id == R.id.btn_login_get_code) {
            if (isMobileLoginWay) {
                if (isMobileValid(true)) {
                    sendMsgCode();
                }
            } else {
                String email = etLoginMobile.getText().toString();
                Log.d(TAG, "\u90ae\u7bb1onNoDoubleClick: "+email);
                if (isEmailNotEmpty(email,true)) {
                    if(!isValidEmail(email)){
                        Toast.makeText(this, R.string.rce_enter_email_matcher_hint, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d(TAG, "\u90ae\u7bb1onNoDoubleClick: \u53d1\u9001\u9a8c\u8bc1\u7801");
                    sendEmailMsgCode();
                }
            }
        } else if (id == R.id.tv_env) {
            DebugUtils.getInstance().changeEnv(this);
        } else if (id == R.id.tv_login_way) {
            switchLoginWay();
        } else if (id == R.id.tv_user_mobile_area_code) {
            // The picker's result comes back through onActivityResult under AREA_REQUEST_CODE; it
            // opens with a slide-in from the bottom.
            Intent intent = new Intent(LoginActivityMsgCode.this, SearchMobileAreaCodeActivity.class);
            startActivityForResult(intent, AREA_REQUEST_CODE,
                ActivityOptions.makeCustomAnimation(LoginActivityMsgCode.this,
                    com.brivario.microapplication.R.anim.dialog_bottom_in,
                    com.brivario.microapplication.R.anim.dialog_bottom_out).toBundle());
        }
    }

    /**
     * Outside production, the account field takes free text so mock accounts with letters can be
     * typed; production allows digits only.
     */
    private void applyMobileAccountInputType() {
        boolean allowMockAccount = !EnvResolver.isProdEnv();
        if (allowMockAccount) {
            etLoginMobile.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etLoginMobile.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        applyMsgCodeInputType(allowMockAccount);
    }

    /**
     * Whatever the keyboard type, the filters cap the code at six characters. The second filter
     * drops an entire inserted chunk if any character in it is not a digit, so pasting "12a4"
     * inserts nothing, while returning null accepts the chunk unchanged.
     */
    private void applyMsgCodeInputType(boolean allowTextCode) {
        if (etLoginMsgCode == null) {
            return;
        }
        if (allowTextCode) {
            etLoginMsgCode.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etLoginMsgCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        etLoginMsgCode.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(6),
            (source, start, end, dest, dstart, dend) -> {
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        });
    }

    /**
     * With no remembered account, the brand's default way is used. Otherwise the remembered way is
     * restored and its account filled in.
     */
    private void restoreRememberedLoginAccount() {
        MobileInfo remembered = CacheManager.getInstance().getMobile();
        if (remembered == null || TextUtils.isEmpty(remembered.getMobile())) {
            applyLoginWayUi(Brand.defaultMobileLoginWay(this));
            return;
        }
        applyLoginWayUi(remembered.isMobileLoginWay());
        fillAccountForCurrentLoginWay(remembered);
    }

    /**
     * Flips the way and refills the field only when the cached account belongs to the new way. It
     * cancels the countdown so the new account can request a code at once.
     */
    private void switchLoginWay() {
        applyLoginWayUi(!isMobileLoginWay);
        fillAccountForCurrentLoginWay(CacheManager.getInstance().getMobile());
        if (btnLoginGetCode != null) {
            btnLoginGetCode.cancelCountDown();
        }
    }

    /**
     * Sets isMobileLoginWay and adjusts the label, hint, input types, toggle text and area-code
     * visibility to match. The mobile way uses a wider left padding next to the visible area-code
     * label.
     */
    private void applyLoginWayUi(boolean mobileLoginWay) {
        isMobileLoginWay = mobileLoginWay;
        if (mobileLoginWay) {
            tvLoginMobile.setText(R.string.rce_mobile_number);
            etLoginMobile.setHint(R.string.rce_enter_mobile_hint);
            applyMobileAccountInputType();
            tvLoginWay.setText(getResources().getString(R.string.rce_login_email));
            mobileArea.setVisibility(View.VISIBLE);
            etLoginMobile.setPadding(DensityUtils.dp2px(this, 60), 0, 0, 0);
        } else {
            tvLoginMobile.setText(R.string.rce_user_details_email);
            etLoginMobile.setHint(R.string.rce_enter_email_hint);
            etLoginMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            applyMsgCodeInputType(true);
            tvLoginWay.setText(getResources().getString(R.string.rce_login_mobile));
            mobileArea.setVisibility(View.GONE);
            etLoginMobile.setPadding(DensityUtils.dp2px(this, 10), 0, 0, 0);
        }
    }

    /**
     * Always clears the field first. It refills only when the remembered account's way matches the
     * current one, and restores the area code only in the mobile way.
     */
    private void fillAccountForCurrentLoginWay(MobileInfo remembered) {
        etLoginMobile.setText("");
        if (remembered == null || TextUtils.isEmpty(remembered.getMobile())) {
            return;
        }
        if (isMobileLoginWay != remembered.isMobileLoginWay()) {
            return;
        }
        mobile = remembered.getMobile();
        if (isMobileLoginWay && !TextUtils.isEmpty(remembered.getAreaCode())) {
            areaCode = remembered.getAreaCode();
            mobileArea.setText("+" + areaCode);
        }
        etLoginMobile.setText(mobile);
    }

    /**
     * Stores the account as JSON with type "mobile" or "email". An e-mail account is saved with an
     * empty area code.
     */
    private void cacheRememberedLoginAccount(String account, String areaCode, boolean mobileLoginWay) {
        String accountType = mobileLoginWay ? "mobile" : "email";
        String cacheAreaCode = mobileLoginWay ? areaCode : "";
        MobileInfo mobileInfo = new MobileInfo(account, cacheAreaCode, accountType);
        CacheManager.getInstance().cacheMobile(GsonUtil.getInstance().objToJson(mobileInfo));
    }

    /**
     * Sends the number with spaces removed and the area code without "+" to the ViewModel. The
     * result arrives through getSendMsgCodeLiveData.
     */
    private void sendMsgCode() {
        String mobile = etLoginMobile.getText().toString().replace(" ", "");
        String areaCode = mobileArea.getText().toString().replace("+", "");
        loginViewModel.sendMsgCodeLogin(mobile,areaCode);
    }

    private void sendEmailMsgCode() {
        String email = etLoginMobile.getText().toString().replace(" ", "");
        loginViewModel.sendEmailMsgCodeLogin(email);
    }


    /**
     * Hides llyLayout while the soft keyboard is shown. When the keyboard closes while an EditText
     * still has focus, the layout stays hidden.
     */
    public void addLayoutListener() {

        keyboardListener = new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                Log.d(TAG, "onToggleSoftKeyboard: isVisible="+isVisible);

                if (!isVisible && getCurrentFocus() instanceof EditText) {
                    return;
                }

                llyLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);

            }
        };
        KeyboardUtils.addKeyboardToggleListener(this, keyboardListener);

    }

    public void removeLayoutListener() {
        if (keyboardListener != null) {
            KeyboardUtils.removeKeyboardToggleListener(keyboardListener);
        }
    }

    /**
     * Finishes the recorded instance, if it still exists, with no exit animation.
     */
    public static void finishActivity(){
        if (mWeakReference != null && mWeakReference.get() != null) {
            mWeakReference.get().finish();
            mWeakReference.get().overridePendingTransition(0,0);
        }
    }


    public boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}");

        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying data from the area picker updates the area code and
        // its label.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == AREA_REQUEST_CODE) {
                areaCodeInfo = (MobileAreaCodeInfo) data.getSerializableExtra("areaCodeInfo");
                updateMobileAreaText();
            }
        }
    }

    @Override
    protected boolean isNoWaterMarkVisible() {
        return true;
    }

    @Override
    protected boolean shouldRedirectToSplashOnRecover() {
        return false;
    }
}
