/*
 * Plain holder for a shadow's blur radius, x and y offsets and color, carried by DrawableConfig to
 * the watermark drawables.
 */
package cn.rongcloud.watermark;

public class ShadowConfig {
     public float shadowRadius, dx, dy;
     public int shadowColor;

    public ShadowConfig(float shadowRadius, float dx, float dy, int shadowColor) {
        this.shadowRadius = shadowRadius;
        this.dx = dx;
        this.dy = dy;
        this.shadowColor = shadowColor;
    }
}
