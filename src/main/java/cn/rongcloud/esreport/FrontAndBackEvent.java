/*
 * Immutable value holding a single foreground flag, fixed at construction and only readable
 * afterwards.
 */
package cn.rongcloud.esreport;

public class FrontAndBackEvent {
    private boolean isForeground;

    public FrontAndBackEvent(boolean isForeground) {
        this.isForeground = isForeground;
    }

    public boolean isForeground() {
        return isForeground;
    }
}
