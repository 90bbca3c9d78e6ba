/*
 * Plain holder pairing a drawable resource id with the label of one workspace tile.
 */
package cn.rongcloud.rce.kit.ui.oa.adapter;

public class WorkSpaceItem {
    public int iconResourceId;
    public String nameText;

    public WorkSpaceItem(int iconResourceId, String nameText) {
        this.iconResourceId = iconResourceId;
        this.nameText = nameText;
    }

}
