/*
 * Marks a separator row in a list of selectable items; it adds nothing.
 */
package cn.rongcloud.select.model;

public class DividerModel extends ListItemModel {
}
