/*
 * Runs the management TCP channel to the auth server. connect builds a TcpClient whose listener
 * turns socket events into ConnectStatus values for the caller's consumer and, when one is set,
 * into ConnectStateCallback calls. Received frames are protobuf ProtocolMsg messages wrapping a
 * BaseCommand. Token responses and update commands refresh OvpnConfig, the shared SnowVpnConfig
 * and the SnowCloudBaseline list, and kick-off commands call SnowCloudUser.interruptUser or
 * SnowCloudTunnel.stopTunnel. setToken and sendBaseline write to the same client, so they send
 * nothing before connect. socketReturnStatus and the retry counters in MgmChannelExtention decide
 * whether a listener failure schedules a delayed reconnect through the delegate.
 */
package com.quavetia.vpnclient.sdk.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SnowShareManager;
import com.quavetia.vpnclient.sdk.baselinesdk.BaselineItem;
import com.quavetia.vpnclient.sdk.baselinesdk.SnowCloudBaseline;
import com.quavetia.vpnclient.sdk.constant.ConnectStatus;
import com.quavetia.vpnclient.sdk.tcp.TcpClient;
import com.quavetia.vpnclient.sdk.tcp.TcpSocketListener;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.util.DeviceUuidFactory;
import com.quavetia.vpnclient.sdk.util.Logger;
import com.quavetia.vpnclient.sdk.util.STUtils;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;
import com.snowtech.communication.protocol.AuthorizationProto;
import com.snowtech.communication.protocol.BaseProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import xuenuo.google.protobuf.Any;

/**
 * 管理通道
 */
public class MgmChannel {

    /**
     * Built anew by each connect call and cleared by resetTcpClientData. While it is null,
     * setToken and sendBaseline send nothing.
     */
    private TcpClient tcpClient;

    /**
     * Its connectSuccessAfterError runs three seconds after a listener failure on an established
     * channel, as the reconnect path.
     */
    public MgmChannelDelegate mgmChannelDelegate;

    /**
     * Optional, and every use is null-checked; without it, events reach only the consumer passed
     * to connect.
     */
    public ConnectStateCallback mConnectStateCallback;

    private com.quavetia.vpnclient.sdk.constant.ConnectStatus connectStatus;


    /**
     * Tracks the socket phase. connect resets it to SOCKET_DEFAULT, onConnectSuccess sets
     * SOCKET_SUCCESS, and an INTERRUPT_USER command sets SOCKET_SERVICE_INTERRUPT_USER.
     * onListenerException and onClosed branch on it, and it is public, so callers can set it too.
     */
    public MgmChannelSocketReturnStatus socketReturnStatus;

    public MgmChannel(MgmChannelDelegate delegate){
        this.mgmChannelDelegate=delegate;
    }

    /**
     * Resets socketReturnStatus before the client exists, so the listener's checks start from
     * SOCKET_DEFAULT. Any earlier tcpClient reference is overwritten; resetTcpClientData closes
     * and clears it.
     */
    public void connect(Consumer<ConnectStatus> consumer) {
        //设置socket结果
        socketReturnStatus=MgmChannelSocketReturnStatus.SOCKET_DEFAULT;
        // Host comes from LocalStorage.authServer and port from LocalStorage.tcpPort. The same
        // consumer is used by every listener callback and is also handed to startConn.
        tcpClient = new TcpClient(LocalStorage.authServer, LocalStorage.tcpPort, new TcpSocketListener() {
            @Override
            public void onConnException(Exception e) {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onConnException");

                e.printStackTrace();
                // A failed connection attempt gives FAILURE and onFailed only; no reconnect is
                // scheduled from here.
                consumer.accept(ConnectStatus.FAILURE);
                if (mConnectStateCallback!=null){
                    mConnectStateCallback.onFailed();
                }
            }

            @Override
            public void onMessage(byte[] msg, int length) {
                Logger.e("onMessage");
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onMessage");
                // Passes the consumer on, so command handling reports TOKEN_RESP or FAILURE to the
                // same caller.
                handleRcvMsg(msg, length, consumer);
            }

            @Override
            public void onListenerException(Exception e) {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onListenerException");

                e.printStackTrace();

                // The consumer hears FAILURE first in every case; what follows depends on how far
                // the channel had got.
                consumer.accept(ConnectStatus.FAILURE);
                // Only an established or internally reconnecting channel retries. Retries are
                // counted per 180000 ms (3 minute) window, and onConnectSuccess resets both the
                // count and the window. For example, with no success in between, the 12th
                // exception inside one window finds the count at 11 and stops retrying.
                if (socketReturnStatus==MgmChannelSocketReturnStatus.SOCKET_SUCCESS||socketReturnStatus==MgmChannelSocketReturnStatus.SOCKET_INSIDE_RECONNECT){
                    MgmChannelExtention.INSTANCE.snowCurrentMilliStamp = System.currentTimeMillis();
                    // Inside the window the empty branch leaves the count as it is; outside it,
                    // the count returns to 0 and the window restarts from now.
                    if (( MgmChannelExtention.INSTANCE.snowCurrentMilliStamp - MgmChannelExtention.INSTANCE.networkReconnectBeginTime)<180000){

                    }else {
                        MgmChannelExtention.INSTANCE.networkConnectSuccessReNum=0;
                        MgmChannelExtention.INSTANCE.networkReconnectBeginTime= System.currentTimeMillis();
                    }

                    // A count above 10 reports onListenerException and returns without scheduling
                    // a reconnect.
                    if (MgmChannelExtention.INSTANCE.networkConnectSuccessReNum>10){
                        //断开连接，然后传递异常
                        SnowXLog.writeFileLog(SnowCloudTunnel.class,"3分钟内，大于10次循环，则断开连接");
                        if (mConnectStateCallback!=null){
                            mConnectStateCallback.onListenerException();
                        }
                        return;
                    }

                    // The count is raised before posting. The delegate's connectSuccessAfterError
                    // then runs on the main looper after 3000 ms.
                    MgmChannelExtention.INSTANCE.networkConnectSuccessReNum=MgmChannelExtention.INSTANCE.networkConnectSuccessReNum+1;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mgmChannelDelegate.connectSuccessAfterError();
                        }
                    }, 3000); // 延迟 3 秒执行
                }else if (socketReturnStatus==MgmChannelSocketReturnStatus.SOCKET_INSIDE_BACK_TO_FORE){

                }else {
                    //未连接成功的状态下，直接抛出连接异常,
                    if (mConnectStateCallback!=null){
                        // Any other state, such as SOCKET_DEFAULT before onConnectSuccess or
                        // SOCKET_SERVICE_INTERRUPT_USER after a kick-off, gets no retry and goes
                        // straight to onListenerException. SOCKET_INSIDE_BACK_TO_FORE gets only
                        // the FAILURE already sent.
                        mConnectStateCallback.onListenerException();
                    }
                }
            }

            @Override
            public void onSendMsgSuccess(byte[] msg) {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onSendMsgSuccess");

                Logger.e("onSendMsgSuccess");
            }

            @Override
            public void onSendMsgException(Exception e) {
                // Send and close failures are only logged; neither the consumer nor the state
                // callback hears of them.
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onSendMsgException");

                e.printStackTrace();
                Logger.e("onSendMsgException");
            }

            @Override
            public void onCloseException(Exception e) {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onCloseException");

                e.printStackTrace();
            }

            @Override
            public void onConnectSuccess() {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onConnectSuccess");

                // Resetting the count and window here lets the 10-retry cap in onListenerException
                // start again from zero after each good connection.
                MgmChannelExtention.INSTANCE.networkConnectSuccessReNum=0;
                MgmChannelExtention.INSTANCE.networkReconnectBeginTime= System.currentTimeMillis();
                // Marks the channel as established, which enables the retry path in
                // onListenerException and makes onClosed stop after CLOSED.
                socketReturnStatus=MgmChannelSocketReturnStatus.SOCKET_SUCCESS;
                //连接成功
                consumer.accept(ConnectStatus.SUCCESS);
                if (mConnectStateCallback!=null){
                    mConnectStateCallback.onSuccess();
                    return;
                }

            }

            @Override
            public void onClosed() {
                SnowXLog.writeFileLog(MgmChannel.class,"管理通道onClosed");

                consumer.accept(ConnectStatus.CLOSED);
                // The consumer always gets CLOSED. An established channel stops there, while a
                // close before onConnectSuccess is reported through
                // mConnectStateCallback.onSuccess.
                if (socketReturnStatus==MgmChannelSocketReturnStatus.SOCKET_SUCCESS){
                    return;
                }
                if (mConnectStateCallback!=null){
                    mConnectStateCallback.onSuccess();
                    return;
                }


            }
        });
        tcpClient.startConn(consumer);
    }


    /**
     * Decodes one frame and dispatches on its command. If the frame or BaseCommand fails to
     * decode, FAILURE and onFailed are reported. handleConfigUpdate and handleInterruptUser catch
     * their own exceptions, so a bad payload there is only logged.
     */
    private void handleRcvMsg(byte[] msg, int length, Consumer<ConnectStatus> consumer) {
        SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:mgm channel msg rcv:"+String.format("length:%d",length),SnowCloudApplication.INSTANCE.isOpenDebugLog);
        try {
            String msgString=new String(msg);
            int lenByteArray=msgString.getBytes().length;
            // Cuts the buffer to the received length before parsing; for example, a 1024-byte
            // array with length 37 is parsed as its first 37 bytes only.
            msg= Arrays.copyOf(msg,length);
            BaseProto.ProtocolMsg protocolMsg = BaseProto.ProtocolMsg.parseFrom(msg);
            // The frame's Any payload must hold a BaseCommand; anything else throws into the catch
            // below.
            AuthorizationProto.BaseCommand baseCommand = protocolMsg.getData().unpack(AuthorizationProto.BaseCommand.class);

            switch (baseCommand.getCommand()) {
                case AUTH_TOKEN_RESP:
                    // token认证成功
                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:AUTH_TOKEN_RESP");
                    // Config is applied before the consumer hears TOKEN_RESP, so by then
                    // OvpnConfig and the baseline list are already updated.
                    handleConfigUpdate(baseCommand);
                    consumer.accept(ConnectStatus.TOKEN_RESP);

                    if (mConnectStateCallback!=null){
                        mConnectStateCallback.onTokenResp();
                        return;
                    }
                    break;
                case RECONNECT_NOTIFY:
                    // Only logged, like APP_RES_UPDATE below; neither changes any state.
                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:RECONNECT_NOTIFY");

                    break;
                // Baseline and terminal policy updates reuse handleConfigUpdate, so their payload
                // is also unpacked as an AuthTokenResp. Neither the consumer nor the state
                // callback is notified.
                case BASELINE_RES_UPDATE:
                    // 基线&IP更新
                    handleConfigUpdate(baseCommand);

                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:BASELINE_RES_UPDATE");

                    break;
                case APP_RES_UPDATE:
                    // 应用更新
                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:APP_RES_UPDATE");

                    break;
                case TERMINAL_SECURITY_POLICY_UPDATE:
                    // 终端安全策略更新
                    handleConfigUpdate(baseCommand);

                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:TERMINAL_SECURITY_POLICY_UPDATE");

                    break;
                // The status is set before acting, so a listener exception that follows the
                // kick-off gets no reconnect.
                case INTERRUPT_USER:
                    // 踢出用户
                    socketReturnStatus=MgmChannelSocketReturnStatus.SOCKET_SERVICE_INTERRUPT_USER;
                    handleInterruptUser(baseCommand);
                    SnowXLog.writeFileLog(this.getClass(),"handleRcvMsg:INTERRUPT_USER");

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            consumer.accept(ConnectStatus.FAILURE);

            if (mConnectStateCallback!=null){
                mConnectStateCallback.onFailed();
                return;
            }
        }
    }

    /**
     * KickOff calls SnowCloudUser.interruptUser and KICKOFF_TUNNEL only stops the tunnel. Other
     * types do nothing, and an unpack error only logs.
     */
    private void handleInterruptUser(AuthorizationProto.BaseCommand baseCommand) {
        try {
            AuthorizationProto.KickoffUser kickoffUser = baseCommand.getData().unpack(AuthorizationProto.KickoffUser.class);
            AuthorizationProto.KickoffType type = kickoffUser.getType();
            switch (type) {
                case KickOff:
                    SnowCloudUser.INSTANCE.interruptUser();
                    break;
                case KICKOFF_TUNNEL:
                    SnowCloudTunnel.INSTANCE.stopTunnel();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e("SnowCloud: " + "指令数据反序列化异常");
        }
    }

    /**
     * Applies OpenVPN settings first, then the baseline list. An unpack failure, or any exception
     * from either step, is logged and skips whatever step remains, leaving earlier changes in
     * place.
     */
    private void handleConfigUpdate(AuthorizationProto.BaseCommand baseCommand) {
        try {
            // 1.配置
            AuthorizationProto.AuthTokenResp resp = baseCommand.getData().unpack(AuthorizationProto.AuthTokenResp.class);

            // 2.更新openvpn配置
            updateOpenvpnConfig(resp);
            // 3.更新baseline策略配置
            updateBaselinePolicy(resp);

        } catch (Exception e) {
            SnowXLog.writeFileLog(this.getClass(),"handleConfigUpdate:配置数据反序列化异常");

        }
    }

    /**
     * Copies only non-empty fields into OvpnConfig, so an update that omits a field keeps the
     * earlier value.
     */
    private void updateOpenvpnConfig(AuthorizationProto.AuthTokenResp resp) {
        if (!Objects.isNull(resp.getConfig())&& !TextUtils.isEmpty(resp.getConfig().getGwAddress())){

            // The shared SnowVpnConfig is updated, and its callback fired with the raw gateway
            // string, only when a callback is registered.
            if (SnowShareManager.INSTANCE.snowVpnConfigCallBack != null && SnowShareManager.INSTANCE.snowVpnConfig != null) {
                SnowShareManager.INSTANCE.snowVpnConfig.setGetwayAddress(resp.getConfig().getGwAddress());
                SnowShareManager.INSTANCE.snowVpnConfigCallBack.onConfig(SnowShareManager.INSTANCE.snowVpnConfig);
            }

            // OvpnConfig gets the gateway with every colon turned into a space, so "host:443"
            // becomes "host 443".
            OvpnConfig.setGwAddress(resp.getConfig().getGwAddress().replace(":", " "));
        }

        if (!Objects.isNull(resp.getConfig())&& !TextUtils.isEmpty(resp.getConfig().getApps())){
            OvpnConfig.setVpnApps(resp.getConfig().getApps());
        }
        if (!Objects.isNull(resp.getConfig())&& !TextUtils.isEmpty(resp.getConfig().getClientAddress())){
            OvpnConfig.setClientAddress(resp.getConfig().getClientAddress());
        }
        // openVpn
        if (!TextUtils.isEmpty(resp.getVpnClientCert())) {
            // Certificate and key fields are likewise replaced only when non-empty.
            OvpnConfig.setVpnClientCert(resp.getVpnClientCert());
        }
        if (!TextUtils.isEmpty(resp.getVpnClientKey())) {
            OvpnConfig.setVpnClientKey(resp.getVpnClientKey());
        }
        if (!TextUtils.isEmpty(resp.getVpnServerTaKey())) {
            OvpnConfig.setVpnServerTaKey(resp.getVpnServerTaKey());
        }
        if (!TextUtils.isEmpty(resp.getVpnServerCaCert())) {
            OvpnConfig.setVpnServerCaCert(resp.getVpnServerCaCert());
        }
        SnowXLog.writeFileLog(this.getClass(),"updateOpenvpnConfig:===================== vpn config ======================",SnowCloudApplication.INSTANCE.isOpenDebugLog);
        // 配置信息合并，得到最终生成的OpenVPN配置文件
        String finaOvpnConfig = OvpnConfig.getOvpnConfig();
        // 配置中含有客户端私钥，只记录长度
        SnowXLog.writeFileLog(this.getClass(),"updateOpenvpnConfig:finaOvpnConfig length:"+(finaOvpnConfig == null ? 0 : finaOvpnConfig.length()),SnowCloudApplication.INSTANCE.isOpenDebugLog);
        SnowXLog.writeFileLog(this.getClass(),"updateOpenvpnConfig:===================== vpn config ======================",SnowCloudApplication.INSTANCE.isOpenDebugLog);

        //开始获取策略
        String terminalSecurityPolicyStr=resp.getTerminalSecuritypolicy();
        SnowXLog.writeFileLog(this.getClass(),"updateOpenvpnConfig:terminalSecurityPolicyStr:"+terminalSecurityPolicyStr,SnowCloudApplication.INSTANCE.isOpenDebugLog);
        // An empty policy string skips parsing. A non-empty one is parsed with STUtils.jsonToMap,
        // and the map is only written to the log.
        if (!terminalSecurityPolicyStr.isEmpty()){
            Map<String, Object> terminalSecurityPolicyMap = STUtils.jsonToMap(terminalSecurityPolicyStr);
            SnowXLog.writeFileLog(this.getClass(),"updateOpenvpnConfig:terminalSecurityPolicyMap:"+terminalSecurityPolicyMap.toString(),SnowCloudApplication.INSTANCE.isOpenDebugLog);
        }
    }

    /**
     * Replaces the whole baseline list in SnowCloudBaseline on each call.
     */
    private void updateBaselinePolicy(AuthorizationProto.AuthTokenResp resp) {

        SnowXLog.writeFileLog(this.getClass(),"updateBaselinePolicy:===================== baseline config ======================",SnowCloudApplication.INSTANCE.isOpenDebugLog);
        // 只记录基线列表，响应中含有客户端私钥
        SnowXLog.writeFileLog(this.getClass(),"updateBaselinePolicy:"+resp.getBaselineList().toString(),SnowCloudApplication.INSTANCE.isOpenDebugLog);
        SnowXLog.writeFileLog(this.getClass(),"updateBaselinePolicy:===================== baseline config ======================",SnowCloudApplication.INSTANCE.isOpenDebugLog);

        List<BaselineItem> newBaselineItems =new ArrayList<>();
        // A response with no items installs an empty list rather than keeping the old one.
        if (Objects.isNull(resp.getBaselineList())||resp.getBaselineList().size()==0){
            //没有baseline策略
            SnowCloudBaseline.INSTANCE.setBaselineItems(newBaselineItems);
        }else {
            // Keeps items whose OS list holds the exact entry android_*_*. List contains uses
            // string equality, not wildcard matching, so an item listing only windows_*_* is
            // dropped.
            newBaselineItems=resp.getBaselineList().stream().filter(item->{
                if (Objects.nonNull(item.getOsList())){
                    if (item.getOsList().contains("android_*_*")){
                        return true;
                    }
                }
                return false;
            }).map(item -> {
                BaselineItem baselineItem = new BaselineItem();
                baselineItem.setDescription(item.getDescription());
                baselineItem.setRule_id(item.getRuleId());
                baselineItem.setRepair(item.getRepair());
                baselineItem.setName(item.getName());
                baselineItem.setSubgroup(item.getSubgroup());
                baselineItem.setOs(item.getOsList());
                // Each new item starts with result false.
                baselineItem.setResult(false);
                return baselineItem;
            }).collect(Collectors.toList());
            SnowCloudBaseline.INSTANCE.setBaselineItems(newBaselineItems);
        }
    }

    /**
     * Wraps an AuthToken of device details in a BaseCommand carrying the given command, then in a
     * ProtocolMsg with action Notify, and sends it. The consumer receives the status given to the
     * send callback. With no tcpClient nothing is sent and the consumer is never called.
     */
    public void setToken(String tokenValue, AuthorizationProto.Commands authToken, Consumer<ConnectStatus> consumer) {
        String machineId = DeviceUuidFactory.getDeviceUuid();

        AuthorizationProto.AuthToken token = AuthorizationProto.AuthToken.newBuilder()
                .setToken(tokenValue)
                .setMachineId(machineId)
                .setPlatform(DeviceInfo.getPlatform())
                .setClientVersion(DeviceInfo.getClientVersion())
                .setHostName(DeviceInfo.getHostName())
                .setAppId("YOUR_APP_ID")
                .setMacAddr(DeviceInfo.getMacAddress())
                .build();


        //BaseCommand
        AuthorizationProto.BaseCommand authBaseCommand = AuthorizationProto.BaseCommand.newBuilder()
                //指令
                .setCommand(authToken)
                //token
                .setToken(tokenValue)
                //业务req号
                .setReqNo(0)
                //设备类型
                .setClientType(AuthorizationProto.ClientType.android)
                //数据
                .setData(Any.pack(token))
                //浏览器user_agent
                .setUserAgent(DeviceInfo.getBrowserUserAgent())
                //浏览器版本
                .setBrowerVersion(DeviceInfo.getBrowserVersion())
                .build();

        // The command travels as Any inside ProtocolMsg, matching how handleRcvMsg unpacks
        // incoming frames; msgId is fixed at 0.
        BaseProto.ProtocolMsg protocolMsg = BaseProto.ProtocolMsg.newBuilder()
                .setMsgId(0)
                .setAction(BaseProto.Action.Notify)
                .setData(Any.pack(authBaseCommand))
                .build();

        if (tcpClient != null) {
            tcpClient.sendMsg(protocolMsg.toByteArray(), (status) -> {
                SnowXLog.writeFileLog(MgmChannel.class,"发送消息成功");
                consumer.accept(status);
            });
        }
    }

    /**
     * 上报基线检测结果
     */
    public void sendBaseline(BaselineItem localBaselineItem) {
        // Packs the BaselineItem straight into ProtocolMsg, with no BaseCommand wrapper as
        // setToken uses. The send result is only logged, and with no tcpClient the report is
        // dropped.
        AuthorizationProto.BaselineItem baselineItem = AuthorizationProto.BaselineItem.newBuilder()
                .setRuleId(localBaselineItem.getRule_id())
                .setName(localBaselineItem.getName())
                .setGroup(localBaselineItem.getGroup())
                .setSubgroup(localBaselineItem.getSubgroup())
                .setDescription(localBaselineItem.getDescription())
                .setRepair(localBaselineItem.isRepair())
                .setResult(localBaselineItem.isResult())
                .build();

        BaseProto.ProtocolMsg protocolMsg = BaseProto.ProtocolMsg.newBuilder()
                .setMsgId(0)
                .setAction(BaseProto.Action.Notify)
                .setData(Any.pack(baselineItem))
                .build();

        if (tcpClient != null) {
            tcpClient.sendMsg(protocolMsg.toByteArray(), (status) -> {
                SnowXLog.writeFileLog(this.getClass(),"sendBaseline:Report device env check result");
            });
        }
    }


    /**
     * Closes the socket but keeps the reference, so later setToken or sendBaseline calls still go
     * to that client.
     */
    public void close() {
        if (tcpClient != null) {
            tcpClient.closeTcpSocket();
        }
    }

    /**
     * Afterwards setToken and sendBaseline skip sending until connect builds a new client.
     */
    public void resetTcpClientData(){
        if (tcpClient!=null){
            tcpClient.closeTcpSocket();
            tcpClient=null;
        }
    }

}
