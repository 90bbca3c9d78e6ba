/*
 * A serializable holder for two lists of TabPendantsListBean, for medals and for accessories, plus
 * a myselfFlag boolean. Getters return the stored list reference itself, so a change made through
 * it is seen by every holder. Both lists stay null until set.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.List;

public class PendantsListBean implements Serializable {
  private List<TabPendantsListBean> medalList;
  private List<TabPendantsListBean> accessoryList;
  private boolean myselfFlag;

  public List<TabPendantsListBean> getMedalList() {
    return medalList;
  }

  public void setMedalList(List<TabPendantsListBean> medalList) {
    this.medalList = medalList;
  }

  public List<TabPendantsListBean> getAccessoryList() {
    return accessoryList;
  }

  public void setAccessoryList(List<TabPendantsListBean> accessoryList) {
    this.accessoryList = accessoryList;
  }

  public boolean isMyselfFlag() {
    return myselfFlag;
  }

  public void setMyselfFlag(boolean myselfFlag) {
    this.myselfFlag = myselfFlag;
  }
}
