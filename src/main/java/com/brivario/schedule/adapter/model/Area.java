/*
 * Office area of meeting rooms: a label to display and a value used as its id, both set only by
 * deserialization.
 */
package com.brivario.schedule.adapter.model;

import java.io.Serializable;

/**
 * 会议室所在区域（办公地点）：显示名与取值（区域id）。
 */
public class Area implements Serializable {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
