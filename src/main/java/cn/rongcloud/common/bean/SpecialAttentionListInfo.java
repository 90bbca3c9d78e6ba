/*
 * A serializable holder that pairs a version number with a list of SpecialAttentionPersonInfo
 * entries. toString prints both and uses each entry's own toString for its text.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.List;

public class SpecialAttentionListInfo implements Serializable {
  private long version;
  private List<SpecialAttentionPersonInfo> list;

  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  public List<SpecialAttentionPersonInfo> getList() {
    return list;
  }

  public void setList(List<SpecialAttentionPersonInfo> list) {
    this.list = list;
  }

  @Override
  public String toString() {
    return "SpecialAttentionListInfo{" + "version=" + version + ", list=" + list + '}';
  }
}
