/*
 * Immutable description of one device: name, raw type code, vendor and product ids, and
 * H.264/H.265 support flags.
 */
package com.zalmezo.camera;

public class VHDDeviceInfo {
    protected final String mDeviceName;
    protected final int mType;
    protected final int mVendorId;
    protected final int mProductId;
    protected final boolean mSupportH264;
    protected final boolean mSupportH265;

    /**
     * Stores the arguments unchanged with no validation, so a null name is kept as is.
     */
    public VHDDeviceInfo(String deviceName, int type, int vendorId, int productId, boolean supportH264, boolean supportH265) {
        mDeviceName = deviceName;
        mType = type;
        mVendorId = vendorId;
        mProductId = productId;
        mSupportH264 = supportH264;
        mSupportH265 = supportH265;
    }

    public VHDDeviceType getDeviceType() {
        // Maps the raw code: 1 gives CAMERA, 2 gives HDMI2USB, and any other value, 0 or negative
        // included, gives UNKNOWN; the code itself has no public getter.
        switch (mType) {
            case 1: {
                return VHDDeviceType.CAMERA;
            }
            case 2: {
                return VHDDeviceType.HDMI2USB;
            }
            default:{
                return VHDDeviceType.UNKNOWN;
            }
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public boolean isSupportH264() {
        return mSupportH264;
    }

    public boolean isSupportH265() {
        return mSupportH265;
    }
}
