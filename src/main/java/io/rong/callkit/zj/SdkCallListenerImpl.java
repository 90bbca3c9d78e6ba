/*
 * Implements every SdkCallListener method with an empty body, so a subclass can override only the
 * callbacks it needs and leave the rest as no-ops.
 */
package io.rong.callkit.zj;

import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;

/**
 * Any method added to SdkCallListener needs a matching empty override here, or this concrete class
 * no longer compiles.
 */
public class SdkCallListenerImpl implements SdkCallListener{
    @Override
    public void onSdkStartConnect() { }

    @Override
    public void onSdkConnected() { }

    @Override
    public void onSdkConnectFail(String reason) { }

    @Override
    public void onCallOutgoing() { }

    @Override
    public void onCallDisconnected(CallDisconnectedReason reason, CallManager.DIRECTION direction) { }

    @Override
    public void callQualityPoor() { }

    @Override
    public void onPhoneStateChange(PhoneStateChange event) { }

    @Override
    public void onNetworkChange(int type, NetworkChange event) { }

    @Override
    public void onHomeKeyChange(HomeKeyChange event) { }

    @Override
    public void onScreenChange(ScreenChange event) { }

    @Override
    public void onSdkSwitchCallTypeIncoming(CallMediaType type) { }

    @Override
    public void onSwitchCamera(boolean front) { }

    @Override
    public void shareScreen(boolean shared) { }
}
