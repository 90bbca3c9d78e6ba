/*
 * Callback interface that receives a HeadsetInfo model through onChange.
 */
package io.rong.callkit.util;

public interface HeadSetStateListener {
    void onChange(HeadsetInfo model);
}
