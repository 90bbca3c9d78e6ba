/*
 * Publishes two constant strings that label the library's release and build.
 */
package io.rong.imkit.rcelib.utils;

public class RceBuildInfo {
    public static final String RCE_VERSION = "1.6.3";
    public static final String RCE_BUILD_TIME = "2018081812";
}
