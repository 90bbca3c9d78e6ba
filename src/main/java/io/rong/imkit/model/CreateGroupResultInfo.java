package io.rong.imkit.model;

/**
 * Reply of POST /groups: the id of the new group.
 */
public class CreateGroupResultInfo {

    private String id;

    public String getId() {
        return id;
    }
}
