/*
 * Declares an empty public class with no fields or methods.
 */
package cn.rongcloud.rce.kit.ui.vpn;

public class VpnFloatInfoBox {
}
