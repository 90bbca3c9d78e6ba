package com.brivario.SKDB2;

/**
 * SKDB2 SDK 版本信息类
 * SDK Version Information Class
 * 
 * 提供版本信息查询和版本兼容性检查功能。
 * Provides version information query and version compatibility check functions.
 */
public class SDKVersion {
    private int major;
    private int minor;
    private int patch;
    private int build;
    private String version;
    private String fullVersion;
    private String buildInfo;
    private String buildTimestamp;
    
    /**
     * 构造函数
     * Constructor
     * 
     * @param major 主版本号 / Major version number
     * @param minor 次版本号 / Minor version number
     * @param patch 补丁版本号 / Patch version number
     * @param build 构建号 / Build number
     * @param version 版本字符串 / Version string
     * @param fullVersion 完整版本号 / Full version string
     * @param buildInfo 构建信息 / Build info string
     * @param buildTimestamp 构建时间戳 / Build timestamp
     */
    public SDKVersion(int major, int minor, int patch, int build, 
                     String version, String fullVersion, 
                     String buildInfo, String buildTimestamp) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
        this.version = version;
        this.fullVersion = fullVersion;
        this.buildInfo = buildInfo;
        this.buildTimestamp = buildTimestamp;
    }
    
    /**
     * 获取主版本号
     * Get major version number
     */
    public int getMajor() {
        return major;
    }
    
    /**
     * 获取次版本号
     * Get minor version number
     */
    public int getMinor() {
        return minor;
    }
    
    /**
     * 获取补丁版本号
     * Get patch version number
     */
    public int getPatch() {
        return patch;
    }
    
    /**
     * 获取构建号
     * Get build number
     */
    public int getBuild() {
        return build;
    }
    
    /**
     * 获取版本字符串
     * Get version string
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * 获取完整版本号
     * Get full version string
     */
    public String getFullVersion() {
        return fullVersion;
    }
    
    /**
     * 获取构建信息
     * Get build info string
     */
    public String getBuildInfo() {
        return buildInfo;
    }
    
    /**
     * 获取构建时间戳
     * Get build timestamp
     */
    public String getBuildTimestamp() {
        return buildTimestamp;
    }
    
    /**
     * 检查版本兼容性（基于主版本号）
     * Check version compatibility (based on major version number)
     * 
     * @param requiredVersion 需要的版本号 / Required version number
     * @return 如果兼容返回true，否则返回false / Returns true if compatible, false otherwise
     */
    public boolean isCompatible(String requiredVersion) {
        // Only the major number is compared: with major 2, "2.5.1" and "2" are compatible and
        // "3.0" is not. Null, empty or unparseable input counts as incompatible.
        if (requiredVersion == null || requiredVersion.isEmpty()) {
            return false;
        }
        
        try {
            String[] parts = requiredVersion.split("\\.");
            // split drops trailing empty strings, so an input made only of dots, such as ".",
            // yields zero parts.
            if (parts.length == 0) {
                return false;
            }
            
            // The whole first part must parse, so " 2" or "2-rc" throws here and the method
            // returns false.
            int requiredMajor = Integer.parseInt(parts[0]);
            return this.major == requiredMajor;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * 比较版本号
     * Compare version numbers
     * 
     * @param version1 版本号1 / Version number 1
     * @param version2 版本号2 / Version number 2
     * @return 如果version1 > version2返回1，等于返回0，小于返回-1 / Returns 1 if version1 > version2, 0 if equal, -1 otherwise
     */
    public static int compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            throw new IllegalArgumentException("版本字符串不能为null");
        }
        
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        
        // Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers, so
        // "1.10" is greater than "1.9".
        int maxLength = Math.max(parts1.length, parts2.length);
        
        for (int i = 0; i < maxLength; i++) {
            int part1 = 0;
            int part2 = 0;
            
            if (i < parts1.length) {
                part1 = parseVersionPart(parts1[i]);
            }
            
            if (i < parts2.length) {
                part2 = parseVersionPart(parts2[i]);
            }
            
            if (part1 < part2) {
                return -1;
            } else if (part1 > part2) {
                return 1;
            }
        }
        
        return 0;
    }
    
    /**
     * Out-of-range parts such as "99999999999" also fail to parse and count as 0, as does
     * "2-beta". So compareVersion("1.2-beta", "1.0") returns 0.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            // 非纯数字的部分按0处理
            return 0;
        }
    }
    
    @Override
    public String toString() {
        return "SKDB2 Version: " + fullVersion + "\n" +
               "Build: " + buildInfo + "\n" +
               "Timestamp: " + buildTimestamp;
    }
}
