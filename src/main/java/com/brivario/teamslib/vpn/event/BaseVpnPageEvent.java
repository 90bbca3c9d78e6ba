/*
 * Empty common supertype of the VPN page event classes; carries no data.
 */
package com.brivario.teamslib.vpn.event;

public class BaseVpnPageEvent {
}
