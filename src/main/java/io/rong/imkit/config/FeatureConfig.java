package io.rong.imkit.config;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.GlideKitImageEngine;

/** Kit-wide features: the image loader, the largest group that may be created and the cache sizes. */
public class FeatureConfig {

    /** How many users and group members the display cache keeps in memory. */
    private static final int USER_CACHE_MAX_COUNT = 1000;
    /** How many groups the display cache keeps in memory. */
    private static final int GROUP_CACHE_MAX_COUNT = 300;

    public GlideKitImageEngine getKitImageEngine() {
        return GlideKitImageEngine.getInstance();
    }

    /** The most members a group may have. */
    public int getGroupMaxLimitCount() {
        return CommonConstant.GROUP_MAX_COUNT;
    }

    public int getUserCacheMaxCount() {
        return USER_CACHE_MAX_COUNT;
    }

    public int getGroupCacheMaxCount() {
        return GROUP_CACHE_MAX_COUNT;
    }
}
