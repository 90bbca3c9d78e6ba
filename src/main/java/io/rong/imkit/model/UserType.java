package io.rong.imkit.model;

/**
 * Kind of a user account, stored as its value in the user_type columns and sent by the server as
 * user_type: 0 staff, 1 visitor, 2 application, 3 robot.
 */
public enum UserType {
    STAFF(0),
    VISITOR(1),
    APPLICATION(2),
    ROBOT(3);

    private final int value;

    UserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value is read as STAFF.
     */
    public static UserType valueOf(int value) {
        for (UserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return STAFF;
    }
}
