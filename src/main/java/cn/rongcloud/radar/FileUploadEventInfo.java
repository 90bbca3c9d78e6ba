/*
 * Plain data record for a file-upload analytics event; callers set its public string fields
 * directly. It carries a local file path where the download record has a remote one.
 */
package cn.rongcloud.radar;

public class FileUploadEventInfo {
    public String fileName;
    public String objectName;
    public String fileSize;
    public String targetId;
    public String localFilePath;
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

    public FileUploadEventInfo() {

    }
    public FileUploadEventInfo(String errorMessage) {
        // The literal matches Result.FAIL.getName(); all other fields stay null.
        this.result = "fail";
        this.errorMessage = errorMessage;
    }
}
