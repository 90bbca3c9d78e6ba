package io.rong.callkit;

/**
 * What a call screen of the older call stack is opened for: placing a call, or answering one.
 * getName travels as the "callAction" extra.
 */
public enum RongCallAction {

    ACTION_OUTGOING_CALL("ACTION_OUTGOING_CALL"),
    ACTION_INCOMING_CALL("ACTION_INCOMING_CALL");

    private final String name;

    RongCallAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
