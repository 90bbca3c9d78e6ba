/*
 * Holds the process-wide management channel as an enum singleton, together with the last
 * connection status and the auto-login flag. connect builds the MgmChannel lazily with this
 * singleton as its delegate, and connectSuccessAfterError is forwarded to the delegate captured at
 * that moment. close leaves the channel in place for reuse, while reset clears its TCP data and
 * drops it so that the next connect creates a fresh channel.
 */
package com.quavetia.vpnclient.sdk.util;

import com.quavetia.vpnclient.sdk.auth.MgmChannel;
import com.quavetia.vpnclient.sdk.auth.MgmChannelDelegate;
import com.quavetia.vpnclient.sdk.constant.ConnectStatus;
import com.snowtech.communication.protocol.AuthorizationProto;

import java.util.function.Consumer;

/**
 * 常量配置
 */
public enum ConfigHelper implements MgmChannelDelegate {
    INSTANCE;

    //连接channel单利
    private MgmChannel mgmChannel;
    //连接状态
    private ConnectStatus connectStatus;
    //连接回调
    public MgmChannelDelegate mDelegate;
    //是否为自动登录连接状态  默认false
    private Boolean autoLink  = false;

    /**
     * Relays the channel's callback to the external delegate; nothing happens if none was supplied
     * when the channel was created.
     */
    @Override
    public void connectSuccessAfterError() {
        if (mDelegate != null) {
            mDelegate.connectSuccessAfterError();
        }
    }

    /**
     * 链接
     *
     * @param callback
     */
    public void connect(Consumer<ConnectStatus> callback, MgmChannelDelegate delegate) {
        // The delegate is stored only when a new channel is built, so a different delegate passed
        // on later calls is ignored until reset drops the channel.
        if (null == mgmChannel) {
            mgmChannel = new MgmChannel(this);
            mDelegate = delegate;
        }
        mgmChannel.connect(callback);
    }

    /**
     * 关闭
     */
    public void close() {
        if (null != mgmChannel) {
            mgmChannel.close();
        }
    }

    /**
     * 重置
     */
    public void reset() {
        if (null != mgmChannel) {
            mgmChannel.resetTcpClientData();
            mgmChannel = null;
        }
    }

    /**
     * 设置token
     *
     * @param token
     */
    public void setToken(String token, AuthorizationProto.Commands cmd, Consumer<ConnectStatus> response) {
        // Without a channel, before connect or after reset, the token is not sent and response is
        // not invoked here.
        if (null != mgmChannel) {
            mgmChannel.setToken(token, cmd, response);
        }
    }

    public MgmChannel getMgmChannel() {
        return mgmChannel;
    }

    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(ConnectStatus connectStatus) {
        this.connectStatus = connectStatus;
    }
    public Boolean getAutoLink() {
        return autoLink;
    }


    public void setAutoLink(Boolean autoLink) {
        this.autoLink = autoLink;
    }

}
