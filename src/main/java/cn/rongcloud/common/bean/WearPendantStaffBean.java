/*
 * A serializable pair that links an mdmCode string to one WearPendantStaffChildBean item, with a
 * plain getter and setter for each.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;

public class WearPendantStaffBean implements Serializable {
  private String mdmCode;
  private WearPendantStaffChildBean item;

  public String getMdmCode() {
    return mdmCode;
  }

  public void setMdmCode(String mdmCode) {
    this.mdmCode = mdmCode;
  }

  public WearPendantStaffChildBean getItem() {
    return item;
  }

  public void setItem(WearPendantStaffChildBean item) {
    this.item = item;
  }
}
