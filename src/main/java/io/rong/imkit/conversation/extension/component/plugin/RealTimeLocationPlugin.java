/*
 * Adds a location-sharing entry to the chat extension panel, with an icon and a title. When it is
 * tapped, the plugin first makes sure four phone-state, location and network permissions are
 * granted. It asks for them through the RongExtension when any is missing, and the result comes
 * back to this same object. Once the permissions are in place, it joins real-time location sharing
 * through the LocationManager3D singleton. On success it opens the AMapRealTimeActivity3D map
 * screen; otherwise it shows a toast with the translated error.
 */
package io.rong.imkit.conversation.extension.component.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import io.rong.imkit.R;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.feature.location.AMapRealTimeActivity3D;
import io.rong.imkit.feature.location.LocationManager3D;
import io.rong.imlib.location.RealTimeLocationConstant;

public class RealTimeLocationPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {
    private static final int REQUEST_CODE_FOREGROUND_PERMISSION_PLUGIN = 0xFE;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rc_ext_plugin_location);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugin_location_sharing);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        // A detached fragment has no activity, and both the permission check and the later
        // startActivity call need one, so a tap on a detached fragment is ignored.
        if (currentFragment.isAdded() && currentFragment.getActivity() != null) {
            String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE
            };

            // Every listed permission must already be granted to skip the request. Passing this
            // object as the callback sends the user's answer to onRequestPermissionResult below.
            if (PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), permissions)) {
                shareLocation(currentFragment, extension);
            } else {
                extension.requestPermissionForPluginResult(
                        permissions,
                        255,
                        this);
            }
        }
    }

    @Override
    public boolean onRequestPermissionResult(
            Fragment fragment,
            RongExtension extension,
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The requested permissions are checked again rather than reading grantResults, so a
        // partial grant still counts as a failure. The method returns true on both paths.
        if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
            shareLocation(fragment, extension);
        } else {
            if (fragment.getActivity() != null) {
                PermissionCheckUtil.showRequestPermissionFailedAlter(
                        fragment.getActivity(), permissions, grantResults);
            }
        }
        return true;
    }

    /**
     * Joining happens before any screen opens; the map activity is started only on the success
     * code, and every other code becomes a toast message.
     */
    private void shareLocation(Fragment currentFragment, RongExtension extension) {
        RealTimeLocationConstant.RealTimeLocationErrorCode errorCode = LocationManager3D.getInstance().joinLocationSharing();

        if (errorCode == RealTimeLocationConstant.RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS) {
            Intent intent = new Intent(currentFragment.getActivity(), AMapRealTimeActivity3D.class);
            currentFragment.getActivity().startActivity(intent);
        } else {
            ToastUtil.showToast(
                    LocationManager3D.getInstance().transRealTimeLocationErrorCode(errorCode));
        }
    }

    /**
     * No activity result is used; the flow only starts the map screen and never waits for a reply.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
