/*
 * Read-only result row filled from JSON, with snake_case keys mapped by SerializedName and the
 * rest matched by field name.
 */
package io.rong.imkit.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * One user found by the friend search by account.
 */
public class SearchStaffByAccountRepo {

    private String id;
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    private String mobile;
    /**
     * A boxed Long, so a reply without update_dt leaves it null; unboxing it into a long would
     * then throw.
     */
    @SerializedName("update_dt")
    private Long updateDt;
    /**
     * The UserType value.
     */
    @SerializedName("user_type")
    private int userType;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getUpdateDt() {
        return updateDt;
    }

    public int getUserType() {
        return userType;
    }
}
