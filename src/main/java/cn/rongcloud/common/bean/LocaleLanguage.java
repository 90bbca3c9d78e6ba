/*
 * A serializable triple of a first-level title, a secondary title and a key name, all set by the
 * one constructor and kept as public fields.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;

public class LocaleLanguage implements Serializable {
  public String firstLevelTitle;
  public String secondaryTitle;
  public String keyName;

  public LocaleLanguage(String firstLevelTitle, String secondaryTitle, String keyName) {
    this.firstLevelTitle = firstLevelTitle;
    this.secondaryTitle = secondaryTitle;
    this.keyName = keyName;
  }
}
