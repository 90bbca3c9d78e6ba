/*
 * Adds a location button to the chat extension. It first checks the coarse location, fine location
 * and network state permissions, and asks for them when they are missing;
 * onRequestPermissionResult then continues the same way. Once they are granted, a bottom menu
 * offers two actions: send a single location, which opens the map picker for a result, or join
 * real-time location sharing, which opens the live map only when joining succeeds. On Android Q
 * and above, sharing also requires background location permission.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew.ButtonInfo;

import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.feature.location.AMapLocationActivity3D;
import io.rong.imkit.feature.location.AMapRealTimeActivity3D;
import io.rong.imkit.feature.location.CombineLocationPlugin;
import io.rong.imkit.feature.location.LocationManager3D;
import io.rong.imlib.location.RealTimeLocationConstant.RealTimeLocationErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置优化逻辑
 * 支持实时位置和发送位置功能
 *
 * */
public class RceCombineLocationPlugin extends CombineLocationPlugin {
    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rc_ext_plugin_location_new);
    }

    @Override
    public void onClick(Fragment fragment, RongExtension extension, int requestCode) {
        // Returns early when the fragment is detached, since the steps below read its activity.
        if(!fragment.isAdded()) {
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE};
        if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
            sendOrShareLocation(fragment, extension);
        } else {
            // Request code 255 routes the answer back to this plugin's onRequestPermissionResult,
            // while a tip explains why location is needed.
            extension.requestPermissionForPluginResult(permissions, 255, this);
            PermissionDialogUtil.showLocationTips(fragment.getActivity());
        }
        // The panel is collapsed whether the menu opened or a permission prompt was shown.
        extension.collapseExtension();
    }

    /**
     * 位置服务
     * @param currentFragment fragment
     * @param extension extension
     */
    private void sendOrShareLocation(final Fragment currentFragment, final RongExtension extension) {
        // Builds a two-item menu and tells the items apart by comparing the tapped text with the
        // same string resources.
        List<ButtonInfo> list = new ArrayList<>();
        list.add(new ButtonInfo(0,currentFragment.getString(R.string.rc_plugin_location_message)));
        list.add(new ButtonInfo(0,currentFragment.getString(R.string.rc_plugin_location_sharing)));
        BottomMenuDialogNew bottomMenuDialog =  new BottomMenuDialogNew(currentFragment.getActivity(), list, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void dismiss() {
            }

            @Override
            public void onItemClick(ButtonInfo item, int position) {
                // A quick second tap on the same position is ignored.
                if (KeyBoardUtil.isFastDoubleClick((position + ""))) {
                    return;
                }
                if (TextUtils.equals(currentFragment.getString(R.string.rc_plugin_location_message), item.buttonText)) {//发送位置
                    Intent intent = new Intent(currentFragment.getActivity(), AMapLocationActivity3D.class);
                    // Request code 1 returns the chosen location to this plugin through the
                    // extension.
                    extension.startActivityForPluginResult(intent, 1, RceCombineLocationPlugin.this);

                    String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                    RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "location_send");
                } else if (TextUtils.equals(currentFragment.getString(R.string.rc_plugin_location_sharing), item.buttonText)) {//实时位置共享
                    // Background location is checked only on Android Q and above; without it, two
                    // dialogs are shown and no sharing starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//检查后台定位权限
                        String[] permissions = new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        };
                        if (PermissionCheckUtil.checkPermissions(currentFragment.getContext(), permissions)) {
                            // Joining is tried first, and the live map opens only on success; any
                            // other code is turned into a message and shown as a toast.
                            RealTimeLocationErrorCode code = LocationManager3D.getInstance().joinLocationSharing();
                            if (code == RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS) {
                                Intent intent = new Intent(currentFragment.getActivity(), AMapRealTimeActivity3D.class);
                                if (currentFragment.getActivity() != null) {
                                    currentFragment.getActivity().startActivity(intent);
                                }

                                String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                                RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "location_share");

                            } else {
                                ToastUtil.showToast(LocationManager3D.getInstance().transRealTimeLocationErrorCode(code));
                            }
                        } else {//申请后台定位权限
                            PermissionDialogUtil.showBackgroundLocationDialog(currentFragment.getActivity(), null);
                            PermissionDialogUtil.showBackgroundLocationTips(currentFragment.getActivity());
                        }
                    } else {
                        // Below Q the same join, open and log steps run without a background
                        // permission check.
                        RealTimeLocationErrorCode code = LocationManager3D.getInstance().joinLocationSharing();
                        if (code == RealTimeLocationErrorCode.RC_REAL_TIME_LOCATION_SUCCESS) {
                            Intent intent = new Intent(currentFragment.getActivity(), AMapRealTimeActivity3D.class);
                            if (currentFragment.getActivity() != null) {
                                currentFragment.getActivity().startActivity(intent);
                            }
                            String userId = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
                            RadarUtils.getInstance().onEventVersion2("extension_plugin", userId, "location_share");
                        } else {
                            ToastUtil.showToast(LocationManager3D.getInstance().transRealTimeLocationErrorCode(code));
                        }
                    }
                }
            }
        });
        bottomMenuDialog.show();
    }

    /**
     * 申请定位权限回调
     */
    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
        // Returns true even when the fragment is detached, so the result counts as handled either
        // way.
        if(!fragment.isAdded()) {
            return true;
        }
        // Checks the permissions that were requested rather than the grant results; on success the
        // same menu as onClick is shown, otherwise a location dialog.
        if (PermissionCheckUtil.checkPermissions(fragment.getActivity(), permissions)) {
            sendOrShareLocation(fragment, extension);
        } else {
            if (fragment.getActivity() != null) {
                PermissionDialogUtil.showLocationDialog(fragment.getActivity(), null);
            }
        }
        return true;
    }
}
