package com.brivario.pushperm;

/**
 * Outcome of RongPushPremissionsCheckHelper.checkAndShowDialog. Each method gets the value of the
 * PermissionType that was checked.
 */
public interface ResultCallback {

    enum FailedType {
        /** The state of this permission cannot be checked on this device. */
        NO_SUPPORT,
        /** The settings page for this permission could not be opened. */
        OPEN_SETTING_FAILED
    }

    /** The permission is already granted; no dialog was shown. */
    void onAreadlyOpened(String permission);

    /**
     * The permission is off and the helper is about to ask the user to turn it on.
     *
     * @return true when the caller shows its own prompt instead
     */
    boolean onBeforeShowDialog(String permission);

    /** The user chose to go to the settings page, which was opened. */
    void onGoToSetting(String permission);

    void onFailed(String permission, FailedType failedType);
}
