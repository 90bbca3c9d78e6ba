/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): its constants.
 */
package com.qihoo.sdk.report.internal;

public final class SdkConstants {

    /** The permission a sender of the SDK's broadcasts must hold: the signature permission of the app's own
     * package family, so only apps of the same maker reach the receiver. */
    public static final String RECEIVER_PERMISSION = "com.qihoo.sdk.report.permission.RECEIVER";

    private SdkConstants() {
    }
}
