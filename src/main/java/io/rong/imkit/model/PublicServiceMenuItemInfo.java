/*
 * Models one menu entry that may hold nested child entries, and encodes the whole subtree into a
 * JSONObject. encode calls itself on each child, so a parent's output holds its children's objects
 * under a children key, the same key Gson reads them from.
 */
package io.rong.imkit.model;

import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号菜单数据
 */
public class PublicServiceMenuItemInfo {
    /**
     * Set from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    private String id;
    private String name;
    private int type;
    private String url;
    @SerializedName("children")
    private List<PublicServiceMenuItemInfo> subMenuItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<PublicServiceMenuItemInfo> getSubMenuItems() {
        return subMenuItems;
    }

    public void setSubMenuItems(List<PublicServiceMenuItemInfo> subMenuItems) {
        this.subMenuItems = subMenuItems;
    }

    public JSONObject encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Null or empty strings are written as empty strings, so the id, name and url keys are
            // always present; type is written as it is.
            jsonObject.put("id", TextUtils.isEmpty(id) ? "" : id);
            jsonObject.put("name", TextUtils.isEmpty(name) ? "" : name);
            jsonObject.put("url", TextUtils.isEmpty(url) ? "" : url);
            jsonObject.put("type", type);
            // The children key is written only when there is at least one child, so a leaf has
            // four keys and no empty array. Example: a parent with one leaf child encodes to id,
            // name, url, type and a children array holding one four-key object.
            if (subMenuItems != null && subMenuItems.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (PublicServiceMenuItemInfo item : subMenuItems) {
                    jsonArray.put(item.encode());
                }
                jsonObject.put("children", jsonArray);
            }
        } catch (JSONException e) {
            // The error is only logged, and the object is returned with whatever keys were already
            // put.
            SLog.d("Teams-Message", TAG, "JSONException while encode");
        }
        return jsonObject;
    }

}
