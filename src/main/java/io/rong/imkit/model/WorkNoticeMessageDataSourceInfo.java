/*
 * Holds one menu item for display: the avatar, name, description and click action have getters,
 * while id, type, category and subCategory can only be set here and are never read back by this
 * class.
 */
package io.rong.imkit.model;

/**
 * 工作通知助手菜单的一项（由相关文章转换而来）：名称、描述、头像与点击动作。
 */
public class WorkNoticeMessageDataSourceInfo {

    private String id;
    private String type;
    private String avatar;
    private String name;
    private String description;
    private String category;
    private String subCategory;
    /**
     * The action run when the item is tapped; it stays null unless setAction is called.
     */
    private WorkNoticeMessageChildDataAction action;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public WorkNoticeMessageChildDataAction getAction() {
        return action;
    }

    public void setAction(WorkNoticeMessageChildDataAction action) {
        this.action = action;
    }
}
