/*
 * Holds one stored setting. The value and its extra can be read back, but the setting type has
 * only a setter, so nothing here reads it.
 */
package io.rong.imkit.model;

/**
 * One row of t_setting: a setting's value and its extra.
 */
public class SettingModel {

    private String settingType;
    private String value;
    private String extra;

    public void setSettingType(String settingType) {
        this.settingType = settingType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
