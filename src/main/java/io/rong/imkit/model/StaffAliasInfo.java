package io.rong.imkit.model;

/**
 * The alias the signed-in user gave another user (/userrelation/alias/{uid}).
 */
public class StaffAliasInfo {

    private String id;
    private String alias;

    public void setId(String id) {
        this.id = id;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
