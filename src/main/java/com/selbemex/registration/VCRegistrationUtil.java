/*
 * Packs each registration command (login, verify_user reply, logout, hangup) into an intent for
 * VCService, with a "cmd" string and its data extras, then starts that service.
 */
package com.selbemex.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

public class VCRegistrationUtil {

    //登录
    public static void login(Context context,String platType,String... info) {
        // info must hold at least account and password, or indexing info[1] throws; a third and
        // fourth entry add access token and cert mode. An empty platType becomes "webrtcand".
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "login");
        intent.putExtra("data_plat_type",TextUtils.isEmpty(platType)?"webrtcand":platType);
        intent.putExtra("data_account",info[0]);
        intent.putExtra("data_password",info[1]);
        if(info.length>2) {
            intent.putExtra("data_access_token", info[2]);
        }
        if(info.length>3) {
            intent.putExtra("data_certmode", info[3]);
        }
        startService(context, intent);
    }

    //处理 verify_user 接口返回
    public static void handleVerifyUserResponse(Context context, String responseJson) {
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "handle_verify_user");
        intent.putExtra("verify_user_json",responseJson);
        startService(context, intent);
    }

    //登出
    public static void logout(Context context) {
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "logout");
        startService(context, intent);
    }

    //挂断振铃
    public static void hangup(Context context,int reasonCode) {
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "hangup");
        intent.putExtra("data_hangup_reason", reasonCode);
        startService(context, intent);
    }

    private static void startService(Context context, Intent intent) {
        // From Android 8.0 (API 26) a background app must use startForegroundService, and the
        // service must then call startForeground soon afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
