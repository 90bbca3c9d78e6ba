/*
 * Mutable holder of four public VPN settings, each with a plain getter and setter. MgmChannel
 * writes the gateway address into the shared instance before passing it to the config callback.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public class SnowVpnConfig {

    public String portalAddress;//portal地址

    public String getwayAddress;//网关地址

    public String vpnProtocol;//服务协议

    /**
     * Boxed Integer, so it stays null until set.
     */
    public Integer tcpPort;//通讯tcp端口

    public void setPortalAddress(String portalAddress){
        this.portalAddress=portalAddress;
    }

    public String getPortalAddress(){
        return portalAddress;
    }

    public void setGetwayAddress(String getwayAddress){
        this.getwayAddress=getwayAddress;
    }

    public String getGetwayAddress(){
        return getwayAddress;
    }

    public void setVpnProtocol(String vpnProtocol){
        this.vpnProtocol=vpnProtocol;
    }

    public String getVpnProtocol(){
        return vpnProtocol;
    }

    public void setTcpPort(Integer tcpPort){
        this.tcpPort=tcpPort;
    }

    public Integer getTcpPort(){
        return tcpPort;
    }
}
