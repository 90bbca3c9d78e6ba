/*
 * Tracks the app's live activities and relays Android lifecycle notifications to registered
 * listeners. Once init registers the single instance with the Application, onActivityCreated
 * appends each new activity to an ordered list and onActivityDestroyed removes it, and the getters
 * read from the end of that list. Created, started, resumed, paused and stopped events each go to
 * their own listener list in registration order. No lifecycle events arrive until init has been
 * called, and release detaches the manager from the Application again.
 */
package io.rong.imkit.rcelib.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.rongcloud.common.util.log.SLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityLifecycleManager";

    private Application mApplication;

    /**
     * Ordered by creation, so the last element is the most recently created activity not yet
     * destroyed, which need not be the one in the foreground.
     */
    private List<Activity> mActivityStack = new LinkedList<>();
    private List<IActivityCreateCallback> mActivityCreateCallbacks = new ArrayList<>();
    private List<IActivityStartCallback> mActivityStartCallbacks = new ArrayList<>();
    private List<IActivityResumeCallback> mActivityResumeCallbacks = new ArrayList<>();
    private List<IActivityPauseCallback> mActivityPauseCallbacks = new ArrayList<>();
    private List<IActivityStoppedCallback> mActivityStoppedCallbacks = new ArrayList<>();

    /**
     * The holder class is loaded only when getInstance first reads it, and JVM class
     * initialization creates the instance exactly once.
     */
    private static class SingleTonHolder {
        static final ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();
    }

    public static ActivityLifecycleManager getInstance() {
        return SingleTonHolder.INSTANCE;
    }

    /**
     * The application context is cast to Application. Unregistering before registering means
     * repeated init calls leave one registration instead of delivering every event twice.
     */
    public void init(Context context) {
        mApplication = (Application) context.getApplicationContext();
        mApplication.unregisterActivityLifecycleCallbacks(this);
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Example: if A and then B are created, this returns B and getPreviousActivity returns A;
     * after B is destroyed, this returns A and the previous activity is null.
     */
    public Activity getCurrentActivity() {
        if (mActivityStack.size() > 0) {
            return mActivityStack.get(mActivityStack.size() - 1);
        }
        return null;
    }

    public Activity getPreviousActivity(){
        if (mActivityStack.size() > 1) {
            return mActivityStack.get(mActivityStack.size() - 2);
        }
        return null;
    }

    /**
     * Returns the internal list itself, so callers see later additions and removals, and any
     * change a caller makes alters the tracking.
     */
    public List<Activity> getActivities() {
        return mActivityStack;
    }

    /**
     * Classes are compared with ==, so an instance of a subclass does not match. With several live
     * instances of the class, the earliest created one is returned.
     */
    public <T extends Activity> T getActivity(Class<T> clazz) {
        for (Activity activity : mActivityStack) {
            if (activity.getClass() == clazz) {
                return (T) activity;
            }
        }
        return null;
    }

    /**
     * After unregistering, the activity list stops updating but keeps its current entries; the
     * clear methods called here cover the create, start, resume and stopped listeners.
     */
    public void release() {
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
        }
        clearActivityCreateCallback();
        clearActivityStartCallback();
        clearActivityResumeCallback();
        clearActivityStoppedCallback();
    }

    /**
     * contains uses equals, so registering an equal listener a second time is ignored and only
     * logged, and each create event reaches that listener once.
     */
    public void registerActivityCreateCallback(IActivityCreateCallback l) {
        if (!mActivityCreateCallbacks.contains(l)) {
            mActivityCreateCallbacks.add(l);
        } else {
            SLog.d("Teams-Log", TAG, l + " is already registered here.");
        }
    }

    public void unRegisterActivityCreateCallback(IActivityCreateCallback l) {
        mActivityCreateCallbacks.remove(l);
    }

    public void clearActivityCreateCallback() {
        mActivityCreateCallbacks.clear();
    }

    public void registerActivityStartCallback(IActivityStartCallback l) {
        mActivityStartCallbacks.add(l);
    }

    public void unRegisterActivityStartCallback(IActivityStartCallback l) {
        mActivityStartCallbacks.remove(l);
    }

    public void clearActivityStartCallback() {
        mActivityStartCallbacks.clear();
    }

    public void registerActivityResumeCallback(IActivityResumeCallback l) {
        if (!mActivityResumeCallbacks.contains(l)) {
            mActivityResumeCallbacks.add(l);
        } else {
            SLog.d("Teams-Log", TAG, l + " is already registered here.");
        }
    }

    public void unRegisterActivityResumeCallback(IActivityResumeCallback l) {
        mActivityResumeCallbacks.remove(l);
    }

    public void clearActivityResumeCallback() {
    }

    public void registerActivityPauseCallback(IActivityPauseCallback l) {
        if (!mActivityPauseCallbacks.contains(l)) {
            mActivityPauseCallbacks.add(l);
        } else {
            SLog.d("Teams-Log", TAG, l + " is already registered here.");
        }
    }

    public void unRegisterActivityPauseCallback(IActivityPauseCallback l) {
        mActivityPauseCallbacks.remove(l);
    }

    public void clearActivityPauseCallback() {
    }

    public void registerActivityStoppedCallback(IActivityStoppedCallback l) {
        if (!mActivityStoppedCallbacks.contains(l)) {
            mActivityStoppedCallbacks.add(l);
        } else {
            SLog.d("Teams-Log", TAG, l + " is already registered here.");
        }
    }

    public void unRegisterActivityStoppedCallback(IActivityStoppedCallback l) {
        mActivityStoppedCallbacks.remove(l);
    }

    public void clearActivityStoppedCallback() {
        mActivityStoppedCallbacks.clear();
    }

    /**
     * The activity is added before listeners run, so a listener that calls getCurrentActivity
     * already gets the new activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityStack.add(activity);
        // Listeners run in registration order. Registering or unregistering a create listener from
        // inside this loop modifies the ArrayList during iteration and throws
        // ConcurrentModificationException.
        for (IActivityCreateCallback l : mActivityCreateCallbacks) {
            l.onActivityCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (IActivityStartCallback l : mActivityStartCallbacks) {
            l.onActivityStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (IActivityResumeCallback l : mActivityResumeCallbacks) {
            l.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (IActivityPauseCallback l : mActivityPauseCallbacks) {
            l.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (IActivityStoppedCallback l : mActivityStoppedCallbacks) {
            l.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Removal uses equals. An activity that never passed through onActivityCreated, such as one
     * created before init, is not in the list, and the call leaves the list unchanged.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityStack.remove(activity);
    }

    /**
     * Each lifecycle stage has its own single-method listener interface, so a caller registers
     * only for the stages it handles.
     */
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
