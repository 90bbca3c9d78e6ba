package io.rong.imkit.model;

/**
 * A star contact of the signed-in user (/userrelation/starcontacts).
 */
public class FavContactInfo {

    private String id;
    private long create_dt;
    private long update_dt;

    public String getId() {
        return id;
    }

    public long getCreate_dt() {
        return create_dt;
    }

    public long getUpdate_dt() {
        return update_dt;
    }

    @Override
    public String toString() {
        return "FavContactInfo{id='" + id + "', create_dt=" + create_dt + ", update_dt=" + update_dt + '}';
    }
}
