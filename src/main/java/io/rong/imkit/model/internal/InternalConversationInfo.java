/*
 * Conversation settings response: a version number and the list read from the "settings" key into
 * data.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.ConversationInfo;

import java.util.ArrayList;
import java.util.List;

public class InternalConversationInfo {

    private int version;

    /**
     * Starts as an empty list, so getData is non-null unless deserialization assigns null.
     */
    @SerializedName(value = "settings")
    private List<ConversationInfo> data = new ArrayList<>();

    public List<ConversationInfo> getData() {
        return data;
    }

    public int getVersion() {
        return version;
    }
}
