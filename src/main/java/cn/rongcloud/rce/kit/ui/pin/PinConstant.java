package cn.rongcloud.rce.kit.ui.pin;

import io.rong.imkit.rcelib.FeatureConfigManager;

/**
 * Limits of pin messages.
 */
public class PinConstant {

    private PinConstant() {
    }

    /**
     * How many receivers one pin message may have: the server's setting, or no limit when the
     * server sets none.
     */
    public static int getMaxSelectCount() {
        int count = FeatureConfigManager.getInstance().getPinMaxReceiverCount();
        return count > 0 ? count : Integer.MAX_VALUE;
    }
}
