package com.selbemex.entities;

import android.graphics.Path;

import java.util.List;

/**
 * One drawn whiteboard stroke: whether it was drawn here (local) or came from another participant,
 * its points, pen colour and width, the path that draws it, and the cmdid the server gave it.
 */
public class Strokes {
    private boolean local;
    private List<Point> points;
    private int color;
    private float width;
    private Path path;
    private int cmdid;

    public Strokes(boolean local, List<Point> points, int color, float width) {
        this.local = local;
        this.points = points;
        this.color = color;
        this.width = width;
    }

    public boolean isLocal() {
        return local;
    }

    public List<Point> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public int getCmdid() {
        return cmdid;
    }

    public void setCmdid(int cmdid) {
        this.cmdid = cmdid;
    }
}
