/*
 * Describes one layout state: view names for everyone, guests and hosts, a quality string, lists
 * of participants and missing entries, SSRC values, an RTX map, a timestamp and a nested
 * presentation record. Getters and setters store and return the same list and map objects they are
 * given, with no copying. Two flags, used and ignore, start false. Enable_overlay starts true.
 */
package com.selbemex.entities;

import java.util.List;
import java.util.Map;

public class LayoutBean {
    private String view;
    private String guest_view;
    private String host_view;
    private String quality;
    /**
     * Null until set; a getter returns the caller's own list object, so changes through either
     * reference are seen by both.
     */
    private List<String> missing;
    private List<String> participants;
    private List<Long> ssrcs;
    /**
     * Maps a string key to a long RTX value; null until set, and kept as the same map passed to
     * the setter.
     */
    private Map<String, Long> rtx_ssrcs_map;
    private PresentationBean presentation;
    /**
     * Stored as a double with no unit conversion; callers decide its meaning.
     */
    private double time;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean used;
    private boolean ignore;
    /**
     * Defaults to true, unlike the other flags, so overlay stays enabled unless
     * setEnable_overlay(false) is called.
     */
    private boolean enable_overlay = true;

    /**
     * Null until set; callers must check before reading the nested ssrc values.
     */
    public PresentationBean getPresentation() {
        return presentation;
    }

    public void setPresentation(PresentationBean presentation) {
        this.presentation = presentation;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getGuest_view() {
        return guest_view;
    }

    public void setGuest_view(String guest_view) {
        this.guest_view = guest_view;
    }

    public String getHost_view() {
        return host_view;
    }

    public void setHost_view(String host_view) {
        this.host_view = host_view;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public List<String> getMissing() {
        return missing;
    }

    public void setMissing(List<String> missing) {
        this.missing = missing;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    public List<Long> getSsrcs() {
        return ssrcs;
    }

    public void setSsrcs(List<Long> ssrcs) {
        this.ssrcs = ssrcs;
    }

    public Map<String, Long> getRtx_ssrcs_map() {
        return rtx_ssrcs_map;
    }

    public void setRtx_ssrcs_map(Map<String, Long> rtx_ssrcs_map) {
        this.rtx_ssrcs_map = rtx_ssrcs_map;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public boolean isEnable_overlay() {
        return enable_overlay;
    }

    public void setEnable_overlay(boolean enable_overlay) {
        this.enable_overlay = enable_overlay;
    }

    /**
     * Static nested class, so a PresentationBean can be built without a LayoutBean; its long ids
     * default to 0 and uuid to null.
     */
    public static class PresentationBean {
        private long rtxSsrc;
        private long ssrc;
        private String uuid;

        public long getRtxSsrc() {
            return rtxSsrc;
        }

        public void setRtxSsrc(long rtxSsrc) {
            this.rtxSsrc = rtxSsrc;
        }

        public long getSsrc() {
            return ssrc;
        }

        public void setSsrc(long ssrc) {
            this.ssrc = ssrc;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }
    }
}
