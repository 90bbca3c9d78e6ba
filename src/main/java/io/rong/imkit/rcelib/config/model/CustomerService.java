/*
 * Read-only customer-service entry: target id, name, portrait and jump URL are filled from JSON
 * keys, and with no setters they change only through deserialization.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class CustomerService {

    @SerializedName("url")
    private String jumpUrl;

    private String name;

    @SerializedName("portrait_url")
    private String portraitUrl;

    @SerializedName("target_id")
    private String targetId;

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public String getName() {
        return name;
    }

    public String getTargetId() {
        return targetId;
    }

}
