/*
 * Wraps a HeadsetInfo so a headset change can be passed along as a single event object.
 */
package io.rong.callkit.zj;

import io.rong.callkit.util.HeadsetInfo;

public class AudioDeviceEvent {
    public static class HeadSetChangedEvent {
        public HeadsetInfo headsetInfo;

        public HeadSetChangedEvent(HeadsetInfo headsetInfo) {
            this.headsetInfo = headsetInfo;
        }
    }
}
