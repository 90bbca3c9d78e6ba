/*
 * Declares the callbacks the call SDK layer reports: connection start, success and failure,
 * outgoing call, disconnect with reason and direction, poor quality, phone, network, home-key and
 * screen changes, switching the incoming media type, camera switch, and screen sharing. The nested
 * enums hold the event values passed to the phone, network, home-key and screen callbacks;
 * onNetworkChange also takes an int type.
 */
package io.rong.callkit.zj;

import io.rong.callkit.zj.call.CallDisconnectedReason;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.call.CallMediaType;

public interface SdkCallListener {

    public enum PhoneStateChange {
        IDLE,
        OFFHOOK
    }

    public enum NetworkChange {
        CHANGE,
        DISCONNECT
    }

    public enum HomeKeyChange {
        HOME,
        RECENT,
        LONG_HOME
    }

    public enum ScreenChange {
        SCREEN_ON,
        SCREEN_OFF,
        USER_PRESENT
    }

    // SDK 开始链接
    void onSdkStartConnect();

    // SDK 链接成功
    void onSdkConnected();

    // SDK 呼叫失败
    void onSdkConnectFail(String reason);

    // SDK 通话开始
    void onCallOutgoing();

    // 双方通话结束
    void onCallDisconnected(CallDisconnectedReason reason, CallManager.DIRECTION direction);

    // SDK 通话质量较差
    void callQualityPoor();

    // SDK 来电状态变更
    void onPhoneStateChange(PhoneStateChange event);

    // SDK 网络变化
    void onNetworkChange(int type, NetworkChange event);

    // SDK Home键等变化
    void onHomeKeyChange(HomeKeyChange event);

    // SDK 亮屏、灭屏
    void onScreenChange(ScreenChange event);

    // SDK 呼叫中切换呼入音视频
    void onSdkSwitchCallTypeIncoming(CallMediaType type);

    // SDK 切换摄像头
    void onSwitchCamera(boolean front);

    void shareScreen(boolean shared);

}
