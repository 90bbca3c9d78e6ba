/*
 * Holds one daily task's detail fields: a reminder frequency, whether to jump and to which link,
 * and a mobile material's id, title, file name and file address. Getters and setters pass values
 * through with no checks.
 */
package io.rong.imkit.model;

public class DailyTaskDetailsContentInfo {
    /**
     * Plain int with no unit or range enforced.
     */
    private int remindFrequency;
    /**
     * Not tied to jumpLink here; a true flag with a null link is accepted.
     */
    private boolean needJump;
    private String jumpLink;
    /**
     * Long id; defaults to 0 when never set.
     */
    private long mobileMaterialId;
    private String mobileMaterialTitle;
    private String mobileFileName;
    private String mobileFileAddress;

    public int getRemindFrequency() {
        return remindFrequency;
    }

    public void setRemindFrequency(int remindFrequency) {
        this.remindFrequency = remindFrequency;
    }

    public boolean isNeedJump() {
        return needJump;
    }

    public void setNeedJump(boolean needJump) {
        this.needJump = needJump;
    }

    public String getJumpLink() {
        return jumpLink;
    }

    public void setJumpLink(String jumpLink) {
        this.jumpLink = jumpLink;
    }

    public long getMobileMaterialId() {
        return mobileMaterialId;
    }

    public void setMobileMaterialId(long mobileMaterialId) {
        this.mobileMaterialId = mobileMaterialId;
    }

    public String getMobileMaterialTitle() {
        return mobileMaterialTitle;
    }

    public void setMobileMaterialTitle(String mobileMaterialTitle) {
        this.mobileMaterialTitle = mobileMaterialTitle;
    }

    public String getMobileFileName() {
        return mobileFileName;
    }

    public void setMobileFileName(String mobileFileName) {
        this.mobileFileName = mobileFileName;
    }

    public String getMobileFileAddress() {
        return mobileFileAddress;
    }

    public void setMobileFileAddress(String mobileFileAddress) {
        this.mobileFileAddress = mobileFileAddress;
    }
}
