package cn.rongcloud.rce.kit.ui.chat.widget;

/**
 * One emoji of the picker: its code point, its picture and its description.
 */
public class EmojisInfo {
    public final int code;
    public final int resId;
    public final int strId;

    public EmojisInfo(int code, int resId, int strId) {
        this.code = code;
        this.resId = resId;
        this.strId = strId;
    }
}
