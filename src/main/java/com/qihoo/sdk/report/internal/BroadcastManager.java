/*
 * Keeps one static receiver for connectivity, screen on/off and four SDK actions whose names end
 * in a suffix from SdkUtils, registered on the first registerReceiver or addListener call.
 * Connectivity and screen broadcasts are relayed to every StateListener on the TaskExecutor, while
 * the SDK actions update config or tags straight from onReceive. The registered flag limits
 * registration to the first call that succeeds; a call that throws leaves it false so the next
 * call retries.
 */
package com.qihoo.sdk.report.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.task.TaskExecutor;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BroadcastManager {
	public final static String ACTION_SAFE_MODEL = "QDAS_ACTION_SAFE_MODEL_"
			+ SdkUtils.getActionSuffix();
	public final static String ACTION_MANUAL_MODE = "QDAS_ACTION_MANUAL_MODE_"
			+ SdkUtils.getActionSuffix();
	public final static String ACTION_SET_TAG = "QDAS_ACTION_SET_TAG_"
			+ SdkUtils.getActionSuffix();
	public final static String ACTION_SET_EXT_TAGS = "QDAS_ACTION_SET_EXT_TAGS_"
			+ SdkUtils.getActionSuffix();

	public static interface StateListener extends EventListener {
		void onScreenChanged();
		void onSafeModeChanged(boolean enable, int type);
		void onManualModeChanged(boolean enable, int type);
	}

	/**
	 * Copy-on-write set: adding a listener already present has no effect, and dispatch iterates a
	 * snapshot, so listeners can be added while a dispatch runs.
	 */
	static Collection<StateListener> listeners = new CopyOnWriteArraySet<StateListener>();

	private static boolean registered = false;

	public static void registerReceiver(final Context ctx) {
		SdkUtils.logDebug("BroadcastManager", "StartRegisterReceiver:" + registered
				+ ",listeners.size:" + listeners.size());
		if (!registered) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(ACTION_SAFE_MODEL);
				filter.addAction(ACTION_MANUAL_MODE);
				filter.addAction(ACTION_SET_TAG);
				filter.addAction(ACTION_SET_EXT_TAGS);

				SdkUtils.registerReceiver(ctx, receiver, filter, SdkConstants.RECEIVER_PERMISSION);
				// Set only once registration returns without throwing.
				registered = true;
			} catch (Throwable e) {
				SdkUtils.logError("BroadcastManager",
						"registerBroadcastReceiver", e);
			}

		}
		SdkUtils.logDebug("BroadcastManager", "EndRegisterReceiver:" + registered
				+ ",listeners.size:" + listeners.size());
	}


	/**
	 * Adds the listener before ensuring registration, so it is already in the set when the first
	 * relayed broadcast arrives.
	 */
	public static void addListener(Context ctx, StateListener listener) {
		listeners.add(listener);
		registerReceiver(ctx);
	}

	// notifies the listeners on the SDK's executor, off the receiver thread
	private static void dispatchStateChange(final Context ctx, final String action) {
		TaskExecutor.getExecutor(ctx).execute(new Runnable() {
			@Override
			public void run() {
				// Each listener gets onScreenChanged whichever of the three system actions
				// arrived.
				for (StateListener listener : listeners) {
					listener.onScreenChanged();
				}
			}
		});
	}

	static private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context ctx, final Intent intent) {
			// Any Throwable, such as a null action failing on equals, is logged rather than thrown
			// out of onReceive.
			try {
				String action = intent.getAction();
				SdkUtils.logDebug("BroadcastManager", action);

				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					SdkUtils.logDebug("BroadcastManager", "网络状态已经改变");
					dispatchStateChange(ctx, action);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					SdkUtils.logDebug("BroadcastManager", "屏幕已解锁");
					dispatchStateChange(ctx, action);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					SdkUtils.logDebug("BroadcastManager", "已锁屏");
					dispatchStateChange(ctx, action);
				} else if (action.equals(ACTION_MANUAL_MODE)) {
					// A missing 'enable' extra reads as false, so the mode is switched off.
					QHConfig.setDefaultManualModel(ctx,
							intent.getBooleanExtra("enable", false));
				} else if (action.equals(ACTION_SAFE_MODEL)) {
					QHConfig.setDefaultSafeModel(ctx,
							intent.getBooleanExtra("enable", false));
				} else if (action.equals(ACTION_SET_TAG)) {
					String value = intent.getStringExtra("value");
					SdkUtils.setTag(ctx.getApplicationContext(), value);
				} else if (action.equals(ACTION_SET_EXT_TAGS)) {
					// Without a 'key' extra the tag goes to index 0.
					int key = intent.getIntExtra("key", 0);
					String value = intent.getStringExtra("value");
					SdkUtils.setExtTag(ctx.getApplicationContext(), value, key);
				}
			} catch (Throwable e) {
				SdkUtils.logError("BroadcastManager", "onReceive",
						e);
			}

		}
	};
}
