package io.rong.imkit.model;



import java.util.List;

/**
 * One page of pin messages handed to the pin screens, and whether it came from the server or the
 * local database.
 */
public class PinMessageBoxInfo {

    private List<PinMessageInfo> pinMessageInfos;
    private int count;
    private int totalCount;
    private int offset;
    private boolean fromServer;

    public void setPinMessageInfos(List<PinMessageInfo> pinMessageInfos) {
        this.pinMessageInfos = pinMessageInfos;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFromServer(boolean fromServer) {
        this.fromServer = fromServer;
    }
}
