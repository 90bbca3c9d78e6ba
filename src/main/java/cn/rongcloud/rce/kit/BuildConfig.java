package cn.rongcloud.rce.kit;

/**
 * 应用模块的构建常量。VersionCode 与公共模块 {@link cn.rongcloud.common.BuildConfig#VersionCode} 同值，以 int 形式读取。
 */
public final class BuildConfig {
    public static final int VersionCode = 2112302272;
}
