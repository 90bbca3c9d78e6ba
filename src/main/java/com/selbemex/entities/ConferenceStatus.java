/*
 * Mutable holder for a conference's state flags and a few identifying strings, such as the sip
 * key, the uuid and the whiteboard role and URL. Each field has a plain getter and setter with no
 * validation or cross-field rules. Most flags default to false and the strings to null. The one
 * non-zero default is presentation_policy, which starts at 2.
 */
package com.selbemex.entities;

public class ConferenceStatus {
    private boolean started;
    private boolean guests_muted;
    private boolean locked;//是否锁定
    private boolean record_status;
    private boolean live_status;
    private String sipkey;
    private boolean whiteboard;
    /**
     * Starts at 2 rather than the int default of 0, so a freshly built status reports 2 until
     * setPresentation_policy changes it.
     */
    private int presentation_policy=2;
    /**
     * These explicit false initialisers match Java's default for boolean, so leaving them out
     * would not change any starting value.
     */
    private boolean allow_unmuteself=false;
    private boolean force_mcu_layout=false;
    private boolean enable_guest=false;
    private boolean ismark=false;
    private boolean wbshared;
    private String uuid;
    private String wb_role;
    private String wb_url;

    /**
     * Returns the stored int as is; the setter accepts any value, so callers must keep it within
     * whatever values they expect.
     */
    public int getPresentation_policy() {
        return presentation_policy;
    }

    public void setPresentation_policy(int presentation_policy) {
        this.presentation_policy = presentation_policy;
    }

    public String getSipkey() {
        return sipkey;
    }

    public void setSipkey(String sipkey) {
        this.sipkey = sipkey;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isGuests_muted() {
        return guests_muted;
    }

    public void setGuests_muted(boolean guests_muted) {
        this.guests_muted = guests_muted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Accessors keep the field names' underscores, giving names like isRecord_status and
     * setLive_status.
     */
    public boolean isRecord_status() {
        return record_status;
    }

    public void setRecord_status(boolean record_status) {
        this.record_status = record_status;
    }

    public boolean isLive_status() {
        return live_status;
    }

    public void setLive_status(boolean live_status) {
        this.live_status = live_status;
    }

    public boolean isWhiteboard() {
        return whiteboard;
    }

    public void setWhiteboard(boolean whiteboard) {
        this.whiteboard = whiteboard;
    }

    /**
     * Because the field already starts with "is", the getter's name repeats the prefix as
     * isIsmark.
     */
    public boolean isIsmark() {
        return ismark;
    }

    public void setIsmark(boolean ismark) {
        this.ismark = ismark;
    }

    public boolean isWbshared() {
        return wbshared;
    }

    public void setWbshared(boolean wbshared) {
        this.wbshared = wbshared;
    }

    public boolean isAllow_unmuteself() {
        return allow_unmuteself;
    }

    public void setAllow_unmuteself(boolean allow_unmuteself) {
        this.allow_unmuteself = allow_unmuteself;
    }

    public boolean isForce_mcu_layout() {
        return force_mcu_layout;
    }

    public void setForce_mcu_layout(boolean force_mcu_layout) {
        this.force_mcu_layout = force_mcu_layout;
    }

    public boolean isEnable_guest() {
        return enable_guest;
    }

    public void setEnable_guest(boolean enable_guest) {
        this.enable_guest = enable_guest;
    }

    /**
     * Strings such as uuid, sipkey, wb_role and wb_url are null until set; callers must handle
     * null before using them.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getWb_role() {
        return wb_role;
    }

    public void setWb_role(String wb_role) {
        this.wb_role = wb_role;
    }

    public String getWb_url() {
        return wb_url;
    }

    public void setWb_url(String wb_url) {
        this.wb_url = wb_url;
    }
}
