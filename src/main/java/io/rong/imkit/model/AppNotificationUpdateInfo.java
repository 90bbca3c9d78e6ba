package io.rong.imkit.model;



import java.util.List;

/**
 * The button state of a work notice, sent as the JSON content of an update notice: the action
 * result (0 refused, 1 accepted, 2 over, 3 cancelled) and the buttons.
 */
public class AppNotificationUpdateInfo {

    private int status;
    private List<WorkNoticeMessageActionInfo> action;

    public int getStatus() {
        return status;
    }

    public List<WorkNoticeMessageActionInfo> getAction() {
        return action;
    }
}
