/*
 * One page of group entries: a group id, paging counters and the entries themselves. The counters
 * are boxed Integers, so a missing key leaves them null and callers must check before unboxing.
 * Each entry is a GroupMemberItem whose public fields are bound to snake_case keys.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InternalGroupListInfo {


    /**
     * id : 3OoabI
     * total_count : 149
     * count : 50
     * offset : 0
     * limit : 50
     * data : [{"id":"13114612281065472","create_dt":1595497836631,"udpate_dt":1595497836631,"name":"我测测","portrait_url":"","alias":"qqq","gorder":8},{}]
     */

    @SerializedName(value = "id")
    private String gid;

    /**
     * In the sample above, total_count 149 exceeds count 50, so a single response holds only part
     * of the entries.
     */
    @SerializedName(value = "total_count")
    private Integer totalCnt;

    @SerializedName(value = "count")
    private Integer currentCnt;

    @SerializedName(value = "offset")
    private Integer offset;

    @SerializedName(value = "limit")
    private Integer limit;

    /**
     * Starts empty, but setData accepts null, so getData can return null afterwards.
     */
    @SerializedName(value = "data")
    private List<GroupMemberItem> data = new ArrayList<>();

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public Integer getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(Integer totalCnt) {
        this.totalCnt = totalCnt;
    }

    public Integer getCurrentCnt() {
        return currentCnt;
    }

    public void setCurrentCnt(Integer currentCnt) {
        this.currentCnt = currentCnt;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public List<GroupMemberItem> getData() {
        return data;
    }

    public void setData(List<GroupMemberItem> data) {
        this.data = data;
    }

    /**
     * Entry fields are public and read directly. The id is kept as a String, so a value like
     * 13114612281065472, which is above 2^53, keeps every digit instead of being rounded as a
     * double would be.
     */
    public static class GroupMemberItem {
        /**
         * id : 13114612281065472
         * create_dt : 1595497836631
         * udpate_dt : 1595497836631
         * name : 我测测
         * portrait_url :
         * alias : qqq
         * gorder : 8
         */
        @SerializedName(value = "id")
        public String mid;

        @SerializedName(value = "create_dt")
        public long createDt;

        /**
         * The annotation and the sample both spell the key "udpate_dt", and the annotation must
         * keep that exact spelling to receive the update time.
         */
        @SerializedName(value = "udpate_dt")
        public long updateDt;

        @SerializedName(value = "name")
        public String name;

        @SerializedName(value = "portrait_url")
        public String portraitUrl;

        @SerializedName(value = "alias")
        public String alias;

        /**
         * Boxed, so it is null when the key is absent.
         */
        @SerializedName(value = "gorder")
        public Integer gorder;
    }
}
