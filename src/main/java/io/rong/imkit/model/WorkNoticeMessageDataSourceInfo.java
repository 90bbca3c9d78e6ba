package io.rong.imkit.model;

/**
 * One row of the assistant's related-data sheet (documents or customers): shown with its name,
 * description and avatar; its action's url is opened on a tap. Rows come from the related-data
 * query or from a work notice's data sources.
 */
public class WorkNoticeMessageDataSourceInfo {
    private String id;
    private String type;
    private String avatar;
    private String name;
    private String description;
    private String category;
    private String subCategory;
    private WorkNoticeMessageChildDataAction action;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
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
