/*
 * Holds the task network calls and the daily task reminder behind one shared instance.
 * checkDailyRemindTask checks two gates, and requestDailyRemindTask then fetches the task counts
 * into three counter fields. showTaskRemindAlert reads those counts back through the getters to
 * build a highlighted Snackbar. The related-data and feedback calls only build parameter maps for
 * ITaskService and forward the async result to the caller's callback. The counters are the only
 * state shared between calls, and they keep the last response's values.
 */
package cn.rongcloud.rce.kit.ui.task;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.task.api.ITaskService;
import cn.rongcloud.rce.kit.ui.task.model.DailyRemindTaskModel;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.snackbar.Snackbar;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.model.WorkNoticeMessageDocOrCustomerInfo;
import io.rong.imkit.rcelib.CacheTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TaskModuleManager {

    private static final String TAG = "TaskManager";
    /**
     * A single Retrofit service per manager. Since there is one manager, every call here shares
     * it.
     */
    private final ITaskService iTaskService = RetrofitClient.newInstance().createService(ITaskService.class);

    /**
     * Written by each non-null daily-reminder response and read by showTaskRemindAlert. All three
     * stay 0 until a response arrives.
     */
    private int totalTaskNum;
    private int todayTaskNum;
    private int overdueTaskNum;

    public static TaskModuleManager getInstance() {
        // The instance is built when the nested INSTANCE class is first loaded, which happens on
        // the first call here.
        return TaskModuleManager.INSTANCE.taskManager;
    }

    public boolean allowTaskForCombine(String objectName) {
        // A switch on a String throws NullPointerException for null, so objectName must not be
        // null. Any type not listed returns false.
        switch (objectName) {
            case "RC:TxtMsg":
            case "RC:FileMsg":
            case "RC:ImgMsg":
            case "RC:GIFMsg":
            case "RC:CombineMsg":
            case "RCE:GrpNoticeNtfy":
                return true;
            default:
                return false;
        }
    }

    /**
     * 是否需要在进入首页后进行弹窗提示。
      */
    public void checkDailyRemindTask(Activity activity, View view) {

        // Both gates must pass before any request is made: the task tab must be enabled, and the
        // cache must report that a reminder is due.
        if (UniformAuth.getInstance().hasTabTask()) {
            SLog.d("Teams-Log", TAG, "初始化--checkDailyRemindTask#获取任务弹窗提醒信息");
            boolean isOpenDaily = CacheTask.getInstance().needDailyRemind();
            if (isOpenDaily){
                requestDailyRemindTask(activity, view);
            }
        }
    }

    /**
     * 发起任务网络请求接口，当天任务数和过期任务数都为0时，不弹窗。
     */
    private void requestDailyRemindTask(Activity activity, View view) {
        Map<String,Object> params = new HashMap<>();
        params.put("platformType","android");
        // Errors are dropped here. A failed request shows nothing and leaves the counters and the
        // cached flag unchanged.
        iTaskService.requestDailyRemindTask(ITaskService.DAILY_REMIND_TASK,params).enqueue(new ResultCallBack<DailyRemindTaskModel>() {
            @Override
            public void onError(ErrorCodeResult error) {

            }

            @Override
            public void onResponse(DailyRemindTaskModel result) {
                if (result != null){
                    boolean isOpenDaily = result.isOpenDailyRemind();
                    // The counters are stored before the checks below, so the getters reflect this
                    // response even when no alert is shown.
                    totalTaskNum = result.getTotalTaskNum();
                    todayTaskNum = result.getTodayTaskNum();
                    overdueTaskNum = result.getOverdueTaskNum();
                    // For example, today 0 and overdue 0 returns here even when the total is 5.
                    // The cache is not updated in that case.
                    if ((todayTaskNum + overdueTaskNum) == 0){
                        return;
                    }
                    if (isOpenDaily){
                        showTaskRemindAlert(activity,view);
                        // Recorded only after the alert is shown, and only when the server's flag
                        // is on.
                        CacheTask.getInstance().cacheDailyRemind();
                    }
                }
            }
        });
    }

    /**
     * 分页获取关联数据
     * @param id  请求标识
     * @param resultCallBack 数据返回
     */
    public void getDaFuRelateData(String id, int pageNum, int pageSize, ResultCallBack<WorkNoticeMessageDocOrCustomerInfo> resultCallBack) {
        // An empty id returns without calling resultCallBack, so the caller gets neither
        // onResponse nor onError.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        Map params = new HashMap<>();
        // Paging values are sent as strings; for example, page 2 with size 20 sends "2" and "20".
        params.put("pageNum", pageNum + "");
        params.put("pageSize", pageSize + "");
        iTaskService.requestDaFuRelateData(id,params).enqueue(new ResultCallBack<WorkNoticeMessageDocOrCustomerInfo>() {
            @Override
            public void onError(ErrorCodeResult error) {
                if (resultCallBack != null) {
                    resultCallBack.onError(error);
                }
            }

            @Override
            public void onResponse(WorkNoticeMessageDocOrCustomerInfo result) {
                if (resultCallBack != null) {
                    resultCallBack.onResponse(result);
                }
            }
        });
    }


    /**
     * 智能助手反馈保存
     * @param feedbackContent 反馈内容
     * @param typeId 反馈类型
     * @param messageUId 消息唯一id
     * @param feedbackType 反馈场景
     * @param userServiceUrl 用户/服务url
     * @param resultCallBack 数据返回
     */
    public void requestIntelligenceAssistantFeedBackSave(String feedbackContent,String typeId,String question, String answer,String subCategory,
                                                         String questionCategory,String messageUId,String feedbackType,String userServiceUrl,Object bizCustomize,final ResultCallBack<Boolean> resultCallBack) {
        // Without a target URL nothing is sent, and resultCallBack is never called.
        if (TextUtils.isEmpty(userServiceUrl)) {
            return;
        }
        Map<String,Object> params = new HashMap<>();
        params.put("feedbackContent",feedbackContent);
        params.put("typeId",typeId);
        params.put("question",question);
        params.put("answer", answer);
        params.put("subCategory",subCategory);
        params.put("questionCategory",questionCategory);
        params.put("messageUId",messageUId);
        // Milliseconds taken when the request is built, not when it is delivered.
        params.put("sendTime",System.currentTimeMillis());
        params.put("feedbackType",feedbackType);
        params.put("bizCustomize",bizCustomize);
        params.put("userName", CacheTask.getInstance().getMyUserNameAccount());
        iTaskService.requestIntelligenceAssistantFeedBackSave(userServiceUrl,params).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onError(ErrorCodeResult error) {
                if (resultCallBack != null) {
                    resultCallBack.onError(error);
                }
                Log.d(TAG, "requestIntelligenceAssistantFeedBackSave onResponse: "+error.errorMsg);

            }

            @Override
            public void onResponse(Object s) {
                if (resultCallBack != null){
                    // Any successful response, whatever its body, is reported to the caller as
                    // true.
                    resultCallBack.onResponse(true);
                }
                Log.d(TAG, "requestIntelligenceAssistantFeedBackSave onResponse: ");
            }
        });
    }

    private void showTaskRemindAlert(Activity activity,View view) {
        String totalPre = activity.getString(R.string.qf_txt_task_remind_total_pre);
        String todayPre = activity.getString(R.string.qf_txt_task_remind_today_pre);
        String overduePre = activity.getString(R.string.qf_txt_task_remind_over_pre);
        String taskSuffix = activity.getString(R.string.qf_txt_task_remind_suffix);
        // One suffix serves all three segments, so the total alone decides the plural; for
        // example, total 3 gives the "s" form in the today segment even when today is 1.
        if (getTotalTaskNum() > 1) {
            taskSuffix += "s";
        }
        //有待处理，今天到期，已过期
        String totalString = totalPre + " " + getTotalTaskNum() + " " + taskSuffix;
        String todayString = todayPre + " " + getTodayTaskNum() + " " + taskSuffix;
        String overDueString = overduePre + " " + getOverdueTaskNum() + " " + taskSuffix;
        // The segments are joined by commas; for example, prefixes P, D and O with suffix T give
        // "P 12 T,D 1 T,O 0 T".
        String allString = totalString + "," + todayString + "," + overDueString;
        int[] totalIndexArray = countIndex(totalPre, getTotalTaskNum() + "", allString);
        int[] todayIndexArray = countIndex(todayPre, getTodayTaskNum() + "", allString);
        if (!LanguageUtil.getInstance().isChinaLocale()) {
            // Outside the Chinese locale, both today indices move right by the total segment's
            // length plus one for its comma; for example, a 16-character total segment shifts them
            // by 17.
            todayIndexArray[0] = todayIndexArray[0] + totalString.length() + 1;
            todayIndexArray[1] = todayIndexArray[1] + totalString.length() + 1;
        }
        int[] overIndexArray = countIndex(overduePre, getOverdueTaskNum() + "", allString);
        SpannableString spannableActionString = new SpannableString(allString);
        // Each span covers the space before a count and the count itself. With the
        // exclusive-inclusive flag, text inserted at a span's end takes the color too.
        spannableActionString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), totalIndexArray[0], totalIndexArray[1], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableActionString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), todayIndexArray[0], todayIndexArray[1], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableActionString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), overIndexArray[0], overIndexArray[1], Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Stays until it is dismissed, either by the action, which Snackbar closes after the
        // click, or by a tap on the bar, which is handled below.
        Snackbar snackbar = Snackbar.make(view, spannableActionString, Snackbar.LENGTH_INDEFINITE);
        snackbar.setBackgroundTint(Color.parseColor("#AA000000"));
        snackbar.setTextColor(Color.parseColor("#FFFFFF"));
        Button actionButton = snackbar.getView().findViewById(R.id.snackbar_action);
        actionButton.setBackgroundResource(R.drawable.qf_bg_task_remind_check);
        actionButton.setTextColor(Color.WHITE);
        // The action logs an analytics event, then opens the task list through TaskActivity.
        snackbar.setAction(R.string.qf_txt_task_remind_check, new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                RadarUtils.getInstance().onEventVersion2("click_dialog_btn", "from-task-notice",
                        "check");
                TaskActivity.showTaskList(activity, TaskActivity.class);
            }
        });

        snackbar.getView().setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    private int[] countIndex(String taskPre, String taskNum, String totalString) {
        int[] indexArray = new int[2];
        // Start is the end of the prefix's first match in the whole string, which is the space
        // before the count. For example, prefix "P" in "P 12 T,..." gives start 1 and end 1 + 1 +
        // 2 = 4, covering " 12".
        indexArray[0] = totalString.indexOf(taskPre) + taskPre.length();
        indexArray[1] = indexArray[0] + 1 + taskNum.length();
        Log.d(TAG, "countIndex: taskPre："+taskPre+" taskNum:"+taskNum+" totalString:"+totalString);
        Log.d(TAG, "countIndex: indexArray:"+ Arrays.toString(indexArray));
        return indexArray;
    }

    public int getOverdueTaskNum() {
        return overdueTaskNum;
    }

    public int getTodayTaskNum() {
        return todayTaskNum;
    }

    public int getTotalTaskNum() {
        return totalTaskNum;
    }

    static class INSTANCE {
        public static TaskModuleManager taskManager = new TaskModuleManager();
    }
}
