package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.PinMessageInfo;

import java.util.List;

/**
 * Reply of /pins, /pins/inbox and /pins/outbox: one page of pin messages.
 */
public class InternalPinMessageListInfo {

    private List<PinMessageInfo> data;
    /**
     * Pins in this page.
     */
    private int count;
    @SerializedName("total_count")
    private int totalCount;
    private int offset;

    public List<PinMessageInfo> getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getOffset() {
        return offset;
    }
}
