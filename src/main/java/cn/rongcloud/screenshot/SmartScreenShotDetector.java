/*
 * Watches the external image MediaStore collection and reports the name of the foreground Activity
 * when a new image item appears. The observer and both handlers use the main looper, so
 * onMediaChanged, the delayed detection and the processed-ID set all run on the main thread. Each
 * change is reduced to a numeric media ID and debounced for DETECTION_DELAY. Detection then
 * reports each ID at most once, and only while the app is in the foreground with a live top
 * Activity. It does not inspect the image, so any qualifying image change counts as a shot. stop()
 * also drops the listener, so setListener must be called again before the next start().
 */
package cn.rongcloud.screenshot;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.ContextManager;
import cn.rongcloud.common.util.DeviceUtil;

import java.util.HashSet;
import java.util.Set;

public class SmartScreenShotDetector {
    private static final String TAG = "ScreenShotDetector";
    /**
     * Debounce delay in milliseconds before a media change is checked.
     */
    private static final long DETECTION_DELAY = 300;

    /**
     * IDs already reported. It is reset on start, stop, background detection, or when it grows
     * past 100 entries.
     */
    private final Set<Long> mProcessedMediaIds = new HashSet<>();

    private Context mContext;
    private OnScreenShotListener mListener;
    private boolean mIsListening = false;

    private Runnable mDetectionRunnable;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final android.os.Handler observerHandler =
            new android.os.Handler(Looper.getMainLooper());

    private MediaObserver mObserver;

    private SmartScreenShotDetector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context不能为空");
        }
        // Keeps only the application context, so the detector does not hold on to a passed
        // Activity.
        this.mContext = context.getApplicationContext();
    }

    public static SmartScreenShotDetector newInstance(Context context) {
        return new SmartScreenShotDetector(context);
    }

    public void start() {
        if (mIsListening) {
            Log.w(TAG, "已经在监听中");
            return;
        }

        try {
            mProcessedMediaIds.clear();

            // Passing true as notifyForDescendants means changes to item URIs below the collection
            // are delivered as well.
            mObserver = new MediaObserver(observerHandler);
            mContext.getContentResolver()
                    .registerContentObserver(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);

            mIsListening = true;
            Log.d(TAG, "截屏检测器启动成功");
        } catch (Exception e) {
            // On failure mIsListening stays false, so start() can be retried.
            Log.e(TAG, "启动监听失败", e);
        }
    }

    public void stop() {
        if (!mIsListening) return;

        try {
            // Cancels any detection still pending, so no callback fires after stop.
            mMainHandler.removeCallbacksAndMessages(null);

            if (mObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mObserver);
                mObserver = null;
            }

            mProcessedMediaIds.clear();
            mIsListening = false;
            // The listener is cleared along with the other state.
            mListener = null;

            Log.d(TAG, "截屏检测器已停止");
        } catch (Exception e) {
            Log.e(TAG, "停止监听异常", e);
        }
    }

    public SmartScreenShotDetector setListener(OnScreenShotListener listener) {
        this.mListener = listener;
        // Returns this so the call can be chained after newInstance.
        return this;
    }

    private void onMediaChanged(final Uri uri, int flags) {
        if (uri == null) return;
        Log.d(TAG, "截屏onMediaChanged: 手机品牌:" + DeviceUtil.getManufacturer() + "  Uri:" + uri.toString());

        final long mediaId = extractMediaId(uri);
        // -1 means the URI path has no numeric segment.
        if (mediaId == -1) return;

        Log.d(TAG, String.format("截屏检测: mediaId=%d, flags=%d", mediaId, flags));

        // Debounce: each new change replaces the pending check. For example, changes for IDs 10
        // and 11 within 300 ms lead to only 11 being checked.
        mMainHandler.removeCallbacks(mDetectionRunnable);

        mDetectionRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        performScreenshotDetection(mediaId);
                    }
                };

        mMainHandler.postDelayed(mDetectionRunnable, DETECTION_DELAY);
    }

    private void performScreenshotDetection(long mediaId) {
        try {
            if (!isAppActive()) {
                Log.d(TAG, "应用不在前台，清理状态");
                // Resetting here lets IDs seen in the background be reported later.
                mProcessedMediaIds.clear();
                return;
            }

            String activityName = getCurrentActivityName();
            if (TextUtils.isEmpty(activityName)) {
                Log.d(TAG, "无法获取Activity名称");
                return;
            }

            Log.d(TAG, String.format("检测详情: mediaId=%d, 当前页面=%s", mediaId, activityName));

            // The same ID notified twice, such as on insert and then update, is reported only
            // once.
            if (mProcessedMediaIds.contains(mediaId)) {
                Log.d(TAG, String.format("媒体ID %d 已处理过，忽略", mediaId));
                return;
            }

            // The ID is recorded before the callback runs, so it is not retried even if the
            // listener throws.
            mProcessedMediaIds.add(mediaId);

            triggerCallback(activityName);

            Log.d(
                    TAG,
                    String.format(
                            "截图处理完成: %s, mediaId=%d", activityName, mediaId));

            cleanUpProcessedIds();

        } catch (Exception e) {
            Log.e(TAG, "检测异常", e);
        }
    }

    /**
     * Returns the first path segment that parses as a long. For example,
     * "/external/images/media/42" splits into "", "external", "images", "media", "42"; the first
     * four throw and are skipped, so the result is 42.
     */
    private long extractMediaId(Uri uri) {
        try {
            String path = uri.getPath();
            if (path == null) return -1;

            String[] segments = path.split("/");
            for (String segment : segments) {
                try {
                    return Long.parseLong(segment);
                } catch (NumberFormatException ignored) {
                }
            }

            Log.w(TAG, "未找到有效的媒体ID: " + uri);
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "提取媒体ID失败: " + uri, e);
            return -1;
        }
    }

    /**
     * Clears the whole set rather than trimming it, so an old ID notified again after a reset
     * would be reported again.
     */
    private void cleanUpProcessedIds() {
        if (mProcessedMediaIds.size() > 100) {
            mProcessedMediaIds.clear();
            Log.d(TAG, "清理已处理ID集合");
        }
    }

    private void triggerCallback(String activityName) {
        Log.d(TAG, String.format("截屏触发回调: %s", activityName));
        if (mListener != null) {
            try {
                // Listener exceptions are logged and not rethrown.
                mListener.onShot(activityName);
            } catch (Exception e) {
                Log.e(TAG, "回调异常", e);
            }
        }
    }

    private boolean isAppActive() {
        try {
            return ContextManager.getActivityLifecycle().isAppForeground();
        } catch (Exception e) {
            Log.e(TAG, "检查应用状态异常", e);
            // A failed foreground check counts as background, so detection is skipped.
            return false;
        }
    }

    private String getCurrentActivityName() {
        try {
            Activity activity = BaseApplication.getTopActivity();
            // Returns an empty string when there is no usable top Activity, and the detection step
            // treats that as a reason to skip.
            return (activity != null
                            && !activity.isFinishing()
                            && !activity.isDestroyed())
                    ? activity.getClass().getSimpleName()
                    : "";
        } catch (Exception e) {
            Log.e(TAG, "获取Activity名称异常", e);
            return "";
        }
    }

    public String getDebugInfo() {
        return String.format(
                "状态: 已处理ID数=%d, 监听状态=%s",
                mProcessedMediaIds.size(), mIsListening ? "运行中" : "已停止");
    }

    public interface OnScreenShotListener {
        void onShot(String activityName);
    }

    /**
     * Both onChange overloads funnel into handleChange; the two-argument form passes 0 as the
     * flags.
     */
    private class MediaObserver extends ContentObserver {
        public MediaObserver(android.os.Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "媒体变化观察者onChange:两个参数 ");
            handleChange(selfChange, uri, 0);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri, int flags) {
            Log.d(TAG, "媒体变化观察者onChange:三个参数 ");
            handleChange(selfChange, uri, flags);
        }

        private void handleChange(boolean selfChange, Uri uri, int flags) {
            // Skips self-caused changes and any URI outside the images/media path.
            if (!selfChange && uri != null && uri.toString().contains("/images/media")) {
                onMediaChanged(uri, flags);
            }
        }
    }

    /**
     * Posts a simulated shot on the main thread. It uses the current time in milliseconds as a
     * fake ID and falls back to "TestActivity". It calls the listener directly, skipping the
     * foreground check and the exception handling.
     */
    public void triggerTest() {
        mMainHandler.post(
                () -> {
                    String activityName = getCurrentActivityName();
                    if (TextUtils.isEmpty(activityName)) {
                        activityName = "TestActivity";
                    }
                    long testId = System.currentTimeMillis();
                    mProcessedMediaIds.add(testId);

                    Log.d(TAG, String.format("手动测试: Activity=%s, mediaId=%d", activityName, testId));
                    if (mListener != null) {
                        mListener.onShot(activityName);
                    }
                });
    }

    /**
     * After this, IDs that were already reported can be reported again.
     */
    public void clearProcessedIds() {
        mProcessedMediaIds.clear();
        Log.d(TAG, "已清空处理记录");
    }
}
