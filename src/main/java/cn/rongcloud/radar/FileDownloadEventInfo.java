/*
 * Plain data record for a file-download analytics event; callers set its public string fields
 * directly. The no-argument constructor leaves every field null.
 */
package cn.rongcloud.radar;

public class FileDownloadEventInfo {

  public String fileName;
  public String objectName;
  public String fileSize;
  public String targetId;
  public String senderUserId;
  public String remoteFilePath;
  public String conversationType;
  public String errorMessage;
  public String result;

  public enum Result {
    SUCCESS("success"),
    FAIL("fail");

    private final String mName;

    private Result(final String name) {
      mName = name;
    }

    public String getName() {
      return mName;
    }
  }

  public FileDownloadEventInfo() {

  }

  public FileDownloadEventInfo(String errorMessage) {
    // The literal matches Result.FAIL.getName(); the message is stored as given.
    this.result = "fail";
    this.errorMessage = errorMessage;
  }

}
