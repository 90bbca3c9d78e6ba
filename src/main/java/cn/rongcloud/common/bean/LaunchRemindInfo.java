package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Describes a calendar event that should surface a native reminder. */
public class LaunchRemindInfo implements Serializable {
  public String eventId;
  public String title;
  public String description;
  public String location;
  public long startMs;
  public long endMs;
  public int status;
  public int sourceType;
  public int meetingType;
  /**
   * Final and created empty, so it is never null; entries are added to it, not replaced.
   */
  public final List<String> sources = new ArrayList<>();
}
