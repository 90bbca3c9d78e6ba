/*
 * Carries one VPN update addressed to a page: the tag names the target page, and each constructor
 * sets the tag plus one payload field (loading flag, error result or operation), leaving the
 * others null or false.
 */
package com.brivario.vpn;

import cn.rongcloud.common.net.client.ErrorCodeResult;

public class VpnDealBean {
    public String tag;
    public boolean isShowLoading;
    public ErrorCodeResult errorCodeResult;
    public VpnViewModel.VpnOperation vpnOperation;

    public VpnDealBean(String tag, boolean isShowLoading) {
        this.tag = tag;
        this.isShowLoading = isShowLoading;
    }

    public VpnDealBean(String tag, ErrorCodeResult error) {
        this.tag = tag;
        this.errorCodeResult = error;
    }

    public VpnDealBean(String tag, VpnViewModel.VpnOperation vpnOperation) {
        this.tag = tag;
        this.vpnOperation = vpnOperation;
    }
}
