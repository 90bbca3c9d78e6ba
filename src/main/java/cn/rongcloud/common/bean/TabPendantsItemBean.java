package cn.rongcloud.common.bean;

import java.io.Serializable;

/**
 * 一个头饰或勋章：记录 id、所属分类、名称、图片、说明、有效期（毫秒时间戳）、颁发人，
 * 以及是否佩戴中；selected 只用于列表中的选中状态。
 */
public class TabPendantsItemBean implements Serializable {
    private int recordId;
    private int categoryId;
    private String name;
    private String imgUrl;
    private String description;
    private long beginDate;
    private long endDate;
    private String customerCode;
    private boolean wearStatus;
    private boolean selected;

    public int getRecordId() {
        return recordId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getDescription() {
        return description;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public boolean isWearStatus() {
        return wearStatus;
    }

    public void setWearStatus(boolean wearStatus) {
        this.wearStatus = wearStatus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
