/*
 * Demo screen that takes a server address, user name and password, keeps them in private
 * preferences, and drives the SDK through server setup, SPA authentication, account login and
 * tunnel start. Three text watchers copy every edit into the snowIp, snowName and snowPassword
 * fields and into the preferences; button handlers and doUserLogin read those fields at the moment
 * they run. A successful auth callback starts doUserLogin on a new thread, which fetches a public
 * key, encrypts the password, gets a token over Retrofit and hands it to SDK login. The onLogin
 * callback calls startTunnel, which obtains system VPN consent before the tunnel is started; other
 * buttons stop the tunnel and log out.
 */
package com.quavetia.vpnclient.sdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthCallBack;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthResponse;
import com.quavetia.vpnclient.sdk.baselinesdk.BaselineItem;
import com.quavetia.vpnclient.sdk.baselinesdk.SnowCloudBaseline;
import com.quavetia.vpnclient.sdk.broadcast.NetworkStateCallback;
import com.quavetia.vpnclient.sdk.model.EncryptedKeyResp;
import com.quavetia.vpnclient.sdk.model.HttpResp;
import com.quavetia.vpnclient.sdk.model.UserLoginReq;
import com.quavetia.vpnclient.sdk.model.UserLoginResp;
import com.quavetia.vpnclient.sdk.service.UserService;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelOption;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelStateCallback;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.usersdk.UserLoginRequest;
import com.quavetia.vpnclient.sdk.usersdk.UserStateCallback;
import com.quavetia.vpnclient.sdk.util.EncryptTool;
import com.quavetia.vpnclient.sdk.util.STUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {

    /**
     * One editor is shared by all three watchers; apply() queues each write to disk without
     * blocking the UI thread.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Fixed port handed to the SDK together with the typed address when the server button is
     * pressed.
     */
    private final int serverPort = 10107;
    /**
     * Defaults shown on first launch; onCreate replaces them with cached values when the
     * preferences hold non-empty ones.
     */
    private String snowIp = "vpn.example";
    private String snowName = "testUser1";
    private String snowPassword = "YOUR_PASSWORD";

    private EditText snowIpText;
    private EditText snowNameText;
    private EditText snowPasswordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Private preferences file "test", holding the keys snowIp, snowName and snowPassword.
        sharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        snowIpText = (EditText) findViewById(R.id.ipText);
        snowNameText = (EditText) findViewById(R.id.nameText);
        snowPasswordText = (EditText) findViewById(R.id.passwordText);

        // The watchers are attached before the cached values are put into the fields below, so
        // those setText calls already fire afterTextChanged. Each keystroke stores the full
        // current text.
        snowIpText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The preference and the in-memory field are updated together, so the next launch
                // restores exactly what the field last held.
                editor.putString("snowIp", s.toString());
                editor.apply();
                snowIp = s.toString();
            }
        });
        snowNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editor.putString("snowName", s.toString());
                editor.apply();
                snowName = s.toString();
            }
        });
        snowPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editor.putString("snowPassword", s.toString());
                editor.apply();
                snowPassword = s.toString();
            }
        });


        // An empty string is the default when a key is missing. TextUtils.isEmpty treats it like
        // null, so the hard-coded default wins in that case.
        String snowIpCache = sharedPreferences.getString("snowIp", "");
        String snowNameCache = sharedPreferences.getString("snowName", "");
        String snowPasswordCache = sharedPreferences.getString("snowPassword", "");
        // Both branches call setText, so the watcher runs either way. On first launch the cache is
        // "", setText("vpn.example") fires, and the watcher saves "vpn.example" into preferences.
        // Later launches then find it cached.
        if (!TextUtils.isEmpty(snowIpCache)) {
            snowIp = snowIpCache;
            snowIpText.setText(snowIp);
        } else {
            snowIpText.setText(snowIp);
        }
        if (!TextUtils.isEmpty(snowNameCache)) {
            snowName = snowNameCache;
            snowNameText.setText(snowName);
        } else {
            snowNameText.setText(snowName);
        }
        if (!TextUtils.isEmpty(snowPasswordCache)) {
            snowPassword = snowPasswordCache;
            snowPasswordText.setText(snowPassword);
        } else {
            snowPasswordText.setText(snowPassword);
        }

        // The second assignment wins, so debug logging is on once onCreate finishes.
        SnowCloudApplication.INSTANCE.isOpenDebugLog = false;
        SnowCloudApplication.INSTANCE.isOpenDebugLog = true;

        //监听网络变化，这里传入一个回调接口，网络状态变化会自动回调其中的方法
        SnowCloudApplication.INSTANCE.addMonitorNetworkObserver(new NetworkStateCallback() {
            // Both callbacks only log, with an empty tag; no UI state is changed on connect or
            // disconnect.
            @Override
            public void networkConnect() {
                //网络连接成功会回调此方法
                Log.e("", "networkConnect");
            }

            @Override
            public void networkDisConnect() {
                //网络断开连接会回调此方法
                Log.e("", "networkDisConnect");
            }
        });

        //配置服务器信息
        findViewById(R.id.serverButton).setOnClickListener(v -> {
            // snowIp is read at click time, so the latest text typed into the address field is
            // what the SDK receives.
            SnowCloudApplication.INSTANCE.setServerPort(serverPort);
            SnowCloudApplication.INSTANCE.setServerAddress(snowIp);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "设置服务器成功", Toast.LENGTH_SHORT).show());
        });

        //开启隧道（单包登录）
        findViewById(R.id.tunnelButton).setOnClickListener(v -> {
            // Starts the chain that leads to the tunnel: auth success, then doUserLogin, then SDK
            // login, then startTunnel. On failure the SDK's message is shown as a toast and
            // nothing else happens.
            SnowCloudApplication.INSTANCE.startSpaAuth(new SpaAuthCallBack() {
                @Override
                public void onSuccess(SpaAuthResponse spaAuthResponse) {
                    // These two logs record whether the auth callback runs on the main looper
                    // thread and which thread it is.
                    Log.e("==========", "单包认证当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "单包认证当前线程信息：" + Thread.currentThread());
                    //单包认证成功，这里登录后开启隧道连接
                    SnowCloudApplication.INSTANCE.getPortalAddress();
                    Log.e("111111", "getWebApiAddress:" + SnowCloudApplication.INSTANCE.getWebApiAddress());
                    Log.e("111111", "getServerPort:" + SnowCloudApplication.INSTANCE.getServerPort());
                    Log.e("111111", "getPortalAddress:" + SnowCloudApplication.INSTANCE.getPortalAddress());
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "认证成功", Toast.LENGTH_SHORT).show());
                    // doUserLogin makes blocking execute() calls, and Android throws
                    // NetworkOnMainThreadException for network I/O on the main thread. A fresh
                    // thread keeps the call off whatever thread delivered this callback.
                    new Thread(() -> {
                        doUserLogin();
                    }).start();
                }

                @Override
                public void onFailure(int errorCode, String throwable) {
                    //单包认证失败，这里给出提示
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, throwable, Toast.LENGTH_SHORT).show());
                }
            });
        });

        //关闭隧道连接（单包登录）
        findViewById(R.id.tunnelStopButton).setOnClickListener((v) -> {
            // Stops the running tunnel. The state changes arrive through the TunnelStateCallback
            // given in startTunnel.
            SnowCloudTunnel.INSTANCE.stopTunnel();
        });
        //退出登录
        findViewById(R.id.logoutButton).setOnClickListener(v -> {
            // Logs the user out of the SDK session.
            SnowCloudUser.INSTANCE.logout();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in startTunnel. Only RESULT_OK,
        // meaning the user granted VPN consent, retries the start; a cancelled dialog leaves the
        // tunnel stopped.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startTunnel();
        }
    }

    private void startTunnel() {
        // The option is set on every call, including the retry after the consent dialog.
        SnowCloudTunnel.INSTANCE.setTunnelOption(new TunnelOption("SecurityDemo", 5L));
        // VpnService.prepare returns an Intent when the user has not yet approved this app as the
        // VPN, and null once approval exists.
        Intent vpnPrepareIntent = VpnService.prepare(this);
        if (vpnPrepareIntent != null) {
            // First run: prepare returns the consent intent, the user accepts, onActivityResult
            // calls startTunnel again, prepare now returns null, and the tunnel is started below.
            startActivityForResult(vpnPrepareIntent, 1);
        } else {
            // Each callback logs its thread first. runOnUiThread posts the toast to the main
            // thread when called from another thread and runs it at once when already on it.
            SnowCloudTunnel.INSTANCE.startTunnel(new TunnelStateCallback() {
                @Override
                public void onConnected() {
                    Log.e("==========", "onConnected" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onConnected" + "当前线程信息：" + Thread.currentThread());
                    //SDK开启隧道成功
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "连接成功", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onConnecting() {
                    Log.e("==========", "onConnecting" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onConnecting" + "当前线程信息：" + Thread.currentThread());
                    //SDK正在开启隧道
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "连接中", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onFailed(int code, String reason) {
                    Log.e("==========", "onFailed" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onFailed" + "当前线程信息：" + Thread.currentThread());
                    //SDK开启隧道失败
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, reason, Toast.LENGTH_SHORT).show());
                }

                @Override
                public void Reconnecting() {
                    Log.e("==========", "Reconnecting" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "Reconnecting" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道正在重新连接
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "重新连接中", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void Reconnected() {
                    Log.e("==========", "Reconnected" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "Reconnected" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道成功重新连接
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "重新连接成功", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void DisConnected() {
                    Log.e("==========", "DisConnected" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "DisConnected" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道中断连接
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "连接断开成功", Toast.LENGTH_SHORT).show());
                }

                // The traffic and speed counters are only logged; they update no UI.
                @Override
                public void onBytesCounter(long down, long up) {
                    Log.e("==========", "onBytesCounter" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onBytesCounter" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道流量统计回调
                }

                @Override
                public void onPrettyBytesCounter(String s, String s1) {
                    Log.e("==========", "onPrettyBytesCounter" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onPrettyBytesCounter" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道流量统计回调
                }

                @Override
                public void onSpeedCounter(String s, String s1) {
                    Log.e("==========", "onSpeedCounter" + "当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "onSpeedCounter" + "当前线程信息：" + Thread.currentThread());
                    //SDK隧道速度统计回调
                }
            });
        }
    }


    /**
     * Builds nine fixed baseline rules, keeps those whose OS list contains "android", and hands
     * them to the SDK. os1 (android, ios) is one list object shared by items 1, 3, 4, 5, 7 and 8,
     * so a change to it affects all six. Items 2, 6 and 9 use os2 (ios only) and are dropped,
     * leaving six items in rule order.
     */
    private void setBaselineTestDate() {

        List<BaselineItem> BaselineItems = new ArrayList<>();

        BaselineItem baselineItem1 = new BaselineItem();
        baselineItem1.setRule_id("012040001");
        List<String> os1 = new ArrayList<>();
        os1.add("android");
        os1.add("ios");
        List<String> os2 = new ArrayList<>();
        os2.add("ios");

        baselineItem1.setOs(os1);

        BaselineItem baselineItem2 = new BaselineItem();
        baselineItem2.setRule_id("012040002");
        baselineItem2.setOs(os2);

        BaselineItem baselineItem3 = new BaselineItem();
        baselineItem3.setRule_id("012040003");
        baselineItem3.setOs(os1);

        BaselineItem baselineItem4 = new BaselineItem();
        baselineItem4.setRule_id("012040004");
        baselineItem4.setOs(os1);

        BaselineItem baselineItem5 = new BaselineItem();
        baselineItem5.setRule_id("012040005");
        baselineItem5.setOs(os1);

        BaselineItem baselineItem6 = new BaselineItem();
        baselineItem6.setRule_id("012040006");
        baselineItem6.setOs(os2);

        BaselineItem baselineItem7 = new BaselineItem();
        baselineItem7.setRule_id("012040007");
        baselineItem7.setOs(os1);

        BaselineItem baselineItem8 = new BaselineItem();
        baselineItem8.setRule_id("012040008");
        baselineItem8.setOs(os1);

        BaselineItem baselineItem9 = new BaselineItem();
        baselineItem9.setRule_id("012040009");
        baselineItem9.setOs(os2);

        BaselineItems.add(baselineItem1);
        BaselineItems.add(baselineItem2);
        BaselineItems.add(baselineItem3);
        BaselineItems.add(baselineItem4);
        BaselineItems.add(baselineItem5);
        BaselineItems.add(baselineItem6);
        BaselineItems.add(baselineItem7);
        BaselineItems.add(baselineItem8);
        BaselineItems.add(baselineItem9);

        // Objects.nonNull skips items whose OS list was never set; without it contains() would
        // throw on such an item.
        List<BaselineItem> result = BaselineItems.stream().filter(baselineItem -> {
            List<String> os = baselineItem.getOs();
            return Objects.nonNull(os) && baselineItem.getOs().contains("android");
        }).collect(Collectors.toList());

        // Only the six android-matching items reach the SDK.
        SnowCloudBaseline.INSTANCE.setBaselineItems(result);

    }

    //通过接口获取token，再用token登录SDK
    private void doUserLogin() {
        // Chains two blocking HTTP calls and an SDK login on the calling thread. First get a
        // public key, then post the user name, encrypted password and key, then pass the returned
        // tokens to SDK login. Any exception in the chain, such as a network error, a parse error
        // or a null body, is caught at the bottom and shown as a failed-login toast.
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Each phase (connect, read and write) may block for up to 30 seconds per request
            // before failing into the catch block.
            OkHttpClient client = builder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();


            // The base URL is whatever the SDK reports at call time. Retrofit rejects a base URL
            // whose path does not end in "/", and that IllegalArgumentException also lands in the
            // catch below.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(SnowCloudApplication.INSTANCE.getWebApiAddress())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create()).build();

            // get client api service
            UserService userService = retrofit.create(UserService.class);

            // fetch public key from server
            Response<HttpResp<EncryptedKeyResp>> keyResponse
                    = userService.getKey().execute();

            // Retrofit's body() is null when the HTTP status is not 2xx.
            HttpResp<EncryptedKeyResp> keyResp = keyResponse.body();

            // The body's own code is checked separately from the HTTP status. A non-200 value ends
            // the login silently, with no toast.
            if (keyResp.code != 200) {
                return;
            }

            // The password is encrypted with the public key from the key response. The key field
            // from that same response is sent along with it.
            UserLoginReq userLogin = new UserLoginReq(
                    snowName,
                    EncryptTool.encrypted(snowPassword, keyResp.data.pub),
                    keyResp.data.key);
            ObjectMapper objectMapper = new ObjectMapper();
            // A Jackson round trip turns the request object into a Map of its serialized
            // properties, which loginByUserPass takes as its argument.
            Map<String, Object> map = objectMapper.readValue(objectMapper.writeValueAsString(userLogin), Map.class);

            // login with local user
            Call<HttpResp<UserLoginResp>> call = userService.loginByUserPass(map);
            // These two logs print the token endpoint path and only the parameter names, not their
            // values.
            Log.e("11111", "打印获取token的地址：" + SnowCloudApplication.INSTANCE.getWebApiAddress() + "/snow-api/oauth/token");
            Log.e("22222", "打印获取token的参数：" + map.keySet());
            Response<HttpResp<UserLoginResp>> response = call.execute();
            HttpResp<UserLoginResp> loginResp = response.body();

            // A rejected login logs the server message and returns without a toast or any SDK
            // call.
            if (loginResp.code != 200) {
                Log.d("User login failed", loginResp.msg);
                return;
            }

            //SDK登录请求参数
            UserLoginRequest userLoginRequest = new UserLoginRequest();
            // Both the access token and the refresh token from the login response go to the SDK.
            userLoginRequest.setUserToken(loginResp.data.token);
            userLoginRequest.setUserRefreshToken(loginResp.data.refresh_token);
            // The callback's onLogin closes the chain by calling startTunnel, which may first show
            // the VPN consent dialog.
            SnowCloudUser.INSTANCE.login(userLoginRequest, new UserStateCallback() {
                @Override
                public void onLogin() {
                    Log.e("==========", "登录当前线程是否是主线程：" + STUtils.isMainThreadOfLooper());
                    Log.e("=========", "当前线程信息：" + Thread.currentThread());
                    //SDK登录成功，开启隧道
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "已建立连接", Toast.LENGTH_SHORT).show());
                    startTunnel();
                }

                @Override
                public void onLogout(int errorCode, String reason) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "退出登录", Toast.LENGTH_SHORT).show());
                    Log.e("", "ht======退出登录");
                }

                @Override
                public void onFailed(int errorCode, String reason) {
                    //登录失败会回调此方法
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, reason, Toast.LENGTH_SHORT).show());
                }

                // Progress of the login is ignored.
                @Override
                public void onLogingIn() {
                }
            });
        } catch (Exception e) {
            // The toast is posted to the main thread because this method runs on the worker thread
            // started in the auth callback.
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show());
        }

    }
}
