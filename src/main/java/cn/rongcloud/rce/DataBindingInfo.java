/*
 * Declares the public class DataBindingInfo, which has no fields or methods.
 */
package cn.rongcloud.rce;

public class DataBindingInfo {
}
