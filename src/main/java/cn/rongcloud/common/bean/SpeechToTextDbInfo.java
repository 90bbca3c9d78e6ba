/*
 * A mutable record of a speech recognition result with two numeric flags, status and hide, whose
 * meanings are given on their getters. Both are longs and start at 0.
 */
package cn.rongcloud.common.bean;

public class SpeechToTextDbInfo {
  private String speechText;
  private long status;
  private long hide;

  /** 语音识别内容 */
  public String getSpeechText() {
    return speechText;
  }

  public void setSpeechText(String speechText) {
    this.speechText = speechText;
  }

  /** 0 默认，1已转文字，2已忽略 */
  public long getStatus() {
    return status;
  }

  public void setStatus(long status) {
    this.status = status;
  }

  /**0显示，1隐藏*/
  public long getHide() {
    return hide;
  }

  public void setHide(long hide) {
    this.hide = hide;
  }
}
