package io.rong.imkit.model.imenum;

/**
 * State of a friend request, as the server sends it (state) and t_friend_request stores it:
 * 0 I invited, 1 I was invited, 2 I accepted, 3 my invitation was accepted, 4 expired.
 */
public enum FriendStatus {
    INVITE(0),
    INVITED(1),
    ACCEPT(2),
    ACCEPTED(3),
    TIME_OUT(4);

    private final int value;

    FriendStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return null for a missing or unknown value
     */
    public static FriendStatus getFriendStatus(Integer value) {
        if (value == null) {
            return null;
        }
        for (FriendStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
