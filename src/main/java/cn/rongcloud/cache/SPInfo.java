/*
 * A Serializable pair naming a SharedPreferences file and the ShareData store that
 * SPToMMKVMigrator copies its entries into.
 */
package cn.rongcloud.cache;

import java.io.Serializable;

public class SPInfo implements Serializable {

    private String spName;
    private int spType;

    public SPInfo(String spName, int spType) {
        this.spName = spName;
        this.spType = spType;
    }

    public String getSpName() {
        return spName;
    }

    public int getSpType() {
        return spType;
    }
}
