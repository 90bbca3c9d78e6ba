/*
 * A serializable pair of counters, likeValue and roastValue. Each is stored and returned as is,
 * and both start at zero.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;

/** 智能助手评价 */
public class EvaluateToIntelligenceAssistantDbInfo implements Serializable {
  private long likeValue;
  private long roastValue;

  public long getLikeValue() {
    return likeValue;
  }

  public void setLikeValue(long likeValue) {
    this.likeValue = likeValue;
  }

  public long getRoastValue() {
    return roastValue;
  }

  public void setRoastValue(long roastValue) {
    this.roastValue = roastValue;
  }
}
