package io.rong.imkit.picture.entity;

import java.io.Serializable;

/** A picture or video on the phone, as the picker hands it over. */
public class LocalMedia implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String mimeType;
    private long duration;
    private int width;
    private int height;
    private long size;
    private int chooseModel;
    private boolean original;

    public LocalMedia() {
    }

    public LocalMedia(String path, String mimeType, long duration, int width, int height, long size) {
        this.path = path;
        this.mimeType = mimeType;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.size = size;
    }

    /** A file path or a content address. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Length of a video in milliseconds (0 for pictures). */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Size in bytes. */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** What the picker listed when this was chosen (PictureMimeType.ofAll, ofImage, ofVideo). */
    public int getChooseModel() {
        return chooseModel;
    }

    public void setChooseModel(int chooseModel) {
        this.chooseModel = chooseModel;
    }

    /** Whether the picture is to be sent as it is, not compressed. */
    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }
}
