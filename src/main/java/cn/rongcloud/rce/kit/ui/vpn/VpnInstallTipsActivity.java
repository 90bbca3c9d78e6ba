/*
 * Shows a screen telling the user to install a VPN client, whose button opens a download address
 * through an ACTION_VIEW intent. The address is built once from the configured server's scheme and
 * host. Other code opens the screen through the static startActivity helper.
 */
package cn.rongcloud.rce.kit.ui.vpn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

public class VpnInstallTipsActivity extends BaseActivity {
    /**
     * Evaluated once, when the class is first loaded. Only the scheme and host of the base server
     * address are kept, any path dropped. A later change of server
     * address is not reflected here.
     */
    public static final String INSTALL_VPN_URL  = Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getScheme() + "://" + ServerAddressManager.getInstance().getServerAddress().getBaseServerHost() + "/rce-app/clientInstallPack/down?packageType=anyConnect&platformType=android";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_dialog_connect_vpn_tips);
        findViewById(R.id.btn_open_vpn).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri cnUri = Uri.parse(INSTALL_VPN_URL);
                intent.setData(cnUri);
                // NEW_TASK lets the viewing app run in its own task, and SINGLE_TOP reuses that
                // activity if it is already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // If no installed app can open the link, the exception is only logged, so the tap
                // has no visible effect.
                try {
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_install_vpn_tips_title);
        // Hides the action bar's option item, leaving only the title.
        actionBar.setOptionVisible(View.GONE);
    }

    /**
     * Builds an explicit intent for this class and starts it from the caller's context, carrying
     * no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, VpnInstallTipsActivity.class);
        context.startActivity(intent);
    }
}
