/*
 * Adds a default icon resource id, held as a plain int with a getter and setter, to
 * SelectedContactInfo.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.group.SelectedContactInfo;

public class ForwardContactInfo extends SelectedContactInfo {

    private int defaultIcon;

    public int getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }
}
