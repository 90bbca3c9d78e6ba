/*
 * Holds one busy flag, false until deserialization fills it, since there is no setter.
 */
package com.brivario.schedule.adapter.model;

import java.io.Serializable;

/**
 * 一位参会人在所选时段的忙闲：true 为忙。
 */
public class MeetingUserState implements Serializable {

    private boolean busyIdleState;

    public boolean getBusyIdleState() {
        return busyIdleState;
    }
}
