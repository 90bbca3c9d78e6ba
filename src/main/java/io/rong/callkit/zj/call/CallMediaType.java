package io.rong.callkit.zj.call;

/**
 * Media of a one-to-one call. getValue is what call messages, parcels and reports carry.
 */
public enum CallMediaType {

    AUDIO("audio"),
    VIDEO("video");

    private final String value;

    CallMediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type whose value equals the text; unknown text, including null or "", gives AUDIO, the
     * type a message without a media type is read as.
     */
    public static CallMediaType getValueOf(String value) {
        for (CallMediaType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return AUDIO;
    }
}
