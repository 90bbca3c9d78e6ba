/*
 * Stand-in for the OpenVPN client library's VPN service (not served: a native VPN engine). The SDK only creates an
 * instance of it; the stand-in tunnel of OpenVpnApi needs no running service.
 */
package de.blinkt.openvpn.core;

public class OpenVPNService {
}
