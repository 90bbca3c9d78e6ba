/*
 * Page event carrying one list position, fixed at construction and read back by getPosition.
 */
package cn.rongcloud.rce.kit.ui.chat.event;

import io.rong.imkit.event.uievent.PageEvent;

public class DeleteEvent implements PageEvent {
    private int position;

    public DeleteEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
