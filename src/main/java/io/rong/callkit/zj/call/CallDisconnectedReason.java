/*
 * Lists why a call ended, each reason with a string form, and maps a string back to its reason.
 */
package io.rong.callkit.zj.call;

public enum CallDisconnectedReason {

    REFUSE("Refuse"),
    HANGUP("HangUp"),
    BUSY("Busy"),
    CANCEL("Cancel"),
    TIMEOUT("Timeout"),
    NETWORK_ERROR("Network");

    private String value;

    CallDisconnectedReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CallDisconnectedReason getValueOf(String value) {
        for (CallDisconnectedReason obj : CallDisconnectedReason.values()) {
            // Comparing from the constant's side means a null or unknown string falls through to
            // HANGUP.
            if (obj.value.equals(value)) return obj;
        }
        return CallDisconnectedReason.HANGUP;
    }
}
