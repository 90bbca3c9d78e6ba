package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.LaterDealWithMessageInfo;

import java.util.List;

/**
 * Reply of the "deal with later" message list (/rce-app/message/laterDealWith): the messages and
 * the version the list is at.
 */
public class InternalLaterDealWithListInfo {

    private long version;
    @SerializedName("data")
    private List<LaterDealWithMessageInfo> laterDealWithMessageInfoList;

    public long getVersion() {
        return version;
    }

    public List<LaterDealWithMessageInfo> getLaterDealWithMessageInfoList() {
        return laterDealWithMessageInfoList;
    }
}
