/*
 * Drives a VPN session from one screen in two parts. The first is a login chain: single-packet
 * auth, then the teams token, then ZTNA auth, then VPN login. The second is a separate tunnel
 * connect and disconnect. The login and connect clicks only start steps on the one shared
 * SnowCloudTrustUtil. Every result comes back through the single callback field, which moves the
 * chain on, rewrites the button labels and enabled state, and appends a line to the log view.
 * setLoginState and setTunnelState rebuild the buttons from the utility's state when the screen is
 * created or gets a new intent.
 */
package cn.rongcloud.rce.kit.ui.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.vpn.trust.SnowCloudTrustUtil;
import com.brivario.teamslib.vpn.trust.SnowTrustCallback;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthResponse;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.usersdk.LoginState;

public class SnowVpnActivity extends BaseActivity  {

    private Button btnGetTeamsToken;
    private Button btnLogin;
    private Button btnConnect;
    private Button btnClear;
    private TextView textView2;
    private Button btnWeekly;
    private Button btnCloudDoc;
    private Button btnOkr;
    private LinearLayout llyApp;
    /**
     * Every click and state query goes through this one instance, which is created in createApp
     * before any listener can fire.
     */
    private SnowCloudTrustUtil mSnowCloudTrustUtil;
    /**
     * Both tokens are set only in ztnaAuthSuccess, right before they are passed to login.
     */
    private String mRefreshToken;
    private String mToken;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_snow_vpn);

        btnGetTeamsToken = findViewById(R.id.btn_get_teams_token);
        btnLogin = findViewById(R.id.btn_login);
        btnConnect = findViewById(R.id.btn_connect);
        // Stays disabled until setTunnelState, at the end of createApp, sets it from the real
        // tunnel state.
        btnConnect.setEnabled(false);
        btnClear = findViewById(R.id.btn_clear);
        textView2=findViewById(R.id.textView2);
        llyApp = findViewById(R.id.lly_app);
        // Hidden until onConnected or onReconnected shows it; onDisConnected hides it again.
        llyApp.setVisibility(View.GONE);
        btnWeekly = findViewById(R.id.btn_weekly);
        btnCloudDoc = findViewById(R.id.btn_cloud_doc);
        btnOkr = findViewById(R.id.btn_okr);

        mSnowCloudTrustUtil = new SnowCloudTrustUtil();
        // callback is a field initializer, so it is already non-null by the time createApp runs.
        mSnowCloudTrustUtil.setSnowTrustCallback(callback);

        btnGetTeamsToken.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Passes false here, while onSpaAuthSuccess passes true; the flag only goes
                // through to the utility.
                mSnowCloudTrustUtil.getTeamsToken(false);
            }
        });

        btnLogin.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The click acts on the visible label. "登录" (login) starts the chain with
                // single-packet auth, and "退出登录" (logout) ends the session. Any other text does
                // nothing, so the callbacks must set exactly these two strings.
                if(TextUtils.equals(btnLogin.getText(),"登录")){
                    mSnowCloudTrustUtil.startOnceAuth();
                }else if(TextUtils.equals(btnLogin.getText(),"退出登录")){
                    // Registers this screen's callback again just before logout, so onLogout
                    // updates these views.
                    mSnowCloudTrustUtil.setSnowTrustCallback(callback);
                    mSnowCloudTrustUtil.logout();
                }
            }
        });

        btnConnect.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Works like the login button: "连接" (connect) opens the tunnel, "断开连接"
                // (disconnect) closes it, and any other label is ignored.
                if(TextUtils.equals(btnConnect.getText(),"连接")){
                    mSnowCloudTrustUtil.connect(SnowVpnActivity.this);
                }else if(TextUtils.equals(btnConnect.getText(),"断开连接")){
                    mSnowCloudTrustUtil.disConnect();
                }
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the log view; login and tunnel state are left as they are.
                textView2.setText("");
            }
        });

        btnWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnCloudDoc.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                RceWebBridgeActivity.startActivity(SnowVpnActivity.this,RceWebBridgeActivity.class,"","", "https://docs.example/docs/sample/",false,true);
            }
        });

        btnOkr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Syncs both buttons with the utility's current state, not the layout defaults. For
        // example, a tunnel that is already connected shows an enabled "断开连接".
        setLoginState();
        setTunnelState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity gets no new createApp call, so the buttons are rebuilt here in case
        // the state changed while the screen was away.
        setLoginState();
        setTunnelState();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle("零信任VPN");
    }

    /**
     * Each handler updates the buttons and then logs one line. Success handlers in the login chain
     * start the next step; failure handlers end the chain.
     */
    SnowTrustCallback callback = new SnowTrustCallback() {
        @Override
        public void getTeamsTokenSuccess(String teamsToken, boolean tenantEnable) {
            // Login stays disabled while the chain goes on, so a second click cannot restart it
            // partway through.
            btnLogin.setEnabled(false);
            textView2.append("teams token："+teamsToken+"\n");
            // When tenantEnable is false, no ZTNA auth starts, so the chain stops here and the
            // login button is restored from the current state.
            if(tenantEnable) {
                mSnowCloudTrustUtil.startSnowZtnaAuth(teamsToken);
            }else{
                setLoginState();
            }
        }

        @Override
        public void getTeamsTokenFailed(int code, String errorMsg) {
            // Any failure in the chain re-enables the button with the login label, so a retry
            // starts again from single-packet auth.
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
            textView2.append("teams token获取失败："+code+"==="+errorMsg+"\n");
        }

        @Override
        public void ztnaAuthSuccess(String token, String refreshToken) {
            btnLogin.setEnabled(false);
            textView2.append("ztna认证成功\n");
            // The tokens are kept on the activity, then handed to login, which reports back
            // through onLogingIn, onLogin or onLoginFailed.
            mToken = token;
            mRefreshToken = refreshToken;
            mSnowCloudTrustUtil.login(token,refreshToken);
        }

        @Override
        public void ztnaAuthFail(int code, String errorMsg) {
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
            textView2.append("ZTNA认证失败：code："+code+";error"+errorMsg+"\n");
        }

        @Override
        public void onSpaAuthSuccess(SpaAuthResponse response) {
            btnLogin.setEnabled(false);
            textView2.append("单包认证成功\n");
            // The portal address goes onto the shared application instance before the teams token
            // is requested, so the next step has it set.
            String portalAddress = response.getPortalAddress();
            SnowCloudApplication.INSTANCE.setPortalAddress(portalAddress);
            mSnowCloudTrustUtil.getTeamsToken(true);
        }

        @Override
        public void onSpaAuthFailed(int code, String errorMsg) {
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
            textView2.append("单包认证失败：code："+code+";error"+errorMsg+"\n");
        }

        @Override
        public void onLogin() {
            // Flipping the label to "退出登录" is what lets the next click take the logout branch.
            btnLogin.setEnabled(true);
            btnLogin.setText("退出登录");
            textView2.append("vpn登录成功\n");
        }

        @Override
        public void onLogout(int code, String errorMsg) {
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
            textView2.append("vpn退出登录:code=="+code+";"+errorMsg+"\n");
        }

        @Override
        public void onLogingIn() {
            // Disabled with the login label, matching the LOGINGIN case in setLoginState.
            btnLogin.setEnabled(false);
            btnLogin.setText("登录");
            textView2.append("vpn登录中...\n");
        }

        @Override
        public void onLoginFailed(int code, String errorMsg) {
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
            textView2.append("vpn登录失败:code=="+code+";"+errorMsg+"\n");
        }

        @Override
        public void onConnected() {
            // Enabled with the disconnect label, so the next click closes the tunnel; the app
            // panel is shown only while connected.
            btnConnect.setEnabled(true);
            btnConnect.setText("断开连接");
            textView2.append("vpn连接成功\n");
            llyApp.setVisibility(View.VISIBLE);
        }

        @Override
        public void onConnecting() {
            // Blocks clicks while the tunnel is connecting; the label stays on connect until a
            // result arrives.
            btnConnect.setEnabled(false);
            btnConnect.setText("连接");
            textView2.append("vpn连接中...\n");
        }

        @Override
        public void onConnectFailed(int errorCode, String errorMsg) {
            btnConnect.setEnabled(true);
            btnConnect.setText("连接");
            textView2.append("vpn连接失败errorCode："+errorCode+"===errorMsg:"+errorMsg+"\n");
        }

        @Override
        public void onReconnecting() {
            // Reconnecting is shown like connecting: disabled, with the connect label.
            btnConnect.setEnabled(false);
            btnConnect.setText("连接");
            textView2.append("vpn重连中...\n");
        }

        @Override
        public void onReconnected() {
            btnConnect.setEnabled(true);
            btnConnect.setText("断开连接");
            textView2.append("vpn重连成功\n");
            llyApp.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDisConnected() {
            // Re-enables connect and hides the app panel, the same as the initial layout.
            btnConnect.setEnabled(true);
            btnConnect.setText("连接");
            textView2.append("vpn断开连接\n");
            llyApp.setVisibility(View.GONE);
        }

        @Override
        public void onBytesCounter(long rxBytes, long txBytes) {
            // Each counter callback appends a new line, so the log grows with every report until
            // it is cleared.
            textView2.append("流入字节数=="+rxBytes+";流出字节数=="+txBytes+"\n");
        }

        @Override
        public void onPrettyBytesCounter(String rxBytes, String txBytes) {
            textView2.append("流入字节数=="+rxBytes+";流出字节数=="+txBytes+"\n");
        }

        @Override
        public void onSpeedCounter(String rxSpeed, String txSpeed) {
            textView2.append("当前网速统计流入=="+rxSpeed+";流出=="+txSpeed+"\n");
        }
    };

    /**
     * 设置登录状态
     */
    private void setLoginState(){
        // LOGIN maps to an enabled logout button and LOGINGIN to a disabled login button; any
        // other value, null included, gives an enabled login button.
        LoginState loginState = mSnowCloudTrustUtil.getLoginState();
        if(loginState == LoginState.LOGIN){
            btnLogin.setEnabled(true);
            btnLogin.setText("退出登录");
        }else if(loginState == LoginState.LOGINGIN){
            btnLogin.setEnabled(false);
            btnLogin.setText("登录");
        }else{
            btnLogin.setEnabled(true);
            btnLogin.setText("登录");
        }
    }

    /**
     * 设置连接状态
     */
    private void setTunnelState(){
        TunnelState tunnelState = mSnowCloudTrustUtil.getTunnelState();
        // Connected and Reconnected look the same, as do Connecting and Reconnecting; every other
        // state falls to an enabled connect button.
        if(tunnelState==TunnelState.Connected||tunnelState == TunnelState.Reconnected){
            btnConnect.setEnabled(true);
            btnConnect.setText("断开连接");
        }else if(tunnelState==TunnelState.Connecting||tunnelState == TunnelState.Reconnecting){
            btnConnect.setEnabled(false);
            btnConnect.setText("连接");
        }else{
            btnConnect.setEnabled(true);
            btnConnect.setText("连接");
        }
    }
}
