/*
 * Plain mutable holder for a task count, an mdmCode string and a long obtainTime, with getters and
 * setters only and no validation; fields start at 0 or null.
 */
package io.rong.imkit.model;

public class TaskDotNum {
  private int taskNum;
  private String mdmCode;
  private long obtainTime;

  public String getMdmCode() {
    return mdmCode;
  }

  public void setMdmCode(String mdmCode) {
    this.mdmCode = mdmCode;
  }

  public long getObtainTime() {
    return obtainTime;
  }

  public void setObtainTime(long obtainTime) {
    this.obtainTime = obtainTime;
  }

  public int getTaskNum() {
    return taskNum;
  }

  public void setTaskNum(int taskNum) {
    this.taskNum = taskNum;
  }
}
