/*
 * Base list item model that holds the string identifier of a row.
 */
package cn.rongcloud.select.model;

public class ListItemModel {
    /**
     * Left package-private so that subclasses in this package, such as RecentContactModel, can
     * assign it directly in their constructors.
     */
    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
