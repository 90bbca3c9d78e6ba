/*
 * Describes one parent-member link in an organisation tree, read from snake_case keys. Type and
 * state codes are stored as raw ints and turned into enums only in the getters, so the setters
 * take ints while the getters return OrganizationType or MemberState. path and order have no
 * annotation and bind by field name. relationType stays a raw int in both directions.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;

import java.util.List;

public class InternalOrganizationNodeInfo {
    @SerializedName(value = "parent_uid")
    private String parentUid;
    @SerializedName(value = "parent_type")
    private int parentType;
    @SerializedName(value = "member_uid")
    private String memberUid;
    @SerializedName(value = "member_type")
    private int memberType;
    @SerializedName(value = "member_state")
    private int memberState;
    @SerializedName(value = "relation_type")
    private int relationType;
    @SerializedName(value = "create_dt")
    private long createDt;
    @SerializedName(value = "update_dt")
    private long updateDt;

    private List<OrganizationPathInfo> path;

    private int order;


    public String getParentUid() {
        return parentUid;
    }

    public void setParentUid(String parentUid) {
        this.parentUid = parentUid;
    }

    /**
     * Decoding is delegated to OrganizationType.getOrganizationType on every call; the stored int
     * is left unchanged.
     */
    public OrganizationType getParentType() {
        return OrganizationType.getOrganizationType(parentType);
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public void setMemberUid(String member_uid) {
        this.memberUid = member_uid;
    }

    public OrganizationType getMemberType() {
        return OrganizationType.getOrganizationType(memberType);
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }

    /**
     * Converts on every call; an unknown stored code such as 7 is reported as NORMAL.
     */
    public MemberState getMemberState() {
        return MemberState.getMemberState(memberState);
    }

    public void setMemberState(int memberState) {
        this.memberState = memberState;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getRelationType() {
        return relationType;
    }

    /**
     * Member account state codes: 0 normal, 1 forbidden, 2 deleted.
     */
    public enum MemberState {
        NORMAL(0),
        FORBIDDEN(1),
        DELETED(2);
        int value;

        public int getValue() {
            return value;
        }

        MemberState(int value) {
            this.value = value;
        }

        /**
         * Linear scan of the three constants. Any value other than 1 or 2, negatives included,
         * returns NORMAL.
         */
        public static MemberState getMemberState(int value) {
            for (MemberState state : values()) {
                if (value == state.value)
                    return state;
            }
            return NORMAL;
        }
    }

}
