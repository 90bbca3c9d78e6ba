/*
 * A serializable holder for one accessory item, a list of medal items and two boolean flags,
 * entryFlag and myselfFlag, each with a plain getter and setter. The booleans default to false and
 * the object fields stay null until they are set.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.List;

public class EntrancePendantBean implements Serializable {

  private boolean entryFlag;
  private boolean myselfFlag;
  private EntrancePendantsItemBean accessory;
  private List<EntrancePendantsItemBean> medals;

  public EntrancePendantsItemBean getAccessory() {
    return accessory;
  }

  public void setAccessory(EntrancePendantsItemBean accessory) {
    this.accessory = accessory;
  }

  public List<EntrancePendantsItemBean> getMedals() {
    return medals;
  }

  public void setMedals(List<EntrancePendantsItemBean> medals) {
    this.medals = medals;
  }

  public boolean isEntryFlag() {
    return entryFlag;
  }

  public void setEntryFlag(boolean entryFlag) {
    this.entryFlag = entryFlag;
  }

  public boolean isMyselfFlag() {
    return myselfFlag;
  }

  public void setMyselfFlag(boolean myselfFlag) {
    this.myselfFlag = myselfFlag;
  }
}
