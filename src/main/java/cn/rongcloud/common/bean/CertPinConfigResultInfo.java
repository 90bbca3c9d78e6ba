/*
 * A serializable holder for a certificate pin configuration update. It carries an issue time, a
 * version, a signature and a list of pins, and each pin pairs a Base64 certificate string with a
 * host suffix. Setters store values that getters return unchanged. The outer toString prints the
 * pin list through PinItem's own toString, so each certificate and suffix appears in the result.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Cer Pin 证书配置更新
 */
public class CertPinConfigResultInfo implements Serializable {
  private long issuedAt;
  private List<PinItem> pins;
  private String signature;
  private long version;

  /**
   * One pin entry, serializable so the outer object can be serialized together with its list.
   */
  public static class PinItem implements Serializable {
    private String cerBase64;
    private String hostSuffix;

    public String getCerBase64() {
      return cerBase64;
    }

    public void setCerBase64(String cerBase64) {
      this.cerBase64 = cerBase64;
    }

    public String getHostSuffix() {
      return hostSuffix;
    }

    public void setHostSuffix(String hostSuffix) {
      this.hostSuffix = hostSuffix;
    }

    @Override
    public String toString() {
      return "PinItem{" + "cerBase64='" + cerBase64 + '\'' + ", hostSuffix='" + hostSuffix + '\'' + '}';
    }
  }

  public long getIssuedAt() {
    return issuedAt;
  }

  public void setIssuedAt(long issuedAt) {
    this.issuedAt = issuedAt;
  }

  public List<PinItem> getPins() {
    return pins;
  }

  public void setPins(List<PinItem> pins) {
    this.pins = pins;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return "CertPinConfigResultInfo{" + "issuedAt=" + issuedAt + ", pins=" + pins + ", signature='" + signature + '\'' + ", version=" + version + '}';
  }
}
