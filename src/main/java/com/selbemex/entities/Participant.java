/*
 * Holds one participant's state as a mutable, serializable bean: each field is private and reached
 * only through a getter and setter pair that returns or stores the value unchanged, with no
 * validation and no cross-field updates. Several flag-like values (is_muted, is_presenting,
 * is_speaking, is_video_call, is_vmuted, is_audio_only_call, fecc_supported,
 * presentation_supported) are kept as String, while has_media, is_external and
 * is_streaming_conference are boolean and ismute, v_muted, local_audio and local_camera are int.
 * Readers of the String fields therefore get text, not a boolean, and must handle null. Unset
 * fields keep Java defaults: null for strings, false for booleans, 0 for numbers.
 */
package com.selbemex.entities;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class shape;
 * adding, removing or retyping a field changes it, and streams written before such a change will
 * not deserialize into the new class.
 */
public class Participant implements java.io.Serializable {

    private String  api_url ;
    private String  call_direction ;
    private String  current_stick;
    private String  display_name ;
    private String  encryption;
    private String  fecc_supported;
    private double  hand_time;
    private boolean has_media;
    private String  is_audio_only_call ;
    private boolean is_external;
    /**
     * Kept as text alongside the int ismute below; the setters touch only their own field, so the
     * two can disagree unless a caller sets both.
     */
    private String  is_muted ;
    private String  is_presenting ;
    private String  is_speaking ;
    private boolean is_streaming_conference;
    private String  is_video_call ;
    /**
     * Text counterpart of the int v_muted; setting one never updates the other.
     */
    private String  is_vmuted ;
    private String  local_alias ;
    private int     local_audio;
    private int     local_camera;
    /**
     * An int, unlike is_muted, so any nonzero value is possible; no setter limits it to 0 or 1.
     */
    private int     ismute;
    private int     rotation;
    private int     novideo_count;
    private String  overlay_text ;
    private String  presentation_supported ;
    private String  protocol ;
    private String  role ;
    private String  rx_presentation_policy ;
    /**
     * An unsigned 32-bit SSRC, held as long like the layout's SSRCs.
     */
    private long    sender_ssrc;
    private String  service_type ;
    private double  spotlight;
    private double  start_time;
    private String  uri ;
    private String  uuid ;
    private int     v_muted;
    private String  vendor ;

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getCall_direction() {
        return call_direction;
    }

    public void setCall_direction(String call_direction) {
        this.call_direction = call_direction;
    }

    public String getCurrent_stick() {
        return current_stick;
    }

    public void setCurrent_stick(String current_stick) {
        this.current_stick = current_stick;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getFecc_supported() {
        return fecc_supported;
    }

    public void setFecc_supported(String fecc_supported) {
        this.fecc_supported = fecc_supported;
    }

    public double getHand_time() {
        return hand_time;
    }

    public void setHand_time(double hand_time) {
        this.hand_time = hand_time;
    }

    /**
     * A boolean getter takes the "is" prefix, so the field name has_media yields isHas_media;
     * rename field and accessors together to keep the pair aligned.
     */
    public boolean isHas_media() {
        return has_media;
    }

    public void setHas_media(boolean has_media) {
        this.has_media = has_media;
    }

    public String getIs_audio_only_call() {
        return is_audio_only_call;
    }

    public void setIs_audio_only_call(String is_audio_only_call) {
        this.is_audio_only_call = is_audio_only_call;
    }

    /**
     * Same prefix rule as isHas_media: field is_external gives the doubled name isIs_external.
     */
    public boolean isIs_external() {
        return is_external;
    }

    public void setIs_external(boolean is_external) {
        this.is_external = is_external;
    }

    public String getIs_muted() {
        return is_muted;
    }

    public void setIs_muted(String is_muted) {
        this.is_muted = is_muted;
    }

    public String getIs_speaking() {
        return is_speaking;
    }

    public void setIs_speaking(String is_speaking) {
        this.is_speaking = is_speaking;
    }

    public String getIs_presenting() {
        return is_presenting;
    }

    public void setIs_presenting(String is_presenting) {
        this.is_presenting = is_presenting;
    }

    /**
     * Doubled prefix again, from the field is_streaming_conference.
     */
    public boolean isIs_streaming_conference() {
        return is_streaming_conference;
    }

    public void setIs_streaming_conference(boolean is_streaming_conference) {
        this.is_streaming_conference = is_streaming_conference;
    }

    public String getIs_video_call() {
        return is_video_call;
    }

    public void setIs_video_call(String is_video_call) {
        this.is_video_call = is_video_call;
    }

    public String getIs_vmuted() {
        return is_vmuted;
    }

    public void setIs_vmuted(String is_vmuted) {
        this.is_vmuted = is_vmuted;
    }

    public String getLocal_alias() {
        return local_alias;
    }

    public void setLocal_alias(String local_alias) {
        this.local_alias = local_alias;
    }

    public int getLocal_audio() {
        return local_audio;
    }

    public void setLocal_audio(int local_audio) {
        this.local_audio = local_audio;
    }

    public int getLocal_camera() {
        return local_camera;
    }

    public void setLocal_camera(int local_camera) {
        this.local_camera = local_camera;
    }

    public int getIsmute() {
        return ismute;
    }

    public void setIsmute(int ismute) {
        this.ismute = ismute;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getNovideo_count() {
        return novideo_count;
    }

    public void setNovideo_count(int novideo_count) {
        this.novideo_count = novideo_count;
    }

    public String getOverlay_text() {
        return overlay_text;
    }

    public void setOverlay_text(String overlay_text) {
        this.overlay_text = overlay_text;
    }

    public String getPresentation_supported() {
        return presentation_supported;
    }

    public void setPresentation_supported(String presentation_supported) {
        this.presentation_supported = presentation_supported;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRx_presentation_policy() {
        return rx_presentation_policy;
    }

    public void setRx_presentation_policy(String rx_presentation_policy) {
        this.rx_presentation_policy = rx_presentation_policy;
    }

    /**
     * The value may exceed Integer.MAX_VALUE: 4000000000 fits here, but cast to int it becomes
     * -294967296, so keep it as long when comparing SSRCs.
     */
    public long getSender_ssrc() {
        return sender_ssrc;
    }

    /**
     * Stores the long as given; nothing here checks that it lies within 0 to 4294967295.
     */
    public void setSender_ssrc(long sender_ssrc) {
        this.sender_ssrc = sender_ssrc;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public double getSpotlight() {
        return spotlight;
    }

    public void setSpotlight(double spotlight) {
        this.spotlight = spotlight;
    }

    /**
     * Returned as a double exactly as it was set; no unit conversion happens in this class.
     */
    public double getStart_time() {
        return start_time;
    }

    public void setStart_time(double start_time) {
        this.start_time = start_time;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getV_muted() {
        return v_muted;
    }

    public void setV_muted(int v_muted) {
        this.v_muted = v_muted;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
