/*
 * Opens dedicated screens for three fixed route ids and reports whether it did. Callers fall back
 * to their own handling when it returns false.
 */
package cn.rongcloud.rce.kit.ui.util;

import android.content.Context;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.oa.OAInnerActivity;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;

/**
 * 路由uri处理类
 */
public class RouteUriUtils {

    private static final String TAG = "RouteUriUtils";

    /**
     * 处理需要特殊跳转的路由
     *
     * @param context
     * @param routeId
     * @param url
     * @param dbId
     * @return 是否已处理
     */
    public static boolean needSpecialDeal(Context context, long routeId, String url,int dbId) {
        // url, dbId and the attendance title string are used only for route 100. The OA and VPN
        // routes ignore them.
        if (routeId == 100L) { //考勤网页
            RceWebBridgeActivity.startActivity(context, RceWebBridgeActivity.class, url, context.getResources().getString(R.string.rce_work_attendance_title),dbId);
            return true;
        } else if (routeId == 104L) {//OA
            OAInnerActivity.startActivity(context);
            return true;
        } else if (routeId == 109L) {//安装VPN
            VpnInstallTipsActivity.startActivity(context);
            return true;
        } else {
            // Any other route id, including unknown ones, is left to the caller.
            return false;
        }
    }
}
