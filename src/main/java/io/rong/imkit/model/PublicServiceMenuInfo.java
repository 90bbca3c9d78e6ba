/*
 * Holds menu settings for one public service entry as Gson maps them, and turns the menu tree back
 * into a JSON array string using each item's own encoder. Fields with no SerializedName
 * annotation, such as update_dt, menu_enabled and input_enabled, bind under their field names
 * exactly as written.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;

/**
 * 公众号菜单数据
 */
public class PublicServiceMenuInfo {

    @SerializedName("app_id")
    private String id;
    private long update_dt;
    /**
     * Gson fills this list from the menu_content key, just as the id above comes from app_id.
     */
    @SerializedName("menu_content")
    private List<PublicServiceMenuItemInfo> menu;
    private boolean menu_enabled;
    private boolean input_enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getUpdateDt() {
        return update_dt;
    }

    public void setUpdateDt(long updateDt) {
        this.update_dt = updateDt;
    }

    public List<PublicServiceMenuItemInfo> getMenu() {
        return menu;
    }

    public void setMenu(List<PublicServiceMenuItemInfo> menu) {
        this.menu = menu;
    }

    public boolean isMenuEnable() {
        return menu_enabled;
    }

    public void setMenuEnable(boolean menuEnable) {
        this.menu_enabled = menuEnable;
    }

    public boolean isInputEnable() {
        return input_enabled;
    }

    public void setInputEnable(boolean inputEnable) {
        this.input_enabled = inputEnable;
    }


    /**
     *  获取菜单列表
     */
    public String  getMenuContent() {
        // A null or empty menu yields null rather than an empty array string. Example: with two
        // items the result is a string like [{...},{...}], holding each item's encoded object in
        // list order.
        if (menu != null && menu.size() > 0) {
            JSONArray jsonArray = new JSONArray() ;
            for (PublicServiceMenuItemInfo item: menu) {
                jsonArray.put(item.encode()) ;
            }
            return jsonArray.toString() ;
        }
        return null;
    }
}
