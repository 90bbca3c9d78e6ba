/*
 * Declares no methods, so implementing it adds no obligations to a class.
 */
package cn.rongcloud.rce.kit.ui.rtc.utils;

public interface SdkListener {


}
