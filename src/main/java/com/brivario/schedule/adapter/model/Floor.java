/*
 * Floor within an area: a label to display and a value used as its id, both set only by
 * deserialization.
 */
package com.brivario.schedule.adapter.model;

import java.io.Serializable;

/**
 * 区域内的楼层：显示名与取值（楼层id）。
 */
public class Floor implements Serializable {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
