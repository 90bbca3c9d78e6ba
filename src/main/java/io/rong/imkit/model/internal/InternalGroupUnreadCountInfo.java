/*
 * Unread count response: the "unread_count" key fills one int, exposed through getUnreadCount and
 * setUnreadCount, which defaults to 0.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

public class InternalGroupUnreadCountInfo {

    @SerializedName("unread_count")
    private int unread_count;

    public int getUnreadCount() {
        return unread_count;
    }

    public void setUnreadCount(int unread_count) {
        this.unread_count = unread_count;
    }
}
