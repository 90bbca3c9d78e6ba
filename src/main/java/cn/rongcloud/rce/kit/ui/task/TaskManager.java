/*
 * Fetches the user's daily task counts and, when the remind is due and there is today's or overdue
 * work, shows an indefinite Snackbar listing total, today and overdue counts with the numbers
 * colored. checkDailyRemindTask is the entry point: it checks the task-tab permission and the
 * cached daily flag, then requestDailyRemindTask stores the three counts in fields that
 * showTaskRemindAlert reads back through the getters. A shown alert is recorded in CacheTask.
 */
package cn.rongcloud.rce.kit.ui.task;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.task.api.ITaskService;
import cn.rongcloud.rce.kit.ui.task.model.DailyRemindTaskModel;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.snackbar.Snackbar;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.rcelib.CacheTask;

import java.util.HashMap;
import java.util.Map;

public class TaskManager {

    /**
     * Retrofit service created in the constructor; every request from this manager goes through
     * it.
     */
    private final ITaskService iTaskService;
    /**
     * Counts from the latest successful response; they stay 0 until one arrives and are not
     * changed by a failed request.
     */
    private int totalTaskNum;
    private int todayTaskNum;
    private int overdueTaskNum;

    /**
     * Returns the instance held by the nested holder class, created when INSTANCE is first
     * initialized. Objects made with the public constructor are separate and keep their own
     * counts.
     */
    public static TaskManager getInstance() {
        return INSTANCE.taskManager;
    }

    public TaskManager() {
        iTaskService = RetrofitClient.newInstance().createService(ITaskService.class);
    }

    static class INSTANCE {
        public static TaskManager taskManager = new TaskManager();
    }

    /**
     * Returns true only for the six listed object names and false for any other; a null objectName
     * throws NullPointerException, since a String switch dereferences its value.
     */
    public boolean allowTaskForCombine(String objectName) {
        switch (objectName) {
            case "RCE:GrpNoticeNtfy":
            case "RC:TxtMsg":
            case "RC:GIFMsg":
            case "RC:ImgMsg":
            case "RC:FileMsg":
            case "RC:CombineMsg":
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Both checks must pass before any network call: the user needs the task tab, and CacheTask
     * must report that today's remind is still due. The view anchors the Snackbar.
     */
    public void checkDailyRemindTask(Activity activity, View view) {
        if (!UniformAuth.getInstance().hasTabTask()) {
            return;
        }
        boolean isNeedDailyRemindToday = CacheTask.getInstance().needDailyRemind();
        if (!isNeedDailyRemindToday) {
            return;
        }
        requestDailyRemindTask(activity, view);
    }

    private void requestDailyRemindTask(Activity activity, View view) {
        Map<String, Object> bodys = new HashMap<>();
        bodys.put("platformType", "android");
        iTaskService.requestDailyRemindTask(ITaskService.DAILY_REMIND_TASK, bodys).enqueue(new ResultCallBack<DailyRemindTaskModel>() {
            @Override
            public void onResponse(DailyRemindTaskModel response) {
                boolean isOpenDailyRemind = response.isOpenDailyRemind();
                totalTaskNum = response.getTotalTaskNum();
                todayTaskNum = response.getTodayTaskNum();
                overdueTaskNum = response.getOverdueTaskNum();
                // The total alone never triggers a remind: with total 5, today 0 and overdue 0,
                // nothing is shown or cached, so the next check requests again.
                if (todayTaskNum + overdueTaskNum == 0) {
                    return;
                }
                if (isOpenDailyRemind) {
                    showTaskRemindAlert(activity, view);
                    CacheTask.getInstance().cacheDailyRemind();
                }
            }

            // On error the counts stay as they were and nothing is shown or cached.
            @Override
            public void onError(ErrorCodeResult errorCodeResult) {

            }
        });
    }

    /**
     * Each segment is prefix, space, count, space, suffix, and the three are joined with commas;
     * the same prefixes and count strings are then located in the joined text to place the color
     * spans.
     */
    private void showTaskRemindAlert(Activity activity, View view) {
        String flagTotal = activity.getString(R.string.qf_txt_task_remind_total_pre);
        String textTotal = flagTotal + " " + getTotalTaskNum() + " " + activity.getString(R.string.qf_txt_task_remind_suffix);
        String flagToday = activity.getString(R.string.qf_txt_task_remind_today_pre);
        String textToday = flagToday + " " + getTodayTaskNum() + " " + activity.getString(R.string.qf_txt_task_remind_suffix);
        String flagOverDue = activity.getString(R.string.qf_txt_task_remind_over_pre);
        String textOverDue = flagOverDue + " " + getOverdueTaskNum() + " " + activity.getString(R.string.qf_txt_task_remind_suffix);
        String combineStr = textTotal + "," + textToday + "," + textOverDue;

        int[] total = countIndex(flagTotal, "" + getTotalTaskNum(), combineStr);
        int[] today = countIndex(flagToday, "" + getTodayTaskNum(), combineStr);
        int[] overdue = countIndex(flagOverDue, "" + getOverdueTaskNum(), combineStr);

        SpannableString spanText = new SpannableString(combineStr);
        spanText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), total[0], total[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), today[0], today[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.qf_color_task_remind)), overdue[0], overdue[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        Snackbar snackbar = Snackbar.make(view, spanText, Snackbar.LENGTH_INDEFINITE);
        snackbar.setBackgroundTint(Color.parseColor("#AA000000"));
        snackbar.setTextColor(Color.parseColor("#FFFFFF"));
        Button button = snackbar.getView().findViewById(R.id.snackbar_action);
        button.setBackgroundResource(R.drawable.qf_bg_task_remind_check);
        button.setTextColor(Color.WHITE);
        snackbar.setAction(R.string.qf_txt_task_remind_check, new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                RadarUtils.getInstance().onEventVersion2("click_dialog_btn", "from-task-notice", "check");
                TaskActivity.showTaskList(activity, TaskActivity.class);
            }
        });
        //加入点击事件，关闭snacbar
        snackbar.getView().setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Returns the start and end of the colored range: start is just past the first occurrence of
     * flag, and end adds one for the space plus the digits. For a 4-character flag found at index
     * 10 and count "12", this gives [14, 17], covering " 12".
     */
    private int[] countIndex(String flag, String textNumber, String combineStr) {
        int[] index = new int[2];
        index[0] = combineStr.indexOf(flag) + flag.length();
        index[1] = index[0] + 1 + textNumber.length();
        return index;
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
}
