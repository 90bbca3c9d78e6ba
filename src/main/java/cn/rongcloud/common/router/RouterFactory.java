/*
 * Singleton that starts activities in one of two ways: by class name with a registered fallback,
 * or by implicit intent action. A static map links RouterActivityType values to activity classes.
 * registerActivity fills that map and getRouteToActivity reads it, so a type must be registered
 * before the class-name route can fall back to it. The action overloads build an Intent with only
 * an action set, optionally adding extras, task flags or a request code, and leave Android to
 * resolve the target.
 */
package cn.rongcloud.common.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import java.util.HashMap;

@SuppressWarnings("unused")
public class RouterFactory {
    private static final String TAG = "RouterFactory";
    /**
     * Static and shared by every caller; registering a type again replaces its previous class.
     */
    private static HashMap<RouterActivityType,Class<? extends Activity>> sActivityMap = new HashMap<>();

    private RouterFactory(){
        super();
    }

    public static RouterFactory getInstance() {
        return RouterFactoryHelper.instance;
    }

    /**
     * @param clazzName 需要匹配的类名
     * @param defaultActivity 默认打开的页面
     */
    public void toAction(Activity activity, String clazzName,RouterActivityType defaultActivity) {
        // A null or empty name starts nothing and does not fall back to the default either.
        if (TextUtils.isEmpty(clazzName)) {
            return;
        }
        try {
            // Only a failed class lookup reaches the fallback; exceptions thrown by startActivity
            // itself propagate to the caller.
            Class<?> activityClazz = Class.forName(clazzName);
            activity.startActivity(new Intent(activity,activityClazz));
        }catch (ClassNotFoundException e){
            // Example: "a.b.Missing" is not on the classpath and defaultActivity is
            // SettingActivity with a class registered, so that registered class is opened instead.
            Class<? extends Activity> defaultClazz = getRouteToActivity(defaultActivity);
            if (defaultClazz == null) {
                // The default type has no registered class, so this logs and returns without
                // navigating.
                SLog.e("Teams-Log", TAG, "activity 未在 RouterFactory中注册");
                return;
            }
            activity.startActivity(new Intent(activity,defaultClazz));
        }
    }

    /**
     * router to action
     *
     * @param action   注意: 该方法的 action 具有精准匹配特性,如果 aar 存在多个相同的写法,那么不保证能够跳转, 请请慎重填写路由参数
     */
    public void toAction(Activity activity, String action) {
        // No component is set, so Android picks the target from activities whose intent filters
        // match the action; if none match, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent();
        intent.setAction(action);
        activity.startActivity(intent);
    }

    public void toAction(Activity activity, String action, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The bundle's entries are copied into the intent's extras for the target to read.
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Same as the Activity overloads, but it accepts any Context, such as an application or
     * service context.
     */
    public void toAction(Context context, String action, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public void toAction(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.startActivity(intent);
    }

    /**
     * The target's result comes back to this activity's onActivityResult with the same
     * requestCode.
     */
    public void toAction(Activity activity, String action, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public void toAction(Activity activity, String action, boolean isNewTask, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (isNewTask) {
            // NEW_TASK together with CLEAR_TASK clears any existing task of the target before
            // starting it, so Back cannot return to the earlier screens; without isNewTask the
            // default launch behavior applies.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Returns null for an unregistered type and also for a null type, since a HashMap lookup with
     * an unmapped null key yields null.
     */
    public Class<? extends Activity> getRouteToActivity(RouterActivityType type) {
        if (sActivityMap.get(type) != null) {
            return sActivityMap.get(type);
        }

        return null;
    }

    /**
     * Passing a null clazz stores null, which getRouteToActivity then reports the same as an
     * unregistered type.
     */
    public void registerActivity(RouterActivityType type,Class<? extends Activity> clazz) {
        sActivityMap.put(type,clazz);
    }

    /**
     * The JVM initializes this holder class once, on first access, which creates the single
     * instance.
     */
    private static class RouterFactoryHelper {
        private static final RouterFactory instance = new RouterFactory();
    }

    /**
     * Keys used by registerActivity and by the fallback of the class-name toAction; the enum
     * itself holds no classes.
     */
    public enum RouterActivityType{
        VpnInstallTipsActivity,
        StartMeetingActivityGrid,
        MyPortraitPendantsActivity,
        CaptureActivity,
        JoinMeetingActivity,
        UserAvatarClipActivity,
        ChangeGroupPhotoActivity,
        UserAvatarCameraActivity,
        UserPersonalPortraitActivity,
        WebBridgeViewActivity,
        SettingActivity,
    }
}
