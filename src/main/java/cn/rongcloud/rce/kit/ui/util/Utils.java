/*
 * Groups stateless helpers for hashing, intent checks, click debouncing, the soft keyboard,
 * network state, toasts, package info, staff info comparison and local video file checks. The only
 * shared state is mapLastClickTime, which both isFastDoubleClick overloads read and update.
 */
package cn.rongcloud.rce.kit.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.model.StaffInfo;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {

    /**
     * Builds an id from the current time in milliseconds followed by every list item. It
     * MD5-hashes that text, Base64-encodes it without wrapping, then makes it URL-safe by dropping
     * '=' and mapping '+' to '-' and '/' to '_'. The 16-byte digest gives 24 characters with "=="
     * padding, so 22 remain. Results differ between calls because of the time prefix. On any
     * exception the bare timestamp string is returned instead.
     */
    public static String shortMD5(List<String> list) {
        String result = System.currentTimeMillis() + "";
        try {
            StringBuilder st = new StringBuilder();
            st.append(result);
            for(String s : list) {
                st.append(s);
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(st.toString().getBytes());
            byte[] messages = digest.digest();
            messages = Base64.encode(messages, Base64.NO_WRAP);

            result = new String(messages);
            result = result.replace("=", "");
            result = result.replace("+", "-");
            result = result.replace("/", "_");
            result = result.replace("\n", "");

        }catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * 检查是否有可用的activity，有则返回True
     * */
    public static boolean checkIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List list = packageManager.queryIntentActivities(intent,0);
        // True when at least one activity on the device resolves the intent.
        return list.size() > 0;
    }

    /**
     * Last accepted click time per key. Entries are never removed.
     */
    private static Map<String,Long> mapLastClickTime = new HashMap<>();
    /**
     * 防止快速点击
     * 防抖值800
     * @return
     */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick("Default");
    }

    /**
     * For example: first call, no entry, so the gap from 0 is large; it returns false and records
     * the time. A call 300 ms later returns true and records nothing. A call 900 ms after the
     * first returns false. Because rejected clicks are not recorded, the 800 ms window counts from
     * the last accepted click. A gap of 0 ms also passes.
     */
    public static boolean isFastDoubleClick(String key) {
        Long lastClickTime = mapLastClickTime.get(key);
        if (lastClickTime == null){
            lastClickTime = 0L;
        }
        long time = System.currentTimeMillis();
        long dur = time - lastClickTime;
        if (0 < dur && dur < 800) {
            return true;
        }
        mapLastClickTime.put(key,time);
        return false;
    }

    public static void closeKeyBoard(Activity activity, View view) {
        IBinder token;
        // When the view is null or not attached, the window token comes from the activity's decor
        // view instead. The method returns silently if that is unavailable too.
        if (view == null || view.getWindowToken() == null) {
            if (activity == null) {
                return;
            }
            Window w = activity.getWindow();
            if (w == null) {
                return;
            }
            View v = w.peekDecorView();
            if (v == null) {
                return;
            }
            token = v.getWindowToken();
        } else {
            token = view.getWindowToken();
        }
        // The input method service is taken from the activity even when a usable view was given,
        // so activity must be non-null.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(token, 0);

    }

    public static void showKeyBoard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * 检查当前网络是否可用
     * @param context
     * @return
     */
    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // True only if an active network exists and reports connected, not merely connecting.
        return (info != null) && info.isConnected();
    }


    /**
     * 显示错误信息提示
     * @param context 上下文对象
     * @param errorMessage 错误信息描述
     */
    public static void showErrorMessageToast(Context context, String errorMessage){
        //创建Toast对象
        View layout = LayoutInflater.from(context).inflate(R.layout.rce_toast_tip, null);
        TextView tvToastContent = layout.findViewById(R.id.toast_content);
        Toast toast = new Toast(context);
        // Placed at the bottom, 120 pixels up, using the custom rce_toast_tip layout instead of
        // the system text view.
        toast.setGravity(Gravity.BOTTOM,0,120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        tvToastContent.setText(errorMessage);
        toast.show();
    }


    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int code = 0;
        try {
            // Returns 0 if the package lookup fails.
            code = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
            Log.d("versionCode",code +"");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getApplicationName(Context context)
    {
        // Stays null if the package lookup fails.
        String applicationName =null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),0);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * 中间的toast消息提示
     **/
    public static void showToastCenter(Context context, String text) {
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        //找到系统Toast中的文本控件，让文字居中
        int id = Resources.getSystem().getIdentifier("message", "id", "android");
        View toastView = toast.getView();
        TextView tv = toastView == null ? null : toastView.findViewById(id);
        if (tv != null) {
            tv.setGravity(Gravity.CENTER);
        }
        toast.show();
    }



    /**
     * 比较两个用户信息是否有变化
     * @param userInfos
     * @param userStringInfos
     * @return 有变化返回 true
     */
    public static boolean isUserInfoChanged(StaffInfo userInfos, StaffInfo userStringInfos) {
        // Returns true as soon as the id, name, alias or portrait differs. An empty alias matches
        // only another empty alias, and a null portrait counts the same as an empty one. For
        // example, both aliases empty and portraits null and "" gives false. The first argument's
        // id and name must be non-null.
        if (userInfos.getUserId().equals(userStringInfos.getUserId())) {//用户Id相同才做下列判断
            if (userInfos.getName().equals(userStringInfos.getName())) {
                if (TextUtils.isEmpty(userInfos.getAlias())) {//备注为空情况
                    if (TextUtils.isEmpty(userStringInfos.getAlias())) {
                        if (TextUtils.isEmpty(userInfos.getPortraitUrl())) {
                            return !TextUtils.isEmpty(userStringInfos.getPortraitUrl());
                        } else {
                            return !userInfos.getPortraitUrl().equals(userStringInfos.getPortraitUrl());
                        }
                    } else {
                        return true;
                    }
                } else {//备注不为空情况
                    if (userInfos.getAlias().equals(userStringInfos.getAlias())) {
                        if (TextUtils.isEmpty(userInfos.getPortraitUrl())) {
                            return !TextUtils.isEmpty(userStringInfos.getPortraitUrl());
                        } else {
                            return !userInfos.getPortraitUrl().equals(userStringInfos.getPortraitUrl());
                        }
                    } else {
                        return true;
                    }
                }
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * 判断是否sightMessage已下载
     * @param sightMessage
     * @return true代表sight已下载
     */
    public static boolean isSightDownloaded(SightMessage sightMessage) {
        if (sightMessage.getLocalPath() != null && !TextUtils.isEmpty(sightMessage.getLocalPath().toString())) {
            String localPath = sightMessage.getLocalPath().toString();
            if (localPath.startsWith("file://")) {
                localPath = localPath.substring(7);
            }
            File file = new File(localPath);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否显示消息缩略图，当前始终返回 false
     * @param message
     * @return
     */
    public static boolean isShowImageThumb(Message message) {
        return false;
    }

}
