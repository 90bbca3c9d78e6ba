/*
 * Each call to track registers its own lifecycle callback, which counts the application's
 * activities that have started and not yet stopped. The listener hears when that count goes from 0
 * to 1 (foreground) and from 1 to 0 (background).
 */
package com.quavetia.vpnclient.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app as a whole goes to the foreground (its first activity starts) and to the
 * background (its last started activity stops).
 */
public class AppStateTracker {

    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }

    private AppStateTracker() {
    }

    public static void track(Application application, AppStateChangeListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Switching screens reports nothing, because the new activity starts before the old
            // one stops, so the count stays above zero.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0 && listener != null) {
                    listener.appTurnIntoForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The started > 0 check keeps the count from going negative when a stop arrives
                // without its start, such as for an activity started before registration.
                if (started > 0 && --started == 0 && listener != null) {
                    listener.appTurnIntoBackGround();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
