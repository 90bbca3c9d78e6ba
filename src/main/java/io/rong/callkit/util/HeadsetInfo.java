package io.rong.callkit.util;

/**
 * A headset that was connected (insert true) or disconnected, and its kind.
 */
public class HeadsetInfo {

    public enum HeadsetType {
        WiredHeadset,
        BluetoothA2dp
    }

    private final boolean insert;
    private final HeadsetType type;

    public HeadsetInfo(boolean insert, HeadsetType type) {
        this.insert = insert;
        this.type = type;
    }

    public boolean isInsert() {
        return insert;
    }

    public HeadsetType getType() {
        return type;
    }
}
