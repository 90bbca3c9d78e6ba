/*
 * Checks runtime permissions and obtains screen-capture consent for the capture code.
 * requestPermissions and requestScreenPermission both answer at once when no activity is needed.
 * Otherwise they put the request and a ResultReceiver into an intent for RequestActivity, which
 * start launches. RequestActivity packs the system's answer into a Bundle under the RESULT_ keys,
 * sends it back once and finishes. The wrapping receivers then unpack it on the main thread; for
 * screen capture they also store the consent Intent in a static field, which
 * getMediaProjectionPermissionResultData exposes.
 */
package com.selbemex.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Runtime permissions and the screen-capture consent the SDK needs before capturing. Permissions
 * already granted are answered at once; anything else is asked through RequestActivity, which
 * reports back and finishes.
 */
class PermissionUtils {

    /**
     * Extras that carry a request into RequestActivity; both sides read and write these same
     * constants, so any change to a key must hold for both.
     */
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_RECEIVER = "receiver";
    private static final String EXTRA_SCREEN = "screen";
    /**
     * Keys of the Bundle that RequestActivity sends back through the receiver; it is a different
     * Bundle from the intent extras, so sharing the "permissions" value with EXTRA_PERMISSIONS
     * does not clash.
     */
    private static final String RESULT_PERMISSIONS = "permissions";
    private static final String RESULT_GRANT_RESULTS = "grantResults";
    private static final String RESULT_DATA = "data";

    /**
     * The consent the user last gave for screen capture; ScreenCapturerAndroid needs it.
     */
    private static Intent mediaProjectionPermissionResultData;

    /**
     * Each grantResults entry is the PackageManager result for the permission at the same index.
     */
    interface Callback {
        void invoke(String[] permissions, int[] grantResults);
    }

    /**
     * Null until a screen request has been answered with RESULT_OK; a later cancellation leaves
     * the earlier consent in place, because only the OK branch writes the field.
     */
    static Intent getMediaProjectionPermissionResultData() {
        return mediaProjectionPermissionResultData;
    }

    static void requestPermissions(Context context, String[] permissions, Callback callback) {
        int[] grantResults = new int[permissions.length];
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            // With no context nothing can be checked, so every entry is reported as denied.
            grantResults[i] = context == null ? PackageManager.PERMISSION_DENIED
                    : context.checkSelfPermission(permissions[i]);
            // Stays true only if every entry is granted; an empty array leaves it true, so zero
            // permissions are answered at once with two empty arrays.
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // On this path the callback runs synchronously on the caller's thread; on the other path
        // it runs later on the main thread.
        if (allGranted || context == null) {
            callback.invoke(permissions, grantResults);
            return;
        }
        // The main-looper handler makes onReceiveResult, and so the callback, run on the main
        // thread whatever thread called requestPermissions.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String[] asked = resultData.getStringArray(RESULT_PERMISSIONS);
                int[] results = resultData.getIntArray(RESULT_GRANT_RESULTS);
                // When a key is missing from the answer, the requested names and an array of the
                // same length are passed, so the callback always receives two non-null arrays.
                callback.invoke(asked != null ? asked : permissions,
                        results != null ? results : new int[permissions.length]);
            }
        };
        // ResultReceiver is Parcelable, so it travels inside the intent and the activity can call
        // back into this process.
        Intent intent = new Intent(context, RequestActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_RECEIVER, receiver);
        start(context, intent);
    }

    /**
     * Asks the user to allow screen capture. The receiver gets Activity.RESULT_OK (the consent is
     * then in getMediaProjectionPermissionResultData) or Activity.RESULT_CANCELED.
     */
    static void requestScreenPermission(Context context, ResultReceiver resultReceiver) {
        // Without a context the request is cancelled at once, and the stored consent is left as it
        // was.
        if (context == null) {
            resultReceiver.send(Activity.RESULT_CANCELED, new Bundle());
            return;
        }
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The consent is stored before forwarding, so when the outer receiver sees
                // RESULT_OK it can read the consent through
                // getMediaProjectionPermissionResultData.
                if (resultCode == Activity.RESULT_OK) {
                    mediaProjectionPermissionResultData = resultData.getParcelable(RESULT_DATA);
                }
                resultReceiver.send(resultCode, new Bundle());
            }
        };
        Intent intent = new Intent(context, RequestActivity.class)
                .putExtra(EXTRA_SCREEN, true)
                .putExtra(EXTRA_RECEIVER, receiver);
        start(context, intent);
    }

    /**
     * Starting an activity from an application or service context requires FLAG_ACTIVITY_NEW_TASK;
     * without it, startActivity throws.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A window-less activity that asks for the permissions or the screen-capture consent given in
     * its intent, hands the answer to the intent's receiver and finishes.
     */
    public static class RequestActivity extends Activity {
        private static final int REQUEST_PERMISSIONS = 1;
        private static final int REQUEST_SCREEN = 2;

        private ResultReceiver receiver;
        /**
         * Guards answer, which can be reached twice: once from a result callback and again from
         * onDestroy after finish.
         */
        private boolean answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read on every creation, including recreation, so a recreated instance can still
            // answer.
            receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
            // On recreation the request issued by the first instance is still outstanding, so it
            // is not asked again.
            if (savedInstanceState != null) {
                return;
            }
            if (getIntent().getBooleanExtra(EXTRA_SCREEN, false)) {
                MediaProjectionManager manager =
                        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN);
            } else {
                String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
                // A missing extra becomes an empty request rather than a null array.
                requestPermissions(permissions != null ? permissions : new String[0], REQUEST_PERMISSIONS);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Bundle bundle = new Bundle();
            bundle.putStringArray(RESULT_PERMISSIONS, permissions);
            bundle.putIntArray(RESULT_GRANT_RESULTS, grantResults);
            // RESULT_OK here only means the request returned; whether each permission was granted
            // is in grantResults.
            answer(Activity.RESULT_OK, bundle);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Bundle bundle = new Bundle();
            bundle.putParcelable(RESULT_DATA, data);
            // Consent counts only with RESULT_OK and a returned Intent; anything else becomes
            // RESULT_CANCELED, so the caller side does not overwrite the stored consent.
            answer(resultCode == Activity.RESULT_OK && data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    bundle);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // isFinishing separates a real end, such as the user backing out, from a recreation;
            // only an activity that goes away unanswered reports a cancellation, so the caller is
            // always answered.
            if (!answered && isFinishing()) {
                String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
                Bundle bundle = new Bundle();
                // For a permission request every name is reported denied; a screen request has no
                // names, and only the code matters.
                if (permissions != null) {
                    bundle.putStringArray(RESULT_PERMISSIONS, permissions);
                    bundle.putIntArray(RESULT_GRANT_RESULTS, denied(permissions.length));
                }
                answer(Activity.RESULT_CANCELED, bundle);
            }
        }

        /**
         * PERMISSION_DENIED is -1, not the int default 0, so each slot is filled explicitly.
         */
        private static int[] denied(int count) {
            int[] results = new int[count];
            for (int i = 0; i < count; i++) {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
            return results;
        }

        /**
         * Sends at most once and then finishes; the onDestroy that follows finds answered set and
         * sends nothing more.
         */
        private void answer(int resultCode, Bundle bundle) {
            if (answered) {
                return;
            }
            answered = true;
            if (receiver != null) {
                receiver.send(resultCode, bundle);
            }
            finish();
        }
    }
}
