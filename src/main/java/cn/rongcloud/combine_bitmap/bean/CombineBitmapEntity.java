package cn.rongcloud.combine_bitmap.bean;

/**
 * 拼接头像中一格的位置与大小（px）：左上角 (x, y)，宽 width，高 height。
 */
public class CombineBitmapEntity {
    public float x;
    public float y;
    public float width;
    public float height;
}
