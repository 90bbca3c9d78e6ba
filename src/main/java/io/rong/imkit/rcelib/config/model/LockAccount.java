package io.rong.imkit.rcelib.config.model;

/**
 * "lockaccount" section of /configuration/all: whether accounts lock after failed logins.
 */
public class LockAccount {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }
}
