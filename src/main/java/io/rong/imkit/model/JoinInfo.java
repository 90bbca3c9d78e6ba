package io.rong.imkit.model;

/**
 * How a user came to ask to join a group, sent as the join_info of /groups/{id}/join: who brought
 * the user in and how.
 */
public class JoinInfo {

    private String operatorId;
    private ActionType type;

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public enum ActionType {
        /**
         * Joined by scanning the group's QR code shared by the operator.
         */
        SCANNER
    }
}
