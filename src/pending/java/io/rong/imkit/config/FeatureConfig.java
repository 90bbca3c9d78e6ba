package io.rong.imkit.config;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.GlideKitImageEngine;

/** Kit-wide features: the image loader and the largest group that may be created. */
public class FeatureConfig {

    public GlideKitImageEngine getKitImageEngine() {
        return GlideKitImageEngine.getInstance();
    }

    /** The most members a group may have. */
    public int getGroupMaxLimitCount() {
        return CommonConstant.GROUP_MAX_COUNT;
    }
}
