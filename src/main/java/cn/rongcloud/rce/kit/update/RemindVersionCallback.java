/*
 * Declares one callback that receives a boolean each time its implementer is notified.
 */
package cn.rongcloud.rce.kit.update;

public interface RemindVersionCallback {
    void onChanged(boolean isShowVersionRed);
}
