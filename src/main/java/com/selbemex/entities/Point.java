package com.selbemex.entities;

/**
 * One whiteboard point in view coordinates. Gson reads and writes it inside WhiteboardPayload.
 */
public class Point {
    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
