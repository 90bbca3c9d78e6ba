package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.imenum.GroupType;

/**
 * A group the user saved to "my groups" (/favgroups), with the group's name, portrait, member count,
 * type and version read from t_group.
 */
public class FavGroupInfo {

    private String id;
    private String name;
    private String portraitUrl;
    /**
     * Member count.
     */
    private int count;
    private int version;
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    private GroupType type;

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

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getCreateDt() {
        return createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public GroupType getType() {
        return type;
    }

    public void setType(GroupType type) {
        this.type = type;
    }
}
