/*
 * Bare holder of five public string fields with no methods; all start null.
 */
package io.rong.imkit.model;

public class VpnInfo {
  public String vpnState;
  public String status;
  public String resetWarn;
  public String serial;
  public String tokenValue;
}
