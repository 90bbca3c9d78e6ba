/*
 * Carries one stream's numbers as a plain mutable bean: it is filled through setters and read
 * through getters, and toString gives a one-line summary for logs.
 */
package com.selbemex.entities;

/**
 * One stream's statistics as SELBEMEX.getMediaStatistics reports them: uuid is the participant the
 * stream belongs to (null for audio), direction "in" or "out", mediaType "audio", "video" or
 * "presentation".
 */
public class MediaStats {
    /**
     * Every field starts at its default, null or zero, until a setter runs, so an unset count
     * reads as 0 rather than as missing.
     */
    private String uuid;
    private String direction;
    private String mediaType;
    private String resolution;
    private String codec;
    private int frameRate;
    private int bitrate;
    /**
     * bytes is stored and has a getter, but toString leaves it out.
     */
    private long bytes;
    private long packets;
    /**
     * packetsLost is a count and fractionLost a separate double; neither setter derives one from
     * the other or checks ranges.
     */
    private long packetsLost;
    private double fractionLost;
    private int jitter;

    public String getUuid() {
        return uuid;
    }

    /**
     * Setters store the value as given, with no validation.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getPackets() {
        return packets;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public double getFractionLost() {
        return fractionLost;
    }

    public void setFractionLost(double fractionLost) {
        this.fractionLost = fractionLost;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    @Override
    public String toString() {
        // Strings are printed in quotes and numbers bare; a null string field shows as null inside
        // the quotes.
        return "MediaStats{" +
                "uuid='" + uuid + '\'' +
                ", direction='" + direction + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", resolution='" + resolution + '\'' +
                ", codec='" + codec + '\'' +
                ", frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                ", packets=" + packets +
                ", packetsLost=" + packetsLost +
                ", fractionLost=" + fractionLost +
                ", jitter=" + jitter +
                '}';
    }
}
