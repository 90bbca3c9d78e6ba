/*
 * Runs the password login screen: it reads the account and password, sends them to the AuthTask
 * singleton and reacts to that task's observer callbacks. The activity registers itself as a
 * login-state observer in onCreate. It removes itself when pausing while finishing and again in
 * onDestroy. The loginEnable flag blocks a second request until a failure or inactive callback
 * arrives. A successful connect leads either to a forced password reset or to the main screen. A
 * locked-account failure can wipe the app's private files and databases once, when the lock
 * feature is on. An EventBus subscription lets LoginStatusEvent apply the same reset-password rule
 * from outside the callback path.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.lock.manager.LockManager;
import cn.rongcloud.rce.kit.lock.manager.PatternLockManager;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.register.RegisterActivity;
import cn.rongcloud.rce.kit.ui.serverconfig.ServerConfigActivity;
import cn.rongcloud.rce.kit.ui.util.Const;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.widget.PwdErrorDialog;
import cn.rongcloud.rce.kit.update.UpdateApp;
import io.rong.imkit.rcelib.AuthTask;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.ITask;
import io.rong.imkit.rcelib.VpnTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.LoginStatus;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.utils.DateUtils;
import cn.rongcloud.widget.ClearWriteEditText;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;

import java.io.File;

/**
 * Implements AuthTask.LoginStateObserver, so AuthTask reports login outcomes to this activity
 * through onLoginSuccess, onConnectSuccess, onLoginFailure, onInactive and onReLogin.
 */
public class LoginActivityPassword extends BaseNoActionbarActivity implements AuthTask.LoginStateObserver {

    private final String TAG = getClass().getSimpleName();
    private ClearWriteEditText accountClearWriteEditText;
    private ClearWriteEditText pwdClearWriteEditText;
    private Button loginButton;
    /**
     * Holds the account and password from the last submitted attempt; both are forwarded to
     * FirstLoginResetPwdActivity when a reset is forced.
     */
    private String account = "";
    private String pwd = "";
    /**
     * Together with serverConfigClickTemp, this counts quick taps on the logo image that open the
     * server configuration screen.
     */
    private int serverConfigClickNum;
    private long serverConfigClickTemp;
    private ImageView imageView;
    /**
     * Gate against overlapping login requests; it starts true so the first attempt can run.
     */
    private boolean loginEnable = true;
    private TextView forgetPwdTxt;
    private TextView signUpTxt;
    /**
     * Set once the lock-triggered data wipe has run, so this activity instance performs the wipe
     * at most once.
     */
    private boolean cleanUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SLog.d("Teams-Log", TAG, "onCreate");

        setContentView(R.layout.rce_activity_login_password);

        loginButton = (Button) findViewById(R.id.loginButton);
        TextView textView = (TextView) findViewById(R.id.tv_server_config);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivityPassword.this, ServerConfigActivity.class));
                // Resetting the tap counter here means a later logo-tap sequence starts again from
                // zero.
                serverConfigClickNum = 0;
            }
        });
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A gap of more than 1000 ms since the previous tap restarts the count. Trace of
                // three taps at 5000, 5400 and 5800 ms: the first sets the count to 1, the second
                // to 2, and the third sees a count of at least 2, opens ServerConfigActivity and
                // resets the count to 0.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - serverConfigClickTemp > 1000) {
                    serverConfigClickTemp = currentTimeMillis - 200;
                    serverConfigClickNum = 0;
                }
                Log.e(TAG, "onClick: " + (currentTimeMillis - serverConfigClickTemp) + "--" + serverConfigClickNum);
                if (serverConfigClickNum >= 2) {
                    startActivity(new Intent(LoginActivityPassword.this, ServerConfigActivity.class));
                    serverConfigClickNum = 0;
                } else if (currentTimeMillis - serverConfigClickTemp > 1000) {
                    serverConfigClickNum = 0;
                } else {
                    serverConfigClickNum++;
                }
                // The stamp is taken from the clock again, so the next tap's gap is measured from
                // this tap.
                serverConfigClickTemp = System.currentTimeMillis();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        accountClearWriteEditText = (ClearWriteEditText) findViewById(R.id.loginAccount);

        pwdClearWriteEditText = findViewById(R.id.loginPwd);
        pwdClearWriteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEevent) {
                // The Done key submits only if isInputValid passes with toasts shown. It returns
                // true even when validation fails, so the IME action is consumed either way.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (isInputValid(true)) {
                        onLoginClick();
                    }
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        if (intent.getBooleanExtra(Const.RE_LOGIN, false)) {
            //Re-login: clear cached data and observers of the previous session.
            CacheTask.getInstance().clearAllCache();

            AuthTask.getInstance().clearLoginStateObserver();
            GetWayTask.getInstance().clearLoginStateObserver();
            VpnTask.getInstance().clearLoginStateObserver();
        }
        if (intent.getBooleanExtra(Const.OTHER_CLIENT_LOGIN, false)) {
            //User login on another client when kick off
            CacheTask.getInstance().clearAllCache();
        }

        // From here on, AuthTask calls this activity's callbacks for login results.
        AuthTask.getInstance().addLoginStateObserver(this);

        // Prefills the account from the cache when one is stored; otherwise the field gets an
        // empty string.
        if (!TextUtils.isEmpty(CacheTask.getInstance().getAccount())) {
            account = CacheTask.getInstance().getAccount();
        }
        accountClearWriteEditText.setText(account);
        // The text watchers are attached after the prefill, so setting the cached account does not
        // itself run the button-enable check.
        initClearEditTextListener();
        forgetPwdTxt = (TextView) findViewById(R.id.tv_forget_password);
        signUpTxt = (TextView) findViewById(R.id.tv_register_newuser);
        forgetPwdTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivityPassword.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        signUpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivityPassword.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
        // Hides the forgot-password link and gives the sign-up link new layout params that centre
        // it alone in its parent, replacing the params from the layout file.
        forgetPwdTxt.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        signUpTxt.setLayoutParams(layoutParams);
        UpdateApp.checkUpdate(this, null);
        // Registration is needed for onEventMainThread to receive RouterEvent.LoginStatusEvent;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the keyboard stays hidden each time the screen comes back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Keeps the view with id target visible when the content area shrinks. It only acts when the
     * first child of the content view is a ScrollView that contains that view; otherwise it
     * returns without adding a listener. The height after the first change becomes the reference.
     * Any later layout that is shorter than that reference scrolls by the change in the target's
     * visible bottom.
     */
    private void cooperateWithSoftInput(final Activity activity) {
        final ViewGroup contentView = activity.findViewById(android.R.id.content);
        View firstChild = contentView.getChildAt(0);
        if (!(firstChild instanceof ScrollView)) {
            return;
        }
        final ScrollView scrollView = (ScrollView) firstChild;
        final View targetView = scrollView.findViewById(R.id.target);
        if (targetView == null) {
            return;
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private int originalTargetVisibleBottom;
            private int originalContentHeight;
            private int preContentHeight;

            @Override
            public void onGlobalLayout() {
                int nowContentHeight = contentView.getHeight();

                // The first layout pass only records a baseline height.
                if (preContentHeight == 0) {
                    preContentHeight = nowContentHeight;
                    return;
                }
                if (preContentHeight == nowContentHeight) {// 软键盘没动。由于有半屏键盘，键盘一直没动，所以先排除再说
                    return;
                }
                if (originalContentHeight == 0) {// 记录初始值，preContentHeight也不能为零，也处理一下
                    originalContentHeight = nowContentHeight;
                    preContentHeight = nowContentHeight;
                    // The target's visible bottom is captured at the same moment as the reference
                    // height, so later comparisons share one starting point.
                    originalTargetVisibleBottom = getViewVisibleBottom(targetView);
                    return;
                }

                int heightDiff = originalContentHeight - nowContentHeight;
                // Positive when the content is now shorter than the reference, for example
                // reference 1800 and now 1100 gives 700, which triggers a scroll. Taller layouts
                // only update preContentHeight.
                if (heightDiff > 0) {
                    properlyScroll();
                }
                preContentHeight = nowContentHeight;
            }

            private void properlyScroll() {
                int nowVisibleBottom = getViewVisibleBottom(targetView);
                // If the target's visible bottom fell from 900 to 600, scrollHeight is 300 and the
                // ScrollView scrolls down 300 pixels relative to its current position; an
                // unchanged bottom means no scroll.
                final int scrollHeight = originalTargetVisibleBottom - nowVisibleBottom;
                if (scrollHeight == 0) {
                    return;
                }

                scrollView.postDelayed(new Runnable() {// 要等一下
                    @Override
                    public void run() {
                        scrollView.smoothScrollBy(0, scrollHeight);
                    }
                }, 500);
            }

            private int getViewVisibleBottom(View view) {
                Rect rect = new Rect();
                // getLocalVisibleRect fills the rect in the view's own coordinates, so rect.bottom
                // shrinks as the view's lower part is clipped.
                view.getLocalVisibleRect(rect);
                return rect.bottom;
            }
        });
    }


    @Override
    public void onLoginSuccess() {
        SLog.d("Teams-Log", TAG, "onLoginSuccess");
        unlock();
    }

    @Override
    public void onConnectSuccess() {
        cancelLoading();
        SLog.d("Teams-Log", TAG, "onConnectSuccess");
        CacheTask.getInstance().saveLoginRecord();
        int userLoginStatus = CacheTask.getInstance().getPwdSecurity();
        int passwordSecurityLevel = FeatureConfigManager.getInstance().getPasswordSecurityLevel();
        if ((userLoginStatus == 0) && (passwordSecurityLevel == 0)) {
            Intent intent = new Intent(this, FirstLoginResetPwdActivity.class);
            intent.putExtra("login_oldPwd", pwd);
            intent.putExtra("login_account", account);
            startActivity(intent);
            finish();
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onLoginFailure(RceErrorCode errorCode, LoginInfo loginInfo) {
        SLog.d("Teams-Log", TAG, "onLoginFailure : " + errorCode);
        // Re-enabling first lets the user retry whatever error follows.
        loginEnable = true;
        cancelLoading();
        if (errorCode.equals(RceErrorCode.USER_NOT_FOUND) || errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
            Utils.showErrorMessageToast(this, getString(R.string.rce_account_input_again));
        } else if (errorCode.equals(RceErrorCode.USER_ACCOUNT_LOCKED)) {
            // The unlock time arrives in milliseconds and is shown in seconds below 60, otherwise
            // in whole minutes. For example, 45000 ms shows 45 seconds, and 90000 ms gives 90 s,
            // then 90 / 60 = 1 minute, because integer division truncates.
            long timeMillis = loginInfo.getUnlockExpiredTime() / 1000;
            String message;
            if (timeMillis < 60) {
                message = getString(R.string.rce_pwd_errors) + timeMillis + getString(R.string.rce_pwd_unlock_time_second);
            } else {
                long timeMinutes = timeMillis / 60;
                message = getString(R.string.rce_pwd_errors) + timeMinutes + getString(R.string.rce_pwd_unlock_time);
            }
            String know = getString(R.string.rce_pwd_know);
            showErrorMessageDialog(know, message, true);

            //账号锁定功能开启时，清除本地数据
            boolean isLockAccount = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCK_ACCOUNT);
            // The wipe needs both the account-lock feature and a first occurrence on this
            // instance.
            if (!cleanUp && isLockAccount) {
                cleanAppData();
                cleanUp = true;
            }
        } else if (errorCode.equals(RceErrorCode.USER_USERNAME_PASSWORD_NOT_MATCH)) {//USER_USERNAME_PASSWORD_NOT_MATCH 用户不存在或密码错误
            // A count of -1 stands in when loginInfo is null, so that case falls through to the
            // generic error toast.
            long count = -1;
            if (loginInfo != null)
                count = loginInfo.getRetryCount();
            // Counts of 2 or 3 show the remaining attempts in a dialog. A count of 1 also uses a
            // dialog, with its suffix string chosen by the lock feature flag. Counts of 0, 4 or
            // more, or -1 show only a toast.
            if (count < 4 && count > 1) {
                String firstLine = getString(R.string.rce_pwd_input_again);
                String secondLine = getString(R.string.rce_pwd_locked) + count + getString(R.string.rce_pwd_retry_time);
                showErrorMessageDialog(firstLine, secondLine, false);
            } else if (count == 1) {
                String time = getString(FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_LOCK_ACCOUNT) ? R.string.rce_pwd_1_retry_time : R.string.rce_pwd_retry_time);
                String firstLine = getString(R.string.rce_pwd_input_again);
                String secondLine = getString(R.string.rce_pwd_locked) + count + time;
                showErrorMessageDialog(firstLine, secondLine, false);
            } else {
                String error = getString(R.string.rce_pwd_account_error);
                Utils.showErrorMessageToast(this, error);
            }
        } else if (errorCode.equals(RceErrorCode.DEVICES_LOCKED)) {
            Toast.makeText(this, R.string.rce_account_is_locked, Toast.LENGTH_SHORT).show();
        } else if (errorCode.equals(RceErrorCode.MISC_FAILURE)) {
            Toast.makeText(this, R.string.rce_network_exception, Toast.LENGTH_SHORT).show();
        } else {
            Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(errorCode, this));
        }
    }

    @Override
    public void onInactive() {
        loginEnable = true;
        Utils.showErrorMessageToast(this, ProviderConfig.getReminderMessage(RceErrorCode.USER_DISABLED, this));
        cancelLoading();
    }

    @Override
    public void onReLogin(ITask.ReLoginType reLoginType) {

    }

    /**
     * Deletes the app-private files first, then every database returned by databaseList().
     */
    private void cleanAppData() {
        cleanFiles();
        cleanDatabases();
    }

    private void cleanDatabases() {
        String[] databaseList = databaseList();
        // A null list is treated as zero entries, so the loop is skipped.
        int length = databaseList == null ? 0 : databaseList.length;
        for (int i = 0; i < length; i++) {
            String databaseName = databaseList[i];
            boolean result = deleteDatabase(databaseName);
            SLog.e("Teams-Log", TAG, "deleteDatabase: " + result + ", database: " + databaseName);
        }
    }

    private void cleanFiles() {
        String[] fileList = fileList();
        int length = fileList == null ? 0 : fileList.length;

        File filesDir = getFilesDir();
        for (int i = 0; i < length; i++) {
            String fileName = fileList[i];
            // deleteFile is tried first. Anything still present afterwards, such as a non-empty
            // directory, is removed through deleteRecursive.
            deleteFile(fileName);
            File file = new File(filesDir, fileName);
            if (file.exists()) {
                deleteRecursive(file);
            }
        }
    }

    private void deleteRecursive(File file) {
        // Children are deleted before their parent because File.delete removes only empty
        // directories.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File item : files) {
                deleteRecursive(item);
            }
        }
        boolean delete = file.delete();
        SLog.e("Teams-Log", TAG, "delete: " + delete + ", file: " + file);
    }

    private void onLoginClick() {
        login(LoginStatus.LOGIN_STATUS.online);
    }


    private void unlock() {
        // Allows the pattern lock, zeroes its error count and sets LockManager's state to 1.
        PatternLockManager.setIsAllowed(this, true);
        PatternLockManager.setErrorCount(this, 0);
        LockManager.getInstance().setLockState(1);
    }

    private void login(LoginStatus.LOGIN_STATUS loginStatus) {
        // Blocks repeat requests while one is in flight. Only onLoginFailure and onInactive set
        // this back to true.
        if (!loginEnable) {
            return;
        }
        loginEnable = false;
        showLoading();
        // The values are read when the request is made. No validation happens here: the button
        // path relies on the watchers keeping the button disabled, and the Done path calls
        // isInputValid first.
        account = accountClearWriteEditText.getText();
        pwd = pwdClearWriteEditText.getText();
        SLog.d("Teams-Log", TAG, "login account " + account);
        AuthTask.getInstance().login(account, pwd, account, loginStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the observer as soon as the activity starts finishing stops result callbacks
        // from reaching a closing screen; onDestroy removes it again.
        if (isFinishing()) {
            AuthTask.getInstance().removeLoginStateObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        SLog.d("Teams-Log", TAG, "onDestroy");
        super.onDestroy();
        // Dismisses any loading indicator and unregisters from EventBus, so no callback or event
        // reaches the destroyed activity.
        cancelLoading();
        EventBus.getDefault().unregister(this);
        AuthTask.getInstance().removeLoginStateObserver(this);
    }

    //set clearwritetipedittext
    private void initClearEditTextListener() {
        //账号
        accountClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean inputValid = isInputValid(false);
                loginButton.setEnabled(inputValid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        accountClearWriteEditText.addTextClearListener(new ClearWriteEditText.OnTextClearListener() {
            @Override
            public void onTextClear(View view) {
                // Clearing the account with the field's clear control also empties the password
                // field.
                pwdClearWriteEditText.setText("");
            }
        });
        //密码
        pwdClearWriteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean inputValid = isInputValid(false);
                loginButton.setEnabled(inputValid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    //账号密码格式是否合法
    private boolean isInputValid(boolean isShowToast) {
        if (TextUtils.isEmpty(accountClearWriteEditText.getText())) {
            if (isShowToast) {
                Toast.makeText(this, R.string.rce_login_user_name_invalid, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        if (pwdClearWriteEditText.getText().length() < 6) {
            if (isShowToast) {
                Toast.makeText(this, R.string.rce_login_password_invalid, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCurrentFocus() != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        return super.onTouchEvent(event);
    }

    private void showErrorMessageDialog(String firstLine, String secondLine, boolean isLocked) {
        // Posting to the login button's message queue builds the dialog on the UI thread after the
        // current callback returns.
        findViewById(R.id.loginButton).post(new Runnable() {
            @Override
            public void run() {
                final PwdErrorDialog pwdErrorDialog = new PwdErrorDialog(LoginActivityPassword.this);
                pwdErrorDialog.setTitle(secondLine);
                pwdErrorDialog.setLeftTip(firstLine);
                pwdErrorDialog.setButtonClickedListener(new PwdErrorDialog.OnButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent intent = new Intent(LoginActivityPassword.this, ResetPasswordActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // For a locked account the dialog is dismissed and the password cleared.
                        // Otherwise the password is cleared and the keyboard toggled so the user
                        // can retype.
                        if (isLocked) {
                            pwdErrorDialog.dismiss();
                            pwdClearWriteEditText.setText("");
                        } else {
                            pwdClearWriteEditText.setText("");
                            forceSoftInputOut();
                        }
                    }
                });
                // The dialog is made non-cancelable, so it closes through its buttons.
                pwdErrorDialog.setCancelable(false);
                pwdErrorDialog.show();
            }
        });
    }

    private void forceSoftInputOut() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, so it shows the keyboard when it is
        // currently hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. The reset-password rule
     * matches onConnectSuccess. Otherwise, when no login record is cached, it opens
     * LoadingDataActivity without finishing this screen.
     */
    public void onEventMainThread(RouterEvent.LoginStatusEvent event) {
        int userLoginStatus = CacheTask.getInstance().getPwdSecurity();
        int passwordSecurityLevel = FeatureConfigManager.getInstance().getPasswordSecurityLevel();
        if ((userLoginStatus == 0) && (passwordSecurityLevel == 0)) {
            Intent intent = new Intent(this, FirstLoginResetPwdActivity.class);
            intent.putExtra("login_oldPwd", pwd);
            intent.putExtra("login_account", account);
            startActivity(intent);
            finish();
        } else {
            if (!CacheTask.getInstance().isLoginRecord()) {
                cancelLoading();
                System.out.println("time--loading page onCreate: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS"));
                RLog.d("diff", ("time--loading page onCreate: " + DateUtils.getStringToday("yyyy-MM-dd HH:mm:ss.SSS")));
                startActivity(new Intent(LoginActivityPassword.this, LoadingDataActivity.class));
            }
        }
    }
}
