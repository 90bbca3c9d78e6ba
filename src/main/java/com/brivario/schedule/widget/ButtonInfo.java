package com.brivario.schedule.widget;

import java.io.Serializable;

/**
 * One option of the schedule's bottom menus (area, floor, reminder): its label, the value sent to
 * the server, and whether it is checked. The menus share the objects, so all of them see the same
 * checked state.
 */
public class ButtonInfo implements Serializable {
    public String label;
    public String value;
    public boolean isChecked;

    public ButtonInfo(String label, String value, boolean isChecked) {
        this.label = label;
        this.value = value;
        this.isChecked = isChecked;
    }
}
