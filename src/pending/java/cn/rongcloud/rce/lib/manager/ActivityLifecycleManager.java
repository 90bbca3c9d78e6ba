/*
 * Tracks live activities in creation order and fans Android lifecycle callbacks out to per-phase
 * listener lists. The one instance comes from getInstance, and nothing is tracked until init hooks
 * it into the Application. From then on onActivityCreated appends each activity and
 * onActivityDestroyed removes it, so the last entry is the most recently created activity still
 * alive. Activity start and stop also post a TopStatusService connection-status event on the
 * default EventBus. The lists are unsynchronized; Android delivers these callbacks on the main
 * thread.
 */
package cn.rongcloud.rce.lib.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.service.TopStatusService;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = ActivityLifecycleManager.class.getSimpleName();

    /**
     * Ordered by creation, not by focus: an activity that returns to the front keeps its old
     * position, so current means most recently created and not yet destroyed.
     */
    private List<Activity> mActivityStack = new LinkedList<>();
    private Application mApplication;

    /**
     * One list per phase, called in registration order; every register method except the start one
     * ignores a callback already present.
     */
    private List<IActivityCreateCallback> mActivityCreateCallbacks = new ArrayList<>();
    private List<IActivityStartCallback> mActivityStartCallbacks = new ArrayList<>();
    private List<IActivityResumeCallback> mActivityResumeCallbacks = new ArrayList<>();
    private List<IActivityPauseCallback> mActivityPauseCallbacks = new ArrayList<>();
    private List<IActivityStoppedCallback> mActivityStoppedCallbacks = new ArrayList<>();

    private static class SingleTonHolder {
        static final ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();
    }

    public static ActivityLifecycleManager getInstance() {
        return ActivityLifecycleManager.SingleTonHolder.INSTANCE;
    }

    /**
     * Unregistering first keeps repeated init calls from registering this object twice, which
     * would deliver each lifecycle event twice. The context must be non-null and its application
     * context must be an Application.
     */
    public void init(Context context) {
        mApplication = ((Application) context.getApplicationContext());
        mApplication.unregisterActivityLifecycleCallbacks(this);
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Null when no activity has been created since init or all have been destroyed.
     */
    public Activity getCurrentActivity() {
        Activity activity = null;
        if (mActivityStack.size() > 0) {
            activity = mActivityStack.get(mActivityStack.size() - 1);
        }
        return activity;
    }

    public Activity getPreviousActivity() {
        if (mActivityStack.size() > 1) {
            return mActivityStack.get(mActivityStack.size() - 2);
        }
        return null;
    }

    /**
     * Returns the tracked list itself, so callers see later changes and any edit they make changes
     * the stack.
     */
    public List<Activity> getActivities() {
        return mActivityStack;
    }

    /**
     * Compares exact runtime classes, so an instance of a subclass of clazz never matches; with
     * several instances of clazz the oldest wins because the scan starts at the front.
     */
    public <T extends Activity> T getActivity(Class<T> clazz) {
        for (Activity activity : mActivityStack) {
            if (activity.getClass() == clazz)
                return (T) activity;
        }
        return null;
    }

    /**
     * Stops lifecycle delivery, then empties the create, start and stopped listener lists; the
     * activity stack keeps its entries.
     */
    public void release() {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(ActivityLifecycleManager.this);
        }
        clearActivityCreateCallback();
        clearActivityStartCallback();
        clearActivityResumeCallback();
        clearActivityStoppedCallback();
    }

    /**
     * A callback equal to one already registered is logged and skipped; after unRegister it can be
     * added again.
     */
    public void registerActivityCreateCallback(IActivityCreateCallback callback) {
        if (!mActivityCreateCallbacks.contains(callback)) {
            mActivityCreateCallbacks.add(callback);
            return;
        } else {
            RceLog.d(TAG, callback + " is already registered here.");
        }
    }

    public void unRegisterActivityCreateCallback(IActivityCreateCallback callback) {
        mActivityCreateCallbacks.remove(callback);
    }

    public void clearActivityCreateCallback() {
        mActivityCreateCallbacks.clear();
    }

    /**
     * No duplicate check here, so the same callback registered twice runs twice per start, and one
     * unRegister call removes only the first copy.
     */
    public void registerActivityStartCallback(IActivityStartCallback callback) {
        mActivityStartCallbacks.add(callback);
    }

    public void unRegisterActivityStartCallback(IActivityStartCallback callback) {
        mActivityStartCallbacks.remove(callback);
    }

    public void clearActivityStartCallback() {
        mActivityStartCallbacks.clear();
    }

    public void registerActivityResumeCallback(IActivityResumeCallback callback) {
        if (!mActivityResumeCallbacks.contains(callback)) {
            mActivityResumeCallbacks.add(callback);
            return;
        } else {
            RceLog.d(TAG, callback + " is already registered here.");
        }
    }

    public void unRegisterActivityResumeCallback(IActivityResumeCallback callback) {
        mActivityResumeCallbacks.remove(callback);
    }

    public void clearActivityResumeCallback() {

    }

    public void registerActivityPauseCallback(IActivityPauseCallback callback) {
        if (!mActivityPauseCallbacks.contains(callback)) {
            mActivityPauseCallbacks.add(callback);
            return;
        } else {
            RceLog.d(TAG, callback + " is already registered here.");
        }
    }

    public void unRegisterActivityPauseCallback(IActivityPauseCallback callback) {
        mActivityPauseCallbacks.remove(callback);
    }

    public void clearActivityPauseCallback() {

    }

    public void registerActivityStoppedCallback(IActivityStoppedCallback callback) {
        if (!mActivityStoppedCallbacks.contains(callback)) {
            mActivityStoppedCallbacks.add(callback);
            return;
        } else {
            RceLog.d(TAG, callback + " is already registered here.");
        }
    }

    public void unRegisterActivityStoppedCallback(IActivityStoppedCallback callback) {
        mActivityStoppedCallbacks.remove(callback);
    }

    public void clearActivityStoppedCallback() {
        mActivityStoppedCallbacks.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Appended before notifying, so a create callback that calls getCurrentActivity gets this
        // activity.
        mActivityStack.add(activity);
        for (IActivityCreateCallback callback : mActivityCreateCallbacks) {
            callback.onActivityCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (IActivityStartCallback callback : mActivityStartCallbacks) {
            callback.onActivityStart(activity);
        }

        // 0 为已连接状态，此时不通知
        int connectionStatus = RongIM.getInstance().getCurrentConnectionStatus().getValue();
        // Any other status is posted on every activity start, whether or not it changed, so
        // subscribers receive it again each time a screen starts.
        if (connectionStatus != 0) {
            EventBus.getDefault().post(new TopStatusService.IMConnectionStatusChangeEvent(connectionStatus));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (IActivityResumeCallback callback : mActivityResumeCallbacks) {
            callback.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (IActivityPauseCallback callback : mActivityPauseCallbacks) {
            callback.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (IActivityStoppedCallback callback : mActivityStoppedCallbacks) {
            callback.onActivityStopped(activity);
        }
        // Posted after the stop callbacks on every stop, whatever the connection state; what -999
        // means is up to the subscriber.
        EventBus.getDefault().post(new TopStatusService.IMConnectionStatusChangeEvent(-999));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the first equal entry; an activity created before init was never added, so for
        // it the list stays unchanged.
        mActivityStack.remove(activity);
    }

    public interface IActivityCreateCallback {
        void onActivityCreate(Activity activity);
    }

    public interface IActivityStartCallback {
        void onActivityStart(Activity activity);
    }

    public interface IActivityResumeCallback {
        void onActivityResume(Activity activity);
    }

    public interface IActivityPauseCallback {
        void onActivityPause(Activity activity);
    }

    public interface IActivityStoppedCallback {
        void onActivityStopped(Activity activity);
    }
}
