/*
 * Update result holding a version number and an id, exposed through getters only.
 */
package io.rong.imkit.model.internal;

public class InternalUpdateResultInfo {

    private int version;

    private String id;

    public int getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }
}
