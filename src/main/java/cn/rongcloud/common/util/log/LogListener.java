/*
 * Callback with a single method that receives one log text.
 */
package cn.rongcloud.common.util.log;

public interface LogListener {
    void onChange(String log);
}
