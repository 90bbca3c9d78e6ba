/*
 * Debug helpers for the app, all reached through one lazily created instance. dot keeps a stack of
 * timestamps and logs the time between checkpoints. setDebugTerminal adds a draggable overlay
 * window that shows SLog output through a level listener, and closeDebugTerminal or the cancel
 * button removes it. The fields manager, view, tvLog and hasLogWindow are shared by these three
 * paths. Other methods send crash or network-diagnosis text to Sentry, post markdown notices
 * through Retrofit when the server is the sit one, and ping a host on a worker thread. changeEnv
 * shows a menu that wipes local data, saves the chosen environment and ends the process.
 */
package cn.rongcloud.common.util.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.DataCleanManager;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.R;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IServerAddress;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.LogListener;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.xuexiang.xui.utils.DensityUtils;

import io.sentry.SentryLevel;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * debug工具类
 */
public class DebugUtils {
    /**
     * This is the prefix of the network-diagnosis address; reportException(EXCEPTION, String,
     * String) appends the three parts below in order.
     */
    private static final String REPORT_NETDIAG_WEBHOOK = "https://im.corp.example/api/corp-api/rce-app/robot/send?access_token=";
    private static final String REPORT_NETDIAG_WEBHOOK1 = "<NETDIAG_TOKEN_PART_1>";
    private static final String REPORT_NETDIAG_WEBHOOK2 = "<NETDIAG_TOKEN_PART_2>";
    private static final String REPORT_NETDIAG_WEBHOOK3 = "<NETDIAG_TOKEN_PART_3>";
    /**
     * sit 环境webhook地址
     */
    private final static String SEND_MARKDOWN_WORKNOTICE_WEBHOOK_DEBUG = "https://sit-im.corp.example/api/corp-api/rce-app/robot/send?access_token=";
    /**
     * These parts are joined, in order, after the sit prefix in sendMarkdownMessage(String).
     */
    private final static String SEND_MARKDOWN_WORKNOTICE_WEBHOOK_1 = "<WORKNOTICE_TOKEN_PART_1>";
    private final static String SEND_MARKDOWN_WORKNOTICE_WEBHOOK_2 = "<WORKNOTICE_TOKEN_PART_2>";
    private final static String SEND_MARKDOWN_WORKNOTICE_WEBHOOK_3 = "<WORKNOTICE_TOKEN_PART_3>";

    private final static String TAG = "DebugUtils";

    /**
     * 日志级别数组
     */
    private final String[] levelArray = new String[]{"E", "D", "I", "V", "W"};
    /**
     * Each dot call pushes a millisecond timestamp here; only clearDot empties it.
     */
    private Stack<Long> countDurationStack = new Stack<>();
    private WindowManager manager;
    private boolean hasLogWindow;
    private View view;
    private TextView tvLog;
    private TextView tvSelectLevel;
    private TextView tvClear;
    private TextView tvCancel;
    /**
     * Counts level-selection clicks. It is never reset, so the cycle carries on when the terminal
     * is reopened.
     */
    int n = 0;
    /**
     * The Retrofit service is built once, when the singleton is created.
     */
    private final IUserService iUserService = RetrofitClient.newInstance().createService(IUserService.class);

    private DebugUtils() {
    }

    public static DebugUtils getInstance() {
        return INSTANCE.utils;
    }

    /**
     * Android 端上报异常信息
     */
    public void reportException(EXCEPTION exception, String message, String stringBuilder) {
        // Only NETDIAG gets a non-empty address. NORMAL and PROCESS_KILLED pass "" to the
        // overload.
        String webhook = "";
        switch (exception) {
            case NORMAL:
                break;
            case PROCESS_KILLED:
                break;
            case NETDIAG:
                webhook = REPORT_NETDIAG_WEBHOOK + REPORT_NETDIAG_WEBHOOK1 + REPORT_NETDIAG_WEBHOOK2 + REPORT_NETDIAG_WEBHOOK3;
                break;
        }
        reportException(exception, webhook, message, stringBuilder);
    }

    /**
     * Android 端上报异常信息
     */
    public void reportException(EXCEPTION exception, String url, String message, String stringBuilder) {
        // NORMAL and PROCESS_KILLED rebuild the message as the crash header, then stringBuilder,
        // then the quoted message, at FATAL level. NETDIAG keeps the message as given at INFO
        // level.
        String title = "";
        SentryLevel level = SentryLevel.INFO;
        switch (exception) {
            case NORMAL:
            case PROCESS_KILLED:
                message = getProcessKilledCrashExceptionText(exception).append(stringBuilder).append(getErrorMessageText(message)).toString();
                level = SentryLevel.FATAL;
                title = "Android端发生崩溃：请处理";
                break;
            case NETDIAG:
                level = SentryLevel.INFO;
                title = "Android网络检测上报";
                break;
            default:
                message = "";
                break;
        }
        // An empty or null message sends nothing, so a NETDIAG call with no text is dropped. The
        // crash branches always build non-empty text.
        if (!TextUtils.isEmpty(message)) {
            SentryReportUtil.getInstance().reportMessage(level, title + "\n" + message);
        }
    }

    //声明进程被kill时候的异常文本内容
    private StringBuilder getProcessKilledCrashExceptionText(EXCEPTION exception) {
        // This reads the cached account and ServerAddressManager's server address, so that address
        // must be set before a crash report is built.
        return new StringBuilder()
                .append("* Android端发生崩溃： ")
                .append("\n")
                .append("* 进程状态：")
                .append(exception.name())
                .append(" \n")
                .append("* 用户：")
                .append(CacheManager.getInstance().getCacheGetWayDomainAccount())
                .append(" \n")
                .append("* 版本号：")
                .append(ServerAddressManager.getInstance().getServerAddress().getVersionName() + "/" + ServerAddressManager.getInstance().getServerAddress().getVersionCode())
                .append(" \n")
                .append("* 时间：")
                .append(TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                .append("  ")
                .append("\n");
    }

    private StringBuilder getErrorMessageText(String errorSting) {
        // For example, "timeout" becomes " \n> timeout", a quoted line below the header.
        return new StringBuilder().append(" ").append("\n").append("> " + errorSting);
    }

    /**
     * 统计方法通过毫秒标识时长
     *
     * @param focusName 统计标识名称
     */
    public void dot(String focusName) {
        // This does nothing unless the current server address reports debug mode.
        if (!ServerAddressManager.getInstance().getServerAddress().isDebug()) return;
        if (TextUtils.isEmpty(focusName)) {
            return;
        }
        // Each call pushes a timestamp and logs the gap to the one before it. Pushes at 1000 and
        // 1250 log "250ms". The first push after a clear has no earlier entry, so it logs "0ms"
        // through android.util.Log instead of SLog.
        if (countDurationStack != null) {
            countDurationStack.push(System.currentTimeMillis());
            if (countDurationStack.size() > 1) {
                SLog.d("Teams-Log", TAG, "初始化动作时长统计（" + focusName + "）：" + (countDurationStack.lastElement() - countDurationStack.elementAt(countDurationStack.size() - 2)) + "ms", true);
            } else {
                String count = "DebugUtils" + " " + "初始化动作时长统计" + "（" + focusName + "）：" + "0" + "ms";
                android.util.Log.d(TAG, count);
            }
        }
    }

    /**
     * 清除初始化动作时长统计
     */
    public void clearDot() {
        // Emptying the stack makes the next dot the first checkpoint again, so it reports 0ms.
        if (countDurationStack != null) {
            countDurationStack.clear();
        }
    }

    /**
     * 设置日志终端
     *
     * @param activity 上下文对象
     */
    public void setDebugTerminal(Activity activity) {
        // This guard stops a second overlay being added while one is showing.
        if (hasLogWindow) {
            return;
        }
        // Without the overlay permission, addView would fail, so the user gets a toast and the
        // method returns.
        if (!Settings.canDrawOverlays(activity)) {
            ToastUtil.showToastLong("请启用悬浮窗权限");
            return;
        }

        // The window and layout use the application context, so the overlay is not tied to this
        // activity. The activity is only used for the permission check and the clipboard.
        manager = (WindowManager) BaseApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = createLayoutParams();

        view = LayoutInflater.from(BaseApplication.getContext()).inflate(R.layout.layout_log, null);
        View iv_logo = view.findViewById(R.id.iv_logo);
        // The logo acts as the drag handle, through the listener built in createTouchListener.
        iv_logo.setOnTouchListener(createTouchListener(manager));

        tvLog = view.findViewById(R.id.textView);
        tvLog.setMovementMethod(ScrollingMovementMethod.getInstance());
        // A long press copies the whole log text. Returning false leaves the long click
        // unconsumed.
        tvLog.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SystemUtil.copyTextToClipboard(activity, tvLog.getText().toString());
                return false;
            }
        });

        tvSelectLevel = view.findViewById(R.id.tv_select_level);
        tvSelectLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // n is incremented before it is used, so click 1 gives index 0, which is "E", the
                // same level as the initial one. Click 2 gives "D".
                n++;
                String selectLevel = levelArray[(n - 1) % 5];
                tvSelectLevel.setText("日志级别:" + selectLevel);
                // Setting a new listener for the chosen level; the callback posts each log text to
                // tvLog's UI queue.
                SLog.setLogListener(selectLevel, new LogListener() {
                    @Override
                    public void onChange(String logText) {
                        if (tvLog != null) {
                            tvLog.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLogView(tvLog, logText);
                                }
                            });
                        }
                    }
                });
            }
        });

        tvClear = view.findViewById(R.id.tv_clear);
        // Clearing empties both SLog's buffer and the shown text.
        tvClear.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                SLog.clearLog();
                tvLog.setText("");
            }
        });

        tvCancel = view.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The cancel button does the same teardown as closeDebugTerminal, but without the
                // attached check.
                manager.removeView(view);
                SLog.removeLogListener();
                SLog.setDebugTerminal(false);
                hasLogWindow = false;
            }
        });

        // The view is attached before the initial listener is set, so log callbacks append to a
        // window that is already showing.
        manager.addView(view, params);
        tvSelectLevel.setText("日志级别:" + "E");
        // The initial listener uses level "E", matching the label set just above. Log text may
        // arrive on any thread, so it is moved to the UI thread and then posted to tvLog.
        SLog.setLogListener("E", new LogListener() {
            @Override
            public void onChange(final String logText) {
                ThreadManager.getInstance().runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvLog != null) {
                            tvLog.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLogView(tvLog, logText);
                                }
                            });
                        }
                    }
                });
            }
        });
        // The flag is set only after every step succeeds; if addView throws, it stays false.
        hasLogWindow = true;
    }

    void refreshLogView(TextView textView, String logText) {
        textView.append(logText);
        // The offset is the bottom of the last line, plus extra line spacing, minus the view
        // height. With 500px of text in a 300px view it scrolls to 200, so the newest line sits at
        // the bottom. Shorter text gives a negative offset and scrolls to the top. This needs the
        // TextView to have a layout already.
        int offset = textView.getLayout().getLineTop(textView.getLineCount()) + (int) textView.getLineSpacingExtra() - textView.getHeight();
        if (offset > 0) {
            textView.scrollTo(0, offset);
        } else {
            textView.scrollTo(0, 0);
        }
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The window takes no focus and lets touches outside it pass through, so the app
        // underneath stays usable.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不获取焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window is a full-width strip, 100dp tall, pinned to the top of the screen.
        params.height = DensityUtils.dp2px(100);
        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = 0;
        return params;
    }

    private View.OnTouchListener createTouchListener(WindowManager manager) {
        return new View.OnTouchListener() {
            // These fields belong to the listener instance and keep state from one touch event to
            // the next.
            float lastX, lastY;
            int oldOffsetX, oldOffsetY;
            int tag = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (view == null) {
                    return true;
                }
                final int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                WindowManager.LayoutParams wmParams = (WindowManager.LayoutParams) view.getLayoutParams();
                if (wmParams == null) {
                    return true;
                }

                // tag 0 marks the start of a gesture, so the window position is recorded for
                // comparison on ACTION_UP.
                if (tag == 0) {
                    oldOffsetX = wmParams.x;
                    oldOffsetY = wmParams.y;
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    lastX = x;
                    lastY = y;

                } else if (action == MotionEvent.ACTION_MOVE) {
                    // lastX and lastY are not updated on move, so each move adds the offset from
                    // the down point, cut to a third. The cast applies before the division, so it
                    // is integer division: 30px moves the window 10px, and 2px moves it 0.
                    wmParams.x += (int) (x - lastX) / 3;
                    wmParams.y += (int) (y - lastY) / 3;
                    tag = 1;
                    manager.updateViewLayout(view, wmParams);

                } else if (action == MotionEvent.ACTION_UP) {
                    int newOffsetX = wmParams.x;
                    int newOffsetY = wmParams.y;
                    // If the window moved 20px or less on both axes, the gesture counts as a tap
                    // and tag keeps its value. A larger move resets tag, so the next gesture
                    // records a new origin.
                    if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                        KeyBoardUtil.isFastDoubleClick();
                    } else {
                        tag = 0;
                    }
                }
                // Every event is consumed, so the logo never passes touches on.
                return true;
            }
        };
    }

    /**
     * 关闭日志终端
     */
    public void closeDebugTerminal() {
        // removeView is only called while the view is attached; on a view that is not attached,
        // WindowManager throws.
        if (manager != null && view != null && view.isAttachedToWindow()) {
            manager.removeView(view);
            SLog.setDebugTerminal(false);
            SLog.removeLogListener();
            hasLogWindow = false;
        }
    }

    /**
     * markdown 消息式通知
     */
    public void sendMarkdownMessage(String linkContent) {
        String url = "";
        // The address is filled only when the base server contains "sit-im". Otherwise it stays
        // empty, and the overload logs an error and returns.
        if (ServerAddressManager.getInstance().getServerAddress().getBaseServer().contains("sit-im"))
            url = SEND_MARKDOWN_WORKNOTICE_WEBHOOK_DEBUG + SEND_MARKDOWN_WORKNOTICE_WEBHOOK_1 + SEND_MARKDOWN_WORKNOTICE_WEBHOOK_2 + SEND_MARKDOWN_WORKNOTICE_WEBHOOK_3;
        sendMarkdownMessage(url, linkContent);

    }

    /**
     * markdown 消息式通知
     */
    public void sendMarkdownMessage(String url, String linkContent) {
        if (TextUtils.isEmpty(url)) {
            SLog.e("Teams-Log", TAG, "sendMarkdownMessage 方法只支持在测试环境调用");
            return;
        }

        // The concatenation turns a null linkContent into "null", so only an empty string stops
        // here.
        String webBody = "" + linkContent;
        if (TextUtils.isEmpty(webBody)) {
            return;
        }
        // The body comes from getMarkdownBody with a fixed title and the content as text.
        Map<String, Object> map = new WebHookTest().getMarkdownBody("Markdown通知测试", webBody);
        // The address is passed for each call, and enqueue sends the request without blocking the
        // caller.
        Call<BaseResult> call = iUserService.postObject(url, map);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // A response outside the 2xx range is logged with its HTTP code, and no toast is
                // shown.
                if (!response.isSuccessful()) {
                    SLog.e("Teams-Log", TAG, "send info failed: " + response.code());
                    return;
                }
                SLog.e("Teams-Log", TAG, "send info success");
                ToastUtil.showToast("发送成功");
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                // A failed request is only logged; the user sees no toast.
                SLog.e("Teams-Log", TAG, "send info success");
            }
        });
    }

    /**
     * NORMAL and PROCESS_KILLED produce FATAL crash reports; NETDIAG produces INFO network
     * reports.
     */
    public enum EXCEPTION {
        NORMAL, PROCESS_KILLED, NETDIAG
    }

    /**
     * 连通性测试
     */
    public static void ping(String ipAddress) {
        // isReachable can block for up to 3000ms, so it runs on a worker thread. An IOException is
        // rethrown as a RuntimeException on that thread.
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean reachable = InetAddress.getByName(ipAddress).isReachable(3000);
                    if (reachable) {
                        SLog.d("Teams-Log", "VPN连通测试", "访问" + ipAddress + "成功");
                    } else {
                        SLog.e("Teams-Log", "VPN连通测试", "访问" + ipAddress + "失败");
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });

    }

    /**
     * The holder creates the instance the first time getInstance touches it.
     */
    private static class INSTANCE {
        private static DebugUtils utils = new DebugUtils();
    }

    /**
     * 切换环境，测试环境/生产环境 , 其他环境
     */
    public void changeEnv(Context context) {
        context.getSharedPreferences("Env", Context.MODE_PRIVATE);
        //内容展示的list
        List<BottomMenuDialogNew.ButtonInfo> buttonList = new ArrayList<>();

        String serverEnv = "";
        // If the host lookup throws, serverEnv stays "" and the menu still opens.
        try {
             serverEnv = ServerAddressManager.getInstance().getServerAddress().getBaseServerHost();
        }catch (Exception e){

        }

        String env = "";
        // The name comes from EnvResolver when it is initialized; otherwise the stored "envName"
        // value is used.
        if (EnvResolver.isInitialized()) {
            env = EnvResolver.effectiveEnv().name();
        } else {
            env = TeamsShareDataManager.getInstance().getString("envName", "", 3);
        }
        // The list order sets the position mapping below: 0 shows the current environment, then 1
        // sit, 2 prod, 3 dev, 4 uat.
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, "当前环境：" + env + " " + serverEnv));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, "测试环境(sit)"));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, "正式环境(prod)"));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, "开发环境(dev)"));
        buttonList.add(new BottomMenuDialogNew.ButtonInfo(0, "UAT环境(uat)"));

        BottomMenuDialogNew customDialog = new BottomMenuDialogNew(context, buttonList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                // 第一项只展示当前环境
                if (position == 0) {
                    return;
                }

                DialogUtils.confirm(context
                        , "已选择：" + buttonList.get(position).buttonText
                        , "切换环境需要清除当前账号数据，2秒后自动关闭应用"
                        , "继续", "取消", new PromptDialog.OnPromptButtonClickedListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // Databases, caches, files and preferences are wiped before the
                                // delayed task runs, so persistEnv runs after all of these clears.
                                DataCleanManager.cleanDatabases(context);
                                DataCleanManager.cleanApplicationAllCache(context);
                                DataCleanManager.cleanAppAllExternalCache(context);
                                DataCleanManager.cleanFiles(context);
                                DataCleanManager.cleanSharedPreference(context);
                                DataCleanManager.cleanExternalFiles(context);
                                TeamsShareDataManager.getInstance().clearAllCache();
                                // new Handler() binds to the calling thread's looper, which is the
                                // UI thread inside this click callback. The 2000ms delay matches
                                // the two seconds stated in the dialog text.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // prod is the default for any position not matched below.
                                        IServerAddress.EnvCode envCodeName = IServerAddress.EnvCode.prod ;
                                        if(position ==1){
                                            envCodeName = IServerAddress.EnvCode.sit;
                                        }else if(position==2){
                                            envCodeName = IServerAddress.EnvCode.prod;
                                        }else if(position ==3){
                                            envCodeName = IServerAddress.EnvCode.dev;
                                        }else if(position ==4){
                                            envCodeName = IServerAddress.EnvCode.uat;
                                        }
                                        Log.d(TAG, "changeEnv persist: " + envCodeName.name());
                                        EnvResolver.persistEnv(envCodeName);
                                        // Ending the process makes the next launch start again and
                                        // read the saved environment.
                                        System.exit(0);
                                    }
                                }, 2000);

                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        }).show();
            }

            @Override
            public void dismiss() {

            }

        });
        customDialog.show();
    }

}
