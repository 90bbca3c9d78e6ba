/*
 * Bridge web activity whose createApp only calls the parent, plus a static launcher. The launcher
 * opens a given activity class with a URL that carries a messageUId query parameter and a VPN
 * flag.
 */
package com.brivario.microapplication.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;

public class TaskTestActivity  extends BaseBridgeWebActivity {

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
    }

    public static void startActivity(
            Context context, Class activity, String webUrl, int needVpn, String messageUId) {
        Intent intent = new Intent(context, activity);

        if (!webUrl.endsWith("?")) {
            webUrl.concat("?");
        }

        webUrl = Uri.parse(webUrl).buildUpon().appendQueryParameter("messageUId", messageUId).build().toString();

        intent.putExtra("web_url", webUrl);

        // Only needVpn == 1 gives true; 0 or any other value gives false.
        intent.putExtra("need_vpn", needVpn == 1 ? true : false);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the launch work from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
