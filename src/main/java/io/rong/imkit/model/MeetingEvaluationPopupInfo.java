/*
 * Mutable holder of an mrId, a title and a popupFlag, each with a getter and a setter; the strings
 * are null and the flag false until set.
 */
package io.rong.imkit.model;

public class MeetingEvaluationPopupInfo {

    private String mrId;
    private String title;
    private boolean popupFlag;

    public String getMrId() {
        return mrId;
    }

    public void setMrId(String mrId) {
        this.mrId = mrId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPopupFlag() {
        return popupFlag;
    }

    public void setPopupFlag(boolean popupFlag) {
        this.popupFlag = popupFlag;
    }
}
