/*
 * Runs a network trace against the host of the configured base server address and streams its log
 * into a scrollable text view. On Android 11 and later, pressing start first asks for phone-state
 * permission, and the permission result starts the diagnosis whether or not it was granted. The
 * trace callbacks append lines through appendString, which hops to the UI thread, and set isEnd.
 * Once isEnd is set, the next appended line re-enables the start button and reveals the result
 * button. The result button copies the whole log to the clipboard and reports it through the debug
 * utility.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.rce.kit.BuildConfig;
import cn.rongcloud.rce.kit.R;

import com.heiko.network.detection.task.TaskCallBack;
import com.heiko.network.detection.task.TraceTask;

/**
 * 网路诊断页面
 */
public class NetdiagActivity extends BaseActivity implements View.OnClickListener {
    // 页面跳转请求码
    private static final int REQUEST_MAIN_COMPANY = 0;
    // 权限请求码
    private static final int REQUEST_PHONE_STATE_PERMISSION = 1001;
    /**
     * Recreated on every start; the field only ever references the latest task.
     */
    private TraceTask traceTask; // 网络诊断
    /**
     * Written from the trace callbacks and read inside the UI-thread runnable in appendString;
     * reset to false at each start so a finished earlier run does not immediately re-enable the
     * button.
     */
    private Boolean isEnd = false; // 网络诊断是否结束
    private TextView tv;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);

        setContentView(R.layout.rce_activity_netdiag);
        // initViewModel is empty in this class, so initView is what wires the log view and both
        // buttons.
        initViewModel();
        initView();
    }

    public void initView() {
        tv = (TextView) findViewById(R.id.tv_diag);
        // Lets the user scroll the log by touch; appendString additionally scrolls it from code as
        // lines arrive.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Both buttons route to onClick, which filters them through isFastDoubleClick before
        // dispatching.
        findViewById(R.id.btn_diag).setOnClickListener(this);
        findViewById(R.id.btn_diag_result).setOnClickListener(this);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    /**
     * 接收页面回调的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 开始网络诊断
     */
    public void onClickBtnStart(View view) {
        // 检查Android 11及以上版本的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11及以上版本需要请求电话状态权限才能获取网络信息
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE_PERMISSION);
                // Returning here hands the start over to onRequestPermissionsResult, which starts
                // the diagnosis on both grant and denial.
                return;
            }
        }

        // 权限已授予或不需要权限，开始诊断
        startNetworkDiagnosis();
    }

    /**
     * 执行网络诊断
     */
    private void startNetworkDiagnosis() {
        // Clears the previous run's log before anything new is appended.
        tv.setText("");
        isEnd = false;
        String domain =
            Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost();
        traceTask = new TraceTask(getApplication(), domain, new TaskCallBack() {
            @Override
            public void onUpdated(String logLine) {
                // Callbacks may arrive off the main thread; appendString posts each line to the UI
                // thread.
                appendString(logLine);
            }

            @Override
            public void onFinish(String outPath) {
                isEnd = true;
                // The empty line exists to run appendString's end handling now that isEnd is true:
                // the start button resets and the result button appears.
                appendString("");
            }

            @Override
            public void onFailed(Exception e) {
                isEnd = true;
                String errorMsg = e.getMessage();
                // A failure whose message mentions getDataNetworkTypeForSubscriber is treated as
                // missing phone-state permission and gets a two-line explanation instead of the
                // raw message.
                if (errorMsg != null && errorMsg.contains("getDataNetworkTypeForSubscriber")) {
                    appendString("网络诊断失败：缺少电话状态权限，部分网络信息可能无法获取");
                    appendString("建议在应用设置中授予电话权限以获得完整的网络诊断信息");
                } else {
                    appendString(errorMsg != null ? errorMsg : "网络诊断失败");
                }
            }
        });
        traceTask.setAppName(Brand.displayName(this));
        traceTask.setAppCode("");
        // Device id is the cached user name and gateway-domain account joined by a slash, e.g.
        // "user1/acct1".
        traceTask.setDeviceId(
            CacheManager.getInstance().getUserName() + "/" + CacheManager.getInstance().getCacheGetWayDomainAccount());
        traceTask.setAppVersion("5.0.7/" + BuildConfig.VersionCode);
        // 不持续执行ping命令
        traceTask.setAlwaysPing(false);
        // The button switches to its busy state only after doTask returns normally; a
        // SecurityException leaves it enabled so the user can retry.
        try {
            traceTask.doTask();
            setStartButton(true);
        } catch (SecurityException e) {
            // 捕获权限异常，提供更友好的错误信息
            if (e.getMessage() != null && e.getMessage().contains("getDataNetworkTypeForSubscriber")) {
                appendString("网络诊断启动失败：缺少电话状态权限");
                appendString("请在应用设置中授予电话权限后重试");
            } else {
                appendString("网络诊断启动失败：" + e.getMessage());
            }
            setStartButton(false);
        }
    }

    private void appendString(String log) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.append("\n" + log);
                // Scrolls when content height exceeds the view: 30 lines of 40px in a 1000px view
                // gives 1200 > 1000, so scrollTo y = 1200 - 1000 + 20 = 220, the extra 20 keeping
                // the last line clear of the bottom edge.
                if (tv.getLineCount() * tv.getLineHeight() > tv.getHeight()) {
                    tv.scrollTo(0, tv.getLineCount() * tv.getLineHeight() - tv.getHeight() + 20);
                }
                // Checked on every append, so after the task ends any further line also resets the
                // start button and keeps the result button shown.
                if (isEnd) {
                    setStartButton(false);
                    findViewById(R.id.btn_diag_result).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * true marks a run in progress, which disables the button and shows the in-progress label;
     * false restores the enabled start label.
     */
    private void setStartButton(Boolean isStart) {
        Button btnStart = findViewById(R.id.btn_diag);
        if (isStart) {
            btnStart.setEnabled(false);
            btnStart.setText(R.string.qf_txt_process_of_diagnosis);
        } else {
            btnStart.setEnabled(true);
            btnStart.setText(R.string.qf_txt_start_diagnosis);
        }
    }

    /**
     * 复制网络诊断数据
     */
    public void onClickBtnEnd(View view) {
        ClipboardManager clipboard =
            (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies everything the log view shows, including the permission notes, not only trace
        // output.
        ClipData clip = ClipData.newPlainText("log", tv.getText().toString());
        clipboard.setPrimaryClip(clip);
        ToastUtil.showToast(R.string.rce_copied_to_the_clipboard);

        // 上报网络诊断日志
        DebugUtils.getInstance().reportException(DebugUtils.EXCEPTION.NETDIAG,
            "网络诊断日志 " + tv.getText().toString(), "");
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Replaces the default bar with a custom layout whose back button and title are wired
        // below.
        View customLayout = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ((ImageButton) customLayout.findViewById(R.id.imgbtn_custom_nav_back))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishAfterTransition();
                }
            });
        ((TextView) customLayout.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_setting_netdiog);
    }

    @Override
    protected void initViewModel() {

    }

    /**
     * 接收权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the phone-state request is acted on; other request codes reach super only.
        if (requestCode == REQUEST_PHONE_STATE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，开始诊断
                startNetworkDiagnosis();
            } else {
                // 权限被拒绝，直接尝试诊断（部分功能受限）
                // Diagnosis still runs on denial. Phone-state-dependent parts may then fail and
                // are reported through onFailed or the SecurityException branch.
                startNetworkDiagnosis();
                // Appended after startNetworkDiagnosis has already cleared the log, so these notes
                // are not wiped by that clear.
                appendString("权限被拒绝，将尝试进行基础网络诊断");
                appendString("注意：部分网络信息可能无法获取");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (isFastDoubleClick(v.getId())) {
            return;
        }
        // Each branch returns after dispatching, so a click handles at most one button.
        if (v.getId() == R.id.btn_diag) {
            onClickBtnStart(v);
            return;
        }
        if (v.getId() == R.id.btn_diag_result) {
            onClickBtnEnd(v);
            return;
        }
    }
}
