package io.rong.imkit.rcelib.config.model;

/**
 * "client_snow_vpn" section of the Teams configuration. No caller reads its fields.
 */
public class VpnAddressConfig {


}
