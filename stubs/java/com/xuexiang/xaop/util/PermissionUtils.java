// Stand-in for XAOP's com.xuexiang.xaop.util.PermissionUtils: checks runtime permissions and asks for the missing
// ones. The request runs in a small transparent activity (PermissionUtils$PermissionActivity, which the manifest
// must declare) that asks the system and reports the answer to the callback.
package com.xuexiang.xaop.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionUtils {

    private static PermissionUtils sCurrent;

    private final Set<String> mPermissions = new LinkedHashSet<>();
    private SimpleCallback mSimpleCallback;
    private FullCallback mFullCallback;
    private final List<String> mGranted = new ArrayList<>();
    private final List<String> mDenied = new ArrayList<>();
    private final List<String> mDeniedForever = new ArrayList<>();

    private PermissionUtils(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    /**
     * Whether every given permission is granted.
     */
    public static boolean isGranted(String... permissions) {
        Context context = appContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionUtils callback(SimpleCallback callback) {
        mSimpleCallback = callback;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        mFullCallback = callback;
        return this;
    }

    /**
     * Reports at once when nothing is missing; otherwise opens the permission activity to ask for the missing ones.
     */
    public void request() {
        mGranted.clear();
        mDenied.clear();
        mDeniedForever.clear();
        List<String> missing = new ArrayList<>();
        Context context = appContext();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                mGranted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            deliver();
            return;
        }
        sCurrent = this;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onResult(Activity activity, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mGranted.add(permissions[i]);
            } else if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                mDenied.add(permissions[i]);
            } else {
                mDeniedForever.add(permissions[i]);
            }
        }
        deliver();
    }

    private void deliver() {
        boolean allGranted = mDenied.isEmpty() && mDeniedForever.isEmpty();
        if (mSimpleCallback != null) {
            if (allGranted) {
                mSimpleCallback.onGranted();
            } else {
                mSimpleCallback.onDenied();
            }
        }
        if (mFullCallback != null) {
            if (allGranted) {
                mFullCallback.onGranted(new ArrayList<>(mGranted));
            } else {
                List<String> denied = new ArrayList<>(mDenied);
                denied.addAll(mDeniedForever);
                mFullCallback.onDenied(new ArrayList<>(mDeniedForever), denied);
            }
        }
    }

    private static Context appContext() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException ignored) {
            // falls through
        }
        throw new IllegalStateException("PermissionUtils: no application context");
    }

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        /**
         * @param permissionsDeniedForever refused with "don't ask again"
         * @param permissionsDenied        every refused permission
         */
        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    /**
     * Asks the system for the permissions in its intent and finishes with the answer.
     */
    public static class PermissionActivity extends Activity {
        static final String EXTRA_PERMISSIONS = "permissions";
        private static final int REQUEST_CODE = 0x5E;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            if (sCurrent == null || permissions == null || permissions.length == 0) {
                finish();
                return;
            }
            if (savedInstanceState == null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            PermissionUtils current = sCurrent;
            sCurrent = null;
            if (current != null) {
                current.onResult(this, permissions, grantResults);
            }
            finish();
        }
    }
}
